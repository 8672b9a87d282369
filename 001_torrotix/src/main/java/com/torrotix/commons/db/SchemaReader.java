package com.torrotix.commons.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the tables, columns and foreign keys of a database schema through JDBC metadata.
 */
public class SchemaReader {

    public SchemaReader() {
    }

    /**
     * Reads the plain tables of the schema (a JDBC schema pattern); null means the connection's
     * current schema, or all schemas when the driver does not tell it.
     */
    public DatabaseSchema readSchema(Connection conn, String schemaPattern)
    throws SQLException {
        String schema = schemaPattern != null ? schemaPattern : currentSchema(conn);
        DatabaseMetaData meta = conn.getMetaData();
        DatabaseSchema result = new DatabaseSchema();

        ResultSet tables = meta.getTables(null, schema, "%", new String[] {"TABLE"});
        try {
            while (tables.next()) {
                result.addTable(new Table(tables.getString("TABLE_NAME")));
            }
        }
        finally {
            tables.close();
        }

        for (Table table : result.getTables()) {
            ResultSet columns = meta.getColumns(null, schema, table.getName(), "%");
            try {
                while (columns.next()) {
                    table.addColumn(new Column(table, columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE")));
                }
            }
            finally {
                columns.close();
            }
        }

        for (Table table : result.getTables()) {
            ResultSet keys = meta.getImportedKeys(null, schema, table.getName());
            try {
                while (keys.next()) {
                    Column column = table.getColumn(keys.getString("FKCOLUMN_NAME"));
                    Table foreignTable = result.getTable(keys.getString("PKTABLE_NAME"));
                    Column foreignColumn = foreignTable == null ? null : foreignTable.getColumn(keys.getString("PKCOLUMN_NAME"));
                    if (column != null && foreignColumn != null) {
                        column.setForeignColumn(foreignColumn);
                    }
                }
            }
            finally {
                keys.close();
            }
        }
        return result;
    }

    private static String currentSchema(Connection conn) {
        try {
            return conn.getSchema();
        }
        catch (Throwable t) {
            // drivers before JDBC 4.1 do not tell the current schema
            return null;
        }
    }
}
