/*
 * Keeps the server's in-memory view of every known agent's status (online, configured, ignored,
 * throughput, version) in one EndpointState held by an AtomicState, and answers endpoint queries
 * from a single snapshot of it. The constructor loads persisted agents, listens to the agent
 * factory so stored and deleted agents are added to or dropped from that state, starts the timeout
 * monitor and subscribes to heartbeats. Each heartbeat runs markAgentOnLine, which first persists
 * or revives the agent and syncs its variables and environment outside any state update, then
 * marks it online inside an update. Status-change notifications are queued with
 * AtomicState.addPostUpdateAction instead of being sent inside newVersion. Endpoint lists are
 * shuffled, then sorted by descending throughput, so equal agents are picked in random order.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.agent.manager.services.heartbeat.HeartbeatEvent;
import com.torrotix.anthill3.agent.manager.services.heartbeat.HeartbeatListener;
import com.torrotix.anthill3.agent.manager.services.heartbeat.ServerHeartbeatService;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agent.AgentLicenseException;
import com.torrotix.anthill3.domain.agent.AgentPropertyValue;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEvent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.main.AnthillVersion;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.license.LicenseService;
import com.torrotix.commons.util.atomicstate.AtomicState;
import com.torrotix.commons.util.atomicstate.PostUpdateAction;
import com.torrotix.commons.util.atomicstate.StateUpdate;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.environment.EnvironmentServiceClient;
import com.torrotix.devilfish.services.environment.EnvironmentServiceClientFactory;
import com.torrotix.devilfish.services.jms.JmsServiceEndpoint;
import com.torrotix.devilfish.services.jms.ReplyTimeoutException;
import com.torrotix.devilfish.services.ping.PingServiceClientFactory;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;
import com.torrotix.devilfish.services.var.Variable;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Server-side AgentManager: the private constructor does all the wiring, so an instance only
 * exists once the registry, heartbeat service and agent factory are available.
 */
public class AgentManagerServer extends AgentManager {
    private static final Logger log = Logger.getLogger(AgentManagerServer.class);

    /*---------------------------
      Static Class Attributes
     ---------------------------*/
    private static PersistentFactoryEventListener factoryEventListener = null;

    /*--------------------------
      Instance Attributes
    --------------------------*/
    private final AtomicState<EndpointState> endpointState;
    /**
     * Copy-on-write so sendAgentStatusChangeEvent can iterate while other threads add or remove
     * listeners without locking.
     */
    private final List<AgentStatusChangeListener> listeners;
    /**
     * Registered with the ServerHeartbeatService in the constructor; it is the entry point that
     * turns heartbeats into online status.
     */
    private final HeartbeatListener heartbeatListener;
    /**
     * Built at the end of the constructor and used only by ping.
     */
    private final AgentCompatUtil compatUtil;

    /**
     * Reverse of the ThroughputComparator order, so after sortAgentStatuses the highest-throughput
     * statuses come first.
     */
    private Comparator<AgentStatus> agentStatusComparator;

    /**
     * Set in the constructor; getTimeoutMonitor creates one if this is still null, but the
     * heartbeat listener reads the field directly.
     */
    private AgentTimeoutMonitor timeoutMonitor = null;

    /**
     * Resolved lazily from the service registry by getVarServiceClientFactory, or injected with
     * setVarServiceClientFactory; only newVarServiceClient goes through it.
     */
    private VarServiceClientFactory varServiceClientFactory;

    /**
     * Registered with the EventService in the constructor and removed again in shutdown.
     */
    private EventListener agentEventListener;

    /*--------------------------
      Constructors
    --------------------------*/
    private AgentManagerServer() {
        // Every change replaces the whole EndpointState through an update, so readers holding an
        // older snapshot see a consistent view.
        this.endpointState = new AtomicState<EndpointState>(new EndpointState());
        this.listeners = new CopyOnWriteArrayList<AgentStatusChangeListener>();
        this.heartbeatListener = new HeartbeatListenerImpl();
        this.agentStatusComparator = Collections.reverseOrder(new ThroughputComparator());
        this.timeoutMonitor = null;
        this.agentEventListener = null;

        ServiceRegistry serviceRegistry = ServiceRegistry.getInstance();

        try {
            AgentFactory factory = AgentFactory.getInstance();

            agentEventListener = new AgentLastOnlineUpdaterEventListener();
            // Registered before the agents are loaded, so agent events raised from here on reach
            // it.
            getEventService().registerEventListener(agentEventListener);

            UnitOfWork uow = UnitOfWork.getCurrent();

            // The restore is committed before the loop so the statuses below are built from a
            // committed set of agents.
            Agent[] agentArray = factory.restoreAll();
            uow.commit();

            // Each agent gets a status through addAgent and is then evicted from the unit of work;
            // the status, not the session, holds what the manager needs.
            for (int i = 0; i < agentArray.length; i++) {
                addAgent(agentArray[i]);
                uow.evict(agentArray[i]);
            }

            // Started only after every persisted agent has a status, so the monitor sees the full
            // set from its first run.
            timeoutMonitor = new AgentTimeoutMonitor(this);
            timeoutMonitor.startDaemons();

            // Keeps the in-memory state in step with persistence: a stored agent is passed to
            // addAgent, which creates its status or refreshes an existing one, and a deleted agent
            // is passed to removeAgent.
            factoryEventListener = new PersistentFactoryEventListener() {

                @Override
                public void persistentStored(PersistentFactoryEvent event) throws Exception {
                    Persistent persistent = event.getPersistent();

                    // isAssignableFrom lets Agent subclasses through; any other persistent type
                    // the factory reports is ignored.
                    if (Agent.class.isAssignableFrom(persistent.getClass())) {
                        Agent agent = (Agent) persistent;
                        addAgent(agent);
                    }
                }

                @Override
                public void persistentDeleted(PersistentFactoryEvent event) throws Exception {
                    Persistent persistent = event.getPersistent();

                    if (Agent.class.isAssignableFrom(persistent.getClass())) {
                        Agent agent = (Agent) persistent;
                        removeAgent(agent);
                    }
                }
            };

            // Registered after the initial load, so that load does not run through this listener
            // as well.
            factory.addPersistentFactoryEventListener(factoryEventListener);

            // A missing registry or heartbeat service makes the constructor fail with a
            // RuntimeException, so no instance is returned that cannot hear heartbeats.
            if (serviceRegistry != null) {
                ServerHeartbeatService heartbeatService = (ServerHeartbeatService) serviceRegistry.getService("ServerHeartbeatService");
                if (heartbeatService != null) {
                    heartbeatService.addListener(heartbeatListener);
                }
                else {
                    throw new RuntimeException("Could not get the Heartbeat Service");
                }
            }
            else {
                throw new RuntimeException("Service Registry is null!");
            }
        }
        catch (PersistenceException e) {
            // The constructor cannot declare the checked PersistenceException, so it is wrapped
            // unchecked.
            throw new PersistenceRuntimeException(e);
        }

        // The compat utility receives this manager and the ping and variable client factories from
        // the registry; it is the only collaborator ping delegates to.
        compatUtil = new AgentCompatUtil(
            (PingServiceClientFactory) getServiceRegistry().getService("PingServiceClientFactory"),
            (VarServiceClientFactory) getServiceRegistry().getService("VarServiceClientFactory"),
            this,
            AnthillVersion.getInstance());

        UnitOfWork.getCurrent();
    }

    /**
     * @see AgentManager#shutdown()
     */
    @Override
    public synchronized void shutdown() {
        // Runs in a fixed order: stop factory events, stop the timeout monitor (after which
        // isShutdown is true and heartbeats are ignored), drop the event listener, then stamp
        // online times while the online list is still known.
        if (AgentManagerServer.factoryEventListener != null) {
            AgentFactory.getInstance().removePersistentFactoryEventListener(
                    AgentManagerServer.factoryEventListener);
        }

        // shutdown timeout monitor
        getTimeoutMonitor().shutdown();

        // remove event listener
        getEventService().removeEventListener(agentEventListener);

        // update online times for agents that are online
        updateAgentOnlineTimes();

        // Wakes any thread waiting on this object's monitor; shutdown is synchronized, so the lock
        // is held as required.
        notifyAll();
    }

    /**
     * @see AgentManager#isShutdown()
     */
    @Override
    public boolean isShutdown() {
        // Shutdown state lives in the timeout monitor, not in this class, so a replacement monitor
        // from setTimeoutMonitor changes what this reports.
        return getTimeoutMonitor().isShuttingDown();
    }

    /**
     * @see AgentManager#waitForShutdown()
     */
    @Override
    public void waitForShutdown() throws InterruptedException {
        // Blocks until the timeout monitor reports it has finished shutting down.
        getTimeoutMonitor().waitForShutdown();
        log.debug("Shutdown complete");
    }

    /**
     *
     * @see AgentManager#getEndpointArray()
     */
    @Override
    public ServiceEndpoint[] getEndpointArray() {
        // Reads the current snapshot; this overload neither filters nor sorts.
        return endpointState.get().getEndpointArray();
    }

    /**
     *
     * @see AgentManager#getEndpointArray(EndpointFilter)
     */
    @Override
    public ServiceEndpoint[] getEndpointArray(EndpointFilter filter) {
        // Each pair of filter flags admits a status only when the flag for its own state is set.
        // Example: with includeOnline set and includeOffline clear, an online status passes both
        // online checks, while an offline one fails (isOnline || includeOffline). With an include
        // environment, only that server group's endpoints are candidates, and those without a
        // known status are dropped.
        ServiceEndpoint[] endpointArray = null;
        List statusList = new ArrayList();
        List resultList = new ArrayList();

        // One snapshot is read and used for every lookup, so concurrent updates cannot mix two
        // versions into one result.
        EndpointState state = endpointState.get();

        if (filter.getIncludeEnvironment() != null) {
            endpointArray = filter.getIncludeEnvironment().getServerArray();
        }
        else {
            endpointArray = state.getEndpointArray();
        }

        for (ServiceEndpoint endpoint : endpointArray) {
            AgentStatus status = state.getAgentStatus(endpoint);

            if ((status != null)
                && (!status.isConfigured() || filter.isIncludeConfigured())
                && (status.isConfigured() || filter.isIncludeNotConfigured())
                && (!status.isIgnored() || filter.isIncludeIgnored())
                && (status.isOnline() || filter.isIncludeOffline())
                && (!status.isOnline() || filter.isIncludeOnline())) {
                statusList.add(status);
            }
        }

        // Shuffled and sorted before the endpoints are taken out, so callers picking the first
        // endpoint spread load across agents of equal throughput.
        sortAgentStatuses(statusList);
        addAgentStatusEndpoints(statusList, resultList);
        return (ServiceEndpoint[]) resultList.toArray(new ServiceEndpoint[0]);
    }

    /**
     * @see AgentManager#getConfiguredEndpointArray()
     */
    @Override
    public ServiceEndpoint[] getConfiguredEndpointArray() {
        return getConfiguredEndpointArray(null);
    }

    /**
     * @see AgentManager#getConfiguredEndpointArray(ServerGroup)
     */
    @Override
    public ServiceEndpoint[] getConfiguredEndpointArray(ServerGroup env) {
        // Without a server group every known endpoint is a candidate; the result holds configured,
        // non-ignored agents, online or not, highest throughput first.
        ServiceEndpoint[] endpointArray = null;
        List statusList = new ArrayList();
        List resultList = new ArrayList();

        EndpointState state = endpointState.get();
        if (env != null) {
            endpointArray = env.getServerArray();
        }
        else {
            endpointArray = state.getEndpointArray();
        }

        for (ServiceEndpoint endpoint : endpointArray) {
            AgentStatus status = state.getAgentStatus(endpoint);

            if ((status != null) && !status.isIgnored() && status.isConfigured()) {
                statusList.add(status);
            }
        }

        sortAgentStatuses(statusList);
        addAgentStatusEndpoints(statusList, resultList);
        ServiceEndpoint[] result = new ServiceEndpoint[resultList.size()];
        resultList.toArray(result);
        return result;

    }

    /**
     * @see AgentManager#getOnLineEndpointArray()
     */
    @Override
    public ServiceEndpoint[] getOnLineEndpointArray() {
        return getOnLineEndpointArray(null);
    }

    /**
     * @see AgentManager#getOnLineEndpointArray(ServerGroup)
     */
    @Override
    public ServiceEndpoint[] getOnLineEndpointArray(ServerGroup env) {
        // Like the configured list, but an agent must also be online and report an acceptable
        // version; this is the list used when choosing agents that can take work.
        ServiceEndpoint[] endpointArray = null;
        List statusList = new ArrayList();
        List resultList = new ArrayList();

        EndpointState state = endpointState.get();
        if (env != null) {
            endpointArray = env.getServerArray();
        }
        else {
            endpointArray = state.getEndpointArray();
        }

        for (ServiceEndpoint endpoint : endpointArray) {
            AgentStatus status = state.getAgentStatus(endpoint);

            if ((status != null) && !status.isIgnored() && status.isConfigured() &&
                status.isOnline() && status.isAcceptableVersion()) {
                statusList.add(status);
            }
        }

        sortAgentStatuses(statusList);
        addAgentStatusEndpoints(statusList, resultList);
        ServiceEndpoint[] result = new ServiceEndpoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * @see AgentManager#getOffLineEndpointArray(ServerGroup)
     */
    @Override
    public ServiceEndpoint[] getOffLineEndpointArray(ServerGroup env) {
        // Returns configured, non-ignored agents that are not online, in the order of the source
        // array; unlike the other lists it is neither shuffled nor sorted.
        ServiceEndpoint[] serverArray = null;
        List resultList = new ArrayList();

        EndpointState state = endpointState.get();

        if (env != null) {
            serverArray = env.getServerArray();
        }
        else {
            serverArray = state.getEndpointArray();
        }

        for (ServiceEndpoint endpoint : serverArray) {
            AgentStatus status = state.getAgentStatus(endpoint);

            if ((status != null) && !status.isIgnored() &&
                status.isConfigured() && !status.isOnline()) {
                resultList.add(endpoint);
            }
        }

        ServiceEndpoint[] result = new ServiceEndpoint[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * @see AgentManager#getAgentStatus(Agent)
     */
    @Override
    public AgentStatus getAgentStatus(Agent agent) {
        // Looks the agent up by its endpoint; the agent's other fields play no part.
        return getAgentStatus(agent.getEndpoint());
    }

    /**
     * @see AgentManager#getAgentStatus(ServiceEndpoint)
     */
    @Override
    public AgentStatus getAgentStatus(ServiceEndpoint endpoint) {
        return endpointState.get().getAgentStatus(endpoint);
    }

    @Override
    public AgentStatus getAgentStatus(String endpointId) {
        // Builds an endpoint from the id so the lookup goes through the endpoint-keyed state; a
        // status is found only if this endpoint equals the one it was stored under.
        JmsServiceEndpoint endpoint = new JmsServiceEndpoint(endpointId);
        return getAgentStatus(endpoint);
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#getAgentStatusMap()
     */
    @Override
    public Map<ServiceEndpoint, AgentStatus> getAgentStatusMap() {
        // Returns the map of the current snapshot; later updates replace the state rather than
        // this map.
        return endpointState.get().getEndpoint2status();
    }

    /**
     * Creates a status for a new endpoint or refreshes ignored, configured and throughput on an
     * existing one; online flag and version come through unchanged from the old status. Used for
     * the initial load and for every stored-agent event.
     */
    protected void addAgent(final Agent agent) {
        final ServiceEndpoint endpoint = agent.getEndpoint();
        log.debug("Updating agent status: " + endpoint);

        endpointState.update(new StateUpdate<EndpointState>() {
            @Override
            public EndpointState newVersion(EndpointState oldState) {
                // Each with... call returns the state the next step builds on; the value returned
                // at the end is what the update installs.
                EndpointState newState = oldState;

                AgentStatus status = newState.getAgentStatus(endpoint);
                if (status == null) {
                    status = new AgentStatus(endpoint);
                }

                status = status.withIgnored(agent.isIgnored());
                status = status.withConfigured(agent.isConfigured());
                status = status.withThroughput(agent.getThroughputMetric());

                newState = newState.withAgentStatus(endpoint, status);
                // A configured agent joins the configured set that
                // getCurrentNumberOfConfiguredAgents counts; an unconfigured one leaves it and is
                // also dropped from the version-mismatch set.
                if (agent.isConfigured()) {
                    newState = newState.withConfiguredEndpoint(endpoint);
                }
                else {
                    newState = newState.withoutConfiguredEndpoint(endpoint);
                    newState = newState.withoutVersionMismatchedAgent(endpoint);
                }

                return newState;
            }});

        log.debug("Agent status updated: " + endpoint);
    }

    /**
     * Drops the endpoint's status and set memberships through withoutAgent; no status-change event
     * is sent.
     */
    protected void removeAgent(final Agent agent) {
        final ServiceEndpoint endpoint = agent.getEndpoint();
        endpointState.update(new StateUpdate<EndpointState>() {
            @Override
            public EndpointState newVersion(EndpointState oldState) {
                return oldState.withoutAgent(endpoint);
            }});

        log.debug("Agent status removed: " + endpoint);
    }

    /**
     * Changes state only for an agent that is currently online; an endpoint already offline keeps
     * its status and raises no event.
     */
    protected void markAgentOffLine(final ServiceEndpoint endpoint) {
        endpointState.update(new StateUpdate<EndpointState>() {

            @Override
            public EndpointState newVersion(EndpointState oldState) {

                EndpointState newState = oldState;

                AgentStatus status = newState.getAgentStatus(endpoint);
                // The status before the change is kept so listeners receive both the old and the
                // new value.
                final AgentStatus oldStatus = status;
                if (status != null) {
                    if (status.isOnline()) {
                        status = status.withOnline(false);
                        newState = newState.withAgentStatus(endpoint, status);
                        try {
                            // getAgent can throw PersistenceException; then the status still goes
                            // offline, and only a warning is queued in place of the event.
                            Agent agent = status.getAgent();
                            if (agent != null) {
                                final AgentStatus finalStatus = status;
                                AtomicState.addPostUpdateAction(new PostUpdateAction() {
                                    public void execute() {
                                        sendAgentStatusChangeEvent(endpoint,
                                                                   oldStatus,
                                                                   finalStatus);
                                    }});
                            }
                        }
                        catch (PersistenceException pe) {
                            AtomicState.addPostUpdateAction(new PostUpdateAction() {
                                public void execute() {
                                    log.warn("Could not send status change event for agent: " + endpoint, pe);
                                }});
                        }
                    }
                }
                else {
                    // An unknown endpoint leaves the state as it was; the debug message is queued
                    // like the events.
                    AtomicState.addPostUpdateAction(new PostUpdateAction() {
                        public void execute() {
                            log.debug("markAgentOffLine() did not find status for endpoint: " + endpoint);
                        }});
                }

                return newState;
            }
        });
    }

    /**
     * Works in two phases: configureAgent and the variable sync touch persistence and the agent
     * outside the atomic update, then the update sets version, upgrade version and online flag.
     * Example, first heartbeat from an unknown endpoint: the snapshot has no status,
     * configureAgent creates and stores the agent, the variable check is skipped, and the update
     * sets the status online if addAgent has created one by then.
     */
    protected void markAgentOnLine(final ServiceEndpoint endpoint, final String name, String hostname, final String version,
        final int upgradeVersion, long agentStartupTime) throws PersistenceException, UnknownHostException {
        log.trace("markAgentOnLine() " + endpoint);

        // This snapshot is read only to decide whether the agent is known; the update below reads
        // its own current state.
        AgentStatus status = endpointState.get().getAgentStatus(endpoint);

        Agent agent = configureAgent(endpoint, status, name, hostname);

        // Variables are synced only for an agent that already had a status and reports an
        // acceptable version.
        if ((status != null) && AnthillVersion.getInstance().isAgentVersionAcceptable(version)) {
            checkForAgentVariableUpdate(agent, agentStartupTime);
        }

        endpointState.update(new StateUpdate<EndpointState>() {

            @Override
            public EndpointState newVersion(EndpointState oldState) throws Exception {
                EndpointState newState = oldState;
                AgentStatus status = newState.getAgentStatus(endpoint);
                final AgentStatus oldStatus = status;

                if (status != null) {
                    boolean sendStatusChange = false;

                    // An event is queued only on the offline-to-online change; repeated heartbeats
                    // from an online agent update the version silently.
                    if (!status.isOnline()) {
                        sendStatusChange = true;
                    }

                    status = status.withVersion(version);
                    status = status.withUpgradeVersion(upgradeVersion);
                    status = status.withOnline(true);
                    newState = newState.withAgentStatus(endpoint, status);

                    if (sendStatusChange) {
                        final AgentStatus finalStatus = status;
                        AtomicState.addPostUpdateAction(new PostUpdateAction() {
                            public void execute() {
                                sendAgentStatusChangeEvent(endpoint, oldStatus, finalStatus);
                            }});
                    }

                    // An agent leaves the mismatch set only when its version is acceptable and
                    // upgradeVersion is exactly 1. Otherwise a configured, non-ignored agent is
                    // added; an ignored or unconfigured one is neither added nor removed. Example:
                    // acceptable version with upgradeVersion 0 puts a configured agent in the set.
                    if (AnthillVersion.getInstance().isAgentVersionAcceptable(version)
                            && 1 == upgradeVersion) {
                        newState = newState.withoutVersionMismatchedAgent(endpoint);
                    }
                    else if (status.isConfigured() && !status.isIgnored()) {
                        newState = newState.withVersionMismatchedAgent(endpoint, status);
                    }

                    log.debug("markAgentOnLine() - endpoint " + endpoint.getEndpointId() + ", " + status);
                }
                else {
                    AtomicState.addPostUpdateAction(new PostUpdateAction() {
                        public void execute() {
                            log.debug("markAgentOnLine() did not find status for endpoint: " + endpoint);
                        }});
                }

                return newState;
            }
        });
    }

    /**
     * Returns the agent for an endpoint. With no status it revives a deleted agent found for the
     * endpoint or creates a new one, then stores it; with a status it loads the agent from it and
     * persists a changed hostname.
     */
    private Agent configureAgent(ServiceEndpoint endpoint, AgentStatus status, String name, String hostname)
            throws PersistenceException {
        Agent agent;
        // If the status is not found then we need to grab the agent
        if (status == null) {
            UnitOfWork uow = UnitOfWork.getCurrent();
            String endpointId = endpoint.getEndpointId();

            agent = AgentFactory.getInstance().restoreByEndpoint(endpoint);

            // revive a previously deleted agent, otherwise create a new one
            if (agent != null) {
                // Any stale status for the revived agent is cleared before it is brought back and
                // stored again.
                removeAgent(agent);
                agent.setEndpoint(endpoint);
                agent.setHostname(hostname);
                agent.revive();
                log.debug("Found and revived deleted agent with id " + endpointId);

            }
            else {

                agent = new Agent();
                // A new agent starts not ignored and not configured; setConfigured may raise
                // AgentLicenseException, which is only logged, and the agent is stored anyway.
                agent.setIgnored(false);

                try {
                    agent.setConfigured(false);
                }
                catch (AgentLicenseException e) {
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn(e.toString());
                    }
                }

                agent.setEndpoint(endpoint);
                agent.setName(name);
                agent.setHostname(hostname);
            }

            try {
                AgentFactory factory = AgentFactory.getInstance();
                // Stored and committed before factory listeners are told, so they see a saved
                // agent; the evict keeps it from lingering in the current unit of work.
                agent.store();
                uow.commit();
                uow.evict(agent);
                // Announces the agent to factory listeners, among them the one registered in the
                // constructor that calls addAgent.
                factory.firePersistentStored(agent);
            }
            catch (PersistenceException pe) {
                log.error("Could not save Agent: " + agent.getEndpoint());
                // Logged with the endpoint, then rethrown so the heartbeat handler reports the
                // failure.
                throw pe;
            }
        }
        else {

            agent = status.getAgent();

            // A hostname change is written at once in its own commit; an unchanged hostname causes
            // no write.
            if (!StringUtils.equals(agent.getHostname(), hostname)) {
                agent.setHostname(hostname);
                agent.store();
                UnitOfWork uow = UnitOfWork.getCurrent();
                uow.commit();
                uow.evict(agent);
            }

            /*
             * Update the agent name in the environment so local operations that
             * refer to the agent.name var will have its value.
             */
            if (agent.getName() == null ? name != null : !agent.getName().equals(name)) {
                try {
                    VarServiceClient vsclient = newVarServiceClient(endpoint);
                    vsclient.setVarValue("locked/agent.name", agent.getName());
                    vsclient.persist();
                }
                catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                catch (InternalServiceException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return agent;
    }

    /**
     * Syncs only when no startup time is recorded or the reported one is more than 1000 ms later.
     * Example: stored 10000, reported 10800 gives 11000 < 10800, false, so nothing runs; reported
     * 11500 syncs. Both branches commit, which saves the new startup time, and the environment is
     * then pushed to the agent.
     */
    protected void checkForAgentVariableUpdate(Agent agent, long agentStartupTime) throws PersistenceException {
        if (agent.getLastStartupTime() == null || agent.getLastStartupTime() + 1000 < agentStartupTime) {
            agent.setLastStartupTime(agentStartupTime);

            String[] propertyNames = agent.getPropertyNames();
            // An agent with no properties yet gets a full load; otherwise the incremental update
            // is used.
            if (propertyNames == null || propertyNames.length == 0) {
                loadAgentVariables(agent);
            }
            else {
                updateFromAgentVariables(agent);
                UnitOfWork uow = UnitOfWork.getCurrent();
                uow.commit();
                uow.evict(agent);
            }

            updateAgentEnvironment(agent);
        }
    }

    /**
     * Rebuilds the agent's properties from the variables it reports. Values not set by the server
     * are cleared first, then every variable is stored; names outside the anthill3/, env/, locked/
     * and sys/ prefixes are marked server-set and removed from the agent afterwards. Example:
     * env/PATH stays agent-owned, while foo becomes server-set and is deleted on the agent.
     */
    protected void loadAgentVariables(Agent agent) throws PersistenceException {
        VarServiceClientFactory clientFactory = (VarServiceClientFactory) ServiceRegistry.getInstance().getService(
            "VarServiceClientFactory");
        VarServiceClient client = clientFactory.newVarServiceClient(agent.getEndpoint());
        List<String> varNamesToRemove = new ArrayList<String>();
        try {
            Variable[] agentVars = client.list();

            // clear all the property values that are not server set
            for (String ahPropName : agent.getAnthillPropertyArray()) {
                AgentPropertyValue value = agent.getPropertyValue(ahPropName);
                if (!value.isServerOverride()) {
                    agent.removePropertyValue(ahPropName);
                }
            }

            for (String envPropName : agent.getEnvironmentArray()) {
                AgentPropertyValue value = agent.getPropertyValue(envPropName);
                if (!value.isServerOverride()) {
                    agent.removePropertyValue(envPropName);
                }
            }

            for (String sysPropName : agent.getSystemPropertyArray()) {
                AgentPropertyValue value = agent.getPropertyValue(sysPropName);
                if (!value.isServerOverride()) {
                    agent.removePropertyValue(sysPropName);
                }
            }

            // Update the value of the agent
            for (Variable agentVar : agentVars) {
                String varName = agentVar.getName();
                String varValue = agentVar.getValue();

                boolean secure = CryptStringUtil.isEncrypted(varValue);

                boolean serverSet = false;
                // Make sure property is valid.
                if (agentVar.getName().startsWith("anthill3/")
                    || agentVar.getName().startsWith("env/")
                    || agentVar.getName().startsWith("locked/")
                    || agentVar.getName().startsWith("sys/")) {
                    // no op
                }
                else {
                    varNamesToRemove.add(agentVar.getName());
                    serverSet = true;
                }
                agent.setPropertyValue(varName, varValue, secure, serverSet);
            }
        }
        catch (Exception e) {
            log.error("Error retrieving agent properties from agent " + agent.getName(), e);
        }

        // The commit runs even if listing failed, so cleared values and the new startup time are
        // saved either way.
        UnitOfWork uow = UnitOfWork.getCurrent();
        uow.commit();
        uow.evict(agent);

        try {
            for (String varNameToRemove : varNamesToRemove) {
                client.removeVar(varNameToRemove);
            }

            // persist is called only when something was removed, saving a round trip on the usual
            // path.
            if (varNamesToRemove.size() > 0) {
                client.persist();
            }
        }
        catch (Exception e) {
            log.error("Error removing agent properties from agent " + agent.getName(), e);
        }
    }

    /**
     * Incremental sync: server-overridden properties are left alone, other reported variables are
     * written, and afterwards any property the agent no longer reports is removed unless
     * overridden. Unlike the full load, unprefixed variables are marked server-set but not deleted
     * on the agent. No commit happens here; the caller commits.
     */
    @Override
    protected void updateFromAgentVariables(Agent agent) {

        VarServiceClientFactory clientFactory = (VarServiceClientFactory) ServiceRegistry.getInstance().getService(
            "VarServiceClientFactory");
        VarServiceClient client = clientFactory.newVarServiceClient(agent.getEndpoint());
        String agentName = agent.getName();
        Set keepSet = new HashSet();

        try {
            Variable[] agentVars = client.list();
            for (Variable agentVar : agentVars) {
                String name = agentVar.getName();
                String value = agentVar.getValue();

                // Recorded before the override check, so overridden names count as reported and
                // survive the removal pass.
                keepSet.add(name);

                // do not touch properties that are server overridden
                AgentPropertyValue existingProperty = agent.getPropertyValue(name);

                if ((existingProperty != null) && existingProperty.isServerOverride()) {
                    log.debug("Skipping agent '" + agentName + "' property '" + name + "', set as server overridden.");
                    continue;
                }

                log.debug("Setting agent '" + agentName + "' property '" + name + "' to " + value);
                boolean secure = CryptStringUtil.isEncrypted(value);
                boolean serverSet = false;

                // Make sure property is valid.
                if (agentVar.getName().startsWith("anthill3/")
                    || agentVar.getName().startsWith("env/")
                    || agentVar.getName().startsWith("locked/")
                    || agentVar.getName().startsWith("sys/")) {
                    // no op
                }
                else {
                    serverSet = true;
                }
                agent.setPropertyValue(name, value, secure, serverSet);
            }
        }
        catch (Exception e) {
            log.error("Error retrieving agent properties from agent " + agentName, e);
            // If listing fails, the method returns before the removal pass, so nothing is deleted
            // on incomplete data.
            return;
        }

        for (String name : agent.getPropertyNames()) {
            if (keepSet.contains(name) == false) {
                final AgentPropertyValue property = agent.getPropertyValue(name);

                if (!property.isServerOverride()) {
                    log.debug("Removing agent '" + agentName + "' property '" + name + "'");
                    agent.removePropertyValue(name);
                }
            }
        }
    }

    /**
     * Pushes the agent's whole environment map to the agent; failures are logged, not thrown.
     */
    protected void updateAgentEnvironment(Agent agent) {
        Map environment = agent.getEnvironment();
        EnvironmentServiceClientFactory factory = (EnvironmentServiceClientFactory) ServiceRegistry.getInstance().getService(
            "EnvironmentServiceClientFactory");
        EnvironmentServiceClient client = factory.newEnvironmentServiceClient(agent.getEndpoint());
        try {
            client.setEnvironment(environment);
        }
        catch (Exception e) {
            log.error("Error initializing environment of " + agent.getName(), e);
        }
    }

    protected long getAgentHeartbeatIntervalInMilis() {
        // The product of the heartbeat interval and the allowed number of missed heartbeats, in
        // milliseconds.
        return AgentPoolConstants.HEARTBEAT_INTERVAL_MILLIS * AgentPoolConstants.MAX_MISSED_HEARTBEATS;
    }

    @Override
    public int getCurrentNumberOfConfiguredAgents() {
        // Counts the configured set, which addAgent fills for every configured agent, ignored ones
        // included.
        return endpointState.get().getConfiguredEndpointSet().size();
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#getVersionMismatchAgentNameArray()
     */
    @Override
    public String[] getVersionMismatchAgentNameArray() {
        // Names come from restoring each mismatched endpoint; an endpoint whose restore fails or
        // finds no agent is left out.
        List nameList = new ArrayList();
        for (ServiceEndpoint endpoint : endpointState.get().getVersionMismatchSet()) {
            try {
                Agent agent = AgentFactory.getInstance().restoreByEndpoint(endpoint);
                if (agent != null) {
                    nameList.add(agent.getName());
                }
            }
            catch (Exception e) { }
        }
        return (String[]) nameList.toArray(new String[nameList.size()]);
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#addAgentStatusChangeListener(com.torrotix.anthill3.services.agent.AgentStatusChangeListener)
     */
    @Override
    public void addAgentStatusChangeListener(AgentStatusChangeListener listener) {
        // Null is ignored; the list allows duplicates, so a listener added twice is notified
        // twice.
        if (listener != null) {
            getListeners().add(listener);
        }
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#removeAgentStatusChangeListener(com.torrotix.anthill3.services.agent.AgentStatusChangeListener)
     */
    @Override
    public void removeAgentStatusChangeListener(
            AgentStatusChangeListener listener) {
        if (listener != null) {
            getListeners().remove(listener);
        }
    }

    /**
     * Checks to see if an agent can be added or not. Method is not thread
     * safe. So, make sure you do any locking before calling this method.
     *
     * @return Returns <code>true</code> if no more agents can be added.
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean isAgentLimitReached() {
        // Reached when the count equals or exceeds the licence; example: 10 configured with 10
        // licensed returns true.
        return getCurrentNumberOfConfiguredAgents() >= LicenseService.getInstance().getLicensedAgentCount();
    }

    @Override
    public void synchronizeEnvironment(Agent agent) {
        AgentStatus status = getAgentStatus(agent);
        if (status != null && status.isOnline()) {

            // Send the clients environment over.
            try {
                ServiceRegistry registry = ServiceRegistry.getInstance();
                EnvironmentServiceClientFactory factory = (EnvironmentServiceClientFactory) registry
                    .getService("EnvironmentServiceClientFactory");
                EnvironmentServiceClient client = factory.newEnvironmentServiceClient(agent.getEndpoint());

                client.setEnvironment(agent.getEnvironment());
            }
            catch (ReplyTimeoutException e) {
                log.warn("Timeout updating agent environment");
                if (log.isDebugEnabled()) {
                    log.debug("Timeout updating agent environment", e);
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * @return the endpoint of the agent the job trace acquired, or null when it has none
     */
    public ServiceEndpoint getAgentAcquiredForJobTraceId(Long traceId) {
        // Returns null when the trace does not exist or has no agent; persistence errors are
        // rethrown unchecked.
        try {
            JobTrace trace = JobTraceFactory.getBaseInstance().restore(traceId);
            Agent agent = trace == null ? null : trace.getAgent();
            return agent == null ? null : agent.getEndpoint();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public void ping(Agent agent) {
        try {
            // Any failure from the compat utility is rethrown as an unchecked exception.
            compatUtil.ping(agent);
        }
        catch (Exception e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public void markAgentOffline(Agent agent) {
        // Adapter from an Agent to the endpoint-based method, with the same online-only behaviour.
        markAgentOffLine(agent.getEndpoint());
    }

    /**
     * Drops the endpoint from the mismatch set without touching its status or sending an event.
     */
    void removeFromVersionMismatchAgentSet(final ServiceEndpoint endpoint) {
        endpointState.update(new StateUpdate<EndpointState>() {
            @Override
            public EndpointState newVersion(EndpointState oldState) {
                return oldState.withoutVersionMismatchedAgent(endpoint);
            }});
    }

    protected VarServiceClient newVarServiceClient(ServiceEndpoint endpoint) {
        // Goes through the lazily resolved factory, so a factory injected with the setter is used
        // here.
        return getVarServiceClientFactory().newVarServiceClient(endpoint);
    }

    /**
     * Synchronized so concurrent callers resolve and publish the factory once and all see the same
     * reference.
     */
    protected synchronized VarServiceClientFactory getVarServiceClientFactory() {
        if (varServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            varServiceClientFactory = (VarServiceClientFactory) registry.getService(
                "VarServiceClientFactory");
        }
        return varServiceClientFactory;
    }

    protected synchronized void setVarServiceClientFactory(
            VarServiceClientFactory varServiceClientFactory) {
        this.varServiceClientFactory = varServiceClientFactory;
    }

    /**
     * Overridable hook; the constructor also reaches the registry through
     * ServiceRegistry.getInstance directly.
     */
    protected ServiceRegistry getServiceRegistry() {
        return ServiceRegistry.getInstance();
    }

    /**
     * Sends an agent status change event.
     *
     * @param endpoint Endpoint of the agent; nothing is sent if <code>null</code>.
     * @param oldStatus Old status.
     * @param newStatus New status.
     */
    private void sendAgentStatusChangeEvent(ServiceEndpoint endpoint,
                                            AgentStatus oldStatus,
                                            AgentStatus newStatus) {
        // Each listener gets its own event and its own try block, so one failing listener does not
        // stop the rest; the event then also goes to the EventService.
        if (endpoint != null) {
            for (AgentStatusChangeListener listener : listeners) {
                try {
                    listener.statusChanged(new AgentStatusChangeEvent(endpoint, oldStatus, newStatus));
                }
                catch (Throwable t) {
                    log.error("Error dispatching AgentStatusChangeEvent to listener: " + listener.getName(), t);
                }
            }
            getEventService().sendEvent(new AgentStatusChangeEvent(endpoint, oldStatus, newStatus));
        }
    }


    protected EventService getEventService() {
        return EventService.getInstance();
    }

    protected List<AgentStatusChangeListener> getListeners() {
        return listeners;
    }

    protected void setTimeoutMonitor(AgentTimeoutMonitor timeoutMonitor) {
        this.timeoutMonitor = timeoutMonitor;
    }

    protected AgentTimeoutMonitor getTimeoutMonitor() {
        // Lazy creation gives shutdown and isShutdown a monitor even if none was set.
        if (timeoutMonitor == null) {
            timeoutMonitor = new AgentTimeoutMonitor(this);
        }
        return timeoutMonitor;
    }

    /*
     * Randomly sort the given list and then stably sort on throughput, so that
     * order is randomly distributed within each throughput group with the
     * highest-valued throughput in the first portion of the list.
     */
    protected void sortAgentStatuses(List<AgentStatus> statuses) {
        // Example: statuses A and B at throughput 5 and C at 2 end up as A, B or B, A at random,
        // then C; the sort is stable, so it keeps the shuffled order within a group.
        Collections.shuffle(statuses, new SecureRandom());
        Collections.sort(statuses, agentStatusComparator);
    }

    /*
     * Convenience method to get the endpoint for a set of agent statuses.
     */
    protected void addAgentStatusEndpoints(
            Collection<AgentStatus> statuses,
            Collection<ServiceEndpoint> endpoints) {
        // Keeps the order of the given statuses, so sorted input yields sorted endpoints.
        for (AgentStatus status : statuses) {
            endpoints.add(status.getEndpoint());
        }
    }

    /**
     * Handles each heartbeat in its own unit of work as the system user; any failure is logged
     * rather than passed back to the heartbeat service.
     */
    private class HeartbeatListenerImpl implements HeartbeatListener {

        public HeartbeatListenerImpl() {

        }

        @Override
        public void heartbeatReceived(HeartbeatEvent event) {
            if (log.isDebugEnabled()) {
                log.debug("Heartbeat received: " + event.toString());
            }

            // Heartbeats arriving after shutdown has begun are dropped, so no agent is marked
            // online while online times are stamped.
            if (isShutdown()) {
                return;
            }

            ServiceEndpoint endpoint = event.getEndpoint();
            String name = event.getName();
            String hostname = event.getHostname();
            String version = event.getVersion();
            int upgradeVersion = event.getUpgradeVersion();
            long agentStartTime = event.getAgentStartupTime();
            UnitOfWork uow = null;
            try {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
                markAgentOnLine(endpoint, name, hostname, version, upgradeVersion, agentStartTime);
                // The monitor is told only after markAgentOnLine succeeds; if that throws, this
                // heartbeat is not recorded as a response.
                timeoutMonitor.receivedHeartbeatResponse(endpoint);
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            finally {
                if (uow != null) {
                    // Closed in finally, so a failed heartbeat does not leave its unit of work
                    // open.
                    uow.close();
                }
            }
        }
    }

    /**
     * Update the last online times for all the online agents
     * to now because the system is going down
     */
    private void updateAgentOnlineTimes() {
        // Reloads each online agent under a lock before stamping it, then commits once; each agent
        // gets its own System.currentTimeMillis reading, and persistence errors are rethrown
        // unchecked.
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();

            // Goes through the AgentManager singleton, so only online, configured, non-ignored
            // agents with an acceptable version are stamped.
            ServiceEndpoint[] onlineList = AgentManager.getInstance().getOnLineEndpointArray();
            Agent agent;

            for (ServiceEndpoint endpoint : onlineList) {
                agent = AgentFactory.getInstance().restoreByEndpoint(endpoint);
                agent = uow.lockAndReload(agent);

                agent.setLastOnlineTime(System.currentTimeMillis());
            }

            uow.commit();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

    }
}
