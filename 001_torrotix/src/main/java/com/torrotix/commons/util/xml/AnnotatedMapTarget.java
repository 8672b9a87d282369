package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;

import java.util.Iterator;
import java.util.Map;

/**
 * Provides access to the members of a map field or property through operations that are
 * typical of maps.
 */
public interface AnnotatedMapTarget<K,V> extends AnnotatedTarget<Map<K,V>> {
    
    /**
     * Puts the specified entry into the map.
     * @param key the map entry key
     * @param value the map entry value
     * @param map the map
     */
    @SuppressWarnings("unchecked")
    public Object put(K key, V value, Map<K,V> map) throws MarshallingException;
    
    /**
     * Gets the Map instance for this target.
     * @return the Map
     */
    @SuppressWarnings("unchecked")
    public Map<K,V> getMap(Map<K,V> map) throws MarshallingException;
    
    /**
     * Gets the Map key Class instance.
     * @return the Class instance
     */
    @SuppressWarnings("unchecked")
    public Class<K> getKeyType();
    
    /**
     * Gets the Map value Class instance.
     * @return the Class instance
     */
    @SuppressWarnings("unchecked")
    public Class<V> getValueType();
    
    /**
     * Gets an iterator for the Map.
     * @return the iterator
     */
    @SuppressWarnings("unchecked")
    public Iterator<Map.Entry<K,V>> iterator(Map<K,V> map) throws MarshallingException;
}
