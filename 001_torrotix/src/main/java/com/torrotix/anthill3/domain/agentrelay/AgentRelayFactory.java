package com.torrotix.anthill3.domain.agentrelay;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

///////////////////////////////////////////////////////////////////////////////
/**
 * Factory for AgentRelay objects.
 */
public class AgentRelayFactory extends Factory {
    /**
     * Created once when the class loads; the private constructor keeps it the only instance.
     */
    private static AgentRelayFactory instance;

    static {
        instance = new AgentRelayFactory();
    }

    /**
     * @return the instance
     */
    public static AgentRelayFactory getInstance() {
        return instance;
    }

    /**
     * Constructor.
     */
    private AgentRelayFactory() {
    }

    /**
     * @param id
     *            ID of the AgentRelay to restore
     * @return the agentRelay
     * @throws PersistenceException
     *             problem during restore
     */
    public AgentRelay restore(Long id) throws PersistenceException {
        // Needs a current UnitOfWork; the restore goes through it.
        UnitOfWork uow = UnitOfWork.getCurrent();

        return uow.restore(AgentRelay.class, id);
    }


    /**
     * @return array (possibly zero length) of
     *         all AgentRelays sorted by name
     * @throws PersistenceException 
     */
    public AgentRelay[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(AgentRelay.class);
        // restoreAll yields Persistent[], which cannot be cast to AgentRelay[]. Copying into a
        // typed array checks each element's type instead.
        AgentRelay[] result = new AgentRelay[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Sorts in place by name, the same order the active and inactive lookups use.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * @return array (possibly zero length) of
     *         all active AgentRelays, sorted by name
     * @throws PersistenceException if restorel fails
     */
    public AgentRelay[] restoreAllActive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The cast holds only if the delegate returns an AgentRelay[]. The named delegate query
        // decides which relays count as active.
        AgentRelay[] result = (AgentRelay[]) scope
                    .executeDelegate(
                        new GenericDelegate(
                            AgentRelay.class,
                            "restoreAllActive"));

        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * @return array (possibly zero length) of
     *         all inactive AgentRelays, sorted by name
     * @throws PersistenceException if restorel fails
     */
    public AgentRelay[] restoreAllInactive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The same as restoreAllActive, but it uses the restoreAllInactive delegate query.
        AgentRelay[] result = (AgentRelay[]) scope
                    .executeDelegate(
                        new GenericDelegate(
                            AgentRelay.class,
                            "restoreAllInactive"));

        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * @param agentRelayId  Agent Relay ID to search for
     * @return the relay, or null if not found
     * @throws PersistenceException in the event of error
     */
    public AgentRelay restoreForAgentRelayId(String agentRelayId) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Per the contract above, this gives null when no relay has this ID.
        return (AgentRelay) scope
                .executeDelegate(
                    new GenericDelegate(
                        AgentRelay.class,
                        "restoreForAgentRelayId",
                        new Class[] {String.class},
                        agentRelayId));
    }

}
