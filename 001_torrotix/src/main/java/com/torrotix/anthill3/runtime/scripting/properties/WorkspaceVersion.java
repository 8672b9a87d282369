package com.torrotix.anthill3.runtime.scripting.properties;

import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.helpers.JobTraceLookup;

/**
 * Static accessors for the "workspace.version" job property. get returns null when no version has
 * been set.
 */
public class WorkspaceVersion {
    public final static String PROPERTY_NAME = "workspace.version";
    
    /**
     * Get the current workspace version
     * @return the String of the current workspace version
     */
    public static String get() {
        return JobTraceLookup.getCurrent().getProperty(PROPERTY_NAME);
    }
    
    /**
     * Set the current workspace version
     * @param version the new workspace version
     */
    public static void set(final String version) {
        // Update the workspace version property
        JobTraceLookup.getCurrent().setProperty(PROPERTY_NAME, version);
        
        // Commits only when a unit of work is open. set declares no checked exception, so none can
        // come from this commit.
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork.getCurrent().wrappedCommit();
        }
    }

    private WorkspaceVersion() {}
}
