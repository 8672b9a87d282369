package com.torrotix.commons.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table of a database schema with its columns in their defined order.
 */
public class Table {

    private final String name;
    private final List<Column> columns = new ArrayList<Column>();

    Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /**
     * The column of that name (ignoring case), or null.
     */
    public Column getColumn(String columnName) {
        for (Column column : columns) {
            if (column.getName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    void addColumn(Column column) {
        columns.add(column);
    }

    @Override
    public String toString() {
        return name;
    }
}
