/*
 * Runs ShellScriptBuildCommand against the real /bin/sh in a temporary work directory, capturing
 * its standard output. The tests are skipped where /bin/sh cannot be executed.
 */
package com.torrotix.drivers.builders.shellscript;

import com.torrotix.command.path.SimplePath;
import com.torrotix.command.shell.ShellExitCodeException;
import com.torrotix.command.var.VString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class ShellScriptBuildCommandTest {

    private File workDir;
    private ByteArrayOutputStream output;

    @Before
    public void setUp() throws Exception {
        Assume.assumeTrue(new File("/bin/sh").canExecute());
        // createTempFile followed by delete yields a unique path that does not exist yet. The
        // first test shows the command creates the directory itself.
        workDir = File.createTempFile("shellscript", "");
        workDir.delete();
        output = new ByteArrayOutputStream();
    }

    @After
    public void tearDown() throws Exception {
        // workDir stays null when the assumption in setUp fails before it is assigned.
        if (workDir != null) {
            FileUtils.deleteDirectory(workDir);
        }
    }

    private ShellScriptBuildCommand newCommand(String script) {
        ShellScriptBuildCommand command =
            new ShellScriptBuildCommand(Collections.<String>emptySet());
        command.setWorkDir(new SimplePath(workDir.getPath()));
        command.setCommandLine(new VString(script));
        // Autoflush makes the script's output land in the buffer as it is printed.
        command.setStandardOut(new PrintStream(output, true));
        return command;
    }

    @Test
    public void scriptRunsInTheWorkDirWithBuildPropertiesAndLeavesNoScriptFile() throws Exception {
        ShellScriptBuildCommand command = newCommand("echo \"built $VERSION\" > out.txt\nexit 0\n");
        command.addBuildProperty("VERSION", "1.2");

        command.execute();

        Assert.assertEquals("built 1.2", FileUtils.readFileToString(new File(workDir, "out.txt"), "UTF-8").trim());
        // Only the file the script wrote remains, so the command leaves no script file of its own
        // in the work directory.
        Assert.assertArrayEquals(new String[] {"out.txt"}, workDir.list());
    }

    @Test
    public void failingScriptThrowsWithItsExitCode() throws Exception {
        ShellScriptBuildCommand command = newCommand("echo broken\nexit 1\n");
        try {
            command.execute();
            Assert.fail("exit code 1 must fail the build");
        }
        catch (ShellExitCodeException e) {
            // The shell's exit code 1 is carried on the exception.
            Assert.assertEquals(1, e.getExitCode());
        }
        // Output printed before the failing exit is still captured.
        Assert.assertTrue(output.toString(), output.toString().contains("broken"));
    }
}
