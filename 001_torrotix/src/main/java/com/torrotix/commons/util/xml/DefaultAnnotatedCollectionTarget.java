/*
 * Wraps an annotated member whose declared type is an array or a Collection, and exposes it as a
 * collection target. The member's @XMLDelimitedCollectionElement or @XMLNestedCollectionElement
 * annotation supplies the concrete collection type and the item type. Reads and writes are
 * delegated to the wrapped target. During marshalling, iterator walks the member's current value
 * uniformly, whether it is an array or a Collection. During unmarshalling, getCollection builds a
 * value of the annotated collection type from the gathered items, which can then be passed to set.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DefaultAnnotatedCollectionTarget 
extends AbstractAnnotatedTarget
implements AnnotatedCollectionTarget {
    /**
     * Gives one Iterator over either a Collection, by delegating to its own iterator, or an array
     * of any component type, by indexing through java.lang.reflect.Array.
     */
    private static class ConcreteAnnotatedCollectionIterator 
    implements Iterator {

        private final Object collection;
        
        private final Iterator it;
        
        private int index;
        
        public ConcreteAnnotatedCollectionIterator(Object collection) {
            this.index = 0;
            
            if (collection == null) {
                throw new IllegalArgumentException("The parameter collection must be non-null.");
            }
            
            // Collections are checked first, so it is non-null exactly when the source is a
            // Collection. A null it selects array mode in the other methods.
            if (Collection.class.isInstance(collection)) {
                this.it = Collection.class.cast(collection).iterator();
            }
            else if (collection.getClass().isArray()) {
                this.it = null;
            }
            else {
                throw new IllegalArgumentException("The parameter collection must be an array or a subclass of Collection.");
            }
            
            this.collection = collection;
        }

        /**
         * In array mode, index is probed with Array.get and an out-of-bounds exception means no
         * more items. An empty array gives false at index 0.
         */
        public boolean hasNext() {
            if (it != null) {
                return it.hasNext();
            }
            else {
                try {
                    Array.get(collection, index);
                    return true;
                } catch (ArrayIndexOutOfBoundsException e) {
                    return false;
                }
            }
        }

        public Object next() {
            if (it != null) {
                return it.next();
            }
            else {
                try {
                    // Array.get boxes primitive components, so an int[] of {3, 4} yields Integer 3
                    // and then Integer 4. The index advances only after a successful read.
                    return Array.get(collection, index++);
                } catch (ArrayIndexOutOfBoundsException e) {
                    NoSuchElementException ex = new NoSuchElementException(
                            "You have gone past the end of the iterable instance: " + e.toString());
                    ex.initCause(e);
                    throw ex;
                }
            }
        }

        public void remove() {
            if (it != null) {
                it.remove();
            }
            else {
                // Arrays have a fixed length, so removal is supported only in collection mode.
                throw new UnsupportedOperationException("This iterator does not support removal.");
            }
        }
    }
    
    private AnnotatedTarget target;

    public DefaultAnnotatedCollectionTarget(AnnotatedTarget target) {
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }

        // The wrapped target's declared type must be an array or a Collection. Any other type
        // fails at construction rather than at marshalling time.
        if (target.getType().isArray() ||
            Collection.class.isAssignableFrom(target.getType())) {
            // It is already verified that the target is either an array
            // or a collection, so this is now safe...
            this.target = target;
        }
        else {
            throw new IllegalArgumentException(
                "The parameter target must be wrapping either an array or Collection " +
                "it appears that it is wrapping '" + target.getType().getName() + 
                "' which is neither!");
        }
    }

    @Override
    public Annotation getAnnotation() {
        return target.getAnnotation();
    }

    /**
     * The annotation's collectionType takes precedence over the member's declared type. This
     * allows, for example, a Collection-typed member to be rebuilt as a concrete class.
     */
    public Class getType() {
        Annotation a = getAnnotation();
        if (a instanceof XMLDelimitedCollectionElement) {
            return ((XMLDelimitedCollectionElement)a).collectionType();
        }
        else if (a instanceof XMLNestedCollectionElement) {
            return ((XMLNestedCollectionElement)a).collectionType();
        }
        return target.getType();
    }

    /**
     * Only the two collection annotations define an item type. toString, hashCode and equals all
     * call this, so they also need one of them.
     */
    public Class getItemType() {
        Annotation a = getAnnotation();
        if (a instanceof XMLDelimitedCollectionElement) {
            return ((XMLDelimitedCollectionElement)a).itemType();
        }
        else if (a instanceof XMLNestedCollectionElement) {
            return ((XMLNestedCollectionElement)a).itemType();
        }
        else {
            throw new RuntimeException("Unable to determine the item type.");
        }
    }

    public Object get(Object o) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return target.get(o);
    }

    public void set(Object o, Object value) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        target.set(o, value);
    }

    /**
     * Uses items.add's return value, which can be false when, for example, a Set already holds the
     * item.
     */
    public boolean add(Object o, Collection items) {
        if (items == null) {
            throw new IllegalArgumentException("The parameter items must be non-null.");
        }
        return items.add(o);
    }

    public Object getCollection(Collection items) 
    throws MarshallingException {
        try {
            Object collection = null;
            
            Class collectionType = getType();
            Class itemType = getItemType();
            
            // The type is instantiated through its no-arg constructor. An interface or abstract
            // type fails there and surfaces as a MarshallingException.
            if (Collection.class.isAssignableFrom(collectionType)) {
                // The collectionType is a subclass of Collection and is expected
                // to have a no-arg constructor...
                collection = collectionType.newInstance();
                ((Collection)collection).addAll(items);
            }
            else if (collectionType.isArray()) {
                // For three items a, b, c and an array type, an itemType[3] is filled in the
                // items' iteration order. Array.set unboxes items when itemType is primitive.
                collection = Array.newInstance(itemType, items.size());
                int index = 0;
                for (Object item : items) {
                    Array.set(collection, index++, item);
                }
            }
            else {
                throw new MarshallingException(
                    "Unable to determine collection type for class '" + 
                    collectionType.getName() + 
                    "', it is neither an array nor a sub class of Collection!");
            }
            
            return collection;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            
            if (e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }
            
            throw new MarshallingException("Unable to get collection instance: " + e.toString(), e);
        }
    }

    public Iterator iterator(Object o) 
    throws MarshallingException {
        try {
            // A null member value makes the iterator constructor throw IllegalArgumentException,
            // which passes through as a RuntimeException.
            return new ConcreteAnnotatedCollectionIterator(get(o));
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            
            if (e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }
            
            throw new MarshallingException("Unable to get iterator!");
        }
    }
    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        
        s.append("[");
        s.append(getClass().getSimpleName());
        s.append(":");
        s.append(target.toString());
        s.append(", collectionType = '");
        s.append(getType().getSimpleName());
        s.append("'");
        s.append(", itemType = '");
        s.append(getItemType().getSimpleName());
        s.append("'");
        s.append("]");
        
        return s.toString();
    }
    
    @Override
    public int hashCode() {
        // Combines the same three parts that equals compares, by XOR from a seed of 11. A null
        // part contributes 1.
        int hashCode = 11;
        
        hashCode ^= (target == null) ? 1 : target.hashCode();
        hashCode ^= (getType() == null) ? 1 : getType().hashCode();
        hashCode ^= (getItemType() == null) ? 1 : getItemType().hashCode();
        
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        
        // Requires the exact same runtime class, so a subclass instance is never equal to this
        // one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final DefaultAnnotatedCollectionTarget other = (DefaultAnnotatedCollectionTarget) obj;
        
        if (this.target != other.target && (this.target == null || !this.target.equals(other.target))) {
            return false;
        }
        
        if (this.getType() != other.getType() && 
            (this.getType() == null || !this.getType().equals(other.getType()))) {
            return false;
        }
        
        if (this.getItemType() != other.getItemType() && 
            (this.getItemType() == null || !this.getItemType().equals(other.getItemType()))) {
            return false;
        }
        
        return true;
    }
}
