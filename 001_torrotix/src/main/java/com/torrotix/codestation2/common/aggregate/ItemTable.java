package com.torrotix.codestation2.common.aggregate;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The items of an aggregate by path, iterated in path order, so a directory comes before the
 * items inside it.
 */
public class ItemTable implements Iterable<AggregateItem> {
    private final Map<String, AggregateItem> items = new TreeMap<String, AggregateItem>();

    ItemTable() {
    }

    /**
     * @param path a path starting with "/"
     * @return the item, or null if there is none at the path
     */
    public AggregateItem get(String path) {
        return items.get(path);
    }

    public Iterator<AggregateItem> iterator() {
        return Collections.unmodifiableCollection(items.values()).iterator();
    }

    void put(AggregateItem item) {
        items.put(item.getPath(), item);
    }

    AggregateItem remove(String path) {
        return items.remove(path);
    }

    /**
     * @return a table of the items the filter accepts; all of them for a null filter
     */
    ItemTable filter(PathFilter filter) {
        ItemTable result = new ItemTable();
        for (AggregateItem item : items.values()) {
            if (filter == null || filter.matches(item.getPath())) {
                result.put(item);
            }
        }
        return result;
    }
}
