/*
 * A singleton gateway that loads Agent records and related data inside the current UnitOfWork and
 * broadcasts stored and deleted notifications to registered listeners. Most lookups build a
 * delegate naming an Agent method with its parameter types and arguments, hand it to
 * UnitOfWork.getCurrent().executeDelegate, and cast the result. Every restore call therefore needs
 * a current unit of work. restoreAll and the restoreAll... query methods sort their arrays by name
 * before returning. Listener registration and event firing share one PersistentFactoryEventSupport
 * owned by the instance.
 */
package com.torrotix.anthill3.domain.agent;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.persistence.collections.PersistentHashMap;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class AgentFactory extends Factory implements PersistentFactoryEventSource {

    private static final Logger log = Logger.getLogger(AgentFactory.class);
    
    /**
     * The instance is created eagerly when the class loads. The constructor is protected, so
     * outside callers go through getInstance.
     */
    private static final AgentFactory instance = new AgentFactory();

    public static AgentFactory getInstance() {
        return instance;
    }

    /**
     * Built with this factory as the event source and holds the registered listeners.
     */
    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);

    protected AgentFactory() {
    }

    public Agent restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Agent result = scope.restore(Agent.class, id);
        return result;
    }

    /**
     * Uses a dedicated delegate class that carries the ServiceEndpoint instead of a
     * GenericDelegate. The unit of work's result is cast to Agent.
     */
    public Agent restoreByEndpoint(ServiceEndpoint endpoint)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        RestoreForEndpointDelegate delegate = new RestoreForEndpointDelegate(endpoint);

        Agent result = (Agent) scope.executeDelegate(delegate);
        return result;
    }

    public Agent restoreForName(String name)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Agent.class, name);

        return (Agent) scope.executeDelegate(delegate);
    }
    
    public Agent restoreByEndpointId(String endpointId)
            throws PersistenceException {
        // The Class array must match the arguments in count and order, here one String.
        Delegate delegate = new GenericDelegate(Agent.class, "restoreByEndpointId",
                new Class[] { String.class }, endpointId);

        return (Agent) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    public Agent[] restoreByProperty(String name, String value)
            throws PersistenceException {
        // The arguments are passed as name then value, matching the two String parameter types.
        // Unlike the restoreAll family, the result is returned unsorted.
        Delegate delegate = new GenericDelegate(Agent.class, "restoreByProperty",
                new Class[] { String.class, String.class }, name, value);

        return (Agent[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    public Agent[] restoreAll()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The unit of work returns Persistent[], which cannot be cast to Agent[].
        Persistent[] temp = scope.restoreAll(Agent.class);

        // copy into a typed agent array
        Agent[] result = new Agent[temp.length];
        // Copies the elements into a typed array. System.arraycopy throws ArrayStoreException if
        // any element is not an Agent.
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Sorts the array in place by name, so callers receive agents in name order.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public Agent[] restoreAllConfigured()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // An empty Class array names a method with no parameters.
        Delegate delegate = new GenericDelegate(Agent.class, "restoreAllConfigured",
                new Class[] {});

        Agent[] result = (Agent[]) scope.executeDelegate(delegate);

        // Sorts the array returned by the delegate in place before handing it back.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    public Agent[] restoreAllNotIgnored()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Delegate delegate = new GenericDelegate(Agent.class, "restoreAllNotIgnored",
                new Class[] {});

        Agent[] result = (Agent[]) scope.executeDelegate(delegate);

        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public Agent[] restoreAllWhereNameHostDescLike(String query)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The single query string is forwarded unchanged to the Agent method of the same name.
        // Matches are sorted by name afterwards.
        Delegate delegate = new GenericDelegate(Agent.class, "restoreAllWhereNameHostDescLike",
                new Class[] { String.class }, query);

        Agent[] result = (Agent[]) scope.executeDelegate(delegate);

        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * Fetches all currently available agents whose name,
     * host, or description fields match the given query.
     *
     * @param query The query string which is to be matched.
     * @return an array of agent objects, sorted by name
     * @throws PersistenceException
     */
    public Agent[] restoreAllAvailableWhereNameHostDescLike(String query)
                throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Delegate delegate = new GenericDelegate(Agent.class, "restoreAllAvailableWhereNameHostDescLike",
                new Class[] { String.class }, query);

        Agent[] result = (Agent[]) scope.executeDelegate(delegate);

        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    public String[] getProjectNamesForAgent(Agent agent) throws PersistenceException {
        // Converts the agent to a Handle and delegates to the Handle overload.
        return getProjectNamesForAgent(Handle.valueOf(agent));
    }
    
    public String[] getProjectNamesForAgent(Handle agentHandle) throws PersistenceException {
        // Uses GenericNonPersistentDelegate rather than GenericDelegate. The result is cast to a
        // String array.
        Delegate delegate = new GenericNonPersistentDelegate(Agent.class, "getProjectNamesForAgent",
                new Class[] { Handle.class }, agentHandle);

        return (String[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    public String[] getWorkflowNamesForAgent(Agent agent) throws PersistenceException {
        return getWorkflowNamesForAgent(Handle.valueOf(agent));
    }
    
    public String[] getWorkflowNamesForAgent(Handle agentHandle) throws PersistenceException {
        Delegate delegate = new GenericNonPersistentDelegate(Agent.class, "getWorkflowNamesForAgent",
                new Class[] { Handle.class }, agentHandle);

        return (String[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    /**
     * Restores the property values for an agent. An agent without an id gets an empty map.
     * 
     * @param agent The agent whose property values are to be restored.
     * @return A map of all property values for the agent.
     * @throws PersistenceException
     */
    protected PersistentHashMap<String, AgentPropertyValue> restoreAllPropertiesForAgent(Agent agent)
            throws PersistenceException {
        PersistentHashMap<String, AgentPropertyValue> result;
        
        if (agent.getId() == null) {
            result = new PersistentHashMap<String, AgentPropertyValue>();
        }
        else {
            // Only agents that already have an id reach the unit of work.
            UnitOfWork scope = UnitOfWork.getCurrent();
    
            Delegate delegate = new GenericNonPersistentDelegate(Agent.class,
                    "restoreAllPropertiesForAgent", new Class[] { Agent.class }, agent);

            // Raw cast of the delegate result to the map type.
            result = (PersistentHashMap) scope.executeDelegate(delegate);
        }
        return result;
    }

    /**
     * Add an PersistentFactoryEventListener.
     * 
     * @param listener then listener to add
     */
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.addPersistentFactoryEventListener(listener);
    }

    /**
     * Remove an PersistentFactoryEventListener.
     * 
     * @param listener then listener to remove
     */
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }

    /**
     * @see PersistentFactoryEventSupport#firePersistentDeleted(Persistent)
     */
    public void firePersistentDeleted(Persistent persistent) {
        // The debug text is built only for Agent instances and only when debug logging is on.
        // Newlines in toString are replaced with commas so the entry stays on one log line.
        // Listeners are notified in every case.
        if (Agent.class.isInstance(persistent) && log.isDebugEnabled()) {
            String s = persistent.toString().replaceAll("\n", ","); //$NON-NLS-1$ //$NON-NLS-2$
            log.debug("Notifying AgentFactory PersistentFactoryListeners for deleted: " + s); //$NON-NLS-1$
        }
        eventSupport.firePersistentDeleted(persistent);
    }

    /**
     * @see PersistentFactoryEventSupport#firePersistentStored(Persistent)
     */
    public void firePersistentStored(Persistent persistent) {
        // Same logging rule as for deletions. The listeners are always notified through
        // eventSupport afterwards.
        if (Agent.class.isInstance(persistent) && log.isDebugEnabled()) {
            String s = persistent.toString().replaceAll("\n", ","); //$NON-NLS-1$ //$NON-NLS-2$
            log.debug("Notifying AgentFactory PersistentFactoryListeners for stored: " + s); //$NON-NLS-1$
        }
        eventSupport.firePersistentStored(persistent);
    }
}
