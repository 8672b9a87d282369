/*
 * Maps status groups to and from SQL rows. insert and update bind parameters in a fixed order
 * through a running column counter, and update also uses the version for optimistic locking.
 * restore reads one row per call and builds the group by field injection. restoreAll calls it
 * until it returns null, while restoreForName reads only the first row for a name.
 */
package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL access for status groups: their name and description. The statuses of a group are rows of
 * their own, restored by the status DAO. Parameter and column order here must match the
 * statements.
 */
public class StatusGroupDaoSql extends DaoSql {
    
    /**
     * Key of the statement looked up through getStatement, like the literal keys "INSERT",
     * "UPDATE" and "RESTORE_ALL" used below.
     */
    static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    /**
     * @see com.torrotix.persistence.dao.Dao#insert(com.torrotix.persistence.BaseObject)
     */
    public void insert(Persistent target) throws PersistenceException {
        StatusGroup myTarget = (StatusGroup) target;

        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // The counter is pre-incremented, so the first setter binds parameter 1 (the ID), and
            // the version, name and description follow as 2, 3 and 4.
            int col = 0;

            // ID
            long id = myTarget.getId();
            stmt.setLong(++col, id);

            // VERSION
            stmt.setLong(++col, myTarget.getVer());
            
            stmt.setString(++col, myTarget.getName());
            stmt.setString(++col, myTarget.getDescription());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Any failure, whether in binding or in executing, is rethrown as a
            // PersistenceException that keeps the original cause.
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            // Runs on success and on failure, so the statement is released even when binding or
            // execution throws.
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.persistence.dao.Dao#update(com.torrotix.persistence.BaseObject)
     */
    public void update(Persistent target) throws PersistenceException {
        StatusGroup myTarget = (StatusGroup) target;

        // The row is written with newVer only if its stored version still equals oldVer. For
        // example, a group read at version 3 is saved as version 4 only if no other writer has
        // already moved it past 3.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;

            // ID
            long id = myTarget.getId();

            // VERSION
            stmt.setLong(++col, newVer);
            
            stmt.setString(++col, myTarget.getName());
            stmt.setString(++col, myTarget.getDescription());

            // ID and version
            stmt.setLong(++col, id);
            // The ID and old version are bound last, after the SET values, to match the
            // statement's parameter order.
            stmt.setLong(++col, oldVer);

            updateCount = stmt.executeUpdate();

            // Zero rows means no row matched both the ID and oldVer. This exception is thrown
            // inside the try, so callers receive it as the cause of a PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            else {
                // The in-memory version is raised only after a successful write, so a failed
                // update leaves it at oldVer.
                target.setVer(newVer);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Extracts the values from the result set and returns the resulting StatusGroup object.
     * 
     * @param  rs  The result set containing the results.
     * @return     The resulting group, or null if there are no more rows in the result set.
     * @throws  PersistenceException  If there is an error extracting the values from the result set.
     */
    public Persistent restore(ResultSet rs) throws PersistenceException {
        StatusGroup result = null;
        
        try {
            // Each call advances the cursor by one row. The null returned once the rows run out is
            // what ends the loop in restoreAll.
            if (rs.next()) {
                int col = 0;

                // Columns are read by position (ID, version, name, description), so the select
                // must return them in that order.
                Long id = rs.getLong(++col);
                long ver = rs.getLong(++col);

                String name = rs.getString(++col);
                String description = rs.getString(++col);
                
                ClassMetaData md = ClassMetaData.get(StatusGroup.class);
                FieldMetaData fmd = null;
                // Name and description are injected through field metadata rather than set through
                // setters.
                result = new StatusGroup(false);
                result.setId(id);
                result.setVer(ver);
                
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
            }
            
            return result;
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }
    }
    
    /**
     * @see com.torrotix.persistence.dao.Dao#restoreAll()
     */
    public Persistent[] restoreAll() throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));

            rs = stmt.executeQuery();
            Persistent target;
            // The loop stops at the first null from restore, so an empty result set gives an empty
            // array.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring all Status Groups from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Persistent[] result = new Persistent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    public Persistent restoreForName(String name) throws PersistenceException {
    	Persistent result = null;
    	
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    
    	// A null name skips the query entirely and returns null.
    	if (name != null) {
    		try {
    			stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
    			
    			stmt.setString(1, name);
    			
    			rs = stmt.executeQuery();
    			
    			// Only the first matching row is read; any further rows with the same name are
    			// ignored.
    			result = restore(rs);
    		}
    		catch (Exception e) {
    			throw new PersistenceException("Error restoring object from database", e);
    		}
    		finally {
    			close(rs, stmt);
    		}
    	}
    	
    	return result;
    }
}
