/*
 * Persists property value groups and the named values inside each group through keyed SQL
 * statements looked up with getStatement. insert and update first write the group row, then call
 * storePropertyValuesForPluginPropertyValueGroup, which writes only the changes the group's
 * persistent map recorded and then fixates the map. update also runs a write-permission check and
 * uses the VERSION column for optimistic locking. restore builds a group from a result row but
 * loads its values only on demand, through a delegate that names
 * restorePropertyValuesForPropertyValueGroup with the group id.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinitionGroup;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.commons.util.IO;
import com.torrotix.persistence.collections.LazyPersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PropertyValueGroupDaoSql 
extends DaoSql<PropertyValueGroup> {

    /**
     * Keys passed to getStatement to fetch the SQL text; none of these strings is SQL itself.
     */
    private final static String RESTORE_ALL_FOR_PROPERTY_DEFINITION_GROUP = "RESTORE_ALL_FOR_PROPERTY_DEFINITION_GROUP";
    private final static String RESTORE_ALL_FOR_CONTAINER = "RESTORE_ALL_FOR_CONTAINER";
    
    private final static String DELETE_PROPERTY_VALUE = "DELETE_PROPERTY_VALUE";
    private final static String UPDATE_PROPERTY_VALUE = "UPDATE_PROPERTY_VALUE";
    private final static String INSERT_PROPERTY_VALUE = "INSERT_PROPERTY_VALUE";
    private final static String RESTORE_PROPERTY_VALUES = "RESTORE_PROPERTY_VALUES";
    
    protected PropertyValueGroupDaoSql() {
    }
    
    
    /**
     * Binds the parameters in the order id, version, name, container class name, container id,
     * seq, definition group handle, so the INSERT statement's placeholders must follow that order.
     * The version is stored as it is, with no increment.
     */
    @Override
    public void insert(PropertyValueGroup target)
    throws PersistenceException {
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("INSERT"));
            try {
                int col = 0;
                
                DaoSqlHelper.setLong(stmt, ++col, target.getId());
                stmt.setLong(++col, target.getVer());
                stmt.setString(++col, target.name);
                
                stmt.setString(++col, target.containerHandle.getTargetClass().getName());
                stmt.setLong(++col, target.containerHandle.getId());
                
                stmt.setInt(++col, target.seq);
                
                DaoSqlHelper.setLong(stmt, ++col, target.propDefGroupHandle);
                
                int updateCount = stmt.executeUpdate();

                // Zero affected rows means the group row was not written, so the value rows are
                // never attempted.
                if (updateCount == 0) {
                    throw new IllegalStateException("Could not insert item into database");
                }
            }
            finally {
                stmt.close();
            }
            
            // Runs only after the group row exists, so every value row this writes refers to a
            // group that is already stored.
            storePropertyValuesForPluginPropertyValueGroup(target);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error creating object in database", e);
        }
    }
    
    
    /**
     * Optimistic locking: the row is matched on id and the version the caller last saw. For
     * example, a group read at version 4 is written as version 5 only while the row still holds 4.
     */
    @Override
    public void update(PropertyValueGroup target)
            throws PersistenceException {
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        
        // The SELECT_RESOURCE_ID statement takes the group id for each of its six parameters; a
        // null result means no resource is linked, and then no permission check is made.
        String resourceId = restoreSingleValueForQuery(
                "SELECT_RESOURCE_ID",
                    target.getId(), target.getId(), target.getId(), target.getId(), target.getId(), target.getId());

        if (resourceId != null) {
            Resource resource = ResourceFactory.getInstance().restore(Long.valueOf(resourceId));

            // Checked before any SQL write, so a denied caller changes nothing.
            Authority.getInstance().assertPermission(resource, "write");
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            try {
                int col = 0;
                
                long id = target.getId();
                
                // Only version, name and seq change here; the container and the definition group
                // stay as they were inserted.
                stmt.setLong(++col, newVer);
                stmt.setString(++col, target.name);
                stmt.setInt(++col, target.seq);
                
                stmt.setLong(++col, id);
                stmt.setLong(++col, oldVer);
    
                int updateCount = stmt.executeUpdate();
    
                // No matching row means another writer has raised the version, or the row is gone.
                if (updateCount == 0) {
                    throw new ConcurrentModificationException();
                }
            }
            finally {
                stmt.close();
            }
            // Set only after the row update succeeds, so a failed update leaves the in-memory
            // version at its old value.
            target.setVer(newVer);

            storePropertyValuesForPluginPropertyValueGroup(target);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing object in database", e);
        }
    }
    
    
    /**
     * Reads at most one row by advancing the cursor once, and returns null when the result set has
     * no more rows.
     */
    @Override
     public PropertyValueGroup restore(ResultSet rs) throws PersistenceException {
        PropertyValueGroup result = null;
        
        try {
            if (rs.next()) {
                result = new PropertyValueGroup(false);
                
                result.setId(rs.getLong("ID"));
                result.setVer(rs.getLong("VERSION"));
                result.containerHandle = DaoSqlHelper.readHandle(rs, "CONTAINER_CLASS", "CONTAINER_ID");
                result.propDefGroupHandle = DaoSqlHelper.readHandle(rs, PluginPropertyDefinitionGroup.class, "PROP_DEF_GROUP_ID");
                result.seq = rs.getInt("SEQ");
                result.name = rs.getString("NAME");
                
                // The value map starts empty of data; the delegate carries the method name, its
                // Long parameter type and this group's id, so values are fetched only when the map
                // is first used.
                result.properties = new LazyPersistentHashMap<String, PropertyValue>(
                        new GenericNonPersistentDelegate(
                                PropertyValueGroup.class,
                                "restorePropertyValuesForPropertyValueGroup",
                                new Class[] {Long.class},
                                result.getId()));
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        } catch (ClassNotFoundException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        
        return result;
    }
    
    
    /**
     * Binds the owner's Class object and id as the two query parameters.
     */
    public PropertyValueGroup[] restoreAllForContainer(Handle ownerHandle)
            throws PersistenceException {
        Class ownerClass = ownerHandle.getTargetClass();
        Long ownerId = ownerHandle.getId();
        
        return super.restoreAllForQuery(RESTORE_ALL_FOR_CONTAINER, PropertyValueGroup[].class,
                ownerClass, ownerId);
    }
    
    /**
     * Only the handle's id is bound; its target class is not used.
     */
    public PropertyValueGroup[] restoreAllForPropertyDefinitionGroup(Handle propertyDefinitionGroupHandle)
            throws PersistenceException {
        Long definitionGroupId = propertyDefinitionGroupHandle.getId();
        
        return restoreAllForQuery(
                RESTORE_ALL_FOR_PROPERTY_DEFINITION_GROUP, PropertyValueGroup[].class, definitionGroupId);
    }
    
    
    /**
     * Builds a fresh map keyed by NAME, one PropertyValue per row. When rows share a name, the
     * later row overwrites the earlier one.
     */
    public Map<String, PropertyValue> restorePropertyValuesForPropertyValueGroup(Long groupId) throws PersistenceException, IOException {
        Map<String, PropertyValue> result = new HashMap<String, PropertyValue>();
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement(RESTORE_PROPERTY_VALUES));
    
            try {
                int col = 0;
                DaoSqlHelper.setLong(stmt, ++col, groupId);

                ResultSet rs = stmt.executeQuery();
                
                try {
                    while (rs.next()) {
                        String name = rs.getString("NAME");
                        // Any non-zero IS_SECURE value counts as secure; the store path writes
                        // only 1 or 0.
                        boolean secure = rs.getInt("IS_SECURE") != 0;
                        
                        String value;
                        Reader valueReader = rs.getCharacterStream("VALUE");
                        
                        // A null VALUE column is read as the empty string, so a missing value and
                        // an empty value look the same once restored.
                        if (valueReader == null) {
                            value = "";
                        }
                        else {
                            value = IO.readText(valueReader);
                        }
                        
                        // The text read from the column is passed in as it was stored; whatever
                        // the stored form needs, PropertyValue handles it.
                        PropertyValue pvalue = new PropertyValue(value, true, secure);
                        result.put(name, pvalue);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
            
                
            return result;
        }
        catch (GeneralSecurityException e) {
            throw new PersistenceException("Error removing object in database", e);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error removing object in database", e);
        }
    }
    
    /**
     * Package-private, called by insert and update after the group row is written. It applies the
     * map's recorded changes in the order inserts, updates, deletes, preparing one statement per
     * kind and reusing it for each entry.
     */
    void storePropertyValuesForPluginPropertyValueGroup(PropertyValueGroup target) throws PersistenceException {
        Long groupId = target.getId();
        PersistentMap pvalueMap = target.properties;
        try {
            // A map with no changes sends no SQL, but it is still fixated below.
            if (pvalueMap.isDirty()) {
                Map.Entry<String, PropertyValue>[] inserted = pvalueMap.getInsertedArray();
                // An empty change list skips preparing the statement at all.
                if (inserted.length > 0) {
                    PreparedStatement stmt = getConnection().prepareStatement(getStatement(INSERT_PROPERTY_VALUE));
                    try {
                        for (Map.Entry<String, PropertyValue> entry : inserted) {
                            int col = 0;
                            // Insert binding order: group id, key, value stream, secure flag.
                            DaoSqlHelper.setLong(stmt, ++col, groupId);
                                
                            stmt.setString(++col, entry.getKey());

                            String value = entry.getValue().getStoredValue();
                            // The length passed is the string's char count, which matches what the
                            // StringReader supplies.
                            stmt.setCharacterStream(++col, new StringReader(value), value.length());
                            stmt.setInt(++col, entry.getValue().isSecure() ? 1 : 0);

                            // Fails on the first entry that affects no row, which leaves later
                            // entries unwritten.
                            if (stmt.executeUpdate() == 0) {
                                throw new PersistenceException("Could not insert a Property Value");
                            }
                        }
                    }
                    finally {
                        stmt.close();
                    }
                }
                
                Map.Entry<String, PropertyValue>[] updated = pvalueMap.getUpdatedArray();
                if (updated.length > 0) {
                    PreparedStatement stmt = getConnection().prepareStatement(getStatement(UPDATE_PROPERTY_VALUE));
                    try {
                        // Update binding order differs from insert: value and secure flag come
                        // first, then the group id and key that select the row.
                        for (Map.Entry<String, PropertyValue> entry : updated) {
                            int col = 0;
                            
                            String value = entry.getValue().getStoredValue();
                            stmt.setCharacterStream(++col, new StringReader(value), value.length());
                            stmt.setInt(++col, entry.getValue().isSecure() ? 1 : 0);

                            DaoSqlHelper.setLong(stmt, ++col, groupId);
                            
                            stmt.setString(++col, entry.getKey());

                            // A zero count means no row exists for this group and key, for example
                            // when it was deleted elsewhere.
                            if (stmt.executeUpdate() == 0) {
                                throw new PersistenceException("Could not Update a Property Value");
                            }
                        }
                    }
                    finally {
                        stmt.close();
                    }
                }
                
                Map.Entry<String, PropertyValue>[] deleted = pvalueMap.getDeletedArray();  
                if (deleted.length > 0) {
                    PreparedStatement stmt = getConnection().prepareStatement(getStatement(DELETE_PROPERTY_VALUE));
                    try {
                        // Deleted entries are matched on group id and key only; the old value is
                        // not bound.
                        for (Map.Entry<String, PropertyValue> entry : deleted) {
                            int col = 0;
                            
                            DaoSqlHelper.setLong(stmt, ++col, groupId);
                            
                            stmt.setString(++col, entry.getKey());

                            if (stmt.executeUpdate() == 0) {
                                throw new PersistenceException("Could not Delete a Property Value");
                            }
                        }
                    }
                    finally {
                        stmt.close();
                    }
                }
            }
            
            // Runs only when no statement above has thrown, after all three phases, so a map is
            // never fixated with unwritten changes.
            pvalueMap.fixate();
        }
        catch (IOException e) {
            throw new PersistenceException("Error removing " + PropertyValue.class + " object in database", e);
        }
        catch (GeneralSecurityException e) {
            throw new PersistenceException("Error removing " + PropertyValue.class + " object in database", e);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error removing " + PropertyValue.class + " object in database", e);
        }
    }
}
