/*
 * Static facade for reading and writing named properties. Every call goes through one shared
 * IPropertyLookup instance. Reads resolve the name through PropertyEvaluator. Writes set the value
 * on the current build request, reloading it from the current unit of work first when it is
 * persisted and unmodified. Multi-valued reads split the resolved string on commas.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.PropertyEvaluator;

import java.util.regex.Pattern;

public final class PropertyLookup implements IPropertyLookup {
    /**
     * Package-visible and not final, so code in this package can swap in another IPropertyLookup;
     * each static method below reads this field at call time.
     */
    static IPropertyLookup propertyLookup = new PropertyLookup();
    
    private static final Pattern commaPattern = Pattern.compile(","); //$NON-NLS-1$

    public static String getValue(String name) {
        return propertyLookup.getValueFor(name);
    }
    
    /**
     * An unresolved name gives "" instead of null, so callers can concatenate or compare without a
     * null check.
     */
    public static String getValueOrEmpty(String name) {
        String value = propertyLookup.getValueFor(name);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public static void setValue(String name, String value) {
        propertyLookup.setValueFor(name,value);
    }
    
    public static String get(String name) {
        return PropertyLookup.getValue(name);
    }

    public static void set(String name, String value) {
        PropertyLookup.setValue(name,value);
    }
    
    /**
     * Returns null, not an empty array, when the property does not resolve.
     */
    public static String[] getValues(String name) {
        return propertyLookup.getValuesFor(name);
    }
    
    public static boolean contains(String name, String value) {
        return propertyLookup.containsValueFor(name, value);
    }
    
    
    /**
     * Only the static field above creates an instance.
     */
    private PropertyLookup() {   
    }
    
    public String getValueFor(String name) {
        return PropertyEvaluator.resolve(name);
    }
    
    /**
     * Requests that are new, dirty or deleted are used as they are. Only a clean persisted request
     * is swapped for its reloaded copy, and the property is set on whichever object results.
     */
    public void setValueFor(String name, String value) {
        BuildRequest request = BuildRequestLookup.getCurrent();
        
        // Reload an unmodified persisted request before setting the property on it.
        if (!request.isNew() && !request.isDirty() && !request.isDeleted()) {
            try {
                request = UnitOfWork.getCurrent().reload(request);
            }
            catch (PersistenceException e) {
                // The checked PersistenceException is rethrown unchecked, so callers of
                // setValueFor need no throws clause.
                throw new PersistenceRuntimeException("Error reloading BuildRequest to set a property on it.", e);
            }
        }
        
        request.setPropertyValue(name, value, false);
    }
    
    public String[] getValuesFor(String name) {
        String[] values = null;
        
        // Calls the static get, so the value comes from the shared propertyLookup field, which
        // need not be this instance.
        String value = get(name);
        if (value != null) {
            // Pattern.split drops trailing empty strings and trims nothing: "a,,b" gives
            // {"a","","b"}, "a,b," gives {"a","b"}, and "a, b" gives {"a"," b"}.
            values = commaPattern.split(value);
        }

        return values;
    }
    
    public boolean containsValueFor(String name, String value) {
        boolean result = false;
        
        String resolvedValue = get(name);
        // A null value or an unresolved property yields false without splitting.
        if (value != null && resolvedValue != null) {
            String[] values = commaPattern.split(resolvedValue);
            
            // Stops at the first match. The comparison is exact and case-sensitive, so "x" is not
            // found in "a, x" because that entry is " x".
            for (int v = 0; !result && v < values.length; ++v) {
                if (value.equals(values[v])) {
                    result = true;
                }
            }
        }
        
        return result;
    }
}
