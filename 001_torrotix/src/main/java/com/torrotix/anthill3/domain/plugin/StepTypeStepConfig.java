/*
 * Holds the configuration of a build step backed by a plugin step type. It stores a handle to the
 * step type, a working-directory offset, an ordered list of environment variables and the step's
 * custom property values. Property values live in a lazily loaded set of PropertyValueGroup
 * objects. The group of type "step-type" is created on first access from the step type's property
 * definitions and follows the step's name. Mutators call setDirty so the change is persisted;
 * buildStep turns the config into a runnable StepTypeStep, duplicate copies it for the same step
 * type, and delete removes the property groups before the config itself.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.domain.property.PropertyValueGroupHolder;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.steptype.StepTypeStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class StepTypeStepConfig extends StepConfig implements Serializable, PropertyValueGroupHolder {
    private static final long serialVersionUID = 1L;

    /**
     * typeHandle is the persisted reference to the step type; the transient type field is only a
     * cache that getType refills from it, for example after deserialization.
     */
    private Handle typeHandle = null;
    private transient StepType type = null;
    protected String workDirOffset = null;
    protected List<NameValuePair> envVarList = new ArrayList<NameValuePair>();
    
    /**
     * Set of PropertyValueGroup objects based on the StepType. Not necessarily initialized!
     */
    transient Set<PropertyValueGroup> propertyValueGroups = null;

    /**
     * Leaves both type fields null, so getType returns null unless typeHandle is later filled in.
     */
    protected StepTypeStepConfig() {
        super(null);
    }
    
    /**
     * Stores both the live step type and its handle, so getType needs no dereference for a freshly
     * built config.
     */
    public StepTypeStepConfig(StepType stepType) {
        super(null);
        
        if (stepType == null) {
            throw new IllegalArgumentException("Step Type can not be null");
        }
        
        this.type = stepType;
        this.typeHandle = Handle.valueOf(stepType);
    }
    
    /**
     * The isNew flag matters later: getPropertyValueGroupSet restores stored groups only for
     * configs that are not new.
     */
    protected StepTypeStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Dereferences the handle at most once per instance and caches the result; returns null when
     * neither field is set.
     */
    public StepType getType() {
        if (type == null && typeHandle != null) {
            type = (StepType) typeHandle.dereference();
        }
        return type;
    }

    /** Always throws; the step type is fixed by the constructor. */
    @Deprecated
    public void setType(StepType type) {
        throw new UnsupportedOperationException("Step Type can not be changed");
    }

    public void setWorkDirOffset(String workDirOffset) {
        setDirty();
        this.workDirOffset = workDirOffset;
    }
    
    public String getWorkDirOffset() {
        return workDirOffset;
    }
    
    @Override
    public void setName(String name) {
        // The step-type property group carries the step name as well; this call may create that
        // group, which needs a non-null step type.
        super.setName(name);
        getStepPropertyValueGroup().setName(name);
    }
    
    /**
     * Snapshot of every property name in the step-type group mapped to its string value (null when
     * unset); the map is read-only and does not change when the group does.
     */
    public Map<String, String> getStepPropertyMap() {
        Map<String, String> result = new HashMap<String, String>();
        for (String name : getStepPropertyValueGroup().getPropertyNames()) {
            result.put(name, getStepPropertyValue(name));
        }
        return Collections.unmodifiableMap(result);
    }

    public String getStepPropertyValue(String name) {
        PropertyValue value = getStepPropertyValueGroup().getPropertyValue(name);
        return (value == null) ? null : value.getValue();
    }

    /**
     * The primitive overloads go through String.valueOf, so 42 is stored as "42" and true as
     * "true".
     */
    public void setStepPropertyValue(String name, long value) {
        setStepPropertyValue(name, String.valueOf(value));
    }
    
    public void setStepPropertyValue(String name, int value) {
        setStepPropertyValue(name, String.valueOf(value));
    }
    
    public void setStepPropertyValue(String name, boolean value) {
        setStepPropertyValue(name, String.valueOf(value));
    }
    
    /**
     * An empty string is stored as null, so "" and null both mean unset. The config is marked
     * dirty only if the group reports itself dirty after the write.
     */
    public void setStepPropertyValue(String name, String value) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Custom Property names can be neither null nor empty");
        }
        
        if (value != null && value.length() == 0) {
            value = null;
        }

        getStepPropertyValueGroup().setPropertyValue(name, value, false);
        if (getStepPropertyValueGroup().isDirty()) {
            setDirty();
        }
    }

    /**
     * Unlike the String overload, there is no empty-to-null step here; the handle is wrapped in a
     * PropertyValue as is.
     */
    public void setStepPropertyValue(String name, Handle value) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Custom Property names can be neither null nor empty");
        }
        getStepPropertyValueGroup().setPropertyValue(name, new PropertyValue(value));
        
        if (getStepPropertyValueGroup().isDirty()) {
            setDirty();
        }
    }
    
    /**
     * Returns the first "step-type" group in sequence order. If none exists, it creates one bound
     * to the step type's property definitions, named after the step, and adds it to the shared
     * set, so later calls find it.
     */
    public PropertyValueGroup getStepPropertyValueGroup() {
        PropertyValueGroup[] groups = this.getPropertyValueGroupsWithType("step-type");
        
        if (groups.length > 0) {
            return groups[0];
        }
        
        PropertyValueGroup group = new PropertyValueGroup(this);
        
        group.setPropertyDefinitionGroup(this.getType().getPropertyDefinitionGroup());
        group.setName(getName());
        this.getPropertyValueGroupSet().add(group);
        
        return group;
    }
    
    /**
     * Synchronized so that concurrent first calls build the set only once. New configs start with
     * an empty set, while stored ones load every group for this container; PersistenceException is
     * rethrown unchecked.
     */
    protected synchronized Set<PropertyValueGroup> getPropertyValueGroupSet() {
        if (this.propertyValueGroups == null) {
            this.propertyValueGroups = new LinkedHashSet<PropertyValueGroup>();
            if (!isNew()) {
                try {
                    PropertyValueGroupFactory factory = PropertyValueGroupFactory.getInstance();
                    Collections.addAll(this.propertyValueGroups, factory.restoreAllForContainer(this));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
        return this.propertyValueGroups;
    }
    
    public PropertyValueGroup[] getPropertyValueGroups() {
        // Builds a fresh array on each call, sorted with SEQUENCE_COMPARATOR, so callers may
        // modify it freely.
        PropertyValueGroup[] groups = this.getPropertyValueGroupSet().toArray(new PropertyValueGroup[0]);
        Arrays.sort(groups, PropertyValueGroup.SEQUENCE_COMPARATOR);
        return groups;
    }
    
    public PropertyValueGroup[] getPropertyValueGroupsWithType(String type) {
        // Matches on type.equals, so the argument must not be null; the result keeps the sequence
        // order of getPropertyValueGroups.
        Set<PropertyValueGroup> result = new LinkedHashSet<PropertyValueGroup>();
        for (PropertyValueGroup group : getPropertyValueGroups()) {
            if (type.equals(group.getType())) {
                result.add(group);
            }
        }
        return result.toArray(new PropertyValueGroup[0]);
    }

    public void addEnvironmentVariable(String name, String value) {
        setDirty();
        addEnvironmentVariable(new NameValuePair(name, value));
    }

    /**
     * Parsing of the combined string is left to NameValuePair's single-string constructor.
     */
    public void addEnvironmentVariable(String nameAndValue) {
        addEnvironmentVariable(new NameValuePair(nameAndValue));
    }

    /**
     * Duplicates are allowed; entries keep insertion order, which the array, string and export
     * methods reproduce.
     */
    public void addEnvironmentVariable(NameValuePair envVar) {
        setDirty();
        envVarList.add(envVar);
    }

    public void removeEnvironmentVariable(String name) {
        // we only need to touch the list if we actually find something
        ListIterator<NameValuePair> itr = envVarList.listIterator();
        // Removes every entry with the given name, not just the first; each entry's name must be
        // non-null because equals is called on it.
        while (itr.hasNext()) {
            NameValuePair nvp = itr.next();
            if (nvp.getName().equals(name)) {
                itr.remove();
                setDirty();
            }
        }
    }


    /**
     * Replaces the whole list, and a null array simply clears it; the config is dirtied even when
     * nothing changes.
     */
    public void setEnvVarArray(NameValuePair[] envVarArray) {
        setDirty();
        envVarList.clear();
        if (envVarArray != null) {
            envVarList.addAll(Arrays.asList(envVarArray));
        }
    }

    public NameValuePair[] getEnvironmentVariableArray() {
        NameValuePair[] result = new NameValuePair[envVarList.size()];
        envVarList.toArray(result);
        return result;
    }

    /**
     * Each entry's string form is followed by a newline, trailing one included; an empty list
     * yields "".
     */
    public String getEnvironmentVariablesString() {
        StringBuffer s = new StringBuffer("");
        if (envVarList != null) {
            for (int i = 0; i < envVarList.size(); i++) {
                s.append(String.valueOf(envVarList.get(i))).append("\n");
            }
        }
        return s.toString();
    }
    
    @Override
    public Step buildStep() {
        StepTypeStep step = new StepTypeStep(this);
        copyCommonStepAttributes(step);
        
        return step;
    }
    
    @Override
    public StepTypeStepConfig duplicate() {
        // The copy is a new config for the same step type, so it gets its own property group
        // rather than sharing this one.
        StepTypeStepConfig dupe = new StepTypeStepConfig(getType());
        duplicateCommonAttributes(dupe);
        return dupe;
    }
    
    protected void duplicateCommonAttributes(StepTypeStepConfig stepConfig) {
        super.duplicateCommonAttributes(stepConfig);
        stepConfig.setWorkDirOffset(getWorkDirOffset());
        // Properties are copied through their string values, so handle-valued ones reach the copy
        // in string form and empty values become null.
        for (Map.Entry<String, String> entry : getStepPropertyMap().entrySet()) {
            stepConfig.setStepPropertyValue(entry.getKey(), entry.getValue());
        }
        for (NameValuePair nvp : getEnvironmentVariableArray()) {
            // Environment variables are re-added in order through the two-argument overload.
            stepConfig.addEnvironmentVariable(nvp.getName(), nvp.getValue());
        }
    }

    @Override
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // Reads the field directly instead of getPropertyValueGroupSet, so gathering references
        // does not trigger loading the groups.
        helper.addIfNotNull(propertyValueGroups);
        return helper.getArray();
    }

    @Override
    public void delete() throws UnableToDeleteException {
        // Groups are deleted first, loading them if needed; if one fails, the exception stops the
        // method before the config itself is deleted.
        for (PropertyValueGroup pvg : getPropertyValueGroups()) {
            pvg.delete();
        }
        super.delete();
    }
}
