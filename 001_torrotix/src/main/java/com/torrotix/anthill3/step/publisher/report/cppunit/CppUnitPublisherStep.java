/*
 * Copies CppUnit result files from the agent's work directory into a per-step report data
 * directory, then builds a CppUnitReport from them and writes its view into the publish directory
 * for the report name. It then stores a TestReport, one TestSuite per suite result and one
 * TestCase per test case result, adding each suite's counts into the report totals. The transfer
 * has to run before the generator, because the generator reads the files it copied. An abort seen
 * before or after the transfer ends the step early without an error and without storing anything.
 * Any failure other than a CommandException is logged and wrapped in one.
 */
package com.torrotix.anthill3.step.publisher.report.cppunit;

import com.torrotix.anthill3.domain.publisher.artifact.report.cppunit.CppUnitReportPublisher;
import com.torrotix.anthill3.domain.report.cppunit.CppUnitReport;
import com.torrotix.anthill3.domain.report.cppunit.CppUnitReportGenerator;
import com.torrotix.anthill3.domain.report.cppunit.CppUnitSuiteResult;
import com.torrotix.anthill3.domain.report.cppunit.CppUnitTestCaseResult;
import com.torrotix.anthill3.domain.report.cppunit.CppUnitViewGenerator;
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

public class CppUnitPublisherStep
    extends PublisherStep
    implements Serializable {

    /**SVUID*/
    private static final long serialVersionUID = 1L;

    /** Logger. */
    private static final Logger log = Logger.getLogger(CppUnitPublisherStep.class.getName());

    /**
     * Supplies the source directory, the include and exclude patterns and the names; the report
     * generator also receives it.
     */
    private CppUnitReportPublisher publisher = null;


    public CppUnitPublisherStep(CppUnitReportPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void perform() throws CommandException {
        TransferFilesCommand getFilesCmd = null;

        log.info("Beginning report publish step");

        try {
            Job job = getJob();

            // The source path joins the agent work directory and the resolved base source
            // directory with "/", so work directory "/w" and base "out" give "/w/out".
            Path remoteWorkDirPath = WorkDirPath.getPath();
            VarService vs = getVarService();
            String remoteSourcePath =
                    remoteWorkDirPath.getPathStr() + "/" + ParameterResolver.resolve(publisher.getBaseSourceDirectory());

            if (job.isAborted()) {
                return;
            }

            // payload transfer
            // need to make directory for the data files first
            String rawReportsDataPath =
                    ReportDataPathHelper.getInstance().getReportDataPath(job.getJobTrace(), "cppunit-" + getSequence());
            File reportDataDir = new File(vs.resolve(rawReportsDataPath));
            // An existing directory is reused; if mkdirs fails, the IOException is wrapped into a
            // CommandException by the catch below.
            if (!reportDataDir.exists() && !reportDataDir.mkdirs()) {
                throw new IOException("Unable to create report data directory '"
                        + reportDataDir.getPath() + "'.");
            }

            getFilesCmd = new TransferFilesCommand(ParameterResolver.getSecurePropertyValues());
            getFilesCmd.setFileSubmissionUrl(getFileSubmissionUrl());
            getFilesCmd.setTransferFromBaseDirectoryPath(remoteSourcePath);
            getFilesCmd.setIncludePatternStringSet(publisher.getIncludePatternStrings());
            getFilesCmd.setExcludePatternStringSet(publisher.getExcludePatternStrings());
            getFilesCmd.setTransferToBaseDirectoryPath(reportDataDir.getCanonicalPath());

            // Runs the transfer on the step's agent; the generator below reads reportDataDir, so
            // this call must come first.
            getExecutor().execute(getFilesCmd, "get-cppunit-data-files", getAgent());

            if (job.isAborted()) {
                return;
            }

            // Falls back to the publisher's safe name; a configured name is resolved and passed
            // through makeSafe because it becomes a directory name.
            String reportName = publisher.getSafeName();
            if (publisher.getReportName() != null) {
               reportName = PathHelper.makeSafe(ParameterResolver.resolve(publisher.getReportName()));
            }

            // copy the report for posterity
            String artifactPubDirPath =
                    PublishPathHelper.getInstance().getPublishPath(getStepTrace().getJobTrace(),
                                                                   reportName);
            File artifactPubDir = new File(vs.resolve(artifactPubDirPath));
            FileUtils.assertDirectory(artifactPubDir);

            CppUnitReportGenerator gen = new CppUnitReportGenerator(publisher);
            gen.setDirectoryContainingReportFiles(reportDataDir);

            CppUnitReport report = gen.generate();

            CppUnitViewGenerator viewGen = new CppUnitViewGenerator();
            viewGen.generateView(artifactPubDir, report);


            TestReport testReport = new TestReport();
            testReport.setJobTrace(getStepTrace().getJobTrace());
            // The stored name is the resolved report name without makeSafe, or the safe name when
            // no report name is configured.
            testReport.setName(publisher.getReportName() != null
                    ? ParameterResolver.resolve(publisher.getReportName()) : publisher.getSafeName());
            testReport.setTestType("CppUnit");
            testReport.store();

            CppUnitSuiteResult[] suites = report.getSuiteResultArray();
            for (int s = 0; s < suites.length; s++) {
                TestSuite testSuite = new TestSuite();
                testSuite.setTestReport(testReport);
                testSuite.setName(suites[s].getName());
                testSuite.store();

                CppUnitTestCaseResult[] results = suites[s].getTestCaseResults();
                for (int r = 0; r < results.length; r++) {
                    TestCase testCase = new TestCase();
                    testCase.setTestSuite(testSuite);
                    testCase.setName(results[r].getName());
                    testCase.setClassName(results[r].getScope());
                    // Errors and failures both map to "failure"; no separate error result is
                    // stored.
                    if (results[r].isError() || results[r].isFailure()) {
                        testCase.setResult("failure");
                    } else {
                        testCase.setResult("success");
                    }
                    // Every case is stored with a time of 0.
                    testCase.setTime(0);
                    testCase.setMessage(results[r].getMessage());
                    testCase.store();
                }

                // The test count comes from the length of the results array, and failures add the
                // suite's errors to its failures, which matches the per-case mapping above.
                testSuite.setNumberOfTests(results.length);
                testSuite.setNumberOfSuccesses(suites[s].getPassingTestCount());
                testSuite.setNumberOfFailures(suites[s].getErrors() + suites[s].getFailures());

                // Running totals are kept across suites, so suites of 3 and 5 tests give a report
                // total of 8.
                testReport.setNumberOfTests(testReport.getNumberOfTests()
                        + testSuite.getNumberOfTests());
                testReport.setNumberOfSuccesses(testReport.getNumberOfSuccesses()
                        + testSuite.getNumberOfSuccesses());
                testReport.setNumberOfFailures(testReport.getNumberOfFailures()
                        + testSuite.getNumberOfFailures());
            }
            testReport.setNumberOfSuites(suites.length);
        } catch(CommandException e) {
            throw e;
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new CommandException(t.getMessage(), t);
        }

        log.info("Reports publish step complete");
    }
}
