/*
 * Holds bug report settings on top of the common Bugzilla integration data: a bug ID pattern and a
 * flag for including dependency change logs. Setters call setDirty only when the value changes.
 * duplicateCommonAttributes copies both values onto another instance after the superclass copies
 * its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.commons.util.ObjectUtil;

/**
 * A Bugzilla publisher.
 */
public class BugzillaBugReportIntegration<T extends BugzillaBugReportIntegration>
    extends BugzillaIntegration<T> {
//----------------------------------------------------------------------------------------------
//  Constants:
//----------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 1L;
    
//----------------------------------------------------------------------------------------------
//  Fields:
//----------------------------------------------------------------------------------------------
    private String bugIdPattern;
    private boolean includeDependencyChangeLogs;
    
//----------------------------------------------------------------------------------------------
//  Constructors:
//----------------------------------------------------------------------------------------------
    public BugzillaBugReportIntegration() {
        super();
        // Set explicitly, though a boolean field already starts false; the XML marshaller falls
        // back to the same false when its element is missing.
        includeDependencyChangeLogs = false;
    }

//----------------------------------------------------------------------------------------------
//	Instance methods:
//----------------------------------------------------------------------------------------------
    public String getBugIdPattern() {
        return bugIdPattern;
    }
    
    public void setBugIdPattern(String bugIdPattern) {
        // Setting an equal pattern again leaves the dirty flag alone.
        if (!ObjectUtil.isEqual(getBugIdPattern(), bugIdPattern)) {
            setDirty();
            this.bugIdPattern = bugIdPattern;
        }
    }
    
    public boolean isIncludeDependencyChangeLogs() {
        return includeDependencyChangeLogs;
    }
    
    public void setIncludeDependencyChangeLogs(boolean includeDependentChangelogs) {
        // Compares first so that repeating the current value does not mark the object dirty.
        if (this.includeDependencyChangeLogs != includeDependentChangelogs) {
            setDirty();
            this.includeDependencyChangeLogs = includeDependentChangelogs;
        }
    }
    
    @Override
    protected T duplicateCommonAttributes(T integration) {
        // The superclass copies first; the target's setters then mark it dirty only for values
        // that differ.
        super.duplicateCommonAttributes(integration);
        
        integration.setBugIdPattern(getBugIdPattern());
        integration.setIncludeDependencyChangeLogs(isIncludeDependencyChangeLogs());
        
        return integration;
    }
}
