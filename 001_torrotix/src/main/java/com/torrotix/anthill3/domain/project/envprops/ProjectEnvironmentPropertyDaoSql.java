/*
 * Stores and loads project environment properties, each tied to a project and a server group, by
 * binding their fields to SQL that is looked up by key through getStatement. Insert and update
 * bind the same fields in the same order, encrypting the value first when it is marked secure. The
 * restore(ResultSet) method turns one row into one property, decrypting as needed, and every other
 * lookup reuses it either once or in a loop until it returns null. Updates use a version number
 * that goes up by one each time, so a stale copy fails instead of overwriting newer data.
 */
package com.torrotix.anthill3.domain.project.envprops;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The DataAccessObject for ProjectEnvironmentProperty objects
 */
public class ProjectEnvironmentPropertyDaoSql
extends DaoSql {
    /*
     * Loggers
     */
    //The logger for this class
    private static final Logger log =
        Logger.getLogger(ProjectEnvironmentPropertyDaoSql.class.getName());   

    /*
     * SQL statement keys
     */
    private static final String RESTORE_FOR_PROJECT = "RESTORE_FOR_PROJECT";
    /**
     * Statement keys passed to getStatement for the filtered lookups further down, next to the
     * built-in keys such as INSERT, UPDATE, RESTORE and DELETE.
     */
    private static final String RESTORE_FOR_PROJECT_AND_SERVER_GROUP = "RESTORE_FOR_PROJECT_AND_SERVER_GROUP";
    private static final String RESTORE_FOR_PROJECT_AND_SERVER_GROUP_AND_NAME = "RESTORE_FOR_PROJECT_AND_SERVER_GROUP_AND_NAME";
    

    /**
     * Insert the underlying sql object
     * 
     * @param target the target to persist
     * @throws PersistenceException when unable to insert target
     */
    @Override
    public void insert(Persistent target)
    throws PersistenceException {
        // The id comes from the object itself, so it must be assigned before insert is called; it
        // becomes the first bound parameter.
        long id = target.getId();
        ProjectEnvironmentProperty property = (ProjectEnvironmentProperty) target;
        PreparedStatement stmt = null;

        try {
            String sql = getStatement("INSERT");
            stmt = getConnection().prepareStatement(sql);

            // col is raised before each bind, so the parameters run 1 for id, 2 for project, 3 for
            // server group, 4 for name, and the value starts at 5; this order must match the
            // INSERT statement.
            int col = 0;

            col++;
            stmt.setLong(col, id);

            col++;
            stmt.setLong(col, property.getProjectHandle().getId());

            col++;
            stmt.setLong(col, property.getServerGroupHandle().getId());

            col++;
            stmt.setString(col, property.getName());

            // Secure values are stored only in encrypted form; restore(ResultSet) reverses this
            // when the SECURE_VALUE column is nonzero.
            String value = property.getValue();
            if (property.isSecureValue()) {
                value = CryptStringUtil.encrypt(value);
            }
            col++;
            // The helper takes the column position and returns the position it finished on, so the
            // value may use more than one parameter. This matches restore(ResultSet), which reads
            // VALUE and falls back to the LONG_VALUE CLOB when VALUE is null; every later position
            // moves with whatever the helper returns.
            col = DaoSql.DaoSqlHelper.setShortAndLongValues(stmt, col, value);

            col++;
            // Booleans are stored as 1 or 0, and restore(ResultSet) treats any nonzero value as
            // true.
            stmt.setInt(col, property.isSecureValue() ? 1 : 0);
            
            col++;
            stmt.setInt(col, property.isPassToBuilders() ? 1 : 0);

            col++;
            stmt.setString(col, property.getDescription());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Any failure, including one from encryption or a missing handle, is wrapped so that
            // callers see only PersistenceException.
            throw new PersistenceException("Error storing " 
                    + "ProjectEnvironmentProperty in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Update the underlying SQL object
     * 
     * @param target the object to persist
     * @throws PersistenceException when unable to update target
     */
    @Override
    public void update(Persistent target)
    throws PersistenceException {
        ProjectEnvironmentProperty property = (ProjectEnvironmentProperty) target;

        long id = target.getId();
        // Optimistic locking: if the object holds version 4, the row is written with version 5 and
        // the WHERE part binds 4. If another writer has already moved the row to 5, nothing
        // matches.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;
        try {
            pstmt = getConnection().prepareStatement(
                    getStatement("UPDATE"));

            // The SET fields follow the insert order, but the new version comes first; then id and
            // old version, then the user id twice, bind the conditions.
            int col = 0;
            col++;
            pstmt.setLong(col, newVer);

            col++;
            pstmt.setLong(col, property.getProjectHandle().getId());

            col++;
            pstmt.setLong(col, property.getServerGroupHandle().getId());

            col++;
            pstmt.setString(col, property.getName());

            String value = property.getValue();
            if (property.isSecureValue()) {
                value = CryptStringUtil.encrypt(value);
            }

            col++;
            col = DaoSql.DaoSqlHelper.setShortAndLongValues(pstmt, col, value);

            col++;
            pstmt.setInt(col, property.isSecureValue() ? 1 : 0);
            
            col++;
            pstmt.setInt(col, property.isPassToBuilders() ? 1 : 0);

            col++;
            pstmt.setString(col, property.getDescription());

            col++;
            pstmt.setLong(col, id);

            col++;
            pstmt.setLong(col, oldVer);

            // The current user's id is bound twice here, as in every lookup and in delete; those
            // statements need both positions filled.
            col++;
            pstmt.setLong(col, user.getId());

            col++;
            pstmt.setLong(col, user.getId());

            updateCount = pstmt.executeUpdate();

            // Zero rows means a stale version or a row that cannot be updated for this user. The
            // ConcurrentModificationException is caught just below and reaches the caller wrapped
            // in PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version is raised only after a successful write, so a failed update
            // leaves the object at its old version.
            target.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating " 
                    + "ProjectEnvironmentProperty in database.  Please " 
                    + "check your permissions.", e);
        }
        finally {
            close(pstmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.lang.Long)
     */
    @Override
    public Persistent restore(Long id)
    throws PersistenceException {
        // A null id skips the database entirely and returns null.
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Check for a null id
        if (id != null) {
            try {
                // Create the prepared statement
                stmt = getConnection().prepareStatement(getStatement("RESTORE"));

                // Fill in the argument(s)
                stmt.setLong(1, id);
                // Parameter 1 is the id; parameters 2 and 3 are the current user's id, as in the
                // other lookups.
                stmt.setLong(2, user.getId());
                stmt.setLong(3, user.getId());

                // Retrieve the result set
                rs = stmt.executeQuery();
                // Only the first row is read; with no matching row the result stays null.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring " 
                        + "ProjectEnvironmentProperty from database", e);
            }
            finally {
                // The result set is closed here, not in restore(ResultSet), which only reads from
                // it.
                close(rs, stmt);
            }
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs)
    throws PersistenceException {
        ProjectEnvironmentProperty result = null;

        try {
            // Each call moves the cursor one row, which lets list lookups call this repeatedly
            // until it returns null once the rows run out.
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                long projectId = rs.getLong("PROJECT_ID");
                long serverGroupId = rs.getLong("SERVER_GROUP_ID"); 
                String name = rs.getString("NAME");
                boolean secureValue = rs.getInt("SECURE_VALUE") == 0 ? false : true;
                boolean passToBuilders = rs.getInt("PASS_TO_BUILDERS") == 0 ? false : true;
                String description = rs.getString("DESCRIPTION");
                
                // A null VALUE means the text was written to the LONG_VALUE CLOB instead, so that
                // column is read in its place.
                String value = rs.getString("VALUE");
                if (value == null) {
                    value = DaoSql.DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }
                // Decryption runs after choosing the column, so it works the same for short and
                // long values.
                if (secureValue) {
                    value = CryptStringUtil.decrypt(value);
                }

                // Only ids are kept; the related project and server group are referenced through
                // handles rather than loaded here.
                Handle projectHandle = new Handle(Project.class, Long.valueOf(projectId));
                Handle serverGroupHandle = new Handle(ServerGroup.class, Long.valueOf(serverGroupId));
                
                // The id and version are set through setters, while the remaining fields are
                // written straight into the object through class metadata, by field name.
                result = new ProjectEnvironmentProperty(false);
                result.setId(id);
                result.setVer(version);

                ClassMetaData md = ClassMetaData.get(ProjectEnvironmentProperty.class);
                FieldMetaData fmd = null;

                // These strings must match the property class's field names exactly; a renamed
                // field breaks restore.
                fmd = md.getFieldMetaData("projectHandle");
                fmd.injectValue(result, projectHandle);

                fmd = md.getFieldMetaData("serverGroupHandle");
                fmd.injectValue(result, serverGroupHandle);

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("value");
                fmd.injectValue(result, value);

                fmd = md.getFieldMetaData("secureValue");
                fmd.injectValue(result, secureValue);

                fmd = md.getFieldMetaData("passToBuilders");
                fmd.injectValue(result, passToBuilders);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring ProjectEnvironmentProperty from database", e);
        }

        // Null when the cursor had no further row.
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void delete(Persistent target)
    throws PersistenceException {
        long id = target.getId();

        PreparedStatement stmt = null;
        int deleteCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));

            stmt.setLong(1, id);
            stmt.setLong(2, user.getId());
            stmt.setLong(3, user.getId());

            // A count of zero covers both a missing id and a row that cannot be deleted for this
            // user; that PersistenceException is thrown directly and is not wrapped.
            deleteCount = stmt.executeUpdate();

            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Restores all ProjectEnvironmentProperty objects in the form of an array
     * 
     * @param project the project parent id
     * @return an array of ProjectEnvironmentProperty objects
     * @throws PersistenceException when unable to retrieve data
     */
    public ProjectEnvironmentProperty[] restoreAllForProject(
            Handle project)
    throws PersistenceException {
        ProjectEnvironmentProperty[] result = null;
        // Rows are gathered in a list because their number is unknown until the result set runs
        // out.
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_PROJECT));
    
            // Project id first, then the user id twice for the statement's remaining two
            // positions.
            stmt.setLong(1, project.getId());
            stmt.setLong(2, user.getId());
            stmt.setLong(3, user.getId());
    
            rs = stmt.executeQuery();
    
            Persistent target;
            // restore(ResultSet) returns null when there are no more rows, which ends the loop.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring ProjectEnvironmentProperty objects from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        // With no matching rows this returns an empty array, not null.
        result = new ProjectEnvironmentProperty[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    
    /**
     * Restores all ProjectEnvironmentProperty objects in the form of an array
     * 
     * @param project the project parent id
     * @param serverGroup the server group parent id
     * @return an array of ProjectEnvironmentProperty objects
     * @throws PersistenceException when unable to retrieve data
     */
    public ProjectEnvironmentProperty[] restoreAllForProjectAndServerGroup(
            Handle project, Handle serverGroup)
    throws PersistenceException {
        ProjectEnvironmentProperty[] result = null;
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_PROJECT_AND_SERVER_GROUP));
    
            // Same as restoreAllForProject, but with the server group id in position 2, which
            // moves the user id to positions 3 and 4.
            stmt.setLong(1, project.getId());
            stmt.setLong(2, serverGroup.getId());
            stmt.setLong(3, user.getId());
            stmt.setLong(4, user.getId());
    
            rs = stmt.executeQuery();
    
            Persistent target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring ProjectEnvironmentProperty objects from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        result = new ProjectEnvironmentProperty[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    
    /**
     * Restores the ProjectEnvironmentProperty with the given name
     * 
     * @param project the project parent id
     * @param serverGroup the server group parent id
     * @param propName the name of the property
     * @return the matching ProjectEnvironmentProperty, or null if none
     * @throws PersistenceException when unable to retrieve data
     */
    public ProjectEnvironmentProperty restoreForProjectAndServerGroup(
            Handle project, Handle serverGroup, String propName)
    throws PersistenceException {
        ProjectEnvironmentProperty result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_PROJECT_AND_SERVER_GROUP_AND_NAME));
    
            // Project, server group and property name fill positions 1 to 3; the user id fills 4
            // and 5.
            stmt.setLong(1, project.getId());
            stmt.setLong(2, serverGroup.getId());
            stmt.setString(3, propName);
            stmt.setLong(4, user.getId());
            stmt.setLong(5, user.getId());
    
            rs = stmt.executeQuery();
    
            // Only the first matching row is turned into a property; with no match the result is
            // null.
            result = (ProjectEnvironmentProperty) restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring ProjectEnvironmentProperty objects from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
}
