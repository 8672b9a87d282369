/*
 * Contract for turning repository data into browser links. It covers a flag for whether the viewer
 * supports revisions, links for change sets and single changes, and links for repositories,
 * modules, tags and module revisions. Two overloads that take dashboard change objects are
 * deprecated.
 */
package com.torrotix.anthill3.domain.sourceviewer;

import com.torrotix.anthill3.dashboard.changes.Change;
import com.torrotix.anthill3.dashboard.changes.ChangeSet;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;

public interface SourceViewer {

    public boolean hasRevisions();

    public String getChangeSetLink(RepositoryChangeSet rcs);
    
    @Deprecated
    public String getChangeLink(ChangeSet changeSet, Change change);

    public String getChangeLink(RepositoryChange rc);

    @Deprecated
    public String getChangeSetLink(ChangeSet changeSet);

    public String getRepositoryLink(String url);

    public String getRepositoryLink(Repository repo);

    public String getModuleLink(Repository repository, String module);

    public String getTagLink(Repository repository, String module, String tag);

    public String getModuleRevisionLink(Repository repository, String module, String revision);
}
