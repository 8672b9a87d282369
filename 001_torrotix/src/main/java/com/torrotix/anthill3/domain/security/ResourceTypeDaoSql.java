/*
 * Maps ResourceType objects to and from SQL rows that hold an id, a name and a character data
 * column, which a marshaller turns into the rest of the object. restoreAll and restoreForName run
 * named statements fetched through getStatement and pass the open ResultSet to restore. restore
 * advances the cursor one row per call and returns null once rows run out. insert writes the same
 * three columns in the order restore reads them. Statements and result sets are closed in finally
 * blocks, and any failure is rethrown as a PersistenceException.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.InputStream;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL Data Access Object for ResourceType.
 */
public class ResourceTypeDaoSql extends DaoSql {

    /**
     * Key handed to getStatement for the SQL text; the query binds the name as its only parameter
     * and must return id, name and data in that order, because restore reads the columns by
     * position.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    
    /**
     * Restores all ResourceTypes
     */
    public Persistent[] restoreAll() throws PersistenceException {
        List resultList = new ArrayList();
        Persistent target;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
            rs = stmt.executeQuery();
            // restore moves the cursor itself, so the loop ends on its null return rather than on
            // rs.next(); three rows give three objects, and a fourth call returns null.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring ResourceType from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        // The array is created as ResourceType[], so callers can cast the result to that type; a
        // query with no rows gives a zero-length array.
        Persistent[] result = new ResourceType[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    

    /**
     * Restore a single ResourceType from a ResourceType name
     */
    public Persistent restoreForName(String name) throws PersistenceException {
        Persistent result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
            pstmt.setString(1, name);
            rs = pstmt.executeQuery();
            // Only the first row is read: a name that matches nothing returns null, and any
            // further rows are ignored.
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring ResourceType from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        return result;
    }
    
    
    /**
     * Restores the values from a ResultSet.
     */
    public Persistent restore(ResultSet rs) throws PersistenceException {
        ResourceType result = null;
        
        try {
            // Exactly one row is consumed per call, and no row means null, which restoreAll uses
            // as its end marker.
            if (rs.next()) {
                int col = 0;
                // Columns are read by position (1 id, 2 name, 3 data), so the select list of every
                // statement fed here must keep this order.
                long id = rs.getLong(++col);
                String name = rs.getString(++col);
                Reader dr = rs.getCharacterStream(++col);
                // The object is built from the data column first, then id and name are set from
                // their own columns, so those column values win over anything in the data.
                result = (ResourceType) getMarshaller(ResourceType.class).loadFrom(dr);
                result.setId(id);
                
                ClassMetaData md = ClassMetaData.get(ResourceType.class);
                FieldMetaData fmd = null;

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring ResourceType from database", e);
        }
        
        return result;
    }
    
    
    /**
     * Inserts a new ResourceType into the database
     * @param target ResourceType to be inserted
     */
    public void insert(Persistent target) throws PersistenceException {
        ResourceType resourceType = (ResourceType) target;
        PreparedStatement pstmt = null;
        
        try {
            String sql = getStatement("INSERT");
            InputStream inStream = getMarshaller(target).getStream(target);
            
            pstmt = getConnection().prepareStatement(sql);

            int col = 0;
            // Bound in the same order restore reads them back (id, name, data); the data length is
            // taken from the stream's available() count.
            pstmt.setLong(++col, resourceType.getId());
            pstmt.setString(++col, resourceType.getName());
            pstmt.setAsciiStream(++col, inStream, inStream.available());
            pstmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing ResourceType in database", e);
        }
        finally {
            close(pstmt);
        }
    }

    public void update(Persistent target) throws PersistenceException {
    }
    
    
    /**
     * Deletes a ResourceType from the database
     * @param target ResourceType to be deleted
     */
    public void delete(Persistent target) throws PersistenceException {
        super.delete(target);
    }

}
