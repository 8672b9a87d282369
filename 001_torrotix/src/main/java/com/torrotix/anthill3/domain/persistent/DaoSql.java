package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.persistence.AbstractQueryFilter;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.query.QueryResult;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 *  DAO for SQL persistence and general XML persistence
 */
public class DaoSql<P extends Persistent> extends Dao<P> {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger(DaoSql.class.getName());
    
    /**
     * Statement names looked up in SqlStatements through getStatement(). Each must have a
     * statement configured, or the lookup throws.
     */
    protected static final String INSERT = "INSERT";
    protected static final String UPDATE = "UPDATE";
    protected static final String RESTORE = "RESTORE";
    protected static final String RESTORE_ALL = "RESTORE_ALL";
    protected static final String DELETE = "DELETE";
    public static final String NEWLINE = System.getProperty("line.separator");
    private static final String RESTORE_NAMED_HANDLE = "RESTORE_NAMED_HANDLE";
    /**
     * Upper bound for the JDBC fetch size and the initial result list capacity in paged queries.
     */
    protected static final int MAX_FETCH_SIZE = 1000;
    
    //**********************************************************************************************
    // DaoSqlHelper
    //**********************************************************************************************
    
    public static class DaoSqlHelper {

        /**
         * Gets the id of a handle returning null if the hande is null 
         * or throwing NullPointerException if the id is null
         * @param handle the handle to get the id from
         * @return the id of the handle
         * @throws NullPointerException thrown if handle is non null and id is null
         * @lobo.exclude
         */
        public static Long getId(Handle handle) {
            // A null handle means no reference and yields null. A handle without an id cannot be
            // stored, so it fails at once.
            Long id = handle == null ? null : handle.getId();
            if (handle != null && id == null) {
                throw new NullPointerException("Id for Handle is not set");
            }
            return id;
        }
        /**
         * Gets the id of a Persistent returning null if the Persistent is null 
         * or throwing NullPointerException if the id is null
         * @param p the Persistent to get the id from
         * @return the id of the Persistent
         * @throws NullPointerException thrown if Persistent is non null and id is null
         * @lobo.exclude
         */
        public static Long getId(Persistent p) {
            Long id = p == null ? null : p.getId();
            if (p != null && id == null) {
                throw new NullPointerException("Id for Persistent is not set");
            }
            return id;
        }
        /**
         * Gets a non null handle from a class and id or null
         * if the id is null 
         * @param clazz the class of the new handle.
         * @param id the id of the new Handle.
         * @return the new Handle, or null if id is null. 
         * @lobo.exclude
         */
        public static Handle nullOrHandle(Class<?> clazz, Long id) {
            return id == null ? null : new Handle(clazz, id);
        }
        
        /**
         * Reads an integer out of a ResultSet and returns it as a Integer, because zero length integer columns
         * can be null.
         * @param rs The ResultSet to read the data from.
         * @param column the name of the column.
         * @return the read object, or null if the retrieved int was null in the database.
         * @throws SQLException If an error occurs.
         * @lobo.exclude
         */
        public static Integer readInteger(ResultSet rs, String column) throws SQLException {
            // wasNull() reports on the last value read, so it must directly follow the getter;
            // getInt returns 0 for NULL.
            int result = rs.getInt(column);
            return rs.wasNull() ? null : result;
        }
        /**
         * Reads a double out of a ResultSet and returns it as a Double, because zero length double columns
         * can be null.
         * @param rs The ResultSet to read the data from.
         * @param column the name of the column.
         * @return the read object, or null if the retrieved double was null in the database.
         * @throws SQLException If an error occurs.
         * @lobo.exclude
         */
        public static Double readDouble(ResultSet rs, String column) throws SQLException {
            double result = rs.getDouble(column);
            return rs.wasNull() ? null : result;
        }
        
        /**
         * Reads a long out of a ResultSet and returns it as a Long, because zero length long columns
         * can be null.
         * @param rs The ResultSet to read the data from.
         * @param column the name of the column.
         * @return the read object, or null if the retrieved long was null in the database.
         * @throws SQLException If an error occurs.
         * @lobo.exclude
         */
        public static Long readLong(ResultSet rs, String column) throws SQLException {
            long result = rs.getLong(column);
            return rs.wasNull() ? null : result;
        }
        
        /**
         * Reads a long out of a ResultSet and returns it as a Long, because zero length long columns
         * can be null.
         * @param rs The ResultSet to read the data from.
         * @param index the column index.
         * @return the read object, or null if the retrieved long was null in the database.
         * @throws SQLException If an error occurs.
         * @lobo.exclude
         */
        public static Long readLong(ResultSet rs, int index) throws SQLException {
            long result = rs.getLong(index);
            return rs.wasNull() ? null : result;
        }
        
        /**
         * @param rs
         * @param clazz
         * @param idColumn
         * @return a non null handle from a class and id column or null
         * @throws SQLException  If an error occurs.
         * @lobo.exclude
         */
        public static Handle readHandle(ResultSet rs, Class<?> clazz, String idColumn) throws SQLException {
            return nullOrHandle(clazz, readLong(rs, idColumn));
        }
        
        /**
         * @param rs
         * @param clazz
         * @param index
         * @return a non null handle from a class and an index column or null
         * @throws SQLException  If an error occurs.
         * @lobo.exclude
         */
        public static Handle readHandle(ResultSet rs, Class<?> clazz, int index) throws SQLException {
            return nullOrHandle(clazz, readLong(rs, index));
        }
        
        /**
         * @param rs
         * @param clazzColumn
         * @param idColumn
         * @return a non null handle from a class column and an id column or null
         * @throws SQLException  If an error occurs.
         * @throws ClassNotFoundException
         * @lobo.exclude
         */
        public static Handle readHandle(ResultSet rs, String clazzColumn, String idColumn) 
        throws SQLException, ClassNotFoundException {
            return nullOrHandle(readClass(rs, clazzColumn), readLong(rs, idColumn));
        }
        /**
         * Reads a Class name from a column of a ResultSet, looks up the Class by name and returns it.
         * @param rs the ResultSet to read from
         * @param columnName the column name to read
         * @return the looked up Class
         * @throws ClassNotFoundException if no Class with the name found.
         * @throws SQLException if there was a problem reading the coulumn data
         * @see Class#forName(String)
         * @lobo.exclude
         */
        public static Class<?> readClass(ResultSet rs, String columnName) throws ClassNotFoundException, SQLException {
            String className = rs.getString(columnName);
            // A NULL column gives null instead of a class lookup.
            return className == null ? null : Class.forName(className);
        }

        /**
         * @param rs
         * @param columnName
         * @return a date read from a timestamp column in a ResultSet
         * @throws SQLException
         * @lobo.exclude
         */
        public static Date readDate(ResultSet rs, String columnName) throws SQLException {
            Date result;
            Timestamp timestamp = rs.getTimestamp(columnName);
            if (timestamp != null) {
                result = new Date(timestamp.getTime());
            }
            else {
                result = null;
            }
            return result;
        }

        /**
         * @param rs
         * @param index
         * @return a date read from a timestamp column in a ResultSet
         * @throws SQLException
         * @lobo.exclude
         */
        public static Date readDate(ResultSet rs, int index) throws SQLException {
            Date result;
            Timestamp timestamp = rs.getTimestamp(index);
            if (timestamp != null) {
                result = new Date(timestamp.getTime());
            }
            else {
                result = null;
            }
            return result;
        }

        /**
         * Reads a boolean from a column of a ResultSet
         * @param rs
         * @param index
         * @return Boolean.TRUE if column is true or Boolean.FALSE if column is false or
         * null if rs.wasNull() is true, e.g. the column is NULL
         * @throws SQLException
         * @lobo.exclude
         */
        public static Boolean readBoolean(ResultSet rs, int index) throws SQLException {
            int result = rs.getInt(index);
            // Any non-zero value reads as true. setBoolean writes 1 or 0.
            return rs.wasNull() ? null : result != 0;
        }

        /**
         * Reads a boolean from a column of a ResultSet
         * @param rs
         * @param column
         * @return Boolean.TRUE if column is true or Boolean.FALSE if column is false or
         * null if rs.wasNull() is true, e.g. the column is NULL
         * @throws SQLException
         * @lobo.exclude
         */
        public static Boolean readBoolean(ResultSet rs, String column) throws SQLException {
            int result = rs.getInt(column);
            return rs.wasNull() ? null : result != 0;
        }

        /**
         * Reads a column of a ResultSet as a given enum
         * @param rs
         * @param columnName
         * @param type
         * @return
         * @lobo.exclude
         */
        public static <T extends Enum<T>> T readEnum(ResultSet rs, String columnName, Class<T> type) throws SQLException {
            String name = rs.getString(columnName);
            if (name != null) {
                // Enum.valueOf throws IllegalArgumentException if the stored name matches no
                // constant of type.
                return Enum.valueOf(type, name);
            }
            return null;
        }
        /**
         * Reads a column of a ResultSet as a String but of type Clob
         * @param rs
         * @param columnIndex
         * @return
         * @lobo.exclude
         */
        public static String readClobAsString(ResultSet rs, int columnIndex) throws SQLException {
            String s=null;
            try {            
                Reader reader = rs.getCharacterStream(columnIndex);
                if ( reader != null ) {
                    s = IO.readText(reader);
                }
            }
            catch( IOException e) {
                // Stream read failures are rethrown as SQLException, so callers handle a single
                // exception type.
                throw new SQLException( e.toString());
            }
            return s;
        }
        
        /**
         * Reads a column of a ResultSet as a String but of type Clob
         * @param rs
         * @param columnName
         * @return
         * @lobo.exclude
         */
        public static String readClobAsString(ResultSet rs, String columnName) throws SQLException {
            String s=null;
            try {            
                Reader reader = rs.getCharacterStream(columnName);
                if ( reader != null ) {
                    s = IO.readText(reader);
                }
            }
            catch( IOException e) {
                throw new SQLException( e.toString());
            }
            return s;
        }
        
        /**
         * Reads a String from a DB that has been securely encoded. 
         * @param rs
         * @param columnIndex
         * @return
         * @throws SQLException
         * @throws GeneralSecurityException
         * @lobo.exclude
         */
        public static String readSecureString(ResultSet rs, int columnIndex) 
        throws SQLException, GeneralSecurityException {
            String name = rs.getString(columnIndex);
            return CryptStringUtil.decrypt(name);
        }
        
        /**
         * Reads a String from a DB that has been securely encoded. 
         * @param rs
         * @param columnName
         * @return
         * @throws SQLException
         * @throws GeneralSecurityException
         * @lobo.exclude
         */
        public static String readSecureString(ResultSet rs, String columnName) 
        throws SQLException, GeneralSecurityException {
            String name = rs.getString(columnName);
            return CryptStringUtil.decrypt(name);
        }
        
        /**
         * Sets an ID or null in a PreparedStatement
         * @param stmt
         * @param parameterIndex
         * @param id
         * @throws SQLException
         * @lobo.exclude
         */
        public static void setLong(PreparedStatement stmt, int parameterIndex, Long id) throws SQLException {
            if (id != null) {
                stmt.setLong(parameterIndex, id);
            }
            else {
                // Null ids, integers and booleans are all bound as NUMERIC nulls.
                stmt.setNull(parameterIndex, Types.NUMERIC);
            }
        }
        /**
         * Sets an ID or null in a PreparedStatement
         * @param stmt
         * @param parameterIndex
         * @param handle
         * @throws SQLException
         * @lobo.exclude
         */
        public static void setLong(PreparedStatement stmt, int parameterIndex, Handle handle) throws SQLException {
            setLong(stmt, parameterIndex, getId(handle));
        }
        /**
         * Sets an ID or null in a PreparedStatement
         * @param stmt
         * @param parameterIndex
         * @param p
         * @throws SQLException
         * @lobo.exclude
         */
        public static void setLong(PreparedStatement stmt, int parameterIndex, Persistent p) throws SQLException {
            setLong(stmt, parameterIndex, getId(p));
        }
        /**
         * Sets an Integer or null
         * @param stmt
         * @param parameterIndex
         * @param i
         * @throws SQLException
         * @lobo.exclude
         */
        public static void setInteger(PreparedStatement stmt, int parameterIndex, Integer i) throws SQLException {
            if (i != null) {
                stmt.setInt(parameterIndex, i);
            }
            else {
                stmt.setNull(parameterIndex, Types.NUMERIC);
            }
        }

        /**
         * Sets a Boolean or null
         * @param stmt
         * @param parameterIndex
         * @param bool
         * @throws SQLException
         * @lobo.exclude
         */
        public static void setBoolean(PreparedStatement stmt, int parameterIndex, Boolean bool) throws SQLException {
            if (bool != null) {
                stmt.setInt(parameterIndex, bool ? 1 : 0);
            }
            else {
                stmt.setNull(parameterIndex, Types.NUMERIC);
            }
        }
        
        /**
         * Sets a timestamp or null
         * @param stmt
         * @param parameterIndex
         * @param date
         * @throws SQLException
         * @lobo.exclude
         */
        public static void setTimestamp(PreparedStatement stmt, int parameterIndex, Date date) throws SQLException {
            setTimestamp(stmt, parameterIndex, date == null ? null : date.getTime());
        }
        
        /**
         * Sets a timestamp or null
         * @param stmt
         * @param parameterIndex
         * @param millis
         * @throws SQLException
         * @lobo.exclude
         */
        public static void setTimestamp(PreparedStatement stmt, int parameterIndex, Long millis) throws SQLException {
            if (millis != null) {
                stmt.setTimestamp(parameterIndex, new Timestamp(millis));
            }
            else {
                stmt.setNull(parameterIndex, Types.TIMESTAMP);
            }
        }
        
        /**
         * Sets a String in a PreparedStatement representing an Enum
         * @param stmt
         * @param parameterIndex
         * @param value
         * @throws SQLException
         * @lobo.exclude
         */
        public static void setEnum(PreparedStatement stmt, int parameterIndex, Enum<?> value) throws SQLException {
            if (value == null) {
                stmt.setNull(parameterIndex, Types.VARCHAR);
            }
            else {
                stmt.setString(parameterIndex, value.name());
            }
        }
        
        /**
         * Sets a String in a PreparedStatement encoding it for secure storage
         * @param stmt
         * @param parameterIndex
         * @param value
         * @throws SQLException
         * @throws GeneralSecurityException
         * @throws IOException
         * @lobo.exclude
         */
        public static void setSecureValue(PreparedStatement stmt, int parameterIndex, String value) 
        throws SQLException, GeneralSecurityException, IOException {
            if (value == null) {
                stmt.setNull(parameterIndex, Types.VARCHAR);
            }
            else {
                stmt.setString(parameterIndex, CryptStringUtil.encrypt(value));
            }
        }
        
        /**
         * A helper method to set long String values on a PreparedStatement
         * @param stmt
         * @param parameterIndex
         * @param value
         * @lobo.exclude
         */
        public static int setShortAndLongValues(PreparedStatement stmt, int parameterIndex, String value)
        throws SQLException {
            // A value is stored in one of two adjacent parameters: a short VARCHAR one at
            // parameterIndex and a CLOB one right after it, and the unused one is set to NULL. The
            // return value is the index of the CLOB parameter, so the next free parameter is the
            // return value plus one. Example: called with 3, it sets 3 and 4 and returns 4.
            if (value == null) {
                stmt.setNull(parameterIndex, Types.VARCHAR);
                parameterIndex++;
                stmt.setNull(parameterIndex, Types.CLOB);
            }
            else if (value.length() <= 400) {
                // Up to 400 characters go to the VARCHAR parameter. Longer text goes to the CLOB
                // as a stream.
                stmt.setString(parameterIndex, value);
                parameterIndex++;
                stmt.setNull(parameterIndex, Types.CLOB);
            }
            else {
                stmt.setNull(parameterIndex, Types.VARCHAR);
                parameterIndex++;
                stmt.setCharacterStream(parameterIndex, new StringReader(value), value.length());
            }
            return parameterIndex;
        }
        
        /**
         * Sets a String in the PreparedStatement
         * @param stmt
         * @param parameterIndex
         * @param value
         * @throws SQLException
         * @lobo.exclude
         */
        public static void setString(PreparedStatement stmt, int parameterIndex, String value)
        throws SQLException {
            stmt.setString(parameterIndex, value);
        }

        /**
         * Marshalls an object and sets the Marshalled String as a Character stream in the PreparedStatement
         * @param stmt
         * @param parameterIndex
         * @param target 
         * @return the marshalled String.
         * @throws MarshallingException
         * @throws SQLException 
         * @lobo.exclude
         */
        public static <T> String setXml(PreparedStatement stmt, int parameterIndex, T target)
        throws MarshallingException, SQLException {
            // Returns the XML it bound, so callers can reuse it without marshalling again.
            XMLMarshaller<T> marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(target);
            String xml = marshaller.getString(target);
            stmt.setCharacterStream(parameterIndex, new StringReader(xml), xml.length());
            return xml;
        }
        private DaoSqlHelper() {}
    }
    /**
     * A comparator that sorts NamedHandles as follows
     * 1. on name
     * 2. on id
     * 3. on class name
     * 4. on identity hashcode only if id is null
     *
     */
    private static class NamedHandleComparator implements Comparator<NamedHandle>, Serializable {
        private static final long serialVersionUID = 1L;
        
        public NamedHandleComparator() { }
        
        /**
         * Compares two Handles by...
         * 1. on name
         * 2. on id
         * 3. on class name
         */
        public int compare(NamedHandle o1, NamedHandle o2) {
            // Names and class names compare ignoring case, so "abc" and "ABC" fall back to the id
            // comparison.
            int result = StringUtil.compareIgnoreCase(o1.getName(), o2.getName());
            if (result == 0) {
                result = ObjectUtil.compare(o1.getId(), o2.getId());
            }
            if (result == 0) {
                String className1 = o1.getTargetClass().getName();
                String className2 = o2.getTargetClass().getName();
                result = StringUtil.compareIgnoreCase(className1, className2);
            }
            // Without this step, two handles that have no id but share name and class would count
            // as equal, and one would vanish from a TreeSet.
            if (result == 0 && o1.getId() == null) {
                // if of1 and o2 have no id and they still are determined to be
                // the same on name and class name compare based on identity hashcode
                result = System.identityHashCode(o1) - System.identityHashCode(o2);
            }
            return result;
        }
    }

    /**
     * This method exists to provide a common assertion that a handle is valid
     * @param handle the handle to check.
     * @param targetClass the target class the handle must for
     * @throws NullPointerException if handle is null
     * @throws IllegalArgumentException if the target class of the handle is not assignable to
     * targetClass
     * @lobo.exclude
     */
    protected static void assertHandleTargetClass(Handle handle, Class<?> targetClass) 
    throws NullPointerException, IllegalArgumentException {
        if (handle == null) {
            throw new NullPointerException("Handle can not be null");
        }
        // A handle for a subtype of targetClass is accepted.
        if (!targetClass.isAssignableFrom(handle.getTargetClass())) {
            throw new IllegalArgumentException(
                    "Handle for class " + handle.getTargetClass().getName() + 
                    " is not compatable with class " + targetClass.getName());
        }
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private SqlStatements statements = null;
    private DataSource dataSource = null;
    
    // Constructor ----------------------------------------------------------------------
    protected DaoSql() {
    }
    
    /**
     * @param statements the statements to set
     * @lobo.exclude
     */
    public void setSqlStatements(SqlStatements statements) {
        this.statements = statements;
    }
    
    /**
     * @param dataSource the dataSource to set
     * @lobo.exclude
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    @Override
    public void insert(P target) throws PersistenceException {
        // target must already carry its id and version, since both are bound as primitives.
        // Parameter order: id, version, class name, XML.
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            String sql = getStatement(INSERT);
            stmt = getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, target.getClass().getName());
            
            XMLMarshaller<P> marshaller = getMarshaller(target);
            String xml = marshaller.getString(target);
            
            stmt.setCharacterStream(4, new StringReader(xml), xml.length());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Any failure, marshalling included, is logged at debug level with id and version and
            // then wrapped in PersistenceException.
            log.debug("Error inserting object - " + target.getClass().getSimpleName() +
                        ", ID [" + id + "]" +
                        ", Version [" + ver + "]");
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public void update(P target) throws PersistenceException {
        long id = target.getId();
        // Optimistic locking: the row is updated only where its version still equals oldVer, and
        // the stored version becomes oldVer + 1. Parameter order must match the UPDATE statement:
        // new version, class name, XML, id, old version.
        long oldVer = target.getVer();
        log.trace("id: " + id + ", oldVer: " + oldVer);
        long newVer = oldVer + 1;
        log.trace("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement(UPDATE));
            stmt.setLong(1, newVer);
            stmt.setString(2, target.getClass().getName());
            DaoSqlHelper.setXml(stmt, 3, target);
            stmt.setLong(4, id);
            stmt.setLong(5, oldVer);
            
            updateCount = stmt.executeUpdate();
            // No row matched, so either another writer already raised the version or the row is
            // gone. ConcurrentModificationException is not caught by the handlers below.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The in-memory version is raised only after the row changed, so a failed update
            // leaves target at its old version.
            target.setVer(newVer);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating " + target.getClass().getSimpleName() + " in database", e);
        }
        catch (MarshallingException e) {
            throw new PersistenceException("Error updating " + target.getClass().getSimpleName() + " in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public P restore(Long id) throws PersistenceException {
        Persistent result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null id returns null without touching the database.
        if (id != null) {
            try {
                String statement = getStatement(RESTORE);
                stmt = getConnection().prepareStatement(statement);
                stmt.setLong(1, id);
                // Two or more '?' mean the statement also filters on the user, and the second
                // parameter gets user.getId(). A statement with one '?' binds only the id.
                if (statement.indexOf('?') != statement.lastIndexOf('?')) {
                    stmt.setLong(2, user.getId());
                }
                
                rs = stmt.executeQuery();
                
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        return (P) result;
    }
    
    public P restore(ResultSet rs) throws PersistenceException {
        Persistent result = null;
        
        try {
            // Reads exactly one row per call and returns null once rows run out; the restore loops
            // use that null as their stop signal. Columns are positional: id, version, class name,
            // XML.
            if (rs.next()) {
                int col = 0;
                
                col++;
                long id = rs.getLong(col);
                col++;
                int ver = rs.getInt(col);
                col++;
                String className = rs.getString(col);
                
                col++;
                Reader reader = rs.getCharacterStream(col);
                
                try {
                    // The marshaller is chosen from the stored class name, so rows of subclasses
                    // of P come back as their own type.
                    result = (Persistent) getMarshaller(className).loadFrom(reader);
                }
                finally {
                    reader.close();
                }
                
                // Id and version come from the columns and overwrite whatever the XML carried.
                result.setId(id);
                result.setVer(ver);
            }
            
            return (P) result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }

    @Override
    public void delete(P target) throws PersistenceException {
        long id = target.getId();
        
        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            String sql = getStatement(DELETE);
            stmt = getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            // As in restore(Long), a second '?' is bound to the user id.
            if (sql.indexOf('?') != sql.lastIndexOf('?')) {
                stmt.setLong(2, user.getId());
            }

            deleteCount = stmt.executeUpdate();
            // Zero deleted rows is treated as an error, so deleting an already removed object
            // fails.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record!");
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error deleting " + target.getClass().getSimpleName() + " in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    @Override
    public Persistent[] restoreAll() throws PersistenceException {
        List resultList = new ArrayList();
        
        try {
            String statement = getStatement(RESTORE_ALL);
            PreparedStatement stmt = getConnection().prepareStatement(statement);
            try {
                // In RESTORE_ALL any '?' at all means the user filter, bound as the first
                // parameter.
                if (statement.indexOf('?') != -1) {
                    stmt.setLong(1, user.getId());
                }
                
                ResultSet rs = stmt.executeQuery();
                try {
                    Persistent target = null;
                    while((target = restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        // The array keeps the order of the result set.
        return (Persistent[]) resultList.toArray(new Persistent[0]);
    }
    
    protected <A extends P> A[] restoreAllForQuery(String statementName, Class<A[]> arrayType, Object ... paramValues) 
    throws PersistenceException {
        return restoreFirstResultsForQuery(statementName, arrayType, null, paramValues);
    }
    
    protected <A extends P> A[] restoreFirstResultsForQuery(String statementName, Class<A[]> arrayType, 
            Integer maxResults, Object ... paramValues) 
    throws PersistenceException {
        return restoreRangeForQuery(statementName, arrayType, 1, maxResults, paramValues);
    }
    
    protected <A extends P> A[] restoreRangeForQuery(String statementName, Class<A[]> arrayType, 
            Integer start, Integer maxResults, Object ... paramValues)
    throws PersistenceException {

        List resultList = new ArrayList();
        String sqlQuery = getStatement(statementName);
        
        // Every '?' character is counted, including any inside a string literal, so statements
        // used here must contain '?' only as placeholders.
        int numParams = countParams(sqlQuery);
        List paramValueList = new ArrayList(Arrays.asList(paramValues));
        
        // When exactly one value is missing, the current user id is appended, so it binds to the
        // last '?' in the statement. With three placeholders and two values, the user id becomes
        // the third parameter. Any other mismatch is rejected before a statement is prepared.
        if (numParams - 1 == paramValues.length) {
            paramValueList.add(user.getId());
        }
        if (numParams != paramValueList.size()) {
            throw new IllegalArgumentException("Number of values must be equal to number of parameters (or one less). " +
                    "Parameters: " + numParams + ", Values: " + paramValueList.size());
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(sqlQuery);
            try {
                setParameters(stmt, paramValueList);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    Persistent target = null;
                    // start is 1-based: start 21 skips the first 20 rows, and start 1 or null
                    // skips none. Skipping stops early if rows run out, and the loop below then
                    // finds nothing.
                    if (start != null) {
                        for(int i = 1; i < start && rs.next(); i++);
                    }
                    
                    while(isWithinMaxResults(resultList, maxResults) && (target = restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring " + 
                    arrayType.getComponentType().getSimpleName() + " objects : " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        return cloneArrayAs(resultList.toArray(), arrayType);
    }

    private boolean isWithinMaxResults(List<Persistent> resultList, Integer maxResults) {
        // A null or negative maxResults means no limit. Zero returns an empty array.
        return maxResults == null || maxResults < 0 || resultList.size() < maxResults;
    }

    protected P restoreSingleForQuery(String statementName, Object ... paramValues) 
    throws PersistenceException {
        Persistent result = null;
        String sqlQuery = getStatement(statementName);
        
        int numParams = countParams(sqlQuery);
        List paramValueList = new ArrayList(Arrays.asList(paramValues));
        
        // Same parameter rule as restoreRangeForQuery: the user id fills a single missing last
        // value.
        if (numParams - 1 == paramValues.length) {
            paramValueList.add(user.getId());
        }
        if (numParams != paramValueList.size()) {
            throw new IllegalArgumentException(
                    "Number of values must be equal to number of parameters (or one less)");
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(sqlQuery);
            try {
                setParameters(stmt, paramValueList);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    // Only the first row is restored; any further rows are ignored.
                    result = restore(rs);
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
            return (P) result;
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }
    
    private int countParams(String sqlStatement) {
        int numParams = 0;
        for (char ch : sqlStatement.toCharArray()) {
            if (ch == '?') {
                numParams++;
            }
        }
        return numParams;
    }
    
    protected void setParameters(PreparedStatement stmt, Object ... params) throws SQLException {
        setParameters(stmt, Arrays.asList(params)); 
    }
    
    protected void setParameters(PreparedStatement stmt, List<Object> params) throws SQLException {
        // Values bind to parameters 1, 2, ... in list order. Handles and Persistents bind as their
        // id, classes as their name and enums by name(). Null and types not listed here, including
        // java.util.Date and other Number subclasses, are rejected with IllegalArgumentException.
        int col = 0;
        for(Object paramValue : params) {
            col++;
            if (paramValue instanceof Handle) {
                stmt.setLong(col, ((Handle)paramValue).getId());
            }
            else if (paramValue instanceof Persistent) {
                stmt.setLong(col, ((Persistent)paramValue).getId());
            }
            else if (paramValue instanceof Number) {
                Number num = (Number)paramValue;
                if (paramValue instanceof Long) {
                    stmt.setLong(col, num.longValue());
                }
                else if (paramValue instanceof Double) {
                    stmt.setDouble(col, num.doubleValue());
                }
                else if (paramValue instanceof Float) {
                    stmt.setFloat(col, num.floatValue());
                }
                else if (paramValue instanceof Integer) {
                    stmt.setInt(col, num.intValue());
                }
                else if (paramValue instanceof Short) {
                    stmt.setShort(col, num.shortValue());
                }
                else {
                    throw new IllegalArgumentException("Unknown object of type " + paramValue.getClass());
                }
            }
            else if (paramValue instanceof String) {
                stmt.setString(col, (String)paramValue);
            }
            else if (paramValue instanceof UUID) {
                // The UUID is bound as a byte array, so the column must hold binary data.
                stmt.setBytes(col, new UUIDUtil().toByteArray((UUID)paramValue));
            }
            else if (paramValue instanceof Timestamp) {
                stmt.setTimestamp(col, (Timestamp)paramValue);
            }
            else if (Class.class.isInstance(paramValue)) {
                stmt.setString(col, ((Class)paramValue).getName());
            }
            else if (Enum.class.isInstance(paramValue)) {
                stmt.setString(col, ((Enum)paramValue).name());
            }
            else {
                // Null reaches this branch only because every instanceof test above is false for
                // null.
                if (paramValue == null) {
                    throw new IllegalArgumentException("Can not use null parameter ");
                }
                throw new IllegalArgumentException("Unknown object of type " + paramValue.getClass());
            }
        }
    }
    
    protected String restoreSingleValueForQuery(String statementName, Object ... paramValues) 
    throws PersistenceException {
        String sqlQuery = getStatement(statementName);
        
        int numParams = countParams(sqlQuery);
        List paramValueList = new ArrayList(Arrays.asList(paramValues));
        
        if (numParams - 1 == paramValues.length) {
            paramValueList.add(user.getId());
        }
        if (numParams != paramValueList.size()) {
            throw new IllegalArgumentException(
                    "Number of values must be equal to number of parameters (or one less)");
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(sqlQuery);
            try {
                setParameters(stmt, paramValueList);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    // Only the first column of the first row is returned, read as a String. No
                    // rows gives null.
                    if (!rs.next()) {
                        return null;
                    }
                    
                    return rs.getString(1);
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }
    
    /**
     * @return a NamedHandle from the database.
     * @param id of an object to restore as a NamedHandle must be non-null.
     * @throws PersistenceException
     * @throws IllegalArgumentException if id is null.
     */
    protected NamedHandle restoreNamedHandle(Class<? extends Named> baseClass, Long id) 
    throws PersistenceException {
        if (id == null) {
            throw new IllegalArgumentException("The parameter id must be non-null.");
        }
        NamedHandle result;
        if (id != null) {
            try {
                PreparedStatement stmt = getConnection().prepareStatement(getStatement(RESTORE_NAMED_HANDLE));
                try {
                    setParameters(stmt, id);
                    
                    ResultSet rs = stmt.executeQuery();
                    try {
                        result = restoreNamedHandle(baseClass, rs);
                    }
                    finally {
                        rs.close();
                    }
                }
                finally {
                    stmt.close();
                }
            }
            catch (ClassNotFoundException e) {
                PersistenceException ex = new PersistenceException(
                        "Error restoring object from database: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException(
                        "Error restoring object from database: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
        }
        else {
            result = null;
        }
        return result;
    }
    
    /**
     * Restores a set of NamedHandles that represent the results of a query. Statement name must return
     * ID and NAME columns and optionally a CLASS column.
     * 
     * @param statmentName query statement name
     * @param params Object ... list parameters used to search the database.
     * @return NamedHandle[] an array of the NamedHandles returned by the query.
     * @throws PersistenceException on a problem
     * @throws ClassNotFoundException
     */
    protected NamedHandle[] restoreNamedHandles(String statmentName, Class<? extends Named> baseClass, Object ... params)
    throws PersistenceException, ClassNotFoundException {
        // The TreeSet sorts by the comparator and drops entries it deems equal. A handle matching
        // another on name, id and class name (ignoring case) is kept once.
        SortedSet resultList = new TreeSet(new NamedHandleComparator());
        
        try {
            String sqlStatment = getStatement(statmentName);
            PreparedStatement stmt = getConnection().prepareStatement(sqlStatment);
            try {
                // Unlike the query methods above, no user id is appended here; params must match
                // the placeholders exactly.
                setParameters(stmt, params);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    NamedHandle result = null;
                    while((result = restoreNamedHandle(baseClass, rs)) != null) {
                        resultList.add(result);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring Projects from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        // The array is in comparator order, not query order.
        return (NamedHandle[]) resultList.toArray(new NamedHandle[0]);
    }
    
    
    /**
     * @param rs the ResultSet expected to have ID and NAME columns and CLASS or no CLASS column.
     * @return NamedHandle from the current row of the result set, if one exists; null otherwise. 
     * @throws SQLException
     * @throws ClassNotFoundException if the class column is not a valid class.
     * @throws PersistenceException if it is not possible to construct this object from the result set.
     */
    protected NamedHandle restoreNamedHandle(Class<? extends Named> baseClass, ResultSet rs) 
    throws SQLException, ClassNotFoundException, PersistenceException {
        NamedHandle result;
        if (rs.next()) {
            Class targetClass = baseClass;
            try {
                // findColumn throws SQLException when the column does not exist. The catch below
                // turns that into using baseClass.
                if (rs.findColumn("CLASS") > 0) {
                    String className = rs.getString("CLASS");
                    targetClass = Class.forName(className);
                    // the class read from the column must be a subtype of the expected base class
                    if (!baseClass.isAssignableFrom(targetClass)) {
                        throw new PersistenceException(
                                "Class " + targetClass.getName() + 
                                " is not compatible with expected class " + baseClass.getName());
                    }
                }
            }
            catch (SQLException e) {
                // No CLASS column
            }
            // ID may be NULL, which gives a handle with a null id.
            Long id = DaoSqlHelper.readLong(rs, "ID");
            String name = rs.getString("NAME");
            result = new NamedHandle(targetClass, id, name);
        }
        else {
            result = null;
        }
        return result;
    }
    
    /**
     * Gets the statement with name
     * @param name
     * @return the statement with name
     */
    protected String getStatement(String name) {
        String statement = statements.getStatement(name);
        // A missing statement name fails at once with an unchecked exception, instead of preparing
        // a null statement.
        if (statement == null) {
            throw new RuntimeException("Unable to find SQL statement " + name + ". Please contact support.");
        }
        return statement;
    }
    
    /**
     * @return Connection to the database
     */
    protected Connection getConnection() throws SQLException {
        // Each call asks the data source for a connection. This class closes statements and result
        // sets but never the connection.
        Connection result = dataSource.getConnection();
        return result;
    }
    
    /**
     * @return Marshaller  for target
     * @throws MarshallingException
     */
    protected  <T> XMLMarshaller<T> getMarshaller(T target) throws MarshallingException {
        return XMLMarshallerFactory.getInstance().getXMLMarshaller(target);
    }
    
    /**
     * @return Marshaller for target
     * @throws MarshallingException
     */
    protected   <T> XMLMarshaller<T> getMarshaller(Class<? extends T> target) throws MarshallingException {
        return XMLMarshallerFactory.getInstance().getXMLMarshaller(target);
    }
    
    /**
     * @param className the name to of the class to get a marshaller for.
     * @return the marshaller for class name className.
     * @throws MarshallingException
     */
    @SuppressWarnings("unchecked")
    protected <T> XMLMarshaller<T> getMarshaller(String className) throws MarshallingException {
        return XMLMarshallerFactory.getInstance().getXMLMarshaller(className);
    }
    
    /**
     * @param rs the ResultSet to close
     * @param stmt the PreparedStatement close that was the source of rs.
     */
    protected void close(ResultSet rs, PreparedStatement stmt) {
        // The result set is closed before its statement. A failure to close one is only logged, so
        // the other is still closed.
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                log.warn("Unable to close result set: " + e.getMessage(), e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                log.warn("Unable to close stmt: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * @param stmt the PreparedStatement close used for a query, on a null or non null value.
     */
    protected void close(PreparedStatement stmt) {
        close(null, stmt);
    }
    
    /**
     * @param rs the ResultSet to close
     */
    protected void close(ResultSet rs) {
        close(rs, null);
    }
    
    /**
     * @param s the user specified pattern to convert to an SQL string.
     * @return
     * <ul>
     * <li> null iff s is null.
     * <li> else a string suitable for using in a like expression in an SQL query where? -> _ 
     * and * -> % and ! escapes each of the special characters for all databases. 
     * </ul>
     */
    protected String getSqlLikePatternForUserPattern(String s) {
        // Order matters. '!' is doubled first so the escapes added next are not escaped again, and
        // '_' and '%' are escaped before '?' and '*' turn into '_' and '%'. Example: "a_b*c?"
        // becomes "a!_b%c_". The SQL using it must declare '!' as the escape character.
        return s == null ? 
                null : 
                    s.replace("!", "!!").replace("_", "!_").replace("%", "!%").replace("?", "_").replace("*", "%");
    }
    
    /**
     * @see #getSqlLikePatternForUserPattern(String)
     * @param s the user specified pattern to convert to an SQL string.
     * @return
     * <ul>
     * <li> null iff s is null.
     * <li> else a string suitable for using in a like expression in an SQL query where? -> _ 
     * and * -> % and ! escapes each of the special characters for all databases. 
     * </ul>
     */
    protected String getLowerCaseSqlLikePatternForUserPattern(String s) {
        s = getSqlLikePatternForUserPattern(s);
        // Lowercasing after escaping leaves the escape and wildcard characters unchanged.
        return s == null ? null : s.toLowerCase();
    }
    
    /**
     * Takes a list of persistents and generates a comma separated list of their ids
     * to be used in an SQL query. e.g. "1, 2, 3, 4"
     * 
     * @param persistents
     * @return
     */
    protected String generateIdListStr(List<? extends Persistent> persistents) { 
        String result = null;
        // Example: ids 1, 2, 3 give "1, 2, 3". An empty list gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < persistents.size(); i++) {
            Persistent persistent = persistents.get(i);
            builder.append(persistent.getId());
            if (i != persistents.size() - 1) {
                builder.append(", ");
            }
        }
        result = builder.toString();
        return result;
    }

    protected QueryResult<P> restoreQueryResultForQuery(String sql, int pageSize, int pageNum, Object ... params) 
    throws PersistenceException {
        return restoreQueryResultForQuery(sql, pageSize, pageNum, Arrays.asList(params));
    }
    
    @SuppressWarnings("unchecked")
    protected QueryResult<P> restoreQueryResultForQuery(String sql, int pageSize, int pageNum, List<Object> params) 
    throws PersistenceException {
    
        QueryResult result = new QueryResult();
        List resultList = new ArrayList(Math.min(pageSize, MAX_FETCH_SIZE));
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // The result set must be scrollable because absolute() and last() are used below. It
            // is read-only because rows are only read.
            stmt = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            setParameters(stmt, params);
            // Fetch size and list capacity are capped at MAX_FETCH_SIZE, so a very large page size
            // does not ask the driver for that many rows per round trip.
            stmt.setFetchSize(Math.min(pageSize, MAX_FETCH_SIZE));
            rs = stmt.executeQuery();
            
            // Pages are numbered from 1. With pageSize 25 and pageNum 3, firstRow is 50, so the
            // cursor is placed on row 50 and the first restored row is 51. pageNum 1 gives 0, and
            // the cursor stays before the first row.
            int firstRow = (pageNum - 1) * pageSize;
            if (firstRow > 0) {
                // position on the last row of the previous page; restore() advances to the next row
                int row = firstRow;
                if (row < 1) {
                    rs.beforeFirst();
                }
                else {
                    rs.absolute(row);
                }
            }
            // If firstRow lies past the end, the cursor sits after the last row, so restore()
            // returns null at once and the page is empty.
            while (resultList.size() < pageSize) {
                Persistent p = restore(rs);
                if (p == null) {
                    break;
                }
                resultList.add(p);
            }
            
            // Moving to the last row and reading its number gives the count of all matching rows,
            // not just this page. On an empty result last() finds no row and getRow() returns 0.
            rs.last();
            result.setTotalRecords(rs.getRow());
            result.setResults(resultList);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring objects : " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }

    /**
     * One page of the rows of the statement named, read by reader (see QueryPaginator). In the
     * statement, @FILTERS@ becomes the fragments named beside the handles that are set, joined with
     * AND (1 = 1 when none), each taking its handle's id; the current user's id binds last.
     */
    protected <T> QueryResult<T> restorePageForHandles(String statementName, AbstractQueryFilter filter,
            ResultSetReader<T> reader, String[] fragments, Handle... handles)
    throws PersistenceException {
        List<String> filters = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        for (int i = 0; i < handles.length; i++) {
            if (handles[i] != null) {
                filters.add(getStatement(fragments[i]));
                params.add(handles[i]);
            }
        }
        filters.add("1 = 1");
        params.add(user.getId());
        try {
            QueryPaginator paginator = new QueryPaginator(getConnection());
            paginator.setStartRecord(filter.getStartRecord());
            paginator.setMaxRecords(filter.getRowsPerPage());
            return paginator.restoreQueryResult(getStatement(statementName).replace("@FILTERS@",
                StringUtil.join(filters.toArray(), " AND ")), params, reader);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring objects : " + e.getMessage(), e);
        }
    }

    protected Handle newHandle(Class<?> clazz, Long id) {
        return id == null ? null : new Handle(clazz, id);
    }
}
