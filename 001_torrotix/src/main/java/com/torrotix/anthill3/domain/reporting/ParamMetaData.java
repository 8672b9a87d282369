package com.torrotix.anthill3.domain.reporting;

import java.io.Serializable;

/**
 * A parameter a report takes: the name it is passed under, the label shown to the user, and
 * whether a value is required. Without a subclass it is a free text parameter.
 */
public class ParamMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    //**************************************************************************
    // Instance Data
    //**************************************************************************
    private String name;
    private String label;
    private boolean required = false;

    //**************************************************************************
    // Accessors
    //**************************************************************************
    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    /**
     * Falls back to the name when no label is set.
     */
    public String getLabel() {
        return label == null ? name : label;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    public boolean isRequired() {
        return required;
    }


    public void setRequired(boolean required) {
        this.required = required;
    }

    //--------------------------------------------------------------------------
    /**
     * @return the kind of input the parameter takes
     */
    public String getType() {
        return "text";
    }
}
