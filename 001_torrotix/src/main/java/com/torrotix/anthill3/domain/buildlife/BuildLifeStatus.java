package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.status.Status;

import java.util.Date;

import org.apache.commons.lang3.Validate;

/**
 * Class that represents the status of a build life.
 */
public class BuildLifeStatus extends AbstractPersistentDependent {

    /**
     * The status object is transient. Only its handle, the origin and the assigned date are
     * persisted.
     */
    private static final long serialVersionUID = 4272406632845321197L;
    
    /** Dereferenced status this build life status represents */
    private transient Status status = null;
    protected Handle statusHandle = null;

    /** Origin for who/what assigned this build life status */
    protected BuildLifeStatusOrigin origin = null;
    
    /** The date assigned to this build life status */
    protected Date dateAssigned = null;
    
    
    
    /**
     * Wraps the job trace in a BuildLifeStatusOriginJobTrace. A null job trace is rejected there.
     */
    @Deprecated
    public BuildLifeStatus(Status status, JobTrace jobTrace) {
        this(status, jobTrace, new Date());
    }
    
    @Deprecated
    public BuildLifeStatus(Status status, JobTrace jobTrace, Date dateAssigned) {
        this(status, new BuildLifeStatusOriginJobTrace(jobTrace), dateAssigned);
    }
    
    
    public BuildLifeStatus(Status status, BuildLifeStatusOrigin origin) {
        this(status, origin, new Date());
    }
    
    public BuildLifeStatus(Status status, BuildLifeStatusOrigin origin,
            Date dateAssigned) { 
        // The handle constructor must run first because this() has to be the first statement. The
        // status object is cached afterwards so the first getStatus call needs no lookup.
        this(Handle.valueOf(status), origin, dateAssigned);
        this.status = status;
    }
    
    
    /**
     * A null handle, origin or date makes Validate.notNull throw NullPointerException with the
     * given message.
     */
    protected BuildLifeStatus(Handle statusHandle, BuildLifeStatusOrigin origin,
            Date dateAssigned) {
        Validate.notNull(statusHandle, "A status must be specified");
        Validate.notNull(origin, "An origin for the status must be specified");
        Validate.notNull(dateAssigned, "A date must be specified");
        
        this.statusHandle = statusHandle;
        this.origin = origin;
        this.dateAssigned = dateAssigned;
    }
    
    
    /**
     * Leaves every field null. The getters below return null in that case rather than failing.
     */
    protected BuildLifeStatus() {
    }
    
    
    /**
     * @return The status this build life status represents.
     */
    public Status getStatus() {
        // The status object is loaded once from the handle and then cached. With no handle, the
        // result stays null.
        if (status == null) {
            if (statusHandle != null) {
                status = (Status) statusHandle.dereference();
            }
        }
        return status;
    }
    
    /**
     * @return The date the status was assigned to this build life.
     */
    public Date getDateAssigned() {
        // The caller gets a copy, so the stored date cannot be changed through it.
        return dateAssigned == null ? null : (Date) dateAssigned.clone();
    }
    
    /**
     * @param date The date of when the status was assigned to the build life.
     */
    protected void setDateAssigned(Date date) {
        this.dateAssigned = date == null ? null : (Date) date.clone();
    }
    
    /**
     * @return The origin for the build life status
     */
    public BuildLifeStatusOrigin getOrigin() {
        return origin;
    }
    
    @Override
    public BuildLife getOwner() {
        // The owner must be a BuildLife, or this cast throws ClassCastException.
        return (BuildLife) super.getOwner();
    }
    
    /**
     * @return The build life object that this build life status applies to.
     */
    public BuildLife getBuildLife() {
        return getOwner();
    }
    
    @Deprecated
    public JobTrace getJobTrace() {
        // Only job-trace origins carry a job trace. User and other origins give null.
        if (origin instanceof BuildLifeStatusOriginJobTrace) {
            return ((BuildLifeStatusOriginJobTrace) origin).getJobTrace();
        }
        return null;
    }

}
