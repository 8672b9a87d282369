/*
 * Builds a six-column table of recent job traces for one project. The constructor fixes the column
 * layout and takes the build-life job trace factory. runReport restores traces for the Handle
 * passed as its first parameter and turns each trace into one ReportRow. A missing start date, end
 * date or status becomes "NA" rather than a null cell, and a PersistenceException from the factory
 * is rethrown as AnthillException.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.SynchronizedDateFormat;

public class JobTraceListReport
implements Report {
    /**
     * Shared by every instance. The pattern gives an abbreviated month, a two-digit day, a
     * four-digit year and a 12-hour clock time followed by the AM/PM marker.
     */
    private static final SynchronizedDateFormat sdf = SynchronizedDateFormat.getInstance("MMM dd, yyyy hh:mma");
    
    private String name = null;
    private ReportMetaData metaData = null;
    private BuildLifeJobTraceFactory jobTraceFactory = null;
    
    public JobTraceListReport() {
        // ReportServiceImplDefault registers and looks up the report under this string, so callers
        // must ask for it by this name.
        name = "JobTraceListForProject";
        
        // Every row uses this column order as its cell positions, because ReportRow maps each name
        // to its index in this list.
        metaData = new ReportMetaData();
        metaData.addColumn("JobId");
        metaData.addColumn("BuildLifeId");
        metaData.addColumn("Type");
        metaData.addColumn("RunDate");
        metaData.addColumn("Duration");
        metaData.addColumn("Result");
        
        jobTraceFactory = BuildLifeJobTraceFactory.getInstance();
    }
    
    public String getName() {
        return name;
    }

    public ReportMetaData getMetaData() {
        return metaData;
    }
    
    /**
     * With an empty parameter array the output has its columns but no rows. Otherwise the first
     * element must be a Handle, or the cast throws ClassCastException.
     */
    public ReportOutput runReport(Object[] paramArray)
    throws AnthillException {
        ReportOutput result = null;
        
        JobTrace[] jobTraceArray = null;
        
        result = new ReportOutput(metaData);
        ReportRow row = null;
        Duration duration = null;
        String durationString = null;
        
        if (paramArray.length > 0) {
            Handle projectHandle = (Handle) paramArray[0];
        
            try {
                //we default to the last 20 here
                jobTraceArray = jobTraceFactory
                    .restoreArrayForProject(projectHandle, 0, 20);
                
                // Rows are added in the order the factory returns the traces.
                for (int i = 0; i < jobTraceArray.length; i++) {
                    row = new ReportRow(result);
                    
                    row.setColumnValue("JobId", String
                        .valueOf(jobTraceArray[i].getId()));
                    
                    // BuildLifeId is filled from the id of the trace's build profile handle.
                    String buildLifeId = String.valueOf(jobTraceArray[i].getBuildProfileHandle().getId());
                    row.setColumnValue("BuildLifeId", buildLifeId);
                    
                    String typeName = "";
                    row
                    .setColumnValue("Type", typeName);
                    
                    if (jobTraceArray[i].getStartDate() != null) {
                        row.setColumnValue("RunDate", sdf.format(jobTraceArray[i].getStartDate()));
                    }
                    else {
                        row.setColumnValue("RunDate", "NA");
                    }
                    // A duration is only computed when an end date exists, from start to end. A
                    // trace with no end date shows NA.
                    if (jobTraceArray[i].getEndDate() != null) {
                        duration = new Duration(jobTraceArray[i].getStartDate(), jobTraceArray[i].getEndDate());
                        durationString = duration.toString();
                        row.setColumnValue("Duration", durationString);
                    }
                    else {
                        row.setColumnValue("Duration", "NA");
                    }
                    // When the status is null the Result cell shows "NA"; otherwise it shows the
                    // status name.
                    if (jobTraceArray[i].getStatus() != null) {
                        row.setColumnValue("Result", jobTraceArray[i].getStatus().getName());
                    }
                    else {
                        row.setColumnValue("Result", "NA");
                    }
                    
                    result.addRow(row);
                }
            }
            catch (PersistenceException e) {
                throw new AnthillException(e);
            }
        }
        
        return result;
    }
}
