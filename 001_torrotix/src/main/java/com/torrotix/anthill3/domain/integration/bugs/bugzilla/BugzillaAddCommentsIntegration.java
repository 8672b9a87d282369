/*
 * Holds the settings for adding comments to bugs: a bug ID pattern, an additional comment and a
 * list of additional form fields. Every setter and list mutator calls setDirty only when the
 * stored value actually changes. duplicateCommonAttributes copies all three settings onto another
 * instance after the superclass has copied its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class BugzillaAddCommentsIntegration<T extends BugzillaAddCommentsIntegration>
    extends BugzillaIntegration<T> {
//----------------------------------------------------------------------------------------------
//  Constants:
//----------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 1L;
    
//----------------------------------------------------------------------------------------------
//  Fields:
//----------------------------------------------------------------------------------------------
    private String bugIdPattern;
    
    private String additionalComment;
    /**
     * getAdditionalFormFields returns this same list rather than a copy, so only
     * addAdditionalFormField, resetAdditionalFormFields and setAdditionalFormFields mark the
     * object dirty when the list changes.
     */
    private List<String> additionalFormFields;
    
//----------------------------------------------------------------------------------------------
//  Constructors:
//----------------------------------------------------------------------------------------------
    public BugzillaAddCommentsIntegration() {
        super();
        // No method shown reassigns this field, so the list exists from construction onward.
        additionalFormFields = new ArrayList<String>();
    }

//----------------------------------------------------------------------------------------------
//  Instance methods:
//----------------------------------------------------------------------------------------------
    public synchronized void addAdditionalFormField(String additionalFormField) {
        // Null and empty strings are dropped without marking the object dirty, while duplicate
        // entries are kept.
        if (additionalFormField != null && additionalFormField.length() > 0) {
            setDirty();
            additionalFormFields.add(additionalFormField);
        }
    }
    public synchronized List<String> getAdditionalFormFields() {
        return additionalFormFields;
    }
    public synchronized void resetAdditionalFormFields() {
        // Clearing an already empty list does nothing and leaves the dirty flag alone.
        if (getAdditionalFormFields().size() > 0) {
            setDirty();
            additionalFormFields.clear();
        }
    }
    public synchronized void setAdditionalFormFields(List<String> additionalFormFields) {
        // Copies the argument before clearing, so passing this object's own list (as the getter
        // returns it) still works; without the copy, the clear on the next line would empty the
        // source before the loop reads it. Example: ["a", ""] leaves ["a"], and null leaves the
        // list empty.
        additionalFormFields = (additionalFormFields == null) ? null : new ArrayList<String>(additionalFormFields);
        resetAdditionalFormFields();
        if (additionalFormFields != null) {
            for (String field : additionalFormFields) {
                addAdditionalFormField(field);
            }
        }
    }
    
    public String getAdditionalComment() {
        return additionalComment;
    }
    public void setAdditionalComment(String additionalComment) {
        // Setting an equal value again does not mark the object dirty.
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
    
    @Override
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        integration.setBugIdPattern(getBugIdPattern());
        integration.setAdditionalComment(getAdditionalComment());
        integration.setAdditionalFormFields(getAdditionalFormFields());
        
        return integration;
    }
}
