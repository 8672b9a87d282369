/*
 * Maps ArtifactDeliverPatterns objects to and from database rows through named SQL statements
 * fetched with getStatement. Insert and update bind the same seven values in a fixed order, and
 * restore reads them back in that order, so the statement texts must keep that column order.
 * Update uses optimistic versioning: a row is written only when its stored version equals the
 * object's version, and the object's version is raised only after that write succeeds. The
 * restore-all methods hand off to the base class, which builds typed arrays.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * DAO for {@link ArtifactDeliverPatterns}.
 */
public class ArtifactDeliverPatternsDaoSql extends DaoSql<ArtifactDeliverPatterns> {

    /**
     * log4j logger
     */
    private static final Logger log = Logger.getLogger(ArtifactDeliverPatternsDaoSql.class.getName());
    
    /**
     * Keys of named queries passed to restoreAllForQuery, which looks up the SQL text for each
     * key.
     */
    private static final String RESTORE_ALL_FOR_BUILD_PROFILE = "RESTORE_ALL_FOR_BUILD_PROFILE";
    private static final String RESTORE_ALL_FOR_ARTIFACT_SET = "RESTORE_ALL_FOR_ARTIFACT_SET";

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void insert(ArtifactDeliverPatterns artifactDeliver) throws PersistenceException {
        long id = artifactDeliver.getId();
        long ver = artifactDeliver.getVer();

        PreparedStatement stmt = null;
        try {
            int col = 0;

            // The INSERT placeholders must be ordered as id, version, profile handle, set handle,
            // base directory, include patterns and exclude patterns.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            DaoSqlHelper.setLong(stmt, ++col, artifactDeliver.profileHandle);
            DaoSqlHelper.setLong(stmt, ++col, artifactDeliver.setHandle);
            stmt.setString(++col, artifactDeliver.baseDirectory);
            stmt.setString(++col, artifactDeliver.artifactPatterns);
            stmt.setString(++col, artifactDeliver.artifactExcludePatterns);

            stmt.executeUpdate();
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, so only checked failures such as
            // SQLException are logged and wrapped in PersistenceException below.
            throw e;
        }
        catch (Exception e) {
            String msg = "Error inserting object in database: " + e.getMessage();
            log.error(msg, e);

            throw new PersistenceException(msg, e);
        }
        finally {
            // Runs on success and on failure, so the statement is closed on both paths.
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void update(ArtifactDeliverPatterns artifactDeliver) throws PersistenceException {
        long id = artifactDeliver.getId();
        long oldVer = artifactDeliver.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // The version rises by one on each update; for example, stored version 4 becomes 5 when
        // the update succeeds.
        long newVer = oldVer + 1L;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(++col, newVer);
            DaoSqlHelper.setLong(stmt, ++col, artifactDeliver.profileHandle);
            DaoSqlHelper.setLong(stmt, ++col, artifactDeliver.setHandle);
            stmt.setString(++col, artifactDeliver.baseDirectory);
            stmt.setString(++col, artifactDeliver.artifactPatterns);
            stmt.setString(++col, artifactDeliver.artifactExcludePatterns);
            // Id and old version are bound last because they fill the WHERE criteria, so the
            // UPDATE text must list the new version, the five data columns, then id and old
            // version.
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);

            updateCount = stmt.executeUpdate();
            // No matching row means the id is absent or the stored version no longer equals
            // oldVer, because another writer got there first; the object keeps its old version.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // Set only after the row is written, so a failed update leaves the in-memory version
            // equal to the stored one.
            artifactDeliver.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String msg = "Error updating object in database: " + e.getMessage();
            log.error(msg, e);

            throw new PersistenceException(msg, e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    public ArtifactDeliverPatterns restore (ResultSet rs) throws PersistenceException {
        ArtifactDeliverPatterns result = null;
        try {
            // Each call advances the cursor by one row and maps that row; it returns null once the
            // result set has no rows left.
            if (rs.next()) {
                result = new ArtifactDeliverPatterns(false);

                int col = 0;
                Long id = rs.getLong(++col);
                long ver = rs.getLong(++col);
                // Handles are typed by target class so that the profile and set columns resolve to
                // BuildProfile and ArtifactSet handles.
                Handle profileHandle = DaoSqlHelper.readHandle(rs, BuildProfile.class, ++col);
                Handle setHandle = DaoSqlHelper.readHandle(rs, ArtifactSet.class, ++col);
                // Strings are copied as stored, and a SQL NULL becomes a Java null.
                String baseDirectory = rs.getString(++col);
                String artifactPatterns = rs.getString(++col);
                String artifactExcludePatterns = rs.getString(++col);
                
                result.setId(id);
                result.setVer(ver);
                result.profileHandle = profileHandle;
                result.setHandle = setHandle;
                result.baseDirectory = baseDirectory;
                result.artifactPatterns = artifactPatterns;
                result.artifactExcludePatterns = artifactExcludePatterns;
            }
            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String msg = "Error restoring object in database: " + e.getMessage();
            log.error(msg, e);
            
            throw new PersistenceException(msg, e);
        }
    }

    /**
     * Restore all artifact deliver patterns.
     * @return array of persistents
     * @throws PersistenceException if the persistents could not be loaded
     */
    public ArtifactDeliverPatterns[] restoreAll() throws PersistenceException {
        // The base class returns a general array, and cloneArrayAs copies it into an
        // ArtifactDeliverPatterns array.
        ArtifactDeliverPatterns[] profiles = cloneArrayAs(
                super.restoreAll(), ArtifactDeliverPatterns[].class);
        return profiles;
    }

    /**
     * Restore all build profile links with the given profile ID.
     * 
     * @param profileId
     * @return
     * @throws PersistenceException
     */
    public ArtifactDeliverPatterns[] restoreAllForBuildProfile(Long profileId)
            throws PersistenceException {
        
        // The profile id becomes the single parameter of the named build-profile query.
        return super.restoreAllForQuery(RESTORE_ALL_FOR_BUILD_PROFILE, 
                ArtifactDeliverPatterns[].class, profileId);
    }
    
    /**
     * Restore all deliver profile links with the given artifact set ID.
     * 
     * @param setId
     * @return
     * @throws PersistenceException
     */
    public ArtifactDeliverPatterns[] restoreAllForArtifactSet(Long setId) 
            throws PersistenceException {
        // The artifact set id becomes the single parameter of the named artifact-set query.
        return super.restoreAllForQuery(RESTORE_ALL_FOR_ARTIFACT_SET, 
                ArtifactDeliverPatterns[].class, setId);
    }
}
