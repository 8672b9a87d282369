/*
 * Lists the jobs that JobService currently reports as queued, one row per job. Each row gives the
 * project name, the job trace id and a build life id. All values come from the job's trace, and
 * when that trace is a BuildLifeJobTrace its build life supplies the id. The parameters are never
 * read.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.services.jobs.JobService;

public class QueuedJobsListReport
implements Report
{
    private String name = null;
    private ReportMetaData metaData = null;
    
    public QueuedJobsListReport() {
        name = "QueuedJobsListReport";
        
        metaData = new ReportMetaData();
        metaData.addColumn("Project");
        metaData.addColumn("JobId");
        metaData.addColumn("BuildLifeId");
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
        
        JobService jobService = JobService.getInstance();
        // The rows follow the order of the array returned here.
        Job[] queuedJobArray = jobService.getQueuedJobs();
        
        for (int i = 0; i < queuedJobArray.length; i++) {
            row = new ReportRow(result);
            
            JobTrace trace = queuedJobArray[i].getJobTrace();
            BuildLife buildLife = null;
            
            // The instanceof test also guards the cast. A trace of any other JobTrace type leaves
            // buildLife null.
            if (trace instanceof BuildLifeJobTrace) {
                buildLife = ((BuildLifeJobTrace)trace).getBuildLife();
            }
            
            // The BuildLifeId column comes from the build life's id when there is one, otherwise
            // from the build profile handle's id.
            String buildLifeId = buildLife != null
                ? String.valueOf(buildLife.getId())
                : String.valueOf(trace.getBuildProfileHandle().getId());
            
            // The project name is read straight from the trace's project.
            Project project = trace.getProject();
            row.setColumnValue("Project", project.getName());
            
            // JobId is the trace id, which matches the JobId column of the job trace list report.
            row.setColumnValue("JobId", String
                .valueOf(trace.getId()));
            
            row.setColumnValue("BuildLifeId", buildLifeId);
            
            result.addRow(row);
        }
        
        return result;
    }
}
