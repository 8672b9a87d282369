/*
 * Stores ArtifactSetGroup objects as SQL rows of id, version, name and description, fetching
 * statement text by key through the inherited getStatement. update applies an optimistic version
 * check, matching on the old version and writing the next one. restore maps the next row of a
 * result set to a group, or null when none remain, and restoreAll and restoreForName both reuse
 * it. Statements and result sets are closed in finally blocks.
 */
package com.torrotix.anthill3.domain.artifacts;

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
 * SQL persistence for artifact set groups.
 */
public class ArtifactSetGroupDaoSql extends DaoSql {

    /**
     * Keys passed to getStatement to select the SQL text for the matching query.
     */
    static final String RESTORE_STATUS_SET = "RESTORE_STATUS_SET";
    static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    static final String GET_ACTIVE_PROJECT_NAMES_USING = "GET_ACTIVE_PROJECT_NAMES_USING";
/**
 * Default constructor
 */
public ArtifactSetGroupDaoSql() {
}

/**
 * insert a new artifact set group
 */
public void insert(Persistent target) 
    throws PersistenceException {
    
    // The cast happens before the try, so a target of the wrong type surfaces as a
    // ClassCastException rather than a PersistenceException.
    ArtifactSetGroup myTarget = (ArtifactSetGroup)target;
    
    PreparedStatement stmt = null;
    
    try {
        stmt = getConnection().prepareStatement(getStatement("INSERT"));
        
        // Parameters bind positionally through the col counter, so the order id, version, name,
        // description must match the INSERT text.
        int col = 0;
        col++;
        long id = myTarget.getId(); 
        stmt.setLong(col, id);
        col++;
        stmt.setLong(col, myTarget.getVer());
        col++;
        stmt.setString(col, myTarget.getName());
        col++;
        stmt.setString(col, myTarget.getDescription());
       
        stmt.executeUpdate();
    }
    catch (Exception e) {
        throw new PersistenceException("Error storing object in database",e);
    }
    finally {
        close(stmt);
    }
}

/**
 * update an artifact set group, checking its version
 */
public void update(Persistent target) 
    throws PersistenceException {

    // As in insert, the cast sits outside the try and a wrong type is not wrapped.
    ArtifactSetGroup myTarget = (ArtifactSetGroup)target;
    
    long oldVer = target.getVer();
    // Example: a group read at version 5 is written as 6 with 5 bound last for the match; only on
    // success does the object's version become 6.
    long newVer = oldVer + 1;
    
    PreparedStatement stmt = null;
    
    int updateCount = 0;
    
    try {
        stmt = getConnection().prepareStatement(getStatement("UPDATE"));
        
        int col = 0;
        col++;
        long id = myTarget.getId();
        stmt.setLong(col, newVer);
        col++;
        stmt.setString(col, myTarget.getName());
        col++;
        stmt.setString(col, myTarget.getDescription());
        col++;
        stmt.setLong(col, id);
        col++;
        stmt.setLong(col, oldVer);
        
        updateCount = stmt.executeUpdate();
        
        // Zero rows updated is treated as a version conflict; because this method catches every
        // Exception, the conflict reaches the caller wrapped in a PersistenceException.
        if (updateCount == 0) throw new ConcurrentModificationException();
        
        target.setVer(newVer);
    }
    catch (Exception e) {
        throw new PersistenceException("Error storing object in database", e);
    }
    finally {
        close(stmt);
    }
}

/**
 * restore 
 */
public Persistent restore(ResultSet rs) throws PersistenceException {
    // Advances the cursor by one row per call and returns null when none remain; columns are read
    // as id, version, name, description, and name and description are injected through field
    // metadata.
    ArtifactSetGroup result = null;
    
    try {
        if (rs.next()) {
            int col = 0;
            col++;
            Long id = rs.getLong(col);
            col++;
            long ver = rs.getLong(col);
            col++;
            String name = rs.getString(col);
            col++;
            String description = rs.getString(col);
            
            ClassMetaData md = ClassMetaData.get(ArtifactSetGroup.class);
            FieldMetaData fmd = null;
            
            result = new ArtifactSetGroup(false);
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
        // Only SQLException is wrapped here; any other exception from the metadata calls is not
        // caught in this method.
        throw new PersistenceException("Error restoring object", sqle);
    }
}

/**
 * Loads every group by calling restore until it returns null; the array is sized to the row count
 * and is empty when there are no rows.
 */
public Persistent[] restoreAll() throws PersistenceException {
    List resultList = new ArrayList();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
        stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
        rs = stmt.executeQuery();
        
        Persistent target;
        while ((target = restore(rs)) != null) {
            resultList.add(target);
        }
    }
    catch (Exception e) {
        // The stack trace is printed before wrapping, so the failure reaches standard error even
        // if the caller handles the exception.
        e.printStackTrace();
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
    
    // A null name skips the query entirely and returns null, the same result as a name with no
    // match.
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
            throw new PersistenceException("Error restoring object from database",e);
        }
        finally {
            close(rs, stmt);
        }
    }
    
    return result;
}
}
