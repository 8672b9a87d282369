/*
 * Base for source viewers that are also persistent domain objects. It passes the new-object flag
 * up to AbstractPersistent. Subclasses must supply the revision flag and the change-set and change
 * links for repository objects. Every other SourceViewer link method returns null here.
 */
package com.torrotix.anthill3.domain.sourceviewer;

import com.torrotix.anthill3.dashboard.changes.Change;
import com.torrotix.anthill3.dashboard.changes.ChangeSet;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;

abstract class AbstractPersistentSourceViewer
extends AbstractPersistent
implements SourceViewer {

    private static final long serialVersionUID = 1L;

    /**
     * With no argument the viewer starts as a new object that has not been stored yet.
     */
    protected AbstractPersistentSourceViewer() {
        this(true);
    }

    protected AbstractPersistentSourceViewer(boolean isNew) {
        super(isNew);
    }

    public abstract boolean hasRevisions();

    public abstract String getChangeSetLink(RepositoryChangeSet rcs);
    
    /**
     * This deprecated dashboard overload always yields null, so links come only from the
     * repository-based overloads.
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
     * Repository, module, tag and module-revision links all stay null unless a subclass overrides
     * them.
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
