/*
 * Describes one property a plugin defines: name, label, description, type, default value, allowed
 * values and their labels, required, hidden and pass-in-env flags, a script language and a value
 * group type. It is a dependent persistent object whose owner must be a
 * PluginPropertyDefinitionGroup, and it reaches its plugin through that owner. Property setters
 * mark the object dirty only on a real change, and array properties pass through ObjectUtil.clone
 * in both directions. The type can be set only once, and annotations map four fields to named XML
 * elements.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistentDependentOwner;
import com.torrotix.anthill3.domain.property.PropertyDefinition;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.io.Serializable;
import java.util.Arrays;

/**
 *
 * Class implementing the abstract for a property definition
 */
@XMLSerializableElement(name="property-definition")
public class PluginPropertyDefinition
    extends AbstractPersistentDependent
    implements Serializable, Named, PropertyDefinition {

    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 1L;

    String name = null;
    String description = null;
    String label = null;
    String defaultValue = null;
    /**
     * Set-once field: after a non-null value is stored, setType rejects any different value.
     */
    TYPE type = null;
    /**
     * The three flags default to false, so a new definition is optional, visible and not passed in
     * the environment until set otherwise.
     */
    boolean required = false;
    boolean hidden = false;
    boolean passInEnv = false;

    /**
     * These annotations give the XML element names; allowed values and their labels are nested
     * lists of value and label items.
     */
    @XMLBasicElement(name="script-language")
    private String scriptLanguage = null;
    @XMLNestedCollectionElement(name="values", nestedName="value", collectionType=String[].class, itemType=String.class)
    private String[] allowedValues = null;
    @XMLNestedCollectionElement(name="value-labels", nestedName="label", collectionType=String[].class, itemType=String.class)
    private String[] allowedValueLabels = null;

    @XMLBasicElement(name="value-group-type")
    private String valueGroupType = null;
    
    /**
     * CTOR
     */
    public PluginPropertyDefinition() {
        super();
    }


    @Override
    public String getName() {
        return name;
    }
    

    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }


    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }


    @Override
    public String getLabel() {
        return label;
    }


    @Override
    public void setLabel(String aLabel) {
        if (!ObjectUtil.isEqual(label, aLabel)) {
            setDirty();
            label = aLabel;
        }
    }


    @Override
    public TYPE getType() {
        return type;
    }
    
    
    /**
     * Setting the same type again is a no-op. Once a type is stored, any different value, null
     * included, throws IllegalStateException. Example: null to A succeeds and marks dirty, A to A
     * does nothing, and A to B or A to null throws.
     */
    @Override
    public void setType(TYPE aType) {
        if (!ObjectUtil.isEqual(type, aType)) {
            if (type != null) {
                throw new IllegalStateException("Type can not be changed once set");
            }
            setDirty();
            type = aType;
        }
    }

    
    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    
    public void setDefaultValue(String defaultValue) {
        if (!ObjectUtil.isEqual(this.defaultValue, defaultValue)) {
            setDirty();
            this.defaultValue = defaultValue;
        }
    }

    
    @Override
    public String[] getAllowedValues() {
        return ObjectUtil.clone(allowedValues);
    }


    @Override
    public void setAllowedValues(String[] values) {
        // Compared by content with Arrays.equals, so passing an equal array leaves the object
        // clean; the field receives what ObjectUtil.clone returns.
        String[] newValues = ObjectUtil.clone(values);
        if (!Arrays.equals(allowedValues, newValues)) {
            setDirty();
            this.allowedValues = newValues;
        }
    }
    
    
    @Override
    public String[] getAllowedValueLabels() {
        return ObjectUtil.clone(allowedValueLabels);
    }


    public void setAllowedValueLabels(String[] labels) {
        // Same content comparison as for allowed values, applied to the labels array.
        String[] newLabels = ObjectUtil.clone(labels);
        if (!Arrays.equals(allowedValueLabels, newLabels)) {
            setDirty();
            this.allowedValueLabels = newLabels;
        }
    }


    @Override
    public boolean isRequired() {
        return required;
    }


    @Override
    public void setRequired(boolean required) {
        if (this.required != required) {
            setDirty();
            this.required = required;
        }
    }


    @Override
    public boolean isHidden() {
        return hidden;
    }


    @Override
    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            setDirty();
            this.hidden = hidden;
        }
    }
    
    
    public boolean isPassInEnv() {
        return passInEnv;
    }
    
    
    public void setPassInEnv(boolean passInEnv) {
        if (this.passInEnv != passInEnv) {
            setDirty();
            this.passInEnv = passInEnv;
        }
    }
    
    @Override
    public void setScriptLanguage(String lang) {
        if (!ObjectUtil.isEqual(scriptLanguage, lang)) {
            setDirty();
            scriptLanguage = lang;
        }
    }
    
    @Override
    public String getScriptLanguage() {
        return scriptLanguage;
    }
    
    public String getValueGroupType() {
        return valueGroupType;
    }

    public void setValueGroupType(String groupType) {
        if (!ObjectUtil.isEqual(valueGroupType, groupType)) {
            setDirty();
            this.valueGroupType = groupType;
        }
    }

    
    @Override
    public PluginPropertyDefinitionGroup getOwner() {
        return (PluginPropertyDefinitionGroup) super.getOwner();
    }

    
    @Override
    public void setOwner(PersistentDependentOwner owner) {
        // Null is accepted, to clear ownership; any non-group owner throws before the base setter
        // runs, which is what keeps the cast in getOwner valid.
        if (owner != null) {
            if (!(owner instanceof PluginPropertyDefinitionGroup)) {
                throw new IllegalArgumentException("Owner must be a " + PluginPropertyDefinitionGroup.class.getSimpleName());
            }
        }
        super.setOwner(owner);
    }
 

    /**
     * @return the plugin
     */
    public Plugin getPlugin() {
        // Needs an owner to be set; the group then resolves the plugin, from its handle if needed.
        return getOwner().getPlugin();
    }
}
