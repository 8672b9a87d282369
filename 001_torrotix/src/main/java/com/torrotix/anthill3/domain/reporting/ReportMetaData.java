/*
 * Collects a report's column names and parameter descriptions in insertion order and hands them
 * out as fresh arrays. ReportRow copies this column order as its index layout when a row is built,
 * so all columns should be added before any rows exist.
 */
package com.torrotix.anthill3.domain.reporting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction of the meta data for a report specifying column names and parameters.
 */
public class ReportMetaData implements Serializable {
    private static final long serialVersionUID = 1589601728574291202L;


    //**************************************************************************
    // Instance Data
    //**************************************************************************
    private List columnList = new ArrayList();

    private List paramList = new ArrayList();


    //**************************************************************************
    // Constructors
    //**************************************************************************
    /**
     * Constructor.
     */
    public ReportMetaData() {
    }


    //**************************************************************************
    // Instance Methods
    //**************************************************************************
    public void addColumn(String column) {
        // Duplicates are kept, because no check is made against names already in the list.
        columnList.add(column);
    }


    /**
     * toArray fills the presized array in list order. The caller gets its own array, and changing
     * it does not touch the list.
     */
    public String[] getColumnArray() {
        String[] result = new String[columnList.size()];
        columnList.toArray(result);
        return result;
    }


    public boolean hasColumn(String column) {
        return columnList.contains(column);
    }


    public void addParameter(ParamMetaData param) {
        paramList.add(param);
    }


    public ParamMetaData[] getParameterArray() {
        ParamMetaData[] result = new ParamMetaData[paramList.size()];
        paramList.toArray(result);
        return result;
    }
}
