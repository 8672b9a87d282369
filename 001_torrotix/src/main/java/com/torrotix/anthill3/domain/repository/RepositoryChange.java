/*
 * Records one file-level change inside a repository change set: its path, change type, revision
 * and added and removed line counts. Each setter uses the null-safe ObjectUtils.equals and marks
 * the object dirty only when the value really differs. The link to the parent set is kept as a
 * persisted Handle plus a cached object that is dereferenced on first read. Assigning a set also
 * adds this change to that set's in-memory change list.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A repository change.
 */
public class RepositoryChange
        extends AbstractPersistent {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private fields, so code in this package can read or set them without going through
     * the dirty-tracking setters.
     */
    String changePath;
    String changeType;

    String revisionNumber;

    Integer linesAdded;
    Integer linesRemoved;

    /**
     * The handle is what persists the parent link; changeSet caches the dereferenced set.
     */
    Handle changeSetHandle;
    RepositoryChangeSet changeSet;

    /**
     * Constructor
     */
    public RepositoryChange() {
        super();
    }

    /**
     * Constructor
     */
    public RepositoryChange(boolean isNew) {
        super(isNew);
    }

    /**
     * @return The changePath
     */
    public String getChangePath() {
        return changePath;
    }

    /**
     * @param changePath The changePath to set.
     */
    public void setChangePath(String changePath) {
        // The comparison is null-safe, so setting null when the field is already null is a no-op.
        if (!ObjectUtils.equals(changePath, this.changePath)) {
            setDirty();
            this.changePath = changePath;
        }
    }

    /**
     * @return The changeType
     */
    public String getChangeType() {
        return changeType;
    }

    /**
     * @param changeType the change type to set
     */
    public void setChangeType(String changeType) {
        if (!ObjectUtils.equals(changeType, this.changeType)) {
            setDirty();
            this.changeType = changeType;
        }
    }

    /**
     * @return the linesAdded
     */
    public Integer getLinesAdded() {
        return linesAdded;
    }

    /**
     * @param linesAdded the linesAdded to set
     */
    public void setLinesAdded(Integer linesAdded) {
        if (!ObjectUtils.equals(linesAdded, this.linesAdded)) {
            setDirty();
            this.linesAdded = linesAdded;
        }
    }

    /**
     * @return the linesRemoved
     */
    public Integer getLinesRemoved() {
        return linesRemoved;
    }

    /**
     * @param linesRemoved the linesRemoved to set
     */
    public void setLinesRemoved(Integer linesRemoved) {
        if (!ObjectUtils.equals(linesRemoved, this.linesRemoved)) {
            setDirty();
            this.linesRemoved = linesRemoved;
        }
    }

    /**
     * @return The changeSet
     */
    public RepositoryChangeSet getChangeSet() {
        // When nothing is cached yet, changeSetHandle must be set, or this line throws.
        if (changeSet == null) {
            changeSet = (RepositoryChangeSet) changeSetHandle.dereference();
        }
        return changeSet;
    }

    /**
     * @param change The changeSet to set.
     */
    public void setChangeSet(RepositoryChangeSet change) {
        Handle changeSetHandle = Handle.valueOf(change);
        // Change is decided by handle, so another instance of the same stored set is ignored.
        if (!ObjectUtils.equals(changeSetHandle, this.changeSetHandle)) {
            setDirty();
            this.changeSet = change;
            this.changeSetHandle = changeSetHandle;
            // Only the new set is updated; nothing here removes this change from a previous set's
            // list.
            if (this.changeSet != null) {
                // addChange loads the set's change cache first, so for a stored set the existing
                // changes are queried before this one is appended.
                this.changeSet.addChange(this);
            }
        }
    }

    /**
     * @return The revisionNumber
     */
    public String getRevisionNumber() {
        return this.revisionNumber;
    }

    /**
     * @param revisionNumber The revisionNumber to set
     */
    public void setRevisionNumber(String revisionNumber) {
        if (!ObjectUtils.equals(revisionNumber, this.revisionNumber)) {
            setDirty();
            this.revisionNumber = revisionNumber;
        }
    }
}
