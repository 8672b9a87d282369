/*
 * Logs on once, then handles each non-blank test name in turn. For each one it starts a run, polls
 * until the run finishes and stores the result rows, keyed by the parsed LocalTest. Every SOAP
 * call goes through call, which builds a fresh Axis Call against serverUrl plus a service path.
 * The map is returned only after every test has finished; any failure ends the command with a
 * CommandException.
 */
package com.torrotix.command.test.sctm;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.drivers.sctm.soap.tm.TestDefinitionResult;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * Runs SilkCentral Test Manager tests through its SOAP web services, with Axis calls: logs on
 * (sccsystem.logonUser), then for each test name "folder/name" starts it on the execution server
 * (tmexecution.startTestDefinition), waits for it to finish (tmexecution.isExecutionFinished)
 * and reads the result of each test definition run (tmexecution.getTestDefinitionResults, as
 * name, status, duration, errors, warnings).
 */
public class RunSCTMTestCommand extends Command {

    private static final long serialVersionUID = 7392813745901138120L;

    static final String SYSTEM_SERVICE = "services/sccsystem";
    static final String EXECUTION_SERVICE = "services/tmexecution";
    static final long POLL_MILLIS = 5000L;

    private String serverUrl = null;
    private String userName = null;
    private String password = null;
    private String projectName = null;
    /**
     * Never null, because setTestNameArray turns null into an empty array. With no names the
     * command only logs on and returns an empty map.
     */
    private String[] testNameArray = new String[0];
    private String executionServerName = null;
    private int executionServerPort = 0;

    public RunSCTMTestCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @return for each test, the results of its test definitions
     */
    @Override
    public Object execute() throws CommandException {
        if (serverUrl == null || userName == null || password == null || projectName == null) {
            throw new CommandException("The server, user, password and project are required");
        }
        // Placed after the null check, so addSecureValue gets a non-null password, and before the
        // logon call that sends it.
        addSecureValue(password);
        // Keeps the order of the test names. A name given twice runs twice, and the second result
        // replaces the first in its original place.
        Map<LocalTest, TestDefinitionResult[]> result =
            new LinkedHashMap<LocalTest, TestDefinitionResult[]>();
        try {
            String session = (String) call(SYSTEM_SERVICE, "logonUser", userName, password);
            for (String testName : testNameArray) {
                if (testName == null || testName.trim().length() == 0) {
                    continue;
                }
                // Splits at the last slash: "Smoke/Login/Basic" runs test "Basic" in folder
                // "Smoke/Login", while "Basic" alone has the empty folder.
                LocalTest test = LocalTest.parse(testName);
                println("Running " + test + " on " + executionServerName + ":" + executionServerPort);
                Object run = call(EXECUTION_SERVICE, "startTestDefinition", session, projectName,
                    test.folder, test.testName, executionServerName,
                    Integer.valueOf(executionServerPort));
                // Only Boolean.TRUE ends the wait, so a null or non-Boolean reply keeps the loop
                // polling every 5 seconds. isAborted is checked before each sleep.
                while (!Boolean.TRUE.equals(call(EXECUTION_SERVICE, "isExecutionFinished", session, run))) {
                    if (isAborted()) {
                        throw new CommandException("SilkCentral test run was aborted");
                    }
                    Thread.sleep(POLL_MILLIS);
                }
                Object[] rows = (Object[]) call(EXECUTION_SERVICE, "getTestDefinitionResults", session, run);
                List<TestDefinitionResult> results = new ArrayList<TestDefinitionResult>();
                if (rows != null) {
                    for (Object row : rows) {
                        // Each row is an array of name, status, duration, errors and warnings; a
                        // null name becomes the text "null".
                        Object[] fields = (Object[]) row;
                        results.add(new TestDefinitionResult(String.valueOf(fields[0]),
                            toInt(fields[1]), toInt(fields[2]), toInt(fields[3]), toInt(fields[4])));
                    }
                }
                println("    " + results.size() + " test definition result(s)");
                result.put(test, results.toArray(new TestDefinitionResult[results.size()]));
            }
        }
        catch (CommandException e) {
            // Rethrown unchanged so the abort message is not wrapped by the general catch below.
            throw e;
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag, which the interrupted sleep cleared, before wrapping
            // the exception.
            Thread.currentThread().interrupt();
            throw new CommandException("Interrupted while waiting for SilkCentral", e);
        }
        catch (Exception e) {
            // Covers Axis and URL failures, failed casts and a NumberFormatException from toInt.
            throw new CommandException("SilkCentral call failed: " + e.getMessage(), e);
        }
        return result;
    }

    private Object call(String service, String operation, Object... args) throws Exception {
        String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(new URL(base + service));
        call.setOperationName(operation);
        return call.invoke(args);
    }

    private static int toInt(Object value) {
        // Numbers are truncated by intValue; any other value is parsed after trimming, so " 12 "
        // gives 12.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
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

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setTestNameArray(String[] testNameArray) {
        this.testNameArray = testNameArray == null ? new String[0] : testNameArray.clone();
    }

    public void setExecutionServerName(String executionServerName) {
        this.executionServerName = executionServerName;
    }

    public void setExecutionServerPort(int executionServerPort) {
        this.executionServerPort = executionServerPort;
    }
}
