package com.torrotix.anthill3.domain.environmentgroup;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroupFactory;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;

import java.util.Arrays;

/**
 * Named entity that owns a lazily loaded set of server groups and, once stored for the first time
 * as a new object, a security resource of the type restored by id 13.
 */
public class EnvironmentGroup extends AbstractPersistent
implements LifecycleStoreRestore {
    static private final long serialVersionUID = 1448342022664013349L;

    private String name = null;
    private String description = null;
    
    protected PersistentSet serverGroupSet = null;
    
    private boolean isStored = false;
    
    /**
     * Constructor
     */
    public EnvironmentGroup() {
        super();
    }
    
    /**
     * Constructor
     * 
     * @param isNew if this is a new object
     */
    public EnvironmentGroup(boolean isNew) {
        super(isNew);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Setting the current name again does nothing, so no dirty mark and no resource store
        // happen.
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.setDirty();
            this.name = name;
            
            // Renames the matching security resource and stores it right away; if no resource
            // exists yet, nothing is renamed.
            updateResourceName();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Unlike setName, this marks the entity dirty even when the value is unchanged.
        setDirty();
        this.description = description;
    }
    
    /**
     * A null set means the members have not been loaded yet. Checking under the lock means
     * concurrent callers load it only once. PersistenceException is rethrown unchecked so the add,
     * remove and contains methods need no throws clause. The set is assigned only after the
     * restore returns, so a failed restore leaves it null and the next call loads it again.
     */
    protected synchronized void initServerGroupSet() {
        if (serverGroupSet == null) {
            try {
                ServerGroup[] result = 
                    ServerGroupFactory.getInstance().
                        restoreAllForEnvironmentGroup(this);
                serverGroupSet = new PersistentHashSet();
                serverGroupSet.addAll(Arrays.asList(result));
                serverGroupSet.fixate();
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    public synchronized boolean containsServerGroup(ServerGroup serverGroup) {
        initServerGroupSet();
        return serverGroupSet.contains(serverGroup);
    }

    public synchronized void addServerGroup(ServerGroup serverGroup) {
        initServerGroupSet();
        // Only a real change marks the entity dirty, so adding a group already present or removing
        // an absent one leaves it clean.
        if (serverGroupSet.add(serverGroup)) {
            setDirty();
        }
    }
    
    public synchronized void removeServerGroup(ServerGroup serverGroup) {
        initServerGroupSet();
        if (serverGroupSet.remove(serverGroup)) {
            setDirty();
        }
    }    

    public synchronized ServerGroup[] getServerGroupArray() {
        initServerGroupSet();
        // Each call returns a new array sorted by name, so changing it never changes the set.
        ServerGroup[] result = new ServerGroup[serverGroupSet.size()];
        serverGroupSet.toArray(result);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Deletion is refused while any active project refers to this group, for example "in use by
     * Projects - A, B". A failed lookup also refuses, so super.delete() runs only when the lookup
     * succeeds and returns no names.
     */
    public void delete() throws UnableToDeleteException {
        String[] projectNames;
        try {
            projectNames = EnvironmentGroupFactory.getInstance()
                .getActiveProjectNamesFor(this);
            if (projectNames.length > 0) {
                StringBuilder msg = new StringBuilder("in use by Projects - ");
                msg.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; i++) {
                    msg.append(", ").append(projectNames[i]);
                }
                throw new UnableToDeleteException(msg.toString());
            }
        } catch (PersistenceException e) {
            throw new UnableToDeleteException(e.getMessage(), e);
        }

        super.delete();
    }

    /**
     * Performs the operations needed before this obj is stored in persistence.
     */
    public void preStore() {
    }
    
    /**
     * Performs the operations needed after this obj is stored in persistence.
     */
    public void postStore() {
        // Drops the cached members after a store so the next access reloads them from persistence.
        serverGroupSet = null;
    }
    
    
    /**
     * Performs operations needed after this obj is restored in 
     * persistence.  
     */
    public void postRestore() {
    }
    
    /**
     * Stores the entity in persistence and, the first time a new entity is
     * stored, creates its security resource.
     */
    public void store() {
        // The entity is stored before its Handle is given to the new resource.
        super.store();
        
        // isStored makes sure each instance creates at most one resource, even if store() is
        // called again while isNew() is still true.
        if (!isStored && isNew()) {
            isStored = true;
            try {
                ResourceType rt = ResourceTypeFactory.getInstance()
                    .restore(ResourceType.TYPE_ENV_GROUP);
                Resource resource = new Resource(true, this.getName(), rt,
                        new Handle(this));
                resource.store();
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * Resource names MUST follow entity names
     */
    private void updateResourceName() {
        try {
            Resource resource = ResourceFactory.getInstance()
                .restoreForPersistent(this);
            if (resource != null) {
                resource.setName(this.name);
                resource.store();
            }
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
