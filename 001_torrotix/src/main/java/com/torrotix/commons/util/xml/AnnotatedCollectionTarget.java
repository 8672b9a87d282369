package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Provides access to the members of a collection field or property through operations that are
 * typical of collections.
 */
public interface AnnotatedCollectionTarget extends AnnotatedTarget {
    
    /**
     * Returns the iterator of the specified collection.
     * @param collection the collection object
     * @return the iterator
     */
    @SuppressWarnings("unchecked")
    public Iterator iterator(Object collection) throws MarshallingException;
    
    /**
     * Returns true if this collection now contains the specified element.
     * @param item the object to be added
     * @param collection the collection
     */
    @SuppressWarnings("unchecked")
    public boolean add(Object item, Collection collection) throws MarshallingException;
    
    /**
     * Gets the collection instance.  This is used to determine the type of collection.
     * @return the collection
     */
    @SuppressWarnings("unchecked")
    public Object getCollection(Collection collection) throws MarshallingException;
    
    /**
     * Gets the collection item Class instance.
     * @return the Class instance
     */
    @SuppressWarnings("unchecked")
    public Class getItemType();
}
