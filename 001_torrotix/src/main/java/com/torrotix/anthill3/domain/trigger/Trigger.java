/*
 * Holds the state that every kind of trigger shares: a name, references to a workflow and to an
 * optional server group, per-trigger property overrides, and forced, enabled and priority
 * settings. The workflow and server group are each kept as a Handle and as a transient cached
 * object that is resolved from the handle on first access. Setters mark the object dirty through
 * setDirty when they change state. Subclasses implement duplicate, and copyCommonAttributes copies
 * the shared fields into another instance.
 */
package com.torrotix.anthill3.domain.trigger;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.triggercode.Triggerable;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * A trigger responsible for kicking off a workflow.
 */
public abstract class Trigger 
    extends AbstractPersistent
    implements Named, Triggerable {
    
    /**
     * Logger - used to log messages from this class.
     */
    private static final Logger log =
            Logger.getLogger(Trigger.class);
    
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID =
            -6262477115708003357L;
    
    @XMLBasicElement(name="name")
    private String name = null;
    
    /**
     * Transient, so Java serialization skips it, and getWorkflow rebuilds it from workflowHandle
     * when it is next needed.
     */
    private transient Workflow workflow = null;
    protected Handle workflowHandle = null;
    
    private transient ServerGroup serverGroup = null;
    protected Handle serverGroupHandle = null;

    /**
     * Package-private, and NORMAL until setPriority changes it.
     */
    WorkflowPriorityEnum priority = WorkflowPriorityEnum.NORMAL;
    
    /**
     * Overrides keyed by property name, both Strings. A name is present only while it has a
     * non-null value, because setProperty removes the entry for null.
     */
    @XMLNestedMapElement(
        name = "property-map",
        entryName = "name-2-value",
        keyName = "name",
        valueName = "Value",
        keyType = String.class,
        valueType = String.class
    )
    protected HashMap propertyname2value = new HashMap();
    
    @XMLBasicElement(name="forced")
    protected boolean forced = false;
    
    @XMLBasicElement(name="enabled")
    protected boolean enabled = true;
    
    /**
     * Default constructor.
     */
    public Trigger() {
        super();
    }
    
    /**
     * Full constructor.
     * 
     * @param isNew
    */
    public Trigger(boolean isNew) {
        super(isNew);
    }
    
    /**
     * A disabled trigger is never triggerable. getProject returns non-null only when getWorkflow
     * is non-null, so once p != null passes, getWorkflow().isActive() cannot be called on a null
     * workflow.
     */
    public boolean isTriggerable() {
        if (!isEnabled()) {
            return false;
        }
        
        Project p = getProject();
        return (p != null && p.isActive() && getWorkflow().isActive());
    }
    
    /**
     * Sets the name.
     */
    public void setName(String name) {
        // Marks the object dirty only when the name actually changes, so setting the same name
        // again leaves it clean.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Named#getName()
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the project.
     */
    public Project getProject() {
        // Stays null when no workflow is set or the handle resolves to nothing.
        Project project = null;
        
        if (getWorkflow() != null) {
            project = getWorkflow().getProject();
        }
        
        return project;
    }
    
    /**
     * Gets the workflow.
     */
    public Workflow getWorkflow() {
        // Dereferences the handle once and caches the result; a null handle leaves the result
        // null.
        if ((workflow == null) && (workflowHandle != null)) {
            workflow = (Workflow) workflowHandle.dereference();
        }
        
        return workflow;
    }
    
    /**
     * Sets the workflow.
     */
    public void setWorkflow(Workflow workflow) {
        // A null workflow is rejected here, while setWorkflowHandle accepts a null handle.
        if (workflow == null) {
            throw new NullPointerException(
                    "Build Profile parameter is null");
        }

        setDirty();
        this.workflow = workflow;
        // Keeps the handle in step with the cache, because copyCommonAttributes and the lazy
        // lookup in getWorkflow read only the handle.
        this.workflowHandle = new Handle(workflow);
    }
    
    /**
     * Sets the workflow handle.
     */
    public void setWorkflowHandle(Handle workflowHandle) {
        setDirty();
        // Drops the cached workflow so that the next getWorkflow dereferences the new handle
        // instead of returning the old object.
        workflow = null;
        this.workflowHandle = workflowHandle;
    }
    
    public ServerGroup getServerGroup() {
        // Resolves lazily in the same way as getWorkflow; a trigger without a server group returns
        // null.
        if ((serverGroup == null) && (serverGroupHandle != null)) {
            serverGroup = (ServerGroup) serverGroupHandle.dereference();
        }

        return serverGroup;
    }
    public void setServerGroup(ServerGroup serverGroup) {
        setDirty();
        this.serverGroup = serverGroup;
        // A null group clears both the cache and the handle.
        this.serverGroupHandle = (serverGroup == null) ? null : new Handle(serverGroup);
    }
    public void setServerGroupHandle(Handle serverGroupHandle) {
        setDirty();
        // Clears the cache so that getServerGroup resolves the new handle.
        serverGroup = null;
        this.serverGroupHandle = serverGroupHandle;
    }
    
    /**
     * Sets the override property
     * @param name
     * @param value
     */
    public void setProperty(String name, String value) {
        // Marks the object dirty on every call, even when the value is unchanged or the name was
        // never present.
        setDirty();
        // A null value removes the override, so getProperty then returns null for that name.
        if (value == null) {
            this.propertyname2value.remove(name);
        }
        else  {
            this.propertyname2value.put(name, value);
        }
    }
    
    public void clearProperties() {
        // An empty map causes no change and no dirty flag.
        if (!propertyname2value.isEmpty()) {
            setDirty();
            propertyname2value.clear();
        }
    }
    
    /**
     * Gets the override property
     * @param name
     */
    public String getProperty(String name) {
        String result = (String) propertyname2value.get(name);
        
        return result;
    }
    
    public String[] getPropertyNames() {
        Set keySet = propertyname2value.keySet();
        String[] result = new String[keySet.size()];
        
        keySet.toArray(result);
        // Sorted to give callers a stable order: keys {"b","a"} yield ["a","b"], and an empty map
        // yields an empty array.
        Arrays.sort(result);
        
        return result;
    }
    
    public void setForced(boolean forced) {
        if (this.forced != forced) {
            setDirty();
            this.forced = forced;
        }
    }
    
    public boolean isForced() {
        return forced;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            setDirty();
            this.enabled = enabled;
        }
    }

    public WorkflowPriorityEnum getPriority() {
        return priority;
    }

    public void setPriority(WorkflowPriorityEnum priority) {
        // Uses commons-lang's null-safe equals, so a null priority on either side compares without
        // error.
        if (!ObjectUtils.equals(this.priority, priority)) {
            setDirty();
            this.priority = priority;
        }
    }
    
    /**
     * Duplicates the trigger object.
     */
    public abstract Trigger duplicate();
    
    /**
     * Copies the handles and nulls the caches, so the target resolves its workflow and server
     * group lazily from the same handles. Overrides are merged with putAll into the target's own
     * map rather than sharing this map, and the target ends up dirty.
     */
    protected void copyCommonAttributes(Trigger target) {
        target.name = this.name;
        target.workflow = null;
        target.workflowHandle = this.workflowHandle;
        target.serverGroup = null;
        target.serverGroupHandle = this.serverGroupHandle;
        target.propertyname2value.putAll(this.propertyname2value);
        target.forced = this.forced;
        target.enabled = this.enabled;
        target.priority = this.priority;
        target.setDirty();
    }
    
    protected void applyUserOverriddenPropertyValues(BuildRequest request) {
        // Walks the overrides in sorted name order. A workflow must be set, because getWorkflow()
        // is dereferenced without a check.
        for (String name : this.getPropertyNames()) {
            WorkflowProperty property = this.getWorkflow().getProperty(name);
            // Overrides for names that the workflow doesn't define, or doesn't let users override,
            // are skipped silently.
            if (property != null && property.isUserMayOverride()) {
                String value = getProperty(name);
                // Built from the workflow property's PropertyValue via withValue, carrying the
                // trigger's override text.
                PropertyValue pv = property.getPropertyValue().withValue(value);
                if (log.isDebugEnabled()) {
                    log.debug("Adding property " + name);
                }
                request.setPropertyValue(name, pv);
            }
        }
        
    }


}
