/*
 * Holds one database history record, made of a description, a username and a date, as a persistent
 * object. Each setter marks the object dirty before it assigns the value, and it does so even when
 * the value is unchanged. The date is copied on the way in and on the way out.
 */
package com.torrotix.anthill3.domain.db;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;

import java.io.Serializable;
import java.util.Date;

//------------------------------------------------------------------------------
/**
 * History of modifications to the database.
 */
public class DatabaseHistory extends AbstractPersistent
implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private String username;
    private Date date;


    /**
     * Creates an instance without passing a new/existing flag to the superclass.
     */
    protected DatabaseHistory() {
    }


    public DatabaseHistory(boolean isNew) {
        super(isNew);
    }


    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.setDirty();
        this.description = description;
    }
    
    public String getUsername() {
        return username;
    }


    /**
     * Returns a copy of the date, or null if no date is set.
     */
    public Date getDate() {
        if (date == null) {
            return null;
        }
        // Returns a clone, so callers that change the returned Date do not alter the stored one.
        return (Date) date.clone();
    }


    public void setUsername(String username) {
        this.setDirty();
        this.username = username;
    }


    public void setDate(Date date) {
        this.setDirty();
        // Stores a clone so later changes to the caller's Date do not reach this record, and keeps
        // null as null.
        this.date = (date == null) ? null : (Date) date.clone();
    }
}
