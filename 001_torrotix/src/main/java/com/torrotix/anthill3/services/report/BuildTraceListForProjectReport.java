/*
 * Reports the build lives of one project. The caller passes a project handle as the first element
 * of the parameter array. runReport dereferences it and restores every build life for that project
 * through the BuildLifeFactory singleton. It adds one row per build life, holding that build
 * life's id. An empty parameter array yields an output with the two columns and no rows.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;

public class BuildTraceListForProjectReport implements Report {

    private String name = null;
    private ReportMetaData metaData = null;

    public BuildTraceListForProjectReport() {
        super();
        name = "BuildTraceListForProject";
        metaData = new ReportMetaData();
        metaData.addColumn("BuildLifeId");
        metaData.addColumn("BuildProfileId");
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
        result = new ReportOutput(metaData);
        ReportRow row = null;

        // Only the first parameter is read and any extra elements are ignored. A first element
        // that is not a Handle fails with ClassCastException.
        if (paramArray.length > 0) {
            Handle projectHandle = (Handle)paramArray[0];
            // Dereferencing happens before the try block, outside the PersistenceException
            // wrapping below.
            Project project = (Project)projectHandle.dereference();
            try {				
                BuildLife[] buildTraceArray = BuildLifeFactory.getInstance().restoreAllForProject(project);
                for (int i = 0; i < buildTraceArray.length; i++) {
                    row = new ReportRow(result);
                    // Ids are converted with String.valueOf, so a build life with id 42 shows as
                    // "42".
                    String buildLifeIdStr = String.valueOf(buildTraceArray[i].getId());
                    row.setColumnValue("BuildLifeId", buildLifeIdStr);
                    String profileIdStr = "";
                    row.setColumnValue("BuildProfileId", profileIdStr);
                    result.addRow(row);					
                } // for buildTraceArray
            } // try 
            catch (PersistenceException e) {
                throw new AnthillException(e);
            }
        } // if paramArray is not empty
        return result;
    }
}
