/*
 * Stores and loads UserProfile objects through JDBC on top of DaoSql. Each profile is one main
 * row: scalar fields go in their own columns and the marshalled object goes in the DATA column.
 * Two child lists, repository names and communication info, each live in their own table keyed by
 * profile id plus a sequence number. restore reads one main row, overlays the column values on the
 * unmarshalled object, then loads and fixates both child lists. insert and update write the main
 * row first and then replay each list's inserted, updated and deleted entries; delete clears both
 * child tables before the main row.
 */
package com.torrotix.anthill3.domain.userprofile;

import com.torrotix.anthill3.domain.notification.NotificationMediumEnum;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;

import java.io.InputStream;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class UserProfileDaoSql
extends DaoSql<UserProfile> {
    /**
     * Every failure path logs the wrapped PersistenceException here before rethrowing it.
     */
    static private final Logger log =
        Logger.getLogger(UserProfileDaoSql.class);
    
    /**
     * Each constant is a statement key whose value matches its name; it is passed to getStatement
     * to get the SQL text, so the SQL itself is not written in this class.
     */
    private static final String RESTORE_FOR_USER = "RESTORE_FOR_USER";
    private static final String RESTORE_FOR_REPO_ALIAS = "RESTORE_FOR_REPO_ALIAS";
    
    private static final String RESTORE_USER_REPO_NAME_FOR_USER_PROFILE = 
        "RESTORE_USER_REPO_NAME_FOR_USER_PROFILE";
    
    private static final String INSERT_USER_REPO_NAME = 
        "INSERT_USER_REPO_NAME";
    
    private static final String UPDATE_USER_REPO_NAME = 
        "UPDATE_USER_REPO_NAME";
    
    private static final String DELETE_USER_REPO_NAME = 
        "DELETE_USER_REPO_NAME";
    
    private static final String DELETE_USER_REPO_NAME_ARRAY_FOR_USER_PROFILE = 
        "DELETE_USER_REPO_NAME_ARRAY_FOR_USER_PROFILE";

    private static final String RESTORE_USER_COMMUNICATION_INFO_FOR_USER_PROFILE = 
        "RESTORE_USER_COMMUNICATION_INFO_FOR_USER_PROFILE";
    
    private static final String INSERT_USER_COMMUNICATION_INFO = 
        "INSERT_USER_COMMUNICATION_INFO";
    
    private static final String UPDATE_USER_COMMUNICATION_INFO = 
        "UPDATE_USER_COMMUNICATION_INFO";
    
    private static final String DELETE_USER_COMMUNICATION_INFO = 
        "DELETE_USER_COMMUNICATION_INFO";
    
    private static final String DELETE_USER_COMMUNICATION_INFO_ARRAY_FOR_USER_PROFILE = 
        "DELETE_USER_COMMUNICATION_INFO_ARRAY_FOR_USER_PROFILE";

    

    /**
     * Null is rejected up front instead of being bound as a query parameter; the id is passed as
     * the single argument of the RESTORE_FOR_USER query.
     */
    public UserProfile restoreForUser (Long userId) throws PersistenceException {
        if (userId == null) {
            throw new IllegalArgumentException("The parameter userId must be non-null.");
        }
    
        return super.restoreSingleForQuery(RESTORE_FOR_USER, userId);
    }
    
    /**
     * Consumes at most one row of rs per call and returns null once rs is exhausted, which is the
     * signal restoreAllForRepositoryAlias uses to stop looping. Column values are applied after
     * unmarshalling, so they override whatever the DATA content held for the same fields.
     */
    public UserProfile restore(ResultSet rs) throws PersistenceException {
        if (rs == null) {
            throw new IllegalArgumentException("The parameter rs must be non-null.");
        }
        
        UserProfile result = null;
        
        try {
            if (rs.next()) {
                // get the field values from the resultSet
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                
                // The USER_ID column becomes a Handle to a User rather than a loaded User object.
                Handle userHandle = DaoSql.DaoSqlHelper.readHandle(rs, User.class, "USER_ID");
                
                String firstName = rs.getString( "FIRST_NAME" );
                String lastName = rs.getString( "LAST_NAME" );
                
                String timeZone = rs.getString( "TIME_ZONE" );
                String shortDateFormat = rs.getString("SHORT_DATE_FORMAT");
                Boolean use24HourTime = DaoSqlHelper.readBoolean(rs, "USE_24_HOUR_TIME");
                
                Reader dr = rs.getCharacterStream("DATA");
                // If the marshaller yields no object, a fresh UserProfile(false) takes its place,
                // so every row produces a non-null profile.
                result = getMarshaller(UserProfile.class).loadFrom(dr);
                if (result == null) {
                    result = new UserProfile(false);
                }
                
                // Id must be set before the child loaders run: new Handle(result) below carries
                // this id, and restoreUserRepoNameForUserProfile rejects a handle whose id is
                // null.
                result.setId(id);
                result.setVer(version);
                
                // scalar fields
                result.userHandle = userHandle;
                
                result.firstName = firstName;
                result.lastName = lastName;

                // A null TIME_ZONE column leaves the field as unmarshalled. Per the JDK, an
                // unrecognised ID string becomes GMT, not an error.
                if ( timeZone != null ) {
                    result.timeZone = TimeZone.getTimeZone( timeZone );
                }
                
                result.shortDateFormat = shortDateFormat;
                result.use24HourTime = use24HourTime;
                
                
                // Each restored name is added in the order the query returns rows and is given
                // this profile as owner. Its list position later becomes the SEQ value that the
                // store methods bind.
                UserRepoName[] userRepoNames = restoreUserRepoNameForUserProfile(new Handle(result));
                
                for (UserRepoName userRepoName : userRepoNames) {
                    result.userRepoNames.add(userRepoName);
                    userRepoName.setOwner(result);
                }
                // Fixated after loading, the same step the store methods take after writing their
                // changes. The next store then reads its inserted, updated and deleted arrays from
                // this point.
                result.userRepoNames.fixate();
                
                
                // Only the profile's id is used by the loader, so id must already be set here too.
                UserCommunicationInfo[] userCommInfoArray = restoreUserCommunicationInfo(result);
                for (UserCommunicationInfo element : userCommInfoArray) {
                    result.userCommunicationInfoList.add(element);
                    
                    element.setOwner(result);
                }
                result.userCommunicationInfoList.fixate();
            }
        }
        catch (MarshallingException e) {
            PersistenceException ex = new PersistenceException("Error restoring User Profile from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring User Profile from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return result;
    }
    
    /**
     * Writes the id and version exactly as the object holds them; unlike update, it does not
     * advance the version. Child rows are written only after the main row succeeds, and each is
     * keyed by the same profile id.
     */
    public void insert(UserProfile target) 
    throws PersistenceException {
        UserProfile userProfile = target;
        PreparedStatement  pstmt= null;
        try { 
            pstmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            // Placeholders are numbered by incrementing col before each bind, giving 1 through 9
            // in the order id, version, user id, first name, last name, time zone, date format,
            // 24-hour flag, DATA. A new column must be bound at the matching position in the
            // INSERT text.
            int col = 0;
            col++;
            pstmt.setLong(col, userProfile.getId());

            col++;
            pstmt.setLong(col, userProfile.getVer());
            
            col++;
            pstmt.setLong(col, userProfile.getUser().getId());
            
            col++;
            pstmt.setString(col, userProfile.getFirstName());
            
            col++;
            pstmt.setString(col, userProfile.getLastName());
            
            col++;
            // The zone is stored by its ID string, or SQL NULL when unset, which restore turns
            // back into a TimeZone.
            pstmt.setString( col,
                userProfile.getTimeZone() == null ?
                null : userProfile.getTimeZone().getID() );
            
            col++;
            pstmt.setString(col, userProfile.shortDateFormat);

            col++;
            DaoSqlHelper.setBoolean(pstmt, col, userProfile.use24HourTime);
            
            // input stream the xml
            InputStream inStream = getMarshaller(UserProfile.class).getStream(userProfile);
            col++;
            // The marshalled stream is bound as ASCII with its length taken from available().
            // restore reads the same column back through getCharacterStream.
            pstmt.setAsciiStream(col, inStream, inStream.available());
     
            pstmt.executeUpdate();
            
            storeUserRepoNameArray(userProfile.getId(), userProfile.userRepoNames);
            storeUserCommunicationInfoArray(userProfile.getId(), userProfile.userCommunicationInfoList);
        }
        catch (RuntimeException e) {
            // RuntimeExceptions are rethrown untouched so only checked exceptions reach the
            // wrapping catch below. That includes ones thrown by the two child-list stores.
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error storing User Profile in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // The main statement is closed on every path. The child stores close their own
            // statements.
            close(pstmt);
        }
    }
    
    /**
     * Optimistic locking: the row is written with version old+1 only where ID and VERSION still
     * equal the object's values. For example, an object at version 4 sets VERSION to 5 where
     * VERSION is 4. If another writer already moved the row to 5, no row matches and
     * ConcurrentModificationException is thrown, leaving the object at 4.
     */
    public void update(UserProfile target) 
    throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        
        if (!(target instanceof UserProfile)) {
            throw new IllegalArgumentException("The parameter target must be of type UserProfile.");
        }
        
        UserProfile userProfile = target;
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        
        PreparedStatement stmt = null;
        
        try {            
            // Placeholder order is the eight SET values first (new version, user id, names, zone,
            // date format, flag, DATA), then ID and old version for the WHERE clause.
            String sql = getStatement("UPDATE");
            stmt = getConnection().prepareStatement(sql);
            
            int col = 0;
            col++;
            stmt.setLong(col, newVer);
            
            col++;
            stmt.setLong(col, userProfile.getUser().getId());
            
            col++;
            stmt.setString(col, userProfile.getFirstName());
            
            col++;
            stmt.setString(col, userProfile.getLastName());

            col++;
            stmt.setString( col,
                userProfile.getTimeZone() == null ?
                null : userProfile.getTimeZone().getID() );
            
            col++;
            stmt.setString(col, userProfile.shortDateFormat);
            
            col++;
            DaoSqlHelper.setBoolean(stmt, col, userProfile.use24HourTime);

            // input stream the xml
            InputStream inStream = getMarshaller(UserProfile.class).getStream(userProfile);
            col++;
            stmt.setAsciiStream(col, inStream, inStream.available());
            
            col++;
            stmt.setLong(col, userProfile.getId());
            
            col++;
            stmt.setLong(col, oldVer);

            int updateCount = stmt.executeUpdate();
            // Zero rows also results when the row was deleted, not only when its version moved on.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The in-memory version advances only after the row update succeeded, so it keeps
            // matching the stored VERSION for the next update.
            userProfile.setVer(newVer);
            
            storeUserRepoNameArray(userProfile.getId(), userProfile.userRepoNames);
            storeUserCommunicationInfoArray(userProfile.getId(), userProfile.userCommunicationInfoList);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error updating UserProfile in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Child rows for the profile id are removed first with bulk deletes that ignore the lists'
     * pending changes; the main row is then removed by the inherited delete.
     */
    public void delete(UserProfile target) 
    throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        
        if (!(target instanceof UserProfile)) {
            throw new IllegalArgumentException("The parameter target must be of type UserProfile.");
        }
        
        UserProfile userProfile = target;
        
        deleteUserRepoNameArray(userProfile.getId());
        
        deleteUserCommunicationInfoArray(userProfile.getId());
        
        super.delete(target);
    }
    
    /**
     * Binds the repository id and alias, then calls restore until it returns null. Each call
     * consumes one row and runs the child-list queries for it. No matching rows gives an empty
     * array, not null.
     */
    public UserProfile[] restoreAllForRepositoryAlias(Long repoId, String alias) 
    throws PersistenceException {
        if (repoId == null) {
            throw new IllegalArgumentException("Repository ID must not be null.");
        }

        if (alias == null) {
            throw new IllegalArgumentException("User Repository Alias must not be null.");
        }

        List result = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_REPO_ALIAS));
            stmt.setLong(1, repoId);
            stmt.setString(2, alias);

            rs = stmt.executeQuery();

            UserProfile target = null;
            
            while ((target = restore(rs)) != null) {
                result.add(target);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = 
            	new PersistenceException("Error retreiving User Profiles from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            
            throw ex;
        }
        finally {
            close(stmt);
        }

        return (UserProfile[])result.toArray(new UserProfile[0]);
    }
    
    /**
     * Returns one UserRepoName per row for the profile id, in the row order of the query. Only
     * REPO, as a Repository handle, and NAME are kept, and owners are set by the caller.
     */
    @SuppressWarnings("unchecked")
    private UserRepoName[] restoreUserRepoNameForUserProfile(Handle userProfileHandle) 
    throws PersistenceException {
        if (userProfileHandle == null) {
            throw new IllegalArgumentException("The parameter userProfileHandle must be non-null.");
        }
        if (userProfileHandle.getId() == null) {
            throw new IllegalArgumentException("The parameter userProfileHandle must have a non-null id.");
        }
        
        UserRepoName[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List list = new ArrayList();
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_USER_REPO_NAME_FOR_USER_PROFILE));
            stmt.setLong(1, userProfileHandle.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                rs.getLong("USER_PROFILE");
                rs.getInt("SEQ");
                Handle repoHandle = 
                    DaoSql.DaoSqlHelper.readHandle(rs, Repository.class, "REPO");
                String repoUserName = rs.getString("NAME");
                
                UserRepoName userRepoName = new UserRepoName();
                userRepoName.repoHandle = repoHandle;
                userRepoName.name = repoUserName;
                
                list.add(userRepoName);
            }
            // A profile with no rows yields a zero-length array, so callers can loop without a
            // null check.
            result = new UserRepoName[list.size()];
            list.toArray(result);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring who-when for a build!: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Replays the list's pending changes in three passes: inserts, then updates, then deletes.
     * Each pass uses its own prepared statement, and each row is addressed by profile id and the
     * entry's list index as SEQ. For example, a new entry at index 2 writes (id, 2, repo id,
     * name), and a later change to it updates the row where id and SEQ=2.
     */
    @SuppressWarnings("unchecked")
    private void storeUserRepoNameArray(long userProfileId, PersistentList<UserRepoName> userRepoNameList) throws PersistenceException {
        
        ListEntry[] newEntries = userRepoNameList.getInsertedArray();
        ListEntry[] updatedEntries = userRepoNameList.getUpdatedArray();
        ListEntry[] deletedEntries = userRepoNameList.getDeletedArray();
        
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_USER_REPO_NAME));

            for (int k=0; k<newEntries.length; k++) {
                UserRepoName whoWhen = (UserRepoName)newEntries[k].getTarget();
                int seq = newEntries[k].getIndex();

                int col = 0;
                
                col++;
                stmt.setLong(col, userProfileId);
                
                col++;
                stmt.setInt(col, seq);
                
                col++;
                // The repository is stored by id only, so each entry's repository must be set
                // before storing.
                stmt.setLong(col, whoWhen.getRepository().getId());

                col++;
                stmt.setString(col, whoWhen.getName());
                
                stmt.executeUpdate();
            }
            
            // The previous pass's statement is closed before the next is prepared, so only one
            // statement stays open at a time. The finally block closes whichever one is current.
            close(null, stmt);
            stmt = getConnection().prepareStatement(getStatement(UPDATE_USER_REPO_NAME));

            for (int k=0; k<updatedEntries.length; k++) {
                UserRepoName urn = (UserRepoName)updatedEntries[k].getTarget();
                int seq = updatedEntries[k].getIndex();
                
                int col = 0;
                
                col++;
                // Update placeholders put the new REPO and NAME values first, then profile id and
                // SEQ to select the row.
                stmt.setLong(col, urn.getRepository().getId());
                
                col++;
                stmt.setString(col, urn.getName());

                col++;
                stmt.setLong(col, userProfileId);
                
                col++;
                stmt.setInt(col, seq);
                
                stmt.executeUpdate();
            }

            close(null, stmt);
            stmt = getConnection().prepareStatement(getStatement(DELETE_USER_REPO_NAME));
            
            // Deletes need only profile id and SEQ; the removed entry's target is not read.
            for (int k=0; k<deletedEntries.length; k++) {
                int seq = deletedEntries[k].getIndex();
                
                int col = 0;
                
                col++;
                stmt.setLong(col, userProfileId);
                
                col++;
                stmt.setInt(col, seq);
                
                stmt.executeUpdate();
            }
            
            // Reached only when all three passes succeed. On an SQLException the list keeps its
            // pending changes, and the exception is wrapped.
            userRepoNameList.fixate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            
            throw ex;
        }
        finally {
            close(null, stmt);
        }
    }
    
    /**
     * Removes every repository-name row for the profile in one statement, whatever the list's
     * state. delete relies on this before removing the main row.
     */
    private void deleteUserRepoNameArray(long userProfileId) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_USER_REPO_NAME_ARRAY_FOR_USER_PROFILE));
            stmt.setLong(1, userProfileId);
            
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error deleting object: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            
            throw ex;
        }
        finally {
            close(null, stmt);
        }   
    }

    /**
     * Mirrors the repository-name loader for communication info. USER_ID is kept as a string, and
     * a null MEDIUM_NAME leaves the medium null instead of being passed to
     * NotificationMediumEnum.getEnum.
     */
    @SuppressWarnings("unchecked")
    private UserCommunicationInfo[] restoreUserCommunicationInfo(UserProfile userProfile) throws PersistenceException {
        UserCommunicationInfo[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List list = new ArrayList();
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_USER_COMMUNICATION_INFO_FOR_USER_PROFILE));
            stmt.setLong(1, userProfile.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                rs.getLong("USER_PROFILE");
                rs.getInt("SEQ");
                String userId = rs.getString("USER_ID");
                
                String mediumName = rs.getString("MEDIUM_NAME");
                NotificationMediumEnum mediumEnum = null;
                if(mediumName != null)
                    mediumEnum = NotificationMediumEnum.getEnum(mediumName);
                
                UserCommunicationInfo communicationInfo = new UserCommunicationInfo();
                communicationInfo.userId = userId;
                communicationInfo.mediumEnum = mediumEnum;
                
                list.add(communicationInfo);
            }
            result = new UserCommunicationInfo[list.size()];
            list.toArray(result);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring who-when for a build!: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }
    
    
    /**
     * Same three-pass scheme as storeUserRepoNameArray, addressed by profile id and list index as
     * SEQ. The medium is written by its getName value, which restore maps back through
     * NotificationMediumEnum.getEnum.
     */
    @SuppressWarnings("unchecked")
    private void storeUserCommunicationInfoArray(long userProfileId, PersistentList<UserCommunicationInfo> userCommInfoList) throws PersistenceException {
        
        ListEntry[] newEntries = userCommInfoList.getInsertedArray();
        ListEntry[] updatedEntries = userCommInfoList.getUpdatedArray();
        ListEntry[] deletedEntries = userCommInfoList.getDeletedArray();
        
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_USER_COMMUNICATION_INFO));
            
            for (int k=0; k<newEntries.length; k++) {
                UserCommunicationInfo info = (UserCommunicationInfo)newEntries[k].getTarget();
                int seq = newEntries[k].getIndex();
                
                int col = 0;
                
                col++;
                stmt.setLong(col, userProfileId);
                
                col++;
                stmt.setInt(col, seq);
                
                col++;
                stmt.setString(col, info.getUserId());
                
                col++;
                stmt.setString(col, info.getNotificationMediumEnum().getName());
                
                stmt.executeUpdate();
            }
            
            close(null, stmt);
            stmt = getConnection().prepareStatement(getStatement(UPDATE_USER_COMMUNICATION_INFO));
            
            for (int k=0; k<updatedEntries.length; k++) {
                UserCommunicationInfo info = (UserCommunicationInfo)updatedEntries[k].getTarget();
                int seq = updatedEntries[k].getIndex();
                
                int col = 0;
                
                col++;
                // Update placeholders put the user id and medium name first, then profile id and
                // SEQ for the WHERE clause.
                stmt.setString(col, info.getUserId());
                
                col++;
                stmt.setString(col, info.getNotificationMediumEnum().getName());

                col++;
                stmt.setLong(col, userProfileId);
                
                col++;
                stmt.setInt(col, seq);
                
                stmt.executeUpdate();
            }
            
            close(null, stmt);
            stmt = getConnection().prepareStatement(getStatement(DELETE_USER_COMMUNICATION_INFO));
            
            for (int k=0; k<deletedEntries.length; k++) {
                int seq = deletedEntries[k].getIndex();
                
                int col = 0;
                
                col++;
                stmt.setLong(col, userProfileId);
                
                col++;
                stmt.setInt(col, seq);
                
                stmt.executeUpdate();
            }
            
            // Fixated only after inserts, updates and deletes all succeed, matching the
            // repository-name store.
            userCommInfoList.fixate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            
            throw ex;
        }
        finally {
            close(null, stmt);
        }
    }
    
    /**
     * Bulk-removes all communication-info rows for the profile id, regardless of the list's
     * pending changes; called from delete before the main row goes.
     */
    private void deleteUserCommunicationInfoArray(long userProfileId) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            String statement = getStatement(DELETE_USER_COMMUNICATION_INFO_ARRAY_FOR_USER_PROFILE);
            stmt = getConnection().prepareStatement(statement);
            stmt.setLong(1, userProfileId);
            
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error deleting object: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            
            throw ex;
        }
        finally {
            close(null, stmt);
        }   
    }

}
