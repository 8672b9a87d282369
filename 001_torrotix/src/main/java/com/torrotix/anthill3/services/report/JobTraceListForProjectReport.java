/*
 * Reports job traces for one project. The constructor fixes the JobTraceListForProject name, six
 * columns and the build-life job-trace factory. runReport takes a project handle from the first
 * parameter and restores traces for it with the fixed arguments 0 and 20. It writes one row per
 * trace with its id, the id of its build profile handle, start time, duration and status. Missing
 * values become NA, persistence failures become AnthillException, and an empty parameter array
 * gives an output with no rows.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.SynchronizedDateFormat;

public class JobTraceListForProjectReport implements Report {

    /**
     * One shared static formatter serves every run. Its hh:mma pattern prints a 14:05 start time
     * as 02:05PM.
     */
    private static final SynchronizedDateFormat sdf = SynchronizedDateFormat.getInstance("MMM dd, yyyy hh:mma");

    private String name = null;
    private ReportMetaData metaData = null;
    private BuildLifeJobTraceFactory jobTraceFactory = null;

    public JobTraceListForProjectReport() {
        super();
        name = "JobTraceListForProject";
        metaData = new ReportMetaData();
        metaData.addColumn("JobId");
        metaData.addColumn("BuildLifeId");
        metaData.addColumn("Type");
        metaData.addColumn("RunDate"); 
        metaData.addColumn("Duration"); 
        metaData.addColumn("Result");
        jobTraceFactory = BuildLifeJobTraceFactory.getInstance();
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.report.Report#getName()
     */
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.report.Report#getMetaData()
     */
    public ReportMetaData getMetaData() {
        return metaData;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.report.Report#runReport(java.lang.Object[])
     */
    public ReportOutput runReport(Object[] paramArray) throws AnthillException {
        ReportOutput result = null;
        JobTrace[] jobTraceArray = null;
        result = new ReportOutput(metaData);
        ReportRow row = null;
        // durationString is declared outside the loop and overwritten for each trace that has an
        // end date.
        String durationString = null;
        // Only the first parameter is used. It must be a Handle, or the cast below throws
        // ClassCastException.
        if (paramArray.length > 0) {
            Handle projectHandle = (Handle)paramArray[0];    
            
            try {				
                // The project handle goes to the factory as it is, without being dereferenced. The
                // 0 and 20 arguments are the same on every call.
                jobTraceArray = jobTraceFactory.restoreArrayForProject(projectHandle, 0, 20);				
                for (int i = 0; i < jobTraceArray.length; i++) {
                    row = new ReportRow(result);
                    row.setColumnValue("JobId", String.valueOf(jobTraceArray[i].getId()));
                    String buildLifeId = String.valueOf(jobTraceArray[i].getBuildProfileHandle().getId());
                    row.setColumnValue("BuildLifeId", buildLifeId);
                    String typeName = "";
                    row.setColumnValue("Type", typeName);
                    if (jobTraceArray[i].getStartDate() != null) {
                        row.setColumnValue("RunDate", sdf.format(jobTraceArray[i].getStartDate()));
                    }
                    else {
                        row.setColumnValue("RunDate", "NA");
                    }
                    // The duration is computed only when the end date is set. A trace with no end
                    // date shows NA in this column.
                    if (jobTraceArray[i].getEndDate() != null) {
                        Duration duration = new Duration(jobTraceArray[i].getStartDate(), jobTraceArray[i].getEndDate() );
                        durationString = duration.toString();
                        row.setColumnValue("Duration", durationString);
                    }
                    else {
                        row.setColumnValue("Duration", "NA");
                    }
                    // A null status yields NA. Otherwise the status's name is shown.
                    if (jobTraceArray[i].getStatus() != null) {
                        row.setColumnValue("Result", jobTraceArray[i].getStatus().getName());
                    }
                    else {
                        row.setColumnValue("Result", "NA");
                    }
                    result.addRow(row);
                } // for jobTraceArray
            } 
            catch (PersistenceException e) {
                throw new AnthillException(e);
            }
            
        }
        return result;
    }
}
