/*
 * Base for label steps: it holds a label and a message, and it publishes the label as a script
 * property.
 */
package com.torrotix.anthill3.step.vcs;

import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;

public abstract class LabelStep
    extends AbstractVcsStep {

    /**
     * Property key under which setLabel publishes the current label for later lookups.
     */
    public static final String LABEL_PROPERTY = "anthill.buildlife.label";

    ////////////////
    // Variables

    private String label = null;

    private String message = null;

    //////////////////////
    // Configuration

    public void setLabel(String label) {
        this.label = label;
        // Every call publishes the value, including null, so later readers of LABEL_PROPERTY see
        // the most recent label set.
        PropertyLookup.setValue(LABEL_PROPERTY, label);
    }

    public String getLabel() {
        return label;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
