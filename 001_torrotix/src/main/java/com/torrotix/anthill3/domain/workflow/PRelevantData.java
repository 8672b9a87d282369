package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.collections.PersistentHashMap;

import java.util.Set;

/**
 * A persistent version of a relevant data.
 */
public class PRelevantData extends AbstractPersistentDependent {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Keys are names; setObject admits only Persistent values, but a map given to the constructor
     * or setter is used as is.
     */
    private PersistentHashMap name2value = new PersistentHashMap();
    
    /**
     * Construct a persistent class.
     * The persistent requires a default constructor.
     */
    public PRelevantData() {
    }
    
    /**
     * Construct a persistent class.
     */
    public PRelevantData(PersistentHashMap name2value) {
        this.name2value = name2value;
    }
    
    /**
     * Set an object that is relevant to this unit of work.
     * @param key the name to associate
     * @param value the persistent object to associate
     */
    public void setObject(String key, Object value) {
        // Anything that is not Persistent, null included, throws and leaves the map and the dirty
        // flag untouched.
        if (value instanceof Persistent) {
            setDirty();
            name2value.put(key, value);
        }
        else {
            throw new IllegalArgumentException("value is not a persistent");
        }
    }
    
    /**
     * Get the relevant object for a specific key (name).
     */
    public Object getObject(String key) {
        return name2value.get(key);
    }
    
    /**
     * Remove a key.
     */
    public Object removeObject(String key) {
        // Marked dirty even when the key was absent and nothing is removed.
        setDirty();
        Object result = name2value.remove(key);
        return result;
    }
    
    /**
     * Get an array of key names that identify relevant objects.
     */
    public String[] getKeyArray() {
        // Order follows the map's iteration, not sorted.
        Set keySet = name2value.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        return result;
    }

    protected void setName2value(PersistentHashMap name2value) {
        this.name2value = name2value;
    }
    
    protected PersistentHashMap getName2value() {
        return name2value;
    }
}
