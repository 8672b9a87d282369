/*
 * Pairs a report's metadata with the rows added to it. ReportRow reads the columns through
 * getMetaData when the row is built, so every row created for an output shares that output's
 * layout.
 */
package com.torrotix.anthill3.services.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportOutput
implements Serializable {
    private static final long serialVersionUID = -5399276877172655192L;
    
    private ReportMetaData metaData = null;
    private List rowList = new ArrayList();
    
    public ReportOutput(ReportMetaData metaData) {
        this.metaData = metaData;
    }
    
    public ReportMetaData getMetaData() {
        return metaData;
    }
    
    public String[] getColumnArray() {
        return metaData.getColumnArray();
    }
    
    public void addRow(ReportRow row) {
        rowList.add(row);
    }
    
    /**
     * Rows come back in a newly allocated array, in the order addRow received them.
     */
    public ReportRow[] getRowArray() {
        ReportRow[] result = new ReportRow[rowList.size()];
        rowList.toArray(result);
        
        return result;
    }
}
