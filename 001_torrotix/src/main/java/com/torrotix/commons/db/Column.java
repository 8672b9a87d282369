package com.torrotix.commons.db;

/**
 * A column of a table, with its java.sql.Types type and the column it references, if it is a
 * foreign key.
 */
public class Column {

    private final Table table;
    private final String name;
    private final int dataType;
    private Column foreignColumn;

    Column(Table table, String name, int dataType) {
        this.table = table;
        this.name = name;
        this.dataType = dataType;
    }

    public Table getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    /**
     * The column's type as a java.sql.Types constant.
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * The column this one references, or null.
     */
    public Column getForeignColumn() {
        return foreignColumn;
    }

    void setForeignColumn(Column foreignColumn) {
        this.foreignColumn = foreignColumn;
    }

    @Override
    public String toString() {
        return table.getName() + "." + name;
    }
}
