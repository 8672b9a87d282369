/*
 * Stores one report row as string values in the column order of the output's metadata, with a
 * name-to-index map so values are set and read by column name. The layout is fixed when the row is
 * constructed. Columns added to the metadata later are unknown to the row, and using them throws
 * IllegalArgumentException.
 */
package com.torrotix.anthill3.domain.reporting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstraction of a single row of data in a report.
 */
public class ReportRow implements Serializable {
    private static final long serialVersionUID = 5249431796771219989L;


    //**************************************************************************
    // Instance Data
    //**************************************************************************
    private String id = null;
    private List valueList = new ArrayList();

    private Map column2index = new HashMap();


    //**************************************************************************
    // Constructors
    //**************************************************************************
    public ReportRow(ReportOutput output, String id) {
        ReportMetaData metaData = output.getMetaData();
        String[] columnArray = metaData.getColumnArray();

        // For columns ["a","b"] the map becomes a→0, b→1 and valueList becomes [null, null]. The
        // null placeholders are needed because ArrayList.set only works on indexes that already
        // exist. If a name repeats, put keeps the later index.
        for (int i = 0; i < columnArray.length; i++) {
            column2index.put(columnArray[i], i);
            valueList.add(null);
        }
        
        this.id = id;
    }


    //**************************************************************************
    // Instance Methods
    //**************************************************************************
    public void setColumnValue(String column, String value) {
        Integer index = (Integer) column2index.get(column);
        if (index == null) {
            throw new IllegalArgumentException("Did not find an index for the specified column: " + column);
        }

        // Passing null stores null, and getColumnValue returns it unchanged.
        valueList.set(index.intValue(), value);
    }


    public String getColumnValue(String column) {
        String result = null;
        Integer index = (Integer) column2index.get(column);
        if (index == null) {
            throw new IllegalArgumentException("Did not find an index for the specified column: " + column);
        }

        result = (String) valueList.get(index.intValue());

        return result;
    }


    public String[] getColumnValueArray() {
        String[] result = new String[valueList.size()];
        valueList.toArray(result);
        return result;
    }


    public String getId() {
        return id;
    }
}
