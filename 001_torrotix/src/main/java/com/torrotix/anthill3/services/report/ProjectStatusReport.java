/*
 * Summarizes every active project by its most recent build-life job trace. runReport restores all
 * active projects, looks up one trace per project through a Handle built from that project, and
 * fills a seven-column row from the trace. A project whose lookup returns an empty array gets no
 * row at all. A null first element gives a row with NA in every build column. A
 * PersistenceException from either factory is rethrown as AnthillException.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.commons.util.SynchronizedDateFormat;

public class ProjectStatusReport
implements Report {
    private static final SynchronizedDateFormat sdf = SynchronizedDateFormat.getInstance("MMM dd, yyyy hh:mma");
    
    private String name = null;
    private ReportMetaData metaData = null;
    private ProjectFactory projectFactory = null;
    private BuildLifeJobTraceFactory jobTraceFactory = null;
    
    public ProjectStatusReport() {
        // This is the registry key used by ReportServiceImplDefault.
        name = "ProjectStatus";
        
        metaData = new ReportMetaData();
        metaData.addColumn("ProjectName");
        metaData.addColumn("ProjectId");
        metaData.addColumn("BuildVersion");
        metaData.addColumn("BuildLabel");
        metaData.addColumn("LastBuildDate");
        metaData.addColumn("LastBuildStatus");
        metaData.addColumn("BuildId");
        
        // Both factories are fetched once, at construction, and reused on every run.
        projectFactory = ProjectFactory.getInstance();
        jobTraceFactory = BuildLifeJobTraceFactory.getInstance();
    }
    
    public String getName() {
        return name;
    }

    public ReportMetaData getMetaData() {
        return metaData;
    }
    
    /**
     * The parameters are never read; the report always covers all active projects.
     */
    public ReportOutput runReport(Object[] paramArray)
    throws AnthillException {
        ReportOutput result = null;
        
        try {
            Project[] projectArray = projectFactory.restoreAllActive();
            
            Handle requesterHandle = null;
            JobTrace[] jobTraceArray = null;
            JobTrace jobTrace = null;
            
            result = new ReportOutput(metaData);
            ReportRow row = null;
            
            for (int i = 0; i < projectArray.length; i++) {
                // The trace factory takes a Handle rather than the Project itself, so one Handle
                // is built per project.
                requesterHandle = new Handle(projectArray[i]);
                row = new ReportRow(result);
    
                row.setColumnValue("ProjectName", projectArray[i].getName());
                row.setColumnValue("ProjectId", String.valueOf(projectArray[i].getId()));
    
                // Only element 0 of the returned array is read, so each project is represented by
                // a single trace.
                jobTraceArray = jobTraceFactory.restoreArrayForProject(requesterHandle, 0, 1);
    
                // The row is already built and has its name and id set, but it is only added to
                // the output inside this branch. A project with no traces is therefore left out.
                if (jobTraceArray.length > 0) {
                    jobTrace = jobTraceArray[0];
                    
                    if (jobTrace == null) {
                        row.setColumnValue("BuildVersion", "NA");
                        row.setColumnValue("BuildLabel", "NA");
                        row.setColumnValue("LastBuildDate", "NA");
                        row.setColumnValue("LastBuildStatus", "NA");
                        row.setColumnValue("BuildId", "NA");
                    }
                    else {
                        row.setColumnValue("BuildVersion", "");
                        row.setColumnValue("BuildLabel", "");
                        if (jobTrace.getStartDate() != null) {
                            row.setColumnValue("LastBuildDate", sdf.format(jobTrace.getStartDate()));
                        }
                        else {
                            row.setColumnValue("LastBuildDate", "NA");
                        }
                        if (jobTrace.getStatus() != null) {
                            row.setColumnValue("LastBuildStatus", jobTrace.getStatus().getName());
                        }
                        else {
                            row.setColumnValue("LastBuildStatus", "NA");
                        }
                        // BuildId holds the job trace id, the same value the job trace list report
                        // shows as JobId.
                        row.setColumnValue("BuildId", String.valueOf(jobTrace.getId()));
                    }
                    
                    result.addRow(row);
                }
                
            }
            
            return result;
        }
        catch (PersistenceException e) {
            throw new AnthillException(e);
        }
    }
}
