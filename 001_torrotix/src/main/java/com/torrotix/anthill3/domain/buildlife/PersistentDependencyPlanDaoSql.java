/*
 * Stores dependency plans in SQL: each plan's fail, warn and transitive flags become 1 or 0
 * columns next to its conflict message, and each artifact resolve gets a row of its own. Insert
 * and update write the plan row, then call storeArtifactResolves to apply the pending changes in
 * skipSet and transferSet. Each row that restore(ResultSet) reads is followed by
 * restoreArtifactResolves, which rebuilds both sets for that plan. Every statement is looked up by
 * key through getStatement and prepared on getConnection(). A life reference takes two columns,
 * one for BuildLife ids and one for CodestationBuildLife ids. SQLExceptions are rethrown as
 * PersistenceException.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Extends the build-life DAO with plan-specific persistence. Each plan read also issues a nested
 * query for its resolves while the outer result set is still open.
 */
public class PersistentDependencyPlanDaoSql extends CodestationCompatableBuildLifeDaoSql {
    private final static Logger log = Logger.getLogger(PersistentDependencyPlanDaoSql.class.getName());


    /**
     * The constants below are statement keys passed to getStatement, not SQL text.
     */
    protected static final String RESTORE_ALL_DEPENDENT_UPON_BUILDLIFE 
        = "RESTORE_ALL_DEPENDENT_UPON_BUILDLIFE";
    
    protected static final String DELETE_ARTIFACT_RESOLVE = "DELETE_ARTIFACT_RESOLVE";
    protected static final String DELETE_ARTIFACT_RESOLVE_NULL = "DELETE_ARTIFACT_RESOLVE_NULL";
    protected static final String INSERT_ARTIFACT_RESOLVE = "INSERT_ARTIFACT_RESOLVE";
    
    protected static final String IS_ARTIFACT_SET_IN_USE = "IS_ARTIFACT_SET_IN_USE";

    public PersistentDependencyPlanDaoSql() {
        super();
    }

    //******************************************************************************************
    // Data Access
    //******************************************************************************************

    /**
     * Insert a persistent object into the database.
     * 
     * @param target The object to be inserted.
     * @exception PersistenceException
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        // The caller must already have assigned the id and version; insert binds them as the first
        // two parameters and does not change them.
        long id = target.getId();
        long ver = target.getVer();
    
        try {
            PersistentDependencyPlan plan = (PersistentDependencyPlan) target;
        
        
            String query = getStatement("INSERT");
            PreparedStatement stmt = getConnection().prepareStatement(query);
    
            try {
                int col = 0;
                col++;
                stmt.setLong(col, id);
                col++;
                stmt.setLong(col, ver);
            
                col++;
                // Parameter order is id, version, fail, warn, transitive, conflict message, and it
                // must match the INSERT statement.
                DaoSql.DaoSqlHelper.setLong(stmt, col, plan.fail ? 1l : 0l);

                col++;
                DaoSql.DaoSqlHelper.setLong(stmt, col, plan.warn ? 1l : 0l);

                col++;
                DaoSql.DaoSqlHelper.setLong(stmt, col, plan.transitiveEnabled ? 1l : 0l);

                col++;
                stmt.setString(col, plan.conflictMessage);

                // An insert that affects no row is reported as a concurrent modification, and the
                // resolves are then not stored.
                if (stmt.executeUpdate() == 0) {
                    throw new ConcurrentModificationException("Error inserting persistent-dependency-plan " + id + " in database");
                }
                
                // The resolves are written only after the plan row exists, on the same connection.
                storeArtifactResolves(plan);
            }
            finally {
                stmt.close();
            }
            
            

        }
        catch (SQLException e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
    }

    /**
     * Update a persistent object in the database.
     * 
     * @param target The object to be updated.
     * @exception PersistenceException
     */
    @Override
    public void update(Persistent target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic versioning: the row is written with oldVer + 1, so a plan at version 3 binds
        // 4 as the new version and 3 in the last parameter.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
    
        try {
            PersistentDependencyPlan plan = (PersistentDependencyPlan) target;
            
            String querry = getStatement("UPDATE");
            PreparedStatement stmt = getConnection().prepareStatement(querry);
    
            try {
                int col = 0;
                col++;
                stmt.setLong(col, newVer);

                col++;
                DaoSql.DaoSqlHelper.setLong(stmt, col, plan.fail ? 1l : 0l);

                col++;
                DaoSql.DaoSqlHelper.setLong(stmt, col, plan.warn ? 1l : 0l);

                col++;
                DaoSql.DaoSqlHelper.setLong(stmt, col, plan.transitiveEnabled ? 1l : 0l);
                
                col++;
                stmt.setString(col, plan.conflictMessage);
                
                // The id and the old version come last, after the data columns, so they line up
                // with the statement's selection parameters.
                col++;
                stmt.setLong(col, id);
                col++;
                stmt.setLong(col, oldVer);
            
                // No updated row means another writer changed the version or the row is gone. The
                // exception is thrown before setVer, so the in-memory version stays at oldVer.
                if (stmt.executeUpdate() == 0) {
                    throw new ConcurrentModificationException("Error updating persistent-dependency-plan " + id + " in database");
                }
                
                // The version is bumped only after the row was written, and before the resolves
                // are stored.
                target.setVer(newVer);

                storeArtifactResolves(plan);
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
    }


    /**
     * Returns every plan the RESTORE_ALL_DEPENDENT_UPON_BUILDLIFE query yields for the given life.
     * The LinkedHashSet keeps query order and drops plans that are equal to one already added.
     */
    public PersistentDependencyPlan[] restoreAllDependentUponBuildLife(CodestationCompatableBuildLife life) throws PersistenceException {
        Set<PersistentDependencyPlan> result = new LinkedHashSet<PersistentDependencyPlan>();

        try {
            String query = getStatement(RESTORE_ALL_DEPENDENT_UPON_BUILDLIFE);
            PreparedStatement stmt = getConnection().prepareStatement(query);
            
            try {
                // Now set life handle
                if (life instanceof BuildLife) {
                    DaoSql.DaoSqlHelper.setLong(stmt, 1, life.getId());
                    DaoSql.DaoSqlHelper.setLong(stmt, 2, Long.MIN_VALUE);
                }
                else if (life instanceof CodestationBuildLife) {
                    DaoSql.DaoSqlHelper.setLong(stmt, 1, Long.MIN_VALUE);
                    DaoSql.DaoSqlHelper.setLong(stmt, 2, life.getId());
                }
                else {
                    // Any other life class raises an unchecked IllegalArgumentException, which the
                    // SQLException handler does not wrap.
                    throw new IllegalArgumentException("Can not handle buildlife of class " + life.getClass());
                }
                
                ResultSet rs = stmt.executeQuery();
                try {
                    PersistentDependencyPlan plan = null;
                    // Each restore(rs) call consumes one row and returns null once the rows run
                    // out, which ends the loop.
                    while ((plan = (PersistentDependencyPlan) restore(rs)) != null) {
                        result.add(plan);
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
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        
        // An empty query result gives an empty array, never null.
        return result.toArray(new PersistentDependencyPlan[0]);
    }

    /**
     * Restore a persistent object from the database.
     * 
     * @param id The ID of the object to be restored.
     * @return A Persistent object restored from the database.
     * @exception PersistenceException
     */
    @Override
    public Persistent restore(Long id) throws PersistenceException {
        try {
            // The RESTORE statement takes the id as its single parameter. A null id fails when it
            // is unboxed for setLong.
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("RESTORE"));
            
            try {
                stmt.setLong(1, id);
                ResultSet rs = stmt.executeQuery();
                try {
                    // Only the first row is used. With no match the method returns null.
                    return restore(rs);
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
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
    }
    
    /**
     * Restore a persistent object from a ResultSet.
     * 
     * @param rs the result set.
     * @exception PersistenceException
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        try {
            // Advances the cursor by exactly one row. Callers either loop on this method or read a
            // single row.
            if (rs.next()) {  
                PersistentDependencyPlan result = new PersistentDependencyPlan(null, false);
                
                result.setId(DaoSql.DaoSqlHelper.readLong(rs, "ID"));
                result.setVer(DaoSql.DaoSqlHelper.readLong(rs, "VERSION"));
                // Any nonzero flag value reads as true. The columns are read by name, so their
                // order in the query does not matter.
                result.warn = rs.getInt("DO_WARN") == 0 ? false : true;
                result.fail = rs.getInt("DO_FAIL") == 0 ? false : true;
                
                result.transitiveEnabled = rs.getInt("TRANSITIVE_ENABLED") == 0 ? false : true;
                result.conflictMessage = rs.getString("CONFLICT_MESSAGE");
                
                // Runs a separate query per plan row, so restoring n plans issues n extra queries.
                restoreArtifactResolves(result);
                
                return result;
            }
            return null;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }

    @Override
    public void delete(Persistent target) throws PersistenceException {
        PersistentDependencyPlan plan = (PersistentDependencyPlan) target;

        // Both resolve sets are cleared before the superclass delete runs, so that delete sees a
        // plan with no resolves.
        plan.skipSet.clear();
        plan.transferSet.clear();
        
        super.delete(target);
    }
    
    /**
     * Returns true when the first column of the first row of the IS_ARTIFACT_SET_IN_USE query is
     * positive. If the query returns no row, the result is false.
     */
    public boolean isArtifactSetInUseByDependency(Handle artifactSetHandle) throws PersistenceException {
        boolean result = false;
        
        try { 
            String query = getStatement(IS_ARTIFACT_SET_IN_USE);

            PreparedStatement stmt = getConnection().prepareStatement(query);
            
            try {
                DaoSql.DaoSqlHelper.setLong(stmt, 1, artifactSetHandle.getId());
                
                ResultSet rs = stmt.executeQuery();
                
                try {
                    if (rs.next()) {
                        result = (rs.getLong(1) > 0);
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
            throw new PersistenceException("Error querying artifact set usage in database: " + e.getMessage(), e);
        }
        
        
        return result;
    }


    /**
     * Writes only the pending changes of both sets: all inserts through one reused statement, then
     * all deletes. The sets are fixated only after every statement succeeded. Any SQLException
     * skips the fixate, so the pending changes stay recorded.
     */
    protected void storeArtifactResolves(PersistentDependencyPlan plan) throws PersistenceException {
        try {
            PersistentSet skipSet = plan.skipSet;
            PersistentSet transferSet = plan.transferSet;

            // The same insert statement serves skip and transfer resolves;
            // setArtifactResolveInsertParameters clears the previous parameters on each call.
            PreparedStatement insertStmt = getConnection().prepareStatement(getStatement(INSERT_ARTIFACT_RESOLVE));
            try {
                for (PersistentDependencyPlanArtifactResolve resolve : 
                    (Set<PersistentDependencyPlanArtifactResolve>) skipSet.getInsertedSet()) {
                    setArtifactResolveInsertParameters(insertStmt, plan, resolve);
                    
                    insertStmt.executeUpdate();
                }
                
                for (PersistentDependencyPlanArtifactResolve resolve : 
                    (Set<PersistentDependencyPlanArtifactResolve>) transferSet.getInsertedSet()) {
                    setArtifactResolveInsertParameters(insertStmt, plan, resolve);
                    
                    insertStmt.executeUpdate();
                }
                
            }
            finally {
                insertStmt.close();
            }
            
            // Two delete statements are needed because the one for a null directory takes one
            // parameter fewer than the other.
            PreparedStatement delStmt = getConnection().prepareStatement(getStatement(DELETE_ARTIFACT_RESOLVE));
            PreparedStatement delStmtNull = getConnection().prepareStatement(getStatement(DELETE_ARTIFACT_RESOLVE_NULL));
            try {
                for (PersistentDependencyPlanArtifactResolve resolve : 
                    (Set<PersistentDependencyPlanArtifactResolve>) skipSet.getDeletedSet()) {
                    
                    // Deletes from skipSet ignore the row count, so a skip resolve with no
                    // matching row is passed over silently.
                    if (resolve.directory == null) {
                        delStmtNull.clearParameters();
                        setArtifactResolveDeleteParameters(delStmtNull, plan, resolve);

                        delStmtNull.executeUpdate();
                    }
                    else {
                        delStmt.clearParameters();
                        setArtifactResolveDeleteParameters(delStmt, plan, resolve);

                        delStmt.executeUpdate();
                    }
                }

                for (PersistentDependencyPlanArtifactResolve resolve : 
                    (Set<PersistentDependencyPlanArtifactResolve>) transferSet.getDeletedSet()) {
                    
                    if (resolve.directory == null) {
                        delStmtNull.clearParameters();
                        setArtifactResolveDeleteParameters(delStmtNull, plan, resolve);

                        // Deletes from transferSet must remove at least one row, or an
                        // IllegalArgumentException aborts the store before any fixate.
                        int updateCount = delStmtNull.executeUpdate();
                        if (updateCount == 0) {
                            throw new IllegalArgumentException("Failed to delete artifact resolve");
                        }
                    }
                    else {
                        delStmt.clearParameters();
                        setArtifactResolveDeleteParameters(delStmt, plan, resolve);
                        
                        int updateCount = delStmt.executeUpdate();
                        if (updateCount == 0) {
                            throw new IllegalArgumentException("Failed to delete artifact resolve");
                        }
                    }
                }
            }
            finally {
                delStmt.close();
                delStmtNull.close();
            }
            
            
            // fixate runs on both sets after their pending inserts and deletes have been written.
            skipSet.fixate();
            transferSet.fixate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    

    /**
     * Binds seven parameters in order: plan, BuildLife id, CodestationBuildLife id, artifact set,
     * directory, doSkip, transitive. The life column that does not apply is NULL.
     */
    private void setArtifactResolveInsertParameters(PreparedStatement insertStmt,
            PersistentDependencyPlan plan,
            PersistentDependencyPlanArtifactResolve resolve) 
            throws SQLException {
        int col = 0;
        
        insertStmt.clearParameters();

        col++;
        DaoSql.DaoSqlHelper.setLong(insertStmt, col, plan);
        
        // Now set the buildlife handle
        if (resolve.lifeHandle == null) {
            col++;
            insertStmt.setNull(col, java.sql.Types.NUMERIC);
            col++;
            insertStmt.setNull(col, java.sql.Types.NUMERIC);
        }
        else if (BuildLife.class.isAssignableFrom(resolve.lifeHandle.getTargetClass())) {
            col++;
            DaoSql.DaoSqlHelper.setLong(insertStmt, col, resolve.lifeHandle);
            col++;
            insertStmt.setNull(col, java.sql.Types.NUMERIC);
        }
        else if (CodestationBuildLife.class.isAssignableFrom(resolve.lifeHandle.getTargetClass())) {
            col++;
            insertStmt.setNull(col, java.sql.Types.NUMERIC);
            col++;
            DaoSql.DaoSqlHelper.setLong(insertStmt, col, resolve.lifeHandle);
        }
        else {
            // A handle whose target class is neither life type raises IllegalStateException, which
            // the callers' SQLException handlers do not catch.
            throw new IllegalStateException("Can not handle class " 
                    + resolve.lifeHandle.getTargetClass());
        }
        
        // Now set the artifactset
        col++;
        DaoSql.DaoSqlHelper.setLong(insertStmt, col, resolve.setHandle);

        // Now set directory
        col++;
        // The directory may be null here; insert has a single statement and binds a null string
        // for it.
        insertStmt.setString(col, resolve.directory);

        // Now set doSkip
        col++;
        // Booleans are stored as 1 or 0, matching how restoreArtifactResolves reads them back.
        insertStmt.setInt(col, resolve.doSkip ? 1 : 0);

        // Now set transitive
        col++;
        insertStmt.setInt(col, resolve.transitive ? 1 : 0);
    }

    /**
     * Unlike the insert binder, this does not clear parameters itself; callers clear them first.
     * The life column that does not apply gets Long.MIN_VALUE rather than NULL, and both life
     * columns are NULL only when the handle is null.
     */
    private void setArtifactResolveDeleteParameters(PreparedStatement delStmt,
            PersistentDependencyPlan plan,
            PersistentDependencyPlanArtifactResolve resolve) 
            throws SQLException {
        int col = 0;
        
        col++;
        DaoSql.DaoSqlHelper.setLong(delStmt, col, plan);
        
        // Now set the buildlife handle
        if (resolve.lifeHandle == null) {
            col++;
            delStmt.setNull(col, java.sql.Types.NUMERIC);
            col++;
            delStmt.setNull(col, java.sql.Types.NUMERIC);
        }
        else if (BuildLife.class.isAssignableFrom(resolve.lifeHandle.getTargetClass())) {
            col++;
            DaoSql.DaoSqlHelper.setLong(delStmt, col, resolve.lifeHandle);
            col++;
            DaoSql.DaoSqlHelper.setLong(delStmt, col, Long.MIN_VALUE);
        }
        else if (CodestationBuildLife.class.isAssignableFrom(resolve.lifeHandle.getTargetClass())) {
            col++;
            // For a CodestationBuildLife id 7, set 9 and directory "lib", the bound values are
            // plan, Long.MIN_VALUE, 7, 9, "lib", then the two flags.
            DaoSql.DaoSqlHelper.setLong(delStmt, col, Long.MIN_VALUE);
            col++;
            DaoSql.DaoSqlHelper.setLong(delStmt, col, resolve.lifeHandle);
        }
        else {
            throw new IllegalStateException("Can not handle class " 
                    + resolve.lifeHandle.getTargetClass());
        }
        
        // Now set the artifactset
        col++;
        DaoSql.DaoSqlHelper.setLong(delStmt, col, resolve.setHandle);

        // The statement for a null directory has no directory parameter
        if (resolve.directory != null) {
            col++;
            delStmt.setString(col, resolve.directory);
        }

        col++;
        delStmt.setInt(col, resolve.doSkip ? 1 : 0);

        col++;
        delStmt.setInt(col, resolve.transitive ? 1 : 0);
    }
    

    /**
     * Rebuilds both resolve sets from the database and replaces the plan's sets only after the
     * query finishes. On an SQLException the plan keeps its previous sets.
     */
    protected void restoreArtifactResolves(PersistentDependencyPlan plan) throws PersistenceException {
        PersistentSet skipSet = new PersistentHashSet();
        PersistentSet transferSet = new PersistentHashSet();
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("RESTORE_ARTIFACT_RESOLVES"));
            
            try {
                DaoSql.DaoSqlHelper.setLong(stmt, 1, plan);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        // The BuildLife column is read first. When it yields null, the handle is
                        // read from the CodestationBuildLife column instead. Insert writes to at
                        // most one of them.
                        Handle lifeHandle = 
                            DaoSql.DaoSqlHelper.readHandle(rs, BuildLife.class, "DEP_LIFE_ID");
                        if (lifeHandle == null) {
                            lifeHandle = 
                                DaoSql.DaoSqlHelper.readHandle(rs, CodestationBuildLife.class, "DEP_CS_LIFE_ID");
                        }
                        Handle setHandle = DaoSql.DaoSqlHelper.readHandle(rs, ArtifactSet.class, "SET_ID");
                        String directory = rs.getString("DIRECTORY");
                        boolean doSkip = rs.getInt("DO_SKIP") == 0 ? false : true;
                        boolean transitive = rs.getInt("TRANSITIVE") == 0 ? false : true;

                        PersistentDependencyPlanArtifactResolve resolve = 
                            new PersistentDependencyPlanArtifactResolve(
                                    lifeHandle,
                                    setHandle,
                                    directory,
                                    doSkip,
                                    transitive);
                        
                        // Rows are split by their doSkip flag, so skipSet ends up holding only
                        // resolves with doSkip true and transferSet only those with false.
                        if (doSkip) {
                            skipSet.add(resolve);
                        }
                        else {
                            transferSet.add(resolve);
                        }
                        
                        // The owner is set after the resolve has been added to its set.
                        resolve.setOwner(plan);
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
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        // The freshly loaded sets are fixated, the same step storeArtifactResolves takes after
        // writing pending changes.
        skipSet.fixate();
        transferSet.fixate();

        plan.skipSet = skipSet;
        plan.transferSet = transferSet;
    }

}
