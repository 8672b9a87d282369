/*
 * Stores, updates, loads and deletes notification schemes in a SQL database, together with each
 * scheme's ordered who-when entries and each who-when's ordered medium-template entries. SQL text
 * is fetched by key through getStatement and run on the inherited connection, and each method that
 * prepares a statement closes it in a finally block. Writes go top-down: the scheme row first,
 * then storeWhoWhenArray, which calls storeMediumTemplateArray for each changed who-when; both
 * work only from the inserted, updated and deleted entries a PersistentList reports. Reads mirror
 * this: restore builds the scheme, restoreWhoWhenArrayForNotificationScheme its who-whens, and
 * restoreMediumTemplateArrayForWhoWhen their media, with values injected through field metadata.
 * Deletion removes media, then who-whens, then the scheme row.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.template.Template;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handles storage and retrieval of NotificationScheme instances from a SQL 
 * database.
 */

public class NotificationSchemeDaoSql extends DaoSql {
    
    /**
     * Errors are logged here before being rethrown as PersistenceException, except in
     * storeWhoWhenArray, which wraps without logging.
     */
    private static final Logger log = Logger.getLogger(NotificationSchemeDaoSql.class);
    
    /**
     * Keys handed to getStatement to fetch the SQL for each query; the keys for the scheme row's
     * own insert, update and delete are written inline as the literals "INSERT", "UPDATE" and
     * "DELETE".
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String INSERT_WHO_WHEN = "INSERT_WHO_WHEN";
    private static final String UPDATE_WHO_WHEN = "UPDATE_WHO_WHEN";
    private static final String DELETE_WHO_WHEN = "DELETE_WHO_WHEN";
    /**
     * The keys with ARRAY in their name act on every child row of one scheme or one who-when at
     * once; the others address a single row by scheme id plus sequence number(s).
     */
    private static final String RESTORE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME = "RESTORE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME";
    private static final String DELETE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME = "DELETE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME";
    private static final String INSERT_MEDIUM_TEMPLATE = "INSERT_MEDIUM_TEMPLATE";
    private static final String UPDATE_MEDIUM_TEMPLATE = "UPDATE_MEDIUM_TEMPLATE";
    private static final String DELETE_MEDIUM_TEMPLATE = "DELETE_MEDIUM_TEMPLATE";
    private static final String RESTORE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN = "RESTORE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN";
    private static final String DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN = "DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN";
    private static final String DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_SCHEME = "DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_SCHEME";
    /**
     * Package-private, unlike the other keys; it binds one scheme id and yields rows with a
     * PROJECT_NAME column.
     */
    static final String GET_PROJECT_NAMES_FOR_NOTIFICATION_SCHEME = "GET_PROJECT_NAMES_FOR_NOTIFICATION_SCHEME";
            
    
    /**
     * Creates a new NotificationSchemeDaoSql.
     * 
     */
    public NotificationSchemeDaoSql() {
        super();
    }

    /**
     * Inserts the supplied notification scheme and stores its who-when list.
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(
     *      com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        
        // The id and version are written exactly as the target holds them; insert does not change
        // the version, unlike update.
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        int col;
        try {
            NotificationScheme myTarget = (NotificationScheme) target;
            stmt = getConnection().prepareStatement(
                    getStatement("INSERT"));
            // Parameters are bound in the order id, version, name, description, so the INSERT
            // statement's placeholders must follow that order; col is pre-incremented, so the
            // first index used is 1.
            col = 0;
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            // A null name is written as an SQL NULL of type VARCHAR instead of going through
            // setString; description is handled the same way below.
            if (myTarget.getName() != null) {
                stmt.setString(++col, myTarget.getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            if (myTarget.getDescription() != null) {
                stmt.setString(++col, myTarget.getDescription());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            stmt.executeUpdate();
            
            // Child rows go in only after the scheme row exists; a null list skips them, and
            // storeWhoWhenArray writes only what the list reports as inserted, updated or deleted.
            PersistentList whoWhenList = myTarget.whoWhenList;
            if (whoWhenList != null) {
                storeWhoWhenArray(id, whoWhenList);
            }
        }
        catch (SQLException e) {
            // Only SQLException is wrapped and logged here; finally still closes the statement.
            PersistenceException ex =
                new PersistenceException("Error storing object in database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Updates the supplied notification scheme, increments its version and 
     * stores the changes to its who-when list.
     * 
     * @param target  the object to update.
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(
     *      com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target)
    throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic locking: the row is written with oldVer + 1 only where its stored version
        // still equals oldVer, e.g. a target at version 4 writes 5 and matches only a row still at
        // 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
        int col;
        int updateCount = 0;
        try {
            NotificationScheme myTarget = (NotificationScheme) target;
            stmt = getConnection().prepareStatement(
                    getStatement("UPDATE"));
            // Bind order is new version, name, description, then the WHERE values id and old
            // version.
            col = 0;
            stmt.setLong(++col, newVer);
            
            if (myTarget.getName() != null) {
                stmt.setString(++col, myTarget.getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            if (myTarget.getDescription() != null) {
                stmt.setString(++col, myTarget.getDescription());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            updateCount = stmt.executeUpdate();
            // Zero rows means the stored version no longer equals oldVer or the row is gone;
            // ConcurrentModificationException is unchecked, so it escapes the SQLException handler
            // unwrapped, the target keeps oldVer and the child lists are not touched.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The in-memory version advances only after the row update succeeded.
            target.setVer(newVer);
        
            // Child changes are stored after the version has been bumped both in the row and in
            // memory.
            PersistentList whoWhenList = myTarget.whoWhenList;
            if (whoWhenList != null) {
                storeWhoWhenArray(id, whoWhenList);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = 
                new PersistenceException("Error updating object in database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Builds a NotificationScheme from the next row of rs, or returns null if rs has no row; only
     * one row is read and rs is not closed here, as the caller owns it.
     */
    @Override
    public Persistent restore(ResultSet rs) 
    throws PersistenceException {
        NotificationScheme result = null;
        
        try {
            if ( rs.next() ) {
                // getLong returns 0 for an SQL NULL ID, which is then boxed.
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
    
                // Values are injected by field name through the class metadata, so the strings
                // "name" and "description" must match NotificationScheme's field names.
                ClassMetaData md = ClassMetaData.get(NotificationScheme.class);
                FieldMetaData fmd = null;
                
                result = new NotificationScheme(false);
                result.setId(id);
                result.setVer(ver);
                
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
    
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                // A Handle wrapping the partly built scheme supplies its id to the child query.
                NotificationSchemeWhoWhen[] whoWhenArray = 
                    restoreWhoWhenArrayForNotificationScheme(new Handle(result));
                // Each restored who-when is appended in query order and pointed back at this
                // scheme as its owner.
                for (int i = 0; i < whoWhenArray.length; i++) {
                    result.whoWhenList.add(whoWhenArray[i]);
                    whoWhenArray[i].setOwner(result);
                }
                // fixate runs after loading, just as the store methods call it after saving, so
                // the loaded entries form the list's settled state.
                result.whoWhenList.fixate();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = 
                new PersistenceException("Error restoring object from database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        return result;
    }
    
    /**
     * Looks up a scheme by name and hands the result set to restore; a null name returns null
     * without touching the database, no match also yields null, and if several rows match only the
     * first one read is used.
     */
    public Persistent restoreForName(String name)
    throws PersistenceException {
        Persistent result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: "
                    + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                // Closed only after restore, including its nested child queries, has finished with
                // rs.
                close(rs, stmt);
            }
        }
        
        return result;
    }
    
    
    /**
     * Removes the supplied object.
     * 
     * @param target  the target object for removal.
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(
     *      com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void delete(Persistent target)
    throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            // Children are removed before the scheme row: medium templates, then who-whens, then
            // the scheme itself.
            deleteDependents(new Handle(target));
            
            stmt = getConnection().prepareStatement(
                    getStatement("DELETE"));
            stmt.setLong(1, target.getId());
            
            int deleteCount = stmt.executeUpdate();
            // This PersistenceException is not an SQLException, so it bypasses the catch below and
            // is not logged, though finally still closes stmt; by this point the child rows are
            // already deleted.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record!");
            }
        }
        catch (SQLException e) {
            PersistenceException ex = 
                new PersistenceException("Error removing notification scheme: " + target.getId() 
                    + " object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Gets an array of active project names that use the specified notification scheme.
     * @param id
     * @return  Active project names
     */
    public String[] getActiveProjectNamesForNotificationScheme(Long id) 
    throws PersistenceException {
        // Collects PROJECT_NAME values in row order; no rows gives a zero-length array, not null.
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(GET_PROJECT_NAMES_FOR_NOTIFICATION_SCHEME));
                // id is unboxed here, so a null id throws NullPointerException, which the
                // SQLException handler does not catch.
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    resultList.add(rs.getString("PROJECT_NAME"));
                }
            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: "
                    + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    
    /**
     * Delete all the who-when arrays associated with a schemeHandle.
     * @param notificationSchemeHandle  a handle to a NotificationScheme
     * @throws PersistenceException
     */
    private void deleteDependents(Handle notificationSchemeHandle) 
    throws PersistenceException {
        // Only the handle's id is used; the cascade itself is in deleteWhoWhenArray.
        long id = notificationSchemeHandle.getId();
        
        deleteWhoWhenArray(id);
    }
    

    /**
     * Restores all the NotificationSchemeWhoWhen objects associated with the handle
     * @param notificationSchemeHandle  a handle to a NotificationScheme
     * @return  a NotificationSchemeWhoWhen[] of the objects that were saved
     * @throws PersistenceException
     */
    private NotificationSchemeWhoWhen[] restoreWhoWhenArrayForNotificationScheme(Handle notificationSchemeHandle) 
    throws PersistenceException {
        // Rows are read by column position: columns 1 and 2 are skipped, then class-name and id
        // pairs for who, cc, bcc and when occupy columns 3 to 10.
        NotificationSchemeWhoWhen[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int col;
        List list = new ArrayList();
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME));
            stmt.setLong(1, notificationSchemeHandle.getId());
            rs = stmt.executeQuery();
            
            while( rs.next() ) {
                col = 0;
                col++; // SCHEME_ID
                col++; // WHO_WHEN_SEQ
                
                // get the whoClass and un-persistent it
                String whoClass = rs.getString(++col);
                // getLong yields 0 for a NULL id, so the class name, not the id, decides whether a
                // handle is built; a null class leaves the handle null.
                Long whoId = rs.getLong(++col);
                Handle whoHandle = null;
                if (whoClass != null) {
                    whoHandle = new Handle(whoClass, whoId);
                }

                // get the whoCcClass and un-persistent it
                String whoCcClass = rs.getString(++col);
                Long whoCcId = rs.getLong(++col);
                Handle whoCcHandle = null;
                if (whoCcClass != null) {
                    whoCcHandle = new Handle(whoCcClass, whoCcId);
                }

                // get the whoBccClass and un-persistent it
                String whoBccClass = rs.getString(++col);
                Long whoBccId = rs.getLong(++col);
                Handle whoBccHandle = null;
                if (whoBccClass != null) {
                    whoBccHandle = new Handle(whoBccClass, whoBccId);
                }

                // get the whenClass and un-persistent it
                String whenClass = rs.getString(++col);
                Long whenId = rs.getLong(++col);
                Handle whenHandle = null;
                if (whenClass != null) {
                    whenHandle = new Handle(whenClass, whenId);
                }
                
                // create the whoWhen
    
                ClassMetaData md = ClassMetaData.get(NotificationSchemeWhoWhen.class);
                // The four handles are injected by field name into a fresh who-when, so these
                // names must match its fields.
                FieldMetaData fmd = null;
                
                NotificationSchemeWhoWhen whoWhen = new NotificationSchemeWhoWhen();
                
                fmd = md.getFieldMetaData("whoHandle");
                fmd.injectValue(whoWhen, whoHandle);
    
                fmd = md.getFieldMetaData("whoCcHandle");
                fmd.injectValue(whoWhen, whoCcHandle);
    
                fmd = md.getFieldMetaData("whoBccHandle");
                fmd.injectValue(whoWhen, whoBccHandle);
    
                fmd = md.getFieldMetaData("whenHandle");
                fmd.injectValue(whoWhen, whenHandle);
    
                // restore the mediumTemplates for the whoWhen
                
                NotificationSchemeWhoWhenMedium[] mediumTemplateArray = 
                    restoreMediumTemplateArrayForWhoWhen(
                            notificationSchemeHandle.getId(), list.size());
                // The media were fetched with list.size() as the who-when sequence, that is, the
                // count of rows already read: 0 for the first row, 1 for the second, and so on;
                // the WHO_WHEN_SEQ column is skipped, so this pairing holds when rows arrive
                // ordered by sequence starting at 0 without gaps.
                for (int j = 0; j < mediumTemplateArray.length; j++) {
                    whoWhen.mediumTemplateList.add(mediumTemplateArray[j]);
                    mediumTemplateArray[j].setOwner(whoWhen);
                }
                // The medium list is fixated before the who-when joins the result list, and adding
                // it advances list.size() for the next row.
                whoWhen.mediumTemplateList.fixate();
                
                // add the who-when to the list
                list.add(whoWhen);
            }
            // No rows yields a zero-length array.
            result = new NotificationSchemeWhoWhen[list.size()];
            list.toArray(result);
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unwrapped; any other exception, SQLException
            // included, is wrapped, logged and rethrown.
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex =
                new PersistenceException(
                    "Error restoring who-when for a build: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    
    /**
     * Persists the specified NotificationSchemeWhoWhen objects that are 
     * associated with the notificationSchemeId.
     * 
     * @param notificationSchemeId
     * @param whoWhenList
     * @throws PersistenceException
     */
    private void storeWhoWhenArray(long notificationSchemeId, 
            PersistentList whoWhenList) throws PersistenceException {
        // All three change arrays are taken before any write; inserts run first, then updates,
        // then deletes, each with its own prepared statement reused across entries.
        ListEntry[] newEntries = whoWhenList.getInsertedArray();
        ListEntry[] updatedEntries = whoWhenList.getUpdatedArray();
        ListEntry[] deletedEntries = whoWhenList.getDeletedArray();
        PreparedStatement stmt = null;
        int col, whoWhenSeq;
        NotificationSchemeWhoWhen whoWhen;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(INSERT_WHO_WHEN));
            
            for ( int i = 0; i < newEntries.length; i++ ) {
                whoWhen = (NotificationSchemeWhoWhen)newEntries[i].getTarget();
                // The entry's list index becomes WHO_WHEN_SEQ, the key that links this who-when
                // row to its medium rows.
                whoWhenSeq = newEntries[i].getIndex();
                
                // insert the who when
                
                storeMediumTemplateArray(
                        notificationSchemeId, whoWhenSeq, whoWhen.mediumTemplateList);

                // The media were stored just above, ahead of this row; ten parameters follow:
                // scheme id, sequence, then class name and id for who, cc, bcc and when.
                col = 0;
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);
                // who and when must be set, since only cc and bcc are checked for null.
                stmt.setString(++col, whoWhen.getWhoGenerator().getClass().getName());
                stmt.setLong(++col, whoWhen.getWhoGenerator().getId());
                
                // A missing cc still fills both of its slots with typed NULLs, so later parameters
                // keep their positions; bcc does the same.
                if (whoWhen.getWhoCcGenerator() == null) {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.BIGINT);
                }
                else {
                    stmt.setString(++col, whoWhen.getWhoCcGenerator().getClass().getName());
                    stmt.setLong(++col, whoWhen.getWhoCcGenerator().getId());
                }
                
                if (whoWhen.getWhoBccGenerator() == null) {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.BIGINT);
                }
                else {
                    stmt.setString(++col, whoWhen.getWhoBccGenerator().getClass().getName());
                    stmt.setLong(++col, whoWhen.getWhoBccGenerator().getId());
                }
                
                stmt.setString(++col, whoWhen.getWhenSelector().getClass().getName());
                stmt.setLong(++col, whoWhen.getWhenSelector().getId());

                stmt.executeUpdate();
            }
            // Each statement is closed before the next is prepared, and finally closes whichever
            // one is current.
            close(stmt);
            
            stmt = getConnection().prepareStatement(
                    getStatement(UPDATE_WHO_WHEN));
                
            for ( int i = 0; i < updatedEntries.length; i++ ) {
                whoWhen = (NotificationSchemeWhoWhen)updatedEntries[i].getTarget();
                whoWhenSeq = updatedEntries[i].getIndex();
                
                // update the who when
                
                storeMediumTemplateArray(notificationSchemeId, whoWhenSeq, whoWhen.mediumTemplateList);
                
                // Same eight value parameters as the insert, followed by scheme id and sequence
                // for the WHERE clause.
                col = 0;
                stmt.setString(++col, whoWhen.getWhoGenerator().getClass().getName());
                stmt.setLong(++col, whoWhen.getWhoGenerator().getId());

                if (whoWhen.getWhoCcGenerator() == null) {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.BIGINT);
                }
                else {
                    stmt.setString(++col, whoWhen.getWhoCcGenerator().getClass().getName());
                    stmt.setLong(++col, whoWhen.getWhoCcGenerator().getId());
                }
                
                if (whoWhen.getWhoBccGenerator() == null) {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.BIGINT);
                }
                else {
                    stmt.setString(++col, whoWhen.getWhoBccGenerator().getClass().getName());
                    stmt.setLong(++col, whoWhen.getWhoBccGenerator().getId());
                }
                
                stmt.setString(++col, whoWhen.getWhenSelector().getClass().getName());
                stmt.setLong(++col, whoWhen.getWhenSelector().getId());
                
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);

                stmt.executeUpdate();
            }
            close(stmt);

            stmt = getConnection().prepareStatement(
                    getStatement(DELETE_WHO_WHEN));
                
            for ( int i = 0; i < deletedEntries.length; i++ ) {
                // Deleted entries need only their index: the medium rows for that sequence go
                // first, then the who-when row.
                whoWhenSeq = deletedEntries[i].getIndex();

                // delete the mediumTemplate
                
                deleteMediumTemplateArray(notificationSchemeId, whoWhenSeq);

                // delete the who when
                
                col = 0;
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, deletedEntries[i].getIndex());

                stmt.executeUpdate();
            }
        }
        catch (SQLException e) {
            // Wrapped without logging; an exception skips fixate below, so the list still reports
            // its changes.
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }

        // Reached only when every insert, update and delete succeeded.
        whoWhenList.fixate();
    }
    
    
    /**
     * Deletes the who-when list for the specified notification scheme.
     * 
     * @param notificationSchemeId
     * @throws PersistenceException
     */
    private void deleteWhoWhenArray(long notificationSchemeId) 
    throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            // delete the mediumTemplate
            
            deleteAllMediumTemplateArrayForScheme(notificationSchemeId);
            
            // delete the who when
            
            stmt = getConnection().prepareStatement(
                getStatement(DELETE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME));
            // Media for the whole scheme were deleted just above; this removes every who-when row
            // of the scheme in one statement.
            stmt.setLong(1, notificationSchemeId);
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error deleting object", e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Restores the array of NotificationSchemeWhoWhenMedium objects that are 
     * associated with the notificationSchemeId and whoWhenSeq number, and returns
     * them in an array.
     * 
     * @param notificationSchemeId
     * @param whoWhenSeq
     * @return  the restored array of NotificationSchemeWhoWhenMedium objects 
     *          that are associated with the notificationSchemeId and whoWhenSeq number
     * @throws PersistenceException
     */
    private NotificationSchemeWhoWhenMedium[] restoreMediumTemplateArrayForWhoWhen(
            long notificationSchemeId, int whoWhenSeq) 
    throws PersistenceException {
        NotificationSchemeWhoWhenMedium[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List list = new ArrayList();
        int col;

        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN));
            stmt.setLong(1, notificationSchemeId);
            stmt.setInt(2, whoWhenSeq);
            rs = stmt.executeQuery();
            
            while( rs.next() ) {
                // Columns 1 to 3 are the key and are skipped; the medium name is column 4 and the
                // template id column 5.
                col = 0;
                col++; // SCHEME_ID
                col++; // WHO_WHEN_SEQ
                col++; // MEDIUM_TEMPLATE_SEQ
                
                // get the MediumEnum and un-persistent it
                String mediumName = rs.getString(++col);
                NotificationMediumEnum mediumEnum = null;
                if (mediumName != null) {
                    // A null medium name leaves mediumEnum null; otherwise getEnum maps the stored
                    // name, the same string storeMediumTemplateArray writes from getName().
                    mediumEnum = NotificationMediumEnum.getEnum(mediumName);
                }
                
                // get the templateHandle and un-persistent it
                Long templateId = rs.getLong(++col);
                // The handle is built first and dropped if the template id was SQL NULL, since
                // getLong already returned 0; wasNull must follow that getLong directly.
                Handle templateHandle = new Handle(Template.class, templateId);
                if (rs.wasNull()) {
                    templateHandle = null;
                }
                
                
                
                // create the mediumTemplate
    
                ClassMetaData md = ClassMetaData.get(NotificationSchemeWhoWhenMedium.class);
                FieldMetaData fmd = null;
                
                NotificationSchemeWhoWhenMedium mediumTemplate = new NotificationSchemeWhoWhenMedium();
                
                fmd = md.getFieldMetaData("mediumEnum");
                fmd.injectValue(mediumTemplate, mediumEnum);
    
                fmd = md.getFieldMetaData("templateHandle");
                fmd.injectValue(mediumTemplate, templateHandle);
    
                list.add(mediumTemplate);
            }
            result = new NotificationSchemeWhoWhenMedium[list.size()];
            list.toArray(result);
        }
        catch (Exception e) {
            // Any exception, runtime ones included, is wrapped, logged and rethrown.
            PersistenceException ex =
                new PersistenceException(
                        "Error restoring who-when for a build: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }

    
    /**
     * Persists the array of NotificationSchemeWhoWhenMedium objects that are 
     * associated with the notificationSchemeId and whoWhenSeq number.
     * 
     * @param notificationSchemeId
     * @param whoWhenSeq
     * @param mediumTemplateList
     * @throws PersistenceException
     */
    private void storeMediumTemplateArray(long notificationSchemeId,
            int whoWhenSeq, PersistentList mediumTemplateList) 
    throws PersistenceException {
        // Same three-pass pattern as storeWhoWhenArray, keyed by scheme id, the who-when sequence
        // and the medium's own list index as its sequence.
        ListEntry[] newEntries = mediumTemplateList.getInsertedArray();
        ListEntry[] updatedEntries = mediumTemplateList.getUpdatedArray();
        ListEntry[] deletedEntries = mediumTemplateList.getDeletedArray();
        PreparedStatement stmt = null;
        NotificationSchemeWhoWhenMedium mediumTemplate;
        int col; 
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(INSERT_MEDIUM_TEMPLATE));
            
            for ( int i = 0; i < newEntries.length; i++ ) {
                col = 0;
                mediumTemplate = (NotificationSchemeWhoWhenMedium)newEntries[i].getTarget();
                
                // insert the mediumTemplate
                
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);
                stmt.setInt(++col, newEntries[i].getIndex());

                // Medium and template must both be set, since getName and getId are called on them
                // without null checks.
                stmt.setString(++col, mediumTemplate.getMediumEnum().getName());
                stmt.setLong(++col, mediumTemplate.getTemplate().getId());
                
                stmt.executeUpdate();
            }
            close(stmt);
            
            stmt = getConnection().prepareStatement(
                    getStatement(UPDATE_MEDIUM_TEMPLATE));
                
            // Bind order is medium name and template id, then scheme id, who-when sequence and
            // medium sequence for the WHERE clause.
            for ( int i = 0; i < updatedEntries.length; i++ ) {
                col = 0;
                mediumTemplate = (NotificationSchemeWhoWhenMedium)updatedEntries[i].getTarget();
                
                // update the mediumTemplate
                
                stmt.setString(++col, mediumTemplate.getMediumEnum().getName());
                
                stmt.setLong(++col, mediumTemplate.getTemplate().getId());

                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);
                stmt.setInt(++col, updatedEntries[i].getIndex());

                stmt.executeUpdate();
            }
            close(stmt);

            stmt = getConnection().prepareStatement(
                    getStatement(DELETE_MEDIUM_TEMPLATE));
                
            for ( int i = 0; i < deletedEntries.length; i++ ) {
                col = 0;
                
                // delete the mediumTemplate
                
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);
                // Deletes address the row by its stored index alone; no medium data is needed.
                stmt.setInt(++col, deletedEntries[i].getIndex());
                
                stmt.executeUpdate();
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException(
                        "Error storing object in database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
        
        // Fixated only after all three passes succeed; the enclosing who-when list is fixated
        // separately by storeWhoWhenArray.
        mediumTemplateList.fixate();
    }
    
    
    /**
     * Deletes the array of NotificationSchemeWhoWhenMediums associated with the 
     * notificationSchemeId and whoWhenSeq.
     * 
     * @param notificationSchemeId
     * @param whoWhenSeq
     * @throws PersistenceException
     */
    private void deleteMediumTemplateArray(long notificationSchemeId, 
            int whoWhenSeq) throws PersistenceException {
        
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(
                getStatement(DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN));
            // Removes every medium row of one who-when; storeWhoWhenArray calls it before deleting
            // that who-when row.
            stmt.setLong(1, notificationSchemeId);
            stmt.setInt(2, whoWhenSeq);
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error deleting object: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Deletes all NotificationSchemeWhoWhenMediums associated with the notificationSchemeId.
     * 
     * @param notificationSchemeId
     * @throws PersistenceException
     */
    private void deleteAllMediumTemplateArrayForScheme(long notificationSchemeId) 
    throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(
                getStatement(DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_SCHEME));
            // Covers all who-whens of the scheme at once, so deleteWhoWhenArray can then drop the
            // who-when rows.
            stmt.setLong(1, notificationSchemeId);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Catches any exception, not only SQLException, and wraps it.
            PersistenceException ex = new PersistenceException(
                "Error deleting object: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
}
