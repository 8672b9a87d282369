/*
 * Keeps a named group of agents, which user-facing messages call an Environment, and persists it
 * together with a free-form set of properties. Members are held only as agent ids and are turned
 * into Agent objects or service endpoints on request through AgentFactory. Properties load lazily
 * from ServerGroupFactory the first time they are touched, and every change goes through
 * setPropertyValue, which marks the group dirty. Storing a new group also creates a security
 * Resource, and renaming the group renames that Resource. Deletion is refused while the group is
 * still referenced, and the preStore/postStore pair tells the lock manager when agents were added.
 */
package com.torrotix.anthill3.domain.servergroup;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentProperty;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentPropertyFactory;
import com.torrotix.anthill3.domain.property.PropertyInformation;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueHolder;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.persistence.collections.PersistentSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.Validate;

public class ServerGroup 
    extends AbstractPersistent 
    implements Named, LifecycleStoreRestore, PropertyValueHolder<PropertyValue> { 
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = -3589260988714167223L;
    
    /**
     * Permission names checked against this group; delete requires SEC_PERM_WRITE before it runs
     * any usage query.
     */
    public static final String SEC_PERM_READ         = "read";
    public static final String SEC_PERM_WRITE        = "write";
    public static final String SEC_PERM_USE          = "use";
    public static final String SEC_PERM_SECURITY     = "security";
    
    /**
     * These three fields are package-private, so the factory and importer in this package can read
     * them directly; the setters are what mark the group dirty.
     */
    String name = null;
    String shortName = null;
    String description = null;

    /**
     * Holds agent ids rather than Agent objects, so arrays built from it follow the set's
     * iteration order and restore each agent again on every call.
     */
    protected PersistentSet<Long> agentSet = new PersistentHashSet<Long>();       // Agent ids
    private final boolean isStored = false;
    
    /**
     * Set by preStore and read and reset by postStore, so it only carries meaning between those
     * two hooks of a single store.
     */
    private boolean hadAgentAdded = false;
    
    
    /**
     * A publicly built group is always new; the protected constructor takes the flag explicitly,
     * and the importer passes true.
     */
    public ServerGroup() {
        this(true);
    }

    /**
     * @param isNew
     */
    protected ServerGroup(boolean isNew) {
        super(isNew);
    }

    /**
     * @param name
     */
    public void setName(String name) {
        // Only a real change marks the group dirty and renames its security resource, so setting
        // the same name again, null over null included, touches nothing.
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.setDirty();
            this.name = name;
            updateResourceName();
        }
    }

    /**
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * @param shortName
     */
    public void setShortName(String shortName) {
        // Unlike setName, this marks the group dirty on every call, even when the value is
        // unchanged.
        setDirty();
        this.shortName = shortName;
    }
    
    /**
     * @return
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * @param description
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * @return
     */
    public String getDescription() {
        return description;
    }

    
    /**
     * @param agent
     */
    public void addServer(Agent agent) {
        // A null agent fails through Validate with a NullPointerException; adding an agent that is
        // already a member leaves the group clean.
        Validate.notNull(agent, "Can not add null agent from ServerGroup");
        if (!containsServer(agent)) {
            setDirty();
            agentSet.add(agent.getId());
        }
    }
    
    /**
     * @param agent
     * @return boolean
     */
    public boolean containsServer(Agent agent) {
        // Membership is decided by id alone, and a null agent fails here on getId().
        return agentSet.contains(agent.getId());
    }

    /**
     * @param agent
     */
    public void removeServer(Agent agent) {
        Validate.notNull(agent, "Can not remove null agent from ServerGroup");
        if (containsServer(agent)) {
            setDirty();
            agentSet.remove(agent.getId());
        }   
    }

    public void removeAllServers() {
        // Clearing an already empty set does not mark the group dirty.
        if (!agentSet.isEmpty()) {
            setDirty();
            agentSet.clear();
        }
    }

    /**
     * @return Agent[]
     */
    public Agent[] getAgentArray() {
        // The array is sized first and then filled in set order; a failed restore for any id
        // aborts the whole call as a PersistenceRuntimeException.
        Agent[] result = new Agent[agentSet.size()];
        try {
            AgentFactory factory = AgentFactory.getInstance();
            int i = 0;
            for (Long id : agentSet) {
                result[i] = factory.restore(id);
                i++;
            }
            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * @return ServiceEndpoint[]
     */
    public ServiceEndpoint[] getServerArray() {
        ServiceEndpoint[] result = new ServiceEndpoint[agentSet.size()];
        int i = 0;
        try {
            for (Long agentId : agentSet) {
                // Works like getAgentArray but keeps only each agent's endpoint; the XML exporter
                // uses these endpoints to look the agents up again.
                result[i++] = AgentFactory.getInstance().restore(agentId).getEndpoint();
            }
            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * @return ProjectEnvironmentProperty[] - the environment properties for a given project.
     * @throws PersistenceException 
     */
    public ProjectEnvironmentProperty[] getEnvironmentPropertiesForProject(Project project) throws PersistenceException {
        // The lookup is keyed on both the project and this group, so the result holds only
        // properties that belong to this pairing.
        return ProjectEnvironmentPropertyFactory.getInstance().restoreAllForProjectAndServerGroup(project, this);
    }

    public void delete() throws UnableToDeleteException {
        try {
            try {
                // The permission check comes first, so a caller without write access gets an
                // UnableToDeleteException before any usage is counted.
                Authority.getInstance().assertPermission(this, SEC_PERM_WRITE);
            }
            catch (AuthorizationRuntimeException e) {
                throw new UnableToDeleteException("Can not delete Enviroment - " + e.getMessage(), e);
            }
            
            ServerGroupFactory factory = ServerGroupFactory.getInstance();

            String[] envNames = factory.getEnvironmentGroupNamesForEnvironment(this);
            // Each of the four checks below adds a section ending in ';' to one message, so all
            // blocking reasons are reported together; for example, groups A and B plus 3 build
            // requests give "Cannot delete Environment - used by Environment Groups: A, B;Build
            // Request Count: 3;".
            StringBuffer errorMessage = new StringBuffer("Cannot delete Environment - used by ");
            boolean isError = false;
            
            if (envNames.length > 0) {
                errorMessage.append("Environment Groups: ");
                errorMessage.append(envNames[0]);
                for (int i = 1; i < envNames.length; i++) {
                    errorMessage.append(", ").append(envNames[i]);
                }
                errorMessage.append(";");
                isError = true;
            }
            
            long buildRequestCount = factory.restoreBuildRequestCountForServerGroup(this);
            if (buildRequestCount > 0) {
                errorMessage.append("Build Request Count: ").append(buildRequestCount).append(";");
                isError = true;
            }

            long workflowCaseCount = factory.restoreWorkflowCaseCountForServerGroup(this);
            if (workflowCaseCount > 0) {
                errorMessage.append("Workflow Execution Count: ").append(workflowCaseCount).append(";");
                isError = true;
            }

            Map<String, String> project2workflowMap = factory.restoreProjectWorkflowTriggerNamesForServerGroup(this);
            if (project2workflowMap.size() > 0) {
                errorMessage.append("Workflow Triggers in Project/Workflow: ");
                boolean isFirst = true;

                // Each trigger is written as project/workflow, with a comma before every entry
                // except the first, in the map's key order.
                for (String project : project2workflowMap.keySet()) {
                    if (isFirst) {
                        isFirst = false;
                    }
                    else {
                        errorMessage.append(",");
                    }
                    errorMessage.append(project).append("/").append(project2workflowMap.get(project));
                }

                isError = true;
            }

            if (isError) {
                throw new UnableToDeleteException(errorMessage.toString());
            }

            // Reached only when none of the four checks found a reference.
            super.delete();
        }
        catch (PersistenceException e) {
            throw new UnableToDeleteException(e.getMessage(), e);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#store()
     */
    public void store() {
        // The group is persisted first; then, if it still reports being new, a Resource of the
        // environment type is created with the group's name and a handle to it, and
        // updateResourceName later keeps that name in step.
        super.store();
        if (isNew()) {
            try {
                // resource type id of server groups
                ResourceType resourceType = ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_ENVIRONMENT);
                Resource resource = new Resource(true, this.getName(), resourceType, Handle.valueOf(this));
                resource.store();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    private void updateResourceName() {
        try {
            // When no Resource exists for this group yet, the rename is skipped and only the
            // group's own name changes.
            Resource resource = ResourceFactory.getInstance().restoreForPersistent(this);
            if (resource != null) {
                resource.setName(name);
                resource.store();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#preStore()
     */
    public void preStore() {
        // Records whether this store carries newly inserted agent ids; removals alone do not raise
        // the flag.
        hadAgentAdded = (agentSet != null && 
                agentSet.getInsertedSet().size() > 0);
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postStore()
     */
    public void postStore() {
        if (hadAgentAdded) {
            // The lock manager is told once per store that added agents, and the flag is cleared
            // so the next store does not notify again.
            LockManagerService.getLockManager().notifyNewResourcesAvailable();
            hadAgentAdded = false;
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postRestore()
     */
    public void postRestore() {
        
    }

    public Map<String, PropertyInformation> getPropertyMap() {
        // Returns a read-only, case-insensitively sorted copy; keys that differ only in case
        // collapse to one entry in the copy, with the later one kept, while the stored map is left
        // unchanged.
        Map<String, PropertyInformation> map = new TreeMap<String, PropertyInformation>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(getPersistentPropertyMap());
        return Collections.unmodifiableMap(map);
    }
    
    protected void initPropertyValues() {
        // Loads at most once: a new group starts with an empty map and runs no query, a stored
        // group loads its values through the factory, and a load failure becomes a
        // PersistenceRuntimeException.
        if (properties == null) {
            if (this.isNew()) {
                this.properties = new PersistentHashMap<String, PropertyInformation>();
            }
            else {
                try {
                    this.properties = getServerGroupFactory().lazyRestorePropertyValuesForServerGroup(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
            
        }
    }
    
    protected ServerGroupFactory getServerGroupFactory() {
        return ServerGroupFactory.getInstance();
    }
    protected PersistentMap<String, PropertyInformation> getPersistentPropertyMap() {
        initPropertyValues();
        
        return properties;
    }
    
    /**
     * Stays null until the first call to getPersistentPropertyMap fills it through
     * initPropertyValues.
     */
    private PersistentMap<String, PropertyInformation> properties = null;
    
    
    public String[] getPropertyNames() {
        // Names come from the case-insensitive copy, so case variants appear once, and they are
        // sorted with the same ordering.
        String[] result = getPropertyMap().keySet().toArray(new String[0]);
        Arrays.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

   

   
    public PropertyValue getPropertyValue(String name) {
        // Reads the stored map directly rather than the case-insensitive copy; an unknown name
        // gives null.
        PropertyInformation pinfo = getPersistentPropertyMap().get(name);
        return (pinfo == null) ? null : pinfo.getPropertyValue();
    }

   
    public boolean hasPropertyValue(String name) { 
        return getPropertyValue(name) != null;
    }


    public void removePropertyValue(String name) {
        // A null value sends the call into the removal branch of the three-argument setter.
        setPropertyValue(name, (PropertyValue) null);
    }

    
   
        
    public void setPropertyValue(String name, String value, boolean secure) {
        // Wraps the raw string and secure flag, then goes through the overload that keeps any
        // existing description.
        setPropertyValue(name, new PropertyValue(value, secure));
    }
    
    /**
     * 
     * @param name
     * @param description
     * @param value
     * @param secure
     */
    public void setPropertyValue(String name, String description, String value, boolean secure) {
        setPropertyValue(name, description, new PropertyValue(value, secure));
    }


    public void setPropertyValue(String name, PropertyValue value) {
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
        // The existing description is looked up so that changing only the value does not drop it.
        PropertyInformation propInfo = getPersistentPropertyMap().get(name);
        String desc = null;

        if (propInfo != null) {
            desc = propInfo.getDescription();
        }

        setPropertyValue(name, desc, value);
    }


    /**
     * 
     * @param name
     * @param description
     * @param value
     */
    public void setPropertyValue(String name, String description, PropertyValue value) {
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
        
        PropertyInformation oldInfo = getPersistentPropertyMap().get(name);
        // Old and new entries are compared as whole PropertyInformation objects: setting "port"
        // again with the same value and description changes nothing and stays clean, while a new
        // value or description replaces the entry and marks the group dirty.
        PropertyInformation newInfo = new PropertyInformation(value, description);
        
        if (ObjectUtil.isEqual(oldInfo, newInfo) == false) {
            setDirty();
            // A null PropertyValue, or one whose inner value is null, removes the entry and
            // ignores the description.
            if (value == null || value.getValue() == null) {
                getPersistentPropertyMap().remove(name);
            }
            else {
                getPersistentPropertyMap().put(name, newInfo);
            }
        }
    }

    @Override
    public void setDirty() {
        super.setDirty();
    }
}
