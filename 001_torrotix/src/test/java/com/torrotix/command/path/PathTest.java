/*
 * Checks that paths built over the VarService keep "${...}" placeholders in their string form and
 * resolve them only when a File is requested, and that VString resolves its value while showing
 * its display text. setUp binds ROOT_VAR to a temporary directory before any path is resolved. It
 * registers a VarService in the ServiceRegistry only when none exists yet.
 */
package com.torrotix.command.path;

import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.command.var.VString;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PathTest {

    private static final String ROOT_VAR = "pathtest/root.dir";

    private File root;

    @Before
    public void setUp() {
        VarService varService = VarService.getInstance();
        // Reuse an instance already registered by an earlier test in the same JVM, so only one
        // service is registered.
        if (varService == null) {
            varService = new VarService(null);
            ServiceRegistry.getInstance().addService(varService);
        }
        root = new File(System.getProperty("java.io.tmpdir"), "pathtest-root");
        varService.setVarValue(ROOT_VAR, root.getPath());
    }

    @Test
    public void pathResolvesItsVariablesOnlyWhenAsked() {
        Path workDir = new WorkDirImplVar("${" + ROOT_VAR + "}/work", true);
        Path file = new CompoundPath(workDir, "sub/change-log.xml", false);

        Assert.assertEquals("${" + ROOT_VAR + "}/work/sub/change-log.xml", file.getPathStr());
        // getPathFile() substitutes ROOT_VAR, so the expected file is root joined with
        // "work/sub/change-log.xml". getPathFile(false) keeps the literal placeholder text as the
        // file name.
        Assert.assertEquals(new File(root, "work/sub/change-log.xml"), file.getPathFile());
        Assert.assertEquals(new File("${" + ROOT_VAR + "}/work/sub/change-log.xml"),
            file.getPathFile(false));
    }

    @Test
    public void absoluteChildIsNotPutBelowTheParent() {
        String absolute = new File(root, "elsewhere").getAbsolutePath();
        // The absolute child replaces the parent's location instead of being appended below it.
        Path path = new WorkDirImplVar(new SimplePath("${" + ROOT_VAR + "}"), absolute, true);

        Assert.assertEquals(new File(absolute), path.getPathFile());
    }

    @Test
    public void vstringResolvesButShowsItsDisplayText() {
        VString secret = new VString("${" + ROOT_VAR + "}/pw", "*****");

        Assert.assertEquals(root.getPath() + "/pw", secret.getResolvedStr());
        Assert.assertEquals("*****", secret.toString());
        // An undefined variable is left as its literal placeholder text rather than being emptied.
        Assert.assertEquals("${unknown/var}", new VString("${unknown/var}").getResolvedStr());
    }
}
