/*
 * Publishes QuickTest Pro results for a job by copying matching result files from the agent's work
 * directory into a server-side report data directory. It then builds a report model from those
 * files, writes a rendered view into the job's publish directory, and stores a test report with
 * one suite per result and one test case for each step visited. Test case durations come from a
 * running timestamp that addStep and processActions take in and hand back, so each step is timed
 * from the last time seen. The step checks for abort before and after the transfer, and wraps
 * every failure other than a CommandException in one.
 */
package com.torrotix.anthill3.step.publisher.report.qtp;

import com.torrotix.anthill3.domain.publisher.artifact.report.qtp.QuickTestProReportPublisher;
import com.torrotix.anthill3.domain.report.qtp.Action;
import com.torrotix.anthill3.domain.report.qtp.DIter;
import com.torrotix.anthill3.domain.report.qtp.QuickTestProReport;
import com.torrotix.anthill3.domain.report.qtp.QuickTestProReportGenerator;
import com.torrotix.anthill3.domain.report.qtp.QuickTestProResult;
import com.torrotix.anthill3.domain.report.qtp.QuickTestProSummary;
import com.torrotix.anthill3.domain.report.qtp.QuickTestProViewGenerator;
import com.torrotix.anthill3.domain.report.qtp.Report;
import com.torrotix.anthill3.domain.report.qtp.Step;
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
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.SynchronizedDateFormat;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.drivers.file.TransferFilesCommand;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Perform the job step.
 */
public class QuickTestProPublisherStep
    extends PublisherStep
    implements Serializable {
    private static final Logger log = Logger.getLogger(QuickTestProPublisherStep.class.getName());

    /**
     * Shared by every instance and thread; parses step times written as month/day/year, a spaced
     * dash, then 24-hour time, in the server's default time zone.
     */
    private static final SynchronizedDateFormat dateFormat =
        SynchronizedDateFormat.getInstance("MM/dd/yyyy - HH:mm:ss", TimeZone.getDefault());
    
    private static final long serialVersionUID = 4081832374776407718L;

    private QuickTestProReportPublisher publisher = null;

    /**
     * Created in perform for each run and kept on the step.
     */
    private TransferFilesCommand getFilesCmd = null;

    /**
     * Constructor 
     */
    public QuickTestProPublisherStep(
            QuickTestProReportPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * Perform the step.
     * @throws CommandException
     */
    @Override
    public void perform() throws CommandException {
        log.info("Beginning report publish step");
                
        try {
            Job job = getJob();
            
            // get the source path
            Path remoteWorkDirPath = WorkDirPath.getPath();
            VarService vs = getVarService();
            // The source path is read on the agent, so the work directory and the resolved base
            // source directory are joined with '/', which agents on every system take as a
            // separator.
            String remoteSourcePath = remoteWorkDirPath.getPathStr() + "/" + 
                ParameterResolver.resolve(publisher.getBaseSourceDirectory());
            
            // The publish directory is named after the resolved, path-safe report name when one is
            // set, and after the publisher's safe name otherwise.
            String reportName = publisher.getSafeName();
            if(publisher.getReportName() != null) {
                reportName = 
                    PathHelper.makeSafe(ParameterResolver.resolve(publisher.getReportName()));
            }
            String artifactPubDirPath = PublishPathHelper.getInstance().getPublishPath(
                    getStepTrace().getJobTrace(), reportName);
            File artifactPubDir = new File(vs.resolve(artifactPubDirPath));

            // An abort here returns quietly before any directory is created or file is moved.
            if (job.isAborted()) {
                return;
            }
            
            String rawReportsDataPath = 
                ReportDataPathHelper.getInstance().getReportDataPath(
                        job.getJobTrace(), 
                        "qtp");
            File reportDataDir = new File(vs.resolve(rawReportsDataPath));
            
            if (!reportDataDir.exists()) {
                // A failed mkdirs becomes an IOException, which the catch below wraps in a
                // CommandException.
                if (!reportDataDir.mkdirs()) {
                    throw new IOException("Unable to create report data directory '" 
                            + reportDataDir.getPath() + "'.");
                }
            }
            
            // execute the get files command
            getFilesCmd = new TransferFilesCommand(
                    ParameterResolver.getSecurePropertyValues());
            getFilesCmd.setFileSubmissionUrl(getFileSubmissionUrl());
            getFilesCmd.setTransferFromBaseDirectoryPath(remoteSourcePath);
            getFilesCmd.setIncludePatternStringSet(publisher.getIncludePatternStrings());
            getFilesCmd.setExcludePatternStringSet(publisher.getExcludePatternStrings());
            getFilesCmd.setTransferToBaseDirectoryPath(reportDataDir.getCanonicalPath());
            // Runs on the job's agent and pulls files matching the include and exclude patterns
            // from the remote source path into the canonical local data directory, where the
            // generator reads them.
            getExecutor().execute(getFilesCmd, "get-quick-test-pro-data-files", getAgent());
            
            if (job.isAborted()) {
                return;
            }
            
            // build the report model
            QuickTestProReportGenerator gen = 
                new QuickTestProReportGenerator(publisher);
            gen.setDirectoryContainingReportFiles(reportDataDir);
            QuickTestProReport report = gen.generate();
            
            // generate and publish the reports
            QuickTestProViewGenerator viewGen = new QuickTestProViewGenerator();

            viewGen.generateView(
                    artifactPubDir, 
                    report);

            TestReport testReport = new TestReport();
            testReport.setJobTrace(getStepTrace().getJobTrace());
            // This name is resolved but not made safe, so it can differ from the directory name
            // chosen above. Without a report name it is the safe name.
            testReport.setName(publisher.getReportName() != null
                ? ParameterResolver.resolve(publisher.getReportName()) : publisher.getSafeName());
            testReport.setTestType("qtp");
            // Stored before any suite is built, because each suite refers to this report.
            testReport.store();
                    
            QuickTestProResult[] results = report.getQuickTestProResultArray();
            
            Date lastTime = null;
            for (int i = 0; i < results.length; i++) {
                TestSuite testSuite = new TestSuite();
                testSuite.setTestReport(testReport);

                QuickTestProResult result = results[i];
                Report qtpReport = result.getReport();
                // The timestamp restarts at each result's summary start time, so the first step of
                // a suite is timed from its own run and not from the previous suite's last step.
                lastTime = qtpReport.getDoc().getSummary().getSTime();
                testSuite.setName(qtpReport.getDoc().getDName());
                testSuite.store();
                
                Step[] steps = qtpReport.getDoc().getSteps();
                for (int j = 0; j < steps.length; j++) {
                    Step step = steps[j];
                    lastTime = addStep(testSuite, step, lastTime);
                }
                
                Action[] actions = qtpReport.getDoc().getActions();

                // processActions resets the time to each action's own summary start, so the
                // lastTime passed here matters only when there are no actions; its return value is
                // not kept.
                processActions(actions, testSuite, lastTime);

                DIter[] iters = qtpReport.getDoc().getDIterations();
                for (int j = 0; j < iters.length; j++) {
                    DIter iter = iters[j];
                    Action[] iterActions = iter.getActions();
                    processActions(iterActions, testSuite, lastTime);
                }
                // Suite counts come from the result's own summary and not from the test cases
                // stored above.
                testSuite.setNumberOfTests(qtpReport.getDoc().getSummary().getTotal());
                testSuite.setNumberOfSuccesses(qtpReport.getDoc().getSummary().getPassed());
                testSuite.setNumberOfFailures(qtpReport.getDoc().getSummary().getFailed());
            }

            QuickTestProSummary summary = (QuickTestProSummary) report.getTestSummary();
            // Report totals come from the overall summary; the suite count is the number of
            // results.
            testReport.setNumberOfSuites(results.length);
            testReport.setNumberOfTests(summary.getTests());
            testReport.setNumberOfSuccesses(summary.getPassingTests());
            testReport.setNumberOfFailures(summary.getFailures());
        }
        catch (CommandException e) {
            // Rethrown unchanged so it is not wrapped twice by the handler below.
            throw e;
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new CommandException(t.getMessage(), t);
        }
        
        log.info("Reports publish step complete");
    }
    
    /**
     * For each action, timing restarts at the action's summary start time, and every step plus its
     * direct sub-steps (one level only) is stored through addStep, with the returned time passed
     * on to the next call. Returns the time after the last step, or lastTime unchanged when there
     * are no actions.
     */
    public Date processActions(Action[] actions, TestSuite testSuite, 
            Date lastTime) throws ParseException {
        Date result = lastTime;
        for (int i = 0; i < actions.length; i++) {
            Action action = actions[i];
            result = action.getSummary().getSTime();
            Step[] actionSteps = action.getSteps();
            for (int j = 0; j < actionSteps.length; j++) {
                Step step = actionSteps[j];
                
                result = addStep(testSuite, step, result);
                
                Step[] subSteps = step.getSteps();
                for (int k = 0; k < subSteps.length; k++) {
                    Step subStep = subSteps[k];
                    result = addStep(testSuite, subStep, result);
                }
            }
        }
        return result;
    }
    
    /**
     * Stores one test case for the step and returns the time the next step should be measured
     * from. The statuses "Passed" and "Done" count as success; any other status counts as failure.
     * A time string that does not fit the format throws ParseException, which perform wraps.
     */
    public Date addStep(TestSuite testSuite, Step step, Date lastTime) 
            throws ParseException {
        Date result = lastTime;
        TestCase testCase = new TestCase();
        testCase.setTestSuite(testSuite);
        testCase.setName(step.getObj());
        testCase.setMessage(step.getDetails());
        
        if (step.getNodeArgs().getStatus().equals("Passed")
            || step.getNodeArgs().getStatus().equals("Done")) {
            testCase.setResult("success");
        }
        else {
            testCase.setResult("failure");
        }
        
        step.getTime();

        // With no earlier time, the duration is 0 and the step's own time, if present, becomes the
        // new starting point.
        if (lastTime == null) {
            testCase.setTime(0);

            if (step.getTime() != null && step.getTime().length() > 0) {
                result = dateFormat.parse(step.getTime());
            }
        }
        else {
            Date newTime = null;
            if (step.getTime() != null && step.getTime().length() > 0) {
                newTime = dateFormat.parse(step.getTime());
            }
            // Only a strictly later time yields a duration: a previous time of 10:05:30 and a step
            // time of 10:05:42 give 12000 ms and return 10:05:42. An equal, earlier or empty time
            // leaves the test case without a set duration and returns lastTime.
            if (newTime != null && newTime.after(lastTime)) {
                Duration dur = new Duration(lastTime, newTime);
                testCase.setTime((int) dur.getMillis());
                result = newTime;
            }
        }
        
        testCase.store();
        
        return result;
    }
}
