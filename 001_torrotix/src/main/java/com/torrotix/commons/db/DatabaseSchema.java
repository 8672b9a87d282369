package com.torrotix.commons.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables of a database schema, as read by SchemaReader.
 */
public class DatabaseSchema {

    private final Map<String, Table> name2table = new LinkedHashMap<String, Table>();

    DatabaseSchema() {
    }

    /**
     * The table of that name (ignoring case), or null.
     */
    public Table getTable(String name) {
        return name == null ? null : name2table.get(name.toUpperCase());
    }

    public Collection<Table> getTables() {
        return Collections.unmodifiableCollection(new ArrayList<Table>(name2table.values()));
    }

    void addTable(Table table) {
        String key = table.getName().toUpperCase();
        if (!name2table.containsKey(key)) {
            name2table.put(key, table);
        }
    }
}
