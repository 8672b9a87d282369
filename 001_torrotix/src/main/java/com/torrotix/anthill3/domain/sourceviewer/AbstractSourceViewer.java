/*
 * Non-persistent base with the same SourceViewer defaults as the persistent one. Subclasses
 * implement the revision flag and the change-set and change links for repository objects. Both
 * deprecated dashboard overloads return null, as do the repository, module, tag and
 * module-revision links.
 */
package com.torrotix.anthill3.domain.sourceviewer;

import com.torrotix.anthill3.dashboard.changes.Change;
import com.torrotix.anthill3.dashboard.changes.ChangeSet;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;

public abstract class AbstractSourceViewer
implements SourceViewer {

    public abstract boolean hasRevisions();

    public abstract String getChangeSetLink(RepositoryChangeSet rcs);

    /**
     * Returns null here, so a subclass that does not override it gives no dashboard change link.
     */
    @Deprecated
    public String getChangeLink(ChangeSet changeSet, Change change)  {
        return null;
    }

    public abstract String getChangeLink(RepositoryChange rc);

    @Deprecated
    public String getChangeSetLink(ChangeSet changeSet) {
        return null;
    }

    /**
     * The link builders here return null until a subclass overrides them.
     */
    public String getRepositoryLink(String url) {
        return null;
    }

    public String getRepositoryLink(Repository repo) {
        return null;
    }

    public String getModuleLink(Repository repository, String module) {
        return null;
    }

    public String getTagLink(Repository repository, String module, String tag) {
        return null;
    }

    public String getModuleRevisionLink(Repository repository, String module, String revision) {
        return null;
    }
}
