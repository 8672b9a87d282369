/*
 * Lists build-life job traces as report rows. The constructor fixes the BuildList name, six
 * columns and the job-trace factory singleton. runReport restores all traces and dereferences each
 * trace's build profile handle as the requester. It fills one row for each trace whose requester
 * resolves. Missing start dates and statuses become NA, and persistence failures surface as
 * AnthillException.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.commons.util.SynchronizedDateFormat;

public class BuildListReport implements Report {
    /**
     * One static SynchronizedDateFormat is shared by every report run. With hh:mma, a start at
     * 14:05 renders its time part as 02:05PM.
     */
    private static final SynchronizedDateFormat sdf = SynchronizedDateFormat.getInstance("MMM dd, yyyy hh:mma");

    private String name = null;
    private ReportMetaData metaData = null;
    private BuildLifeJobTraceFactory jobTraceFactory = null;

    public BuildListReport() {
        super();
        name = "BuildList";
        metaData = new ReportMetaData();
        metaData.addColumn("JobType");
        metaData.addColumn("RequesterName");
        metaData.addColumn("RequesterId");
        metaData.addColumn("JobId");
        metaData.addColumn("BuildDate");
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
        Handle requesterHandle = null;
        JobTrace[] jobTraceArray = null;
        result = new ReportOutput(metaData);
        ReportRow row = null;
        try {				
            // restoreAll takes no project or range argument, so the output grows with the number
            // of stored traces.
            jobTraceArray = jobTraceFactory.restoreAll();
            for (int i = 0; i < jobTraceArray.length; i++) {
                requesterHandle = jobTraceArray[i].getBuildProfileHandle();
                Persistent requester = requesterHandle.dereference();
                // A trace whose handle dereferences to null gets no row at all, so the row count
                // can be lower than the trace count.
                if (requester != null) {
                    row = new ReportRow(result);
                    row.setColumnValue("JobType", "");
                    row.setColumnValue("RequesterName", "");
                    // RequesterId comes from the dereferenced object, while JobId comes from the
                    // trace itself.
                    row.setColumnValue("RequesterId", String.valueOf(requester.getId()));
                    row.setColumnValue("JobId", String.valueOf(jobTraceArray[i].getId()));
                    if (jobTraceArray[i].getStartDate() != null) {
                        row.setColumnValue("BuildDate", sdf.format(jobTraceArray[i].getStartDate()));
                    }
                    else {
                        row.setColumnValue("BuildDate", "NA");
                    }
                    if (jobTraceArray[i].getStatus() != null) {
                        row.setColumnValue("Result", jobTraceArray[i].getStatus().getName());
                    }
                    else {
                        row.setColumnValue("Result", "NA");
                    }
                    // Each row is added only after all six of its columns are set.
                    result.addRow(row);
                }
            }
        } 
        catch (PersistenceException e) {
            // The PersistenceException is wrapped, so callers deal only with AnthillException.
            // Rows built before the failure are lost along with the output.
            throw new AnthillException(e);
        }

        return result;
    }
}
