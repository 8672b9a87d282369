package com.torrotix.anthill3.domain.announcements;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

/**
 * An announcement.
 */
public class Announcement
    extends AbstractPersistent {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1305090808091402773L;

    /**
     * Priority of the announcement.
     */
    private Priority priority = Priority.NORMAL;
    
    /**
     * Text of the message.
     */
    private String message;
    
    /**
     * Time of creation.
     */
    private Date createdTime;

    /**
     * Constructs a new Announcement instance.
     */
    public Announcement() {
        
    }
    
    /**
     * Constructor
     */
    public Announcement(boolean isNew) {
        // Lets callers choose the isNew flag passed to the persistence base class.
        super(isNew);
    }
    
    /**
     * Sets the priority.
     * @param priority priority
     */
    public void setPriority(Priority priority) {
        // Marks the record dirty on every call, even when the priority is unchanged.
        setDirty();
        this.priority = priority;
    }
    /**
     * Gets the priority.
     * @return priority 
     */
    public Priority getPriority() {
        return priority;
    }
    
    /**
     * Sets the message.
     * @param message new message
     */
    public void setMessage(String message) {
        setDirty();
        this.message = message;
    }
    /**
     * Gets the message.
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return createdTime
     */
    public Date getCreatedTime() {
        // Returns a copy so callers cannot change the stored time; ObjectUtils.clone yields null
        // when no time is set.
        return ObjectUtils.clone(createdTime);
    }

    /**
     * @param createdTime createdTime
     */
    public void setCreatedTime(Date createdTime) {
        setDirty();
        // Stores a copy so later changes to the caller's Date do not reach this record; null
        // clears the time.
        this.createdTime = (createdTime == null) ? null : (Date) createdTime.clone();
    }
    
    
}
