/*
 * Persists and loads generic objects whose structure is read from the live database schema instead
 * of being fixed in Java classes. Each table whose name starts with "module_" becomes a
 * CustomObjectType, each non-ID/VER column becomes a field, and foreign keys to other module
 * tables become handle links with reverse back-handle fields. Insert, update and delete build SQL
 * from the type's field set and use the ID and VER columns for optimistic version checks. Reads go
 * through restoreObject, which turns one result row into an object, and named queries come from
 * per-type XML resources that are loaded once and have their ${name} references expanded. The
 * schema and the statement map are static caches that are filled lazily on first use and then
 * shared by every instance.
 */
package com.torrotix.anthill3.custom;

import com.torrotix.anthill3.custom.CustomObjectType.Field;
import com.torrotix.anthill3.custom.CustomObjectType.FieldType;
import com.torrotix.anthill3.custom.property.SimpleProperty;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.SqlStatements;
import com.torrotix.commons.db.Column;
import com.torrotix.commons.db.DatabaseSchema;
import com.torrotix.commons.db.SchemaReader;
import com.torrotix.commons.db.Table;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.XPathUtils;

import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.w3c.dom.Element;

public class CustomObjectDaoSql extends DaoSql<CustomObject> {
    /**
     * Primary key column that every module table must have; restoreObject reads it and
     * ignoreColumn keeps it out of the field list.
     */
    private static final String ID_COLUMN = "ID";
    /**
     * Version column used for optimistic locking: update and delete only match a row whose stored
     * version equals the object's current version.
     */
    private static final String VER_COLUMN = "VER";
    
    
    /**
     * Schema of the whole database, read once per class. It is volatile so the double-checked
     * locking in getSchema0 publishes a fully built schema to other threads.
     */
    private static volatile DatabaseSchema schema;
    /**
     * Reads the schema on the first call only, so later tables or columns stay invisible until the
     * class is reloaded. The second null check inside the lock stops two racing threads from both
     * reading the schema.
     */
    private static DatabaseSchema getSchema0(Connection conn) throws SQLException {
        if (schema == null) {
            synchronized(CustomObjectDaoSql.class) {
                if (schema == null) {
                    SchemaReader reader = new SchemaReader();
                    schema = reader.readSchema(conn, null);
                }
            }
        }
        return schema;
    }
    /**
     * Takes a copy of the static schema if another instance has already loaded it; when it is
     * still null, getSchema fills it on first use.
     */
    private DatabaseSchema instanceSchema = schema;
    
    
    /**
     * Maps each type to its named SQL statements; it is built once under the class lock by
     * getStatmentsForType and is never rebuilt.
     */
    private static volatile Map<CustomObjectType, SqlStatements> statementLookup;
    
    
    public CustomObjectDaoSql() {
        super();
    }

    @Override
    public void insert(CustomObject target)
            throws PersistenceException {
        // All three checks throw IllegalArgumentException before any SQL runs, so a bad argument
        // never opens a statement.
        Validate.notNull(target, CustomObject.class.getSimpleName() + " can not be null");
        Validate.notNull(target.getId(), CustomObject.class.getSimpleName() + " Id can not be null");
        Validate.notNull(target.getType(), CustomObject.class.getSimpleName() + " Type can not be null");
        
        CustomObjectType type = target.getType();
        Set<CustomObjectType.Field> fields = type.getFields();
        
        StringBuilder query = new StringBuilder();
        // The type name is the table name, because createTypeFromTable sets the type name from
        // table.getName().
        query.append("INSERT INTO " + type.getTypeName() + " ( "); 
        query.append(ID_COLUMN + ", " + VER_COLUMN);
        for (CustomObjectType.Field field : fields) {
            query.append(", ");
            query.append(field.getColumnName());
        }
        query.append(" ) VALUES ( ");
        // One placeholder for ID, one for VER, and one per field. For example, three fields give
        // "?, ?, ?, ?, ?".
        String[] params = new String[ fields.size() + 2 ];
        Arrays.fill(params, "?");
        query.append(StringUtils.join(params, ", "));
        query.append(" ) ");
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(query.toString());
            try {
                int col = 0;
                // Values are bound in the same field order that built the column list, so the
                // iteration order of getFields must not change between the two loops.
                stmt.setLong(++col, target.getId());
                stmt.setLong(++col, target.getVer());
                for (CustomObjectType.Field field : fields) {
                    // Every field is expected to have a SimpleProperty entry under its name; a
                    // missing entry leads to a NullPointerException when value() is called.
                    SimpleProperty value = (SimpleProperty) target.properties.get(field.getName());
                    Object sqlValue = convertToSqlObject(field.getType(), value.value());
                    // The value is first converted by convertToSqlObject, for example a handle
                    // becomes its id, and is then bound using the field type's SQL type, so a null
                    // value is still bound with a typed null.
                    stmt.setObject(++col, sqlValue, field.getType().getSqlType());
                }
                int updates = stmt.executeUpdate();
                // A zero row count is turned into a PersistenceException so the caller sees the
                // failure.
                if (updates == 0) {
                    String message = "Could not insert object " + target.getId() + " of type " + type.getTypeName();
                    throw new PersistenceException(message);
                }
            }
            finally {
                // Closes the statement whether the insert succeeded or threw; any SQLException
                // then becomes a PersistenceException below.
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void update(CustomObject target)
            throws PersistenceException {
        Validate.notNull(target, CustomObject.class.getSimpleName() + " can not be null");
        Validate.notNull(target.getId(), CustomObject.class.getSimpleName() + " Id can not be null");
        Validate.notNull(target.getType(), CustomObject.class.getSimpleName() + " Type can not be null");
        
        CustomObjectType type = target.getType();
        Set<CustomObjectType.Field> fields = type.getFields();
        
        StringBuilder query = new StringBuilder();
        // Builds "UPDATE t SET VER=?, c1=?, ... WHERE ID = ? AND VER = ?"; the parameter order
        // below has to match this text exactly.
        query.append("UPDATE " + type.getTypeName() + " SET ");
        query.append(VER_COLUMN + "=?");
        for (CustomObjectType.Field field : fields) {
            query.append(", ");
            query.append(field.getColumnName());
            query.append("=?");
        }
        query.append(" WHERE " + ID_COLUMN + " = ? AND " + VER_COLUMN + " = ?");
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(query.toString());
            try {
                int col = 0;
                // The new version is the old one plus one. For example, an object at version 4
                // writes VER=5 but only where the stored VER is still 4.
                long newVer = target.getVer() + 1;
                stmt.setLong(++col, newVer);
                for (CustomObjectType.Field field : fields) {
                    SimpleProperty value = (SimpleProperty) target.properties.get(field.getName());
                    Object sqlValue = convertToSqlObject(field.getType(), value.value());
                    stmt.setObject(++col, sqlValue, field.getType().getSqlType());
                }
                // The last two parameters identify the row and carry the version the caller last
                // read.
                stmt.setLong(++col, target.getId());
                stmt.setLong(++col, target.getVer());
                
                int updates = stmt.executeUpdate();
                // Zero rows means the row is gone or another writer has already bumped its
                // version; the object keeps its old version in that case.
                if (updates == 0) {
                    String message = "Could not update object " + target.getId() + " of type " + type.getTypeName();
                    throw new PersistenceException(message);
                }
                
                // The in-memory version only moves forward after the database confirms the update,
                // so a retry still sends the old version.
                target.setVer(newVer);
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void delete(CustomObject target)
            throws PersistenceException {
        Validate.notNull(target, CustomObject.class.getSimpleName() + " can not be null");
        Validate.notNull(target.getId(), CustomObject.class.getSimpleName() + " Id can not be null");
        Validate.notNull(target.getType(), CustomObject.class.getSimpleName() + " Type can not be null");
        
        CustomObjectType type = target.getType();
        
        StringBuilder query = new StringBuilder();
        // The delete also matches on the version, so deleting a stale copy affects no rows and
        // raises PersistenceException.
        query.append("DELETE FROM " + type.getTypeName() + " WHERE " + ID_COLUMN + " = ? AND " + VER_COLUMN + " = ? ");
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(query.toString());
            try {
                int col = 0;
                stmt.setLong(++col, target.getId());
                stmt.setLong(++col, target.getVer());

                int updates = stmt.executeUpdate();
                if (updates == 0) {
                    String message = "Could not delete object " + target.getId() + " of type " + type.getTypeName();
                    throw new PersistenceException(message);
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public CustomObject restore(ResultSet rs)
            throws PersistenceException {
        String customObjectType = CustomObjectType.class.getSimpleName();
        String rsType = ResultSet.class.getSimpleName();
        // Callers have to supply the type, because a bare result set carries nothing that maps its
        // columns to fields.
        throw new UnsupportedOperationException("Use #restore(" + customObjectType + ", " + rsType + ") instead");
    }

    @Override
    public CustomObject restore(Long id)
            throws PersistenceException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns the row with the given id, or null when none exists, because restoreObject returns
     * null on an empty result.
     */
    public CustomObject restore(CustomObjectType type, Long id) throws SQLException {
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " can not be null");
        Validate.notNull(id, "Id can not be null");
        
        CustomObject result = null;
        
        // Takes the table name from the cached schema rather than from the type name, so the type
        // must match a table that existed when the schema was read.
        Table table = getSchema().getTable( type.getTypeName() );
        String statement = new StringBuilder()
            .append("SELECT * FROM ")
            .append(table.getName())
            .append(" WHERE ")
            .append(ID_COLUMN)
            .append(" = ?")
            .toString();

        PreparedStatement stmt = getConnection().prepareStatement(statement);
        try {
            // Binds the id as the single parameter; setParameters comes from the base DAO.
            setParameters(stmt, id);
            ResultSet rs = stmt.executeQuery();
            try {
                result = restoreObject(type, rs);
            }
            finally {
                // The result set is closed before the statement, and each close runs even when the
                // read fails.
                close(rs);
            }
        }
        finally {
            close(stmt);
        }
        
        return result;
    }

    @Override
    public CustomObject[] restoreAll() throws PersistenceException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns every row of the type's table in the order the database gives them; an empty table
     * gives an empty array, never null.
     */
    public CustomObject[] restoreAll(CustomObjectType type) throws SQLException {
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " can not be null");
        
        List<CustomObject> result = new ArrayList<CustomObject>();
        
        Table table = getSchema().getTable(type.getTypeName());
        String statement = "SELECT * FROM " + table.getName();
        
        PreparedStatement stmt = getConnection().prepareStatement(statement);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                CustomObject tmp;
                // Each restoreObject call advances the cursor by one row and returns null once the
                // rows run out, which ends the loop.
                while( (tmp = restoreObject(type, rs)) != null) {
                    result.add(tmp);
                }
            }
            finally {
                close(rs);
            }
        }
        finally {
            close(stmt);
        }
        
        return result.toArray( new CustomObject[0] );
    }

    /**
     * Runs a named statement from the type's XML resource and returns only the first row, or null;
     * any further rows are ignored.
     */
    public CustomObject restoreFirstForStatementName(CustomObjectType type, String statementName, Object[] params) throws SQLException {
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " can not be null");
        Validate.notEmpty(statementName, "StatementName can not be null/empty");

        CustomObject result = null;
        
        // Throws IllegalStateException if the type has no statement with this name.
        String statement = getStatement(type, statementName);
        PreparedStatement stmt = getConnection().prepareStatement(statement);
        try {
            // The params are bound in order, so their count and order must match the placeholders
            // in the expanded SQL.
            setParameters(stmt, params);
            ResultSet rs = stmt.executeQuery();
            try {
                result = restoreObject(type, rs);
            }
            finally {
                close(rs);
            }
        }
        finally {
            close(stmt);
        }
        
        return result;
    }

    /**
     * Same as restoreFirstForStatementName but collects every row the named statement returns.
     */
    public CustomObject[] restoreAllForStatementName(CustomObjectType type, String statementName, Object[] params) throws SQLException {
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " can not be null");
        Validate.notEmpty(statementName, "StatementName can not be null/empty");
        
        List<CustomObject> result = new ArrayList<CustomObject>();
        
        String statement = getStatement(type, statementName);
        PreparedStatement stmt = getConnection().prepareStatement(statement);
        try {
            setParameters(stmt, params);
            ResultSet rs = stmt.executeQuery();
            try {
                CustomObject tmp;
                while( (tmp = restoreObject(type, rs)) != null) {
                    result.add(tmp);
                }
            }
            finally {
                close(rs);
            }
        }
        finally {
            close(stmt);
        }
        
        return result.toArray( new CustomObject[0] );
    }
    

    /**
     * Scans all tables and keeps only those whose names start with "module_", ignoring case. A
     * LinkedHashMap keyed by table holds the results, so a table reached both directly and through
     * a foreign key gives only one type object.
     */
    public CustomObjectType[] restoreCustomObjectTypes() throws SQLException {
        DatabaseSchema schema = getSchema();
        Map<Table, CustomObjectType> result = new LinkedHashMap<Table, CustomObjectType>();
        for (Table table : schema.getTables()) {
            String tableName = table.getName();
            // createTypeFromTable may also add referenced tables to the map, and later tables that
            // are already present are reused rather than built again.
            if (StringUtils.startsWithIgnoreCase(tableName, "module_")) {
                createTypeFromTable(table, result);
            }
        }
        return result.values().toArray( new CustomObjectType[0] );
    }
    
    /**
     * Rebuilds every type from the schema on each call and matches the name exactly and
     * case-sensitively; returns null when nothing matches.
     */
    public CustomObjectType restoreCustomObjectType(String typeName) throws SQLException {
        for (CustomObjectType type : restoreCustomObjectTypes()) {
            if (type.getTypeName().equals(typeName)) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * Lists the public statement names of a type in case-insensitive order and as a read-only
     * view.
     */
    public Set<String> restoreStatementNames(String typeName) throws SQLException {
        CustomObjectType type = restoreCustomObjectType(typeName);
        SortedSet<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        
        // The lookup uses the type object built just above as its key into the cached statement
        // map.
        Collections.addAll(result, getStatmentsForType(type).getStatementNameArray());
        
        Iterator<String> itr = result.iterator();
        while (itr.hasNext()) {
            String statementName = itr.next();
            // Names that start with an underscore are dropped from the listing, although they are
            // still loaded and can still be pulled in through ${name} expansion.
            if (statementName.startsWith("_")) {
                itr.remove();
            }
        }
        
        return Collections.unmodifiableSet(result);
    }
    
    /**
     * Loads every object of the remote field's type whose reference column holds this handle's id,
     * which is the reverse of a HANDLE link. The remote field is read without a null check, so it
     * must not be null.
     */
    public CustomObject[] restoreBackHandleField(CustomObjectHandle handle, Field remoteField) throws SQLException {
        Validate.notNull(handle, CustomObjectHandle.class.getSimpleName() + " can not be null");
        Validate.notNull(handle.getId(), CustomObjectHandle.class.getSimpleName() + " Id can not be null");
        Validate.notNull(handle.getType(), CustomObjectHandle.class.getSimpleName() + " Type can not be null");
        
        CustomObjectType remoteType = remoteField.getReferenceType();
        Set<Field> remoteTypeFields = remoteType.getFields();
        
        StringBuilder query = new StringBuilder();
        query.append(" SELECT ");
        // Lists the columns explicitly rather than using SELECT *, taking them from the remote
        // type's fields, which restoreObject will read back.
        query.append(" " + ID_COLUMN + ", " + VER_COLUMN + " ");
        for (CustomObjectType.Field field : remoteTypeFields) {
            query.append(", ");
            query.append(field.getColumnName());
        }
        query.append(" FROM ");
        // The table and column come from the back field that createTypeFromTable built from the
        // referencing foreign key column.
        query.append(remoteField.getTableName());
        query.append(" WHERE ");
        query.append(remoteField.getColumnName());
        query.append(" = ? ");
        
        
        List<CustomObject> result = new ArrayList<CustomObject>();
        PreparedStatement stmt = getConnection().prepareStatement(query.toString());
        try {
            setParameters(stmt, handle.getId());
            ResultSet rs = stmt.executeQuery();
            try {
                CustomObject tmp;
                while( (tmp = restoreObject(remoteType, rs)) != null) {
                    result.add(tmp);
                }
            }
            finally {
                close(rs);
            }
        }
        finally {
            close(stmt);
        }
        
        return result.toArray( new CustomObject[0] );
    }
    

    /**
     * Reads at most one row per call by advancing the cursor; callers loop until it returns null.
     * Property values are written into the properties that the new object already holds, one per
     * field, so each field needs a matching entry.
     */
    protected CustomObject restoreObject(CustomObjectType type, ResultSet rs) throws SQLException {
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " can not be null");
        
        CustomObject result;
        if (rs.next()) {
            // DaoSqlHelper.readLong is used for ID and VER, and the result is kept as a Long.
            Long id = DaoSqlHelper.readLong(rs, ID_COLUMN);
            Long ver = DaoSqlHelper.readLong(rs, VER_COLUMN);
            result = new CustomObject(type, id);
            result.setVer(ver);
            for (CustomObjectType.Field field : type.getFields()) {
                Object value = readFieldValue(rs, field);
                AbstractCustomObjectProperty property = (AbstractCustomObjectProperty) result.properties.get(field.getName());
                property.value(value);
            }
        }
        else {
            result = null;
        }
        
        return result;
    }

    
    /**
     * Uses the instance copy first and otherwise falls back to the shared static cache, so only
     * the first caller in the whole process pays for reading the schema.
     */
    protected DatabaseSchema getSchema() throws SQLException {
        if (instanceSchema == null) {
            instanceSchema = getSchema0(getConnection());
        }
        return instanceSchema;
    }
    
    /**
     * Protected hook that only delegates to the private lookup.
     */
    protected String getStatement(CustomObjectType type, String name) throws SQLException {
        return getStatmentForType(type, name);
    }
    
    /**
     * Builds a type from a table and follows foreign keys into other module tables recursively.
     * Memoising through knownTypes ends cycles, including self-references.
     */
    protected CustomObjectType createTypeFromTable(Table table, Map<Table, CustomObjectType> knownTypes) {
        CustomObjectType type = knownTypes.get(table);
        if (type != null) {
            return type;
        }
        type = new CustomObjectType();
        // The type is registered before its columns are processed, so a foreign key that leads
        // back to this table finds this same, partly built object instead of recursing without
        // end.
        knownTypes.put(table, type);
        
        type.setTypeName(table.getName());
        
        for (Column col : table.getColumns()) {
            // The upper-cased name is used for ignoring ID and VER and as the field's column name,
            // while the field name keeps the column's original case.
            String colName = col.getName().toUpperCase();
            if (ignoreColumn(colName)) {
                continue;
            }
            
            String fieldName = col.getName();
            FieldType defaultFieldType = CustomObjectType.FieldType.getForColumn(col);
            
            Column foreignColumn = col.getForeignColumn();
            boolean isModuleTableRef;
            if (foreignColumn != null) {
                Table foreignTable = foreignColumn.getTable();
                String foreignTableName = foreignTable.getName();
                // Only foreign keys that point at module tables become handles; a foreign key to
                // any other table stays a plain value field.
                isModuleTableRef = StringUtils.startsWithIgnoreCase(foreignTableName, "module_");
            }
            else {
                isModuleTableRef = false;
            }
            
            Field field;
            if (isModuleTableRef) {
                // A handle holds the referenced row's id as a long, so a module foreign key column
                // of any other type stops schema loading with IllegalStateException.
                if (defaultFieldType != FieldType.LONG) {
                    String message = "Foriegn key columns must be of type " + CustomObjectType.FieldType.LONG.getSqlType();
                    throw new IllegalStateException(message);
                }
                
                field = new Field(fieldName, table.getName(), colName, FieldType.HANDLE);
                
                CustomObjectType referenceType = createTypeFromTable(foreignColumn.getTable(), knownTypes);
                field.setReferenceType( referenceType );
                
                // The referenced type gets a reverse field named after this type plus "s". For
                // example, module_order.customer_id pointing at module_customer adds a
                // BACK_HANDLES field "module_orders" to the customer type.
                Field backField = new Field(type.getTypeName() + "s", table.getName(), col.getName(), FieldType.BACK_HANDLES);
                backField.setReferenceType(type);
                
                // Remote fields are added with addRemoteField, separately from addField, so
                // getFields does not return back handles for insert, update or restore;
                // restoreBackHandleField loads them on demand instead.
                referenceType.addRemoteField(backField);
            }
            else {
                field = new Field(fieldName, table.getName(), colName, defaultFieldType);
            }
            type.addField(field);
        }
        
        return type;
    }

    protected boolean ignoreColumn(String colName) {
        return ID_COLUMN.equalsIgnoreCase(colName) || VER_COLUMN.equalsIgnoreCase(colName);
    }
    
    /**
     * Maps Java values to JDBC values for binding. Null stays null, java.util.Date becomes
     * java.sql.Date or Timestamp, a handle becomes its id, and a boolean stored as a character
     * becomes "T" or "F".
     */
    protected Object convertToSqlObject(FieldType type, Object value) {
        if (value == null) return null;
        
        switch (type) {
        case DATE:    return new Date( ((java.util.Date)value).getTime() );
        case TIMESTAMP:    return new Timestamp( ((java.util.Date)value).getTime() );
        case HANDLE:    return ((CustomObjectHandle)value).getId();
        case BOOLEAN_CHAR:    return (Boolean)value ? "T" : "F";
        case INTEGER:
        case LONG:
        case STRING:
        case BOOLEAN:
            return value;
        }
        // Reached only for enum constants not listed in the switch, such as BACK_HANDLES, which is
        // never a column value.
        throw new IllegalArgumentException("Can not handle type " + type);
    }
    
    /**
     * Reads one column according to the field type and wraps any SQLException in one that names
     * the column, keeping the original exception as its cause.
     */
    protected Object readFieldValue(ResultSet rs, CustomObjectType.Field field) throws SQLException{
        Object value;
        String columnName = field.getColumnName();
        try {
            switch (field.getType()) {
            case BOOLEAN:
                value = rs.getBoolean(columnName);
                break;
            case STRING:
                value = rs.getString(columnName);
                break;
            case LONG:
                // getLong returns 0 for SQL NULL; the wasNull check below then turns it back into
                // null.
                value = rs.getLong(columnName);
                break;
            case INTEGER:
                value = rs.getInt(columnName);
                break;
            case BOOLEAN_CHAR:
                String string = rs.getString(columnName);
                // A char boolean must be exactly "T" or "F". A NULL, empty or longer value is an
                // error rather than null or false, so these columns cannot hold NULL.
                if (string == null || string.length() != 1) {
                    throw new SQLException("Invalid value for char boolean column "
                            + columnName + ": " + string);
                }
                char c = string.charAt(0);
                if (c == 'T') {
                    value = true;
                }
                else if (c == 'F') {
                    value = false;
                }
                else {
                    throw new SQLException("Invalid value for char boolean column "
                            + columnName + ": " + string);
                }
                break;
            case HANDLE:
                // A NULL reference gives a null handle. Otherwise the handle pairs the field's
                // reference type with the stored id.
                Long refId = DaoSqlHelper.readLong(rs, columnName);
                if (refId == null) {
                    value = null;
                }
                else {
                    value = new CustomObjectHandle(field.getReferenceType(), refId);
                }
                break;
            case DATE:
                value = rs.getDate(columnName);
                break;
            case TIMESTAMP:
                value = rs.getTimestamp(columnName);
                break;
            default:
                throw new IllegalArgumentException("Can not handle type " + field.getType());
            }
        }
        catch(SQLException e) {
            SQLException ex = new SQLException(
                    "Error reading value for column " + columnName);
            ex.initCause(e);
            throw ex;
        }
        
        // wasNull refers to the column read last, which is this field's column. So primitive
        // defaults from getBoolean, getLong and getInt become null when the column is NULL.
        if (rs.wasNull()) {
            value = null;
        }
        
        return value;
    }
    
    /**
     * Loads, on the first call, the statements of every module type from a classpath resource
     * named after the type with ".sql.xml" appended. The results are cached for all types
     * together, so a type added later yields null from the lookup.
     */
    private SqlStatements getStatmentsForType(CustomObjectType type) throws SQLException {
        if (statementLookup == null) {
            // load SqlStatement Meta Data
            synchronized (CustomObjectDaoSql.class) {
                if (statementLookup == null) {
                    HashMap<CustomObjectType, SqlStatements> map = new HashMap<CustomObjectType, SqlStatements>();
                    
                    XPathUtils xpath = new XPathUtils();
                    final String NAME = "name";
                    // Matches ${name} references. Group 1 holds the name between the braces, and
                    // DOTALL lets a name span several lines.
                    Pattern pattern = Pattern.compile("[$][{]([^}]*)[}]", Pattern.DOTALL | Pattern.MULTILINE);
                    Matcher matcher = pattern.matcher("");
                    
                    for (CustomObjectType tempType : restoreCustomObjectTypes()) {
                        SqlStatements statements = new SqlStatements();
                        
                        String resourceName = tempType.getTypeName() + ".sql.xml";
                        // Resources are looked up through the context class loader of the thread
                        // that triggers the first load. A type without a resource still gets an
                        // empty SqlStatements, so later lookups give "Unknown statement" rather
                        // than a NullPointerException.
                        URL url = Thread.currentThread().getContextClassLoader().getResource(resourceName);
                        if (url != null) {
                            // load statement meta data
                            try {
                                Element rootElement = DOMUtils.loadDocument(url).getDocumentElement();
                                
                                // Each sql-statement element anywhere in the document adds one
                                // statement, keyed by its name attribute and holding its child
                                // text.
                                for (Element childElement : xpath.getXPathElements(rootElement, "//sql-statement")) {
                                    String sqlName = childElement.getAttribute(NAME);
                                    String sql = DOMUtils.getChildText(childElement);
                                    
                                    statements.addStatement(sqlName, sql);
                                }
                                
                                // replace insertions
                                for (String name : statements.getStatementNameArray()) {
                                    String sql = statements.getStatement(name);
                                    
                                    Set<String> history = new LinkedHashSet<String>();
                                    // Expands repeatedly until the text stops changing, which
                                    // history.add detects when a version repeats, or until it is
                                    // empty or 100 versions have been seen. This bounds references
                                    // that loop. For example, with cols = "ID, NAME", "SELECT
                                    // ${cols} FROM T" becomes "SELECT ID, NAME FROM T" on the
                                    // first pass and the second pass ends the loop.
                                    while ( (!StringUtils.isEmpty(sql)) && history.add(sql) && (history.size() < 100)) { 
                                        matcher.reset(sql);
                                        StringBuffer sb = new StringBuffer();
                                        while (matcher.find()) {
                                            String value = statements.getStatement(matcher.group(1));
                                            if (value == null) {
                                                // An unknown name is left in place as the literal
                                                // ${name}, so the text stays unchanged and the loop
                                                // stops.
                                                value = matcher.group();
                                            }
                                            // quoteReplacement stops a $ or backslash inside the
                                            // inserted SQL from being read as a group reference.
                                            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
                                        }
                                        matcher.appendTail(sb);

                                        sql = sb.toString();
                                    }
                                    
                                    // The expanded text is stored under the statement's name
                                    // through addStatement, and later names in this loop read
                                    // statements with getStatement.
                                    statements.addStatement(name, sql);
                                }
                                
                                
                            }
                            catch(Exception e) {
                                // Any failure to parse or expand is rethrown unchecked and leaves
                                // statementLookup null, so the next call tries the whole load
                                // again.
                                throw new RuntimeException(e);
                            }
                        }
                        map.put(tempType, statements);
                    }
                    
                    // The map is assigned to the volatile field only after it is complete, so
                    // other threads never see a partly filled map.
                    statementLookup = map;
                }
            }
        }
        
        // Returns null for a type that is not a key in the map.
        return statementLookup.get(type);
    }
    /**
     * Looks up one named, already expanded statement and turns a missing name into an
     * IllegalStateException that names both the statement and the type.
     */
    private String getStatmentForType(CustomObjectType type, String statementName) throws SQLException {
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " parameter can not be null");
        Validate.notEmpty(statementName, "StatementName can not be null/empty");
        
        String statement = getStatmentsForType(type).getStatement(statementName);
        if (statement == null) {
            throw new IllegalStateException("Unknown statement " + statementName + " for type " + type.getTypeName());
        }
        
        return statement;
    }
}
