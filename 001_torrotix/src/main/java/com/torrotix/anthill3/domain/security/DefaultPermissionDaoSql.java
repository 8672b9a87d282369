/*
 * Reads and writes default permissions, each a row tying a resource type and an action string to a
 * role, using SQL statements looked up by key. Reading goes through restore(ResultSet), which
 * advances the cursor itself and returns null once rows run out, so restoreAllForResourceType just
 * calls it until null. An insert first queries for an existing row with the same resource type,
 * role and action, and writes nothing if one exists. restoreAll, insert and delete first assert
 * the SECURITY_ADMIN system function; JDBC and other failures reach callers as
 * PersistenceException.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class DefaultPermissionDaoSql extends DaoSql<DefaultPermission> {
    /**
     * Keys resolved through getStatement. RESTORE_ALL_FOR_RESOURCE_TYPE takes the resource type
     * id. IS_UNIQUE takes the resource type id, role id and action, in that order.
     */
    private static final String
        RESTORE_ALL_FOR_RESOURCE_TYPE = "RESTORE_ALL_FOR_RESOURCE_TYPE",
        IS_UNIQUE = "IS_UNIQUE";
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentDao#restoreAll()
     */
    @Override
    public DefaultPermission[] restoreAll() throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        // The superclass returns the rows untyped; cloneArrayAs turns them into a
        // DefaultPermission array for callers.
        return cloneArrayAs(super.restoreAll(), DefaultPermission[].class);
    }
    
    /**
     * Restores all default permissions of the resource type represented by the handle.
     */
    public DefaultPermission[] restoreAllForResourceType(Handle handle) throws PersistenceException {
        List resultList = new ArrayList();
        Persistent target;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_ALL_FOR_RESOURCE_TYPE));
            // The handle's id is bound as the resource type id, the only parameter.
            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            
            // The loop must not call rs.next() itself, because restore already does: each call
            // consumes one row and returns null at the end.
            while ((target = this.restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            // Closes the result set and statement in finally, so they are released even when
            // preparing or reading fails partway.
            close(rs, stmt);
        }
        
        DefaultPermission[] result = new DefaultPermission[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public DefaultPermission restore(ResultSet rs) throws PersistenceException {
        DefaultPermission result = null;
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        try {
            // Columns are read by position: id, resource type id, action, role id. For example, a
            // row (7, 3, "run", 12) becomes permission 7 for action "run" on resource type 3,
            // granted to role 12.
            if (rs.next()) {
                int col = 0;
                col++; long id = rs.getLong(col);
                col++; long resourceTypeId = rs.getLong(col);
                col++; String resourceAction = rs.getString(col);
                col++; long roleId = rs.getLong(col);
                
                // The role and resource type are restored by id through the current UnitOfWork
                // rather than built from the query's columns.
                Role role = scope.restore(Role.class, Long.valueOf(roleId));
                ResourceType resourceType = scope.restore(ResourceType.class, Long.valueOf(resourceTypeId));
                result = new DefaultPermission(false, resourceType, resourceAction, role);
                // The constructor takes no id, so the stored id is applied afterwards.
                result.setId(id);
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(DefaultPermission target) throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        
        PreparedStatement stmt = null;
        
        try {
            DefaultPermission perm = target;
            
            long id = perm.getId();
            ResourceType resourceType = perm.getResourceType();
            long resourceTypeId = resourceType.getId();
            String action = perm.getAction();
            long roleId = perm.getRole().getId();
            
            //check if entry already exists, if already exists then there's no need to insert it again
            if (isUnique(perm)) {
                stmt = this.getConnection().prepareStatement(this.getStatement("INSERT"));
                
                int col = 0;
                // INSERT binds id, resource type id, action and role id; IS_UNIQUE binds its three
                // values in a different order.
                col++; stmt.setLong(col, id);
                col++; stmt.setLong(col, resourceTypeId);
                col++; stmt.setString(col, action);
                col++; stmt.setLong(col, roleId);
    
                stmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    private boolean isUnique(DefaultPermission perm) throws PersistenceException {
        //check if a matching perm is already stored
        boolean isUnique = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = this.getConnection().prepareStatement(this.getStatement(IS_UNIQUE));
            
            int col = 0;
            col++; stmt.setLong(col, perm.getResourceType().getId());
            col++; stmt.setLong(col, perm.getRole().getId());
            col++; stmt.setString(col, perm.getAction());
            
            rs = stmt.executeQuery();
            
            // Any returned row counts as a duplicate; its contents are not inspected.
            if (!rs.next()) {
                //nothing found here
                isUnique = true;
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error determining if DefaultPermission is unique", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return isUnique;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentDao#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void delete(DefaultPermission target) throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        
        // Past the permission check, the row removal is left to DaoSql.
        super.delete(target);
    }
}
