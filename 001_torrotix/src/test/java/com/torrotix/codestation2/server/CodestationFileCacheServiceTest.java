/*
 * Checks that a HarvestBackedCache whose fetch fails does not leave its cache directory behind.
 * The test first makes sure a VarService is registered. It then sets the code-station repository
 * directory var to a path in a fresh temp directory and builds a project and build life whose ids
 * are fixed by anonymous subclasses. The cache gets properties whose command location is a
 * directory that does not exist, and after initCache the test expects cacheDir to be absent.
 */
package com.torrotix.codestation2.server;

import static org.junit.Assert.assertFalse;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The local caches of code-station build lives, on a repository directory of their own.
 */
public class CodestationFileCacheServiceTest {

    @Test
    public void failedHarvestFetchLeavesNoCacheDirectory() throws Exception {
        VarService varService = VarService.getInstance();
        // A new VarService is made and registered only when getInstance returns none, so a service
        // already registered in this JVM is reused.
        if (varService == null) {
            varService = new VarService(null);
            ServiceRegistry.getInstance().addService(varService);
        }
        File var = Files.createTempDirectory("cs-cache").toFile();
        // The var is set before the cache is constructed, and it points below the temp directory
        // just created.
        varService.setVarValue("anthill3/codestation.repository.dir", new File(var, "codestation").getPath());

        // Anonymous subclasses give fixed ids, 3 for the project and 7 for the life, without
        // storing anything. The life hands back this project as its code-station project.
        final CodestationProject project = new CodestationProject(false) {
            public Long getId() {
                return 3L;
            }
        };
        CodestationBuildLife life = new CodestationBuildLife(false) {
            public Long getId() {
                return 7L;
            }
            public CodestationCompatableProject getCodestationProject() {
                return project;
            }
        };
        // no hco in this directory, so the fetch fails
        Properties props = new Properties();
        // The broker and credential values only fill the properties the cache reads; the command
        // location is what makes the fetch fail.
        props.setProperty("commandLocation", new File(var, "no-harvest").getPath());
        props.setProperty("broker", "broker");
        props.setProperty("username", "user");
        props.setProperty("password", "pw");
        CodestationFileCacheService.HarvestBackedCache cache =
            new CodestationFileCacheService.HarvestBackedCache(life, props);

        cache.initCache();
        assertFalse(cache.cacheDir.exists());
    }
}
