/*
 * Holds a report's ordered column names and parameter names. Rows use the column order as their
 * cell positions, and both lists can only grow.
 */
package com.torrotix.anthill3.services.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportMetaData
implements Serializable {
    private static final long serialVersionUID = 1589601728574291202L;
    
    private List columnList = new ArrayList();
    private List paramList = new ArrayList();
    
    /**
     * Because the constructor is protected, metadata can only be created inside this package or by
     * subclasses.
     */
    protected ReportMetaData() {
    }
    
    public void addColumn(String column) {
        columnList.add(column);
    }
    
    /**
     * Each call returns a new array in insertion order, and duplicate names are kept.
     */
    public String[] getColumnArray() {
        String[] result = new String[columnList.size()];
        columnList.toArray(result);
        
        return result;
    }
    
    public void addParameter(String name) {
        paramList.add(name);
    }
    
    public String[] getParameterArray() {
        String[] result = new String[paramList.size()];
        paramList.toArray(result);
        
        return result;
    }
}
