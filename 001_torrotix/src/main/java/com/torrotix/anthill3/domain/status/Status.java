package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.MetaDataIgnoreEquals;

/**
 * An object that can indicate status.
 */
public class Status extends AbstractPersistent {

    private static final long serialVersionUID = 1448342022664013349L;

    /**
     * Names are matched case-sensitively by isSuccess, isFailure and isArchived. "Archived" is
     * capitalized unlike the other two.
     */
    public static final String STATUS_SUCCESS = "success";

    public static final String STATUS_FAILURE = "failure";

    public static final String STATUS_ARCHIVED = "Archived";
    
    
    /** String: The name of the status. */
    private String name = null;
   
    /** String: The name of the color desired to represent the status of the object */
    private String color = null;
    
    /** String: A brief description of this status. */
    private String description = null;
    
    /** boolean: is this status locked from deletion */
    private boolean locked = false;
    
    /** StatusGroup: The group to which this status belongs. */
    @MetaDataIgnoreEquals
    private StatusGroup statusGroup = null;

    /**
     * The handle is the persisted link to the group. statusGroup is only a lazily filled cache of
     * it.
     */
    private Handle statusGroupHandle = null;

    /** int: The sequence that this status has among other statuses in the group */
    private int seq = -1;
    
    
    /**
     * Constructor
     */
    public Status() {
        super();
    }
    

    /**
     * Constructor
     * @param isNew
     */
    @Deprecated
    public Status(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * @return String: The name
     */
    public String getName() {
        return name;
    }

    
    /**
     * @param name
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }
    
    
    /**
     * @return String: The color
     */
    public String getColor() {
        return color;
    }

    
    /**
     * @param color
     */
    public void setColor(String color) {
        if (!ObjectUtil.isEqual(this.color, color)) {
            setDirty();
            this.color = color;
        }
    }

    
    /**
     * @return String: The description
     */
    public String getDescription() {
        return description;
    }

    
    /**
     * @param description
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }
    
    
    /**
     * @return StatusGroup: The status group
     */
    public StatusGroup getStatusGroup() {
        // Resolves the group from its handle on first access and caches it.
        if (statusGroup == null && statusGroupHandle != null) {
            statusGroup = (StatusGroup) statusGroupHandle.dereference();
        }
        return statusGroup;
    }

    
    /**
     * @param statusGroup
     */
    public void setStatusGroup(StatusGroup statusGroup) {
        // Compared by handle, so another instance of the same stored group changes nothing.
        Handle statusGroupHandle = Handle.valueOf(statusGroup);
        if (!ObjectUtil.isEqual(this.statusGroupHandle, statusGroupHandle)) {
            setDirty();
            this.statusGroup = statusGroup;
            this.statusGroupHandle = statusGroupHandle;
        }
    }
    
    /**
     * -1 means not yet placed. StatusGroup assigns 0-based positions matching list order.
     */
    public void setSeq(int seq) {
        if (this.seq != seq) {
            setDirty();
            this.seq = seq;
        }
    }
    
    public int getSeq() {
        return seq;
    }

    
    /**
     * @return boolean: true if this status is locked from deletion
     */
    public boolean isLocked() {
        return locked;
    }
    
    
    /**
     * Locks this status from deletion.
     */
    public void lock() {
        // One-way: nothing here unlocks. Unlike the setters, it does not call setDirty.
        this.locked = true;
    }
    
    
    /**
     * @return boolean: true if this status is "success"
     */
    public boolean isSuccess() {
        // Matches by name only, so any status named "success" counts.
        return STATUS_SUCCESS.equals(getName());
    }
    
    
    /**
     * @return boolean: true if this status is "failure"
     */
    public boolean isFailure() {
        return STATUS_FAILURE.equals(getName());
    }
    
    
    /**
     * @return boolean: true if this status is "Archived"
     */
    public boolean isArchived() {
        return STATUS_ARCHIVED.equals(getName());
    }
    
    
    /**
     * Gets the status name
     *
     * @return The name
     */
    public String toString() {
        // Returns null when no name is set.
        return getName();
    }
}
