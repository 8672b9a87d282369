package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.property.CascadablePropertyValue;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Represents a workflow property.
 *
 */
@XMLSerializableElement(name="workflow-property")
public class WorkflowProperty extends Property {

    /*
     * ================
     * Class Data
     * ================
     */

    private static final Logger log = Logger.getLogger(WorkflowProperty.class);

    private static final long serialVersionUID = 1422840942948656803L;

    /*
     * ================
     * Instance data
     * ================
     */

    protected boolean requiredByDefinition;
    protected boolean userOverride;
    protected String label;
    protected boolean required;
    protected boolean cascaded;

    @XMLNestedCollectionElement(name = "allowed-value-list", nestedName = "allowed-value",
            collectionType = ArrayList.class, itemType = String.class)
    protected List<String> allowedValues = new ArrayList<String>();

    @XMLBasicElement(name = "allowed-values-script")
    protected String allowedValuesScript;

    @XMLBasicElement(name = "type-name", itemStrategy = WorkflowPropertyTypeEnum.WorkflowPropertyTypeEnumItemMarshallingStrategy.class)
    protected WorkflowPropertyTypeEnum type;

    @XMLNestedCollectionElement(name = "input-property-list", nestedName = "property-name",
            collectionType = ArrayList.class, itemType = String.class)
    protected List<String> inputProperties = new ArrayList<String>();

    @XMLBasicElement(name = "value-script")
    protected String valueScript;

    @XMLBasicElement(name = "job-exec-agent-filter", hasSuperfluousContainer = true)
    protected AgentFilter jobExecutionAgentFilter;

    @XMLBasicElement(name="job-exec-job-config", hasSuperfluousContainer=true)
    protected Handle jobExecutionJobConfigHandle;
    /**
     * Not serialized; resolved lazily from jobExecutionJobConfigHandle, which is the persisted
     * reference.
     */
    protected transient JobConfig jobExecutionJobConfig;

    /*
     * ================
     * Constructors
     * ================
     */

    /**
     * Create an empty workflow property
     */
    public WorkflowProperty() {
        this(WorkflowPropertyTypeEnum.TEXT);
    }

    /**
     * Create an empty workflow property of the specified type
     */
    public WorkflowProperty(WorkflowPropertyTypeEnum type) {
        // The type must be non-null. Every type except TEXT, including TEXT_AREA and CHECKBOX,
        // starts with user override enabled.
        this.type = type;
        if (!type.isText()) {
            this.userOverride = true;
        }

        // A TEXT_SECURE property is always created secure, so its value is treated as secure from
        // the start.
        if (type.isTextSecure()) {
            super.setSecure(true);
        }
    }

    /**
     * Create an empty workflow property with specified name
     *
     * @param name the name for the property
     */
    public WorkflowProperty(String name) {
        this(name, WorkflowPropertyTypeEnum.TEXT);
    }

    /**
     * Create an workflow property with specified name and type
     *
     * @param name the name for the property
     * @param type the type for the property
     */
    public WorkflowProperty(String name, WorkflowPropertyTypeEnum type) {
        // Same type defaults as the single-argument constructor, applied after the name is set.
        super(name);
        this.type = type;
        if (!type.isText()) {
            this.userOverride = true;
        }

        if (type.isTextSecure()) {
            super.setSecure(true);
        }
    }

    /*
     * ====================
     * Setters and getters
     * ====================
     */
    /**
     * Set the name of this property
     *
     * @param name the name for this property
     */
    @Override
    public void setName(String name) {
        // Checked before the superclass rename, so the name stays unchanged when this throws.
        if (isRequiredByDefinition()) {
            throw new IllegalArgumentException("Property \"" + getName()
                    + "\" is required by workflow definition, name can not be changed");
        }

        super.setName(name);
    }

    /**
     * Whether or not this workflow property has been added to workflow because the workflow definition references it or none.
     *
     * @return boolean
     */
    public boolean isRequiredByDefinition() {
        return requiredByDefinition;
    }

    /**
     * @see #isRequiredByDefinition()
     * @param requiredByDefinition
     */
    protected void setRequiredByDefinition(boolean requiredByDefinition) {
        // Like the other setters, this marks the property dirty only when the value actually
        // changes.
        if (requiredByDefinition != this.requiredByDefinition) {
            setDirty();
            this.requiredByDefinition = requiredByDefinition;
        }
    }

    /**
     * @return boolean
     */
    public boolean isUserMayOverride() {
        return userOverride;
    }

    /**
     * @param userOverride true if the user may override this property
     */
    public void setUserMayOverride(boolean userOverride) {
        if (userOverride != this.userOverride) {
            setDirty();
            this.userOverride = userOverride;
        }
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        // Null-safe comparison: null to null is no change, and null to any text (or back) is a
        // change.
        if (label == null ? this.label != null : !label.equals(this.label)) {
            setDirty();
            this.label = label;
        }
    }

    /**
     * @return true if this property is required
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * @param isRequired true if this property is required
     */
    public void setRequired(boolean isRequired) {
        if (isRequired != required) {
            setDirty();
            required = isRequired;
        }
    }

    /**
     * @return the input values on which this property depends
     */
    public List<String> getInputProperties() {
        // Read-only view; callers must go through setInputProperties to change the list.
        return Collections.unmodifiableList(inputProperties);
    }

    /**
     * Sets the input values on which this property depends
     *
     * @param inputProperties
     */
    public void setInputProperties(Collection<String> inputProperties) {
        // The argument is copied, so later changes to the caller's collection do not reach this
        // property. A null argument leaves an empty list.
        if (!this.inputProperties.equals(inputProperties)) {
            setDirty();
            if (inputProperties == null) {
                this.inputProperties = new ArrayList<String>();
            }
            else {
                this.inputProperties = new ArrayList<String>(inputProperties);
            }
        }
    }

    /**
     * @return this properties allowed values
     */
    public String[] getAllowedValues() {
        // Returns a new array, so changes to it do not affect this property.
        String[] result = new String[allowedValues.size()];
        allowedValues.toArray(result);
        return result;
    }

    /**
     * @param allowedValues the allowedValues to set
     */
    public void setAllowedValues(String[] allowedValues) {
        List<String> newAllowedValues = new ArrayList<String>();
        if (allowedValues != null) {
            Collections.addAll(newAllowedValues, allowedValues);
        }

        // List.remove drops the first empty string and the first null from the copy.
        newAllowedValues.remove("");
        newAllowedValues.remove(null);

        // Dirty when the new list differs from the stored list in content or order.
        if (!this.allowedValues.equals(newAllowedValues)) {
            setDirty();
            this.allowedValues.clear();
            this.allowedValues.addAll(newAllowedValues);
        }
    }

    /**
     * @return the allowedValuesScript
     */
    public String getAllowedValuesScript() {
        return allowedValuesScript;
    }

    /**
     * @param allowedValuesScript the allowedValuesScript to set
     */
    public void setAllowedValuesScript(String allowedValuesScript) {
        if (!StringUtils.equals(this.allowedValuesScript, allowedValuesScript)) {
            this.allowedValuesScript = allowedValuesScript;
            setDirty();
        }
    }

    /**
     * @return this workflow property's type
     */
    public WorkflowPropertyTypeEnum getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(WorkflowPropertyTypeEnum type) {
        // Unlike the constructors, this does not change userOverride or the secure flag for the
        // new type.
        if (!this.type.equals(type)) {
            setDirty();
            this.type = type;
        }
    }

    public PropertyValue getPropertyValue() {
        // Builds a new value object on each call, carrying the raw value plus the secure and
        // cascaded flags.
        return new CascadablePropertyValue(super.getValue(), isSecure(), isCascaded());
    }

    /**
     * Gets the default property value.
     * @return The default property value as a string.
     * @deprecated
     */
    @Override
    @Deprecated
    public String getValue() {
        return super.getValue();
    }

    /**
     * Sets the default property value.
     * @param value The property value to set as a string.
     * @deprecated
     */
    @Override
    @Deprecated
    public void setValue(String value) {
        super.setValue(value);
    }

    /**
     * @param value the value to set
     */
    public void setPropertyValue(PropertyValue value) {
        // Compares the whole value object, flags included. A null value clears both the value and
        // the secure flag; cascaded is left as it is.
        if (!ObjectUtil.isEqual(getPropertyValue(), value)) {
            setDirty();
            super.setValue(value == null ? null : value.getValue());
            setSecure(value == null ? false : value.isSecure());
        }
    }

    /**
     * @param value
     * @param isSecure
     */
    public void setPropertyValue(String value, boolean isSecure) {
        setPropertyValue(new PropertyValue(value, isSecure));
    }

    /**
     * Any non-null script counts, including an empty string, and either script is enough.
     */
    public boolean isScriptedValue() {
        return getValueScript() != null || getAllowedValuesScript() != null;
    }

    /**
     * @return this properties workflow
     */
    public Workflow getWorkflow() {
        // The owner must be a Workflow or null; any other owner type fails with
        // ClassCastException.
        return ((Workflow) getOwner());
    }

    /**
     * @return the value script if present; otherwise, <code>null</code>
     */
    public String getValueScript() {
        return valueScript;
    }

    /**
     * Sets the value script used to determine property value dynamically
     *
     * @param valueScript the value script
     */
    public void setValueScript(String valueScript) {
        if (!ObjectUtil.isEqual(this.valueScript, valueScript)) {
            setDirty();
            this.valueScript = valueScript;
        }
    }

    /*
     * ===============
     * Other methods
     * ===============
     */
    /**
     * Duplicates this workflow property
     *
     * @return copy of this workflow property
     */
    @Override
    public WorkflowProperty duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }

        try {
            // Built with the same type so the constructor defaults apply first;
            // copyCommonAttributes then overwrites them.
            WorkflowProperty result = new WorkflowProperty(getType());
            copyCommonAttributes(result);
            return result;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
    }

    /**
     * Copies this workflow property's attributes to the target
     *
     * @param prop the target property to receive attributes
     */
    protected void copyCommonAttributes(WorkflowProperty prop) {
        // Superclass attributes are copied first. requiredByDefinition is copied later; once it is
        // true, setName on the copy throws.
        super.copyCommonAttributes(prop);

        prop.setLabel(getLabel());
        prop.setRequired(isRequired());
        prop.setUserMayOverride(isUserMayOverride());
        prop.setRequiredByDefinition(isRequiredByDefinition());
        prop.setAllowedValues(getAllowedValues());
        prop.setValueScript(getValueScript());
        prop.setInputProperties(getInputProperties());
        prop.setAllowedValuesScript(getAllowedValuesScript());
        prop.setCascaded(isCascaded());
    }

    /**
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares. Keep the two in sync; inputProperties,
        // cascaded and the scripts other than valueScript are in neither.
        int hash = super.hashCode();
        hash = 43 * hash + (getType() != null ? getType().hashCode() : 0);
        hash = 43 * hash + (this.requiredByDefinition ? 1 : 0);
        hash = 43 * hash + (this.userOverride ? 1 : 0);
        hash = 43 * hash + (this.label != null ? this.label.hashCode() : 0);
        hash = 43 * hash + (this.required ? 1 : 0);
        hash = 43 * hash + (this.allowedValues != null ? this.allowedValues.hashCode() : 0);
        hash = 43 * hash + (this.valueScript != null ? this.valueScript.hashCode() : 0);
        return hash;
    }

    /**
     * @param o the object to compare to
     * @return true if the objects are equivalent
     */
    @Override
    public boolean equals(Object o) {
        // Superclass equality is checked first, then the fields of this class.
        if (!super.equals(o)) {
            return false;
        }
        else if (!(o instanceof WorkflowProperty)) {
            return false;
        }

        WorkflowProperty that = (WorkflowProperty) o;

        if (this.requiredByDefinition != that.requiredByDefinition) {
            return false;
        }
        else if (!this.getType().equals(that.getType())) {
            return false;
        }
        else if (this.userOverride != that.userOverride) {
            return false;
        }
        else if (this.required != that.required) {
            return false;
        }
        else if (!ObjectUtil.isEqual(this.label, that.label)) {
            return false;
        }
        else if (!ObjectUtil.isEqual(this.allowedValues, that.allowedValues)) {
            return false;
        }
        else if (!ObjectUtil.isEqual(this.valueScript, that.valueScript)) {
            return false;
        }
        else {
            return true;
        }
    }

    public boolean isDynamicValueEnabled() {
        // Always true for workflow properties.
        return true;
    }

    /**
     * @return true if this property's value is obtained from a job execution
     */
    public boolean isJobExecutionValue() {
        // Both a filter and a job config are required. Calling this may dereference the config
        // handle.
        return (getJobExecutionAgentFilter() != null && getJobExecutionJobConfig() != null);
    }

    /**
     * @return the agent filter used for job execution result retrieval
     */
    public AgentFilter getJobExecutionAgentFilter() {
        return jobExecutionAgentFilter;
    }

    /**
     * Sets the agent filter used for job execution result retrieval
     */
    public void setJobExecutionAgentFilter(AgentFilter agentFilter) {
        if (!ObjectUtil.isEqual(jobExecutionAgentFilter, agentFilter)) {
            setDirty();
            this.jobExecutionAgentFilter = agentFilter;
        }
    }

    /**
     * Initializes the job config if required
     */
    protected void initJobExecutionJobConfig() {
        // Dereferences at most once; with a null handle the config stays null.
        if (jobExecutionJobConfig == null && jobExecutionJobConfigHandle != null) {
            jobExecutionJobConfig = (JobConfig) jobExecutionJobConfigHandle.dereference();
        }
    }

    /**
     * @return the job config whose result this property obtains from
     */
    public JobConfig getJobExecutionJobConfig() {
        initJobExecutionJobConfig();
        return jobExecutionJobConfig;
    }

    /**
     * Sets the job config whose result this property obtains from
     */
    public void setJobExecutionJobConfig(JobConfig jobConfig) {
        // Resolve first so the comparison sees the persisted config rather than an unloaded null.
        initJobExecutionJobConfig();

        if (!ObjectUtil.isEqual(jobExecutionJobConfig, jobConfig)) {
            setDirty();
            this.jobExecutionJobConfig = jobConfig;
            // Keeps the persisted handle in step with the transient config.
            this.jobExecutionJobConfigHandle = Handle.valueOf(jobExecutionJobConfig);
        }
    }

    public void setCascaded(boolean cascaded) {
        if (this.cascaded != cascaded) {
            setDirty();
            this.cascaded = cascaded;
        }
    }

    public boolean isCascaded() {
        return cascaded;
    }
}
