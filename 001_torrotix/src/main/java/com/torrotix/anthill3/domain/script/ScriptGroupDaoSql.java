/*
 * Persists script groups through SQL statements fetched by key with getStatement, binding
 * parameters in an order that must match each statement's text. Writes use optimistic versioning:
 * update requires the stored version to equal the object's, and only then advances the in-memory
 * version. All reads go through restore, which turns one result-set row into a ScriptGroup per
 * call, so restoreForName takes the first row and restoreAllWrite loops until restore returns
 * null. Update and delete first assert write permission, and delete also removes the security
 * resource tied to the group.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.persistence.ClassMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ScriptGroupDaoSql extends DaoSql {
    /**
     * Keys passed to getStatement to fetch the SQL text for the lookup by name and for listing all
     * groups.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_ALL_WRITE = "RESTORE_ALL_WRITE";

    public void insert(Persistent target) throws PersistenceException {
        ScriptGroup myTarget = (ScriptGroup) target;

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            int col = 0;
            long id = myTarget.getId();

            // Parameter order is id, version, name, description; unlike update and delete, no
            // permission check is made before inserting.
            stmt.setLong(++col, id);
            stmt.setLong(++col, myTarget.getVer());
            stmt.setString(++col, myTarget.getName());
            stmt.setString(++col, myTarget.getDescription());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    public void update(Persistent target) throws PersistenceException {
        ScriptGroup myTarget = (ScriptGroup) target;

        // Optimistic lock: the stored row must still carry oldVer, so an object read at version 3
        // is written as version 4 only if the row is still at 3.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;

        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            Authority.getInstance().assertPermission(target, "write");

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            long id = myTarget.getId();

            // The values being set come first, then id, oldVer and the user's id, which pick the
            // row; reordering these lines breaks the binding.
            stmt.setLong(++col, newVer);
            stmt.setString(++col, myTarget.getName());
            stmt.setString(++col, myTarget.getDescription());

            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            stmt.setLong(++col, user.getId());

            updateCount = stmt.executeUpdate();

            // Zero rows means the version no longer matched, the row is gone, or the user filter
            // excluded it; the exception is caught below and wrapped in a PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // Set only after a successful write, so a failed update leaves the object at its old
            // version.
            target.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Consumes at most one row per call and returns null once the result set is exhausted, which
     * is how restoreAllWrite detects the end.
     */
    public Persistent restore(ResultSet rs) throws PersistenceException {
        ScriptGroup result = null;
        
        try {
            if (rs.next()) {
                int col = 0;
                // Columns are read by position as id, version, name, description, so the restore
                // queries must select them in that order.
                Long id = rs.getLong(++col);
                long ver = rs.getLong(++col);
                
                ClassMetaData md = ClassMetaData.get(ScriptGroup.class);
                
                result = new ScriptGroup(false);
                result.setId(id);
                result.setVer(ver);
                
                // Name and description are injected through the class metadata by field name
                // instead of through setters.
                md.injectFieldValue(result, "name", rs.getString(++col));
                md.injectFieldValue(result, "description", rs.getString(++col));
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }
        
        return result;
    }

    public Persistent restoreForName(String name) throws PersistenceException {
        Persistent result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null name skips the query and returns null.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                stmt.setLong(2, user.getId());
                
                rs = stmt.executeQuery();
            
                // Only the first matching row is restored; any further rows are ignored.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }
    
    public ScriptGroup[] restoreAllWrite() throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String statement = getStatement(RESTORE_ALL_WRITE);
            stmt = getConnection().prepareStatement(statement);
            
            // only bind the user when the statement has a parameter
            if (statement.indexOf('?') != -1) {
                stmt.setLong(1, user.getId());
            }
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            // Each restore call advances the cursor by one row and null ends the loop; an empty
            // result gives an empty array, not null.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        ScriptGroup[] result = new ScriptGroup[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    public void delete(Persistent target) throws PersistenceException {
        ScriptGroup serverGroup = (ScriptGroup) target;
        
        PreparedStatement stmt = null;
        try {
            Authority.getInstance().assertPermission(serverGroup, "write");

            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, serverGroup.getId());
            stmt.setLong(2, user.getId());

            // The row count is not checked here, so the method goes on to the resource step even
            // when no row matched.
            stmt.executeUpdate();

            // The group's security resource is looked up after its row is deleted, and is removed
            // through its own DAO if one exists.
            Resource resource = ResourceFactory.getInstance().restoreForPersistent(serverGroup);
            if (resource != null) {
                ResourceDaoSql rds = (ResourceDaoSql) Dao.getDao(resource);
                rds.delete(resource);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing ServerGroup object in database", e);
        }
        finally {
            // No result set was opened, so null is passed in its place.
            close(null, stmt);
        }
    }
}
