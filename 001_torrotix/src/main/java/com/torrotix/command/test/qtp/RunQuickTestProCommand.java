/*
 * execute checks the two required paths, writes runtest.vbs to a temporary file, runs the
 * inherited ShellCommand.execute and deletes the file afterwards. buildCommandLine reads the
 * script field, so it works only while execute holds the script. A ShellExitCodeException with
 * code 2 or 3 can become a normal return, depending on the two fail flags.
 */
package com.torrotix.command.test.qtp;

import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.shell.ShellCommand;
import com.torrotix.command.shell.ShellExitCodeException;
import com.torrotix.command.test.WindowsScript;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Runs a QuickTest Professional test through its COM interface (the runtest.vbs script run by
 * cscript), optionally opening the web application in the browser first. A failed run fails the
 * command when failOnError is set, a run with warnings when failOnWarning is set.
 */
public class RunQuickTestProCommand extends ShellCommand {

    private static final long serialVersionUID = 4585112170549092760L;

    /**
     * Exit codes that execute treats specially: 2 counts as a failed test, 3 as a test with
     * warnings.
     */
    static final int EXIT_FAILED = 2;
    static final int EXIT_WARNING = 3;

    private String baseTestPath = null;
    private String webAppUrl = null;
    private String resultPath = null;
    private String browser = null;
    private boolean failOnError = true;
    private boolean failOnWarning = false;

    private transient WindowsScript script = null;

    public RunQuickTestProCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (baseTestPath == null || resultPath == null) {
            throw new CommandException("The test path and the result path are required");
        }
        // Set before super.execute() because buildCommandLine dereferences it. The field is
        // transient, so it is not kept when the command is serialized.
        script = new WindowsScript(RunQuickTestProCommand.class, "runtest.vbs");
        try {
            return super.execute();
        }
        catch (ShellExitCodeException e) {
            // With failOnError false, exit code 2 prints a line and returns Integer 2 instead of
            // failing; with the default true it is rethrown.
            if (e.getExitCode() == EXIT_FAILED && !failOnError) {
                println("The test failed");
                return Integer.valueOf(e.getExitCode());
            }
            if (e.getExitCode() == EXIT_WARNING && !failOnWarning) {
                println("The test passed with warnings");
                return Integer.valueOf(e.getExitCode());
            }
            // Any other code, such as 1, is rethrown whatever the flags.
            throw e;
        }
        finally {
            // Runs on success, on a returned code and on a rethrown exception; delete falls back
            // to deleteOnExit.
            script.delete();
        }
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        CommandLine result = script.newCommandLine();
        result.addArgument(baseTestPath);
        result.addArgument(resultPath);
        if (webAppUrl != null && webAppUrl.trim().length() > 0) {
            result.addArgument(webAppUrl.trim());
            // The browser is passed only with a URL. An unset browser becomes "", so the script
            // still receives an argument in fourth place.
            result.addArgument(browser == null ? "" : browser.trim());
        }
        return result;
    }

    public void setWorkDirPath(Path workDirPath) {
        setWorkDir(workDirPath);
    }

    public void setBaseTestPath(String baseTestPath) {
        this.baseTestPath = baseTestPath;
    }

    public void setWebAppUrl(String webAppUrl) {
        this.webAppUrl = webAppUrl;
    }

    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

    public void setFailOnWarning(boolean failOnWarning) {
        this.failOnWarning = failOnWarning;
    }
}
