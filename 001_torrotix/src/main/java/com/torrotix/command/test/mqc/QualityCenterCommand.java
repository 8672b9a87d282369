package com.torrotix.command.test.mqc;

import com.torrotix.command.CommandException;
import com.torrotix.command.shell.ShellCommand;
import com.torrotix.command.test.WindowsScript;
import com.torrotix.shell.CommandLine;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Set;

/**
 * Works on a Quality Center test set through the OTA API, with the testset.js script run by
 * cscript (the password reaches it in the environment, not on the command line), and reads the
 * tests and the status of their last runs from what the script prints.
 */
abstract class QualityCenterCommand extends ShellCommand {

    private static final long serialVersionUID = -3705327893187733012L;

    private String serverUrl = null;
    private String userName = null;
    private String password = null;
    private String folder = null;
    private String testSet = null;
    private String domain = null;
    private String project = null;

    private transient WindowsScript script = null;

    QualityCenterCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @return "run" to run the test set first, "report" to only read it
     */
    protected abstract String getMode();

    /**
     * @return the host the tests run on, or null to run them on this machine
     */
    protected String getRemoteAgent() {
        return null;
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        CommandLine result = script.newCommandLine();
        result.addArgument(getMode());
        result.addArgument(serverUrl);
        result.addArgument(userName);
        result.addArgument(domain);
        result.addArgument(project);
        result.addArgument(folder);
        result.addArgument(testSet);
        if (getRemoteAgent() != null) {
            result.addArgument(getRemoteAgent());
        }
        return result;
    }

    /**
     * @return the test set with the status of each test's last run
     */
    @Override
    public Object execute() throws CommandException {
        if (serverUrl == null || userName == null || folder == null || testSet == null
                || domain == null || project == null) {
            throw new CommandException("The server, user, domain, project, folder and test set are required");
        }
        addEnvironmentVariable("QC_PASSWORD", password == null ? "" : password, true);

        script = new WindowsScript(QualityCenterCommand.class, "testset.js");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            runCommandLine(buildCommandLine(), output);
        }
        finally {
            script.delete();
            println(text(output));
        }
        return parse(text(output));
    }

    private static String text(ByteArrayOutputStream output) {
        try {
            return output.toString("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return output.toString();
        }
    }

    /**
     * Reads the lines "TESTSET\tname" and "TEST\tname\tstatus\tduration".
     */
    static TestSet parse(String text) throws CommandException {
        TestSet result = null;
        for (String line : text.split("\r?\n")) {
            String[] fields = line.split("\t", -1);
            if (fields[0].equals("TESTSET") && fields.length > 1) {
                result = new TestSet(fields[1]);
            }
            else if (fields[0].equals("TEST") && fields.length > 3 && result != null) {
                result.getTestList().add(new Test(fields[1], new Run(fields[2], fields[3])));
            }
        }
        if (result == null) {
            throw new CommandException("Quality Center did not report the test set");
        }
        return result;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setTestSet(String testSet) {
        this.testSet = testSet;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setProject(String project) {
        this.project = project;
    }
}
