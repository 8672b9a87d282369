/*
 * Holds one row of cells, placed by the column order of the output's metadata. A name-to-index map
 * lets cells be set and read by column name.
 */
package com.torrotix.anthill3.services.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportRow
implements Serializable {
    private static final long serialVersionUID = 5249431796771219989L;
    
    private List valueList = new ArrayList();
    private Map column2index = new HashMap();
    
    /**
     * Every cell starts as null, so a column that is never set reads back as null. With a repeated
     * column name the later index wins in the map. For example, columns A, B, A map A to index 2,
     * and cell 0 cannot be reached by name.
     */
    protected ReportRow(ReportOutput out) {
        ReportMetaData metaData = out.getMetaData();
        String column = null;
        
        String[] columnArray = metaData.getColumnArray();
        
        for (int i = 0; i < columnArray.length; i++) {
            column = columnArray[i];
            
            column2index.put(column, Integer.valueOf(i));
            valueList.add(null);
        }
    }
    
    /**
     * An unknown column name throws IllegalArgumentException instead of adding a cell. The row
     * width therefore stays equal to the column count at construction.
     */
    public void setColumnValue(String column, String value)
    {
    	Integer index = ( Integer )column2index.get(column);
        
        if (index == null) {
            throw new IllegalArgumentException("Did not find an index for the specified column: " + column);
        }
        
        valueList.set(index.intValue(), value);
    }

    /**
     * Lookup by name follows the same rule: an unknown column throws, and a column that was never
     * set returns null.
     */
    public String getColumnValue(String column)
    {
        String result = null;
        
        Integer index = ( Integer )column2index.get(column);
        
        if (index == null) {
            throw new IllegalArgumentException("Did not find an index for the specified column: " + column);
        }
        
        result = ( String )valueList.get(index.intValue());
        
        return result;
    }
    
    /**
     * Values come back in column order, including nulls for cells that were never set.
     */
    public String[] getColumnValueArray() {
        String[] result = new String[valueList.size()];
        valueList.toArray(result);
        
        return result;
    }
}
