/*
 * Keeps the bug key, the resolution and a list of extra form field strings for resolving a
 * Bugzilla bug, and copies them onto another integration. The methods that touch the list are
 * synchronized on the integration, and each change to the list marks it dirty.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Bugzilla integration that resolves one bug: its key, the resolution and a list of extra form
 * fields ("name=value").
 */
public class BugzillaResolveBugIntegration<T extends BugzillaResolveBugIntegration>
    extends BugzillaIntegration<T> {

    private static final long serialVersionUID = 1L;

    private String bugKey;
    private String resolution;
    private List<String> additionalFormFields = new ArrayList<String>();

    public BugzillaResolveBugIntegration() {
        super();
    }

    public String getBugKey() {
        return bugKey;
    }

    public void setBugKey(String bugKey) {
        if (!ObjectUtil.isEqual(getBugKey(), bugKey)) {
            setDirty();
            this.bugKey = bugKey;
        }
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        if (!ObjectUtil.isEqual(getResolution(), resolution)) {
            setDirty();
            this.resolution = resolution;
        }
    }

    /**
     * Null and empty strings are ignored; duplicates are kept, so adding "a=1" twice stores it
     * twice.
     */
    public synchronized void addAdditionalFormField(String additionalFormField) {
        if (additionalFormField != null && additionalFormField.length() > 0) {
            setDirty();
            additionalFormFields.add(additionalFormField);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public synchronized List<String> getAdditionalFormFields() {
        return additionalFormFields;
    }

    public synchronized void setAdditionalFormFields(List<String> additionalFormFields) {
        if (additionalFormFields != null) {
            // Copying first matters when the caller passes the live list from
            // getAdditionalFormFields: without it, the clear below would empty the argument before
            // the loop reads it.
            additionalFormFields = new ArrayList<String>(additionalFormFields);
        }
        // The dirty flag is raised only when entries are removed or added, so replacing an empty
        // list with null, or with only empty strings, leaves the integration clean; for example
        // ["a=1", ""] ends as ["a=1"].
        if (!this.additionalFormFields.isEmpty()) {
            setDirty();
            this.additionalFormFields.clear();
        }
        if (additionalFormFields != null) {
            for (String field : additionalFormFields) {
                addAdditionalFormField(field);
            }
        }
    }

    @Override
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);

        integration.setBugKey(getBugKey());
        integration.setResolution(getResolution());
        integration.setAdditionalFormFields(new ArrayList<String>(getAdditionalFormFields()));

        return integration;
    }
}
