/*
 * Models a named, typed resource that up to a configured number of holders can lock, persisted
 * through AbstractPersistent. Setters mark the object dirty only when a value actually changes.
 * Renaming remembers the name held before the first change, so LockableResourceCache can drop the
 * stale name entry. Identity for equals and hashCode is name plus type, not the persistent id.
 * isActive and delete consult the agent manager, the resource factory and the lock manager
 * service, and duplicateForCache produces the detached copies the cache stores and hands out.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.commons.util.ObjectUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The class represents a resource that can be locked by users of it.
 */
public class LockableResource extends AbstractPersistent implements Resource {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static final long serialVersionUID = 2252119602570530070L;

    protected String name;
    /**
     * Name held before the first rename; it stays null until setName changes the name and is never
     * cleared here.
     */
    protected String originalName;
    protected String description;
    /**
     * Every constructor chains to the package-private one, which overwrites this, to 1 unless a
     * count is given.
     */
    protected int maxLockHolders = 0;
    protected ResourceType type;
    protected Date lastUsed;
    

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    public LockableResource() {
        // Defaults to a GENERIC resource with one holder, passed to the superclass as new.
        this(ResourceTypes.GENERIC, 1, true);
    }
    
    public LockableResource(ResourceType type) {
        this(type, 1, true);
    }
    
    public LockableResource(String name) {
        this(ResourceTypes.GENERIC, 1, true);
        this.name = name;
    }
    
    public LockableResource(String name, int maxLockHolders) {
        this(ResourceTypes.GENERIC, maxLockHolders, true);
        this.name = name;
    }
    
    /**
     * The isNew flag lets duplicateForCache build copies of existing resources by passing false.
     */
    LockableResource(ResourceType type, int maxLockHolders, boolean isNew) {
        super(isNew);
        this.type = type;
        this.maxLockHolders = maxLockHolders;
    }
    

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    /** 
     * 
     * @see com.torrotix.commons.locking.Resource#getName()
     */
    public String getName() {
        return name;
    }

    
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            // Only the first change records the old name. Renaming a to b and then to c leaves
            // originalName as a, the name the cache still has indexed.
            if (this.originalName == null) {
                this.originalName = this.name;
            }

            // setDirty runs only when the value differs, so setting the same name again leaves a
            // clean object clean.
            setDirty();
            this.name = name;
        }
    }


    /** 
     * @see com.torrotix.commons.locking.Resource#getType()
     */
    public ResourceType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
    
    
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }
    
    
    /** 
     * @see com.torrotix.commons.locking.Resource#getMaxLockHolders()
     */
    public int getMaxLockHolders() {
        return maxLockHolders;
    }
    
    
    /**
     * Active only applies for agents, all other resources will be active by default
     * 
     * @return <code>true</code> If the agent resource is online and configured, otherwise <code>false</code>
     */
    public boolean isActive() {
        boolean active = true;
        if (ResourceTypes.AGENT.equals(type)) {
            UnitOfWork uow = null;
            try {
                // Opens a unit of work as the system user only when the thread has none. The
                // finally block closes only the one opened here, leaving a caller's own unit of
                // work open.
                if (!UnitOfWork.hasCurrent()) {
                    uow = UnitOfWork.create(UserFactory.getSystemUser());
                }
                
                Agent agent = LockableResourceFactory.getInstance().getAgentForResource(this);
                AgentStatus status = AgentManager.getInstance().getAgentStatus(agent);
                // Requires both flags, so an agent that is online but not configured counts as
                // inactive.
                active = status.isOnline() && status.isConfigured();
            }
            catch (Exception e) {
                // Any exception from the factory or the agent manager makes the agent count as
                // inactive instead of propagating.
                active = false;
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
        return active;
    }
    

    public void setMaxLockHolders(int maxLockHolders) {
        // Zero is accepted and only negative counts are refused; an unchanged count does not mark
        // the object dirty.
        if (maxLockHolders < 0) {
            throw new IllegalArgumentException("Maximum number of lock holders cannot be less than 0!");
        }
        
        if (maxLockHolders != this.maxLockHolders) {
            setDirty();
            this.maxLockHolders = maxLockHolders;
        }
    }
    
    
    /**
     * @return A clone of the lastUsed or created date.
     */
    public Date getLastUsedOrCreated() {
        // ObjectUtils.clone returns null for a null date and a copy otherwise, so callers cannot
        // change the stored date through the result.
        return ObjectUtils.clone(this.lastUsed);
    }
    
    
    /**
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("LockableResource [");
        result.append("id: ").append(getId()).append(" ");
        result.append("type: ").append(getType().getName()).append(" ");
        result.append("name: ").append(getName()).append(" ");
        result.append("description: ").append(getDescription()).append(" ");
        result.append("maxHolders: ").append(getMaxLockHolders()).append(" ");
        result.append("]");
        return result.toString();
    }

    /**
     * Refuses deletion while active projects use this resource or locks on it are held.
     * 
     * @see com.torrotix.anthill3.domain.persistent.PersistentObject#delete()
     */
    public void delete() throws UnableToDeleteException {
        try {
            String[] projectNames =
                LockableResourceFactory.getInstance().getActiveProjectNamesForLockRes(this);
            // With projects A and B the message reads "in use by projects - A, B"; the first name
            // is appended before the loop, so no leading separator appears.
            if (projectNames.length > 0) {
                StringBuilder message = new StringBuilder("in use by projects - ");
                message.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; i++) {
                    message.append(", ").append(projectNames[i]); 
                }
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e1) {
            // A persistence failure while looking up projects also blocks deletion, and the cause
            // is kept.
            throw new UnableToDeleteException(e1.getMessage(), e1);
        }
        
        // Checked only after the project check passes, so super.delete runs only when no active
        // project uses the resource and no lock on it is held.
        int locksOut =
            LockManagerService.getResourceLockManager().getNumberOfLocksOnLockableResource(this);
        if (locksOut > 0) {
            throw new UnableToDeleteException("This Lock is still held by " + locksOut + " objects");
        }

        super.delete();
    }
    

    /**
     * Get all workflows that currently have a lock on this resource
     * 
     * @return the handles of the workflows that currently have a lock on this resource
     */
    public List<Handle> getAllCurrentWorkflowLockHolders() {
        return LockManagerService.getResourceLockManager()
            .getAllWorkflowHandlesForLockableResource(this);
    }

    
    @Override
    public int hashCode() {
        // Built from type and name, the same two fields equals compares, so equal resources hash
        // alike; for example, a name hash of 2 adds 26 to the type's hash.
        return getType().hashCode() + (13 * getName().hashCode());
    }
    
    
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // Any Resource implementation with the same name and type is equal, whatever its id or
        // holder count.
        if (obj instanceof Resource) {
            Resource resource = (Resource) obj;
            isEqual = resource.getName().equals(getName()) && resource.getType().equals(getType());
        }
        return isEqual;
    }
    
    
    /**
     * Copies id, version, type, holder count, name, description and a cloned lastUsed into a
     * non-new object. originalName is not copied, so a copy starts with no pending rename.
     */
    LockableResource duplicateForCache() {
        LockableResource result = new LockableResource(type, maxLockHolders, false);
        result.setId(getId());
        result.setVer(getVer());
        result.name  = name;
        result.description = description;
        result.lastUsed = (lastUsed != null) ? (Date) lastUsed.clone() : null;
        return result;
    }
}
