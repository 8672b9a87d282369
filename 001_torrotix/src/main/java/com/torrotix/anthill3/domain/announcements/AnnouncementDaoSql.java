/*
 * Maps Announcement objects to SQL rows holding id, version, message and priority id, using
 * statements looked up by key in the typed DaoSql base. Insert and update bind placeholders in a
 * fixed order that must match the SQL text; update and delete throw
 * ConcurrentModificationException when no row changed. Restore reads one row per call, also
 * reading CREATED_TIME, which neither insert nor update binds, and marks the object as neither new
 * nor dirty. Deleting first removes referencing rows through the DELETE_CHILDREN statement, then
 * the announcement itself.
 */
package com.torrotix.anthill3.domain.announcements;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 *  Data access for announcements.
 */
public class AnnouncementDaoSql extends DaoSql<Announcement> {

    /**
     * Statement key for removing the rows that reference an announcement, run by delete before the
     * announcement row goes.
     */
    static final String DELETE_CHILDREN = "DELETE_CHILDREN";

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(Announcement)
     */
    public void insert(Announcement target) throws PersistenceException {
        Announcement announcement = target;
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT));
            // col starts at 0 and is pre-incremented, giving placeholders 1 to 4: id, version,
            // message, priority id.
            int col = 0;
            stmt.setLong(++col, announcement.getId());
            stmt.setLong(++col, announcement.getVer());
            stmt.setString(++col, announcement.getMessage());  
            // Priority is stored as its numeric id; restore turns it back with Priority.getForId.
            stmt.setInt(++col, announcement.getPriority().getId());
            
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            // Closing in finally runs on success and on failure alike.
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(Announcement)
     */
    public void update(Announcement target) throws PersistenceException {
        Announcement announcement = target;
        long oldVer = target.getVer();
        // For version 4 the SET part writes 5 and the WHERE parameters are the id and 4.
        long newVer = oldVer + 1;
        PreparedStatement stmt = null;


        try {
            stmt = getConnection().prepareStatement(getStatement(UPDATE));
            int col = 0;
            stmt.setLong(++col, newVer);
            stmt.setString(++col, announcement.getMessage());
            stmt.setInt(++col, announcement.getPriority().getId());
            stmt.setLong(++col, announcement.getId());
            stmt.setLong(++col, oldVer);
            int updateCount = stmt.executeUpdate();
            // No changed row throws ConcurrentModificationException, and the version assignment
            // below is skipped.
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
    public Announcement restore(Long id) throws PersistenceException{
        return super.restore(id);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(ResultSet)
     */
    public Announcement restore(ResultSet rs) throws PersistenceException {
        Announcement announcement = null;

        try {

            if (rs.next()) {
                Long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String message = rs.getString("MESSAGE");
                // The stored integer is turned back into a Priority through getForId.
                Priority priority = Priority.getForId(rs.getInt("PRIORITY"));
                Date createdTime = rs.getTimestamp("CREATED_TIME");
                
                announcement = new Announcement();
                announcement.setId(id);
                announcement.setVer(version);
                announcement.setMessage(message);
                announcement.setPriority(priority);
                announcement.setCreatedTime(createdTime);
                // Clearing the new and dirty flags marks the object as matching the row it was
                // just read from.
                announcement.setNew(false);
                announcement.setDirty(false);
            }

        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return announcement;
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(Announcement)
     */
    public void delete(Announcement target) throws PersistenceException {
        Announcement announcement = target;
        PreparedStatement stmt = null;

        try { 
            // Delete any records referencing this announcement
            stmt = getConnection().prepareStatement(getStatement(DELETE_CHILDREN));
            int col = 0;
            stmt.setLong(++col, announcement.getId());
            // The child delete's count is not checked, so an announcement with no referencing rows
            // still proceeds.
            stmt.executeUpdate();
            // The first statement is closed here because stmt is reassigned next and the finally
            // only closes the second one.
            close(stmt);
            
            // Delete the announcement
            stmt = getConnection().prepareStatement(getStatement(DELETE));
            col = 0;
            stmt.setLong(++col, announcement.getId());
            int updateCount = stmt.executeUpdate();
            // By the time this throws, the referencing rows have already been deleted by the first
            // statement.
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
    @Override
    public Announcement[] restoreAll() throws PersistenceException {
        // The base class result is turned into an Announcement[] through cloneArrayAs.
        return cloneArrayAs(super.restoreAll(), Announcement[].class);
    }
}
