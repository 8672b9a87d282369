/*
 * Lists the top-level jobs that JobService reports as running, one row per job, built from each
 * job's trace. The current step is taken from the last entry of the trace's step array. The
 * duration runs from the trace's start date to the moment the report is built, so repeated runs
 * show growing values. A missing start date puts NA in both time columns. The parameters are never
 * read.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.services.jobs.JobService;
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.SynchronizedDateFormat;

import java.util.Date;

public class RunningJobsListReport
implements Report
{
    /**
     * Shared by every instance, with the same pattern as the other list reports.
     */
    private static final SynchronizedDateFormat sdf = SynchronizedDateFormat.getInstance("MMM dd, yyyy hh:mma");
    
    private String name = null;
    private ReportMetaData metaData = null;
    
    public RunningJobsListReport() {
        // This registry key matches the class name.
        name = "RunningJobsListReport";
        
        metaData = new ReportMetaData();
        metaData.addColumn("JobId");
        metaData.addColumn("Type");
        metaData.addColumn("Project");
        metaData.addColumn("Step");
        metaData.addColumn("BuildLifeId");
        metaData.addColumn("StartDate");
        metaData.addColumn("Duration");
        
        BuildLifeJobTraceFactory jobTraceFactory = BuildLifeJobTraceFactory.getInstance();
    }
    
    public String getName() {
        return name;
    }

    public ReportMetaData getMetaData() {
        return metaData;
    }
    
    public ReportOutput runReport(Object[] paramArray)
    throws AnthillException {
        ReportOutput result = null;
        
        result = new ReportOutput(metaData);
        ReportRow row = null;
        Duration duration = null;
        String durationString = null;
        
        JobService jobService = JobService.getInstance();
        // Only top-level running jobs are listed, as returned by getTopLevelRunningJobs.
        Job[] runningJobArray = jobService.getTopLevelRunningJobs();
        
        for (int i = 0; i < runningJobArray.length; i++) {
            row = new ReportRow(result);
            
            JobTrace trace = runningJobArray[i].getJobTrace();
            
            row.setColumnValue("JobId", String
                .valueOf(trace.getId()));
            
            Project project = trace.getProject();
            row.setColumnValue("Project", project.getName());
            
            // BuildLifeId is filled from the id of the trace's build profile handle.
            String buildLifeId = String.valueOf(trace.getBuildProfileHandle().getId());
            row.setColumnValue("BuildLifeId", buildLifeId);
            
            StepTrace[] stepTraceArray = trace.getStepTraceArray();
            // The last element is treated as the step now running. The array must hold at least
            // one entry, or indexing at length - 1 throws.
            StepTrace currentStepTrace = stepTraceArray[stepTraceArray.length - 1];
            row.setColumnValue("Step", currentStepTrace.getName());
            
            if (trace.getStartDate() != null) {
                row.setColumnValue("StartDate", sdf.format(trace.getStartDate()));
                // The end point is the current time. A job that started ten minutes ago therefore
                // gets a duration covering ten minutes, and a later run gives a longer one.
                duration = new Duration(trace.getStartDate(), new Date());
                durationString = duration.toString();
                row.setColumnValue("Duration", durationString);
            }
            else {
                row.setColumnValue("StartDate", "NA");
                row.setColumnValue("Duration", "NA");
            }
            
            result.addRow(row);
        }
        
        return result;
    }
}
