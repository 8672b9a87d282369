/*
 * Holds the settings for an AccuWork add-comments integration: a bug ID pattern, an extra comment
 * and a list of form field names. Each setter marks the object dirty only when the stored value
 * changes, and the list methods are synchronized on the instance. duplicateCommonAttributes copies
 * all three settings onto another instance through those same setters.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class AccuWorkAddCommentsIntegration<T extends AccuWorkAddCommentsIntegration>
    extends AccuWorkIntegration<T> {

    private static final long serialVersionUID = 1L;
    
    private String bugIdPattern;
    private String additionalComment;
    private List<String> additionalFormFields = new ArrayList<String>();
    
    
    /**
     * Null and empty names are ignored; duplicates are kept, since the list is appended to without
     * any check.
     */
    public synchronized void addAdditionalFormField(String additionalFormField) {
        if ((additionalFormField != null) && (additionalFormField.length() > 0)) {
            setDirty();
            this.additionalFormFields.add(additionalFormField);
        }
    }

    /**
     * Returns the live list rather than a copy, so edits made directly through it do not call
     * setDirty.
     */
    public synchronized List<String> getAdditionalFormFields() {
        return this.additionalFormFields;
    }

    public synchronized void resetAdditionalFormFields() {
        if (getAdditionalFormFields().size() > 0) {
            setDirty();
            this.additionalFormFields.clear();
        }
    }

    public synchronized void setAdditionalFormFields(List<String> additionalFormFields) {
        // Copying first matters when the argument is this object's own list from
        // getAdditionalFormFields: without it, the reset below would clear that list before the
        // loop reads it, leaving nothing to add.
        additionalFormFields = (additionalFormFields == null) ? null : new ArrayList<String>(additionalFormFields);
        resetAdditionalFormFields();
        if (additionalFormFields != null) {
            for (String field : additionalFormFields) {
                addAdditionalFormField(field);
            }
        }
    }
    
    public String getAdditionalComment() {
        return this.additionalComment;
    }

    public void setAdditionalComment(String additionalComment) {
        if (!ObjectUtil.isEqual(getAdditionalComment(), additionalComment)) {
            setDirty();
            this.additionalComment = additionalComment;
        }
    }
    
    public String getBugIdPattern() {
        return bugIdPattern;
    }

    public void setBugIdPattern(String bugIdPattern) {
        if (!ObjectUtil.isEqual(getBugIdPattern(), bugIdPattern)) {
            setDirty();
            this.bugIdPattern = bugIdPattern;
        }
    }

    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);

        integration.setBugIdPattern(getBugIdPattern());
        integration.setAdditionalComment(getAdditionalComment());
        integration.setAdditionalFormFields(getAdditionalFormFields());

        return integration;
    }
}
