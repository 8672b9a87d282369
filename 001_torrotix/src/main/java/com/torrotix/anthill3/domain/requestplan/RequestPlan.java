/*
 * Holds a named request plan that supplies values for the properties of one workflow, and keeps a
 * security resource in step with the plan's name. The workflow is held either as a loaded object
 * or as a handle, and getWorkflow dereferences the handle on first use. Property entries live in a
 * persistent list, and the add and remove methods mark the plan dirty and set each entry's owner.
 * addProperty accepts only names the workflow defines and takes the secure flag from the matching
 * workflow property. The security resource is restored or created lazily, stored with a new plan,
 * and renamed and stored again whenever the name changes.
 */
package com.torrotix.anthill3.domain.requestplan;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RequestPlan extends AbstractPersistent implements Named {
    
    private static final long serialVersionUID = -8386959258725626789L;

    private static final Logger log = Logger.getLogger(RequestPlan.class);

    // property fields
    protected String name;
    protected String description;
    /**
     * Filled when the plan is loaded with only a reference to its workflow; getWorkflow
     * dereferences it once and caches the result in workflow.
     */
    protected Handle workflowHandle;
    private Workflow workflow;
    /**
     * Stays null until initSecurityResource finds or creates a resource, and stays null for a plan
     * that is not new and has no stored resource.
     */
    private Resource securityResource = null;
    /**
     * Entries keep insertion order, and getRequestPlanProperties exposes them only as a read-only
     * view.
     */
    protected PersistentList<RequestPlanProperty> requestPlanProperties =
            new PersistentArrayList<RequestPlanProperty>();
    
    /**
     * Constructor
     */
    public RequestPlan() {
        super();
    }
    
    /**
     * Constructor
     * @param isNew
     */
    protected RequestPlan(boolean isNew) {
        super(isNew);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Only a real change marks the plan dirty and renames the security resource, so setting
        // the same name twice writes nothing.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
            
            // This goes through getSecurityResource, so on a new plan it can create and store the
            // resource before the plan itself is stored.
            updateResourceName();
        }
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
     * @return The associated workflow
     */
    public Workflow getWorkflow() {
        // The handle is dereferenced only on the first call, and later calls return the cached
        // object; with neither set the result is null.
        if (workflow == null && workflowHandle != null) {
            workflow = (Workflow) workflowHandle.dereference();
        }
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
        // Clearing the handle stops getWorkflow from falling back to the earlier workflow after
        // null is passed in. The plan is marked dirty even when the same workflow is set.
        this.workflowHandle = null;
        setDirty();
    }

    /**
     * @return unmodifiable list
     */
    public List<RequestPlanProperty> getRequestPlanProperties() {
        // Callers cannot change the list through this view, so every change goes through the add
        // and remove methods that set the dirty flag and owner.
        return Collections.unmodifiableList(requestPlanProperties);
    }

    public void setRequestPlanProperties(List<RequestPlanProperty> requestPlanProperties) {
        // Equal lists leave the plan untouched; otherwise the contents are replaced inside the
        // same persistent list instead of assigning the argument.
        if (!this.requestPlanProperties.equals(requestPlanProperties)) {
            setDirty();
            this.requestPlanProperties.clear();
            this.requestPlanProperties.addAll(requestPlanProperties);
        }
    }

    /**
     * @return The list of RequestPlanProperty names
     */
    public List<String> getPropertyNames() {
        List<String> result = new ArrayList<String>();
        for (RequestPlanProperty property : getRequestPlanProperties()) {
            result.add(property.getName());
        }
        return result;
    }

    public RequestPlanProperty getProperty(String name) {
        RequestPlanProperty result = null;
        
        // A null or blank name returns null. The name is trimmed before comparing, to match the
        // trimmed names entries carry, so "  env " finds the entry named "env"; the first match in
        // list order wins.
        if (name != null && name.trim().length() != 0) {
            name = name.trim();
            for (RequestPlanProperty property : getRequestPlanProperties()) {
                if (name.equals(property.getName())) {
                    result = property;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Remove a request plan property
     * 
     * @param requestPlanProperty
     * @return
     */
    public boolean removeRequestPlanProperty(RequestPlanProperty requestPlanProperty) {
        // The dirty flag and owner change only when the entry was actually in the list.
        boolean result = requestPlanProperties.remove(requestPlanProperty);
        if (result) {
            setDirty();
            requestPlanProperty.setRequestPlan(null);
        }
        return result;
    }

    /**
     * Add a request plan property
     * 
     * @param requestPlanProperty
     * @return
     */
    public boolean addRequestPlanProperty(RequestPlanProperty requestPlanProperty) {
        // Setting this plan as owner lets the entry reach the workflow when it works out isSecure.
        boolean result = requestPlanProperties.add(requestPlanProperty);
        if (result) {
            setDirty();
            requestPlanProperty.setRequestPlan(this);
        }
        return result;
    }

    public void addProperty(String name, String value) {
        // Needs an associated workflow. A name the workflow does not define is refused with a
        // warning, and the plan is left unchanged.
        WorkflowProperty workflowProperty = getWorkflow().getProperty(name);
        if (workflowProperty != null) {
            // The raw entries are walked so that an entry with the same name is updated in place
            // instead of being added twice; here the name is compared untrimmed.
            ListEntry<RequestPlanProperty>[] properties = requestPlanProperties.getArray();
            if (properties != null) {
                for (ListEntry<RequestPlanProperty> propertyEntry : properties) {
                    RequestPlanProperty property = propertyEntry.getTarget();
                    if (name.equals(property.getName())) {
                        property.setPropertyValue(value, workflowProperty.isSecure());
                        return;
                    }
                }
                // No entry matched, so a new one is created with the workflow's secure flag and
                // added through addRequestPlanProperty, which sets the owner and marks the plan
                // dirty.
                RequestPlanProperty property = new RequestPlanProperty(name, value, workflowProperty.isSecure());
                addRequestPlanProperty(property);
            }
        }
        else {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("Attempt to add a property to the request plan item which isn't available on the associated workflow: "
                        + "name='" + name + "'.");
            }
        }
    }

    /**
     * Restores or creates (if necessary) the security resource associated with this request plan.
     */
    void initSecurityResource() {
        // The lookup runs only while no resource is held. A resource is created only for a new
        // plan, using the current name and a handle to this plan, and restore failures are
        // rethrown unchecked.
        if (securityResource == null) {
            try {
                securityResource = ResourceFactory.getInstance().restoreForPersistent(this);
                if (securityResource == null && isNew()) {
                    ResourceType resourceType = ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_REQUEST_PLAN);
                    securityResource = new Resource(true, getName(), resourceType, new Handle(this));
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    /**
     * Gets the security resource, initializing it if necessary.
     *
     * @return The security resource for this request plan
     */
    protected Resource getSecurityResource() {
        initSecurityResource();
        return securityResource;
    }

    @Override
    public void store() {
        // The plan is stored first, and then the resource that refers to it by handle.
        super.store();

        if (isNew()) {
            initSecurityResource();
            getSecurityResource().store();
            updateResourceName();
        }
    }

    /**
     * Updates the security resource with our name.
     */
    private void updateResourceName() {
        // The resource is null only when none was found and the plan is not new, and in that case
        // the name is not copied.
        Resource resource = getSecurityResource();
        if (resource != null) {
            resource.setName(name);
            resource.store();
        }
    }
}
