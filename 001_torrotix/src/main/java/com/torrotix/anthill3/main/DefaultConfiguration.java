/*
 * Fills a VarService with the root, var, logs and temp directory paths. The root is the canonical
 * parent of the working directory. Var defaults under root, and logs and temp default under var;
 * each of these three can be overridden by a system property. The steps run in order because each
 * default is built from the previous resolved path. Any failure logs a fatal message and skips the
 * remaining assignments, leaving earlier ones set.
 */
package com.torrotix.anthill3.main;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.devilfish.services.var.VarServiceDefaultVariables;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Sets the required DevilFish variables.
 *
 */
public class DefaultConfiguration
implements VarServiceDefaultVariables {

    /*--------------------------------------------------------------------------------------------
     * Class Variables
     *-------------------------------------------------------------------------------------------*/
    
    /**
     * Constant reference to the logging facility
     */
    private static final Logger log = Logger.getLogger(DefaultConfiguration.class);
    
    /**
     * Variable keys written into the VarService. Only the first four are assigned in this class.
     */
    public static final String ROOT_DIR = "anthill3/root.dir";
    public static final String VAR_DIR = "anthill3/var.dir";
    public static final String LOGS_DIR = "anthill3/logs.dir";
    public static final String TEMP_DIR = "anthill3/temp.dir";
    public static final String WORK_DIR = "anthill3/work.dir";
    public static final String SHELL = "anthill3/shell";
    public static final String ARTIFACTS_DIR = "anthill3/artifact.repository.dir";
    public static final String CODESTATION_DIR = "anthill3/codestation.repository.dir";
    public static final String PUBLISH_DIR = "anthill3/publish.dir";
    public static final String REPORTS_DIR = "anthill3/reports.dir";
    public static final String MAVEN_CACHE_DIR = "anthill3/mavencache.dir";


    /*--------------------------------------------------------------------------------------------
     * VarServiceDefaultVariables Implementation
     *-------------------------------------------------------------------------------------------*/
    
    /*
     * @see com.torrotix.devilfish.services.var.VarServiceDefaultVariables#setDefaultVariables(com.torrotix.devilfish.services.var.VarService)
     */
    public void setDefaultVariables(VarService varService) {
        try {
            // "../" is resolved against the process working directory. For example, a working
            // directory of /opt/app/bin makes the root /opt/app after canonicalization.
            String rootDir = "../".replace('/', File.separatorChar);
            File rootDirFile = new File(rootDir).getCanonicalFile();
            rootDir = rootDirFile.getCanonicalPath();
            
            varService.setVarValue(ROOT_DIR, rootDir);
            log.debug("anthill3/root.dir = "+rootDir);
            
            // With the property unset, the root /opt/app gives /opt/app/var/, which becomes
            // /opt/app/var once canonicalized.
            String varPath = getDirectoryPath("anthill3.var.dir", rootDir+"/var/");
            varService.setVarValue(VAR_DIR, varPath);
            log.debug("anthill3/var.dir = "+varPath);
            
            // The logs default is built from the resolved var path, so overriding var also moves
            // logs and temp unless they have their own properties.
            String logsDir = getDirectoryPath("anthill3.logs.dir", varPath+"/log/");
            varService.setVarValue(LOGS_DIR, logsDir);
            log.debug("anthill3/logs.dir = "+logsDir);
            
            String tempPath = getDirectoryPath("anthill3.temp.dir", varPath+"/temp/");
            varService.setVarValue(TEMP_DIR, tempPath);
            log.debug("anthill3/temp.dir = "+tempPath);
        }
        catch (Exception e) {
            log.fatal("Unable to configure default variables", e);
        }
    }
    
    /**
     * Uses the system property value if it is non-empty, and otherwise the default with '/'
     * converted to the platform separator. The chosen path is passed to FileUtils.assertDirectory,
     * then returned in canonical form. Any IOException propagates to setDefaultVariables.
     */
    protected String getDirectoryPath(String systemProperty, String defaultPath)
    throws IOException {
        // Defaulting to an empty string lets a single length check cover both an unset property
        // and an empty one.
        String path = System.getProperty(systemProperty, ""); 
        if (path.length() == 0) {
            // Only the default path is converted to platform separators. A property value is used
            // exactly as supplied.
            path = defaultPath.replace('/', File.separatorChar);
        }
        
        File pathDir = new File(path);
        FileUtils.assertDirectory(pathDir);
        return pathDir.getCanonicalPath();
    }
}
