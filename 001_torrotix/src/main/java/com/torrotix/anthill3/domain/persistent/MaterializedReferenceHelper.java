/*
 * Accumulates non-null Persistent references from single objects, collections and arrays into a
 * list. It then returns them as an array in insertion order, with duplicates kept.
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.persistence.collections.LazyPersistentCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MaterializedReferenceHelper {
    private List<Persistent> list = new ArrayList<Persistent>();

    /**
     * Adds to the Array of Materialized References if non-null
     * 
     * @param p
     */
    public void addIfNotNull(Persistent p) {
        if (p != null) {
            list.add(p);
        }
    }

    public void addIfNotNull(Collection<? extends Persistent> myList) {
        if (myList != null) {
            for (Persistent p : myList) {
                addIfNotNull(p);
            }
        }
    }

    public void addIfNotNull(LazyPersistentCollection<? extends Persistent> myList) {
        if (myList != null) {
            // Only an already initialized lazy collection is walked; an uninitialized one
            // contributes nothing.
            if (myList.isInitialized()) {
                for (Persistent p : myList) {
                    addIfNotNull(p);
                }
            }
        }
    }

    public void addIfNotNull(Persistent[] array) {
        if (array != null) {
            // Delegates through the Collection overload, so null elements inside the array are
            // skipped as well.
            addIfNotNull(Arrays.asList(array));
        }
    }

    public Persistent[] getArray() {
        // A fresh array is built on each call, so later additions do not change one already
        // returned.
        Persistent[] array = new Persistent[0];
        array = list.toArray(array);
        return array;
    }

}
