/*
 * Checks the four required settings, then builds a command line for this JVM's own java: "-jar
 * selenium-server.jar", an optional -port, then -htmlSuite followed by browser, URL, suite and
 * results, each trimmed.
 */
package com.torrotix.command.test.selenium;

import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.shell.ShellCommand;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Runs a Selenium HTML test suite with the Selenium server (selenium-server.jar in the work
 * directory, started by the java of this JVM): java -jar selenium-server.jar [-port PORT]
 * -htmlSuite BROWSER URL SUITE RESULTS. The server exits with a non-zero code when a test fails.
 */
public class RunSeleniumTestCommand extends ShellCommand {

    private static final long serialVersionUID = -1092733447706917350L;

    /**
     * A relative name, so java looks for the jar in the directory the process runs in;
     * setWorkDirPath passes that directory to setWorkDir.
     */
    static final String SERVER_JAR = "selenium-server.jar";

    private String testSuitePath = null;
    private String webAppUrl = null;
    private String browser = null;
    private String results = null;
    private String port = null;

    public RunSeleniumTestCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        // Checked when the command line is built, not in the setters, so a blank value is reported
        // only at this point.
        if (isBlank(testSuitePath) || isBlank(webAppUrl) || isBlank(browser) || isBlank(results)) {
            throw new CommandException("The test suite, web application URL, browser and results file are required");
        }
        // Uses bin/java under java.home, the JVM running this code, rather than whichever java is
        // on the PATH.
        File java = new File(new File(System.getProperty("java.home"), "bin"), "java");
        CommandLine result = new CommandLine(java.getPath());
        result.addArgument("-jar", SERVER_JAR);
        // The port is passed as trimmed, unchecked text: " 4444 " gives "-port 4444", and a blank
        // port leaves the option out.
        if (!isBlank(port)) {
            result.addArgument("-port", port.trim());
        }
        // After -htmlSuite the four values are positional, so their order here must not change.
        result.addArgument("-htmlSuite");
        result.addArgument(browser.trim());
        result.addArgument(webAppUrl.trim());
        result.addArgument(testSuitePath.trim());
        result.addArgument(results.trim());
        return result;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public void setWorkDirPath(Path workDirPath) {
        setWorkDir(workDirPath);
    }

    public void setTestSuitePath(String testSuitePath) {
        this.testSuitePath = testSuitePath;
    }

    public void setWebAppUrl(String webAppUrl) {
        this.webAppUrl = webAppUrl;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
