/*
 * Persists Dependency objects through JDBC. insert and update write a row with two pairs of
 * nullable project columns, one pair for the dependent and one for the dependency. Each pair holds
 * either an Anthill build profile id or a Codestation project id, and the rest of the object goes
 * in as XML through DaoSqlHelper.setXml. restore rebuilds one object per call from that XML plus
 * the column values, and each restoreAll/restoreDependents method loops over it until it returns
 * null, then sorts by name. The lookup methods resolve names to single ids, and each method that
 * prepares a statement closes it and its result set in a finally block.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class DependencyDaoSql 
    extends DaoSql<Dependency> {
    
    private static final Logger log = Logger.getLogger(DependencyDaoSql.class.getName());
    
    /**
     * Keys passed to getStatement to fetch the SQL text of each query below; each constant's
     * string value is the same as its name.
     */
    private static final String RESTORE_ALL_FOR_BUILD_PROFILE = 
        "RESTORE_ALL_FOR_BUILD_PROFILE";
    
    private static final String RESTORE_ALL_FOR_STREAM = 
        "RESTORE_ALL_FOR_STREAM";
        
    private static final String RESTORE_DEPENDENTS_FOR_CODESTATION_PROJECT = 
        "RESTORE_DEPENDENTS_FOR_CODESTATION_PROJECT";
        
    private static final String LOOKUP_BUILD_PROFILE_ID = 
        "LOOKUP_BUILD_PROFILE_ID";
    
    private static final String LOOKUP_CODESTATION_PROJECT_ID = 
        "LOOKUP_CODESTATION_PROJECT_ID";
    
    private static final String LOOKUP_ARTIFACT_SET_ID = 
        "LOOKUP_ARTIFACT_SET_ID";
        
    private static final String LOOKUP_CODESTATION_ARTIFACT_SET_ID = 
        "LOOKUP_CODESTATION_ARTIFACT_SET_ID";
    
    private static final String RESTORE_DEPENDENTS_FOR_PROFILE = 
        "RESTORE_DEPENDENTS_FOR_PROFILE";

    private static final String GET_DEPENDENT_NAMES_FOR_PROFILE = 
        "GET_DEPENDENT_NAMES_FOR_PROFILE";
    
    /**
     * Key for the paged report query run by restoreForFilter.
     */
    private static final String DEPENDENCY_SUMMARY = "DEPENDENCY_SUMMARY"; 

    /**
     * Key for the query read by restoreAllTriggerRelationshipsForDependencyCache, which binds no
     * parameters.
     */
    private static final String RESTORE_ALL_TRIGGER_RELATIONSHIPS = "RESTORE_ALL_TRIGGER_RELATIONSHIPS";

    public DependencyDaoSql() {
        super();
    }

    /**
     * Writes a new row using the target's id and version as they are, with parameters in this
     * order: id, version, dependent profile, dependent Codestation project, dependency profile,
     * dependency Codestation project, XML data, build condition, status, build life id. The target
     * itself is not modified.
     */
    public void insert(Dependency target)
        throws PersistenceException {
        
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;
    
        try {
            // col is advanced before every set call, and every branch below sets exactly two
            // project columns, so later parameters keep their positions whichever project kind is
            // present.
            int col = 0;
            
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            col++;
            stmt.setLong(col, id);
            
            col++;
            stmt.setLong(col, ver);
            
            CodestationCompatableProject dependent = target.getDependent();
            
            // An AnthillProject dependent is stored by its build profile id with the Codestation
            // column null; anything else is cast to CodestationProject and stored by its own id.
            // For example, a Codestation project with id 7 gives NULL then 7. A null dependent
            // leaves both columns null, and a type of neither kind fails the cast with a
            // ClassCastException.
            if (dependent == null) {
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
            } else if (dependent instanceof AnthillProject) {
                AnthillProject antDepend = (AnthillProject) dependent;
                
                col++;
                stmt.setLong(col, antDepend.getBuildProfile().getId());
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
            } else {
                CodestationProject codDepend = (CodestationProject) dependent;
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
                col++;
                stmt.setLong(col, codDepend.getId());
            }
            
            CodestationCompatableProject dependency = target.getDependency();
            
            if (dependency == null) {
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
            } else if (dependency instanceof AnthillProject) {
                col++;
                stmt.setLong(col, target.dependencyHandle.getId());
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
            } else {
                CodestationProject codDepend = (CodestationProject) dependency;
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
                col++;
                stmt.setLong(col, codDepend.getId());
            }
            
            col++;
            DaoSql.DaoSqlHelper.setXml(stmt, col, target);

            col++;
            stmt.setInt(col, target.buildCondition);
            
            // A missing status is stored as NULL in place of an id.
            if (target.getStatus() != null) {
                col++;
                stmt.setLong(col, target.getStatus().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            // buildLifeId goes through DaoSqlHelper.setLong, the counterpart of the readLong call
            // that restore uses for the same column.
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, target.buildLifeId);

            stmt.executeUpdate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error storing object in database: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally
        {
            close(stmt);
        }
    }

    /**
     * Rewrites the row with optimistic locking: the statement sets the new version and matches on
     * both the id and the version the target was read with. For example, a target at version 4
     * binds 5 as the new version and 4 in the match; if another writer already moved the row to 5,
     * no row matches and the update fails.
     */
    public void update(Dependency target)
        throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // The new version is computed here but stored on the target only after the row count
        // confirms the write.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: "
            + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            int col = 0;

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));


            // Parameter order differs from insert: the new version comes first, then the same
            // eight data columns, then id and old version for the match, eleven parameters in all.
            col++;
            stmt.setLong(col, newVer);

            CodestationCompatableProject dependent = target.getDependent();
            
            if (dependent == null) {
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
            } else if (dependent instanceof AnthillProject) {
                AnthillProject antDepend = (AnthillProject) dependent;
                
                col++;
                stmt.setLong(col, antDepend.getBuildProfile().getId());
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
            } else {
                CodestationProject codDepend = (CodestationProject) dependent;
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
                col++;
                stmt.setLong(col, codDepend.getId());
            }
            
            CodestationCompatableProject dependency = target.getDependency();
            
            if (dependency == null) {
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
            } else if (dependency instanceof AnthillProject) {
                AnthillProject antDepend = (AnthillProject) dependency;
                
                col++;
                stmt.setLong(col, antDepend.getBuildProfile().getId());
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
            } else {
                CodestationProject codDepend = (CodestationProject) dependency;
                
                col++;
                stmt.setNull(col, Types.NUMERIC);
                
                col++;
                stmt.setLong(col, codDepend.getId());
            }
            
            col++;
            DaoSql.DaoSqlHelper.setXml(stmt, col, target);

            col++;
            stmt.setInt(col, target.buildCondition);
            
            if (target.getStatus() != null) {
                col++;
                stmt.setLong(col, target.getStatus().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, target.buildLifeId);

            col++;
            stmt.setLong(col, id);

            col++;
            stmt.setLong(col, oldVer);

            // Zero rows means the id no longer exists or its stored version no longer equals
            // oldVer.
            updateCount = stmt.executeUpdate();

            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // Reached only after a successful write, so a failed update leaves the target's
            // version as it was.
            target.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error updating object in database: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally
        {
            close(stmt);
        }
    }

    /**
     * Reads at most one row per call. It advances the cursor itself, so callers pass the same
     * ResultSet repeatedly and stop when null comes back after the last row. Column values are
     * assigned after unmarshalling, so they replace whatever the XML held for those fields.
     */
    public Dependency restore(ResultSet rs)
        throws PersistenceException {
        Dependency result = null;
        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                
                // Each side is read from its Codestation project column first and falls back to
                // the Anthill profile column when that yields no handle. This matches insert and
                // update, which fill only one column of each pair.
                Handle dependentHandle = DaoSql.DaoSqlHelper.readHandle(
                    rs, CodestationProject.class, "DEPENDENT_CS_PROJECT_ID");
                if (dependentHandle == null) 
                    dependentHandle = DaoSql.DaoSqlHelper.readHandle(
                        rs, AnthillProject.class, "DEPENDENT_ANTHILL_PROFILE_ID");
                    
                Handle dependencyHandle = DaoSql.DaoSqlHelper.readHandle(
                    rs, CodestationProject.class, "DEPENDENCY_CS_PROJECT_ID");
                if (dependencyHandle == null) 
                    dependencyHandle = DaoSql.DaoSqlHelper.readHandle(
                        rs, AnthillProject.class, "DEPENDENCY_ANTHILL_PROFILE_ID");
                    
                int buildCondition = rs.getInt("BUILD_CONDITION");
                Handle statusHandle = DaoSql.DaoSqlHelper.readHandle(rs, Status.class, "STATUS_ID");
                Long buildLifeId = DaoSql.DaoSqlHelper.readLong(rs, "BUILD_LIFE_ID");
    
                // DATA holds the XML written by setXml; the reader is closed even if unmarshalling
                // fails.
                Reader dr = rs.getCharacterStream("DATA");
    
                try {
                    result = 
                        getMarshaller(Dependency.class)
                            .loadFrom(dr);
                }
                finally {
                    dr.close();
                }
    
                result.setId(id);
                result.setVer(version);
                result.dependentHandle = dependentHandle;
                result.dependencyHandle = dependencyHandle;
                result.buildCondition = buildCondition;
                result.statusHandle = statusHandle;
                result.buildLifeId = buildLifeId;
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring object from database: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        return result;
    }

    
    /**
     * Retrieve all dependencies for the given build profile
     */
    @SuppressWarnings("unchecked")
    public Dependency[] restoreAllForBuildProfile(Handle handle)
        throws PersistenceException {
            
        // Collects every Dependency that restore returns for the profile id, then sorts them with
        // Persistent.NameComparator; no matching rows gives an empty array.
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_BUILD_PROFILE));
            // Only the handle's id is bound; the handle's class is not checked.
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            // restore returns null once the cursor passes the last row, which ends the loop.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            Collections.sort(resultList, new Persistent.NameComparator());
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object: " 
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return (Dependency[]) resultList.toArray(new Dependency[resultList.size()]);
    }

    /**
     * Deletes by id alone, with no version check. The PersistenceException thrown when no row is
     * removed is not an SQLException, so it passes the catch below unlogged, but the statement is
     * still closed.
     */
    public void delete(Dependency target)
        throws PersistenceException {
        long id = target.getId();

        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);

            deleteCount = stmt.executeUpdate();
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record! ID: " + id);
            }
            
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error deleting object id: " 
                + id + " in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Same collect-and-sort flow as restoreAllForBuildProfile, using the
     * RESTORE_DEPENDENTS_FOR_PROFILE query with the handle's id as its only parameter.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public Dependency[] restoreDependentsForProfile(Handle handle)
            throws PersistenceException {
            
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_DEPENDENTS_FOR_PROFILE));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            Collections.sort(resultList, new Persistent.NameComparator());
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object: " 
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        Dependency result[] = new Dependency[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Method returns Dependencies with information needed for the report.  
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    public QueryResult<Dependency> restoreForFilter(QueryFilter filter) throws SQLException, PersistenceException {
        // Paging comes from the filter's rows per page and page number. Running the
        // DEPENDENCY_SUMMARY query and building the QueryResult is left to the inherited
        // restoreQueryResultForQuery.
        return restoreQueryResultForQuery(getStatement(DEPENDENCY_SUMMARY), filter.getRowsPerPage(),
                filter.getPageNumber());
    }

    
    /**
     * Returns an array of the dependent project names for the given profile
     */
    @SuppressWarnings("unchecked")
    public String[] getDependentNamesForProfile(Handle handle)
        throws PersistenceException {
                
        // Each row adds its Anthill project name when present, otherwise its Codestation project
        // name, and a row with neither is skipped. Duplicates are kept, and the list is sorted in
        // natural String order.
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(GET_DEPENDENT_NAMES_FOR_PROFILE));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String projectName = rs.getString("ANTHILL_PROJECT_NAME");
                String csProjectName = rs.getString("CS_PROJECT_NAME");
                
                if (projectName != null) {
                    resultList.add(projectName);
                }
                else if (csProjectName != null) {
                    resultList.add(csProjectName);
                }
            }
            
            Collections.sort(resultList);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object: " 
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        String result[] = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Same collect-and-sort flow as the other restore methods, keyed by a Codestation project
     * handle's id; no rows gives an empty array.
     */
    public Dependency[] restoreDependentsForCodestationProject(Handle handle)
        throws PersistenceException {
            
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_DEPENDENTS_FOR_CODESTATION_PROJECT));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            Collections.sort(resultList, new Persistent.NameComparator());
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object: " 
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        Dependency result[] = new Dependency[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    
    /**
     * Resolves a workflow name within a project, requiring exactly one matching row. Zero rows
     * throws the unknown-workflow error and a second row throws the multiple-match error. Neither
     * is an SQLException, so both reach the caller unlogged.
     */
    public Long lookupBuildProfileId(String buildProfileName, String projectName) 
        throws PersistenceException {
        
        Long buildProfileId = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
    
        try {
            String sql = getStatement(LOOKUP_BUILD_PROFILE_ID);
                        
            stmt = getConnection().prepareStatement(sql);
    
            // Parameter order is profile name, then project name.
            stmt.setString(1, buildProfileName);
            stmt.setString(2, projectName);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                // Only the first column of the matching row is read.
                buildProfileId = rs.getLong(1);  
            }
            else {
                throw new PersistenceException("Unknown workflow or project specified");
            }
            
            if (rs.next()) {
                throw new PersistenceException("Could not resolve multiple "
                                                +"matching workflows for workflow '"
                                                 + buildProfileName + "' and project '" 
                                                 + projectName + "'");
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error looking up build profile id: " 
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return buildProfileId;
    }
    
    /**
     * Same exactly-one-row rule as lookupBuildProfileId, keyed by a single project name; the
     * not-found and multiple-match exceptions likewise pass the SQLException handler unlogged.
     */
    public Long lookupCodestationProjectId(String projectName) 
         throws PersistenceException {
         
         Long buildProfileId = null;
         
         PreparedStatement stmt = null;
         ResultSet rs = null;
     
         try {
             String sql = getStatement(LOOKUP_CODESTATION_PROJECT_ID);
                         
             stmt = getConnection().prepareStatement(sql);
     
             stmt.setString(1, projectName);
             
             rs = stmt.executeQuery();
             
             if (rs.next()) {
                 buildProfileId = rs.getLong(1);  
             }
             else {
                 throw new PersistenceException("Unknown project specified");
             }
             
             if (rs.next()) {
                 throw new PersistenceException("Could not resolve multiple "
                                                 +"matching workflows for codestation project '"
                                                  + projectName + "'");
             }
         }
         catch (SQLException e) {
             PersistenceException ex = new PersistenceException("Error looking up project id: " 
                 + e.getMessage(), e);
             log.error(ex.getMessage(), e);
             throw ex;
         }
         finally {
             close(rs, stmt);
         }
         
         return buildProfileId;
     }
    
    /**
     * Resolves an artifact set by name within a profile under the same exactly-one-row rule. The
     * set name is bound first and the profile id second. profileId is unboxed by setLong, so a
     * null id throws NullPointerException before the query runs, and that exception propagates
     * unwrapped.
     */
    public Long lookupArtifactSetId(Long profileId, String setName) 
        throws PersistenceException {
        
        Long artifactSetId = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
    
        try {
            String sql = getStatement(LOOKUP_ARTIFACT_SET_ID);
                        
            stmt = getConnection().prepareStatement(sql);
    
            stmt.setString(1, setName);
            stmt.setLong(2, profileId);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                artifactSetId = rs.getLong(1);  
            }
            else {
                throw new PersistenceException("Unknown artifact set or build profile specified");
            }
            
            if (rs.next()) {
                throw new PersistenceException("Could not resolve multiple "
                                                +"matching sets for builf profile '"
                                                 + profileId + "' and set named '" 
                                                 + setName + "'");
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error looking up artifact set id: " 
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return artifactSetId;
    }
    
    /**
     * Same exactly-one-row rule for an artifact set of a Codestation project. Because this method
     * catches any Exception, the not-found and multiple-match PersistenceExceptions, and a
     * NullPointerException from a null projectId, are wrapped again under the artifact-set lookup
     * message and logged.
     */
    public Long lookupCodestationArtifactSetId(Long projectId, String setName) 
        throws PersistenceException {
        
        Long buildProfileId = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
    
        try {
            String sql = getStatement(LOOKUP_CODESTATION_ARTIFACT_SET_ID);
                        
            stmt = getConnection().prepareStatement(sql);
    
            stmt.setString(1, setName);
            stmt.setLong(2, projectId);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                buildProfileId = rs.getLong(1);  
            }
            else {
                throw new PersistenceException("Unknown project  or artifact set specified");
            }
            
            if (rs.next()) {
                throw new PersistenceException("Could not resolve multiple "
                                                +"matching artifact sets for codestation project '"
                                                 + projectId + "'");
            }
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error looking up artifact set id: " 
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return buildProfileId;
    }

    
    /**
     * Retrieve all dependencies for the given stream
     */
    @SuppressWarnings("unchecked")
    public Dependency[] restoreAllForStream(Long streamId)
        throws PersistenceException {
            
        // Collects the dependencies matched for the stream id and sorts them by name. streamId is
        // unboxed when bound, so it must not be null.
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_STREAM));
            stmt.setLong(1, streamId);
            
            rs = stmt.executeQuery();
            
            Dependency target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            Collections.sort(resultList, new Persistent.NameComparator());
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring dependencies for stream: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return (Dependency[]) resultList.toArray(new Dependency[resultList.size()]);
    }

    /**
     * The parent (dependency), child (dependent) and build condition of every dependency, for the
     * profile dependency cache the build service fills when it starts.
     */
    public List<DependencyTriggerRelationship> restoreAllTriggerRelationshipsForDependencyCache()
        throws PersistenceException {
        // Reads rows directly instead of through restore, so no XML is unmarshalled and only the
        // handles and build condition are built. Each row yields one relationship in query order
        // with no sorting, and SQL failures are wrapped without being logged.
        List<DependencyTriggerRelationship> result = new ArrayList<DependencyTriggerRelationship>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_TRIGGER_RELATIONSHIPS));
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The parent is the dependency side and the child the dependent side, each read
                // from its Codestation column first with the Anthill profile column as fallback;
                // if neither yields a handle, null is passed for that side.
                Handle parent = DaoSql.DaoSqlHelper.readHandle(rs, CodestationProject.class, "DEPENDENCY_CS_PROJECT_ID");
                if (parent == null) {
                    parent = DaoSql.DaoSqlHelper.readHandle(rs, AnthillProject.class, "DEPENDENCY_ANTHILL_PROFILE_ID");
                }
                Handle child = DaoSql.DaoSqlHelper.readHandle(rs, CodestationProject.class, "DEPENDENT_CS_PROJECT_ID");
                if (child == null) {
                    child = DaoSql.DaoSqlHelper.readHandle(rs, AnthillProject.class, "DEPENDENT_ANTHILL_PROFILE_ID");
                }
                result.add(new DependencyTriggerRelationship(parent, child, rs.getInt("BUILD_CONDITION")));
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring dependency trigger relationships: " + e.getMessage(), e);
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }
}
