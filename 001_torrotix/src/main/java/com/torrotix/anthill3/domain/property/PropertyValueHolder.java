/*
 * Common contract for objects that store named property values, letting values be read, set from a
 * raw string with a secure flag, or removed.
 */
package com.torrotix.anthill3.domain.property;

public interface PropertyValueHolder<T extends PropertyValue> {
    public String[] getPropertyNames();
    public boolean hasPropertyValue(String name);
    public PropertyValue getPropertyValue(String name);
    public void setPropertyValue(String name, String value, boolean secure);
    public void setPropertyValue(String name, T value);
    public void removePropertyValue(String name);
}
