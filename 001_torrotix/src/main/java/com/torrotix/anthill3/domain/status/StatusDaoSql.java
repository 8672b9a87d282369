/*
 * Maps Status objects to and from SQL rows through named statements looked up with getStatement.
 * Parameters and columns are bound by a running counter in one fixed order: ID, VER, LOCKED, NAME,
 * COLOR, DESC, status group id, POSITION. insert and update write rows, and update guards the
 * write with a version check. restore turns the next row of a result set into a Status by
 * injecting fields through class metadata, and both query methods hand their result sets to it.
 * Methods that prepare a statement close it in finally and wrap failures in PersistenceException.
 */
package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StatusDaoSql extends DaoSql {
    
    private static final Logger log = Logger.getLogger(StatusDaoSql.class.getName());
    
    /**
     * Keys passed to getStatement; the SQL text for each is looked up by this name.
     */
    private static final String RESTORE_ALL_FOR_STATUS_GROUP = 
            "RESTORE_ALL_FOR_STATUS_GROUP";
    private static final String RESTORE_FOR_GROUP_AND_NAME =
        "RESTORE_FOR_GROUP_AND_NAME";

    @Override
    public void insert(Persistent target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            Status myTarget = (Status) target;

            // The counter must follow the placeholder order of the INSERT statement, so a new
            // column has to be bound at its matching position.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            col++;  stmt.setLong(col, id);          // ID
            col++;  stmt.setLong(col, ver);         // VER
            col++;  stmt.setInt(col, myTarget.isLocked() ? 1 : 0);// LOCKED
            col++;  stmt.setString(col, myTarget.getName());   // NAME
            col++;  stmt.setString(col, myTarget.getColor());  // COLOR
            col++;  stmt.setString(col, myTarget.getDescription()); // DESC
            // A status without a group stores SQL NULL; both branches advance the counter so
            // POSITION keeps its slot.
            if (myTarget.getStatusGroup() != null) {
                col++;  stmt.setLong(col, myTarget.getStatusGroup().getId());
            } else {
                col++;  stmt.setNull(col, Types.NUMERIC);
            }
            col++;  stmt.setInt(col, myTarget.getSeq()); // POSITION
            
            stmt.executeUpdate();
        } catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        } finally {
            close(stmt);
        }
    }

    @Override
    public void update(Persistent target) throws PersistenceException {
        long id = target.getId();

        // check version, increment version, and lock version  
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Example: an object read at version 4 is written with version 5, but only if the stored
        // VER is still 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            Status myTarget = (Status) target;
            
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            col++;  stmt.setLong(col, newVer);          // VER
            col++;  stmt.setInt(col, myTarget.isLocked() ? 1 : 0);// LOCKED
            col++;  stmt.setString(col, myTarget.getName());   // NAME
            col++;  stmt.setString(col, myTarget.getColor());  // COLOR
            col++;  stmt.setString(col, myTarget.getDescription()); // DESC
            if (myTarget.getStatusGroup() != null) {
                col++;  stmt.setLong(col, myTarget.getStatusGroup().getId());
            } else {
                col++;  stmt.setNull(col, Types.NUMERIC);
            }
            col++;  stmt.setInt(col, myTarget.getSeq()); // POSITION
                        
            // ID and the old version are bound last because they fill the WHERE placeholders that
            // follow the SET values.
            col++;  stmt.setLong(col, id);          // ID
            col++;  stmt.setLong(col, oldVer);      // Old VER
            
            updateCount = stmt.executeUpdate();
    
            // No matching row means the stored version no longer equals oldVer or the row is gone.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version advances only after the row count confirms the write, so a
            // rejected update leaves the object at its old version.
            target.setVer(newVer);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database",
                    sqle);
        } finally {
            close(stmt);
        }
    }

    public Persistent restoreForGroupAndName(Long groupId, String name) throws PersistenceException {
        Status result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_GROUP_AND_NAME));
            
            // groupId is unboxed here, so a null groupId raises a NullPointerException that the
            // generic catch wraps as an unknown error.
            stmt.setLong(1, groupId);
            stmt.setString(2, name);
            rs = stmt.executeQuery();
    
            // Only the first matching row is read; with no match restore returns null and so does
            // this method.
            result = (Status) restore(rs);
        } catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        } finally {
            close(rs, stmt);
        }
    
        return result;
    }

    public Status[] restoreAllForStatusGroup(Long id) throws PersistenceException {
        List<Persistent> statusList = new ArrayList<Persistent>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_STATUS_GROUP));
            // A null group id is bound as 0 rather than as SQL NULL.
            stmt.setLong(1, id == null ? 0 : id.longValue());
            rs = stmt.executeQuery();
    
            Persistent result = null;
            // Each restore call advances the cursor by one row and returns null once rows run out,
            // which ends the loop; an empty result gives an empty array.
            while ((result = restore(rs)) != null) {
                statusList.add(result);
            }
        } catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        } finally {
            close(rs, stmt);
        }

        // restore only ever builds Status instances, so copying into a Status array cannot fail on
        // element type.
        Status[] resultArray = new Status[statusList.size()];
        statusList.toArray(resultArray);
        return resultArray;
    }

    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        Status result = null;
        
        try {
            // Consumes at most one row per call; callers loop to read more.
            if (rs.next()) {
                int col = 0;
                // getLong returns 0 when the column is SQL NULL.
                col++;  Long id = rs.getLong(col);  // ID
                col++;  long ver = rs.getLong(col); // VER
                col++;  boolean locked = rs.getInt(col) != 0; // Locked
                col++;  String name = rs.getString(col);
                col++;  String color = rs.getString(col);
                col++;  String description = rs.getString(col);
                col++;  long statusGroupId = rs.getLong(col);   // STATUS_GROUP_ID
                Handle statusGroupHandle = null;
                // wasNull refers to the most recent getter, so it must come straight after the
                // group column is read; a NULL group then yields a null handle rather than a
                // handle to id 0.
                if (!rs.wasNull()) {
                    statusGroupHandle = new Handle(StatusGroup.class, Long.valueOf(statusGroupId));
                }
                col++;   int seq = rs.getInt(col);           // POSITION

                // Fields are set by name through metadata instead of setters, so these names must
                // match the Status field names exactly.
                ClassMetaData md = ClassMetaData.get(Status.class);
                FieldMetaData fmd = null;

                result = new Status(false);
                result.setId(id);
                result.setVer(ver);

                fmd = md.getFieldMetaData("locked");
                fmd.injectValue(result, locked);
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = md.getFieldMetaData("color");
                fmd.injectValue(result, color);
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                fmd = md.getFieldMetaData("statusGroupHandle");
                fmd.injectValue(result, statusGroupHandle);
                fmd = md.getFieldMetaData("seq");
                fmd.injectValue(result, seq);
            }
            
            return result;
        } catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    @Override
    public void delete(Persistent target) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            // Rows are removed by id alone, with no version check.
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();       
        } catch (Exception e) {
            throw new PersistenceException("Error removing JobTrace object in database", e);
        } finally {
            // A failure while closing is swallowed, so it never replaces an exception thrown by
            // the delete itself.
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                }
            }
        }
    }
}
