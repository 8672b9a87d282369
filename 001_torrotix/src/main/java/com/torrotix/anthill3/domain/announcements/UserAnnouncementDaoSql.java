/*
 * Persists links between a user and an announcement as rows holding id, version, announcement id,
 * a seen flag stored as 1 or 0, and user id. Insert and update bind those values in a fixed
 * placeholder order; update adds the id and old version after them and raises the object's version
 * only once a row changed. Restore reads one row per call and rebuilds the linked Announcement and
 * User through AnnouncementFactory and UserFactory, so each loaded row makes two further restore
 * calls. restoreAllForUser runs a per-user query and drains it through restore until that returns
 * null.
 */
package com.torrotix.anthill3.domain.announcements;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 *  UserAnnouncementDaoSql
 */
@SuppressWarnings({"deprecation", "synthetic-access"})
public class UserAnnouncementDaoSql extends DaoSql {
    
    // Statement key for the query listing one user's announcement links.
    static final String RESTORE_ALL_FOR_USER = "RESTORE_ALL_FOR_USER";

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(Persistent)
     */
    public void insert(Persistent target) throws PersistenceException {
        // A target of another type throws ClassCastException here, before the try, so it is not
        // wrapped in PersistenceException.
        UserAnnouncement userAnnouncement = (UserAnnouncement) target;
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT));
            int col = 0;
            stmt.setLong(++col, userAnnouncement.getId());
            stmt.setLong(++col, userAnnouncement.getVer());
            
            // The seen flag is written as 1 or 0; restore reads any value above 0 as true.
            int seen = 0; 
            if (userAnnouncement.isSeen()) {
                seen = 1;
            }
            // Bind order is id, version, announcement id, seen, user id, so the INSERT text must
            // list its columns that way.
            stmt.setLong(++col, userAnnouncement.getAnnouncement().getId()); 
            stmt.setInt(++col, seen); 
            stmt.setLong(++col, userAnnouncement.getUser().getId());

            stmt.executeUpdate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(Persistent)
     */
    public void update(Persistent target) throws PersistenceException {
        UserAnnouncement userAnnouncement = (UserAnnouncement) target;
        long oldVer = target.getVer();
        // For version 2 the SET part writes 3 and the WHERE part matches 2.
        long newVer = oldVer + 1;
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(UPDATE));
            int col = 0;
            stmt.setLong(++col, newVer);

            int seen = 0; 
            if (userAnnouncement.isSeen()) {
                seen = 1;
            }
            stmt.setLong(++col, userAnnouncement.getAnnouncement().getId());
            stmt.setInt(++col, seen);
            stmt.setLong(++col, userAnnouncement.getUser().getId());
            
            // The id and old version come after the three SET values as the last two placeholders.
            stmt.setLong(++col, userAnnouncement.getId()); 
            stmt.setLong(++col, oldVer);
            int updateCount = stmt.executeUpdate();
            // No changed row throws ConcurrentModificationException, and the object's version
            // stays as it was.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            target.setVer(newVer);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(Long)
     */
    public Persistent restore(Long id) throws PersistenceException{
        return super.restore(id);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(ResultSet)
     */
    public Persistent restore(ResultSet rs) throws PersistenceException {
        UserAnnouncement userAnnouncement = null;

        try {

            if (rs.next()) {
                Long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                // Each row triggers factory restores for its announcement and its user while the
                // cursor still sits on that row.
                Announcement announcement = AnnouncementFactory.getInstance().restore(rs.getLong("ANNOUNCEMENT_ID")); 
                // Any SEEN value above 0 counts as seen, matching the 1 or 0 written by insert and
                // update.
                boolean seen = rs.getInt("SEEN") > 0 ? true : false; 
                User user = UserFactory.getInstance().restore(rs.getLong("USER_ID")); 

                userAnnouncement = new UserAnnouncement();
                userAnnouncement.setId(id);
                userAnnouncement.setVer(version);
                userAnnouncement.setAnnouncement(announcement);
                userAnnouncement.setSeen(seen);
                userAnnouncement.setUser(user);
                // Clearing the new and dirty flags marks the rebuilt object as matching its row.
                userAnnouncement.setNew(false);
                userAnnouncement.setDirty(false);
            }

        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return userAnnouncement;
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(Persistent)
     */
    public void delete(Persistent target) throws PersistenceException {
        UserAnnouncement userAnnouncement = (UserAnnouncement) target;
        PreparedStatement stmt = null;

        try {    
            // Delete the user announcement
            stmt = getConnection().prepareStatement(getStatement(DELETE));
            int col = 0;
            stmt.setLong(++col, userAnnouncement.getId());
            // Zero deleted rows is reported as ConcurrentModificationException.
            int updateCount = stmt.executeUpdate();
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }            
        }
        catch (SQLException e) {
            throw new PersistenceException("Error deleting object from database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restoreAll()
     */
    public Persistent[] restoreAll() throws PersistenceException {
        return super.restoreAll();
    }
    
    /**
     * Restores all user announcements belonging to the given user.
     */
    public Persistent[] restoreAllForUser(User user) 
            throws PersistenceException {
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_FOR_USER));
            // A null user throws NullPointerException here, which the catch below wraps as
            // PersistenceException.
            stmt.setLong(1, user.getId());
            rs = stmt.executeQuery();
            
            Persistent target;
            // Rows are drained one at a time until restore returns null.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring objects from database", e);
        }
        finally {
            // Result set and statement are both closed in finally, on success or failure.
            close(rs, stmt);
        }
        
        // The list is copied into an array of its exact size, so a user with no rows gets an empty
        // array.
        Persistent[] result = new Persistent[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
}
