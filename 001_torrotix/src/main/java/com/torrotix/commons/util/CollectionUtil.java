package com.torrotix.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Adds all the items to the collection; a null array adds nothing. True if the collection
     * changed.
     */
    public static <T> boolean addAll(Collection<? super T> collection, T... items) {
        if (items == null) {
            return false;
        }
        return Collections.addAll(collection, items);
    }

    /**
     * Removes from the list every item the comparator ranks below the given item; items that
     * compare equal to it stay.
     */
    public static <T> void retainAllGreaterOrEqual(List<T> list, Comparator<? super T> comp, T item) {
        Iterator<T> i = list.iterator();
        while (i.hasNext()) {
            if (comp.compare(i.next(), item) < 0) {
                i.remove();
            }
        }
    }

    /**
     * Empties the set and adds its items back, so a hash set files each item under its current
     * hash code (after items changed the fields their hash code is built from).
     */
    public static <T> void reconstructSet(Set<T> set) {
        List<T> items = new ArrayList<T>(set);
        set.clear();
        set.addAll(items);
    }

    /**
     * A new ConcurrentHashMap tuned for about the given number of concurrently writing threads.
     */
    public static <K, V> ConcurrentHashMap<K, V> createMapWithConcurrency(int concurrencyLevel) {
        return new ConcurrentHashMap<K, V>(16, 0.75f, concurrencyLevel);
    }
}
