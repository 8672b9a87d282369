/*
 * Serializable key/value store. Keys and values must be Serializable when they are added so that
 * the whole session can be serialized, while lookups accept any object.
 */
package com.torrotix.anthill3.services.jobs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Session
implements Serializable {
    
    // .................................................................................................................
    // Class Fields
    // .................................................................................................................
    
    private static final long serialVersionUID = 1L;
    
    
    // .................................................................................................................
    // Instance Fields
    // .................................................................................................................
    
    private Map key2value = new HashMap();
    
    
    // .................................................................................................................
    // Public Instance Methods
    // .................................................................................................................
    
    /**
     * Adds a key value pair to the session.
     */
    public void addKeyValue(Serializable key, Serializable value) {
        // A repeated key replaces the earlier value.
        key2value.put(key, value);
    }
    
    /**
     * Gets the value for a key.
     */
    public Object getKeyValue(Object key) {
        // Returns null for a missing key, the same as for a key stored with a null value.
        return key2value.get(key); 
    }
    
    public Object[] getKeyArray() {
        // The order follows the HashMap, so it is unspecified and may change as entries are added.
        Object[] result = key2value.keySet().toArray();
        return result;
    }
}
