/*
 * Builds nested error summaries for a failed workflow case. The workflow summary holds job
 * summaries, which hold step summaries, which in turn hold command summaries. At each level the
 * log text from LogHelper is scanned and the lines containing "ERROR" are kept. For a failed
 * command the output is also read, either around the error lines LogHelper reports or as its last
 * ten lines. A missing log is noted at debug level and other I/O errors are logged, so a summary
 * is still returned with whatever was collected. When the status is not a failure, each getter
 * returns an empty summary.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Builds error summaries for failed workflow cases, job traces, step traces
 * and command traces from their logs and output.
 */
public final class ErrorHelper {
    
    /**
     * Inside the try blocks below, a local String named log shadows this logger. The catch blocks
     * fall outside that scope, so there log means this logger.
     */
    private static final Logger log = Logger.getLogger(ErrorHelper.class);

    public static WorkflowErrorSummary getWorkflowErrorSummary(WorkflowCase wcase) {
        
        WorkflowErrorSummary summary = new WorkflowErrorSummary();
        // Only FAILED or ERROR cases are filled in. Any other status returns the empty summary.
        if (WorkflowStatusEnum.FAILED.equals(wcase.getStatus()) 
                || WorkflowStatusEnum.ERROR.equals(wcase.getStatus())) {
            summary.setWorkflowName(wcase.getName());
            summary.setWorkflowURL(UrlHelper.getWorkflowCaseUrl(wcase));
            
            // log errors
            StringBuilder logErrors = new StringBuilder();
            try {
                String log = LogHelper.getLog(wcase);
                LineNumberReader logReader = new LineNumberReader(new StringReader(log));
                for (String logLine = logReader.readLine(); logLine != null; 
                        logLine = logReader.readLine()) {
                    // A case-sensitive substring test: a line holding ERROR anywhere is kept,
                    // while lowercase "error" is not.
                    if (logLine.indexOf("ERROR") >= 0) {
                        logErrors.append(logLine).append("\n");
                    }
                }
            }
            catch (FileNotFoundException e) {
                if (log.isDebugEnabled()) {
                    log.debug("No log file for workflow case " + wcase.getId());
                }
            }
            catch (IOException e) {
                // log the exception, but don't rethrow it
                log.error(e, e);
            }

            // Set even after a read failure, holding the lines gathered before it, which may be
            // none.
            summary.setLogErrors(logErrors.toString());
            
            JobTrace[] jobTraceArray = wcase.getJobTraceArray();
            for (JobTrace element : jobTraceArray) {
                JobStatusEnum jobStatus = element.getStatus();
                // Jobs with a null status are skipped. If isError holds for a status other than
                // FAILED, the added summary stays empty, because getJobTraceErrorSummary fills
                // only FAILED jobs.
                if (jobStatus != null && jobStatus.isError()) {
                    summary.addJobTraceErrorSummary(getJobTraceErrorSummary(element));
                }
            }
        }
        return summary;
    }

    public static JobTraceErrorSummary getJobTraceErrorSummary(JobTrace jobTrace) {
        JobTraceErrorSummary summary = new JobTraceErrorSummary();
        if (JobStatusEnum.FAILED.equals(jobTrace.getStatus())) {
            // A null or empty name falls back to "Job " plus the trace ID, for example "Job 42".
            if (jobTrace.getName() != null && jobTrace.getName().length() != 0) {
                summary.setJobName(jobTrace.getName());
            }
            else {
                summary.setJobName("Job " + jobTrace.getId());
            }
            summary.setJobURL(UrlHelper.getJobTraceUrl(jobTrace));

            // log errors
            StringBuilder logErrors = new StringBuilder();
            try {
                String log = LogHelper.getLog(jobTrace);
                LineNumberReader logReader = new LineNumberReader(new StringReader(log));
                for (String logLine = logReader.readLine(); logLine != null; 
                        logLine = logReader.readLine()) {
                    if (logLine.indexOf("ERROR") >= 0) {
                        logErrors.append(logLine).append("\n");
                    }
                }
            }
            catch (FileNotFoundException e) {
                if (log.isDebugEnabled()) {
                    log.debug("No log file for job trace " + jobTrace.getId());
                }
            }
            catch (IOException e) {
                // log the exception, but don't rethrow it
                log.error(e, e);
            }
            summary.setLogErrors(logErrors.toString());
            
            StepTrace[] stepTraceArray = jobTrace.getStepTraceArray();
            for (int i = 0; i < stepTraceArray.length; i++) {
                // Steps marked to ignore their own failures are left out even when their status is
                // an error.
                if (!stepTraceArray[i].isIgnoreMyFailures()
                        && stepTraceArray[i].getStatus().isError()) {
                    summary.addStepTraceErrorSummary(
                            getStepTraceErrorSummary(stepTraceArray[i]));
                }
            }
        }
        return summary;
    }

    @SuppressWarnings("unchecked")
    public static StepTraceErrorSummary getStepTraceErrorSummary(StepTrace stepTrace) {
        StepTraceErrorSummary summary = new StepTraceErrorSummary();
        if (JobStatusEnum.FAILED.equals(stepTrace.getStatus())) {
            summary.setStepName(stepTrace.getName());
            // A step has no URL of its own here, so it points at its job trace.
            summary.setStepURL(UrlHelper.getJobTraceUrl(stepTrace.getJobTrace()));
            // The stored sequence is shifted by one for display: seq 0 is shown as step 1.
            summary.setStepIndex(stepTrace.getSeq() + 1);
            
            // log errors
            StringBuilder logErrors = new StringBuilder();
            try {
                String log = LogHelper.getLog(stepTrace);
                LineNumberReader logReader = new LineNumberReader(new StringReader(log));
                for (String logLine = logReader.readLine(); logLine != null; 
                        logLine = logReader.readLine()) {
                    if (logLine.indexOf("ERROR") >= 0) {
                        logErrors.append(logLine).append("\n");
                    }
                }
            }
            catch (FileNotFoundException e) {
                if (log.isDebugEnabled()) {
                    log.debug("No log file for step trace " + stepTrace.getSeq()
                            + " of job trace " + stepTrace.getJobTrace().getId());
                }
            }
            catch (IOException e) {
                // log the exception, but don't rethrow it
                log.error(e, e);
            }
            summary.setLogErrors(logErrors.toString());
            
            CommandTrace[] cmdTraceArray = stepTrace.getCommandTraceArray();
            for (CommandTrace element : cmdTraceArray) {
                if (JobStatusEnum.FAILED.equals(element.getStatus())) {
                    // command errors
                    StringBuilder outputErrors = new StringBuilder();
                    // Declared outside the try block so the finally block can close it on every
                    // path.
                    LineNumberReader output = null;
                    try {
                        // log errors
                        logErrors = new StringBuilder();
                        String log = LogHelper.getLog(element);
                        LineNumberReader logReader = new LineNumberReader(new StringReader(log));
                        for (String logLine = logReader.readLine(); logLine != null; 
                                logLine = logReader.readLine()) {
                            if (logLine.indexOf("ERROR") >= 0) {
                                logErrors.append(logLine).append("\n");
                            }
                        }
                        
                        // output errors
                        output = LogHelper.getOutputReader(element);
                        // A null reader means the output could not be opened, and the message in
                        // the else branch takes the place of any output lines.
                        if (output != null) {
                            int[] errorLines = LogHelper.getOutputErrorLines(element);
                            if (errorLines != null && errorLines.length > 0) {
                                synchronized (outputErrors) {
                                    List lineRanges = getLineRanges(errorLines);
                                    // -1 marks that no line has been emitted yet, so no separator
                                    // comes before the first chunk.
                                    int prevLineNumber = -1;
                                    String line;
                                    while ((line = output.readLine()) != null) {
                                        // After readLine, LineNumberReader reports how many line
                                        // terminators it has consumed. That count is tested
                                        // against the ranges and printed plus one.
                                        int lineNumber = output.getLineNumber();
                                        if (Ranges.contains(lineRanges,
                                                lineNumber)) {
                                            if (prevLineNumber != -1
                                                    && lineNumber - prevLineNumber > 1) {
                                                outputErrors.append('\n');
                                            }
                                            outputErrors.append(lineNumber + 1);
                                            outputErrors.append(": ");
                                            outputErrors.append(line);
                                            outputErrors.append('\n');
                                            prevLineNumber = lineNumber;
                                        }
                                    }
                                }
                            }
                            else {
                                // no known error lines: keep the last lines of the output
                                final int NUM_LINES = 10;
                                // Ring buffer of the last NUM_LINES output lines. Each new line
                                // overwrites the oldest slot.
                                String[] outputArray = new String[NUM_LINES];
                                int index = 0;
                                String outputLine = output.readLine();
                                while (outputLine != null) {
                                    outputArray[index] = outputLine;
                                    outputLine = output.readLine();
                                    // After the loop, index points at the oldest remaining line,
                                    // which is where printing starts.
                                    index = (index + 1) % NUM_LINES;
                                }
                                synchronized (outputErrors) {
                                    for (int s = 0; s < NUM_LINES; s++) {
                                        if (outputArray[index] != null) {
                                            outputErrors.append(outputArray[index]).append("\n");
                                        }
                                        index = (index + 1) % NUM_LINES;
                                    }
                                }
                            }
                        }
                        else {
                            outputErrors.append(
                                    "Unable to read output log file to file errors.");
                        }
                    }
                    catch (FileNotFoundException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("No log file for command trace " + element.getSeq()
                                + " of step trace " + stepTrace.getSeq() 
                                + " of job trace " + stepTrace.getJobTrace().getId());
                        }
                    }
                    catch (IOException e) {
                        // log the exception, but don't rethrow it
                        log.error(e, e);
                    }
                    finally {
                        // The output reader is closed whether reading succeeded or threw, and a
                        // failed close is only logged.
                        if (output != null) {
                            try {
                                output.close();
                            }
                            catch (IOException e) {
                                log.error(e, e);
                            }
                        }
                    }
                    
                    // Built even when reading failed, so a failed command always appears, possibly
                    // with empty log and output text.
                    CommandTraceErrorSummary cmdTraceSummary = new CommandTraceErrorSummary();
                    cmdTraceSummary.setCommandName(element.getName());
                    cmdTraceSummary.setLogErrors(logErrors.toString());
                    cmdTraceSummary.setLogURL(UrlHelper.getCommandTraceLogUrl(element));
                    cmdTraceSummary.setOutputErrors(outputErrors.toString());
                    cmdTraceSummary.setOutputURL(UrlHelper.getCommandTraceOutputUrl(element));
                    summary.addCommandTraceErrorSummary(cmdTraceSummary);
                }
            }
        }
        return summary;
    }

    /**
     * Gets a list of ranges which span from 5 lines before each given line number
     * up to that line, merged into contiguous ranges.
     * @param lines - the lines which represent the errors
     * @return a list of ranges which represent the contiguous chunks of
     *         lines leading up to the given lines.
     */
    private static List getLineRanges(int[] lines) {
        List result = new ArrayList();
        for (int i = 0; i < lines.length; i++) {
            int line = lines[i];
            // Each error line N becomes the closed window [N-5, N]. For example, 10 gives [5, 10],
            // and 2 gives [-3, 2], which can only match from 0 upward.
            int first = line - 5;
            int last = line;
            Range r = Range.closed(first, last);
            result.add(r);
        }
        // Windows are merged into contiguous chunks, so errors at 10 and 13, with windows [5, 10]
        // and [8, 13], can print as one block.
        result = Ranges.mergeAdjacent(result);
        return result;
    }
    
    /**
     * disabled constructor
     */
    private ErrorHelper() {
        super();
    }
}
