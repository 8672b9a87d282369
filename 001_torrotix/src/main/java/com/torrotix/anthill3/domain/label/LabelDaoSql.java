/*
 * Maps Label objects to database rows through JDBC prepared statements whose SQL text is fetched
 * from the superclass by key. Insert, update and delete each bind the label's fields in a fixed
 * order, run one statement and close it in a finally block. restoreForName runs a query and hands
 * the result set to restore, which builds a Label from the first row. Update applies optimistic
 * locking: the row is written only when its stored version equals the label's version, and the
 * version is then advanced.
 */
package com.torrotix.anthill3.domain.label;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class LabelDaoSql extends DaoSql<Label> {

    /**
     * Logger.
     */
  private static final Logger log = Logger.getLogger(LabelDaoSql.class.getName());

    /**
     * Named statement constants.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.PersistentObject)
     */
    @Override
    public void insert(Label label) throws PersistenceException {
        long id = label.getId();
        // The version is stored exactly as the label holds it, so insert does not advance it the
        // way update does.
        long ver = label.getVer();
        
        PreparedStatement stmt = null;

        log.debug("inserting label id: " + label.getId()
                + ", name: " + label.getName());
        
        try {
            // The index starts at 0 and is incremented before each bind, so the first parameter is
            // 1 as JDBC requires. The order id, version, name, description must match the
            // placeholders in the INSERT text.
            int col = 0;

            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            col++;
            stmt.setLong(col, id);

            col++;
            stmt.setLong(col, ver);

            col++;
            stmt.setString(col, label.getName());

            col++;
            stmt.setString(col, label.getDescription());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Every Exception is caught, so runtime errors raised while binding are also rethrown
            // as PersistenceException.
            throw new PersistenceException("Error inserting label in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.PersistentObject)
     */
    @Override
    public void update(Label label) throws PersistenceException {
        long id = label.getId();
        long oldVer = label.getVer();
        // For example, a label read at version 3 is written with version 4, but only if its row
        // still holds version 3.
        long newVer = oldVer + 1;

        log.debug("updating label id: " + id
                + ", oldVer: " + oldVer
                + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            int col = 0;

            // The SET values (new version, name, description) are bound first, then the WHERE keys
            // (id, old version). This order must match the UPDATE text.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            col++;
            stmt.setLong(col, newVer);

            col++;
            stmt.setString(col, label.getName());

            col++;
            stmt.setString(col, label.getDescription());

            col++;
            stmt.setLong(col, id);

            col++;
            stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();

            // Zero rows means no row had this id together with the old version, for instance
            // because another writer changed or deleted it after it was read.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version advances only after a row was actually written, so a rejected
            // update leaves the label at its old version.
            label.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating label in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Retrieve the label having the specified name.
     * @param name the label's name.
     * @return Label label having the specified name.
     *          NULL if there is no label with the specified name.
     * @throws PersistenceException
     */
    public Label restoreForName(String name) throws PersistenceException {
        Label result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            
            // restore moves the cursor itself and reads at most one row. If several labels share
            // the name, only the first returned is used, and no match yields null.
            result = restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring label by name from database.", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring label by name from database.", e);
        }
        finally {
            // Runs on success and on failure, releasing both the result set and the statement.
            close(rs, stmt);
        }
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Label restore(ResultSet rs) throws PersistenceException {
        Label result = null;

        try {
            if (rs.next()) {
                // Columns are read by position as id, version, name, description, so the SELECT
                // column order must match.
                int col = 0;

                col++;
                Long id = rs.getLong(col);

                col++;
                long ver = rs.getLong(col);

                col++;
                String name = rs.getString(col);

                col++;
                String description = rs.getString(col);

                result = new Label(false);
                result.setId(id);
                result.setVer(ver);
                
                result.name = name;
                result.description = description;
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring label from database.", e);
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.PersistentObject)
     */
    @Override
    public void delete(Label label) throws PersistenceException {
        PreparedStatement stmt = null;

        log.debug("deleting label id: " + label.getId()
                + ", name: " + label.getName());

        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            // Only the id is bound: unlike update, delete does not compare versions.
            stmt.setLong(1, label.getId());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing label from database.", e);
        }
        finally {
            close(stmt);
        }
    }
}
