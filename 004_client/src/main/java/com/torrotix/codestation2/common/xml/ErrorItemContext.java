package com.torrotix.codestation2.common.xml;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Collects the named items that errors add to an error report, in the order they were added. A
 * name may occur more than once (one "Path" item per failed file, say).
 */
public class ErrorItemContext {
    private final List<Map.Entry<String, String>> items = new ArrayList<Map.Entry<String, String>>();

    public void addItem(String name, String value) {
        items.add(new AbstractMap.SimpleImmutableEntry<String, String>(name, value));
    }

    public List<Map.Entry<String, String>> getItems() {
        return Collections.unmodifiableList(items);
    }
}
