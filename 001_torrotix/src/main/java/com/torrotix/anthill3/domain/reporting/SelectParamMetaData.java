/*
 * Describes a select-type parameter as a pair of label and value arrays. Each array is copied on
 * the way in and on the way out, so neither the caller nor this object can change the other's
 * copy.
 */
package com.torrotix.anthill3.domain.reporting;

public class SelectParamMetaData extends ParamMetaData {
    private static final long serialVersionUID = 1L;

    //**************************************************************************
    // Instance Data
    //**************************************************************************
    private String[] labels;
    private String[] values;

    //**************************************************************************
    // Accessors
    //**************************************************************************
    public String[] getLabels() {
        return labels == null ? null : labels.clone();
    }


    public void setLabels(String[] labels) {
        // A null argument is stored as null and later returned as null, with no copy made.
        this.labels = labels == null ? null : labels.clone();
    }


    public String[] getValues() {
        return values == null ? null : values.clone();
    }


    public void setValues(String[] values) {
        this.values = values == null ? null : values.clone();
    }
    
    //--------------------------------------------------------------------------
    @Override
    public String getType() {
        return "select";
    }
}
