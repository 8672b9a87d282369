/*
 * Stores build profiles in SQL tables and reads them back. Insert and update bind the profile's
 * fields to named statements. Update uses an optimistic version check, and both then replace the
 * profile's stamp-generator rows wholesale. Restore turns one result-set row into a BuildProfile
 * whose artifact deliver list is backed by a delegate, and the query variants pass statement names
 * to the DaoSql base class. doPessimisticUpdate and incrementValue raise the trailing number of
 * workflow or project property values, writing each new value back through an updatable result
 * set.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.script.stampcontext.StampContextScript;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.commons.util.MapEntryComparator;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * DAO for BuildProfile rows and their stamp-generator rows. All SQL text is fetched by statement
 * name through getStatement, so the parameter order in each method must match the named statement.
 */
public class BuildProfileDaoSql extends DaoSql<BuildProfile> {

    private static final Logger log = Logger.getLogger(BuildProfileDaoSql.class.getName());
    
    /**
     * Statement-name keys passed to getStatement or to the base class query helpers. They are not
     * SQL text themselves.
     */
    private static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_ACTIVE_FOR_PROJECT = "RESTORE_ALL_ACTIVE_FOR_PROJECT";
    private static final String RESTORE_ALL_EXECUTABLE_FOR_PROJECT = "RESTORE_ALL_EXECUTABLE_FOR_PROJECT";
    private static final String RESTORE_ALL_FOR_SOURCE_CONFIG = "RESTORE_ALL_FOR_SOURCE_CONFIG";
    private static final String RESTORE_FOR_WORKFLOW = "RESTORE_FOR_WORKFLOW";
    private static final String RESTORE_FOR_PROJECT_AND_WORKFLOW = "RESTORE_FOR_PROJECT_AND_WORKFLOW";
    private static final String RESTORE_FOR_PROJECT_AND_WORKFLOW_IDS = "RESTORE_FOR_PROJECT_AND_WORKFLOW_IDS";
    private static final String RESTORE_ALL_FOR_LIFE_CYCLE_MODEL = "RESTORE_ALL_FOR_LIFE_CYCLE_MODEL";
    private static final String IS_ARTIFACT_SET_IN_USE = "IS_ARTIFACT_SET_IN_USE";
    private static final String INSERT_STAMP_GENERATOR = "INSERT_STAMP_GENERATOR";
    private static final String REMOVE_ALL_STAMP_GENERATORS = "REMOVE_ALL_STAMP_GENERATORS";
    private static final String RESTORE_ALL_STAMP_GENERATORS = "RESTORE_ALL_STAMP_GENERATORS";
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.PersistentObject)
     */
    @Override
    public void insert(BuildProfile target)
            throws PersistenceException {
        
        // Insert writes the profile's current id and version as they are and does not advance the
        // version, unlike update.
        final long id = target.getId();
        final long ver = target.getVer();
        
        PreparedStatement stmt = null;
        
        // Write permission on the owning project is asserted before any statement is prepared or
        // executed.
        Authority.getInstance().assertPermission(target.projectHandle, "write");

        try {
            // The column counter is bumped before each bind. The INSERT placeholders are
            // therefore, in order, id, version, name, description, source config, workflow,
            // project, trigger flag and conflict-strategy name.
            int col = 0;
            stmt = this.getConnection().prepareStatement(getStatement("INSERT"));
            col++;
    		stmt.setLong(col, id);
    		col++;
    		stmt.setLong(col, ver);
    		col++;
            stmt.setString(col, target.getName());
            col++;
            stmt.setString(col, target.getDescription());
            
            Handle sourceConfigHandle = target.sourceConfigHandle;
            // A source config is optional and is bound as a NUMERIC SQL NULL when absent. The
            // workflow and project handles are read without a null check, so a profile without
            // them fails here with a NullPointerException.
            if (sourceConfigHandle != null) {
                col++;
                stmt.setLong(col, sourceConfigHandle.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            Handle workflowHandle = target.workflowHandle;
            col++;
            stmt.setLong(col, workflowHandle.getId());
            
            Handle projectHandle = target.projectHandle;
            col++;
            stmt.setLong(col, projectHandle.getId());
            
            col++;
            DaoSqlHelper.setBoolean(stmt, col, (target.isTriggerOnlyDependencies()));
            col++;
            // The conflict strategy is stored by its name, which restore turns back into the enum
            // through ConflictStratEnum.getEnum.
            stmt.setString(col, target.getDependencyConflictStrategy().getName());

            stmt.executeUpdate();
            // Stamp generators are written only after the profile row. A null map skips this step,
            // while an empty map removes every existing generator row for this id.
            storeAllStampGeneratorsForProfile(target, target.styleHandle2stampToken);
        }
        catch (RuntimeException e) {
            // Runtime exceptions, including those from the permission check, propagate unchanged.
            // Only checked exceptions are logged and wrapped.
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.PersistentObject)
     */
    @Override
    public void update(BuildProfile target)
            throws PersistenceException {
        
        // Optimistic locking: the row is rewritten with the version plus one only where the old
        // version still matches. For example, with version 4 in memory, the statement binds 5 as
        // the new version and 4 as the expected one.
        final long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: "+id + ", oldVer: "+oldVer);
        long newVer = oldVer + 1;
        log.debug("id: "+id + ", oldVer: "+oldVer + ", newVer: "+newVer);
        PreparedStatement stmt = null;
        
        int updateCount = 0;
        
        // A human-readable copy of the SQL with each placeholder filled in. It is used only in the
        // message of a wrapped SQLException.
        String stmtString = "";
        
        try {
            
            int col = 0;
            
            stmt = this.getConnection().prepareStatement(getStatement("UPDATE"));
            stmtString = getStatement("UPDATE");
            col++;
    		stmt.setLong(col, newVer);
    		// replaceFirst on the regex \? fills the next placeholder in order. Strings go through
    		// Matcher.quoteReplacement so that a $ or backslash in a name or description is
    		// inserted literally.
    		stmtString = stmtString.replaceFirst("\\?", ""+newVer);
    		
            col++;
            stmt.setString(col, target.getName());
            stmtString = stmtString.replaceFirst("\\?", 
                Matcher.quoteReplacement(""+target.getName()));
            
            col++;
            stmt.setString(col, target.getDescription());
            stmtString = stmtString.replaceFirst("\\?", 
                Matcher.quoteReplacement(""+target.getDescription()));
            
            // The UPDATE order differs from INSERT: new version, name, description, project,
            // source config, workflow, trigger flag and strategy come first. The WHERE parameters
            // id, old version and user id follow.
            Handle projectHandle = target.projectHandle;
            col++;
            stmt.setLong(col, projectHandle.getId());
            stmtString = stmtString.replaceFirst("\\?", ""+projectHandle.getId());
            
            Handle sourceConfigHandle = target.sourceConfigHandle;
            if (sourceConfigHandle != null) {
                col++;
                stmt.setLong(col, sourceConfigHandle.getId());
                stmtString = stmtString.replaceFirst("\\?", ""+sourceConfigHandle.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
                stmtString = stmtString.replaceFirst("\\?", "NULL");
            }
            
            Handle workflowHandle = target.workflowHandle;
            col++;
            stmt.setLong(col, workflowHandle.getId());
            stmtString = stmtString.replaceFirst("\\?", ""+workflowHandle.getId());
            
            col++;
            DaoSqlHelper.setBoolean(stmt, col, target.isTriggerOnlyDependencies());
            stmtString = stmtString.replaceFirst("\\?", ""+target.isTriggerOnlyDependencies());
            
            col++;
            stmt.setString(col, target.getDependencyConflictStrategy().getName());
            stmtString = stmtString.replaceFirst("\\?", ""+target.getDependencyConflictStrategy().getName());

            col++;
            stmt.setLong(col, id);
            stmtString = stmtString.replaceFirst("\\?", ""+id);
            col++;
            stmt.setLong(col, oldVer);
            stmtString = stmtString.replaceFirst("\\?", ""+oldVer);
            col++;
            // The current user's id, taken from the inherited user field, is the last parameter of
            // the UPDATE.
            stmt.setLong(col, user.getId());
            stmtString = stmtString.replaceFirst("\\?", ""+user.getId());

            updateCount = stmt.executeUpdate();
            
            // if we didn't update any rows, throw concurrent modification exception...
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            storeAllStampGeneratorsForProfile(target, target.styleHandle2stampToken);

            // The in-memory version is advanced only after the row and the generators were
            // written, so any failure leaves the object at its old version.
            target.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (SQLException sql) {
            PersistenceException ex = new PersistenceException(
                "Error updating object in database: " + sql.getMessage() + " Statement: " + stmtString, sql);
            log.error(ex.getMessage(), sql);
            throw ex;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error updating object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public BuildProfile restore(ResultSet rs)
            throws PersistenceException {
        
        BuildProfile result = null;
    
        try {
            // Only the first row is read. An empty result set yields null rather than an
            // exception.
            if (rs.next()) {
            
                result = new BuildProfile(false);
                
                // The expected column order is: id, version, name, description, project id,
                // project name, source config id, source config class name, workflow id, workflow
                // name, trigger flag and conflict strategy.
                int col = 0;
                col++; Long id = rs.getLong(col);
                col++; long ver = rs.getLong(col);
                col++; String name = rs.getString(col);
                col++; String desc = rs.getString(col);
                col++; Long projectId = rs.getLong(col);
                col++; String projectName = rs.getString(col);
                NamedHandle projectHandle = new NamedHandle(Project.class, projectId, projectName);
                Handle sourceConfigHandle = null;
                col++; long sourceConfigId = rs.getLong(col);
                // getLong returns 0 for SQL NULL, so wasNull decides whether a source config
                // exists. The source config class-name column is consumed by col++ in both
                // branches to keep the later columns aligned.
                if (!rs.wasNull()) {
                    col++;
                    String sourceConfigClassName = rs.getString(col);
                    // The handle's class comes from the stored class name. An unknown name raises
                    // ClassNotFoundException, which is wrapped as a PersistenceException below.
                    Class sourceConfigClass = Class.forName(sourceConfigClassName);
                    sourceConfigHandle = new Handle(sourceConfigClass, Long.valueOf(sourceConfigId));
                }
                else {
                    col++;
                }
                col++; Long workflowId = rs.getLong(col);
                col++; String workflowName = rs.getString(col);
                NamedHandle workflowHandle = new NamedHandle(Workflow.class, workflowId, workflowName);
                col++; boolean triggerOnlyDependencies = DaoSqlHelper.readBoolean(rs, col);
                col++; BuildProfile.ConflictStratEnum conflictStrategy = BuildProfile.ConflictStratEnum.getEnum(rs.getString(col));
                
                // Fields are assigned directly rather than through setters, on the object built
                // with the false constructor argument.
                result.setId(id);
                result.setVer(ver);
                
                result.name = name;
                result.description = desc;
                result.projectHandle = projectHandle;
                result.sourceConfigHandle = sourceConfigHandle;
                result.workflowHandle = workflowHandle;
                result.triggerOnlyDependencies = triggerOnlyDependencies;
                result.conflictStrategy = conflictStrategy;
                
                // The artifact deliver list is a LazyPersistentArrayList whose GenericDelegate
                // names ArtifactDeliverPatterns' restoreAllForBuildProfile method, with this
                // profile's id as its single Long argument.
                result.artifactDeliverList = new LazyPersistentArrayList<ArtifactDeliverPatterns>(
                    new GenericDelegate(
                        ArtifactDeliverPatterns.class, 
                        "restoreAllForBuildProfile", 
                        new Class[] {Long.class}, id));
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        return result;
    }    
    
    // RESTORE ALL
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restoreAll()
     */
    @Override
    public BuildProfile[] restoreAll() throws PersistenceException {
        // The base class result is converted into a typed BuildProfile array by cloneArrayAs.
        BuildProfile[] profiles = cloneArrayAs(super.restoreAll(), BuildProfile[].class);
        return profiles;
    }
    
    public BuildProfile[] restoreAllActive() 
            throws PersistenceException {
        BuildProfile[] profiles = this.restoreAllBuildProfilesForQuery(RESTORE_ALL_ACTIVE);
        return profiles;
    }

    /**
     * Overloads that take a domain object convert it with Handle.valueOf and delegate to the
     * Handle-based version of the same query.
     */
    public BuildProfile[] restoreAllForProject(Project project) 
            throws PersistenceException {
        BuildProfile[] profiles = restoreAllForProject(Handle.valueOf(project));
        return profiles;
    }
    
    public BuildProfile[] restoreAllForProject(Handle handle) 
            throws PersistenceException {
        BuildProfile[] profiles = this.restoreAllBuildProfilesForQuery(
            RESTORE_ALL_FOR_PROJECT, handle);
        return profiles;
    }
    
    public BuildProfile[] restoreAllForLifeCycleModel(Handle handle) 
            throws PersistenceException {
        BuildProfile[] profiles = this.restoreAllBuildProfilesForQuery(
            RESTORE_ALL_FOR_LIFE_CYCLE_MODEL, handle);
        return profiles;
    }
    
    
    public BuildProfile[] restoreAllActiveForProject(Project project) 
            throws PersistenceException {
        BuildProfile[] profiles = restoreAllActiveForProject(Handle.valueOf(project));
        return profiles;
    }
    
    public BuildProfile[] restoreAllActiveForProject(Handle handle) 
            throws PersistenceException {
        BuildProfile[] profiles = this.restoreAllBuildProfilesForQuery(
            RESTORE_ALL_ACTIVE_FOR_PROJECT, handle);
        return profiles;
    }
    
    public BuildProfile[] restoreAllExecutableForProject(Project project) 
            throws PersistenceException {
        BuildProfile[] profiles = restoreAllExecutableForProject(Handle.valueOf(project));
        return profiles;
    }
    
    public BuildProfile[] restoreAllExecutableForProject(Handle handle) 
            throws PersistenceException {
        BuildProfile[] profiles = this.restoreAllBuildProfilesForQuery(
            RESTORE_ALL_EXECUTABLE_FOR_PROJECT, handle);
        return profiles;
    }
    
    public BuildProfile[] restoreAllForSourceConfig(SourceConfig sourceConfig) 
            throws PersistenceException {
        BuildProfile[] profiles = restoreAllForSourceConfig(Handle.valueOf(sourceConfig));
        return profiles;
    }
    
    public BuildProfile[] restoreAllForSourceConfig(Handle handle) 
            throws PersistenceException {
        BuildProfile[] profiles = this.restoreAllBuildProfilesForQuery(
            RESTORE_ALL_FOR_SOURCE_CONFIG, handle);
        return profiles;
    }
    
    /**
     * The single-result lookups go through restoreSingleForQuery with the statement name and
     * parameters in placeholder order.
     */
    public BuildProfile restoreForWorkflow(Handle handle)
            throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_WORKFLOW, handle);
    }
    
    public BuildProfile restoreForProjectAndWorkflow(String projectName, String workflowName)
            throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_PROJECT_AND_WORKFLOW, projectName, workflowName);
    }

    public BuildProfile restoreForProjectAndWorkflowIds(Long projectId, Long workflowId)
        throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_PROJECT_AND_WORKFLOW_IDS, projectId, workflowId); 
    }
    
    
    /**
     * Shared helper for the multi-row queries. It passes the statement name, the array type to
     * build and the placeholder values to the base class.
     */
    protected BuildProfile[] restoreAllBuildProfilesForQuery(
            String statementName, Object... paramValues)
            throws PersistenceException {
        return super.restoreAllForQuery(statementName, BuildProfile[].class, paramValues);
    }
    
    @Override
    public void delete(BuildProfile profile)
            throws PersistenceException {
        // Generator rows are removed before the profile row by storing an empty map, which deletes
        // them all and inserts none.
        deleteAllStampGeneratorsForProfile(profile);
        super.delete(profile);
    }
    
    // is artifact set handle in use
    /**
     * Determines if the given artifact set is used by a build profile.
     * 
     * @param artifactSetHandle The handle of the artifact set.
     * @return True if the artifact set is used by a build profile; false otherwise.
     * @throws PersistenceException if a SQLException occurs.
     */
    public boolean isArtifactSetInUseByBuildProfile(Handle artifactSetHandle) throws PersistenceException {
        // Stays false when the query returns no row. Otherwise the first column of the first row
        // is read as a count, and any positive value means in use.
        boolean result = false;
        
        try {
            String query = getStatement(IS_ARTIFACT_SET_IN_USE);
            
            PreparedStatement stmt = this.getConnection().prepareStatement(query);
            
            // The nested finally blocks close the result set and then the statement even when the
            // query throws.
            try {
                DaoSqlHelper.setLong(stmt, 1, artifactSetHandle.getId());
                
                ResultSet rs = stmt.executeQuery();
                
                try {
                    if (rs.next()) {
                        result = rs.getLong(1) > 0;
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            // SQL failures are wrapped here without being logged, unlike the other methods.
            throw new PersistenceException("Error querying artifact set usage in database: " + e.getMessage(), e);
        }
        
        return result;
    }
    
    public Map<Handle, NewStampGenerator> restoreAllStampGeneratorForProfile(
            BuildProfile profile) throws PersistenceException {
        
        // The map is keyed by stamp style handle, so if two rows share a style the later row
        // replaces the earlier one.
        Map<Handle, NewStampGenerator> result = new HashMap<Handle, NewStampGenerator>(); 
        final long id = profile.getId();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_STAMP_GENERATORS));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ClassMetaData cmd = ClassMetaData.get(NewStampGenerator.class);
                NewStampGenerator gen = new NewStampGenerator();
                Handle styleHandle = DaoSqlHelper.readHandle(rs, StampStyle.class, "STAMP_STYLE_ID");
                Handle contextScriptHandle = DaoSqlHelper.readHandle(rs, StampContextScript.class, "STAMP_CONTEXT_SCRIPT_ID");
                String value = rs.getString("VALUE");
                
                // Value and context-script handle are set both through ClassMetaData field
                // injection and by direct assignment on the new generator.
                cmd.injectFieldValue(gen, "value", value);
                cmd.injectFieldValue(gen, "contextScriptHandle", contextScriptHandle);
                
                gen.value = value;
                gen.contextScriptHandle = contextScriptHandle;
                // Each generator is linked back to the profile passed in, not to one read from the
                // row.
                gen.setOwner(profile);
                
                result.put(styleHandle, gen);
            }
        }
        catch (SQLException e) {
            String message = "Error retreiving Workflow Properties from database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            // Both the result set and the statement are closed on success and on failure.
            close(rs, stmt);
        }
        return result;
    }
    private void deleteAllStampGeneratorsForProfile(BuildProfile profile)
            throws PersistenceException {
        // Clearing is done by storing an empty map: the delete statement runs and the insert loop
        // has nothing to do.
        storeAllStampGeneratorsForProfile(profile, new HashMap<Handle, NewStampGenerator>());
    }
    
    @SuppressWarnings("unchecked")
    private void storeAllStampGeneratorsForProfile(BuildProfile profile, 
                Map<Handle, NewStampGenerator> propList) throws PersistenceException {
        // A null map leaves the existing generator rows unchanged. Insert and update then write
        // the profile row only.
        if (propList == null) {
            return;
        }
        PreparedStatement stmt = null;
        log.trace("propList:" + propList.size());
        try {
            // Replace-all semantics: every generator row for the profile is deleted first, then
            // the entries in the map are inserted again.
            stmt = this.getConnection().prepareStatement(getStatement(REMOVE_ALL_STAMP_GENERATORS));
            stmt.setLong(1, profile.getId());
            stmt.execute();
            close(stmt);

            Iterator itr = propList.entrySet().iterator();
            // The project's life cycle model and the insert statement are prepared only when there
            // is at least one entry.
            if (itr.hasNext()) {
                LifeCycleModel lcm = profile.getProject().getLifeCycleModel();
                stmt = this.getConnection().prepareStatement(getStatement(INSERT_STAMP_GENERATOR));
                while (itr.hasNext()) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    Handle styleHandle = (Handle) entry.getKey();
                    try {
                        // Each style handle is dereferenced to compare its group's life cycle
                        // model with the project's. Entries for styles of another model are
                        // skipped without error.
                        StampStyle style = (StampStyle) styleHandle.dereference();
                        // only styles of the project's life cycle model are stored
                        if (lcm.equals(style.getStampStyleGroup().getLifeCycleModel())) {
                            NewStampGenerator gen = (NewStampGenerator) entry.getValue();
                            // A null generator value is skipped, so no row is written for that
                            // style.
                            if (gen == null) continue;
                            int col = 0;
                            // Insert column order: profile id, style handle, generator value and
                            // context-script handle.
                            col++;DaoSqlHelper.setLong(stmt, col, profile.getId());
                            col++;DaoSqlHelper.setLong(stmt, col, styleHandle);
                            col++;stmt.setString(col, gen.getValue());
                            col++;DaoSqlHelper.setLong(stmt, col, gen.getContextScriptHandle());
                            
                            stmt.executeUpdate();
                        }
                    }
                    catch (Exception e) {
                        log.error(e.getMessage(), e);
                        throw new PersistenceException(
                            "Error storing object in database: " + e.getMessage(), e);
                    }
                }
            }
            close(stmt);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
      
    /**
     * Matches the last run of digits that is followed only by non-digits up to the end of the
     * string. For "1.2.9-beta", group 1 is "9" and group 2 is "-beta".
     */
    private static final Pattern lastDigitsPtrn = Pattern.compile("(\\d+)(\\D*)\\z");

    private static final String RESTORE_WORKFLOW_PROP_FOR_UPDATE = "RESTORE_WORKFLOW_PROP_FOR_UPDATE";
    private static final String RESTORE_PROJECT_PROP_FOR_UPDATE = "RESTORE_PROJECT_PROP_FOR_UPDATE";

    /**
     * Increments the trailing number of each named workflow property, or project property if there is
     * no such workflow property, updating the locked row and returning the new values by name.
     */
    public HashMap<String, String> doPessimisticUpdate(WorkflowCase wcase, HashMap<String, Integer> params) throws PersistenceException {
        HashMap<String, String> result = new HashMap<String, String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String workflowPropSql = getStatement(RESTORE_WORKFLOW_PROP_FOR_UPDATE);
        String projectPropSql = getStatement(RESTORE_PROJECT_PROP_FOR_UPDATE);
        
        try {
            // The entries are copied out of the HashMap and sorted with MapEntryComparator, so
            // properties are processed in the comparator's order rather than in hash order.
            Map.Entry<String, Integer>[] entries = new Map.Entry[params.size()];
            params.entrySet().toArray(entries);
            Arrays.sort(entries, new MapEntryComparator());
            for (Map.Entry<String, Integer> param : entries) {
                String propName = param.getKey();
                // The increment is unboxed here, so a null value in params fails with a
                // NullPointerException.
                int incrBy = param.getValue();
                String propValue = null;
                if (propValue == null) {
                    // The workflow property is tried first. A forward-only, updatable result set
                    // lets the new value be written back into the row just read, through
                    // updateString and updateRow.
                    stmt = getConnection().prepareStatement(workflowPropSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    stmt.setLong(1, wcase.getWorkflow().getId());
                    stmt.setString(2, propName);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        String currentVersion = rs.getString(1);
                        String newVersion = incrementValue(currentVersion, incrBy);
                        if (newVersion != null) {
                            rs.updateString(1, newVersion);
                            rs.updateRow();
                            propValue = newVersion;
                        }
                        else {
                            // A matching property whose value has no digits fails at once, without
                            // falling back to the project property.
                            throw new PersistenceException("Did not find any numbers within value "+currentVersion+" for "+propName);
                        }
                    }
                    rs.close();
                    close(stmt);
                }
                // The project property is consulted only when the workflow query returned no row.
                if (propValue == null) {
                    stmt = getConnection().prepareStatement(projectPropSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    stmt.setLong(1, wcase.getProject().getId());
                    stmt.setString(2, propName);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        String currentVersion = rs.getString(1);
                        String newVersion = incrementValue(currentVersion, incrBy);
                        if (newVersion != null) {
                            rs.updateString(1, newVersion);
                            rs.updateRow();
                            propValue = newVersion;
                        }
                        else {
                            throw new PersistenceException("Did not find any numbers within value "+currentVersion+" for "+propName);
                        }
                    }
                    rs.close();
                    close(stmt);
                }
               
                if (propValue != null) {
                    result.put(propName, propValue);
                }
                else {
                    // A name found in neither place aborts the call. Properties handled earlier in
                    // the loop have already been written back.
                    throw new PersistenceException("Did not find updatable property "+propName+" (updatable properties are Project and Workflow properties)");
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring Versions: "+e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Closes whatever result set and statement were open last, which also covers the
            // exception paths inside the loop.
            close(rs, stmt);
        }    
        return result;
    }

    /**
     * Adds incrBy to the last group of digits in the value, keeping its width.
     * @return the new value, or null if the value has no digits
     */
    private String incrementValue(String currentValue, int incrBy) {
        // find() locates the final digit run through the \z anchor. For "build-0099" with incrBy
        // 1, the run is "0099" and 99 + 1 = 100, so the result is "build-0100".
        Matcher lastDigitsMtch = lastDigitsPtrn.matcher(currentValue);
        StringBuffer newVersion = new StringBuffer();
        if (lastDigitsMtch.find()) {
            String digits = lastDigitsMtch.group(1);
            // A run of digits too large for an int makes parseInt throw NumberFormatException.
            int currentDigits = Integer.parseInt(digits);
            int newDigits = currentDigits + incrBy;
            NumberFormat format = NumberFormat.getInstance();
            // The minimum integer digits keep the original width, so leading zeros survive, but
            // the number can grow: "v9" + 1 gives "v10". Grouping is off, so 1000 is not written
            // as "1,000".
            format.setMinimumIntegerDigits(digits.length());
            format.setGroupingUsed(false);
            // The whole match, digits plus trailing non-digits, is replaced by the new number
            // followed by group 2. quoteReplacement keeps any $ or backslash in that suffix
            // literal.
            lastDigitsMtch.appendReplacement(newVersion, Matcher.quoteReplacement(format.format(newDigits) + lastDigitsMtch.group(2)));
            lastDigitsMtch.appendTail(newVersion);
            return newVersion.toString();
        }
        else {
            // A null return tells doPessimisticUpdate that the value holds no digits at all.
            return null;
        }
    }
}
