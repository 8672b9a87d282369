/*
 * Stores, reads, updates and deletes folder rows through named SQL statements fetched with
 * getStatement, and builds Folder objects from result rows. Every query method walks its ResultSet
 * by calling restore(ResultSet) until it returns null, so restore is the single place where row
 * columns become fields. insert and update first check that no sibling folder has the same name,
 * ignoring case. update uses a version column for optimistic locking. Queries other than the
 * root-folder and by-id lookups also bind the inherited user's id.
 */
package com.torrotix.anthill3.domain.folder;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FolderDaoSql 
extends DaoSql<Folder> {
    
    private static final Logger log = 
        Logger.getLogger(FolderDaoSql.class);
    
    /**
     * Keys given to getStatement to choose the SQL text for each query method below.
     */
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    protected static final String RESTORE_ALL_CHILDREN = "RESTORE_ALL_CHILDREN";
    protected static final String RESTORE_ALL_WITH_PROJECTS = "RESTORE_ALL_WITH_PROJECTS";
    protected static final String RESTORE_ALL_ROOT_FOLDERS = "RESTORE_ALL_ROOT_FOLDERS";
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    protected static final String RESTORE_NAMED_HANDLE = "RESTORE_NAMED_HANDLE";

    protected static final String INSERT_PERMISSIONS = "INSERT_PERMISIONS";

    /**
     * Writes a new folder row with its current id, version, name, description and parent id; the
     * folder must already have a parent.
     */
    public void insert(Folder target)
    throws PersistenceException {
        Folder folder = target;

        long id = folder.getId();
        long ver = folder.getVer();
        String name = folder.getName();
        String description = folder.getDescription();

        PreparedStatement pstmt = null;
        
        // Runs before the try block, so a duplicate name reaches the caller as its own
        // PersistenceException rather than wrapped in the generic storing error.
        assertFolderNameIsUnique(folder);
        
        try {
            String sql = getStatement("INSERT");
            
            pstmt = getConnection().prepareStatement(sql);
            // The pre-increment makes the first placeholder index 1; the order of these calls must
            // match the placeholder order in the INSERT statement.
            int col = 0;
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            // A folder without a parent is rejected here; the IllegalStateException is caught
            // below and rethrown wrapped in a PersistenceException, and nothing is executed.
            if (folder.getParent() == null) {
                pstmt.setNull(++col, Types.BIGINT);
                throw new IllegalStateException("Folder must have a parent specified");
            }
            else {
                pstmt.setLong(++col, folder.getParent().getId());
            }

            pstmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing Folder in database", e);
        }
        finally {
            close(pstmt);
        }
    }

    /**
     * Narrows the inherited result to a Folder array through cloneArrayAs.
     */
    public Folder[] restoreAll()
    throws PersistenceException {
        return cloneArrayAs(super.restoreAll(), Folder[].class);
    }
    
    public NamedHandle restoreNamedHandle(Long id) throws PersistenceException {
        return super.restoreNamedHandle(Folder.class, id);
    }
    
    /**
     * Binds the inherited user's id as the only parameter and collects every row the
     * RESTORE_ALL_ACTIVE query returns.
     */
    public Folder[] restoreAllActive()
    throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_ACTIVE));
            stmt.setLong(1, user.getId());
            rs = stmt.executeQuery();
            
            Persistent target = null;
            // restore advances the cursor itself and returns null once rows run out, which ends
            // the loop; an empty result gives an empty array, not null.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring all active folders from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Folder[] result = new Folder[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * Parameter 1 is the parent's id and parameter 2 the user's id; a null parent or parent id
     * fails with an exception wrapped as PersistenceException.
     */
    public Folder[] restoreAllChildren(Handle parent)
        throws PersistenceException {
        List resultList = new ArrayList();
    
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_CHILDREN));
            stmt.setLong(1, parent.getId().longValue());
            stmt.setLong(2, user.getId());
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring all child folders from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Folder[] result = new Folder[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Unlike the other list queries, no user id is bound, so the result is not narrowed by user in
     * this code; assertFolderNameIsUnique relies on it.
     */
    public Folder[] restoreAllRootFolders()
    throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_ROOT_FOLDERS));
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring all root folders from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Folder[] result = new Folder[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Reads at most one row: calls rs.next() and returns null when no row is left, otherwise a
     * Folder built from that row.
     */
    public Folder restore(ResultSet rs)
    throws PersistenceException {
        Folder result = null;

        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                long parentId = rs.getLong("PARENT_ID");
                
                Handle parentHandle = null;
                // getLong returns 0 for SQL NULL, so wasNull is what tells a root folder (null
                // parent handle) from a folder whose parent id is set.
                if (!rs.wasNull()) {
                    parentHandle = new Handle(Folder.class, new Long(parentId));
                }
                
                // INACTIVE holds 0 for an active folder; any other value, such as 1 written by
                // update, makes the folder inactive.
                boolean isActive = rs.getInt("INACTIVE") == 0 ? true : false;
                
                result = new Folder(false);
                result.setId(id);

                // Values are written through field metadata by field name instead of setters;
                // renaming the fields version, name, description, parentHandle or isActive in
                // Folder would break these lookups.
                ClassMetaData md = ClassMetaData.get(Folder.class);
                FieldMetaData fmd = null;

                fmd = md.getFieldMetaData("version");
                fmd.injectValue(result, version);

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                fmd = md.getFieldMetaData("parentHandle");
                fmd.injectValue(result, parentHandle);
                
                fmd = md.getFieldMetaData("isActive");
                fmd.injectValue(result, isActive);
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Folder from database", e);
        }
    }

    /**
     * Saves name, description, parent and active flag, and raises the version by one only when the
     * row still carries the version this object was read with.
     */
    public void update(Folder target)
    throws PersistenceException {
        Folder folder = target;

        long id = folder.getId();
        String name = folder.getName();
        String description = folder.getDescription();

        long oldVer = folder.getVer();
        // For example, a folder read at version 3 is written as version 4, but only if the stored
        // row is still at version 3.
        long newVer = oldVer + 1;

        boolean inactive = !folder.isActive();

        PreparedStatement pstmt = null;
        int updateCount = 0;

        assertFolderNameIsUnique(folder);

        try {
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            
            if (folder.getParent() != null) {
                pstmt.setLong(++col, folder.getParent().getId().longValue());
            }
            else {
                pstmt.setNull(++col, Types.BIGINT);
            }
            
            // Stored as the inverse of isActive, matching the INACTIVE column that restore reads.
            pstmt.setInt(++col, inactive ? 1 : 0);
            // The last three parameters (id, old version, user id) go in the WHERE part of the
            // statement, so a changed version or a row the user cannot update matches nothing.
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, oldVer);
            pstmt.setLong(++col, user.getId());

            updateCount = pstmt.executeUpdate();

            // Zero updated rows means the version moved on or the row was not matched; the
            // ConcurrentModificationException is wrapped by the catch below like any other error.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version is advanced only after a successful update, so a failed save
            // leaves the object at its old version.
            target.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating Folder in database.  Please check your permissions.", e);
        }
        finally {
            close(pstmt);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void delete(Folder target) throws PersistenceException {
        // The folder row is deleted first; the security Resource tied to the folder, if any, is
        // then deleted through its own DAO.
        super.delete(target);
        
        Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);
        if (resource != null) {
            ResourceDaoSql rds = (ResourceDaoSql) Dao.getDao(resource);
            rds.delete(resource);
        }
    }

    /**
     * @param name the folder name
     * @return the folder with the given name, or null
     */
    public Folder restoreForName(String name)
    throws PersistenceException {
        Folder result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null name returns null without touching the database.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_NAME));
                
                stmt.setString(1, name);
                stmt.setLong(2, user.getId());
                rs = stmt.executeQuery();
                
                // Only the first matching row is read; any further rows are ignored.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Folder from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }
    
    /**
     * Rejects a folder whose name matches, ignoring case, another folder under the same parent, or
     * another root folder when it has no parent.
     */
    private void assertFolderNameIsUnique(Folder folder)
    throws PersistenceException {
        if (folder.getParent() != null) {
            Folder[] children = folder.getParent().getChildren();
            for (int i = 0; i < children.length; i++) {
                // A match with the same id is the folder itself, so updating a folder without
                // renaming it passes; for example a new folder "build" clashes with an existing
                // sibling "Build" that has another id.
                if (children[i].getName().equalsIgnoreCase(folder.getName()) &&
                    !children[i].getId().equals(folder.getId())) {
                    throw new PersistenceException("Folder with the same name already exists");
                }
            }
        }
        else {
            // Root folders are loaded from the database with restoreAllRootFolders, while siblings
            // under a parent come from the parent's getChildren.
            Folder[] roots = restoreAllRootFolders();
            for (int i = 0; i < roots.length; i++) {
                if (roots[i].getName().equalsIgnoreCase(folder.getName()) &&
                    !roots[i].getId().equals(folder.getId())) {
                    throw new PersistenceException("Folder with the same name already exists");
                }
            }
        }
    }
}
