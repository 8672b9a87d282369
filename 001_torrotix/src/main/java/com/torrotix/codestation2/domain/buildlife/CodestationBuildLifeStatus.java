/*
 * Records one status given to a codestation build life, together with the user who gave it and
 * when. The status and user are held as handles plus transient cached objects, and each getter
 * dereferences its handle on first use and keeps the result.
 */
package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.status.Status;

import java.util.Date;

/**
 * Represents the status of a a codestation build life.
 */
public class CodestationBuildLifeStatus 
extends AbstractPersistentDependent {
    static private final long serialVersionUID = 4272406632845321197L;

    /**
     * Transient, so it is null after serialization or after the factory constructor; getStatus
     * rebuilds it from statusHandle.
     */
    private transient Status status = null;
    protected Handle statusHandle = null;
    
    private transient User user = null;
    protected Handle userHandle = null;
    
    /**
     * Defaults to the moment of construction; only the three-argument constructor replaces it,
     * possibly with null.
     */
    protected Date dateAssigned = new Date();
    
    public CodestationBuildLifeStatus(Status status, User user) {
        super();
        
        this.statusHandle = new Handle(status);
        this.status = status;
        
        this.userHandle = new Handle(user);
        this.user = user;
    }
    
    public CodestationBuildLifeStatus(Status status, User user, Date dateAssigned) {
        super();
        
        this.statusHandle = new Handle(status);
        this.status = status;
        
        this.userHandle = new Handle(user);
        this.user = user;
        
        this.dateAssigned = dateAssigned;
    }
    
    /** 
     * Only for the factory.
     * 
     * @param statusHandle
     * @param userHandle
     */
    protected CodestationBuildLifeStatus(Handle statusHandle, Handle userHandle) {
        super();
        
        // Sets only the handles, so the first getStatus or getUser call performs the lookup.
        this.statusHandle = statusHandle;
        
        this.userHandle = userHandle;
    }
    
    /** 
     * This will return null if the status has not been assigned
     * 
     * @return Status
     */
    public Status getStatus() {
        if (this.status == null && this.statusHandle != null) {
            this.status = (Status) this.statusHandle.dereference();
        }
        
        return this.status;
    }

    public Date getDateAssigned() {
        // Returns a copy so callers cannot change the stored date; a null date gives null.
        return this.dateAssigned == null ? null : (Date) dateAssigned.clone();
    }

    public User getUser() {
        if (this.user == null && this.userHandle != null) {
            this.user = (User) this.userHandle.dereference();
        }
        
        return this.user;
    }
}
