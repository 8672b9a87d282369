/*
 * Maps build requests between BuildRequest objects and SQL rows, and keeps each request's named
 * properties through separate statements. Writes go through insert and update, which bind 21 and
 * 22 positional parameters in a fixed order and then pass the request's PersistentHashMap to
 * storeBuildRequestPropMap to apply its inserted, updated and deleted entries; delete removes the
 * properties before the row. Every query method runs a named statement from getStatement and turns
 * each row into a BuildRequest through restore(ResultSet), which reads columns by label and builds
 * handles instead of loaded objects. Several queries also bind the id of the inherited user field,
 * and statements are closed in finally blocks.
 */
package com.torrotix.anthill3.domain.buildrequest;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.CascadablePropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data access object for build requests
 */
public class BuildRequestDaoSql extends DaoSql {
    /*
     *  Constants
     */
    
    /** Logger */
    private static final Logger log = Logger.getLogger(BuildRequestDaoSql.class.getName());
    
    /*
     *  SQL names
     */
    private static final String RESTORE_DELAYED_BUILDS = "RESTORE_DELAYED_BUILDS"; //$NON-NLS-1$
    /**
     * The values of these constants equal their own names, which are the same statement names the
     * methods below pass to getStatement as literal strings.
     */
    private static final String RESTORE_FOR_PROJECT_AND_STATUS = "RESTORE_FOR_PROJECT_AND_STATUS";  //$NON-NLS-1$
    private static final String RESTORE_FOR_PROJECT = "RESTORE_FOR_PROJECT";  //$NON-NLS-1$
    private static final String RESTORE_FOR_STATUS = "RESTORE_FOR_STATUS";  //$NON-NLS-1$
    private static final String RESTORE_FOR_BUILD_LIFE = "RESTORE_FOR_BUILD_LIFE";  //$NON-NLS-1$
    private static final String RESTORE_ALL_FOR_BUILD_LIFE = "RESTORE_ALL_FOR_BUILD_LIFE";  //$NON-NLS-1$
    private static final String RESTORE_ALL_MADE_BY = "RESTORE_ALL_MADE_BY";  //$NON-NLS-1$
    private static final String RESTORE_ALL_BY_STATUS = "RESTORE_ALL_BY_STATUS";  //$NON-NLS-1$
    
    /**
     * Statement name for removing every property row of one request in a single call, used by
     * deleteAllProps.
     */
    private static final String DELETE_ALL_PROPS_FOR_BUILD_REQUEST = "DELETE_ALL_PROPS_FOR_BUILD_REQUEST";  //$NON-NLS-1$
    
    /**
     * Statement names for the per-property reads and writes done by restoreAllBuildRequestProps
     * and storeBuildRequestPropMap.
     */
    private static final String RESTORE_ALL_PROPS_FOR_BUILD_REQUEST = "RESTORE_ALL_PROPS_FOR_BUILD_REQUEST";  //$NON-NLS-1$
    private static final String DELETE_PROP = "DELETE_PROP";  //$NON-NLS-1$
    private static final String UPDATE_PROP = "UPDATE_PROP";  //$NON-NLS-1$
    private static final String INSERT_PROP = "INSERT_PROP";  //$NON-NLS-1$
    
    /**
     * Statement names for the context, profile-and-context and recovery lookups.
     */
    private static final String RESTORE_ALL_FOR_CONTEXT = "RESTORE_ALL_FOR_CONTEXT";  //$NON-NLS-1$
    private static final String RESTORE_FOR_BUILD_PROFILE_AND_CONTEXT = "RESTORE_FOR_BUILD_PROFILE_AND_CONTEXT"; //$NON-NLS-1$
    private static final String RESTORE_ALL_FOR_RECOVERY = "RESTORE_ALL_FOR_RECOVERY";  //$NON-NLS-1$
    
    /**
     * Statement names for the batch id maximum and the per-profile lookup.
     */
    private static final String GET_MAXIMUM_BATCH_ID = "GET_MAXIMUM_BATCH_ID";
    private static final String RESTORE_FOR_BUILD_PROFILE = "RESTORE_FOR_BUILD_PROFILE";
    
    
    /**
     * @see DaoSql#insert(Persistent)
     *
     */
    @Override
    public void insert(Persistent target)
        throws PersistenceException {
        // The id and version are bound exactly as the target holds them; insert leaves the version
        // unchanged, while update writes oldVer + 1.
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        try {
            // col is the 1-based JDBC parameter index and is advanced before every bind, so each
            // if/else branch must advance it by the same amount or every later parameter shifts
            // position.
            int col = 0;
            BuildRequest myTarget = (BuildRequest) target;
            
            stmt = getConnection().prepareStatement(getStatement("INSERT"));  //$NON-NLS-1$
            
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);

            // Optional references (profile, build life, workflow, server group) become parameters
            // 3 to 6, each bound as its id or as a NUMERIC SQL NULL.
            if (myTarget.getBuildProfile() != null) {
                col++;
                stmt.setLong(col, myTarget.getBuildProfile().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            BuildLife buildLife = myTarget.getBuildLife();
            if (buildLife != null) {
                col++;
                stmt.setLong(col, buildLife.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            Workflow workflow = myTarget.getWorkflow();
            if (workflow != null) {
                col++;
                stmt.setLong(col, workflow.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }

            ServerGroup serverGroup = myTarget.getServerGroup();
            if (serverGroup != null) {
                col++;
                stmt.setLong(col, serverGroup.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            // The user is required: a request with no user fails here with a NullPointerException,
            // which the RuntimeException clause rethrows unwrapped.
            Long userId = myTarget.getUser().getId();
            col++;
            stmt.setLong(col, userId);
            
            col++;
            // The request source is stored by its name; restore reads it back from the
            // REQUESTER_TYPE column through RequestSourceEnum.getEnum.
            stmt.setString(col, myTarget.getRequestSource().getName());

            // The requester takes two parameters, its runtime class name and its id, the pair
            // restoreAllBuildLifeRequestsMadeBy matches on; a null requester binds two NULLs so
            // the count stays the same.
            Persistent requester = myTarget.getRequester();
            if (requester != null) {
                col++;
                stmt.setString(col, requester.getClass().getName());
                col++;
                stmt.setLong(col, requester.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }

            // Each java.util.Date becomes a java.sql.Timestamp with the same millisecond value;
            // setTimestamp with null writes SQL NULL.
            Timestamp workspaceTime = null;
            if (myTarget.getWorkspaceDate() != null) {
                workspaceTime = new Timestamp(myTarget.getWorkspaceDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, workspaceTime);

            Timestamp quietTime = null;
            if (myTarget.getQuietPeriodDate() != null) {
                quietTime = new Timestamp(myTarget.getQuietPeriodDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, quietTime);

            Timestamp startTime = null;
            if (myTarget.getStartDate() != null) {
                startTime = new Timestamp(myTarget.getStartDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, startTime);

            col++;
            // The forced flag is stored as the text true or false, unlike the later flags stored
            // as 1 or 0; restore reads it back with Boolean.valueOf.
            stmt.setString(col, String.valueOf(myTarget.isForced()));
            
            // A missing status is bound as a VARCHAR NULL, and restore then leaves the status null
            // instead of calling getEnum.
            BuildRequestStatusEnum status = myTarget.getStatus();
            if (status != null) {
                col++;
                stmt.setString(col, myTarget.getStatus().getName());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }

            Timestamp delayUntilTime = null;
            if (myTarget.getDelayUntilDate() != null) {
                delayUntilTime = new Timestamp(myTarget.getDelayUntilDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, delayUntilTime);
            
            // A null batch id is bound as SQL NULL, which restore keeps apart from batch 0.
            Long batchId = myTarget.getRequestBatchId();
            if (batchId != null) {
                col++;
                stmt.setLong(col, batchId);
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            // Parameters 18 to 21: the two change flags and preflight as 1 or 0, and the priority
            // as its numeric id, which restore maps back through WorkflowPriorityEnum.getEnum.
            col++;
            stmt.setInt(col, myTarget.isSourceChange() ? 1 : 0);
            col++;
            stmt.setInt(col, myTarget.isDependencyChange() ? 1 : 0);
            col++;
            stmt.setInt(col, myTarget.getPriority().getId());
            col++;
            stmt.setInt(col, myTarget.isPreflight() ? 1 : 0);

            // With all 21 parameters bound (id, version, four optional ids, user, source,
            // requester pair, three dates, forced, status, delay date, batch, two change flags,
            // priority, preflight), the row is written before any property.
            stmt.executeUpdate();
            
            // The properties come from the request's name2property field, which must be a
            // PersistentHashMap or the cast throws; when it is null the stored properties are left
            // untouched, and fixate runs only after every pending change was written.
            PersistentHashMap propMap =
                (PersistentHashMap) myTarget.name2property;
            if (propMap != null) {
                this.storeBuildRequestPropMap(id, propMap);
                propMap.fixate();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            PersistenceException ex = new PersistenceException("Error storing object in database: " + e.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }    

    /**
     * @see DaoSql#update(Persistent)
     */
    @Override
    public void update(Persistent target)
            throws PersistenceException {
        
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // The row is written with oldVer + 1 and matched on oldVer, so a target loaded at version
        // 4 updates only if the row still holds 4, and then holds 5.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;

        int updateCount = 0;
        try {
            // Parameter order follows insert except that the new version comes first and the id is
            // not among the data; id and old version are the last two parameters, 21 and 22.
            int col = 0;
            BuildRequest myTarget = (BuildRequest) target;

            stmt = getConnection().prepareStatement(getStatement("UPDATE")); //$NON-NLS-1$
            
            col++;
            stmt.setLong(col, newVer);
            
            if (myTarget.getBuildProfile() != null) {
                col++;
                stmt.setLong(col, myTarget.getBuildProfile().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }

            BuildLife buildLife = myTarget.getBuildLife();
            if (buildLife != null) {
                col++;
                stmt.setLong(col, buildLife.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }

            Workflow workflow = myTarget.getWorkflow();
            if (workflow != null) {
                col++;
                stmt.setLong(col, workflow.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }

            ServerGroup serverGroup = myTarget.getServerGroup();
            if (serverGroup != null) {
                col++;
                stmt.setLong(col, serverGroup.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            // As in insert, a null user ends here with a NullPointerException that passes through
            // unwrapped.
            Long userId = myTarget.getUser().getId();
            col++;
            stmt.setLong(col, userId);

            col++;
            stmt.setString(col, myTarget.getRequestSource().getName());

            // The requester class name and id are written as a pair, or as two NULLs, so the
            // parameter count never changes.
            if (myTarget.getRequester() != null) {
                col++;
                stmt.setString(col, myTarget.getRequester().getClass().getName());
                col++;
                stmt.setLong(col, myTarget.getRequester().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }

            Timestamp workspaceTime = null;
            if (myTarget.getWorkspaceDate() != null) {
                workspaceTime = new Timestamp(myTarget.getWorkspaceDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, workspaceTime);

            Timestamp quietTime = null;
            if (myTarget.getQuietPeriodDate() != null) {
                quietTime = new Timestamp(myTarget.getQuietPeriodDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, quietTime);

            Timestamp startTime = null;
            if (myTarget.getStartDate() != null) {
                startTime = new Timestamp(myTarget.getStartDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, startTime);

            col++;
            stmt.setString(col, String.valueOf(myTarget.isForced()));

            BuildRequestStatusEnum status = myTarget.getStatus();
            if (status != null) {
                col++;
                stmt.setString(col, myTarget.getStatus().getName());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }

            Timestamp delayUntilTime = null;
            if (myTarget.getDelayUntilDate() != null) {
                delayUntilTime = new Timestamp(myTarget.getDelayUntilDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, delayUntilTime);
            
            Long batchId = myTarget.getRequestBatchId();
            if (batchId != null) {
                col++;
                stmt.setLong(col, batchId);
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }

            col++;
            stmt.setInt(col, myTarget.isSourceChange() ? 1 : 0);
            col++;
            stmt.setInt(col, myTarget.isDependencyChange() ? 1 : 0);
            col++;
            stmt.setInt(col, myTarget.getPriority().getId());
            col++;
            stmt.setInt(col, myTarget.isPreflight() ? 1 : 0);

            col++;
            // The last two parameters pick the row: its id and the version the caller holds.
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);
            
            updateCount = stmt.executeUpdate();
            
            // No updated row means the version in the database is no longer oldVer or the row is
            // gone; the target keeps its old version in that case.
            if (updateCount == 0) {
                throw new ConcurrentModificationException(
                    "Invalid version '" + oldVer
                    + "' of BuildRequest " + myTarget.getId());
            }
            // The new version is set on the object only after the row update succeeds and before
            // the properties are stored, so a later property failure leaves the object at the new
            // version.
            target.setVer(newVer);

            PersistentHashMap propMap =
                (PersistentHashMap) myTarget.name2property;
            if (propMap != null) {
                this.storeBuildRequestPropMap(id, propMap);
                propMap.fixate();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (ConcurrentModificationException e) {
            throw new PersistenceException(e);
        }
        catch (Exception e) {
            log.error("Error updating object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error updating object in database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.lang.Long)
     */
    @Override
    public Persistent restore(Long id)
        throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null id returns null without touching the database.
        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement("RESTORE")); //$NON-NLS-1$
                // Parameters are the request id and the inherited user's id.
                stmt.setLong(1, id);
                stmt.setLong(2, this.user.getId());
                rs = stmt.executeQuery();
                
                // Only the first row is used; with no row the result stays null.
                if (rs.next()) {
                    result = restore(rs);
                }
            }
            catch (Exception e) {
                throw new PersistenceException(
                    "Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }
    
    /**
     * This method will return a set of build life requests
     * @param start the index of the first row that will be returned.
     * @param quantity the number of rows to be returned.
     * @return the build life requests
     * @throws PersistenceException
     */
    public Persistent[] restoreBuildLifeRequests(
            Long projectId,
            Integer start,
            Integer quantity)
        throws PersistenceException {
        // A null status means the project alone picks the query: RESTORE_FOR_PROJECT when a
        // project is given, RESTORE_ALL otherwise.
        return restoreBuildLifeRequests(projectId, null, start, quantity);
    }
    
    /**
     * This method will return a set of build life requests
     * @param start the index of the first row that will be returned.
     * @param quantity the number of rows to be returned.
     * @return the build life requests
     * @throws PersistenceException
     */
    public Persistent[] restoreBuildLifeRequests(
            Long projectId,
            String statusName,
            Integer start,
            Integer quantity)
        throws PersistenceException {
        
        List buildLifeRequestSummaryList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            // One of four statements is chosen by which filters are non-null, and each binds the
            // inherited user's id as its last parameter; the result set is scrollable so absolute
            // can skip rows.
            if (projectId != null && statusName != null) { 
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_PROJECT_AND_STATUS"),
                                                         ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                         ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectId.longValue());
                pstmt.setString(2, statusName);
                pstmt.setLong(3, this.user.getId());
            }
            else if (projectId != null ) {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_PROJECT"),
                                                         ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                         ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectId.longValue());
                pstmt.setLong(2, this.user.getId());
            }
            else if (statusName != null) {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_STATUS"),
                                                         ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                         ResultSet.CONCUR_READ_ONLY);
                pstmt.setString(1, statusName);
                pstmt.setLong(2, this.user.getId());
            }
            else {
                pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_ALL"),
                                                              ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                              ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, this.user.getId());
            }
            
            rs = pstmt.executeQuery();
            
            // start counts rows to skip: absolute(start) puts the cursor on row start and the
            // loop's first next moves to start + 1, so start 20 with quantity 10 returns rows 21
            // to 30. A null, zero or negative start begins at the first row, and a start past the
            // end gives an empty array.
            if (start != null && start.intValue() > 0) {
                rs.absolute(start.intValue());
            }
           
            // A null quantity keeps every remaining row and a quantity of 0 keeps none.
            while (rs.next() && (quantity == null || buildLifeRequestSummaryList.size() < quantity.intValue())) {
                Persistent blrs = restore(rs);
                buildLifeRequestSummaryList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        // The list is copied into an array sized to its count, so no match gives an empty array,
        // not null.
        Persistent[] result = new Persistent[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        
        return result;
    }
    
    /**
     * This method will return the build life requests for a build profile
     * @param profileId the id of the build profile
     * @return the build life requests
     * @throws PersistenceException
     */
    public BuildRequest[] restoreBuildLifeRequestsForBuildProfile(Long profileId)
        throws PersistenceException {
        
        List buildLifeRequestSummaryList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            
            // This query binds only the profile id, not the user id, and uses the default
            // forward-only result set because rows are read in order.
            pstmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_BUILD_PROFILE"));
            // profileId must be non-null; unboxing it with longValue throws a
            // NullPointerException, which the SQLException clause does not catch.
            pstmt.setLong(1, profileId.longValue());
            
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Persistent blrs = restore(rs);
                // The cast holds because restore(ResultSet) returns a BuildRequest whenever it
                // returns normally.
                buildLifeRequestSummaryList.add((BuildRequest) blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        BuildRequest[] result = new BuildRequest[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        
        return result;
    }

    /**
     * This method will return all build life requests made by the specified handle
     * @param requester the handle
     * @return the build life requests
     * @throws PersistenceException
     */
    public Persistent[] restoreAllBuildLifeRequestsMadeBy(
            Handle requester)
        throws PersistenceException {
        
        List buildLifeRequestSummaryList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_ALL_MADE_BY"),
                                                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                          ResultSet.CONCUR_READ_ONLY);
            // The requester is matched on the handle's target class name and id, the same pair
            // insert and update write from the requester's runtime class and id; no user id is
            // bound.
            pstmt.setString(1, requester.getTargetClass().getName());
            pstmt.setLong(2, requester.getId());
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                buildLifeRequestSummaryList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        Persistent[] result = new Persistent[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        
        return result;
    }

    /**
     * Returns the number of build requests for the specified project and status name.
     * A null projectId or statusName does not restrict the count.
     * @param projectId
     * @param statusName
     * @return the number of matching build requests
     * @throws PersistenceException
     */
    public Integer countBuildLifeRequests(Long projectId, String statusName)
        throws PersistenceException {
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;
        
        try {
            // Statement choice and parameters match the four-argument restoreBuildLifeRequests, so
            // the count equals the length that method returns with no start and no quantity.
            if (projectId != null && statusName != null) {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_PROJECT_AND_STATUS"),
                                                         ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                         ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectId.longValue());
                pstmt.setString(2, statusName);
                pstmt.setLong(3, this.user.getId());
            }
            else if (projectId != null) {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_PROJECT"),
                                                         ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                         ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectId.longValue());
                pstmt.setLong(2, this.user.getId());
            }
            else if (statusName != null) {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_STATUS"),
                                                         ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                         ResultSet.CONCUR_READ_ONLY);
                pstmt.setString(1, statusName);
                pstmt.setLong(2, this.user.getId());
            }
            else {
                pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_ALL"),
                                                         ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                         ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, this.user.getId());
            }
            
            rs = pstmt.executeQuery();
            
            // The count is the 1-based number of the last row; with no rows, last finds no row and
            // getRow returns 0.
            rs.last(); 
            result = rs.getRow();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build request count from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        // The int is boxed into the Integer result, so the count is never null.
        return result;
    }
    
    /**
     * Returns the build request for a build life
     * @param buildLifeId
     * @return the build request or null if there is none
     * @throws PersistenceException
     */
    public Persistent restoreForBuildLife(Long buildLifeId)
        throws PersistenceException {
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Persistent result = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_FOR_BUILD_LIFE"),
                                                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                          ResultSet.CONCUR_READ_ONLY);
            // Parameters are the build life id and the inherited user's id; a null build life id
            // throws when unboxed.
            pstmt.setLong(1, buildLifeId.longValue());
            pstmt.setLong(2, this.user.getId());
            rs = pstmt.executeQuery();

            // Only the first matching row is returned; no match gives null.
            if (rs.next()) {
                result = this.restore(rs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build request from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        return result;
    }


    /**
     * Returns all build requests for a build life
     * @param buildLifeId
     * @return the build requests
     * @throws PersistenceException
     */
    public Persistent[] restoreAllForBuildLife(Long buildLifeId)
        throws PersistenceException {
        
        List requestList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_ALL_FOR_BUILD_LIFE"),
                                                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                          ResultSet.CONCUR_READ_ONLY);
            // Same parameters as restoreForBuildLife, but every matching row is kept instead of
            // only the first.
            pstmt.setLong(1, buildLifeId.longValue());
            pstmt.setLong(2, this.user.getId());
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                requestList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build request from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        Persistent[] result = new Persistent[requestList.size()];
        requestList.toArray(result);

        
        return result;
    }

    /**
     * This method will return all build life requests with the given status
     * @param status the status of the requests
     * @return the build life requests
     * @throws PersistenceException
     */
    public Persistent[] restoreAllBuildLifeRequestsByStatus(
            BuildRequestStatusEnum status)
        throws PersistenceException {
        
        List buildLifeRequestSummaryList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_ALL_BY_STATUS"),
                                                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                          ResultSet.CONCUR_READ_ONLY);
            // status must be non-null; its name is the same string insert and update write to the
            // status column, and no user id is bound.
            pstmt.setString(1, status.getName());
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                buildLifeRequestSummaryList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        Persistent[] result = new Persistent[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        
        return result;
    }
    
    /**
     * 
     * @return an array of the build requests to recover
     * @throws PersistenceException
     */
    public Persistent[] restoreAllForRecovery() 
        throws PersistenceException {
        List requestList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            // The statement takes no parameters, so which requests come back for recovery is
            // decided by the SQL alone.
            pstmt = this.getConnection().prepareStatement
                    (getStatement("RESTORE_ALL_FOR_RECOVERY"), // $NON-NLS-1$ 
                     ResultSet.TYPE_SCROLL_INSENSITIVE,
                     ResultSet.CONCUR_READ_ONLY);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                requestList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        Persistent[] result = new Persistent[requestList.size()];
        requestList.toArray(result);

        
        return result;
    }
    
    /**
     * Restores all BuildRequests having the specified context ID
     * 
     * @param contextId
     * @return An array of matching BuildRequest objects
     * @throws PersistenceException 
     */
    public Persistent[] restoreAllForContext(Long contextId) 
        throws PersistenceException {
        List requestList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(
                    getStatement("RESTORE_ALL_FOR_CONTEXT"), // $NON-NLS-1$
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // contextId is unboxed, so a null id throws before the query runs.
            pstmt.setLong(1, contextId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                requestList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e); 
        }
        finally {
            close(rs, pstmt);
        }
        
        Persistent[] result = new Persistent[requestList.size()];
        requestList.toArray(result);

        
        return result;
        
    }
    
    /**
     * Restores the BuildRequest having the specified build profile ID and context ID
     * 
     * @param buildProfileId
     * @param contextId
     * @return The first matching BuildRequest or null
     * @throws PersistenceException 
     */
    public BuildRequest restoreForBuildProfileAndContext(Long buildProfileId, Long contextId) 
        throws PersistenceException {
        
        BuildRequest result = null; 
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(
                    getStatement("RESTORE_FOR_BUILD_PROFILE_AND_CONTEXT"), // $NON-NLS-1$
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // Both ids are unboxed and must be non-null.
            pstmt.setLong(1, buildProfileId);
            pstmt.setLong(2, contextId);
            rs = pstmt.executeQuery();

            // Only the first matching row becomes the result; no match gives null.
            if (rs.next()) {
                result = (BuildRequest) restore(rs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e); 
        }
        finally {
            close(rs, pstmt);
        }
        
        return result;
    }

    /**
     * @return a list of delayed BuildRequests
     * @throws PersistenceException
     */
    public Persistent[] restoreDelayedBuilds() 
        throws PersistenceException {
        List buildLifeRequestSummaryList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_DELAYED_BUILDS"), //$NON-NLS-1$
                                                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                          ResultSet.CONCUR_READ_ONLY);
            // The inherited user's id is the only parameter.
            pstmt.setLong(1, this.user.getId());
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                buildLifeRequestSummaryList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        Persistent[] result = new Persistent[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs)
            throws PersistenceException {
        
        BuildRequest result = null;
        
        try {
            // Columns are read by label, so every statement whose rows pass through here must
            // return ID, VERSION, PROFILE_ID and each other label below.
            Long id = rs.getLong("ID");  //$NON-NLS-1$
            long ver = rs.getLong("VERSION"); //$NON-NLS-1$
            
            // getLong returns 0 for SQL NULL, so wasNull, which reports on the most recent read,
            // decides whether a handle is made; a NULL PROFILE_ID gives a null handle, not a
            // handle to id 0.
            long buildProfId = rs.getLong("PROFILE_ID"); //$NON-NLS-1$
            Handle profileHandle = null;
            if (!rs.wasNull()) {
                profileHandle = new Handle(BuildProfile.class, Long.valueOf(buildProfId));
            }

            long buildLifeLong = rs.getLong("BUILD_LIFE"); //$NON-NLS-1$
            Handle buildLifeHandle = null;
            if (!rs.wasNull()) {
                buildLifeHandle = new Handle(BuildLife.class, Long.valueOf(buildLifeLong));
            }

            long workflowId = rs.getLong("WORKFLOW_ID"); //$NON-NLS-1$
            Handle workflowHandle = null;
            if (!rs.wasNull()) {
                workflowHandle = new Handle(Workflow.class, Long.valueOf(workflowId));
            }

            long serverGroupId = rs.getLong("SERVER_GROUP_ID"); //$NON-NLS-1$
            Handle serverGroupHandle = null;
            if (!rs.wasNull()) {
                serverGroupHandle = new Handle(ServerGroup.class, Long.valueOf(serverGroupId));
            }

            // userId is boxed from getLong and is 0, not null, on SQL NULL; the wasNull test
            // leaves the user handle null in that case.
            Long userId = rs.getLong("USER_ID"); //$NON-NLS-1$
            Handle userHandle = null;
            if (!rs.wasNull()) {
                userHandle = new Handle(User.class, userId);
            }

            // REQUESTER_TYPE holds the request source name that insert and update write.
            RequestSourceEnum requestSourceType = 
                    RequestSourceEnum.getEnum(rs.getString("REQUESTER_TYPE")); //$NON-NLS-1$

            // The wasNull test below reports on REQUESTER_CLASS, the last column read, so a
            // requester handle is built whenever the class is present, from the class name and the
            // id.
            Long requesterId = rs.getLong("REQUESTER_ID"); //$NON-NLS-1$
            String requesterClass = rs.getString("REQUESTER_CLASS"); //$NON-NLS-1$
            
            Handle requesterHandle = null;
            if (!rs.wasNull()) {
                requesterHandle = new Handle(requesterClass, requesterId);
            }

            // Each timestamp is turned back into a java.util.Date with the same milliseconds; SQL
            // NULL stays null.
            java.sql.Timestamp workspaceTime = rs.getTimestamp("WORKSPACE_DATE");  //$NON-NLS-1$
            java.util.Date workspaceDate = null;
            if (workspaceTime != null) {
                workspaceDate = new java.util.Date(workspaceTime.getTime());
            }
            
            java.sql.Timestamp quietPeriodTime = rs.getTimestamp("QUIET_PERIOD_DATE"); //$NON-NLS-1$
            java.util.Date quietPeriodDate = null;
            if (quietPeriodTime != null) {
                quietPeriodDate = new java.util.Date(quietPeriodTime.getTime());
            }
            
            java.sql.Timestamp startTime = rs.getTimestamp("START_DATE"); //$NON-NLS-1$
            java.util.Date startDate = null;
            if (startTime != null) {
                startDate = new java.util.Date(startTime.getTime());
            }
            
            // Boolean.valueOf gives true only for the text true in any letter case, so NULL or any
            // other text in the Forced column reads as false.
            Boolean isForced = Boolean.valueOf(rs.getString("Forced")); //$NON-NLS-1$

            String statusString = rs.getString("STATUS"); //$NON-NLS-1$
            
            // A NULL status stays null and is never passed to getEnum.
            BuildRequestStatusEnum status = null;
            if (statusString != null) {
                status = 
                        BuildRequestStatusEnum.getEnum(statusString);
            }
            
            java.sql.Timestamp delayUntilTime = rs.getTimestamp("DELAY_UNTIL_DATE"); //$NON-NLS-1$
            java.util.Date delayUntilDate = null;
            if (delayUntilTime != null) {
                delayUntilDate = new java.util.Date(delayUntilTime.getTime());
            }
            
            // The batch id is boxed first and reset to null when the column was NULL, so batch 0
            // and no batch stay distinct.
            Long batchId = rs.getLong("BATCH_ID"); //$NON-NLS-1$
            
            if (rs.wasNull()) {
                batchId = null;
            }
            
            // The stored 1 or 0 flags read as true for any nonzero value.
            boolean sourceChange = rs.getInt("SOURCE_CHANGE") != 0; //$NON-NLS-1$
            boolean depChange = rs.getInt("DEP_CHANGE") != 0; //$NON-NLS-1$
            
            WorkflowPriorityEnum priority = 
                WorkflowPriorityEnum.getEnum(rs.getInt("PRIORITY")); //$NON-NLS-1$
            
            boolean preflight = rs.getInt("PREFLIGHT") != 0; //$NON-NLS-1$

            // Fields are set directly, so related objects are carried only as handles and none is
            // loaded by this method.
            result = new BuildRequest(false);
            result.setId(id);
            result.setVer(ver);
            
            result.buildProfileHandle = profileHandle;
            result.buildLifeHandle = buildLifeHandle;
            result.workflowHandle = workflowHandle;
            result.serverGroupHandle = serverGroupHandle;
            result.userHandle = userHandle;
            
            result.requestSource = requestSourceType;
            result.requesterHandle = requesterHandle;
            
            result.workspaceDate = workspaceDate == null ? null : (Date) workspaceDate.clone();
            result.quietPeriodDate = quietPeriodDate == null ? null : (Date) quietPeriodDate.clone();
            result.startDate = startDate == null ? null : (Date) startDate.clone();
            result.isForced = isForced;
            
            result.status = status;
            result.delayUntilDate = delayUntilDate == null ? null : (Date) delayUntilDate.clone();
            
            result.batchId = batchId;
            
            result.sourceChange = sourceChange;
            result.dependencyChange = depChange;
            result.preflight = preflight;
            
            result.priority = priority;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
    
    /**
     * @see DaoSql#delete(Persistent)
     */
    @Override
    public void delete(Persistent target)
            throws PersistenceException {
        
        PreparedStatement stmt = null;
        
        try {
            BuildRequest br = (BuildRequest) target;
            Project project = br.getProject();
            // Write permission on the project is checked only when the request has both a project
            // and a workflow; otherwise the row is deleted with no check.
            if (project != null && br.getWorkflow() != null) {
                Authority.getInstance().assertPermission(project, "write");
            }
            
            // Properties are removed first, through their own statement, before the request row.
            deleteAllProps(br);

            stmt = getConnection().prepareStatement(getStatement("DELETE")); //$NON-NLS-1$
            stmt.setLong(1, target.getId());

            // Zero deleted rows, for example an id already gone, raises a PersistenceException.
            int updatedRows = stmt.executeUpdate();
            if (updatedRows == 0) {
                throw new PersistenceException("Unknown error removing BuildRequest object in database"); //$NON-NLS-1$
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing BuildRequest object in " + "database "
                                           + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @return the highest batch id or null if there aren't any
     * @throws PersistenceException
     */
    public Long getMaximumBatchId() throws PersistenceException {
        PreparedStatement stmt = null;
        Long result = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("GET_MAXIMUM_BATCH_ID")); //$NON-NLS-1$
            
            // Only the first column of the first row is read; SQL NULL there or no row at all
            // returns null, while a stored 0 returns 0.
            ResultSet rs = stmt.executeQuery();
            
            if (rs.next()) {
                long max = rs.getLong(1);
                if (!rs.wasNull()) {
                    result = Long.valueOf(max);
                }
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error getting maximum batch id from database", e); //$NON-NLS-1$
        }
        finally {
            close(stmt);
        }
        
        return result;
    }
    
    /**
     * Store the property hash map.
     * @param propMap the map with the build request's properties
     * @throws PersistenceException if cannot store the build request's properties
     */
    protected void storeBuildRequestPropMap(long buildRequestId,
            PersistentHashMap propMap) 
    throws PersistenceException {
        
        // The three arrays are the map's pending changes; they are read up front and written in
        // the order insert, update, delete, with one prepared statement per phase reused for every
        // entry.
        MapEntry[] newEntries = propMap.getInsertedArray();
        MapEntry[] updatedEntries = propMap.getUpdatedArray();
        MapEntry[] deletedEntries = propMap.getDeletedArray();
        
        PreparedStatement stmt = null;
        try {
            // INSERT stuff
            stmt = getConnection().prepareStatement(
                    getStatement("INSERT_PROP")); //$NON-NLS-1$
            // Insert parameters: request id, property name, the stored value, then the secure and
            // cascaded flags.
            for (MapEntry entry : newEntries) {
                PropertyValue propertyValue = (PropertyValue) entry.getValue();
                
                int col = 0;
                col++;
                stmt.setLong(col, buildRequestId);
                col++;
                stmt.setString(col, (String) entry.getKey());
                col++;
                // The index returned by setShortAndLongValues is taken as the last one the value
                // used, so the following col++ puts the secure flag right after it; if the value
                // fills columns 3 and 4, the flags land in 5 and 6.
                col = DaoSqlHelper.setShortAndLongValues(stmt, col, 
                        propertyValue.getStoredValue());
                col++;
                DaoSqlHelper.setBoolean(stmt, col, propertyValue.isSecure());
                col++;
                DaoSqlHelper.setBoolean(stmt, col, propertyValue.isCascaded());
                stmt.executeUpdate();
            }
            
            // UPDATE stuff
            close(stmt);
            // The insert statement is closed before the update statement is prepared, so one
            // statement is open at a time.
            stmt = getConnection().prepareStatement(getStatement("UPDATE_PROP")); //$NON-NLS-1$
            
            // For updates the value and flags come first and the request id and name last, as the
            // pair that picks the row.
            for (MapEntry entry : updatedEntries) {
                PropertyValue propertyValue = (PropertyValue) entry.getValue();
                
                int col = 0;
                col++;
                col = DaoSqlHelper.setShortAndLongValues(stmt, col, 
                        propertyValue.getStoredValue());
                col++;
                DaoSqlHelper.setBoolean(stmt, col, propertyValue.isSecure());
                col++;
                DaoSqlHelper.setBoolean(stmt, col, propertyValue.isCascaded());
                col++;
                stmt.setLong(col, buildRequestId);
                col++;
                stmt.setString(col, (String) entry.getKey());
                stmt.executeUpdate();
            }
            
            // DELETE stuff
            close(stmt);
            stmt = getConnection().prepareStatement(getStatement("DELETE_PROP")); //$NON-NLS-1$
            
            // Deletes bind only the request id and the property name.
            for (MapEntry entry : deletedEntries) {
                int col = 0;
                
                col++;
                stmt.setLong(col, buildRequestId);
                col++;
                stmt.setString(col, (String) entry.getKey());
                stmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e); //$NON-NLS-1$
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Restore the property hash map.
     * @param buildRequestHandle the handle of the build request whose properties to restore
     * @return the map with the build request's properties
     * @throws PersistenceException if cannot restore the build request's properties
     */
    public PersistentHashMap<String, PropertyValue> restoreAllBuildRequestProps(Handle buildRequestHandle)
    throws PersistenceException {
        
        PersistentHashMap result = null;
        // A null handle returns null; a handle with no stored properties returns an empty map.
        if (buildRequestHandle != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = getConnection().prepareStatement(
                        getStatement("RESTORE_ALL_PROPS_FOR_BUILD_REQUEST")); //$NON-NLS-1$
                stmt.setLong(1, buildRequestHandle.getId());
                
                Map name2value = new HashMap();
                String name = null;
                String value = null;
                boolean secure = false;
                boolean cascade = false;
                
                rs = stmt.executeQuery();
                // Column 2 is the name; the value comes from the secure string in column 3 and,
                // when that is null, from the CLOB in column 4; columns 5 and 6 are the secure and
                // cascade flags, and column 1 is not read.
                while (rs.next()) {
                    name = rs.getString(2);
                    value = DaoSqlHelper.readSecureString(rs, 3);
                    if (value ==  null) {
                        value = DaoSqlHelper.readClobAsString(rs, 4);
                    }
                    secure = DaoSqlHelper.readBoolean(rs, 5);
                    cascade = DaoSqlHelper.readBoolean(rs, 6);
                    // A name repeated across rows keeps the value of the last row read.
                    name2value.put(name, 
                        new CascadablePropertyValue(value, secure,
                            cascade));
                }
                // The plain map is wrapped in a PersistentHashMap, which becomes the
                // change-tracking map that storeBuildRequestPropMap later reads.
                result = new PersistentHashMap(name2value);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object", e); //$NON-NLS-1$
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }
    
    

    /**
     * @param target the build request
     * @throws PersistenceException if cannot remove the build request's properties
     */
    protected void deleteAllProps(BuildRequest target) 
    throws PersistenceException {
        // A null target does nothing.
        if ( target != null ) {
            PreparedStatement stmt  = null;
            try {
                stmt = getConnection().prepareStatement(getStatement("DELETE_ALL_PROPS_FOR_BUILD_REQUEST")); //$NON-NLS-1$
                // Every property row for the request id is removed in one statement.
                stmt.setLong(1, target.getId());
                stmt.executeUpdate();
            }
            catch (Exception e) {
                // The stack trace is printed and the failure is wrapped in a PersistenceException.
                e.printStackTrace();
                throw new PersistenceException("Error deleting object", e); //$NON-NLS-1$
            }
            finally {
                close(stmt);
            }
        }    
    }
    
}
