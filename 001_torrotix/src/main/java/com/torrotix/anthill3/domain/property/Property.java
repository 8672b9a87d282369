/*
 * A named persistent property with a description, a value and a secure flag, serialized as an XML
 * property element. Setters call setDirty only when a field really changes. setName is the
 * exception: it also blocks renaming once a name is set. equals and hashCode look only at the
 * name, while compareTo also breaks ties by value and description. duplicate and duplicateForCache
 * both copy through copyCommonAttributes, and toProperty builds a Property from a
 * PropertyInformation.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

/**
 * Base property domain class.
 */
@XMLSerializableElement(name = "property")
public class Property
extends AbstractPersistentDependent
implements Comparable<Property>, Named, IProperty {

    private static final long serialVersionUID = 2645452966106129811L;

    /**
     * Converts a PropertyInformation to a Property.
     * 
     * @param name
     * @param propertyInformation
     * @return property
     */
    public static Property toProperty(String name, PropertyInformation propertyInformation) {
        PropertyValue valueObject = propertyInformation.getPropertyValue();
        // Uses the displayed rather than the raw value, so a secure value such as "abc" arrives
        // here as "****", while an empty secure value stays empty.
        String value = valueObject.getDisplayedValue();
        boolean isSecure = valueObject.isSecure();
        String description = propertyInformation.getDescription();

        Property property = new Property(name, description, value, isSecure);
        return property;
    }

    @XMLBasicElement(name = "name")
    private String name = null;
    
    @XMLBasicElement(name = "description")
    private String description = null;
    
    @XMLBasicElement(name = "value")
    private String value = null;

    @XMLBasicElement(name = "secure")
    private boolean secure;

    /**
     * Constructor
     */
    public Property() {
    }

    /**
     * Constructor
     */
    public Property(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name can not be empty");
        }
        this.name = name;
    }

     /**
      * Constructor
      */
     protected Property(String name, String description, String value, boolean secure) {
         // Only subclasses, this package and toProperty can reach this constructor; description
         // and value may be null.
         if (name == null) {
             throw new IllegalArgumentException("name can not be empty");
         }
         this.name = name;
         this.description = description;
         this.value = value;
         this.secure = secure;
     }
    
    /**
     * @param name cannot be null, and if it's changed, an exception will be thrown
     */
    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name can not be empty");
        }
        // A name can be set once while it is still null, and repeating the same name is allowed:
        // with name "a", setName("a") passes and setName("b") throws IllegalStateException.
        if (this.name != null && !ObjectUtil.isEqual(this.name, name)) {
            throw new IllegalStateException("name can not be changed once set");
        }
        // Unlike the other setters, this marks the object dirty even when the name is unchanged.
        setDirty();

        this.name = name;
    }
    
    /**
     * @inheritDoc
     */
    public String getName() {
        return name;
    }

    /**
     * @param description can be null
     */
    public void setDescription(String description) {
        // Equality is checked with ObjectUtil.isEqual, so setting an equal description neither
        // marks the object dirty nor writes the field.
        if (!ObjectUtil.isEqual(description, this.description)) {
            setDirty();
            
            this.description = description;
        }
    }
    
    /**
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param value can be null
     */
    public void setValue(String value) {
        if (!ObjectUtil.isEqual(value, this.value)) {
            setDirty();
            
            this.value = value;
        }
    }
    
    /**
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the secure
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * @param secure the secure to set
     */
    public void setSecure(boolean secure) {
        if (this.secure != secure) {
            setDirty();
            this.secure = secure;
        }
    }

    /**
     * @return duplicate of this object
     */
    public Property duplicate() {
        // Only the four property fields are copied into the new instance, through
        // copyCommonAttributes.
        Property dupe = new Property(name);
        dupe.name = this.name;
        copyCommonAttributes(dupe);
        return dupe;
    }

    /**
     * @param prop Copies common attributes to property.
     */
    protected void copyCommonAttributes(Property prop) {
        prop.name = getName();
        prop.description = getDescription();
        prop.value = getValue();
        prop.secure = isSecure();
    }

    /**
     * @inheritDoc
     */
    public int compareTo(Property that) {
        if (this == that) return 0;

        // Ordering is by name, then value, then description, each through
        // StringUtil.compareIgnoreCase, stopping at the first non-zero result.
        int result = StringUtil.compareIgnoreCase(this.name, that.name);

        if (result == 0) {
            result = StringUtil.compareIgnoreCase(this.value, that.value);
        }

        if (result == 0) {
            result = StringUtil.compareIgnoreCase(this.description, that.description);
        }

        return result;
    }

    /**
     * @inheritDoc
     */
    public int hashCode() {
        int hash = 7;

        // Only the name feeds the hash, which matches equals; a null name gives 23 * 7 = 161.
        hash = 23 * hash + (this.name != null ? this.name.hashCode() : 0);

        return hash;
    }

    /**
     * @inheritDoc
     */
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof Property)) return false;

        Property that = (Property) o;
        // Two properties with null names are equal, and a null name never equals a non-null one.
        if (this.name == null && that.name == null) return true;
        if (this.name != null && that.name != null) return this.name.equals(that.name);

        return false;
    }

    /**
     * @param owner the owner of the copy
     * @return a copy of this property owned by the given owner
     */
    public Property duplicateForCache(Persistent owner) {
        // Starts from the no-argument constructor, so a null name does not throw, then copies the
        // fields and attaches the given owner.
        Property duplicate = new Property();
        copyCommonAttributes(duplicate);
        duplicate.setOwner(owner);
        return duplicate;
    }
}
