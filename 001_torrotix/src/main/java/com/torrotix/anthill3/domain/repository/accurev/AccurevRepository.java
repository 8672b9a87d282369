/*
 * Describes one Accurev repository configuration: command path, depot and the stream-pooling
 * settings. Its setters mark the object dirty only on real changes. It applies the Accurev label
 * rules in sanitizeLabel and lists the pooled-stream lockable resources held by
 * AccurevRepositoryStreamPoolManager. After each store or delete it broadcasts a distributed event
 * carrying the repository id. AccurevRepositoryStoredEventListener and
 * AccurevRepositoryDeletedEventListener receive those events and tell the pool manager to update
 * or delete that repository's resources.
 */
package com.torrotix.anthill3.domain.repository.accurev;

import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryException;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

@XMLSerializableElement(name="accurev-repository-config")
public class AccurevRepository
        extends Repository
        implements LifecycleStoreRestore, LifecycleDelete {

////////////////////////////////////////////////////////////////////////////////
//  Constants
////////////////////////////////////////////////////////////////////////////////
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(AccurevRepository.class);
    
    /**
     * These values travel in the distributedEventType field, and each of the two listeners filters
     * on one of them, so changing a value here changes which listener reacts.
     */
    public static final String DISTRIBUTED_EVENT_TYPE_STORED = "AccurevRepoStored";
    public static final String DISTRIBUTED_EVENT_TYPE_DELETED = "AccurevRepoDeleted";
    @Deprecated
    public static final String LOCKABLE_RESOURCE_NAME_PREFIX = "anthill-accurev-stream-";

////////////////////////////////////////////////////////////////////////////////
//  Instance data
////////////////////////////////////////////////////////////////////////////////    
    @XMLBasicElement(name="command-path")
    protected String commandPath;
    
    @XMLBasicElement(name="depot")
    protected String depot;
    
    @XMLBasicElement(name="pool-streams")
    protected boolean poolStreams = false;
    
    /**
     * Stays 0 until setMaxNumberInPool is given a non-zero value.
     */
    @XMLBasicElement(name="max-number-in-pool")
    protected int maxNumInPool;

////////////////////////////////////////////////////////////////////////////////
//  XML init
////////////////////////////////////////////////////////////////////////////////
    /**
     * Constructor
     */
    public AccurevRepository() {
        super();
    }

////////////////////////////////////////////////////////////////////////////////
//  Constructors
////////////////////////////////////////////////////////////////////////////////    
    /**
     * 
     * @param isNew - Determines if this is a new, persistent object.
     */
    protected AccurevRepository(boolean isNew) {
        super(isNew);
    }
    
////////////////////////////////////////////////////////////////////////////////
//  Abstract method implementations
////////////////////////////////////////////////////////////////////////////////
    /**
     * @see com.torrotix.anthill3.domain.repository.Repository#getUserEmail(
     *          java.lang.String)
     */
    public String getUserEmail(String user) 
    throws RepositoryException {
        // Always returns null; no user address lookup is made for Accurev.
        String result = null;
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.repository.Repository#sanitizeLabel(java.lang.String)
     */
    public String sanitizeLabel(String label) {
        // A null label returns null, and an empty label is returned as it is.
        String result = null;
        
        if (label != null) {
            result = label;
            
            if (label.length() >= 1) {
                char c = label.charAt(0);
                
                // First char can't be number or .
                if (Character.isDigit(c) || c == '.') {
                    // The first character is replaced rather than prefixed, so the label keeps its
                    // length. For example, "1.0/rc" becomes "_.0/rc" here and then "_.0_rc" after
                    // the replacements below.
                    result = "_";
                    if (label.length() > 1) {
                        result += label.substring(1);
                    }
                }
                
                // Every $, *, double quote, backslash and slash anywhere in the label is turned
                // into an underscore.
                result = result
                    .replace('$', '_')
                    .replace('*', '_')
                    .replace('\"', '_') 
                    .replace('\\', '_') 
                    .replace('/', '_');
            }
        }
        
        return result;
    }
    
////////////////////////////////////////////////////////////////////////////////
//  Type name methods
////////////////////////////////////////////////////////////////////////////////
    /**
     * @see com.torrotix.anthill3.domain.repository.Repository#getTypeName()
     */
    public String getTypeName() {
        return "Accurev";
    }

////////////////////////////////////////////////////////////////////////////////
//  Setters/Getters
////////////////////////////////////////////////////////////////////////////////
    public String getCommandPath() {
        return commandPath;
    }
    
    
    public void setCommandPath(String commandPath) {
        if (!ObjectUtil.isEqual(commandPath, this.commandPath)) {
            this.commandPath = commandPath;
            setDirty();
        }
    }

    
    public String getDepot() {
        return depot;
    }
    
    
    public void setDepot(String depot) {
        if (!ObjectUtil.isEqual(this.depot, depot)) {
            this.depot = depot;
            setDirty();
        }
    }

    public boolean isPoolingStreams() {
        return poolStreams;
    }

    /**
     * As with the other setters, calling this again with the current value does not call setDirty.
     */
    public void setPoolingStreams(boolean pool) {

        if (this.poolStreams != pool) {
            this.poolStreams = pool;
            setDirty();
        }
    }

    public int getMaxNumberInPool() {
        return this.maxNumInPool;
    }

    public void setMaxNumberInPool(int number) throws PersistenceException {
        // Values above 999 are rejected with IllegalArgumentException before any state changes.
        if (number > 999) {
            throw new IllegalArgumentException("Maximum number of workspaces and streams allowed is 999");
        }
        // if the user deletes the value, the number will be zero
        if (number != 0 && this.maxNumInPool != number) {
            this.maxNumInPool = number;
            setDirty();
        }
    }

    /**
     * For a new repository no lookup is made and an empty array is returned. Otherwise the pool
     * manager's resources for this id are sorted by name before being returned as an array.
     */
    public LockableResource[] getLockableResourcesForPooledStreams() throws PersistenceException {
        List<LockableResource> accurevResources = new ArrayList<LockableResource>();
        if (!isNew()) {
            accurevResources = AccurevRepositoryStreamPoolManager.getInstance().restoreForRepository(this.getId());
        }
        Collections.sort(accurevResources, new Persistent.NameComparator());
        return accurevResources.toArray(new LockableResource[0]);
    }
    
////////////////////////////////////////////////////////////////////////////////
//  Instance methods
////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
    // Only the id, name, description, command path and pooling settings are included; the depot is
    // left out.
    return "AccurevRepository [id: " + getId() + 
            ", name: " + getName() +
            ", description: " + getDescription() + 
            ", commandPath: " + this.commandPath + 
            ", poolStreams: " + this.poolStreams + 
            ", maxNumInPool: " + this.maxNumInPool +
            "]";
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postRestore()
     */
    public void postRestore() {
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postStore()
     */
    @SuppressWarnings("unchecked")
    public void postStore() {
        // The event is a JSON object with event_type_name "DistributedEvent", the stored event
        // type, and repoId. The listeners match on the first two fields and read repoId.
        try {
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", DISTRIBUTED_EVENT_TYPE_STORED);
            json.put("repoId", getId());
             
            Event event = new Event(json);
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        } catch (Exception e) {
            log.error("Unable to send event for Accurev Repository change.");
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#preStore()
     */
    public void preStore() {
        
    }

    /**
     * Works like postStore but sends the deleted event type, so the receiving listener deletes the
     * pooled-stream resources for this repository id.
     */
    public void postDelete() {
        try {
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", DISTRIBUTED_EVENT_TYPE_DELETED);
            json.put("repoId", getId());

            Event event = new Event(json);
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        } catch (Exception e) {
            log.error("Unable to send event for Accurev Repository deletion.");
        }
    }

    public void preDelete() {
        
    }
}
