/*
 * Stores and loads Plugin records through SQL statements that the DaoSql base class looks up by
 * key, and requires server-admin permission for every write. insert and update bind the plugin's
 * fields by position into prepared statements, and update adds an optimistic version check.
 * restore turns one result-set row into the concrete Plugin subclass named by the stored type
 * column. The two lookup methods pass a named query key and its argument to base-class query
 * helpers.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.SystemFunction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PluginDaoSql 
extends DaoSql<Plugin> {
    
    // query IDs
    private static final String RESTORE_PLUGIN_FOR_PLUGIN_ID = "RESTORE_PLUGIN_FOR_PLUGIN_ID";
    private static final String RESTORE_ALL_FOR_TYPE = "RESTORE_ALL_FOR_TYPE";
    
    @Override
    public void insert(Plugin t) 
    throws PersistenceException {
        // The permission check runs before a connection or statement is obtained.
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                getStatement("INSERT"));
            
            try {
                // The counter goes up before each bind, so the bind order must match the
                // placeholders of the INSERT statement: id is 1, ver 2, plugin id 3, and so on
                // through active at 9.
                int col = 0;
                col++;
                DaoSqlHelper.setLong(stmt, col, t.getId());
                                
                col++;
                stmt.setLong(col, t.getVer());
                
                col++;
                stmt.setString(col, t.getPluginId());
                
                col++;
                stmt.setLong(col, t.getPluginVersion());
                
                col++;
                stmt.setString(col, t.getPluginHash());
                
                col++;
                // The enum is stored by its name so that restore can rebuild it with
                // PluginType.valueOf.
                stmt.setString(col, t.getPluginType().name());

                col++;
                stmt.setString(col, t.getName());

                col++;
                stmt.setString(col, t.getDescription());

                col++;
                DaoSqlHelper.setBoolean(stmt, col, t.isActive());

                int updateCount = stmt.executeUpdate();
                // A zero row count raises IllegalStateException, which is not wrapped in
                // PersistenceException.
                if(updateCount == 0) {
                    throw new IllegalStateException("Could not insert item into database");
                }
            }
            finally {
                // The statement is closed in finally, so it is released even when binding or
                // execution throws.
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error creating object in database", e);
        }
    }
    
    @Override
    public void update(Plugin t) 
    throws PersistenceException {
        // Optimistic locking works like this: with ver 3 the row is written with ver 4, but only
        // where the id matches and the stored ver is still 3. If another writer already moved it
        // to 4, no row matches and the update count is 0.
        long oldVer = t.getVer();
        long newVer = oldVer + 1;
        
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        try {
            String sql = getStatement("UPDATE");
            PreparedStatement stmt = getConnection().prepareStatement(sql);
            
            try {
                int col = 0;
                long id = t.getId();
                col++;
                // Here the new version is bound first, and the id and old version are bound last
                // for the WHERE match; the order must follow the UPDATE statement's placeholders.
                stmt.setLong(col, newVer);
                
                col++;
                stmt.setString(col, t.getPluginId());
                
                col++;
                stmt.setLong(col, t.getPluginVersion());
                
                col++;
                stmt.setString(col, t.getPluginHash());
                
                col++;
                stmt.setString(col, t.getName());
                
                col++;
                stmt.setString(col, t.getDescription());
                
                col++;
                DaoSqlHelper.setBoolean(stmt, col, t.isActive());
                
                col++;
                stmt.setLong(col, id);
                
                col++;
                stmt.setLong(col, oldVer);

                int updateCount = stmt.executeUpdate();

                if (updateCount == 0) {
                    // This signals that the row changed or disappeared since this object was
                    // loaded.
                    throw new ConcurrentModificationException();
                }
            }
            finally {
                stmt.close();
            }

            // The in-memory version changes only after the update succeeded, so a failed call
            // leaves the object at its old version.
            t.setVer(newVer);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing object in database", e);
        }
    }
    
    @Override
    public void delete(Plugin target)
    throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        // After the permission check, the delete itself is done by the base class.
        super.delete(target);
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public Plugin restore(ResultSet rs) 
            throws PersistenceException {
        Plugin result = null;
        
        try {            
            // Only the first row is read; an empty result returns null.
            if (rs.next()) {
                int col = 0;
                col++;
                // Id and version are read by column position (1 and 2), while the other fields are
                // read by column name.
                Long id = rs.getLong(col);
                
                col++;
                long ver = rs.getLong(col);
                
                // The stored type name picks the subclass; a name that is not a PluginType
                // constant makes valueOf throw.
                PluginType type = PluginType.valueOf(rs.getString("PLUGIN_TYPE"));
                if (PluginType.SOURCE.equals(type)) {
                    result = new SourceControlPlugin(false);
                }
                else if (PluginType.INTEGRATION.equals(type)) {
                    result = new IntegrationPlugin(false);
                }
                else if (PluginType.PROPERTY.equals(type)) {
                    result = new PropertyPlugin(false);
                }
                else if (PluginType.SERVER_PLUGIN.equals(type)) {
                    result = new ServerPlugin(false);
                }
                else {
                    // Any PluginType constant outside these four branches ends here.
                    throw new IllegalStateException("unknown type " + type);
                }
                
                result.setId(id);
                result.setVer(ver);
                
                result.pluginId = rs.getString("PLUGIN_ID");

                result.pluginVersion = rs.getInt("PLUGIN_VERSION");
                
                result.pluginHash = rs.getString("PLUGIN_HASH");
                
                result.pluginType = type;

                result.name = rs.getString("NAME");
                
                result.description = rs.getString("DESCRIPTION");

                result.active = DaoSqlHelper.readBoolean(rs, "ACTIVE");
            }
            
            return result;
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }
    }
    
    /**
     * @param pluginId
     * @return Plugin with the given pluginId, if exists
     * @throws PersistenceException
     */
    public Plugin restoreForPluginId(String pluginId) 
    throws PersistenceException {
        // The result is whatever single plugin the base helper restores for this query.
        return restoreSingleForQuery(RESTORE_PLUGIN_FOR_PLUGIN_ID, pluginId);
    }
    
    /**
     * Restores all plugins for a given plugin type
     * @param type
     * @return plugins of the given type
     * @throws PersistenceException
     */
    public Plugin[] restoreAllForType(PluginType type) 
    throws PersistenceException {
        // The array class is passed so the base helper can return a Plugin[] typed result.
        return restoreAllForQuery(RESTORE_ALL_FOR_TYPE, Plugin[].class, type);
    }
}
