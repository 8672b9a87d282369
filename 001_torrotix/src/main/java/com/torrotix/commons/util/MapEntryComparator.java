package com.torrotix.commons.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by key, then by value; both must be Comparable. Nulls sort first.
 */
public class MapEntryComparator implements Comparator<Map.Entry<?, ?>> {

    public MapEntryComparator() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Map.Entry<?, ?> a, Map.Entry<?, ?> b) {
        int result = ObjectUtil.compare((Comparable) a.getKey(), (Comparable) b.getKey());
        if (result == 0) {
            result = ObjectUtil.compare((Comparable) a.getValue(), (Comparable) b.getValue());
        }
        return result;
    }
}
