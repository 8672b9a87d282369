/*
 * Copies NUnit result files from the agent's working directory into a per-step report data
 * directory, builds an NUnit report from them, and writes its view to the job's publish directory.
 * It then stores a test report with one suite per NUnit suite and one case per test case. The
 * job's abort flag is checked between stages, and an aborted job returns without publishing
 * anything. getFilesCmd is shared with abort0, which aborts the transfer if it has been created.
 * Failures other than CommandException are logged and wrapped.
 */
package com.torrotix.anthill3.step.publisher.report.nunit;

import com.torrotix.anthill3.domain.publisher.artifact.report.nunit.NUnitReportPublisher;
import com.torrotix.anthill3.domain.report.nunit.NUnitReport;
import com.torrotix.anthill3.domain.report.nunit.NUnitReportGenerator;
import com.torrotix.anthill3.domain.report.nunit.NUnitSuiteResult;
import com.torrotix.anthill3.domain.report.nunit.NUnitTestCaseResult;
import com.torrotix.anthill3.domain.report.nunit.NUnitViewGenerator;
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

import org.apache.log4j.Logger;

/**
 * This retrieves test data from the agent and generates reports from it.
 * 
 */
public class NUnitPublisherStep extends PublisherStep implements Serializable {
    private static final Logger log = Logger.getLogger(NUnitPublisherStep.class.getName());
    
    private static final long serialVersionUID = 1L;
    
    private NUnitReportPublisher publisher = null;
    /**
     * Stays null until perform builds the transfer; it is volatile so that abort0 sees the command
     * set by perform.
     */
    private volatile TransferFilesCommand getFilesCmd = null;

    public NUnitPublisherStep(NUnitReportPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void perform() throws CommandException {
        log.info("Beginning report publish step");
        try {
            Job job = getJob();

            // The source directory is resolved against the agent's working directory, not against
            // a path on this machine.
            Path remoteWorkDirPath = WorkDirPath.getPath();
            VarService vs = getVarService();

            // The path is read on the agent, so it is joined with '/', which agents on every system
            // take as a separator.
            String remoteSourcePath = remoteWorkDirPath.getPathStr() + "/" + ParameterResolver.resolve(publisher.getBaseSourceDirectory());

            // Returning early here and at the later checks stores no report and raises no error.
            if(job.isAborted()) {
                return;
            }

            // The directory is keyed by "nunit-" plus the step sequence, so a step with sequence 3
            // uses "nunit-3" and separate NUnit steps in one job don't share files.
            String rawReportsDataPath = ReportDataPathHelper.getInstance().getReportDataPath(
                    job.getJobTrace(), "nunit-" + this.getSequence());
            File reportDataDir = new File(vs.resolve(rawReportsDataPath));

            // mkdirs is tried only when the directory is missing; if it fails, the IOException is
            // wrapped by the Throwable handler.
            if (!reportDataDir.exists() && !reportDataDir.mkdirs()) {
                throw new IOException("Unable to create report data directory '" +
                        reportDataDir.getPath() + "'.");
            }

            // The transfer copies files matching the publisher's include and exclude patterns from
            // the remote source into the canonical local report data directory.
            getFilesCmd = new TransferFilesCommand(ParameterResolver.getSecurePropertyValues());
            getFilesCmd.setFileSubmissionUrl(getFileSubmissionUrl());
            getFilesCmd.setTransferFromBaseDirectoryPath(remoteSourcePath);
            getFilesCmd.setIncludePatternStringSet(publisher.getIncludePatternStrings());
            getFilesCmd.setExcludePatternStringSet(publisher.getExcludePatternStrings());
            getFilesCmd.setTransferToBaseDirectoryPath(reportDataDir.getCanonicalPath());
            if (job.isAborted()) {
                return;
            }
            
            // Runs the transfer on the agent; abort0 can abort it through getFilesCmd.
            getExecutor().execute(getFilesCmd, "get-nunit-data-files", getAgent());

            if (job.isAborted()) {
                return;
            }

            // The name is chosen as in the publish path: the safe name, or the resolved report
            // name made safe.
            String reportName = publisher.getSafeName();

            if(publisher.getReportName() != null) {
                reportName = PathHelper.makeSafe(
                                ParameterResolver.resolve(publisher.getReportName()));
            }

            String artifactPubDirPath = PublishPathHelper.getInstance().getPublishPath(
                getStepTrace().getJobTrace(), reportName);

            // create the directory on master
            File artifactPubDir = new File(vs.resolve(artifactPubDirPath));
            FileUtils.assertDirectory(artifactPubDir);

            // The generator reads the copied files from reportDataDir, using the publisher's
            // settings.
            NUnitReportGenerator gen = new NUnitReportGenerator(publisher);
            gen.setDirectoryContainingReportFiles(reportDataDir);
            
            NUnitReport report = gen.generate();
                
            NUnitViewGenerator viewGen = new NUnitViewGenerator();

            viewGen.generateView(artifactPubDir, report);
            
            TestReport testReport = new TestReport();
            testReport.setJobTrace(getStepTrace().getJobTrace());
            // The stored name is resolved but not made safe, so it can differ from the directory
            // name used above.
            testReport.setName(publisher.getReportName() != null
                    ? ParameterResolver.resolve(publisher.getReportName()) : publisher.getSafeName());
            testReport.setTestType("NUnit");
            testReport.store();
            
            NUnitSuiteResult[] suites = report.getSuiteResultArray();
            
            // Each suite is stored before its cases so that they can refer to it. Its counts, set
            // after the loop, are added to the report totals.
            for (int s = 0; s < suites.length; s++) {
                TestSuite testSuite = new TestSuite();
                testSuite.setTestReport(testReport);
                testSuite.setName(suites[s].getName());
                testSuite.store();
                
                NUnitTestCaseResult[] results = suites[s].getTestCaseResults();
                
                for (int r = 0; r < results.length; r++) {
                    TestCase testCase = new TestCase();
                    testCase.setTestSuite(testSuite);
                    testCase.setName(results[r].getName());
                    testCase.setClassName(results[r].getClassName());
                    
                    if (results[r].isSuccess()) {
                        testCase.setResult("success");
                    }
                    else {
                        testCase.setResult("failure");
                    }
                    // The cast to int truncates the value returned by getTime.
                    testCase.setTime((int)results[r].getTime());
                    testCase.setMessage(getMessage(results[r]));
                    testCase.store();
                }
                
                // The test count comes from the number of results, but successes and failures come
                // from the suite's own counts, so they need not add up to it.
                testSuite.setNumberOfTests(results.length);
                testSuite.setNumberOfSuccesses(suites[s].getPassingTestCount());
                testSuite.setNumberOfFailures(suites[s].getFailures());
                
                testReport.setNumberOfTests(testReport.getNumberOfTests()
                    + testSuite.getNumberOfTests());
                testReport.setNumberOfSuccesses(testReport.getNumberOfSuccesses()
                    + testSuite.getNumberOfSuccesses());
                testReport.setNumberOfFailures(testReport.getNumberOfFailures()
                    + testSuite.getNumberOfFailures());
            }
            
            testReport.setNumberOfSuites(suites.length);
    
        }
        catch (CommandException e) {
            // don't wrap CommandExceptions with a CommandException
            throw e;
        }
        catch (Throwable t) {
            // Unlike a CommandException, which is rethrown as is, other failures are logged with
            // their stack trace before being wrapped.
            log.error(t.getMessage(), t);
            
            throw new CommandException(t.getMessage(), t);
        }
        
        log.info("Reports publish step complete");
    }
    
    /**
     * A passing case gets an empty message. A failing case gets its failure message, a newline and
     * the trace; a null part is appended as "null".
     */
    private String getMessage(NUnitTestCaseResult result) {
        StringBuilder sb = new StringBuilder();
        if (!result.isSuccess()) {
            sb.append(result.getFailureMessage()).append("\n");
            sb.append(result.getFailureTrace());
        }
        
        return sb.toString();
    }
    
    @Override
    protected synchronized void abort0() {
        try {
            super.abort0();
            if (getFilesCmd != null) {
                getFilesCmd.abort();
            }
        }
        catch (CommandException e) {
            log.error("Failure during abort", e);
        }
    }
}
