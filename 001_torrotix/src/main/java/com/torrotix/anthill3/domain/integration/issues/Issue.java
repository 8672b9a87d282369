package com.torrotix.anthill3.domain.integration.issues;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSetFactory;
import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 *  An issue from an issue tracker, linked to the
 *  repository change sets that reference it.
 */
public class Issue extends AbstractPersistent
    implements Comparable<Issue> {
    private static final long serialVersionUID = 1L;
    
    
    // Attributes  ///////////////////////////////////////////////////////////////////////////////
    
    /** Issue Id (e.g. 1234)*/
    protected String issueId;
    
    /** Type (e.g. Defect) */
    protected String type;
    
    /** Name (e.g. Bug #1234) */
    protected String name;
    
    /** Description of the bug */
    protected String description;
    
    /** Status of the bug (e.g. CLOSED) */
    protected String status;
    
    /** Date the issue was last changed */
    protected Date lastDate;
    
    /** URL of the issue */
    protected String issueUrl;
    
    
    // Associations  /////////////////////////////////////////////////////////////////////////////
    
    /** Issue tracker the issue belongs to */
    private transient IssueTracker issueTracker;
    /**
     * Persisted reference to the tracker. The transient field above is only a cache rebuilt from
     * it on demand, so after serialization only this handle remains.
     */
    protected Handle issueTrackerHandle;
    
    /** Change sets that reference this issue. **/
    private transient List<RepositoryChangeSet> changeSetList;
    
    
    // Constructors  /////////////////////////////////////////////////////////////////////////////
    
    /**
     *  Constructor required for persistence mechanism.
     */
    public Issue() {
    }

    
    /**
     *  Constructor for caller.
     */
    Issue(boolean isNew) {
        // A new issue has nothing stored yet, so initChangeSets skips the database lookup for it.
        super(isNew);
    }

    
    // Attribute accessors  //////////////////////////////////////////////////////////////////////
    
    /**
     * @return the issue number for this issue
     */
    public String getIssueId() {
        return issueId;
    }


    public void setIssueId(String issueId) {
        // The issue is marked dirty only on an actual change, so setting the same value again
        // leaves it clean. setDirty runs before the assignment, as in every setter here.
        if (!ObjectUtil.isEqual(this.issueId, issueId)) {
            setDirty();
            this.issueId = issueId;
        }
    }

    
    /**
     *  @return The issue URL for this issue.
     */
    public String getIssueUrl() {
        return issueUrl;
    }


    /**
     * @param issueUrl is the url for this issue
     */
    public void setIssueUrl(String issueUrl) {
        if (!ObjectUtil.isEqual(this.issueUrl, issueUrl)) {
            setDirty();
            this.issueUrl = issueUrl;
        }
    }

    
    /**
     *  @return The Type for this issue.
     */
    public String getType() {
        return type;
    }


    /**
     * @param type The type of this issue
     */
    public void setType(String type) {
        if (!ObjectUtil.isEqual(this.type, type)) {
            setDirty();
            this.type = type;
        }
    }

    
    /*
     *  @return The Issue Name for this issue.
     */
    public String getName() {
        return name;
    }


    /**
     *  @param name The issue name for this issue
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }
    
    /*
     *  @return The status for this issue
     */
    public String getStatus() {
        return status;
    }


    /**
     *  @param status The status for this issue
     */
    public void setStatus(String status) {
        if (!ObjectUtil.isEqual(this.status, status)) {
            setDirty();
            this.status = status;
        }
    }
    
    /*
     *  @return The description of this issue.
     */
    public String getDescription() {
        return description;
    }


    /**
     *  @param description The description to set on this issue.
     */
    public void setDescription(String description) { 
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * @return The last date this issue was modified
     */
    
    public Date getLastDate() {
        return ObjectUtil.clone(lastDate);
    }

    /**
     * @param lastDate The date to set to the last date this issue was mod
     */
    public void setLastDate(Date lastDate) {
        
        // The value returned by ObjectUtil.clone is both compared and stored, not the caller's
        // argument. getLastDate likewise hands out ObjectUtil.clone of the field.
        Date defCopy = ObjectUtil.clone(lastDate);
        
        if (!ObjectUtil.isEqual(this.lastDate, defCopy)) {
            setDirty();
            this.lastDate = defCopy;
        }
    }


    // Association accessors  ////////////////////////////////////////////////////////
    
    /**
     * @return The IssueTracker instance.
     */
    public IssueTracker getIssueTracker() {
        // The tracker is resolved once from the handle and cached. A null handle leaves it null.
        if (issueTracker == null && issueTrackerHandle != null) {
            issueTracker = (IssueTracker) issueTrackerHandle.dereference();
        }
        return issueTracker;
    }
    
    
    /**
     * @param issueTracker The IssueTracker to set this issue to.
     */
    public void setIssueTracker(IssueTracker issueTracker) {
        // A change is judged by handle, not by instance. A different object with an equal handle
        // is ignored, and the cached tracker stays as it was.
        Handle issueTrackerHandle = Handle.valueOf(issueTracker);
        if (!ObjectUtil.isEqual(this.issueTrackerHandle, issueTrackerHandle)) {
            setDirty();
            this.issueTracker = issueTracker;
            this.issueTrackerHandle = issueTrackerHandle;
        }
    }
    

    /**
     * Sets up the working lists of change sets.
     */
    private void initChangeSets() {
        // The list is loaded on first use and kept for the life of this object. Because it is
        // transient, it is loaded again after deserialization.
        if (changeSetList == null) {
            changeSetList = new ArrayList<RepositoryChangeSet>();
            // initialize the set from the database
            if (!isNew()) {
                try {
                    Collections.addAll(changeSetList,
                                       RepositoryChangeSetFactory.getInstance()
                                           .restoreAllForIssue(this));
                }
                catch (PersistenceException e) {
                    // The exception is wrapped as unchecked because the change set accessors
                    // declare no checked exceptions.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    
    public RepositoryChangeSet[] getChangeSets() {
        initChangeSets();
        // This returns a new array, so callers changing it do not touch the working list.
        return changeSetList.toArray(new RepositoryChangeSet[changeSetList.size()]);
    }
    
    
    public void addChangeSet(RepositoryChangeSet changeSet) {
        initChangeSets();
        // Duplicates, judged by equals, are ignored and do not mark the issue dirty.
        if (!changeSetList.contains(changeSet)) {
            setDirty();
            changeSetList.add(changeSet);
        }
    }
    
    
    public void removeChangeSet(RepositoryChangeSet changeSet) {
        initChangeSets();
        // Only the first equal entry is removed, and the issue becomes dirty only if one was
        // found.
        if (changeSetList.remove(changeSet)) {
            setDirty();
        }
    }
    
    
    // Comparable method /////////////////////////////////////////////////////////////////////////

    /**
     *  Allows easy sorting of Issues
     *  
     * @param issue The Issue to compare to this one
     * 
     * @return The difference between two particular issues
     */
    public int compareTo(Issue issue) {
        // Issues are ordered by tracker name ignoring case, then by issue id descending, then by
        // name. Both issues must have a tracker with a name, and name must be set when the first
        // two tie.
        int result = getIssueTracker().getName().compareToIgnoreCase(issue.getIssueTracker().getName());
        
        if (result == 0) {
            result = ((getIssueId() == null) ? ((issue.getIssueId() == null) ? 0 : 1)
                      : ((issue.getIssueId() == null) ? -1 : issue.getIssueId().compareTo(getIssueId())));
            
            if (result == 0) {
                result = getName().compareTo(issue.getName());
            }
        }
        
        return result;
    }
    
    
    // toString method ///////////////////////////////////////////////////////////////////
    
    /**
     * Returns a string representation of the issue in the property file format.
     *  
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Output is one "key: value" line per field. An issue tracker must be set, because the
        // system line reads its name.
        StringBuilder sb = new StringBuilder();

        sb.append("id: ").append(getId()).append("\n");
        sb.append("issue-id: ").append(getIssueId()).append("\n");
        sb.append("last-date: ").append(getLastDate()).append("\n");
        sb.append("system: ").append(getIssueTracker().getName()).append("\n");
        sb.append("issue-url: ").append(getIssueUrl()).append("\n");
        sb.append("type: ").append(getType()).append("\n");
        sb.append("status: ").append(getStatus()).append("\n");
        
        return sb.toString();
    }
}
