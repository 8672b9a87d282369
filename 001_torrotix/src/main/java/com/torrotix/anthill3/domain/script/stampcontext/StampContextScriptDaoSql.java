/*
 * Maps stamp context scripts to database rows and back. insert, update and delete each cast the
 * target, check write permission on its script group, bind its fields to SQL fetched by key
 * through getStatement, and close the statement in a finally block. update treats the stored
 * version as an optimistic lock and moves the object's version forward only after the row changed.
 * restore turns the next row of a result set into an object by injecting field values through
 * class metadata. restoreForName feeds its own query into restore, and the project-name lookup
 * collects one column from every row.
 */
package com.torrotix.anthill3.domain.script.stampcontext;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StampContextScriptDaoSql
    extends DaoSql {
    
    /**
     * Used only by update, to trace the old and new version numbers at debug level.
     */
    private static final Logger log = Logger.getLogger(StampContextScriptDaoSql.class.getName());
    
    /**
     * Constants for SQLs
     */
    protected final static String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";     
    /**
     * These are keys, not SQL text: getStatement resolves them to the statements run by
     * restoreForName and getActiveProjectNamesForStampContextScript, while INSERT, UPDATE and
     * DELETE are looked up by literal strings.
     */
    protected final static String GET_ACTIVE_PROJECT_NAMES_FOR_STAMP_CONTEXT_SCRIPT = "GET_ACTIVE_PROJECT_NAMES_FOR_STAMP_CONTEXT_SCRIPT";

    public StampContextScriptDaoSql() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(
     *      com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target)
            throws PersistenceException {
        // Id and version are taken from the object as they are; insert writes them unchanged and,
        // unlike update, does not bump the version.
        final long id = target.getId();
        final long ver = target.getVer();

        PreparedStatement stmt = null;

        try {
            StampContextScript myTarget = (StampContextScript) target;

            // Write permission on the owning script group is checked before any statement is
            // prepared.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");

            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // Parameters are bound in the order id, version, name, description, language, body,
            // script group id, so the INSERT text must list its placeholders in that order or
            // values land in the wrong columns.
            int parameterIndex = 1;
            stmt.setLong(parameterIndex++, id);
            stmt.setLong(parameterIndex++, ver);
            stmt.setString(parameterIndex++, myTarget.getName());
            stmt.setString(parameterIndex++, myTarget.getDescription());
            stmt.setString(parameterIndex++, myTarget.getLanguage());
            stmt.setString(parameterIndex++, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, parameterIndex++, myTarget.scriptGroupHandle);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Any failure, including a ClassCastException when target is not a StampContextScript,
            // is wrapped in a PersistenceException.
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(
     *      com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target)
            throws PersistenceException {
        final long id = target.getId();
        // The version the caller last read is kept as oldVer and bound into the statement's last
        // parameter as an optimistic lock.
        final long oldVer = target.getVer();

        log.debug("id: " + id + ", oldVer: " + oldVer);

        // increment the version
        final long newVer = oldVer + 1;

        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            StampContextScript myTarget = (StampContextScript) target;

            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // New values come first and the key last: newVer, name, description, language, body,
            // group id, then id and oldVer. For an object read at version 4, this binds 5 as the
            // new version and 4 as the expected one.
            int parameterIndex = 1;
            stmt.setLong(parameterIndex++, newVer);
            stmt.setString(parameterIndex++, myTarget.getName());
            stmt.setString(parameterIndex++, myTarget.getDescription());
            stmt.setString(parameterIndex++, myTarget.getLanguage());
            stmt.setString(parameterIndex++, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, parameterIndex++, myTarget.scriptGroupHandle);

            stmt.setLong(parameterIndex++, id);
            stmt.setLong(parameterIndex++, oldVer);
            
            updateCount = stmt.executeUpdate();

            // Zero rows updated means no row had this id with version oldVer, so the row changed
            // or vanished since it was read. The update is refused rather than overwriting it.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version advances only after the row was updated, so a failed update
            // leaves the object at oldVer.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs)
            throws PersistenceException {
        // Returns null when the result set has no further row; otherwise only the next row is
        // read, and the cursor is left after it.
        StampContextScript result = null;

        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");

                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String script = rs.getString("SCRIPT");
                // Any nonzero CAN_DELETE value counts as true, so 1 and -1 both set canDelete.
                boolean canDelete = rs.getInt("CAN_DELETE") != 0 ? true : false;

                // Only id and version use setters; every other field is filled by injection
                // through class metadata.
                result = new StampContextScript(false);

                result.setId(id);
                result.setVer(ver);

                ClassMetaData cmd = ClassMetaData.get(StampContextScript.class);
                FieldMetaData fmd = null;

                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                
                cmd.injectFieldValue(result, "language", rs.getString("LANGUAGE"));

                fmd = cmd.getFieldMetaData("script");
                fmd.injectValue(result, script);

                fmd = cmd.getFieldMetaData("canDelete");
                fmd.injectValue(result, canDelete);
                
                // The SCRIPT_GROUP_ID column is read as a Handle to ScriptGroup and injected as
                // scriptGroupHandle, the same handle the write methods check permission against.
                Handle scriptGroupHandle = DaoSqlHelper.readHandle(rs, ScriptGroup.class, "SCRIPT_GROUP_ID");
                cmd.injectFieldValue(result,"scriptGroupHandle", scriptGroupHandle);

            }

            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    /**
     * Restore method based on name. 
     * 
     * @param name
     *            the name of the stamp context script
     * @return the stamp context script
     * @throws PersistenceException
     *             thrown from externals
     */
    public Persistent restoreForName(String name) throws PersistenceException {
        Persistent result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null name skips the query and returns null, the same result as a name with no matching
        // row.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));

                stmt.setString(1, name);
                // The second parameter is the id of the DAO's user field, which the
                // RESTORE_FOR_NAME statement receives alongside the name.
                stmt.setLong(2, user.getId());

                rs = stmt.executeQuery();
                // restore advances the cursor itself, so if several rows match only the first
                // becomes the result.
                result = restore(rs); 
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                // Both result set and statement are closed here, after restore has finished
                // reading.
                close(rs, stmt);
            }
        }
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(
     *      com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void delete(Persistent target)
            throws PersistenceException {
        final long id = target.getId();

        PreparedStatement stmt = null;

        int deleteCount = 0;

        try {
            StampContextScript myTarget = (StampContextScript) target;

            // Delete needs the same write permission on the script group as insert and update.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");

            stmt = getConnection().prepareStatement(getStatement("DELETE"));

            stmt.setLong(1, id);

            deleteCount = stmt.executeUpdate();

            // Zero rows deleted means no row had this id, and that is reported as a failure rather
            // than treated as already deleted.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete script!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting script in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Gets an array of active project names that use this
     * stamp context script
     * 
     * @param id Long
     * @return String[]
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForStampContextScript(Long id) 
        throws PersistenceException {
        // Each PROJECT_NAME is added in the order the query returns rows, duplicates included.
        final List resultList = new ArrayList();
        PreparedStatement stmt = null;
        
        ResultSet rs = null;
        
        try {
            
            stmt = getConnection().prepareStatement(
                    getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_STAMP_CONTEXT_SCRIPT));

            // The Long id is auto-unboxed here; a null id throws NullPointerException, which the
            // catch below wraps in a PersistenceException.
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            while (rs.next()) {
                final String prjName = rs.getString("PROJECT_NAME");
                resultList.add(prjName);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        // With no rows the result is a zero-length array, never null. toArray fills this array in
        // place because its length equals the list size, so its return value is not needed.
        final String[] result = new String[resultList.size()];
        resultList.toArray((Object[]) result);
        return result;
    }
}
