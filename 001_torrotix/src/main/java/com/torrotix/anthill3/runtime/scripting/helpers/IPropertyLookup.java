package com.torrotix.anthill3.runtime.scripting.helpers;

/**
 * Looks up named string properties. A multi-line value can also be read as its individual trimmed
 * lines.
 */
public interface IPropertyLookup {
    
    /**
     * gets the value for property with the given name.
     * @param inName
     * @return identified value or null
     */
    public String getValueFor(String inName);
    
    public void setValueFor(String inName, String inValue);
    
    /**
     * Returns an array of values for a multi-line 
     * property, in the prescribed order.  The 
     * returned values will disregard leading and 
     * trailing whitespace per line.  An empty array
     * will be returned if no value is mapped.
     * 
     * @param inName The property name.
     * @return An array of trimmed matching values. 
     */
    public String[] getValuesFor(String inName);
    
    
    /**
     * Returns true if this property name maps to a 
     * multi-line value which contains the given trimmedValue.
     * @param inName
     * @param inTrimmedValue
     * @return boolean true if contained, false otherwise
     */
    public boolean containsValueFor(String inName, String inTrimmedValue);
}
