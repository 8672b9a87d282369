package com.torrotix.anthill3.domain.repository;

/**
 * The SourceViewer allows users to click on revision or file history links
 * and be redirected to their source viewer.
 * 
 */
public abstract class SourceViewer {
    
    /**
     * Subclasses decide what this reports; nothing in this class reads it.
     */
    public abstract boolean hasRevisions();
    
    /**
     * Returns the URL to view a revision of all files.
     * @param repo Repository to view on.
     * @param revision Revision number.
     * @return The link.
     */
    public abstract String getRevisionLink(Repository repo, String revision);
    
    /**
     * Returns the URL to view the history of a file in the
     * repository.
     * @param repo Repository to view on.
     * @param path File path.
     * @param revision Revision number to view at.
     * @return The link.
     */
    public abstract String getFileRevisionLink(Repository repo, String path, String revision);
    
    /**
     * Overload that also receives an ancestor path and revision for the file. Each subclass
     * decides how they shape the link.
     */
    public abstract String getFileRevisionLink(Repository repo, String path, String revision, String ancestorPath, String ancestorRevision);
    
    /**
     * Unlike the other link methods, this takes only a label and no Repository.
     */
    public abstract String getRepositoryLink(String label);
    
    public abstract String getModuleLink(Repository repo, String module);
    
    public abstract String getTagLink(Repository repo, String module, String tag);
    
    public abstract String getModuleRevisionLink(Repository repo, String module, String rev);
    
}
