/*
 * Publishes a Quality Center test set as a report. It checks that the server and step settings
 * resolve, asks the agent for the configured folder, test set, domain and project, and turns the
 * returned test set into a report whose view is written to the job's publish directory. It then
 * stores one test report holding a single suite named after the test set, with one case per test;
 * passes are counted, and failures are the tests left over. Server settings are restored through
 * getQualityCenterServer once during validation and again in perform. Any failure that is not
 * already a CommandException is wrapped in one.
 */
package com.torrotix.anthill3.step.publisher.report.mqc;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.publisher.artifact.report.mqc.QualityCenterTestSetReportPublisher;
import com.torrotix.anthill3.domain.report.mqc.QualityCenterTestSetReport;
import com.torrotix.anthill3.domain.report.mqc.QualityCenterTestSetReportGenerator;
import com.torrotix.anthill3.domain.report.mqc.QualityCenterTestSetViewGenerator;
import com.torrotix.anthill3.domain.singleton.bugs.mqc.QualityCenterServer;
import com.torrotix.anthill3.domain.singleton.bugs.mqc.QualityCenterServerFactory;
import com.torrotix.anthill3.domain.test.TestCase;
import com.torrotix.anthill3.domain.test.TestReport;
import com.torrotix.anthill3.domain.test.TestSuite;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.test.mqc.QualityCenterTestReportCommand;
import com.torrotix.command.test.mqc.Test;
import com.torrotix.command.test.mqc.TestSet;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class QualityCenterTestSetPublisherStep extends PublisherStep {
    private static final Logger log = Logger.getLogger(QualityCenterTestSetPublisherStep.class.getName());

    /**
     * Supplies every step setting (report name, folder, test set, domain, project), each passed
     * through ParameterResolver before use.
     */
    private QualityCenterTestSetReportPublisher publisher = null;
    
    public QualityCenterTestSetPublisherStep(QualityCenterTestSetReportPublisher publisher) {
        this.publisher = publisher;
    }
    
    /**
     * @return a QualityCenterServer to call methods on
     */
    protected QualityCenterServer getQualityCenterServer() throws PersistenceException {
        // Protected, so it can be overridden; a null result is caught by
        // validateReadyForExecution, which throws before perform dereferences it.
        QualityCenterServer result = QualityCenterServerFactory.getInstance().restore();
        return result;
    }

    @Override
    public void perform() throws CommandException {
        try {
            // Runs first so that missing server or step settings fail with a message naming them,
            // before any agent call or database store.
            validateReadyForExecution();
            
            VarService vs = VarService.getInstance();

            String reportName = publisher.getSafeName();

            // The safe name is used unless a report name is set; that name is resolved and then
            // made safe, because it becomes part of a filesystem path.
            if (publisher.getReportName() != null) {
                reportName = PathHelper.makeSafe(ParameterResolver.resolve(
                                publisher.getReportName()));
            }
        
            String artifactPubDirPath = PublishPathHelper.getInstance().getPublishPath(
                    getStepTrace().getJobTrace(), reportName);
            
            // The publish path may hold variables, which VarService resolves before it becomes a
            // local File.
            File artifactPubDir = new File(vs.resolve(artifactPubDirPath));

            // Get the server properties for the job.
            QualityCenterServer qualityCenterServer = 
                getQualityCenterServer();
            
            QualityCenterTestReportCommand command = new QualityCenterTestReportCommand(ParameterResolver.getSecurePropertyValues());
            String serverUrl = ParameterResolver.resolve(qualityCenterServer.getServerUrl());
            String username = ParameterResolver.resolve(qualityCenterServer.getUsername());
            // Unlike the URL and username, the stored password is used as is; the password script
            // is only a fallback.
            String password = qualityCenterServer.getPassword();
            
            // if the password has not been configured, resolve the passwordScript
            if (qualityCenterServer.getPasswordScript() != null
                    && (password == null || password.length() == 0)) {
                // For example, an empty password with a script set uses the script's resolved
                // value, while a password of "x" ignores the script.
                password = ParameterResolver.resolve(qualityCenterServer.getPasswordScript());
            }
            
            String folder = ParameterResolver.resolve(publisher.getFolder());
            String testSet = ParameterResolver.resolve(publisher.getTestSet());
            String domainName = ParameterResolver.resolve(publisher.getDomainName());
            String projectName = ParameterResolver.resolve(publisher.getProjectName());
            
            command.setServerUrl(serverUrl);
            command.setUserName(username);
            command.setPassword(password);
            command.setFolder(folder);
            command.setTestSet(testSet);
            command.setDomain(domainName);
            command.setProject(projectName);
            
            // Execute the command on the agent.
            TestSet testSetResult = (TestSet)(getExecutor().execute(command,
                    "quality-center-report-publisher", getAgent()));

            // The TestSet returned by the agent feeds both the report generator and, below, the
            // stored test cases.
            QualityCenterTestSetReportGenerator generator = 
                new QualityCenterTestSetReportGenerator(testSetResult);
            
            QualityCenterTestSetReport report = generator.generate();

            QualityCenterTestSetViewGenerator viewGenerator = new QualityCenterTestSetViewGenerator();
            
            viewGenerator.generateView(artifactPubDir, report);
            
            // Store the results of the test execution.
            int success = 0;

            // The report is stored before the suite, and the suite before its cases, so that each
            // can refer to its parent.
            TestReport testReport = new TestReport();
            testReport.setJobTrace(getStepTrace().getJobTrace());
            // This name is resolved but not passed through makeSafe, unlike the name used for the
            // publish directory. Without a report name it is the safe name.
            testReport.setName(publisher.getReportName() != null
                    ? ParameterResolver.resolve(publisher.getReportName()) : publisher.getSafeName());
            testReport.setTestType("mqc");
            testReport.store();
            

            TestSuite testSuite = new TestSuite();
            testSuite.setTestReport(testReport);
            testSuite.setName(testSetResult.getName());
            testSuite.store();

            // Each Test in the set becomes one TestCase, and the outcome of its last run decides
            // its result.
            for (int s = 0; s < testSetResult.getTestList().size(); s++) {
                Test test = testSetResult.getTestList().get(s);

                TestCase testCase = new TestCase();
                testCase.setTestSuite(testSuite);
                testCase.setName(test.getName());
                
                // The success counter incremented here is the only source of the suite's success
                // and failure counts.
                if (test.getLastRun().isPassed()) {
                    testCase.setResult("success");
                    success++;
                }
                else {
                    testCase.setResult("failure");
                }

                // The duration is parsed as an integer and multiplied by 1000, so "12" becomes
                // 12000. A non-numeric duration throws NumberFormatException, which the Throwable
                // handler wraps in a CommandException.
                testCase.setTime(Integer.parseInt(test.getLastRun().getDuration()) * 1000);
                testCase.store();
            }

            testSuite.setNumberOfTests(testSetResult.getTestList().size());
            testSuite.setNumberOfSuccesses(success);
            // Failures are derived rather than counted: 5 tests with 3 passed gives 2 failures.
            testSuite.setNumberOfFailures(testSetResult.getTestList().size() - success);

            // The suite totals are added to whatever counts the new report already holds.
            testReport.setNumberOfTests(testReport.getNumberOfTests()
                + testSuite.getNumberOfTests());
            testReport.setNumberOfSuccesses(testReport.getNumberOfSuccesses()
                + testSuite.getNumberOfSuccesses());
            testReport.setNumberOfFailures(testReport.getNumberOfFailures()
                + testSuite.getNumberOfFailures());
            // A Quality Center test set always maps to exactly one suite.
            testReport.setNumberOfSuites(1);
        }
        catch (CommandException e) {
            // don't wrap CommandExceptions with a CommandException
            throw e;
        }
        catch (Throwable t) {
            // The cause's message, which may be null, becomes the CommandException message, and
            // the cause is kept.
            throw new CommandException(t.getMessage(), t);
        }
    }
    
    /**
     * Validates whether the data for the execution is setup.
     * 
     * @throws CommandException if any required information is not specified
     * @throws PersistenceException if a database error occurs
     */
    protected void validateReadyForExecution()
    throws CommandException, PersistenceException {
        // This is the same lookup perform makes; a null result means no server settings exist.
        QualityCenterServer qualityCenterServer = getQualityCenterServer();
        if (qualityCenterServer == null) {
            throw new CommandException("Server Settings have not been configured");
        }
        
        String baseUrl = ParameterResolver.resolve(qualityCenterServer.getServerUrl());
        String username = ParameterResolver.resolve(qualityCenterServer.getUsername());
        String password = qualityCenterServer.getPassword();
        
        // if the password has not been configured, resolve the passwordScript
        if (qualityCenterServer.getPasswordScript() != null
                && (password == null || password.length() == 0)) {
            password = ParameterResolver.resolve(qualityCenterServer.getPasswordScript());
        }
        
        // Server values are rejected only when null, so an empty resolved URL or username passes.
        // The step settings below are instead checked with isBlank.
        if (baseUrl == null || username == null || password == null) {
            StringBuilder errorMsg = new StringBuilder();
            // The names are joined with ", " and appended straight after the colon. A null URL and
            // a null password give "...not configured:Server URL, Password".
            if (baseUrl == null) {
                errorMsg.append("Server URL");
            }
            if (username == null) {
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
            
            throw new CommandException("The following aspects of the Server Settings are not configured:" + errorMsg.toString());
        }
        
        // These are resolved in the same way as in perform, so blank values are rejected here
        // before the command is built.
        String folder = ParameterResolver.resolve(publisher.getFolder());
        String testSet = ParameterResolver.resolve(publisher.getTestSet());
        String domainName = ParameterResolver.resolve(publisher.getDomainName());
        String projectName = ParameterResolver.resolve(publisher.getProjectName());
        // if any are blank show an error
        if (StringUtils.isBlank(folder) || StringUtils.isBlank(testSet) 
                || StringUtils.isBlank(domainName) || StringUtils.isBlank(projectName)) {
            // add each blank setting to the error message
            StringBuilder errorMsg = new StringBuilder();
            // Each blank setting adds its name, with a separator only when one is already present.
            // A blank folder and a blank project give "Folder, ProjectName".
            if (StringUtils.isBlank(folder)) {
                errorMsg.append("Folder");
            }
            if (StringUtils.isBlank(testSet)) {
                if (errorMsg.length() > 0) {
                    errorMsg.append(", ");
                }
                errorMsg.append("TestSet");
            }
            if (StringUtils.isBlank(domainName)) {
                if (errorMsg.length() > 0) {
                    errorMsg.append(", ");
                }
                errorMsg.append("DomainName");
            }
            if (StringUtils.isBlank(projectName)) {
                if (errorMsg.length() > 0) {
                    errorMsg.append(", ");
                }
                errorMsg.append("ProjectName");
            }
            throw new CommandException("The following aspects of the Step Config are not configured:" + errorMsg.toString());
        }
        
    }
}
