/*
 * Holds one name and value pair owned by a request plan. The name is trimmed, must not be blank
 * and cannot change once set. The secure status is not stored: isSecure looks up the workflow
 * property of the same name through the owning plan. getPropertyValue and setPropertyValue both
 * depend on it, so they need an owner that has a workflow.
 */
package com.torrotix.anthill3.domain.requestplan;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.commons.util.ObjectUtil;

public class RequestPlanProperty
extends AbstractPersistentDependent
implements Named {

    /** Serial version UID */
    private static final long serialVersionUID = -9161388950684240619L;
    
    // property fields
    protected String name;
    protected String value;

    /**
     * Constructor
     */
    public RequestPlanProperty() {
        super();
    }

    /**
     * Constructor
     * @param name
     */
    public RequestPlanProperty(String name) {
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("name can not be null or empty.");
        }
        this.name = name.trim();
    }

    /**
     * Constructor
     * @param name
     * @param value
     * @param secure
     */
    protected RequestPlanProperty(String name, String value, boolean secure) {
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("name can not be null or empty.");
        }
        this.name = name.trim();
        this.value = value;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("name can not be null or empty.");
        }
        name = name.trim();
        // Setting the same trimmed name again is allowed. With name "a", setName(" a ") passes and
        // still marks the entry dirty, while setName("b") throws.
        if (this.name != null) {
            if (!ObjectUtil.isEqual(this.name, name)) {
                throw new IllegalStateException("name can not be changed once set");
            }
        }
        setDirty();
        this.name = name;
    }

    public RequestPlan getRequestPlan() {
        return (RequestPlan)getOwner();
    }

    public void setRequestPlan(RequestPlan requestPlan) {
        // A null argument is ignored, so the current owner and the dirty state stay as they are.
        if (requestPlan != null) {
            setOwner(requestPlan);
            setDirty();
        }
    }

    public PropertyValue getPropertyValue() {
        // A fresh PropertyValue is built on each call, with the secure flag taken from isSecure.
        return new PropertyValue(value, isSecure());
    }

    public void setPropertyValue(PropertyValue value) {
        // The comparison is against the current value together with its derived secure flag; only
        // the plain value string is kept, and a null argument clears it.
        if (!ObjectUtil.isEqual(getPropertyValue(), value)) {
            setDirty();
            this.value = value == null ? null : value.getValue();
        }
    }

    public void setPropertyValue(String value, boolean secure) {
        // The secure argument affects only the comparison, because isSecure works out the flag
        // again whenever it is read.
        setPropertyValue(new PropertyValue(value, secure));
    }

    public boolean isSecure() {
        // secure is taken from the matching workflow property
        boolean secure = false;
        
        // Throws if the entry has no owner plan or the plan has no workflow; returns false when
        // the workflow defines no property with this name.
        RequestPlan requestPlan = getRequestPlan();
        Workflow workflow = requestPlan.getWorkflow();
        WorkflowProperty workflowProperty = workflow.getProperty(name);
        if (workflowProperty != null) {
            secure = workflowProperty.isSecure();
        }
        return secure;
    }
}
