/*
 * A persistent record whose fields come from a CustomObjectType. Each constructor builds one
 * property per declared and remote field, and values are then read and written by field name
 * through the property map. A write marks the object dirty only when the property reports a
 * change. Equality adds the type to the superclass comparison, and ordering uses a
 * case-insensitive NAME or FULL_NAME value.
 */
package com.torrotix.anthill3.custom;

import com.torrotix.anthill3.custom.property.BasicProperty;
import com.torrotix.anthill3.custom.property.DateProperty;
import com.torrotix.anthill3.custom.property.HandleProperty;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CustomObject extends AbstractPersistent implements Comparable<CustomObject> {
    private static final long serialVersionUID = 1L;
    
    private final CustomObjectType type;
    
    /**
     * Keyed by property name. Remote fields are added after declared ones, so a remote field
     * replaces a declared property of the same name.
     */
    final Map<String, CustomObjectProperty<?>> properties = new HashMap<String, CustomObjectProperty<?>>();
   
    /**
     * Constructor
     * 
     * @param type The type this object implements.
     * @param id The custom object ID.
     */
    public CustomObject(CustomObjectType type, Long id) {
        super(false);
        
        super.setId(id);
        this.type = type;
        
        // A null id or type fails construction with a NullPointerException carrying these
        // messages.
        Validate.notNull(id, "ID parameter can not be null");
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " parameter can not be null");
        
        
        Set<CustomObjectType.Field> fields = type.getFields();
        
        for (CustomObjectType.Field field : fields) {
            addField(field);
        }
        
        for (CustomObjectType.Field field : type.getRemoteFields()) {
            addField(field);
        }
    }
    
    /**
     * Constructor
     * 
     * @param type The type this object implements.
     */
    public CustomObject(CustomObjectType type) {
        // Unlike the other constructor, this one sets no id.
        this.type = type;
        
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " parameter can not be null");

        Set<CustomObjectType.Field> fields = type.getFields();
        
        for (CustomObjectType.Field field : fields) {
            addField(field);
        }
        
        for (CustomObjectType.Field field : type.getRemoteFields()) {
            addField(field);
        }
    }
    
    protected void addField(CustomObjectType.Field field) {
        CustomObjectProperty<?> property;
        String propertyName = field.getName();
        
        // DATE and TIMESTAMP share DateProperty, BACK_HANDLES gets a MultiHandleProperty bound to
        // this object and field, and any other type falls back to BasicProperty.
        switch (field.getType()) {
            case HANDLE:
                property = new HandleProperty(propertyName);
                
                break;
                
            case DATE:
                property = new DateProperty(propertyName);
                
                break;
            
            case TIMESTAMP:
                property = new DateProperty(propertyName);
                
                break;
                
            case BACK_HANDLES: 
                property = new MultiHandleProperty(this, field);
                
                break;
                
            default:
                property = new BasicProperty(propertyName);
                
                break;
        }
        
        properties.put(property.getName(), property);
    }
    
    /**
     * Gets a handle to this object.
     * 
     * @return a new handle to this object.
     */
    public CustomObjectHandle getHandle() {
       // Returns a fresh handle on every call.
       return new CustomObjectHandle(this);
    }
    
    /**
     * Gets the type this object implements.
     * 
     * @return The custom type.
     */
    public CustomObjectType getType() {
        return this.type;
    }
    
    /**
     * Checks if this custom object has a given property.
     * 
     * @param name the name of the property to check for existence.
     * @return True if this custom object has a given property. False otherwise.
     */
    public boolean hasProperty(String name) {
        boolean exists = false;
        
        Validate.notEmpty(name, "Properties must have name");
        
        CustomObjectProperty<?> prop = properties.get(name);
        
        if (prop != null) {
            exists = true;
        }

        return exists;
    }
    
    /**
     * Gets the data value for the property with the given name.
     * 
     * @return The value of the property.
     */
    public Object getProperty(String name) {
        Validate.notEmpty(name, "Properties must have name");

        CustomObjectProperty<?> prop = properties.get(name);
        
        if (prop == null) {
            // An unknown name fails with IllegalArgumentException instead of returning null.
            throw new IllegalArgumentException("Unknown property " + name + " for " + this.type.getTypeName());
        }
        
        return prop.get();
    }
    
    /**
     * Sets the data value for the property with the given name.
     */
    public void setProperty(String name, Object newValue) {
        Validate.notEmpty(name, "Properties must have name");

        // The unchecked cast lets any Object be handed to the property's set.
        CustomObjectProperty<Object> prop = (CustomObjectProperty<Object>) properties.get(name);
        
        if (prop == null) {
            throw new IllegalArgumentException("Unknown property " + name + " for " + this.type.getTypeName());
        }
        
        // The object is marked dirty only when set returns true.
        if (prop.set(newValue)) {
            setDirty();
        }
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        
        if (obj == this) {
            return true;
        }
        
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // CustomObject.
        if (obj.getClass() != this.getClass()) {
            return false;
        }     

        CustomObject rhs = (CustomObject) obj;

        return new EqualsBuilder()
            .appendSuper(super.equals(rhs))
            .append(this.getType(), rhs.getType())
            .isEquals();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the superclass hash with the type, the same parts that equals compares.
        return new HashCodeBuilder()
            .appendSuper(super.hashCode())
            .append(this.getType())
            .hashCode();
    }

    @Override
    public int compareTo(CustomObject object) {
        // An object with neither NAME nor FULL_NAME compares as the empty string, so it sorts
        // before any object with a non-empty name.
        String thisName = "";
        String otherName = "";
        
        // NAME takes precedence; FULL_NAME is used only when there is no NAME property.
        if (this.hasProperty("NAME")) {
            thisName = (String) this.getProperty("NAME");
        }
        else if (this.hasProperty("FULL_NAME")) {
            thisName = (String) this.getProperty("FULL_NAME");
        }

        if (object.hasProperty("NAME")) {
            otherName = (String) object.getProperty("NAME");
        }
        else if (object.hasProperty("FULL_NAME")) {
            otherName = (String) object.getProperty("FULL_NAME");
        }
        
        // Case is ignored: "Alpha" and "alpha" give 0, while "beta" against "Alpha" gives a
        // positive result.
        return thisName.compareToIgnoreCase(otherName);
    }
}
