/*
 * Runs anonymous ShellCommand subclasses whose command line is "/bin/sh -c <script>" and captures
 * what the process prints in a byte buffer through setStandardOut. The tests cover environment
 * values resolved through the VarService, stderr reaching the same stream as stdout, and the
 * working directory. They also check that a nonzero exit raises ShellExitCodeException and that a
 * value passed as secure stays hidden. Every test is skipped where /bin/sh cannot be executed.
 */
package com.torrotix.command.shell;

import com.torrotix.command.CommandException;
import com.torrotix.command.path.SimplePath;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.shell.CommandLine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class ShellCommandTest {

    private ByteArrayOutputStream output;

    @Before
    public void setUp() {
        // Assume rather than assert, so hosts without a POSIX shell report skipped tests instead
        // of failures.
        Assume.assumeTrue(new File("/bin/sh").canExecute());
        VarService varService = VarService.getInstance();
        if (varService == null) {
            varService = new VarService(null);
            ServiceRegistry.getInstance().addService(varService);
        }
        varService.setVarValue("shelltest/greeting", "hello from the agent");
        output = new ByteArrayOutputStream();
    }

    private ShellCommand newCommand(final String script) {
        // The singleton set holds the value that must be masked in the command line shown.
        ShellCommand command = new ShellCommand(Collections.singleton("s3cret")) {
            private static final long serialVersionUID = 1L;

            @Override
            protected CommandLine buildCommandLine() {
                CommandLine result = new CommandLine("/bin/sh");
                result.addArgument("-c", script);
                return result;
            }
        };
        command.setStandardOut(new PrintStream(output, true));
        // The script's pwd prints this directory; the test compares its canonical form, so a
        // directory reached through a symbolic link still matches.
        command.setWorkDir(new SimplePath(System.getProperty("java.io.tmpdir")));
        return command;
    }

    @Test
    public void runsTheProcessWithResolvedEnvironmentAndPumpsItsOutput() throws Exception {
        ShellCommand command = newCommand("echo \"$GREETING\"; echo to-stderr 1>&2; pwd; exit 0");
        // The value is a placeholder that the test expects to reach the process as "hello from the
        // agent", so it is resolved before the process starts.
        command.addEnvironmentVariable("GREETING", "${shelltest/greeting}");

        command.execute();

        String text = output.toString();
        Assert.assertEquals(0, command.getExitCode());
        Assert.assertTrue(text, text.contains("hello from the agent"));
        // Text written to stderr by "1>&2" must show up in the same captured stream as stdout.
        Assert.assertTrue(text, text.contains("to-stderr"));
        Assert.assertTrue(text, text.contains(
            new File(System.getProperty("java.io.tmpdir")).getCanonicalPath()));
    }

    @Test
    public void nonZeroExitCodeThrows() throws Exception {
        ShellCommand command = newCommand("echo failing; exit 1");
        try {
            command.execute();
            Assert.fail("exit code 1 must fail the command");
        }
        catch (ShellExitCodeException e) {
            // Both the exception and the command itself report exit code 1.
            Assert.assertEquals(1, e.getExitCode());
            Assert.assertEquals(1, command.getExitCode());
        }
    }

    @Test
    public void secureValuesAreMaskedInTheCommandLineShown() throws CommandException {
        ShellCommand command = newCommand("true s3cret");
        command.execute();
        // The script runs "true" with the secure value as an argument, so the only way it could
        // reach the output is through the command line being shown.
        Assert.assertFalse(output.toString(), output.toString().contains("s3cret"));
    }
}
