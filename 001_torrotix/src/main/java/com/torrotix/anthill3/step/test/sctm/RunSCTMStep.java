/*
 * Runs named tests on a Silk Central server and turns the results into a stored test report with a
 * generated view. perform first checks through validateReadyForExecution that stored server
 * settings exist and resolve. It then resolves server, project, execution host and test names,
 * runs RunSCTMTestCommand, and reads back a map from each local test to its result array. Each
 * entry becomes a TestSuite and each result a TestCase under one TestReport, with success and
 * failure counts summed upward. The report is committed, then a view of it is generated into the
 * job's publish directory for the report name, and the command field lets abort0 stop a run in
 * progress.
 */
package com.torrotix.anthill3.step.test.sctm;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.testing.borland.SilkCentralServer;
import com.torrotix.anthill3.domain.singleton.testing.borland.SilkCentralServerFactory;
import com.torrotix.anthill3.domain.test.TestCase;
import com.torrotix.anthill3.domain.test.TestReport;
import com.torrotix.anthill3.domain.test.TestSuite;
import com.torrotix.anthill3.domain.test.TestViewGenerator;
import com.torrotix.anthill3.domain.test.sctm.RunSCTMStepConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.test.sctm.LocalTest;
import com.torrotix.command.test.sctm.RunSCTMTestCommand;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.drivers.sctm.soap.tm.TestDefinitionResult;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class RunSCTMStep extends Step {
    private static Logger log = Logger.getLogger(RunSCTMStep.class);
    
    /*
     * Property objects for convenience 
     */
    private RunSCTMStepConfig config = null;
    /**
     * Set in perform just before execution; abort0 only acts once this is non-null.
     */
    private RunSCTMTestCommand command = null;
    
    
    public RunSCTMStep(RunSCTMStepConfig config) {
        super();
        
        this.config = config;
    }

    
    /**
     * @see com.torrotix.anthill3.step.Step#abort0()
     */
    @Override
    protected synchronized void abort0() {
        // Abort errors are logged and not rethrown, so a failed abort cannot replace the step's
        // own outcome.
        try {
            if (command != null) {
                command.abort();
            }
        }
        catch (Exception x) {
            // Fail safe
            log.error("Failure during abort", x);
        }
    }


    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform()
        throws CommandException {
        
        // Throws a CommandException before any command is built when the server record is missing
        // or a setting resolves to null.
        this.validateReadyForExecution();
        
        VarService vs = VarService.getInstance();
        // The resolved name is made path-safe because it serves below both as the report name and
        // as the publish directory segment.
        String reportName = PathHelper.makeSafe(ParameterResolver.resolve(config.getName()));
        
        SilkCentralServer server = this.getSilkCentralServer();
        
        String baseUrl = ParameterResolver.resolve(server.getServerUrl());
        String username = ParameterResolver.resolve(server.getUsername());
        // The stored password is used unresolved. Only when it is null or empty and a password
        // script is set does the resolved script supply it instead. validateReadyForExecution
        // applies the same rule, so the two must stay in step.
        String password = server.getPassword();
        if (server.getPasswordScript() != null && (password == null || password.length() == 0)) {
            password = ParameterResolver.resolve(server.getPasswordScript());
        }
       
        String projectName = ParameterResolver.resolve(config.getProjectName());
        
        String executionHost = ParameterResolver.resolve(config.getExecutionServerName());
        int executionPort = config.getExecutionServerPort();
        
        // Each name is resolved in place in the array the config returned, and that array is what
        // the command receives.
        String[] testNameArray = config.getTestNameArray();
        for (int i = 0; i < testNameArray.length; i++) {
            testNameArray[i] = ParameterResolver.resolve(testNameArray[i]);
        }
        
        command = new RunSCTMTestCommand(ParameterResolver.getSecurePropertyValues());
        command.setServerUrl(baseUrl);
        command.setUserName(username);
        command.setPassword(password);
        command.setProjectName(projectName);
        command.setTestNameArray(testNameArray);
        command.setExecutionServerName(executionHost);
        command.setExecutionServerPort(executionPort);
        
        // The executor's result is cast to a map keyed by local test; each value holds the results
        // the server returned for that test.
        Map<LocalTest, TestDefinitionResult[]> testResults = 
            (Map<LocalTest, TestDefinitionResult[]>)getExecutor().execute(command, "run-silk-central");
        
        // Report, suites and cases are each stored right after creation and filled in afterwards;
        // they are committed together after the loop, once every count is known.
        TestReport report = new TestReport();
        report.store();
        report.setJobTrace(getJob().getJobTrace());
        report.setName(reportName);
        report.setTestType("Silk");
        
        int numberSucc = 0;
        int numberFail = 0;
        int numberCases = 0;
        Iterator<Map.Entry<LocalTest, TestDefinitionResult[]>> itr = testResults.entrySet().iterator();
        while (itr.hasNext()) {
            // Get the test
            Map.Entry<LocalTest, TestDefinitionResult[]> entry = itr.next();
            LocalTest testS = entry.getKey();
            TestDefinitionResult[] resultArray = entry.getValue();
            // The report's test total is the sum of all result array lengths. For example, two
            // tests returning 3 and 2 results give 5 tests in 2 suites.
            numberCases += resultArray.length;

            TestSuite suite = new TestSuite();
            suite.store();
            suite.setTestReport(report);
            suite.setName(testS.folder + "/" + testS.testName);
            suite.setNumberOfTests(resultArray.length);
            
            int numberCaseSucc = 0;
            int numberCaseFail = 0;
            
            for (int i = 0; i < resultArray.length; i++) {
                // get the silk test summary
                TestDefinitionResult r = resultArray[i];
                TestCase t = new TestCase();
                t.store();
                t.setTestSuite(suite);
                t.setName(r.getName());
                t.setTime(r.getDuration());
                t.setMessage("Errors:" + r.getErrors() + "\tWarnings:" + r.getWarnings());
                // Status 1 counts as success and 2 as failure, while 3 is recorded as not run and
                // counted in neither. Any other status leaves the case result unset and also adds
                // to neither count, so successes plus failures can be lower than the number of
                // tests.
                if(r.getStatus() == 1) {
                    numberCaseSucc++;
                    t.setResult("success");
                }
                else if(r.getStatus() == 2) {
                    numberCaseFail++;
                    t.setResult("failure");
                }
                else if(r.getStatus() == 3) {
                    t.setResult("not run");
                    //if the duration is not specified, set it to 0
                    if(t.getTime() < 0) { t.setTime(0); }
                }
            }
            suite.setNumberOfSuccesses(numberCaseSucc);
            suite.setNumberOfFailures(numberCaseFail);
            
            numberSucc += numberCaseSucc;
            numberFail += numberCaseFail;     
        }
        
        // One suite per map entry, so the suite count is the map size.
        report.setNumberOfSuites(testResults.size());
        report.setNumberOfTests(numberCases);
        report.setNumberOfSuccesses(numberSucc);
        report.setNumberOfFailures(numberFail);
        
        try {
            // A persistence failure is wrapped in CommandException, so the step fails through the
            // same exception type as the command run.
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            throw new CommandException(e);
        }   

        // The publish path is built from the job trace and the safe report name. VarService
        // resolves it to a local directory.
        String artifactPubDirPath = PublishPathHelper.getInstance().getPublishPath(
            this.getStepTrace().getJobTrace(), reportName);
        File artifactPubDir = new File(vs.resolve(artifactPubDirPath));

        // The view is generated only after the commit. Any failure, persistence or otherwise,
        // fails the step as a CommandException.
        try {
            TestViewGenerator viewGen = new TestViewGenerator();
            viewGen.generateView(artifactPubDir, report);
        }
        catch (PersistenceException e) {
            throw new CommandException(e);
        }
        catch (Exception e) {
            throw new CommandException(e);
        }
    }
    
    

    /**
     * Restores the stored Silk Central server settings and rethrows a PersistenceException
     * unchecked. A null result is reported by validateReadyForExecution.
     */
    protected SilkCentralServer getSilkCentralServer() {
        SilkCentralServer result = null;
        
        try {
            result = SilkCentralServerFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        return result;
    }

    
    /**
     * Throws when no server is stored. Otherwise it names, in one CommandException, every one of
     * URL, user name and password that is null after resolution, e.g. "Server URL, Password" when
     * both are missing.
     */
    protected void validateReadyForExecution()
        throws CommandException {

        SilkCentralServer server = this.getSilkCentralServer();

        if (server != null) {
            String baseUrl = ParameterResolver.resolve(server.getServerUrl());
            String username = ParameterResolver.resolve(server.getUsername());
            String password = server.getPassword();
            if (server.getPasswordScript() != null && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(server.getPasswordScript());
            }
           
            if (baseUrl == null || username == null || password == null) {
                StringBuilder errorMsg = new StringBuilder();

                if (baseUrl == null) {
                    errorMsg.append("Server URL");
                }

                if (username == null) {
                    // A comma separator is added only when a name already precedes this one.
                    if (errorMsg.length() > 0) {
                        errorMsg.append(", ");
                    }
                    errorMsg.append("UserName");
                }

                if (password == null) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append(", ");
                    }
                    errorMsg.append("Password");
                }
                throw new CommandException(
                    "The following aspects of the Server Settings are not configured:" + 
                        errorMsg.toString());
            }
        }
        else {
            throw new CommandException("Server Settings have not been configured");
        }
    }
}
