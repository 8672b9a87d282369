/*
 * Stores and loads LifeCycleModel rows through SQL statements looked up by key with getStatement,
 * binding the model's fields and five foreign-key handles in a fixed placeholder order. insert and
 * update write the same handle columns. update uses the version number for optimistic locking and
 * also binds the current user's id, raising ConcurrentModificationException when no row changes.
 * Each restoreFor lookup runs one query and passes its ResultSet to restore, which builds a model
 * from the first row only. Other queries collect the names of projects and library jobs that refer
 * to a model, and delete also removes the model's security Resource.
 */
package com.torrotix.anthill3.domain.lifecycle;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.domain.status.StatusGroup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class LifeCycleModelDaoSql extends DaoSql<LifeCycleModel> {
   
    /**
     * Shared by every failure path: each builds a PersistenceException, logs it here with the
     * cause, then throws it.
     */
    private static Logger log = Logger.getLogger(LifeCycleModelDaoSql.class);

    /**
     * Keys handed to getStatement to pick the SQL text; insert and update pass the literals
     * "INSERT" and "UPDATE" instead of constants.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_FOR_STATUS_GROUP = "RESTORE_FOR_STATUS_GROUP";
    private static final String RESTORE_FOR_ARTIFACT_SET_GROUP = "RESTORE_FOR_ARTIFACT_SET_GROUP";
    private static final String RESTORE_FOR_STAMP_STYLE_GROUP = "RESTORE_FOR_STAMP_STYLE_GROUP";
    private static final String RESTORE_FOR_CLEANUP_CONFIG = "RESTORE_FOR_CLEANUP_CONFIG";
    private static final String GET_PROJECT_NAMES_USING_LIFE_CYCLE_MODEL = "GET_PROJECT_NAMES_USING_LIFE_CYCLE_MODEL";
    private static final String GET_LIBRARY_JOB_NAMES_USING_LIFE_CYCLE_MODEL = "GET_LIBRARY_JOB_NAMES_USING_LIFE_CYCLE_MODEL";
    private static final String GET_CS_PROJECT_NAMES_USING_LIFE_CYCLE_MODEL = "GET_CS_PROJECT_NAMES_USING_LIFE_CYCLE_MODEL";

    @Override
    public void insert(LifeCycleModel target) throws PersistenceException {
        // Read before the try block, so a null id fails with NullPointerException here, before any
        // statement is prepared.
        long id = target.getId().longValue();
        long ver = target.getVer();
        
        String name = target.getName();
        String description = target.getDescription();
        
        PreparedStatement pstmt = null;
        // Placeholder counter; the bind order is id, version, name, description, then the status
        // group, stamp style group, artifact set group, cleanup config and maven artifact set
        // handles, and must match the INSERT statement.
        int col = 0;
        try {
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);
            
            col++;
            pstmt.setLong(col, id);
            col++;
            pstmt.setLong(col, ver);
            col++;
            pstmt.setString(col, name);
            col++;
            pstmt.setString(col, description);
            col++;
            // The five handles go through DaoSqlHelper.setLong rather than
            // PreparedStatement.setLong, in the same order update uses.
            DaoSqlHelper.setLong(pstmt, col, target.statusGroupHandle);
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.stampStyleGroupHandle);
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.artGroupHandle);
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.cleanupConfigHandle);
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.mavenArtifactSetHandle);
            
            pstmt.executeUpdate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error storing LifeCycleModel in database: " + e.getMessage();
            PersistenceException ex = new PersistenceException(message, e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Only the statement is closed; the connection from getConnection is left open.
            close(pstmt);
        }
    }

    public LifeCycleModel[] restoreAll() throws PersistenceException {
        // cloneArrayAs gives the superclass result the type LifeCycleModel[], so callers need no
        // cast.
        return cloneArrayAs(super.restoreAll(), LifeCycleModel[].class);
    }

    public void update(LifeCycleModel target) throws PersistenceException {
        long id = target.getId().longValue();
        String name = target.getName();
        String description = target.getDescription();        
        
        // Optimistic locking: a model read at version 4 is written as version 5, and only where
        // the row still holds version 4.
        final long oldVer = target.getVer();
        final long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;
        int col = 0;
        try {
            // Bind order: new version, name, description, the five handles in insert's order, then
            // the WHERE values id, old version and user id.
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++;
            pstmt.setLong(col, newVer);
            col++;
            pstmt.setString(col, name);
            col++;
            pstmt.setString(col, description);
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.statusGroupHandle);
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.stampStyleGroupHandle);
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.artGroupHandle);
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.cleanupConfigHandle);
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.mavenArtifactSetHandle);
            col++;
            pstmt.setLong(col, id);
            col++;
            pstmt.setLong(col, oldVer);
            col++;
            // test for UPDATE ACL
            pstmt.setLong(col, user.getId().longValue());
            
            // Zero rows changed covers both a version mismatch and a row the user-id check
            // excluded; the two cases cannot be told apart here.
            updateCount = pstmt.executeUpdate();
            if (updateCount == 0) {
                // Thrown before setVer, so the in-memory version stays at oldVer when nothing was
                // written.
                throw new ConcurrentModificationException();
            }
            
            // Bumped only after a successful write, so the next update call matches the version
            // now stored.
            target.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error updating LifeCycleModel in database.  Please check your permissions: " 
                + e.getMessage();
            PersistenceException ex = new PersistenceException(message, e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(pstmt);
        }
    }

    @Override
    public void delete(LifeCycleModel target) throws PersistenceException {
        // The model row is deleted first; if that throws, the Resource lookup and delete below
        // never run.
        super.delete(target);

        // A null result means the model has no security Resource, and the Resource delete is
        // skipped.
        Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);

        if (resource != null) {
            // Dao.getDao's result is cast to ResourceDaoSql, so any other DAO type for the
            // resource fails with ClassCastException.
            ResourceDaoSql rds = (ResourceDaoSql) Dao.getDao(resource);

            rds.delete(resource);
        }
    }

    public LifeCycleModel restoreForName(String name) throws PersistenceException {
        LifeCycleModel result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null name returns null without touching the database.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
    
                stmt.setString(1, name);
                // The second placeholder takes the current user's id from the inherited user
                // field, so the lookup is scoped to that user.
                stmt.setLong(2, user.getId());

                rs = stmt.executeQuery();
                // restore reads at most one row: further matches are ignored and no match gives
                // null.
                result = restore(rs);
            }
            catch (SQLException e) {
                String message = "Error restoring LifeCycleModel from database: "
                    + e.getMessage();
                PersistenceException ex = new PersistenceException(message, e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }


    public LifeCycleModel restoreForStatusGroup(Handle handle) throws PersistenceException {
        LifeCycleModel result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null handle or a handle without an id returns null with no query, like the other
        // handle lookups.
        if (handle != null && handle.getId() != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_STATUS_GROUP));
    
                // Only the handle's id is bound; the handle's class is not checked against the
                // status group type.
                stmt.setLong(1, handle.getId());
    
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (SQLException e) {
                String message = "Error restoring LifeCycleModel from database: "
                    + e.getMessage();
                PersistenceException ex = new PersistenceException(message, e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }
    
    /**
     * Same pattern as restoreForStatusGroup, keyed by the artifact set group handle's id.
     */
    public LifeCycleModel restoreForArtifactSetGroup(Handle handle) throws PersistenceException {
        LifeCycleModel result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (handle != null && handle.getId() != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_ARTIFACT_SET_GROUP));
    
                stmt.setLong(1, handle.getId());
    
                rs = stmt.executeQuery();
                // The first matching row wins; no row yields null.
                result = restore(rs);
            }
            catch (SQLException e) {
                String message = "Error restoring LifeCycleModel from database: "
                    + e.getMessage();
                PersistenceException ex = new PersistenceException(message, e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }
    
    /**
     * Same pattern, keyed by the stamp style group handle's id.
     */
    public LifeCycleModel restoreForStampStyleGroup(Handle handle) throws PersistenceException {
        LifeCycleModel result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (handle != null && handle.getId() != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_STAMP_STYLE_GROUP));
    
                stmt.setLong(1, handle.getId());
    
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (SQLException e) {
                String message = "Error restoring LifeCycleModel from database: "
                    + e.getMessage();
                PersistenceException ex = new PersistenceException(message, e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }

    /**
     * Same pattern, keyed by the cleanup config handle's id.
     */
    public LifeCycleModel restoreForCleanupConfig(Handle handle) throws PersistenceException {
        LifeCycleModel result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (handle != null && handle.getId() != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_CLEANUP_CONFIG));
    
                stmt.setLong(1, handle.getId());
                
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (SQLException e) {
                String message = "Error restoring LifeCycleModel from database: "
                    + e.getMessage();
                PersistenceException ex = new PersistenceException(message, e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }
    
    public String[] getProjectNamesUsingLifeCycleModel(Handle handle) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // Raw list of project names, copied into a String array at the end.
        ArrayList /*String*/ resultList = new ArrayList();

        try {
            stmt = getConnection().prepareStatement(getStatement(GET_PROJECT_NAMES_USING_LIFE_CYCLE_MODEL));

            // The statement uses the model id in two placeholders, so the same value is bound to
            // both.
            stmt.setLong(1, handle.getId());
            stmt.setLong(2, handle.getId());

            rs = stmt.executeQuery();

            while (rs.next()) {
                String projectName = rs.getString("PROJECT_NAME");
                // Null names are dropped, so the array can be shorter than the number of rows.
                if (projectName != null) {
                    resultList.add(projectName);
                }
            }

        } catch (SQLException e) {
            String message = "Error restoring Project Names from database: " + e.getMessage();
            PersistenceException ex = new PersistenceException(message, e);
            log.error(ex.getMessage(), e);
            throw ex;
        } finally {
            close(rs, stmt);
        }
        
        // The array is sized to the list; no matching rows gives a zero-length array, never null.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    public String[] getCSProjectNamesUsingLifeCycleModel(Handle handle) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // Same collection as getProjectNamesUsingLifeCycleModel, using a statement with one
        // placeholder for the id.
        ArrayList /*String*/ resultList = new ArrayList();

        try {
            stmt = getConnection().prepareStatement(getStatement(GET_CS_PROJECT_NAMES_USING_LIFE_CYCLE_MODEL));

            stmt.setLong(1, handle.getId());

            rs = stmt.executeQuery();

            while (rs.next()) {
                String projectName = rs.getString("PROJECT_NAME");
                // Null names are dropped here as well.
                if (projectName != null) {
                    resultList.add(projectName);
                }
            }

        } catch (SQLException e) {
            String message = "Error restoring CS Project Names from database: " + e.getMessage();
            PersistenceException ex = new PersistenceException(message, e);
            log.error(ex.getMessage(), e);
            throw ex;
        } finally {
            close(rs, stmt);
        }
        
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * Takes the model's raw id rather than a Handle; setLong unboxes it, so a null id throws
     * NullPointerException.
     */
    public String[] getLibraryJobNamesUsingLifeCycleModel(Long id) throws PersistenceException {
        ArrayList /*String*/ resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Add Library Jobs.
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_LIBRARY_JOB_NAMES_USING_LIFE_CYCLE_MODEL));

            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Unlike the project name queries, nulls are not filtered, so the array may hold
                // null entries.
                resultList.add(rs.getString("LIBRARY_JOB_NAME"));
            }

        } catch (SQLException e) {
            String message = "Error restoring Library Job Names from database: " + e.getMessage();
            PersistenceException ex = new PersistenceException(message, e);
            log.error(ex.getMessage(), e);
            throw ex;
        } finally {
            close(rs, stmt);
        }
        
        // An empty result gives a zero-length array.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * Moves the cursor forward once and maps that row, or returns null if the set is empty; the
     * caller keeps ownership of rs and must close it.
     */
    public LifeCycleModel restore(ResultSet rs) throws PersistenceException {
        LifeCycleModel result = null;
        
        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");

                // Each foreign key becomes a Handle tagged with its target class by
                // DaoSqlHelper.readHandle.
                Handle statusGroupHandle = DaoSqlHelper.readHandle(rs, StatusGroup.class, "STATUS_GROUP_ID");
                Handle stampStyleGroupHandle = DaoSqlHelper.readHandle(rs, StampStyleGroup.class, "STAMP_STYLE_GROUP_ID");
                Handle artGroupHandle = DaoSqlHelper.readHandle(rs, ArtifactSetGroup.class, "ARTIFACT_SET_GROUP_ID");
                Handle cleanupConfigHandle = DaoSqlHelper.readHandle(rs, CleanupConfig.class, "CLEANUP_ID");
                Handle mavenArtifactSetHandle = DaoSqlHelper.readHandle(rs, ArtifactSet.class, "MAVEN_ARTIFACT_SET_ID");
                
                // Name, description and the five handles are set directly on the fields, while id
                // and version use setId and setVer.
                result = new LifeCycleModel(false);
                result.setId(id);
                result.setVer(version);
                result.name = name;
                result.description = description;
                result.artGroupHandle = artGroupHandle;
                result.cleanupConfigHandle = cleanupConfigHandle;
                result.mavenArtifactSetHandle = mavenArtifactSetHandle;
                result.stampStyleGroupHandle = stampStyleGroupHandle;
                result.statusGroupHandle = statusGroupHandle;
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error restoring LifeCycleModel from database: "
                + e.getMessage();
            PersistenceException ex = new PersistenceException(message, e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

        return result;
    }
}
