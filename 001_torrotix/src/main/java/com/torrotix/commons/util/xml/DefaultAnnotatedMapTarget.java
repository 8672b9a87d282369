/*
 * Adapts an AnnotatedTarget that holds a Map so that map-valued members can be marshalled. Reads
 * and writes still go through the wrapped target, while the concrete map class and its key and
 * value types come from the XMLNestedMapElement annotation. A caller reads the current map with
 * get and walks its entries with iterator. When unmarshalling, it fills a map with put, copies it
 * into a fresh instance of the annotated map class with getMap, and stores that with set. The
 * annotation returned by the wrapped target must be an XMLNestedMapElement, because the type
 * getters cast it without checking.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

public class DefaultAnnotatedMapTarget
    extends AbstractAnnotatedTarget
    implements AnnotatedMapTarget {
    
    /**
     * The wrapped target
     */
    private AnnotatedTarget target;
    
    /**
     * Constructor
     */
    public DefaultAnnotatedMapTarget(AnnotatedTarget target) {
        super();
        
        if (target == null) {
            throw new IllegalArgumentException(
                "The parameter target must be non-null.");
        }
        
        // The check uses the wrapped target's declared type, such as a field declared as Map or
        // HashMap, not the annotation's mapType, which getType reports instead.
        if (!Map.class.isAssignableFrom(target.getType())) {
            throw new IllegalArgumentException("The parameter target must be " 
                + "wrapping a Map.  It appears that it is wrapping '" 
                + target.getType().getName() + "' which does not implement the " 
                + "Map interface!");
        }
        
        this.target = target;
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedMapTarget#getAnnotation()
     */
    public Annotation getAnnotation() {
        return target.getAnnotation();
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedMapTarget#getType()
     */
    public Class getType() {
        Annotation annotation = getAnnotation();
        
        // Returns the concrete class named in the annotation rather than the wrapped target's
        // declared type; getMap instantiates this class, so it must be a Map with an accessible
        // no-argument constructor.
        return ((XMLNestedMapElement) annotation).mapType();
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedMapTarget#getKeyType()
     */
    public Class getKeyType() {
        Annotation annotation = getAnnotation();
        
        return ((XMLNestedMapElement) annotation).keyType();
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedMapTarget#getValueType()
     */
    public Class getValueType() {
        Annotation annotation = getAnnotation();
        
        return ((XMLNestedMapElement) annotation).valueType();
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedTarget#get(java.lang.Object)
     */
    public Object get(Object o) 
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        
        return target.get(o);
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedTarget#set(java.lang.Object, java.lang.Object)
     */
    public void set(Object o, Object value)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        
        target.set(o, value);
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedMapTarget#put(java.lang.Object, java.lang.Object, java.util.Map)
     */
    public Object put(Object key, Object value, Map map)
        throws MarshallingException {
        
        // Null keys and values are refused whether or not the given map would accept them; the
        // result is the value previously stored under the key, or null.
        if (key == null) {
            throw new IllegalArgumentException(
                "The parameter key must be non-null.");
        }
        
        if (value == null) {
            throw new IllegalArgumentException(
                "The parameter value must be non-null.");
        }
        
        if (map == null) {
            throw new IllegalArgumentException(
                "The parameter map must be non-null.");
        }
        
        return map.put(key, value);
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedMapTarget#getMap(java.util.Map)
     */
    public Map getMap(Map map) 
        throws MarshallingException {
        
        try {
            // Builds a new map of the annotated class and copies every entry of the given map into
            // it; with mapType TreeMap, a HashMap argument comes back as a TreeMap in key order.
            Class mapType = getType();
            Map newMap = (Map) mapType.newInstance();
            
            newMap.putAll(map);
            
            return newMap;
            
        } catch (Exception e) {
            // Unchecked exceptions, including the NullPointerException from putAll on a null map,
            // pass through unchanged; checked failures from newInstance, such as a missing
            // no-argument constructor, are wrapped in MarshallingException with the cause kept.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            } else {
                throw new MarshallingException(e.toString(), e);
            }
        }
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedMapTarget#iterator(java.util.Map)
     */
    public Iterator iterator(Map map)
        throws MarshallingException {
        
        // The items of this iterator are Map.Entry objects, not keys or values, so callers must
        // read getKey and getValue from each one.
        return map.entrySet().iterator();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        
        s.append("[");
        s.append(getClass().getSimpleName());
        s.append(": wrapped target  = '");
        s.append(target.toString());
        s.append("', type = '");
        s.append(getType().getSimpleName());
        s.append("', key type = '");
        s.append(getKeyType().getSimpleName());
        s.append("', value type = '");
        s.append(getValueType().getSimpleName());
        s.append("', marshalling strategy = '");
        // getMarshallingStrategy is guarded because it may throw; its exception text is printed in
        // its place so toString still returns.
        try {
            s.append(getMarshallingStrategy().getClass().getName());
        } catch (Exception e) {
            s.append(e.toString());
        }
        s.append("']");
        
        return s.toString();
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Starts from a fixed seed and XORs in the hashes of the wrapped target and the three
        // annotated types, each replaced by its own fixed constant when null; these are the same
        // four parts equals compares, so equal objects hash alike.
        int hashCode = 0x1EEF;
        
        hashCode ^= (target == null) ? 0xDEADC0DE : target.hashCode();
        hashCode ^= (getType() == null) ? 0x12345678 : getType().hashCode();
        hashCode ^= (getKeyType() == null) ? 0xABCDEF01 : getKeyType().hashCode();
        hashCode ^= (getValueType() == null) ? 0x56768692 : getValueType().hashCode();
        
        return hashCode;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        
        // Exact class comparison means a subclass instance is never equal to this one, which keeps
        // equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final DefaultAnnotatedMapTarget other = (DefaultAnnotatedMapTarget) obj;
        
        // Each of the four checks passes when both sides are the same reference (both null
        // included) or are equal by equals.
        if (target != other.target
        &&  (target == null || !target.equals(other.target))) {
            return false;
        }
        
        if (getType() != other.getType()
        &&  (getType() == null || !getType().equals(other.getType()))) {
            return false;
        }
        
        if (getKeyType() != other.getKeyType()
        &&  (getKeyType() == null || !getKeyType().equals(other.getKeyType()))) {
            return false;
        }

        if (getValueType() != other.getValueType()
        &&  (getValueType() == null || !getValueType().equals(other.getValueType()))) {
            return false;
        }

        return true;
    }
}
