/*
 * Models one build machine's persisted record: its settings, its job limits, its prefixed property
 * map and the security and lock records tied to it. Setters compare the old and new value and call
 * setDirty only on a change, and setDirty(true) on a non-new agent checks write permission before
 * the field is assigned. Properties load lazily into one map whose key prefixes (env/, sys/,
 * locked/, anthill3/ or none) drive variable resolution and the grouped name arrays. Each
 * job-limit setter normalizes all three limits together; a maxJobs change is pushed to the agent's
 * lockable resource at once, and postStore sends every limit and the throughput to the agent lock
 * manager. setConfigured(true) creates or reuses the agent's security Resource, and delete refuses
 * while projects or workflows use the agent.
 */
package com.torrotix.anthill3.domain.agent;

import com.torrotix.anthill3.domain.distribution.DistributedServer;
import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.property.PropertyValueHolder;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Permission;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceAction;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroupFactory;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.agent.AgentLockConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapper;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.var.VarScope;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An Agent is an entity that stores information about a Machine
 * on which a build and/or SourceControl will run. 
 */
public class Agent
    extends AbstractPersistent
    implements PropertyValueHolder<AgentPropertyValue>, Named, LifecycleStoreRestore {
    
    private static final long serialVersionUID = 170361875775059717L;

    private static final Logger log = Logger.getLogger(Agent.class);
    
    /**
     * Key prefixes that sort properties into groups: env/ names become environment variables with
     * the prefix stripped, and names with none of the four prefixes are the plain agent
     * properties.
     */
    public static final String ENV_PROP_PREFIX = "env/";
    public static final String SYS_PROP_PREFIX = "sys/";
    public static final String LOCKED_PROP_PREFIX = "locked/";
    public static final String ANTHILL_PROP_PREFIX = "anthill3/";
    public static final String PERMISSION_READ = "read";
    public static final String PERMISSION_WRITE = "write";
    public static final String PERMISSION_SECURITY = "security";
    
    // Data members
    protected String name;
    protected String description;
    protected ServiceEndpoint endpoint = null;
    /**
     * Passed to the agent lock manager as the throughput in postStore; it has no range check here.
     */
    protected int throughputMetric = 1;
    protected boolean isIgnored = false;
    protected boolean isConfigured = false;
    /**
     * Latched to true by postStore the first time the agent is stored while configured; nothing
     * shown resets it.
     */
    protected boolean originallyConfigured = false;
    
    protected String hostname;
    /**
     * Only read here, and copied by duplicateForCache; no setter in this class changes it.
     */
    protected int legacyPort;
    
    protected Long lastStartupTime;
    protected Long lastOnlineTime;
    protected Handle preferredServerHandle;
    
    /**
     * Transient cache of the server behind preferredServerHandle, filled lazily by
     * getPreferredServer, so it is rebuilt after deserialization.
     */
    private transient DistributedServer preferredServer;
    /**
     * Null until initProperties runs; every reader goes through initProperties or getPropertyValue
     * first, except getPropertyMap, which returns whatever is currently held.
     */
    protected PersistentHashMap<String, AgentPropertyValue> name2property;
    
    /**
     * Set by removePropertyValue when a server-override env/ property is removed, and cleared
     * again by preStore.
     */
    protected boolean reloadAgentVariables;
    
    // the low-priority and high-priority job limits are contained within the maxJobs
    protected int maxJobs = 5;
    /**
     * Together with maxLowPriorityJobs, kept inside maxJobs by the setters and restoreJobLimits;
     * the defaults 5, 0 and 5 already satisfy those rules.
     */
    private int minHighPriorityJobs = 0;
    private int maxLowPriorityJobs = 5;
    
    /**
     * Constructs without setting any fields
     */
    public Agent() {
        // Exists only for defaults
    }
    
    /**
     * Constructs with the given new status
     */
    public Agent(boolean isNew) {
        // A new agent skips write-permission checks in checkWritePermission and gets an empty
        // property map instead of one restored from storage.
        super(isNew);
    }
    
    /**
     * setDirty runs before the assignment, so the write-permission check happens while the old
     * name is still in place.
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
            // Called after the field is set so the matching security Resource, if one exists,
            // takes the new name; that Resource is stored immediately, not when the agent is
            // stored.
            updateResourceName();
        }
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Returns null when no endpoint is set, instead of failing.
     */
    public String getEndpointId() {
    	String result;
    	if (this.getEndpoint() != null) {
    		result = this.getEndpoint().getEndpointId();
    	} else {
    		result = null;
    	}
    	return result;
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
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Agent {")
                .append("\n  id:          " + getId())
                .append("\n  ver:         " + getVer()) 
                .append("\n  name:        " + getName())
                .append("\n  hostname:    " + getHostname())
                .append("\n  description: " + getDescription())
                .append("\n  endpoint:    " + getEndpoint())
                .append("\n}");
        return result.toString();
    }

    public int getThroughputMetric() {
        return throughputMetric;
    }
    
    public void setThroughputMetric(int throughputMetric) {
        if (this.throughputMetric != throughputMetric) {
            setDirty();
            this.throughputMetric = throughputMetric;
        }
    }

    /**
     * @return the maxJobs
     */
    public int getMaxJobs() {
        return maxJobs;
    }
    
    /**
     * @param maxJobs the maxJobs to set
     */
    public void setMaxJobs(int maxJobs) {
        // Works on local copies and passes all three values to updateJobLimits. Example with
        // limits (5, 2, 3) and setMaxJobs(2): min high stays 2; max low 3 is over 2 - 2 = 0, so it
        // drops to 0; that is below 1, so max low becomes 1 and min high 1; 2 - 1 = 1 passes,
        // giving (2, 1, 1).
        int localMaxLowPriorityJobs = this.maxLowPriorityJobs;
        int localMinHighPriorityJobs = this.minHighPriorityJobs;
        
        if (maxJobs < 1) {
            maxJobs = 1;
        }
        if (localMinHighPriorityJobs > maxJobs) {
            localMinHighPriorityJobs = maxJobs;
        }
        if (localMaxLowPriorityJobs > (maxJobs - localMinHighPriorityJobs)) {
            localMaxLowPriorityJobs = maxJobs - localMinHighPriorityJobs;
        }
        // At least one low-priority slot is kept, taken from the high-priority reserve. Example
        // setMaxJobs(1) with min high 1: max low becomes 0, then 1, and min high 0, giving (1, 0,
        // 1).
        if (localMaxLowPriorityJobs < 1) {
            localMaxLowPriorityJobs = 1;
            localMinHighPriorityJobs--;
        }
        if (((maxJobs - localMinHighPriorityJobs) < 1)) {
            localMinHighPriorityJobs--;
        }
        
        updateJobLimits(maxJobs, localMinHighPriorityJobs, localMaxLowPriorityJobs);
    }

    /**
     * @return the minHighPriorityJobs
     */
    public int getMinHighPriorityJobs() {
        return minHighPriorityJobs;
    }
    
    /**
     * @param minHighPriorityJobs the minHighPriorityJobs to set
     */
    public void setMinHighPriorityJobs(int minHighPriorityJobs) {
        // Here the new min high wins and max low shrinks to fit. Example with (5, 0, 5):
        // setMinHighPriorityJobs(2) lowers max low to 5 - 2 = 3, giving (5, 2, 3);
        // setMinHighPriorityJobs(5) drives max low to 0, then back to 1 with min high 4, giving
        // (5, 4, 1).
        int localMaxJobs = this.maxJobs;
        int localMaxLowPriorityJobs = this.maxLowPriorityJobs;
        
        if (minHighPriorityJobs < 0) {
            minHighPriorityJobs = 0;
        }
        if (minHighPriorityJobs > localMaxJobs) {
            minHighPriorityJobs = localMaxJobs;
        }
        if (localMaxLowPriorityJobs > (localMaxJobs - minHighPriorityJobs)) {
            localMaxLowPriorityJobs = localMaxJobs - minHighPriorityJobs;
        }
        if (localMaxLowPriorityJobs < 1) {
            localMaxLowPriorityJobs = 1;
            minHighPriorityJobs--;
        }
        if (((localMaxJobs - minHighPriorityJobs) < 1)) {
            minHighPriorityJobs--;
        }
        
        updateJobLimits(localMaxJobs, minHighPriorityJobs, localMaxLowPriorityJobs);
    }

    /**
     * @return the maxLowPriorityJobs
     */
    public int getMaxLowPriorityJobs() {
        return maxLowPriorityJobs;
    }

    /**
     * @param maxLowPriorityJobs the maxLowPriorityJobs to set
     */
    public void setMaxLowPriorityJobs(int maxLowPriorityJobs) {
        // Here the new low limit wins and the high-priority reserve shrinks instead. Example with
        // (5, 4, 1): setMaxLowPriorityJobs(3) keeps 3, finds 3 > 5 - 4 = 1 and sets min high to 5
        // - 3 = 2, giving (5, 2, 3); an input of 0 is raised to 1.
        int localMaxJobs = this.maxJobs;
        int localMinHighPriorityJobs = this.minHighPriorityJobs;
        
        if (maxLowPriorityJobs < 1) {
            maxLowPriorityJobs = 1;
        }
        if (maxLowPriorityJobs > localMaxJobs) {
            maxLowPriorityJobs = localMaxJobs;
        }
        if (maxLowPriorityJobs > (localMaxJobs - localMinHighPriorityJobs)) {
            localMinHighPriorityJobs = localMaxJobs - maxLowPriorityJobs;
        }
        if (((localMaxJobs - localMinHighPriorityJobs) < 1)) {
            localMinHighPriorityJobs--;
        }
        
        updateJobLimits(localMaxJobs, localMinHighPriorityJobs, maxLowPriorityJobs);
    }

    /**
     * @return the ServerGroup(s) that this Agent is assigned to
     */
    public ServerGroup[] getServerGroups() throws PersistenceException {
        return ServerGroupFactory.getInstance().restoreAllForAgent(this);
    }
    
    /**
     * @return the LockableResource that manages the lock for this agent
     */
    protected LockableResource getAgentResource() {
        // Returns null for an agent with no id yet, since an unsaved agent has no lock resource; a
        // lookup failure is rethrown unchecked with a message about updating max jobs, the only
        // caller's use.
        LockableResource resource = null;
        
        if (this.getId() != null) {
            try {
                LockableResourceFactory factory = LockableResourceFactory.getInstance();
                resource = factory.getForAgent(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException("Unable to update the max number of jobs on the agent's resource.", e);
            }
        }
        
        return resource;
    }
    
    /**
     * @return the endpoint
     */
    public ServiceEndpoint getEndpoint() {
        return endpoint;
    }

    /**
     * @param endpoint the endpoint to set
     */
    public void setEndpoint(ServiceEndpoint endpoint) {
        if (!ObjectUtil.isEqual(this.endpoint, endpoint)) {
            setDirty();
            this.endpoint = endpoint;
        }
    }


    public boolean isIgnored() {
        return this.isIgnored;
    }
    
    
    public void setIgnored(boolean ignored) {
        if (this.isIgnored != ignored) {
            setDirty();
            this.isIgnored = ignored;
        }
    }
    
    
    /**
     * Dereferences the handle once and caches the result; if the handle is later changed only
     * through setPreferredServerHandle, this cache is not cleared.
     */
    public DistributedServer getPreferredServer() {
        if (this.preferredServer == null && getPreferredServerHandle() != null) {
            preferredServer = 
                (DistributedServer)getPreferredServerHandle().dereference(); 
        }
        return preferredServer;
    }

    
    
    public void setPreferredServer(DistributedServer preferredServer) {
        // Compares handles, not server objects, so passing another object for the same stored
        // server is no change.
        Handle localPreferredServerHandle = Handle.valueOf(preferredServer);

        if (!ObjectUtil.isEqual(getPreferredServerHandle(), localPreferredServerHandle)) {
            if (preferredServer != null) {
                // The active check and the view-permission check run only when a server is given;
                // clearing the preferred server with null skips both.
                if (!preferredServer.isActive()) {
                    throw new IllegalArgumentException("PreferredServer must be an active server");
                }
                
                Authority.getInstance().assertPermission(localPreferredServerHandle, "view");
            }
            // The handle setter marks the agent dirty; the cached server is replaced alongside it
            // so getPreferredServer does not return the old one.
            setPreferredServerHandle(localPreferredServerHandle);
            this.preferredServer = preferredServer;
        }
    }


    public String getHostname() {
        return hostname;
    }
    
    
    public int getLegacyPort() {
        return legacyPort;
    }
    
    /**
     * StringUtils.equals treats two nulls as equal, so setting null over null does not mark the
     * agent dirty.
     */
    public void setHostname(String hostname) {
        if (!StringUtils.equals(hostname, this.hostname)) {
            setDirty();
            this.hostname = hostname;
        }
    }
    
    
    public boolean isConfigured() {
        return this.isConfigured;
    }
    
    
    /**
     * Sets the configured status of the agent. If the agent is being toggled
     * to active, then a Resource is created for it in the Resources area.
     * 
     * Note: if the given status is the same as the current agent status, this
     * method does nothing.
     * 
     * @param configured
     */
    public void setConfigured(boolean configured)
            throws AgentLicenseException {
        // Write permission is checked on every call, even when the status does not change.
        checkWritePermission();
        
        if (isConfigured() != configured) {
            setDirty();
            
            // Only the false-to-true change does the permission, license and Resource work;
            // turning configuration off only flips the flag below.
            if (!isConfigured() && configured) {
                // need to have access to env_admin to do this
                Authority.getInstance().assertPermission(SystemFunction.ENV_ADMIN, "read");
                
                // Checked before any Resource is created, so enabling past the limit leaves no new
                // records behind.
                if (AgentManager.getInstance().isAgentLimitReached()) {
                    throw new AgentLicenseException(
                            "Unable to add Agent. " +
                            "Agent count would exceed the total allowed by your license.");
                }

                try {
                    Role owner = null;
                    User user = UnitOfWork.getCurrent().getUser();
                    User sysUser = UserFactory.getSystemUser();
                    Resource resource = null;
                    
                    // An agent without an id cannot have a Resource yet, so the lookup is skipped
                    // and one is created.
                    if (this.getId() != null) {
                        ResourceFactory factory = ResourceFactory.getInstance();
                        resource = factory.restoreForPersistent(this);
                    }
                    
                    if (resource == null) {
                        // create the resource for the agent
                        
                        // the agent resource type id
                        Long agentType = ResourceType.TYPE_AGENT;
                        
                        // need to add/update a Resource for this agent
                        ResourceTypeFactory resourceTypeFactory = ResourceTypeFactory.getInstance();
                        ResourceType resourceType = resourceTypeFactory.restore(agentType);
                        // The new Resource is named after the agent and points back to it through
                        // a Handle; it is stored at once. owner stays null on this path, so the
                        // grant below can apply.
                        resource = new Resource(true, getName(), resourceType, new Handle(this));
                        resource.store();
                    }
                    else {
                        // For an existing Resource, the owner role decides whether the current
                        // user is given permissions below.
                        owner = RoleFactory.getInstance().restoreOwnerRole(resource); 
                    }
                    
                    if (user != null && (owner == null || owner.equals(sysUser)) &&
                        !sysUser.equals(user)) {
                        // only do this if the Resource has no owner or is owned by the system user, and a user is present
                        
                        ResourceType type = resource.getResourceType();
                        ResourceAction[] actions = type.getActions();
                        Role ownerRole = RoleFactory.getInstance().restoreUserRole(user);
                        
                        
                        // One Permission is stored per action of the agent resource type; with no
                        // role for the user, nothing is granted.
                        if (ownerRole != null) {
                            // apply the permissions
                            for (ResourceAction action : actions) {
                                // create a new permission
                                Permission ownerPerm = new Permission(resource, action.getName(), ownerRole);
                                ownerPerm.store();
                            }
                        }
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(
                            "Error occurred creating initial permissions to Agent", e);
                }
            }
            
            // Reached only after all checks and Resource work succeed, so any exception above
            // leaves the configured flag unchanged.
            this.isConfigured = configured;
        }
    }


    /**
     * Forces the agent to be dirty so it gets re-persisted.
     */
    public void revive() {
        // Goes through setDirty, so write permission is checked for a non-new agent.
        setDirty();
    }
    
    
    /**
     * Deletes the agent after removing it from any ServerGroup. The delete
     * is refused if the agent is in use by a Project or Workflow.
     */ 
    @Override
    public void delete() throws UnableToDeleteException {
        // Permission order: first the ENV_ADMIN read right, then write on this agent, checked only
        // when the agent already has a Resource. Both failures give the same message.
        try {
            // make sure the user is allowed to do this delete operation
            if (!Authority.getInstance().hasPermission(SystemFunction.ENV_ADMIN, "read")) { 
                throw new UnableToDeleteException("Security Exception: User not authorized to perform delete on this Agent");
            }
            else if (ResourceFactory.getInstance().restoreForPersistent(this) != null && 
                        !Authority.getInstance().hasPermission(this, "write")) {
                throw new UnableToDeleteException("Security Exception: User not authorized to perform delete on this Agent");
            }
            
            // check to see if this agent is in use by anything
            StringBuilder message = new StringBuilder();
            // Usage is checked before any state changes, so a refused delete leaves the agent
            // configured, not ignored, and still in its server groups.
            String[] projectNames = AgentFactory.getInstance().getProjectNamesForAgent(this);
            String[] workflowNames = AgentFactory.getInstance().getWorkflowNamesForAgent(this);

            // show what this agent is being used by if there are any
            boolean useByProjects = projectNames.length > 0;
            boolean useByWorkflows = workflowNames.length > 0;
            // The message starts with a comma, to follow other text. Example with projects A and B
            // and workflow W: ", it is in use by Project(s): A, B, and it is in use by
            // Workflow(s): W".
            if (useByProjects) {
                message.append(", ")
                    .append("it is in use by Project(s): ");

                for (int i = 0;  i < projectNames.length; i++) {
                    if (i != 0) {
                        message.append(", ");
                    }
                    message.append(projectNames[i]);
                }
            }
            if (useByWorkflows) {
                message.append(", ");
                if (useByProjects) {
                    message.append("and ");
                }
     
                message.append("it is in use by Workflow(s): ");
    
                for (int i = 0;  i < workflowNames.length; i++) {
                    if (i != 0) {
                        message.append(", ");
                    }
                    message.append(workflowNames[i]);
                }
            }
            
            if (useByProjects || useByWorkflows) {
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException p) {
            throw new PersistenceRuntimeException(p);
        }
        
        // mark the agent as unconfigured
        try {
            // Turning configuration off never reaches the license check, which setConfigured runs
            // only when enabling, so the catch below only logs and the delete goes on.
            setConfigured(false);
        }
        catch (AgentLicenseException e) {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("Unable to set configured status on agent to false as it would violate the license! "
                        + e.toString());
            }
        }
        
        // mark the agent as ignored
        setIgnored(true);

        // remove the agent from all of the ServerGroups
        try {
            // Every server group is loaded and scanned; a group is changed only when it holds this
            // agent.
            ServerGroupFactory groupFactory = ServerGroupFactory.getInstance();
            ServerGroup[] groupArray = groupFactory.restoreAll();
            
            for (int i = 0; i < groupArray.length; i++) {
                ServerGroup group = groupArray[i];
                
                if (group.containsServer(this)) {
                    group.removeServer(this);
                }
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        // Runs last, after the agent has been unconfigured, ignored and removed from groups.
        super.delete();
    }


    @Override
    public void store() {
        // Adds nothing to the inherited store; the preStore and postStore hooks carry this class's
        // extra work.
        super.store();
    }
    
    
    /**
     * Failure to load or store the Resource is rethrown unchecked, so setName can fail after the
     * name field has already changed.
     */
    private void updateResourceName() {
        try {
            ResourceFactory resourceFactory = ResourceFactory.getInstance();
            Resource resource = resourceFactory.restoreForPersistent(this);
            if (resource != null) {
                resource.setName(getName());
                resource.store();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    
    /**
     * Package-private so code outside the package sets the server through setPreferredServer,
     * which checks activity and view permission.
     */
    void setPreferredServerHandle(Handle preferredServerHandle) {
        if (!ObjectUtil.isEqual(this.preferredServerHandle, preferredServerHandle)) {
            setDirty();
            this.preferredServerHandle = preferredServerHandle;
        }
    }
    
    Handle getPreferredServerHandle() {
        return preferredServerHandle;
    }


    public Long getLastStartupTime() {
        return lastStartupTime;
    }


    public void setLastStartupTime(Long lastStartupTime) {
        if (!ObjectUtil.isEqual(this.lastStartupTime, lastStartupTime)) {
            setDirty();
            this.lastStartupTime = lastStartupTime;
        }
    }
    
    public Long getLastOnlineTime() {
        return lastOnlineTime;
    }


    public void setLastOnlineTime(Long lastOnlineTime) {
        if (!ObjectUtil.isEqual(this.lastOnlineTime, lastOnlineTime)) {
            setDirty();
            this.lastOnlineTime = lastOnlineTime;
        }
    }


    /**
     * A fresh resolver is built from the current properties on each call, so recent property
     * changes are seen at once.
     */
    public String resolve(String value) {
        initProperties();
        VarScope propertyResolver = getPropertyResolver(this.getPropertyMap());
        return propertyResolver.resolve(value);
    }

    
    /**
     * Keys keep their prefixes, so env/ names are registered as env/..., with case sensitivity
     * from the agent's reported OS; all other names use the resolver's default. Values are never
     * null here because setPropertyValue removes entries with a null value.
     */
    protected VarScope getPropertyResolver(PersistentMap<String, AgentPropertyValue> properties) {
        boolean caseSensitiveEnvProps = isEnvPropsCaseSensitive();
        VarScope propertyResolver = new VarScope();

        Set<String> propertyNames = properties.keySet();
        for (String propName : propertyNames) {
            AgentPropertyValue value = properties.get(propName);
            
            if (propName.startsWith(Agent.ENV_PROP_PREFIX)) {
                propertyResolver.setVarValue(propName, value.getValue(), caseSensitiveEnvProps);
            }
            else {
                propertyResolver.setVarValue(propName, value.getValue());
            }
        }
        
        return propertyResolver;
    }

    protected boolean isEnvPropsCaseSensitive() {
        boolean caseSensitiveEnvProps = true;
        AgentPropertyValue agentOS = getPropertyValue(Agent.SYS_PROP_PREFIX + "os.name");
        if (agentOS != null) {
            // Lowercased with Locale.US so the match does not depend on the server's default
            // locale. Example: "Windows Server" becomes "windows server", matches "windows", and
            // env/ names resolve case-insensitively. With no sys/os.name property the result stays
            // true.
            String agentOSValue = agentOS.getValue().toLowerCase(Locale.US);
            if (agentOSValue.indexOf("windows") >= 0
                    || agentOSValue.indexOf("vms") >= 0
                    || agentOSValue.indexOf("openvms") >= 0) {
                caseSensitiveEnvProps = false;
            }
        }
        return caseSensitiveEnvProps;
    }
    
    /**
     * Loads at most once per object: a new agent starts empty, an existing one is restored from
     * the factory, and later calls reuse the held map.
     */
    protected void initProperties() {
        if (name2property == null) {
            if (this.isNew()) {
                name2property = new PersistentHashMap<String, AgentPropertyValue>();
            }
            else {
                try {
                    name2property = AgentFactory.getInstance()
                        .restoreAllPropertiesForAgent(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    
    /**
     * Blank or whitespace-only names are rejected. The getPropertyValue call also loads the map,
     * which the put and remove below depend on. An equal value does not mark the agent dirty.
     */
    public void setPropertyValue(String name, AgentPropertyValue value) {
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
        
        AgentPropertyValue oldValue = getPropertyValue(name);
        
        if (!ObjectUtil.isEqual(value, oldValue)) {
            setDirty();
            // A null holder or a holder with a null value removes the entry, so the map never
            // stores a null value.
            if (value != null && value.getValue() != null) {
                getPropertyMap().put(name, value);
            }
            else {
                getPropertyMap().remove(name);
            }
        }
    }
    
    /**
     * Returns the field without loading it, so it can be null unless initProperties or
     * getPropertyValue ran first.
     */
    protected PersistentHashMap<String, AgentPropertyValue> getPropertyMap() {
        return name2property;
    }


    /**
     * name must be non-null, since startsWith runs before setPropertyValue's own check. Removing
     * an env/ property that has server override set raises reloadAgentVariables.
     */
    public void removePropertyValue(String name) {
        if (name.startsWith(ENV_PROP_PREFIX) && 
        		hasPropertyValue(name) && 
        		getPropertyValue(name).isServerOverride()) {
        	reloadAgentVariables = true;
        }
        setPropertyValue(name, null);
    }
    
    
    /**
     * Same as the four-argument form with serverOverride set to true; a GeneralSecurityException
     * from building the value is rethrown unchecked.
     */
    public void setPropertyValue(String name, String value, boolean secure) {
        try {
            setPropertyValue(name, new AgentPropertyValue(value, false, secure, true));
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    public void setPropertyValue(String name, String value, boolean secure, 
    		boolean serverOverride) {
        try {
            setPropertyValue(name, new AgentPropertyValue(value, false, secure, serverOverride));
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
    
    public AgentPropertyValue getPropertyValue(String name) {
        initProperties();
        AgentPropertyValue result = name2property.get(name);
        return result;
    }


    /**
     * Returns a sorted copy of the keys, so changing the array does not touch the map, and the
     * prefix filters below keep this order.
     */
    public String[] getPropertyNames() {
        initProperties();
        Set<String> keySet = name2property.keySet();
        String [] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);
        return result;
    }
    
    
    public boolean hasPropertyValue(String name) {
        return getPropertyValue(name) != null;
    }


    /**
     * Simple prefix match on the full key, for example "env/" picks "env/PATH" but not
     * "sys/os.name".
     */
    protected String[] getPropertyNamesStartingWith(String start) {
        List<String> propNameList = new ArrayList<String>();
        
        for (String propName : getPropertyNames()) {
            if (propName.startsWith(start)) {
                propNameList.add(propName);
            }
        }
        
        return propNameList.toArray(new String[propNameList.size()]);
    }
    

    /**
     * @return The env/* property names as an array
     * @deprecated use getEnvironmentArray
     */
    @Deprecated
    public String[] getEnvironmentPropertyArray() {
        return getEnvironmentArray();
    }
    
    
    /**
     * @return The env/* property names as an array
     */
    public String[] getEnvironmentArray() {
        return getPropertyNamesStartingWith(ENV_PROP_PREFIX);
    }
    

    /**
     * @return The name/value pairs of the environment
     */
    public Map<String, String> getEnvironment() {
        // Keys lose the env/ prefix, so "env/PATH" is returned as "PATH", and a null value becomes
        // an empty string.
        Map<String, String> result = new HashMap<String, String>();
        
        for (String name : getEnvironmentArray()) {
            if (name != null) {
                AgentPropertyValue propertyValue = getPropertyValue(name);
                name = name.substring(ENV_PROP_PREFIX.length());
                String value = propertyValue.getValue();
                
                if (value == null) {
                    value = "";
                }
                
                result.put(name, value);
            }
        }
        
        return result;
    }
    

    /**
     * @return the sys/* properties as an array.
     */
    public String[] getSystemPropertyArray() {
        return getPropertyNamesStartingWith(SYS_PROP_PREFIX);
    }


    /**
     * @return the locked/* properties as an array.
     */
    public String[] getLockedPropertyArray() {
        return getPropertyNamesStartingWith(LOCKED_PROP_PREFIX);
    }


    /**
     * @return the anthill3/* properties as an array.
     */
    public String[] getAnthillPropertyArray() {
        return getPropertyNamesStartingWith(ANTHILL_PROP_PREFIX);
    }


    /**
     * @return the editable (i.e. not prefixed with sys/, locked/, env/ or anthill3/) properties as an array.
     * @deprecated use getAgentPropertyArray
     */
    @Deprecated
    public String[] getEditablePropertyArray() {
        return getAgentPropertyArray();
    }


    /**
     * @return the agent (i.e. not prefixed with sys/, locked/, env/ or anthill3/) properties as an array.
     */
    public String[] getAgentPropertyArray() {
        // Complement of the four prefix groups; a name such as "build.dir" is returned, "locked/x"
        // is not.
        List<String> propNameList = new ArrayList<String>();
        
        for (String propName : getPropertyNames()) {
            if (!propName.startsWith(ENV_PROP_PREFIX) &&
                !propName.startsWith(SYS_PROP_PREFIX) &&
                !propName.startsWith(LOCKED_PROP_PREFIX) &&
                !propName.startsWith(ANTHILL_PROP_PREFIX)) {
                propNameList.add(propName);
            }
        }
        
        return propNameList.toArray(new String[propNameList.size()]);
    }
    
    
    @Override
    public void setDirty() {
        setDirty(true);
    }
    
    
    @Override
    public void setDirty(boolean dirty) {
        // Only marking dirty checks permission; clearing the flag with false never does, so
        // persistence code can reset it without user rights.
        if (dirty) {
            checkWritePermission();
        }
        
        super.setDirty(dirty);
    }
    
    
    /**
     * New agents skip the check, so a fresh agent can be filled in before it has a Resource to
     * check against.
     */
    protected void checkWritePermission() {
        if (!isNew()) {
            Authority.getInstance().assertPermission(this, Agent.PERMISSION_WRITE);
        }
    }

    
    public void postRestore() {
        // nothing to do
    }

    
    /**
     * Sends the current limits and throughput to the agent lock manager, when one is available,
     * after every store, so job-limit changes reach locking here rather than in the setters.
     */
    public void postStore() {
        AgentLockManagerWrapper lockManager = LockManagerService.getAgentLockManager();
        if (lockManager != null) {
            Lockable lockable = new Lockable(getId(), Handle.valueOf(this));
            AgentLockConfig config = AgentLockConfig.builder()
                    .maxPermits(getMaxJobs())
                    .maxLowPermits(getMaxLowPriorityJobs())
                    .minHighPermits(getMinHighPriorityJobs())
                    .throughput(getThroughputMetric())
                    .build();
            lockManager.addOrUpdateAgent(lockable, config);
            
            if (log.isDebugEnabled()) {
                // toString is multi-line; the newlines become ", " so the debug entry stays on one
                // line.
                String s = toString().replaceAll("\n", ", ");
                log.debug("Added/Updated agent " + s + " with " + config);
            }
        }

        if (!originallyConfigured && isConfigured) {
            originallyConfigured = isConfigured;
        }
    }

    
    /**
     * Clears the reload flag before the agent is stored.
     */
    public void preStore() {
        if (reloadAgentVariables) {
            reloadAgentVariables = false;
        } 
    }

    
    public Agent duplicateForCache() {
        // The copy is built as not new, so later setters on it do check write permission. Its
        // fields are assigned directly, bypassing setters and dirty tracking. originallyConfigured,
        // reloadAgentVariables and the cached preferredServer are not copied.
        Agent result = new Agent(false);
        
        result.setId(getId());
        result.setVer(getVer());
        
        result.name = name;
        result.description = description;
        result.endpoint = endpoint;
        result.throughputMetric = throughputMetric;
        result.maxJobs = maxJobs;
        result.minHighPriorityJobs = minHighPriorityJobs;
        result.maxLowPriorityJobs = maxLowPriorityJobs;
        result.isIgnored = isIgnored;
        result.isConfigured = isConfigured;
        result.hostname = hostname;
        result.legacyPort = legacyPort;
        result.lastStartupTime = lastStartupTime;
        result.lastOnlineTime = lastOnlineTime;
        result.preferredServerHandle = preferredServerHandle;
        // The property map is the same instance, not a copy, so property changes through either
        // agent appear in both.
        result.name2property = name2property;
        
        return result;
    }
    
    /**
     * For internal use only. Normalizes and sets the job limits without
     * marking the agent dirty.
     */
    protected void restoreJobLimits(int newMaxJobs, int newMinHighPriorityJobs, int newMaxLowPriorityJobs) {
        // Clamps like the setters but in a fixed order: max jobs at least 1, max low at most max
        // jobs, min high between 0 and max jobs, then the same fix-ups. Example (0, 3, 2): max
        // jobs 1, max low 1, min high 1, max low 0 then 1 with min high 0, giving (1, 0, 1).
        if (newMaxJobs < 1) {
            newMaxJobs = 1;
        }
        if (newMaxLowPriorityJobs > newMaxJobs) {
            newMaxLowPriorityJobs = newMaxJobs;
        }
        
        if (newMinHighPriorityJobs < 0) {
            newMinHighPriorityJobs = 0;
        }
        if (newMinHighPriorityJobs > newMaxJobs) {
            newMinHighPriorityJobs = newMaxJobs;
        }
        
        if (newMaxLowPriorityJobs > (newMaxJobs - newMinHighPriorityJobs)) {
            newMaxLowPriorityJobs = newMaxJobs - newMinHighPriorityJobs;
        }
        if (newMaxLowPriorityJobs < 1) {
            newMaxLowPriorityJobs = 1;
            newMinHighPriorityJobs--;
        }
        if (((newMaxJobs - newMinHighPriorityJobs) < 1)) {
            newMinHighPriorityJobs--;
        }

        this.maxJobs = newMaxJobs;
        this.minHighPriorityJobs = newMinHighPriorityJobs;
        this.maxLowPriorityJobs = newMaxLowPriorityJobs;
    }
    
    
    private void updateJobLimits(int newMaxJobs, int newMinHighPriorityJobs, int newMaxLowPriorityJobs) {
        // Only a maxJobs change is pushed to the LockableResource, as its max lock holders, and
        // that resource is stored immediately. The high and low limits reach the lock manager only
        // through postStore. Write permission is checked before the resource is updated, and
        // setDirty runs after the fields have been updated.
        boolean dirty = false;
        
        if (this.maxJobs != newMaxJobs) {
            checkWritePermission();
            dirty = true;
            this.maxJobs = newMaxJobs;
            
            // update the agent's lockable resource
            LockableResource resource = getAgentResource();
            // The resource is null for an agent without an id, so an unsaved agent only updates
            // its fields; the lock resource then reflects maxJobs only once it is looked up after
            // saving.
            if (resource != null) {
                resource.setMaxLockHolders(newMaxJobs);
                resource.store();
            }
        }
        if (this.minHighPriorityJobs != newMinHighPriorityJobs) {
            dirty = true;
            this.minHighPriorityJobs = newMinHighPriorityJobs;
        }
        if (this.maxLowPriorityJobs != newMaxLowPriorityJobs) {
            dirty = true;
            this.maxLowPriorityJobs = newMaxLowPriorityJobs;
        }
        if (dirty) {
            setDirty();
        }
    }
}
