/*
 * Stores, updates, deletes and reads StampStyle rows through named SQL statements fetched with
 * getStatement, on the connection from getConnection. The parameter order in insert and update
 * matches the column order that restore reads back. restore reads one row per call and returns
 * null once the ResultSet is exhausted, so restoreForName takes only the first match and
 * restoreAllForStampStyleGroup calls it until it returns null. update uses a version check: it
 * changes the row only if it still holds the old version, and bumps the object's version only
 * after that succeeds.
 */
package com.torrotix.anthill3.domain.stamp;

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
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Defines an object that stores and restores StampStyle objects to and from
 * a SQL database.
 *
 */
public class StampStyleDaoSql extends DaoSql {
    /**
     * Log4J Logger
     */
    private static final Logger log = Logger.getLogger(StampStyleDaoSql.class.getName());
    
    /**
     * Keys passed to getStatement to look up the SQL text; "INSERT", "UPDATE" and "DELETE" are
     * used as literals below.
     */
    private static final String RESTORE_ALL_FOR_STAMP_STYLE_GROUP = "RESTORE_ALL_FOR_STAMP_STYLE_GROUP";
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    
    private static final String DELETE_STAMP_GENERATORS = "DELETE_STAMP_GENERATORS";
    
    /**
     * Store a new StampStyle object in the database.
     *
     * @param target The StampStyle object.
     *
     * @exception PersistenceException if the object cannot be stored properly.
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        // Id and version are written exactly as the object holds them; unlike update, insert does
        // not increment the version.
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        try {
            StampStyle myTarget = (StampStyle) target;
            
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
    
            // Parameters bind in the order id, version, name, description, group id, seq, which
            // must match the columns of the INSERT statement.
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, myTarget.getName());
            stmt.setString(4, myTarget.getDescription());
            // Read straight from the field rather than a getter; a null handle throws inside the
            // try and is wrapped in PersistenceException by the catch-all below.
            Handle groupHandle = myTarget.stampStyleGroupHandle;
            stmt.setLong(5, groupHandle.getId());
            stmt.setInt(6, myTarget.getSeq());
    
            stmt.executeUpdate();
    
        } catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        } finally {
            close(stmt);
        }
    }
    
    /**
     * Stores changes to the specified StampStyle.
     *
     * @param target The StampStyle object to be updated.
     *
     * @exception PersistenceException if the object cannot be stored properly.
     */
    @Override
    public void update(Persistent target)
    throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // Example: an object at version 3 is written as version 4, but only to a row still at id
        // and version 3.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            StampStyle myTarget = (StampStyle) target;
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            stmt.setLong(1, newVer);
            stmt.setString(2, myTarget.getName());
            stmt.setString(3, myTarget.getDescription());
            Handle groupHandle = myTarget.stampStyleGroupHandle;
            stmt.setLong(4, groupHandle.getId());
            stmt.setInt(5, myTarget.getSeq());
            // Id and old version bind last, at positions 6 and 7; the zero-row check below treats
            // them as the row to match and the version it must still hold.
            stmt.setLong(6, id);
            stmt.setLong(7, oldVer);
            
            updateCount = stmt.executeUpdate();
            
            // Zero rows changed means no row had this id at oldVer, for example because another
            // writer already advanced its version or removed it.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version changes only after a successful write, so a failed update
            // leaves it at the value the database last confirmed.
            target.setVer(newVer);
            
        } catch (java.sql.SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        } finally {
            close(stmt);
        }
    }
    
    /**
     * Restores a StampStyle object.
     *
     * @param rs The ResultSet to restore the object from.
     *
     * @return the restored StampStyle object.
     *
     * @exception PersistenceException if the StampStyle cannot be restored.
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        StampStyle result = null;
        
        try {
            // Each call consumes at most one row; when no row remains, result stays null, which
            // the callers use as the end signal.
            if (rs.next()) {
                // col walks positions 1 to 6 in the order id, version, name, description, group
                // id, seq, so the SELECT statements must return columns in that order.
                int col = 0;
                    
                col++;
                Long id = Long.valueOf(rs.getLong(col));
                    
                col++;
                long ver = rs.getLong(col);
                    
                col++;
                String name = rs.getString(col);
                    
                col++;
                String description = rs.getString(col);
                    
                col++;
                // getLong yields 0 for SQL NULL, so a row without a group gets a StampStyleGroup
                // handle with id 0.
                Long groupId = Long.valueOf(rs.getLong(col));
                Handle groupHandle = new Handle(StampStyleGroup.class, groupId);
                
                col++;
                int seq = rs.getInt(col);
                
                ClassMetaData md = ClassMetaData.get(StampStyle.class);
                FieldMetaData fmd = null;
                
                // Id and version go through setters, while name, description and seq are injected
                // through ClassMetaData by field name.
                result = new StampStyle(false);
            
                result.setId(id);
                result.setVer(ver);
                
                // The strings must match StampStyle's field names, so renaming one of those fields
                // requires changing these lookups.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                fmd = md.getFieldMetaData("seq");
                fmd.injectValue(result, seq);
                
                result.stampStyleGroupHandle = groupHandle;
            }
        } catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
    
    /**
     * Restore a StampStyle with the specified name.
     * @param name of style to be restored
     * @param groupId
     * @return PersistenceObject restored StampStyle object
     * @throws PersistenceException
     */
    public Persistent restoreForName(String name, Long groupId) throws PersistenceException {
        StampStyle result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
            stmt.setString(1 , name);
            // A null groupId is bound as 0.
            stmt.setLong(2, (groupId == null) ? 0 : groupId.longValue());
            rs = stmt.executeQuery();
            // Only the first matching row is read; with no match, null is returned.
            result = (StampStyle) restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }

    /**
     * Restore all the stamp styles of the specified stamp style group.
     *
     * @return An array of all the matching restored StampStyle objects.
     *
     * @exception PersistenceException if the objects cannot be restored.
     */
    public StampStyle[] restoreAllForStampStyleGroup(Long id) throws PersistenceException {
        // Raw List, filled with whatever restore returns and copied into a StampStyle[] at the
        // end.
        List stampStyleList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_STAMP_STYLE_GROUP));
            // As in restoreForName, a null id is bound as 0.
            stmt.setLong(1, (id == null) ? 0 : id.longValue());
            rs = stmt.executeQuery();
            
            Persistent result = null;
            // Repeats until restore finds no further row; each call advances the same ResultSet.
            while ((result = restore(rs)) != null) {
                stampStyleList.add(result);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        
        // Sizing the array to the list lets toArray fill it in place; with no rows, an empty array
        // is returned rather than null.
        StampStyle[] resultArray = new StampStyle[stampStyleList.size()];
        stampStyleList.toArray(resultArray);
        
        return resultArray;
    }
    
    /**
     * Remove a specified StampStyle
     *
     * @param target The StampStyle to be removed.
     *
     * @exception PersistenceException if the StampStyle cannot be removed.
     */
    @Override
    public void delete(Persistent target) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            
            // Delete the StampStyle, then its stamp generators
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
            // The first statement is closed here because the variable is reused; the finally block
            // closes only the statement that stmt holds at that point.
            close(stmt);
            
            // The second delete uses the same id; if the first delete throws, this one never runs,
            // and either failure is wrapped in the same PersistenceException.
            stmt = getConnection().prepareStatement(getStatement(DELETE_STAMP_GENERATORS));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
        }
        
        catch (Exception e) {
            throw new PersistenceException("Error removing Stamp Style object in database", e);
        }
        finally {
            close(stmt);
        }
    
    }
}
