package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.commons.util.StringUtil;

import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Factory for LockableResource records, including the name conventions that tie a resource to an
 * environment, an agent or an agent work dir. getAgentForResource and getWorkDirForResource parse
 * these names back, so the "#agent_" and "#dir_agent_" prefixes must stay in step across all
 * methods.
 */
public class LockableResourceFactory extends Factory implements PersistentFactoryEventSource {
    private static final Logger log = Logger.getLogger(AgentFactory.class);

    /**
     * Single shared instance; the constructor is protected.
     */
    private static final LockableResourceFactory instance = new LockableResourceFactory();

    public static LockableResourceFactory getInstance() {
        return instance;
    }

    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);

    /**
     * Constructor
     */
    protected LockableResourceFactory() {
    }

    /**
     * Restore a {@link LockableResource} with a given ID
     *
     * @param id The desired id
     * @return The {@link LockableResource} with the desired ID or null if it could not be found.
     * @throws PersistenceException
     */
    public LockableResource restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        LockableResource result = scope.restore(LockableResource.class, id);
        return result;
    }

    /**
     * Restore all generic {@link LockableResource}s.
     *
     * @return the resources
     * @throws PersistenceException on failure
     */
    public LockableResource[] restoreAll() throws PersistenceException {
        return restoreAllForType(ResourceTypes.GENERIC);
    }

    /**
     * Restore all {@link LockableResource}s of the specified type.
     *
     * @param type resources of this type will be restored
     * @return the resources
     * @throws PersistenceException on failure
     */
    public LockableResource[] restoreAllForType(ResourceType type) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The type is passed by its name as a String, matching the declared Class[] signature.
        Delegate delegate = new GenericDelegate(
                LockableResource.class,
                "restoreAllForType",
                new Class[] {String.class},
                type.getName());

        LockableResource[] result = (LockableResource[]) scope.executeDelegate(delegate);
        // Sorted by name so callers get the same order whatever order the store returns.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     *
     * @param date    find items last used before this date
     * @param type   resource type we are after
     *
     * @return the resources
     * @throws PersistenceException on failure
     */
    public LockableResource[] restoreAllLastUsedBeforeForType(Date date, ResourceType type)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Delegate delegate = new GenericDelegate(
                LockableResource.class,
                "restoreAllLastUsedBeforeForType",
                new Class[] {Date.class, String.class},
                date,
                type.getName());

        LockableResource[] result = (LockableResource[]) scope.executeDelegate(delegate);
        // Sorted by name, as in restoreAllForType.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * Restore the {@link LockableResource} with a given name.
     *
     * @param name String containing the name of the desired {@link LockableResource}
     * @return The desired {@link LockableResource} if found, null if not
     * @throws PersistenceException on failure
     */
    public LockableResource restoreForName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(LockableResource.class, name);
        return (LockableResource) uow.executeDelegate(delegate);
    }

    /**
     * Returns the lock object corresponding to the environment. The lock is created if necessary,
     * but otherwise the same lock is always returned.
     *
     * @param env
     * @throws PersistenceException
     */
    public LockableResource getOrCreateForEnvironment(ServerGroup env) throws PersistenceException {
        // For example, an environment with id 42 gives "#environment_42".
        String name = "#environment_" + env.getId();
        // The lookup outside the lock avoids synchronizing when the resource already exists, which
        // is the common case.
        LockableResource resource = restoreForName(name);

        if (resource == null) {
            // The name is checked again under the factory lock so two threads in this JVM cannot
            // both create it. Committing before the lock is released lets a waiting thread find
            // the stored resource on its second lookup.
            synchronized (this) {
                resource = restoreForName(name);
                if (resource == null) {
                    // An environment allows up to 99999 holders, the same ceiling applied to agent
                    // max jobs.
                    resource = new LockableResource(ResourceTypes.ENVIRONMENT, 99999, true);
                    resource.setName(name);
                    resource.store();
                    UnitOfWork.getCurrent().commit();
                }
            }
        }

        return resource;
    }

    /**
     * Get the lock for the specified agent, and create the lock if necessary.
     *
     * @param agent
     * @throws PersistenceException
     */
    @Deprecated
    public synchronized LockableResource getOrCreateForAgent(Agent agent)
        throws PersistenceException {

        String name = "#agent_" + agent.getId();
        LockableResource resource = restoreForName(name);

        if (resource == null) {
            resource = new LockableResource(
                    ResourceTypes.AGENT,
                    (agent.getMaxJobs() > 99999 ? 99999 : agent.getMaxJobs()), true);

            resource.setName(name);
            resource.store();
            UnitOfWork.getCurrent().commit();
        }

        return resource;
    }

    /**
     * Get the lock for the specified agent work dir, and create the lock if necessary.
     *
     * @param agent
     * @throws PersistenceException
     */
    @Deprecated
    public synchronized LockableResource getOrCreateForAgentWorkDir(Agent agent, String workDir)
            throws PersistenceException {

        // Agent 7 with work dir "/work/a" gives "#dir_agent_7_/work/a". Names are cut to 256
        // characters, so paths that agree in their first 256 characters of name share one
        // resource.
        String name = "#dir_agent_" + agent.getId() + "_" + workDir;
        name = StringUtil.trimToLength(name, 256);
        LockableResource resource = restoreForName(name);

        if (resource == null) {
            // Only one holder at a time per work dir.
            resource = new LockableResource(ResourceTypes.WORK_DIR, 1, true);
            resource.setName(name);
            resource.store();
            UnitOfWork.getCurrent().commit();
        }

        return resource;
    }

    /**
     * Lookup only; returns null if this agent's resource was never stored.
     */
    public LockableResource getForAgent(Agent agent) throws PersistenceException {

        String name = "#agent_" + agent.getId();
        LockableResource resource = restoreForName(name);

        return resource;
    }

    /**
     * Builds an unsaved resource with the same name and limit that getOrCreateForAgent would use;
     * getOrCreateForRef turns it into a stored one.
     */
    public TemporaryResource createTemporaryResourceForAgent(Agent agent)
        throws PersistenceException {

        String name = "#agent_" + agent.getId();
        int maxLocks = (agent.getMaxJobs() > 99999 ? 99999 : agent.getMaxJobs());
        TemporaryResource resource = new TemporaryResource(name, ResourceTypes.AGENT, maxLocks);

        return resource;
    }

    /**
     * Create a temporary resource for the specified agent work dir.
     *
     * @param agent
     * @throws PersistenceException
     */
    public TemporaryResource createTemporaryResourceForAgentWorkDir(Agent agent, String workDir)
            throws PersistenceException {

        // Must build the same name as getOrCreateForAgentWorkDir so both refer to the same stored
        // resource.
        String name = "#dir_agent_" + agent.getId() + "_" + workDir;
        name = StringUtil.trimToLength(name, 256);
        TemporaryResource resource = new TemporaryResource(name, ResourceTypes.WORK_DIR, 1);

        return resource;
    }

    /**
     * Stores a resource from the reference's name, type and holder limit unless one with that name
     * exists. An existing resource is returned as is, and its limit is not updated from the
     * reference.
     */
    public synchronized LockableResource getOrCreateForRef(TemporaryResource ref)
        throws PersistenceException {

        LockableResource resource = restoreForName(ref.getName());

        if (resource == null) {
            resource = new LockableResource(ref.getType(), ref.getMaxLockHolders(), true);
            resource.setName(ref.getName());
            resource.store();
            UnitOfWork.getCurrent().commit();
        }

        return resource;
    }

    /**
     * @param agentRes
     */
    public Agent getAgentForResource(Resource agentRes) throws PersistenceException {
        // Only agent and work dir names carry an agent id.
        if (!ResourceTypes.AGENT.equals(agentRes.getType())
                && !ResourceTypes.WORK_DIR.equals(agentRes.getType())) {
            throw new IllegalArgumentException(
                    "Resource is not a agent or work dir resource. It is of type: "
                            + agentRes.getType().getName());
        }

        Agent agent = null;
        if (ResourceTypes.AGENT.equals(agentRes.getType())) {
            // "#agent_12" gives id 12. A name that does not follow the format throws
            // NumberFormatException.
            Long agentId = Long.valueOf(agentRes.getName().substring("#agent_".length()));
            agent = AgentFactory.getInstance().restore(agentId);
        }
        else if (ResourceTypes.WORK_DIR.equals(agentRes.getType())) {
            String resName = agentRes.getName();
            resName = resName.substring("#dir_agent_".length());
            // "#dir_agent_7_/work/a" becomes "7_/work/a", and the text before the first underscore
            // gives id 7. Underscores inside the work dir do not matter.
            Long agentId = Long.valueOf(resName.substring(0, resName.indexOf("_")));
            agent = AgentFactory.getInstance().restore(agentId);
        }

        return agent;
    }

    /**
     * @param workDirRes
     */
    public String getWorkDirForResource(Resource workDirRes) throws PersistenceException {
        if (!ResourceTypes.WORK_DIR.equals(workDirRes.getType())) {
            throw new IllegalArgumentException("Resource is not a work dir resource. It is of type: "
                    + workDirRes.getType().getName());
        }

        String resName = workDirRes.getName();
        resName = resName.substring("#dir_agent_".length());
        // Everything after the first underscore; "7_/work/a" gives "/work/a".
        String workDir = resName.substring(resName.indexOf("_") + 1);

        return workDir;
    }

    /**
     * Retrieve the active project names for the lock resource
     *
     * @param resource
     * @return String[] names of the active projects for the lock resource
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForLockRes(LockableResource resource)
            throws PersistenceException {
        return getActiveProjectNamesForLockRes(new Handle(resource));
    }

    /**
     * Retrieve the active project names for the lock resource
     *
     * @param resource
     * @return String[] names of the active projects for the lock resource
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForLockRes(Handle resource) throws PersistenceException {
        // A resource that was never saved has no id, so it returns an empty array without
        // querying.
        if (resource.getId() == null) {
            return new String[]{};
        }
        UnitOfWork scope = UnitOfWork.getCurrent();

        Delegate delegate = new GenericNonPersistentDelegate(
                LockableResource.class,
                "getActiveProjectNamesForLockRes",
                new Class[] {Long.class},
                resource.getId()
        );

        return (String[]) scope.executeDelegate(delegate);
    }

    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.addPersistentFactoryEventListener(listener);
    }

    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }

    public void firePersistentDeleted(Persistent persistent) {
        // The debug check avoids building the string when debug logging is off. Newlines are
        // replaced so the entry stays on one log line.
        if (Agent.class.isInstance(persistent) && log.isDebugEnabled()) {
            String s = persistent.toString().replaceAll("\n", ",");
            log.debug("Notifying AgentFactory PersistentFactoryListeners for deleted: " + s);
        }
        // Listeners are notified whether or not anything was logged.
        eventSupport.firePersistentDeleted(persistent);
    }

    public void firePersistentStored(Persistent persistent) {
        if (Agent.class.isInstance(persistent) && log.isDebugEnabled()) {
            String s = persistent.toString().replaceAll("\n", ",");
            log.debug("Notifying AgentFactory PersistentFactoryListeners for stored: " + s);
        }
        eventSupport.firePersistentStored(persistent);
    }
}
