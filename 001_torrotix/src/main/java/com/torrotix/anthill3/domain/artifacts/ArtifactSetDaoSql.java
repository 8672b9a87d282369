/*
 * Maps ArtifactSet objects to SQL rows, with each operation fetching its statement text by key
 * through the inherited getStatement and running it on the inherited connection. insert and update
 * bind the name, description and owning group's id, and update also moves the version forward
 * while matching on the old one, so a concurrent change shows up as zero rows updated. restore
 * turns the next row of a result set into an object, or null once rows run out, and
 * restoreAllForArtifactSetGroup calls it in a loop over one group's sets. Statements and result
 * sets are closed in finally blocks.
 */
package com.torrotix.anthill3.domain.artifacts;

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
 * SQL persistence for artifact sets.
 */
public class ArtifactSetDaoSql extends DaoSql {
    /**
     * Debug logger used by update to trace the old and new version numbers.
     */
    private static final Logger log = Logger.getLogger(ArtifactSetDaoSql.class.getName());

    /**
     * Key passed to getStatement to fetch the query that lists the sets belonging to one group.
     */
    private static final String RESTORE_ALL_FOR_ARTIFACT_SET_GROUP = "RESTORE_ALL_FOR_ARTIFACT_SET_GROUP";

    /**
     * Default constructor
     */
    public ArtifactSetDaoSql() {
    }

    public void insert(Persistent target) 
    throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        
        try {
            ArtifactSet myTarget = (ArtifactSet) target;
            
            // Parameters are bound by position, so their order must match the INSERT text: id,
            // version, name, description, then the group's id; any exception in this block, not
            // only SQL errors, is wrapped in a PersistenceException.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, myTarget.getName());
            stmt.setString(4, myTarget.getDescription());
            stmt.setLong(5, myTarget.getArtifactSetGroup().getId());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing Artifact Set in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    public void update(Persistent target) 
    throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);

        // Optimistic locking: the new version is written while the old one is bound last for
        // matching, e.g. a set read at version 3 is written as version 4 only where its stored
        // version is still 3.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            ArtifactSet myTarget = (ArtifactSet) target;
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            stmt.setLong(1, newVer);
            stmt.setString(2, myTarget.getName());
            stmt.setString(3, myTarget.getDescription());
            stmt.setLong(4, myTarget.getArtifactSetGroup().getId());
            stmt.setLong(5, id);
            stmt.setLong(6, oldVer);
            updateCount = stmt.executeUpdate();
            
            // Zero rows updated means no row matched the id and old version, so a
            // ConcurrentModificationException is thrown; only SQLException is caught below, so
            // this reaches the caller as thrown.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version is advanced only after the row was updated, so a failed update
            // leaves the object at its old version.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating Artifact Set in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    /**
     * Reads at most one row per call by advancing the cursor and returns null once rows run out,
     * which is why callers loop on it until null; columns are read in the order id, version, name,
     * description, group id.
     */
    public Persistent restore(ResultSet rs) 
    throws PersistenceException {
        ArtifactSet result = null;
        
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
                col++;
                
                // getLong returns 0 for an SQL NULL, so wasNull decides whether a group handle is
                // built; a NULL column leaves the handle null instead of pointing at id 0.
                long artifactSetGroupId = rs.getLong(col);
                Handle artifactSetGroupHandle = null;
                if (!rs.wasNull()) {
                    artifactSetGroupHandle = new Handle(ArtifactSetGroup.class, artifactSetGroupId);
                }
                
                // Name, description and the group handle are set through field metadata injection
                // rather than setters, while id and version use the setters.
                ClassMetaData md = ClassMetaData.get(ArtifactSet.class);
                FieldMetaData fmd = null;
                
                result = new ArtifactSet(false);
                result.setId(id);
                result.setVer(ver);
                
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                fmd = md.getFieldMetaData("artifactSetGroupHandle");
                fmd.injectValue(result, artifactSetGroupHandle);
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Artifact Set from database", e);
        }
    }

    /**
     * Runs the group query with the handle's id and collects restore results until it returns
     * null; the array is sized to the row count, so a group with no sets yields an empty array,
     * not null.
     */
    public ArtifactSet[] restoreAllForArtifactSetGroup(
            Handle            handle) 
    throws PersistenceException {
        ArtifactSet[] result = null;
        
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_ARTIFACT_SET_GROUP));
            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            // A PersistenceException thrown by restore is caught here too and wrapped a second
            // time.
            throw new PersistenceException("Unknown error restoring Artifact Set", e);
        }
        finally {
            close(rs, stmt);
        }
        
        result = new ArtifactSet[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * Binds only the id; no version is passed, so no concurrent-change check is made on delete.
     */
    public void delete(Persistent target) 
    throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing Artifact Set object in database", e);
        }
        finally {
            close(stmt);
        }
    }
}
