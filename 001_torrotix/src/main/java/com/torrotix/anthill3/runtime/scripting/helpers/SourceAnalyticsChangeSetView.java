/*
 * Holds a repository change set for source analytics. The class is package-private, so only code
 * in this package can construct it, and the only state it keeps is the change set.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReport;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;

class SourceAnalyticsChangeSetView {
    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------
    
    private final RepositoryChangeSet changeSet;
    
    
    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    
    SourceAnalyticsChangeSetView(RepositoryChangeSet changeSet,
                                 SourceAnalyticsReport affectedReported,
                                 SourceAnalyticsReport originalReport) {
        
        // changeSet must be non-null, because the loop below calls getChanges on it and would
        // throw a NullPointerException otherwise.
        this.changeSet = changeSet;
        
        for (RepositoryChange change : changeSet.getChanges()) {
            change.getChangePath();
        }
    }
}
