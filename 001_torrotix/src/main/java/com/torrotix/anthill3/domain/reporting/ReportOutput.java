/*
 * Bundles a report's rows with the metadata that names their columns. Every column query is
 * answered by the metadata given to the constructor, and rows are kept in the order addRow
 * receives them. A ReportRow does not add itself, so callers build a row against this output and
 * then pass it to addRow.
 */
package com.torrotix.anthill3.domain.reporting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportOutput implements Serializable {
    private static final long serialVersionUID = -5399276877172655192L;


    //**************************************************************************
    // Instance Data
    //**************************************************************************
    private ReportMetaData metaData = null;
    private List rowList = new ArrayList();


    //**************************************************************************
    // Constructors
    //**************************************************************************
    public ReportOutput(ReportMetaData metaData) {
        // Must be non-null for the column methods, which all dereference it.
        this.metaData = metaData;
    }


    //**************************************************************************
    // Accessors
    //**************************************************************************
    public ReportMetaData getMetaData() {
        return metaData;
    }


    public String[] getColumnArray() {
        return metaData.getColumnArray();
    }


    public boolean hasColumn(String column) {
        return metaData.hasColumn(column);
    }


    //**************************************************************************
    // Instance Methods
    //**************************************************************************
    public void addRow(ReportRow row) {
        rowList.add(row);
    }


    public ReportRow[] getRowArray() {
        // Returns a new array on each call, but the row objects inside it are the same ones held
        // in the list.
        ReportRow[] result = new ReportRow[rowList.size()];
        rowList.toArray(result);
        return result;
    }
    
    public int getColumnCount() {
        // Builds a whole column array from the metadata only to take its length.
        return metaData.getColumnArray().length;
    }
}
