package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A group of statuses.
 */
public class StatusGroup extends AbstractPersistent {

    /** Compatible with Serializable */
    private static final long serialVersionUID = 1448342022664013349L;
      
    
    /** String: The name of the status group. */
    private String name = null;
   
    /** String: A brief description of this status group. */
    private String description = null;
    
    /** List<Status>: The list of statuses. */
    private List<Status> statusList = null;
    
    /**
     * success, failure and archived cache the result of the matching get*Status lookup. Nothing in
     * this class resets them.
     */
    private Status success = null;
    
    private Status failure = null;
    
    private Status archived = null;

    
    /**
     * Constructor
     */
    public StatusGroup() {
        super();
    }
    

    /**
     * Constructor
     * @param isNew
     */
    public StatusGroup(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * Gets the name
     * @return The name
     */
    public String getName() {
        return name;
    }

    
    /**
     * Sets the name
     * @param name The name
     */
    public void setName(String name) {
        // Unlike Status, this marks the group dirty on every call, even for an unchanged value.
        setDirty();
        this.name = name;
    }
    
    
    /**
     * Gets the description
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    
    /**
     * Sets the description
     * @param description The description
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * Builds statusList once. Every method that touches the list calls this first, under the
     * group's lock.
     */
    protected synchronized void initStatusSet() {
        if (statusList == null) {
            // A new group is seeded with three locked statuses at seq 0, 1 and 2. A stored group
            // loads its statuses instead. A stored group with no statuses ends up with an empty
            // list, and then every get*Status call throws.
            if (this.isNew()) {
                statusList = new ArrayList<Status>();

                Status success = new Status();
                success.setName(Status.STATUS_SUCCESS);
                // Locked so that removeStatus refuses them and store always saves them.
                success.lock();
                success.setSeq(0);
                success.setStatusGroup(this);
                
                Status failure = new Status();
                failure.setName(Status.STATUS_FAILURE);
                failure.lock();
                failure.setSeq(1);
                failure.setStatusGroup(this);
                
                Status archived = new Status();
                archived.setName(Status.STATUS_ARCHIVED);
                archived.lock();
                archived.setSeq(2);
                archived.setStatusGroup(this);
                
                statusList.add(success);
                statusList.add(failure);
                statusList.add(archived);
            }
            else {
                try {
                    // The list is assigned before the restore. If the restore throws, statusList
                    // stays empty but non-null, and later calls do not retry.
                    statusList = new ArrayList<Status>();
                    Status[] result = StatusFactory.getInstance().restoreAllForStatusGroup(this);
                    for (Status status : result) {
                        statusList.add(status);
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    @Deprecated
    public Status SUCCESS() {
        return getSuccessStatus();
    }
    
    
    public synchronized Status getSuccessStatus() {
        initStatusSet();
        
        if (success == null) {
            // The first status with a matching name wins, and the result is cached.
            for (int i = 0; i < statusList.size() && success == null; i++) {
                Status temp = statusList.get(i);
                if (Status.STATUS_SUCCESS.equals(temp.getName())) {
                    success = temp;
                }
            }
        }
        
        // A group with no status of this name causes IllegalStateException rather than a null
        // return.
        if (success == null) {
            throw new IllegalStateException("No success status was found in this status group");
        }
        
        return success;
    }

    
    @Deprecated
    public Status FAILURE() {
        return getFailureStatus();
    }
    
    
    public synchronized Status getFailureStatus() {
        initStatusSet();
        
        if (failure == null) {
            for (int i = 0; i < statusList.size() && failure == null; i++) {
                Status temp = statusList.get(i);
                if (Status.STATUS_FAILURE.equals(temp.getName())) {
                    failure = temp;
                }
            }
        }
        
        if (failure == null) {
            throw new IllegalStateException("No failure status was found in this status group");
        }
        
        return failure;
    }

    
    @Deprecated
    public Status ARCHIVED() {
        return getArchivedStatus();
    }
    
    
    public synchronized Status getArchivedStatus() {
        initStatusSet();
        
        if (archived == null) {
            for (int i = 0; i < statusList.size() && archived == null; i++) {
                Status temp = statusList.get(i);
                if (Status.STATUS_ARCHIVED.equals(temp.getName())) {
                    archived = temp;
                }
            }
        }
        
        if (archived == null) {
            throw new IllegalStateException("No archived status was found in this status group");
        }
        
        return archived;
    }
    
    
    /**
     * Add the status to this collection
     * @param status
     */
    public synchronized void addStatus(Status status) {
        initStatusSet();

        // Uses equals, so adding a status already in the list is ignored.
        if (!statusList.contains(status)) {
            setDirty();
            
            // Appends at the end. With only the three built-in statuses, the new one gets seq 3.
            status.setSeq(statusList.size());
            statusList.add(status);
            status.setStatusGroup(this);
        }
    }
    
    
    /**
     * Removes the status from this collection.
     * @param status
     */
    public synchronized void removeStatus(Status status) {
        initStatusSet();

        // Absent or locked statuses are left alone without any error.
        if (statusList.contains(status)
                && !status.isLocked()) {
            setDirty();

            int index = statusList.indexOf(status);
            statusList.remove(status);
            // The removed status is deleted at once, not just detached from the group.
            status.delete();
            
            // Renumbers only from the removed position onward. Removing seq 1 from seqs 0 to 3
            // turns the old 2 and 3 into 1 and 2.
            for (int i = index; i < statusList.size(); i++) {
                statusList.get(i).setSeq(i);
            }
        }
    }
   
    
    /**
     * Gets a status from the group by name
     * @param statusName The name of the status to get
     * @return The status
     */
    public synchronized Status getStatus(String statusName) {
        initStatusSet();
        
        Status result = null;
        Status[] statuses = this.getStatusArray();
        
        for (Status status : statuses) {
            // Throws NullPointerException for a null name. Returns null when no status matches.
            if (statusName.equals(status.getName())) {
                result = status;
                break;
            }
        }
        
        return result;
    }
    
    
    /**
     * Move a status up the list, if the order is being edited
     * @param status The status to move up
     */
    public synchronized void moveStatusUp(Status status) {
        initStatusSet();

        int index = statusList.indexOf(status);
        // Index 0 (already at the top) and -1 (not in the list) do nothing.
        if (0 < index && index < statusList.size()) {
            setDirty();
            
            // set returns the element it replaces, so these two lines swap neighbours. Both seqs
            // are updated to match.
            Status otherstatus = statusList.set(index - 1, status);
            statusList.set(index, otherstatus);
            status.setSeq(index - 1);
            otherstatus.setSeq(index);
        }
    }

    
    /**
     * Moves the status to a new specifed location
     * @param curIndex
     * @param newIndex
     */
    public synchronized void moveStatus(int curIndex, int newIndex) {
        initStatusSet();

        if (curIndex == newIndex) {
            // do nothing.
            return;
        }
        
        // Out-of-range indexes are ignored without an error.
        if (curIndex < 0 || newIndex < 0
                || statusList.size() <= curIndex | statusList.size() <= newIndex) {
            // out of range. do nothing.
        }
        else {
            // Moves by adjacent swaps, following the moved status. From 3 to 1, step 0 swaps it
            // from 3 to 2, then step 1 takes it from 2 to 1.
            if (curIndex > newIndex) {
                // move up
                for (int i = 0; i < (curIndex - newIndex); i++) {
                    moveStatusUp(statusList.get(curIndex - i));
                }
            }
            else {
                // move down
                for (int i = 0; i < (newIndex - curIndex); i++) {
                    // Going down from 1 to 3, the status sits at curIndex + i before each swap.
                    moveStatusDown(statusList.get(curIndex + i));
                }
            }
        }
    }
    
    
    /**
     * Move a status down the list, if the order is being edited
     * @param status The status to move down
     */
    public synchronized void moveStatusDown(Status status) {
        initStatusSet();

        int index = statusList.indexOf(status);
        // The last element and an absent status do nothing.
        if (0 <= index && index < statusList.size() - 1) {
            setDirty();
            
            Status otherstatus = statusList.set(index + 1, status);
            statusList.set(index, otherstatus);
            status.setSeq(index + 1);
            otherstatus.setSeq(index);
        }
    }
    
    
    /**
     * Return an array of all statuses
     * @return The array
     */
    public Status[] getStatusArray() {
        synchronized(this) {
            initStatusSet();
            
            // Returns a copy, so callers cannot change the group's list. Sorting the copy in
            // getStatusArraySortedByName leaves the group order intact.
            Status[] result = new Status[statusList.size()];
            statusList.toArray(result);
            return result;
        }
    }
    
    
    /**
     * Gets an array of the statuses sorted by name.
     * 
     * @return The array of statuses sorted by name.
     */
    public Status[] getStatusArraySortedByName() {
        Status[] statuses = this.getStatusArray();
        Arrays.sort(statuses, new Persistent.NameComparator());
        return statuses;
    }
    
    /**
     * Returns the life-cycle-model that uses and/or has as a child this
     * status-group
     * 
     * @return the relevant life-cycle-model
     */
    public LifeCycleModel getLifeCycleModel() {
        try {
            // Queried on every call. The model is not cached.
            return LifeCycleModelFactory.getInstance().restoreForStatusGroup(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#delete()
     */
    @Override
    public void delete() {
        Status[] statusArray = this.getStatusArray();
        for (Status status : statusArray) {
            // Deletes only the statuses whose group equals this one, before deleting the group
            // itself.
            if (this.equals(status.getStatusGroup())) {
                status.delete();
            }
        }
        
        super.delete();
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#store()
     */
    @Override
    public void store() {
        // The group is stored first, then its statuses. Only new or locked statuses are stored
        // here; changes to an existing unlocked status are not saved by this method.
        super.store();
        
        Status[] statusList = this.getStatusArray();
        for (Status status : statusList) {
            if (status.isNew() || status.isLocked()) {
                status.store();
            }
        }
    }
}
