package com.torrotix.anthill3.runtime.scripting.properties;

import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.helpers.JobTraceLookup;

/**
 * Static accessors for the "workspace.label" job property. get returns null when no label has been
 * set.
 */
public class WorkspaceLabel {
    public final static String PROPERTY_NAME = "workspace.label";
    
    /**
     * Get the current workspace label
     * @return the String of the current workspace label
     */
    public static String get() {
        return JobTraceLookup.getCurrent().getProperty(PROPERTY_NAME);
    }
    
    /**
     * Set the current workspace label
     * @param label  the new workspace label
     */
    public static void set(final String label) {
        // Update the workspace label property
        JobTraceLookup.getCurrent().setProperty(PROPERTY_NAME, label);
        
        // Commits only when a unit of work is open. set declares no checked exception, so none can
        // come from this commit.
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork.getCurrent().wrappedCommit();
        }
    }

    private WorkspaceLabel() {}
}
