/*
 * A persistent pairing of a PropertyValue with a description, from which Property.toProperty
 * builds a Property. Both setters call setDirty only when the new value differs under
 * ObjectUtil.isEqual, and equals and hashCode cover both fields.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

public class PropertyInformation extends AbstractPersistentDependent implements Serializable {

    private static final long serialVersionUID = 1L;

    private PropertyValue propertyValue = null;
    private String description = null;

    public PropertyInformation(PropertyValue propertyValue, String description) {
        this.propertyValue = propertyValue;
        this.description = description;
    }

    public PropertyValue getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(PropertyValue propertyValue) {
        if (!ObjectUtil.isEqual(propertyValue, getPropertyValue())) {
            setDirty();
            this.propertyValue = propertyValue;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(description, getDescription())) {
            setDirty();
            this.description = description;
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj instanceof PropertyInformation) {
            PropertyInformation rhs = (PropertyInformation) obj;
            // Two instances are equal when both the value and the description match; PropertyValue
            // equality in turn compares the value text and the secure flag.
            result = ObjectUtil.isEqual(getPropertyValue(), rhs.getPropertyValue());
            result = result && ObjectUtil.isEqual(getDescription(), rhs.getDescription());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The hash is 1923 XORed with the hash of each field, and a null field adds nothing, so
        // with both fields null the hash is 1923.
        int hashcode = 1923;
        hashcode ^= (description == null) ? 0 : description.hashCode();
        hashcode ^= (propertyValue == null) ? 0 : propertyValue.hashCode();
        return hashcode;
    }
}
