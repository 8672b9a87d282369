/*
 * Publishes JUnit results for a job. It copies report files from the agent's work directory into a
 * local report-data directory, builds a JUnitReport from them, and writes a view into the job's
 * publish directory. It then stores a TestReport with one TestSuite per suite and one TestCase per
 * test, and sums the counts upward. Between the stages it checks whether the job was aborted and
 * returns quietly if so. The transfer command is held in a volatile field so that abort0 can
 * cancel it from another thread.
 */
package com.torrotix.anthill3.step.publisher.report;

import com.torrotix.anthill3.domain.publisher.artifact.report.JUnitReportPublisher;
import com.torrotix.anthill3.domain.report.junit.JUnitErrorDetail;
import com.torrotix.anthill3.domain.report.junit.JUnitFailureDetail;
import com.torrotix.anthill3.domain.report.junit.JUnitReport;
import com.torrotix.anthill3.domain.report.junit.JUnitReportGenerator;
import com.torrotix.anthill3.domain.report.junit.JUnitSuiteResult;
import com.torrotix.anthill3.domain.report.junit.JUnitTestCaseResult;
import com.torrotix.anthill3.domain.report.junit.JUnitViewGenerator;
import com.torrotix.anthill3.domain.test.TestCase;
import com.torrotix.anthill3.domain.test.TestReport;
import com.torrotix.anthill3.domain.test.TestSuite;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.paths.ReportDataPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.drivers.file.TransferFilesCommand;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is responsible for perform a report build step.
 *
 */
public class JUnitPublisherStep extends PublisherStep implements Serializable {

    private static final Logger log = Logger.getLogger(JUnitPublisherStep.class.getName());

    ///////////////////////////////////////////////////////////////////////////
    // Class variables
    ///////////////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 4081832374776407718L;

    ///////////////////////////////////////////////////////////////////////////
    // Instance variables
    ///////////////////////////////////////////////////////////////////////////

    /** The report publisher */
    private JUnitReportPublisher publisher = null;
    
    /**
     * The transfer op command reference. Used for aborting.
     */
    private volatile TransferFilesCommand getFilesCmd = null;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a report build step.
     * @param publisher The build report publisher.
     */
    public JUnitPublisherStep(JUnitReportPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * @see com.torrotix.anthill3.step.publisher.PublisherStep#perform()
     */
    @Override
    public void perform() throws CommandException {
        log.info("Beginning report publish step");

        try {
            Job job = getJob();
            
            // This is the work directory path on the agent, which is the source side of the
            // transfer below.
            Path remoteWorkDirPath = WorkDirPath.getPath();

            VarService vs = getVarService();

            // Work dir plus "/" plus the resolved base source directory. For example, "/w" and
            // "build/tests" give "/w/build/tests".
            String remoteSourcePath = remoteWorkDirPath.getPathStr()
                    + "/"
                    + ParameterResolver.resolve(publisher.getBaseSourceDirectory());
            
            // When the job is aborted the step returns without an exception, so nothing is
            // published and no error is reported.
            if (job.isAborted()) {
                return;
            }
            
            // The local data directory is keyed by "junit-" plus getSequence(), for example
            // "junit-3" for sequence 3.
            String rawReportsDataPath = ReportDataPathHelper.getInstance().
                    getReportDataPath(job.getJobTrace(), "junit-" + getSequence());
            File reportDataDir = new File(vs.resolve(rawReportsDataPath));
            // mkdirs runs only when the directory is missing. If it fails, the IOException is
            // wrapped into a CommandException by the outer catch.
            if (!reportDataDir.exists()) {
                if (!reportDataDir.mkdirs()) {
                    throw new IOException("Unable to create report data directory '" 
                        + reportDataDir.getPath() + "'.");
                }
            }
            
            // Stored in the field before execution so that a concurrent abort0 can abort the
            // transfer.
            getFilesCmd = new TransferFilesCommand(ParameterResolver.getSecurePropertyValues());
            getFilesCmd.setFileSubmissionUrl(getFileSubmissionUrl());
            getFilesCmd.setTransferFromBaseDirectoryPath(remoteSourcePath);
            getFilesCmd.setIncludePatternStringSet(publisher.getIncludePatternStrings());
            getFilesCmd.setExcludePatternStringSet(publisher.getExcludePatternStrings());
            getFilesCmd.setTransferToBaseDirectoryPath(reportDataDir.getCanonicalPath());
            if (job.isAborted()) {
                return;
            }
            // Runs on the agent and copies the files that match the include and exclude patterns
            // into reportDataDir.
            getExecutor().execute(getFilesCmd, "get-junit-data-files", getAgent());

            if (job.isAborted()) {
                return;
            }

            // If the resolved name is empty, or makeSafe returns an empty string, the directory
            // falls back to publisher.getSafeName(). The display name falls back to
            // publisher.getName() only when the resolved name is empty.
            String resolvedReportName = ParameterResolver.resolve(publisher.getReportName());
            String reportDirName = StringUtils.defaultIfEmpty(
                    PathHelper.makeSafe(resolvedReportName), publisher.getSafeName());
            String reportName = StringUtils.defaultIfEmpty(resolvedReportName, 
                    publisher.getName());

            String artifactPubDirPath = PublishPathHelper.getInstance().getPublishPath(
                    getStepTrace().getJobTrace(), reportDirName);
            File artifactPubDir = new File(vs.resolve(artifactPubDirPath));
            FileUtils.assertDirectory(artifactPubDir);
            
            JUnitReportGenerator gen = new JUnitReportGenerator(publisher);
            gen.setDirectoryContainingReportFiles(reportDataDir);
            // The generator reads the files that the transfer just placed in reportDataDir.
            JUnitReport report = gen.generate();
            
            JUnitViewGenerator viewGen = new JUnitViewGenerator();
            viewGen.generateView(artifactPubDir, report);
            
            TestReport testReport = new TestReport();
            testReport.setJobTrace(getStepTrace().getJobTrace());
            testReport.setName(reportName);
            testReport.setTestType("JUnit");
            // The report is stored first so that each TestSuite below can reference it; its counts
            // are filled in afterwards.
            testReport.store();
            
            JUnitSuiteResult[] suites = report.getSuiteResultArray();
            for (JUnitSuiteResult suite : suites) {
                TestSuite testSuite = new TestSuite();
                testSuite.setTestReport(testReport);
                testSuite.setName(suite.getName());
                testSuite.store();
                
                JUnitTestCaseResult[] results = suite.getTestCaseResults();
                for (JUnitTestCaseResult result : results) {
                    TestCase testCase = new TestCase();
                    testCase.setTestSuite(testSuite);
                    testCase.setName(result.getName());
                    testCase.setClassName(result.getClassName());
                    // A test with any error or any failure is recorded as "failure", and all
                    // others as "success".
                    if (result.getErrorCount() > 0 || result.getFailureCount() > 0) {
                        testCase.setResult("failure");
                    } else {
                        testCase.setResult("success");
                    }
                    // The cast to int narrows the time value, dropping any fractional part.
                    testCase.setTime((int)result.getTime());
                    // The message is empty when the test has no error or failure details.
                    testCase.setMessage(getMessage(result));
                    testCase.store();
                }
                
                // The test count comes from the results array, the successes from the suite's
                // passing count, and the failures from errors plus failures.
                testSuite.setNumberOfTests(results.length);
                testSuite.setNumberOfSuccesses(suite.getPassingTestCount());
                testSuite.setNumberOfFailures(suite.getErrors() + suite.getFailures());
                
                // These are running totals across suites. For example, suites of 3 and 5 tests
                // give a report total of 8.
                testReport.setNumberOfTests(testReport.getNumberOfTests() 
                        + testSuite.getNumberOfTests());
                testReport.setNumberOfSuccesses(testReport.getNumberOfSuccesses() 
                        + testSuite.getNumberOfSuccesses());
                testReport.setNumberOfFailures(testReport.getNumberOfFailures() 
                        + testSuite.getNumberOfFailures());
            }
            // Set once after the loop to the number of suites iterated.
            testReport.setNumberOfSuites(suites.length);
        }
        catch (CommandException e) {
            // A CommandException passes through unchanged; any other throwable is logged and then
            // wrapped.
            throw e;
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new CommandException(t.getMessage(), t);
        }

        log.info("Reports publish step complete");
    }
    
    /**
     * Appends the content of every error detail and then every failure detail, each followed by a
     * newline. For example, error "A" and failure "B" give "A\nB\n".
     */
    private String getMessage(JUnitTestCaseResult result) {
        StringBuilder sb = new StringBuilder();
        
        JUnitErrorDetail[] errorDetails = result.getErrorArray();
        for (JUnitErrorDetail errorDetail : errorDetails) {
            sb.append(errorDetail.getContent()).append("\n");
        }
        
        JUnitFailureDetail[] failureDetails = result.getFailureArray();
        for (JUnitFailureDetail failureDetail : failureDetails) {
            sb.append(failureDetail.getContent()).append("\n");
        }
        
        return sb.toString();
    }

    @Override
    protected synchronized void abort0() {
        try {
            super.abort0();
            
            // Abort file transfer command
            if (getFilesCmd != null) {
                getFilesCmd.abort();
            }
        }
        catch (CommandException e) {
            log.error("Failure during abort", e);
        }
    }
}
