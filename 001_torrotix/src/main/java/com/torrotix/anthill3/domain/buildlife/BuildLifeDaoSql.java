/*
 * Maps BuildLife objects to SQL rows and back over JDBC, with each SQL text fetched by key through
 * getStatement and each parameter bound by position. insert and update write the main row first,
 * copying the latest stamp and status into it, then push each child collection's pending changes
 * through the private store methods. Status and stamp lists are rewritten whole, while properties,
 * change sets, notes, links, labels and dependencies are written entry by entry.
 * restore(ResultSet) maps one row per call and installs lazy collections that load children on
 * first use, and the finders pick among families of named statements by testing which criteria are
 * non-null, then walk their cursor through it. delete works in two stages: it marks an active
 * build life inactive and removes an inactive one together with its summary, stamps and statuses.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.label.Label;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.version.Version;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeDaoSql;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.LazyPersistentHashMap;
import com.torrotix.persistence.collections.LazyPersistentHashSet;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.persistence.collections.PersistentSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Declares only static fields, so instances carry no state of their own. The connection, the
 * current user (user), statement lookup by key, cursor helpers such as restoreAllForQuery,
 * restoreFirstResultsForQuery and close, and the stamp pattern conversion all come from
 * CodestationCompatableBuildLifeDaoSql. update is the only synchronized method; the rest rely on
 * whatever unit of work supplies the connection.
 */
public class BuildLifeDaoSql extends CodestationCompatableBuildLifeDaoSql<BuildLife> {
    
    /**
     * Shared by all instances. insert logs wrapped failures at error level; update logs runtime
     * and wrapped failures at error level and its version step at debug; the property search in
     * restoreMostRecentForProfileAndStatusAndStampValue logs skipped candidates at debug.
     */
    private static final Logger log = Logger.getLogger(BuildLifeDaoSql.class.getName());
    
    /**
     * Each constant is a key that getStatement turns into SQL text. Callers bind parameters by
     * position, so the order of the set calls in each method must match the placeholders of the
     * statement stored under its key.
     */
    private static final String INACTIVATE = "INACTIVATE";
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_FOR_LABEL = "RESTORE_ALL_FOR_LABEL";
    private static final String RESTORE_ALL_WITH_LABELS_FOR_WORKFLOW = "RESTORE_ALL_WITH_LABELS_FOR_WORKFLOW";
    private static final String RESTORE_ALL_FOR_PROFILE = "RESTORE_ALL_FOR_PROFILE";
    private static final String RESTORE_ALL_FOR_BUILDLIFE_PROPERTY = "RESTORE_ALL_FOR_BUILDLIFE_PROPERTY";
    private static final String RESTORE_PARENTS_FOR_BUILD_LIFE = "RESTORE_PARENTS_FOR_BUILD_LIFE";
    /**
     * The MOST_RECENT and PRIOR_MOST_RECENT keys come in families that differ only by which of
     * status, stamp pattern and label they filter on. The Java picks one by testing which
     * arguments are non-null, so every statement in a family keeps the order profile, status,
     * stamp, label, with the current build life last in the PRIOR ones.
     */
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS
        = "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS";
    /**
     * The BY_STATUS_DATE variants are chosen only when orderByStatusDate is true, and that flag is
     * rejected unless a status is given, so they always receive a status parameter.
     */
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_BY_STATUS_DATE
    = "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_BY_STATUS_DATE";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE
        = "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE
        = "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_BY_STATUS_DATE
    = "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_BY_STATUS_DATE";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE
        = "RESTORE_MOST_RECENT_FOR_PROFILE";
    private static final String RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE_AND_STATUS =
        "RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE_AND_STATUS";
    private static final String RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE =
        "RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE";
    private static final String RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE =
        "RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE";
    private static final String RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE =
        "RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE";
    private static final String RESTORE_PRIOR_MOST_RECENT_SUCCESS_FOR_PROFILE =
        "RESTORE_PRIOR_MOST_RECENT_SUCCESS_FOR_PROFILE";
    private static final String RESTORE_PRIOR_MOST_RECENT_FAILURE_FOR_PROFILE =
        "RESTORE_PRIOR_MOST_RECENT_FAILURE_FOR_PROFILE";
    private static final String RESTORE_RECENT_FOR_PROFILE_AND_STATUS
        = "RESTORE_RECENT_FOR_PROFILE_AND_STATUS";
    private static final String RESTORE_RECENT_FOR_PROFILE
        = "RESTORE_RECENT_FOR_PROFILE";
    private static final String RESTORE_RUNNING_FOR_PROFILE = "RESTORE_RUNNING_FOR_PROFILE";
    private static final String RESTORE_RUNNING_FOR_PROFILE_AFTER = "RESTORE_RUNNING_FOR_PROFILE_AFTER";
    private static final String RESTORE_FOR_QUERY_FILTER = "RESTORE_FOR_QUERY_FILTER";
    private static final String PARENT_OF_FILTER = "PARENT_OF_FILTER";

    /**
     * Status rows are rewritten as a whole: the DELETE key clears every row of the build life
     * before the INSERT key writes the list again. delete() reuses the same DELETE key when
     * removing an inactive build life.
     */
    private static final String INSERT_STATUS = "INSERT_STATUS";
    private static final String RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE = "RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE";
    private static final String DELETE_STATUS_ARRAY_FOR_BUILD_LIFE = "DELETE_STATUS_ARRAY_FOR_BUILD_LIFE";

    /**
     * Stamp rows follow the same delete-all-then-insert rule as status rows, and delete() reuses
     * DELETE_STAMP_ARRAY_FOR_BUILD_LIFE as well.
     */
    private static final String INSERT_STAMP = "INSERT_STAMP";
    private static final String RESTORE_STAMP_ARRAY_FOR_BUILD_LIFE = "RESTORE_STAMP_ARRAY_FOR_BUILD_LIFE";
    private static final String DELETE_STAMP_ARRAY_FOR_BUILD_LIFE = "DELETE_STAMP_ARRAY_FOR_BUILD_LIFE";

    /**
     * Change set rows are only added or removed, one at a time, each identified by the build life
     * id and the change set id.
     */
    private static final String INSERT_CHANGE_SET = "INSERT_CHANGE_SET";
    private static final String RESTORE_CHANGE_SET_ARRAY_FOR_BUILD_LIFE = "RESTORE_CHANGE_SET_ARRAY_FOR_BUILD_LIFE";
    private static final String DELETE_CHANGE_SET = "DELETE_CHANGE_SET";

    /**
     * Property rows are inserted, updated and deleted one by one, each keyed by build life id and
     * property name; the two DELETE keys after them are used only on the removal path of delete().
     */
    private static final String INSERT_PROP = "INSERT_PROP";
    private static final String RESTORE_ALL_PROPS_FOR_BUILD_LIFE = "RESTORE_ALL_PROPS_FOR_BUILD_LIFE";
    private static final String UPDATE_PROP = "UPDATE_PROP";
    private static final String DELETE_PROP = "DELETE_PROP";
    private static final String DELETE_BUILD_WORKFLOW_SUMMARY = "DELETE_BUILD_WORKFLOW_SUMMARY";
    private static final String DELETE_PREFLIGHT = "DELETE_PREFLIGHT";
    
    /**
     * Dependency rows are keyed by build life id and list index; the dependency itself sits in one
     * of two id columns depending on its class.
     */
    private static final String INSERT_DEPENDENCY = "INSERT_DEPENDENCY";
    private static final String RESTORE_DEPENDENCY_ARRAY_FOR_BUILD_LIFE = "RESTORE_DEPENDENCY_ARRAY_FOR_BUILD_LIFE";
    private static final String UPDATE_DEPENDENCY = "UPDATE_DEPENDENCY";
    private static final String DELETE_DEPENDENCY = "DELETE_DEPENDENCY";
    private static final String RESTORE_PARENTS_FOR_CODESTATION_BUILD_LIFE = "RESTORE_PARENTS_FOR_CODESTATION_BUILD_LIFE";
    
    /**
     * The COMPLETED keys mirror the plain MOST_RECENT keys one for one, and the private
     * restoreMostRecent picks between the two sets with its completed flag.
     */
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE
        = "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS
        = "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE
        = "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE
        = "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE";
    
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL
    = "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL
    = "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_AND_LABEL
    = "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL
    = "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL
    = "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_LABEL
    = "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_AND_LABEL
    = "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_LABEL
    = "RESTORE_MOST_RECENT_FOR_PROFILE_AND_LABEL";
    
    /**
     * Note and link rows are keyed by build life id and list index, so updates and deletes address
     * the row stored at that position.
     */
    private static final String RESTORE_NOTES_FOR_BUILD_LIFE
        = "RESTORE_NOTES_FOR_BUILD_LIFE";
    private static final String INSERT_NOTE
        = "INSERT_NOTE";
    private static final String UPDATE_NOTE
        = "UPDATE_NOTE";
    private static final String DELETE_NOTE
        = "DELETE_NOTE";
    private static final String RESTORE_LINKS_FOR_BUILD_LIFE
        = "RESTORE_LINKS_FOR_BUILD_LIFE";
    private static final String INSERT_LINK
        = "INSERT_LINK";
    private static final String UPDATE_LINK
        = "UPDATE_LINK";
    private static final String DELETE_LINK
        = "DELETE_LINK";
    private static final String RESTORE_FOR_CHANGESET
        = "RESTORE_FOR_CHANGESET";
    private static final String RESTORE_ALL_FOR_ISSUE =
        "RESTORE_ALL_FOR_ISSUE";
    private static final String RESTORE_ALL_FOR_ISSUE_AND_PROJECT =
        "RESTORE_ALL_FOR_ISSUE_AND_PROJECT";
    private static final String RESTORE_ALL_FOR_ISSUE_AND_WORKFLOW =
        "RESTORE_ALL_FOR_ISSUE_AND_WORKFLOW";
    /**
     * GET_COUNT returns a single row whose first column getCount reads as an int.
     */
    private static final String GET_COUNT = "GET_COUNT";
    private static final String RESTORE_NEXT_FOR_PROFILE = "RESTORE_NEXT_FOR_PROFILE";
    private static final String RESTORE_PREV_FOR_PROFILE = "RESTORE_PREV_FOR_PROFILE";
    private static final String RESTORE_ALL_PREFLIGHT = "RESTORE_ALL_PREFLIGHT";
    private static final String RESTORE_ALL_PREFLIGHT_FOR_WORKFLOW = "RESTORE_ALL_PREFLIGHT_FOR_WORKFLOW";
    private static final String RESTORE_ALL_PREFLIGHT_FOR_PROJECT = "RESTORE_ALL_PREFLIGHT_FOR_PROJECT";
    /**
     * The BEFORE and BETWEEN keys each have an INCLUDE_INACTIVE twin; the boolean argument of the
     * finder decides which one runs, with the same parameters either way.
     */
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE
        = "RESTORE_ALL_BEFORE_FOR_PROFILE";
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE
        = "RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE";
   private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE
        = "RESTORE_ALL_BETWEEN_FOR_PROFILE";
   private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_INCLUDE_INACTIVE =
       "RESTORE_ALL_BETWEEN_FOR_PROFILE_INCLUDE_INACTIVE";
   private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP =
       "RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP";
   private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_INCLUDE_INACTIVE =
       "RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_INCLUDE_INACTIVE";
   /**
    * The report keys take the report name as fourth parameter; the _AND_STAMP versions add the
    * converted stamp pattern as fifth.
    */
   private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT
        = "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT";
   private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT =
       "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT";
   private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_TEST_REPORT =
       "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_TEST_REPORT";
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT_AND_STAMP
    = "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT_AND_STAMP";
   private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT_AND_STAMP =
       "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT_AND_STAMP";
   private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_TEST_REPORT_AND_STAMP =
    "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_TEST_REPORT_AND_STAMP";
    private static final String DELETE_PREFLIGHT_BUILD_PARAMS = "DELETE_PREFLIGHT_BUILD_PARAMS";
    /**
     * Label rows are keyed by profile and label; DELETE_PRIOR_LABELS runs before each insert and
     * for each removed label.
     */
    private static final String RESTORE_LABEL_ARRAY_FOR_BUILD_LIFE = "RESTORE_LABEL_ARRAY_FOR_BUILD_LIFE";
    private static final String DELETE_PRIOR_LABELS = "DELETE_PRIOR_LABELS";
    private static final String INSERT_LABEL = "INSERT_LABEL";
    /**
     * These return bare ids in the first column, read into a long array without building any
     * BuildLife.
     */
    private static final String GET_NON_PREFLIGHT_IDS_FOR_WORKFLOW = "GET_NON_PREFLIGHT_IDS_FOR_WORKFLOW";
    private static final String GET_NON_PREFLIGHT_IDS_FOR_PROJECT = "GET_NON_PREFLIGHT_IDS_FOR_PROJECT";

    @Override
    public void insert(BuildLife target) throws PersistenceException {
        // The id and version are written as they stand on the object; unlike update, insert does
        // not advance the version.
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            // The latest stamp value and latest status id are written into the main row as well as
            // into their child rows. When either is missing, or carries no value or no status, a
            // typed SQL NULL is bound instead, so the parameter count stays fixed.
            BuildLifeStamp latestStamp = target.getLatestStamp();
            BuildLifeStatus latestStatus = target.getLatestStatus();
            
            // Each bind runs col++ first, so parameters run from 1 to 12 in the order below: id,
            // version, start date, profile, user, requested and actual workspace dates, stamp,
            // status, version handle, preflight flag, dependency plan. Adding a column means
            // shifting every later bind.
            int col = 0;
            stmt = this.getConnection().prepareStatement(getStatement("INSERT"));
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            col++; DaoSqlHelper.setTimestamp(stmt, col, target.startDate);
            col++; DaoSqlHelper.setLong(stmt, col, target.profileHandle);
            col++; DaoSqlHelper.setLong(stmt, col, target.userHandle);
            col++; DaoSqlHelper.setTimestamp(stmt, col, target.requestedWorkspaceDate);
            col++; DaoSqlHelper.setTimestamp(stmt, col, target.actualWorkspaceDate);
            if (latestStamp != null && latestStamp.getStampValue() != null) {
                col++; stmt.setString(col, latestStamp.getStampValue());
            }
            else {
                col++; stmt.setNull(col, java.sql.Types.VARCHAR);
            }
            
            if (latestStatus != null && latestStatus.getStatus() != null) {
                col++; stmt.setLong(col, latestStatus.getStatus().getId());
            }
            else {
                col++; stmt.setNull(col, java.sql.Types.NUMERIC);
            }
            
            col++; DaoSqlHelper.setLong(stmt, col, target.versionHandle);
            // The preflight flag is stored as 1 or 0; restore(ResultSet) reads any nonzero value
            // back as true.
            col++; DaoSqlHelper.setInteger(stmt, col, (target.preflight ? 1 : 0));
            col++; DaoSqlHelper.setLong(stmt, col, target.dependencyPlanHandle);
            
            // The main row is written before any child rows, since every child store below is
            // keyed by this same id.
            stmt.executeUpdate();
            
            // Each child collection is stored only when its field is non-null, and fixate runs
            // only after that collection's store has returned. If a store throws, the collections
            // after it are neither stored nor fixated.
            PersistentMap propMap = target.name2property;
            if (propMap != null) {
                storeBuildLifePropMap(id, propMap);
                propMap.fixate();
            }
            
            PersistentList statusList = target.statusList;
            if (statusList != null) {
                storeBuildLifeStatusArray(id, statusList);
                statusList.fixate();
            }
            
            PersistentList stampList = target.stampList;
            if (stampList != null) {
                this.storeBuildLifeStampArray(id, stampList);
                stampList.fixate();
            }
            
            PersistentList changeSetList = target.changeSetList;
            if (changeSetList != null) {
                this.storeBuildLifeChangeSetArray(id, changeSetList);
                changeSetList.fixate();
            }
            
            PersistentList dependencyList = target.depBuildLifeList;
            if (dependencyList != null) {
                this.storeBuildLifeDependencyArray(id, dependencyList);
                dependencyList.fixate();
            }
            
            PersistentList noteList = target.noteList;
            if (noteList != null) {
                this.storeBuildLifeNoteArray(id, noteList);
                noteList.fixate();
            }
            
            PersistentList linkList = target.linkList;
            if (linkList != null) {
                this.storeBuildLifeLinkArray(id, linkList);
                linkList.fixate();
            }

            // storeBuildLifeLabels takes the whole build life rather than its id, because label
            // rows also need the id of the build life's profile.
            PersistentSet labelSet = target.labelSet;
            if (labelSet != null) {
                storeBuildLifeLabels(target, labelSet);
                labelSet.fixate();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: "  + e.getMessage(), e); 
        }
        finally {
            // Only the main INSERT statement is closed here; each child store closes the
            // statements it prepares.
            close (stmt);
        } 
    }

    @Override
    public synchronized void update(BuildLife target) throws PersistenceException {
        long id = target.getId();
        // Optimistic locking: the row is rewritten only if its stored version still equals oldVer,
        // and it receives oldVer + 1. For example, an object loaded at version 4 writes version 5
        // with a WHERE on version 4; if another writer already moved the row to 5, no row matches
        // and the update fails.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int col = 0;
        // Write permission on the profile's project is asserted before any statement is prepared,
        // so a denied caller changes nothing in the database.
        try {
            // check for write permission on the buildlife
            Authority.getInstance().assertPermission(
                    target.getProfile().getProjectNamedHandle(), "write");
            
            BuildLifeStamp latestStamp = target.getLatestStamp();
            BuildLifeStatus latestStatus = target.getLatestStatus();
            
            // The UPDATE takes the new version first, then the same ten data columns as insert in
            // the same order, and finally id and oldVer for the WHERE clause: thirteen parameters
            // in all.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++; stmt.setLong(col, newVer);
            
            col++; DaoSqlHelper.setTimestamp(stmt, col, target.startDate);
            col++; DaoSqlHelper.setLong(stmt, col, target.profileHandle);
            col++; DaoSqlHelper.setLong(stmt, col, target.userHandle);
            col++; DaoSqlHelper.setTimestamp(stmt, col, target.requestedWorkspaceDate);
            col++; DaoSqlHelper.setTimestamp(stmt, col, target.actualWorkspaceDate);
            if (latestStamp != null && latestStamp.getStampValue() != null) {
                col++; stmt.setString(col, latestStamp.getStampValue());
            }
            else {
                col++; stmt.setNull(col, java.sql.Types.VARCHAR);
            }
            
            if (latestStatus != null && latestStatus.getStatus() != null) {
                col++; stmt.setLong(col, latestStatus.getStatus().getId());
            }
            else {
                col++; stmt.setNull(col, java.sql.Types.NUMERIC);
            }
            
            col++; DaoSqlHelper.setLong(stmt, col, target.versionHandle);
            col++; DaoSqlHelper.setInteger(stmt, col, target.preflight ? 1 : 0);
            col++; DaoSqlHelper.setLong(stmt, col, target.dependencyPlanHandle);
        
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);
            
            // Zero rows changed means the version moved on or the row is gone; either way the
            // object is left at its old version and no child collection is written.
            if (stmt.executeUpdate() == 0) {
                throw new ConcurrentModificationException(
                        "Error updating buildlife " + id + " in database");
            }
            // The object's version is advanced as soon as the main row is written and before the
            // child collections are stored, so a failure in a child store still leaves the object
            // at newVer, which matches the row.
            target.setVer(newVer);
            
            PersistentMap propMap = target.name2property;
            if (propMap != null) {
                storeBuildLifePropMap(id, propMap);
                propMap.fixate();
            }
            
            PersistentList statusList = target.statusList;
            if (statusList != null) {
                storeBuildLifeStatusArray(id, statusList);
                statusList.fixate();
            }
            
            PersistentList stampList = target.stampList;
            if (stampList != null) {
                this.storeBuildLifeStampArray(id, stampList);
                stampList.fixate();
            }
            
            PersistentList changeSetList = target.changeSetList;
            if (changeSetList != null) {
                this.storeBuildLifeChangeSetArray(id, changeSetList);
                changeSetList.fixate();
            }
            
            PersistentList dependencyList = target.depBuildLifeList;
            if (dependencyList != null) {
                this.storeBuildLifeDependencyArray(id, dependencyList);
                dependencyList.fixate();
            }
            
            PersistentList noteList = target.noteList;
            if (noteList != null) {
                this.storeBuildLifeNoteArray(id, noteList);
                noteList.fixate();
            }
            
            PersistentList linkList = target.linkList;
            if (linkList != null) {
                this.storeBuildLifeLinkArray(id, linkList);
                linkList.fixate();
            }

            PersistentSet labelSet = target.labelSet;
            if (labelSet != null) {
                storeBuildLifeLabels(target, labelSet);
                labelSet.fixate();
            }
        }
        catch (RuntimeException e) {
            log.error (e.getMessage(), e);
            throw e;
        }
        catch (Exception sqle) {
            // PersistenceExceptions raised inside the try, such as those from the child stores,
            // are rethrown as they are; any other checked exception is wrapped, logged and thrown.
            if (sqle instanceof PersistenceException) {
                throw (PersistenceException) sqle;
            }

            PersistenceException e = new PersistenceException("Error updating object in database: " + sqle.getMessage(), sqle);
            log.error (e.getMessage(), e);
            throw e;
        }
        finally {
            // Closes only the UPDATE statement; the child stores manage their own.
            close(stmt);
        } 
    }
    
/**
 * Reads the first column of the single row GET_COUNT yields as an int. Any failure, including
 * reading from a cursor that has no row, surfaces as a PersistenceException.
 */
public Integer getCount() throws PersistenceException {
        Integer result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(GET_COUNT));
            
            rs = pstmt.executeQuery();
            rs.next();
            result = rs.getInt(1);
            
        } catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        return result;
    }

    @Override
    public BuildLife restore(Long id) throws PersistenceException {
        // A null id returns null without touching the database.
        BuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement("RESTORE"));
                // The RESTORE statement takes the build life id and then the current user's id.
                // When no row comes back, restore(ResultSet) returns null and so does this method.
                stmt.setLong(1, id.longValue());
                stmt.setLong(2, this.user.getId());
                
                rs = stmt.executeQuery();
                result = this.restore(rs);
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

    /**
     * Advances the cursor by exactly one row and maps it, returning null once the rows are
     * exhausted. Callers walk a whole result by calling this until it returns null. Only the main
     * columns are read; the child collections load on first use.
     */
    @Override
    public BuildLife restore(ResultSet rs) throws PersistenceException {
        BuildLife result = null;
        try {
            if (rs.next()) {
                // Columns are read by name, so any statement whose cursor is handed to this method
                // may order its columns freely but must supply all of the columns read here.
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
    
                String latestStampValue = rs.getString("LATEST_STAMP_VALUE");
                Long latestStatusId = rs.getLong("LATEST_STATUS_ID");
                if (rs.wasNull()) {
                }
                
                // The object is built with the false argument and filled field by field; id and
                // version are set first because the handles given to the lazy collections below
                // are built from result.
                result = new BuildLife(false);
                result.setId(id);
                result.setVer(ver);
    
                // Both flags are stored as integers; any nonzero value reads as true.
                result.inactive = rs.getInt("INACTIVE") != 0;
                result.preflight = rs.getInt("PREFLIGHT") != 0;
                
                // Profile, user, version and dependency plan are kept as typed handles rather than
                // loaded objects, so mapping a row runs no further query.
                result.startDate = DaoSqlHelper.readDate(rs, "START_DATE");
                result.profileHandle = DaoSqlHelper.readHandle(rs, BuildProfile.class, "PROFILE_ID");
                result.userHandle = DaoSqlHelper.readHandle(rs, User.class, "USER_ID");
                result.requestedWorkspaceDate = DaoSqlHelper.readDate(rs, "REQUESTED_WORKSPACE_DATE");
                result.actualWorkspaceDate = DaoSqlHelper.readDate(rs, "ACTUAL_WORKSPACE_DATE");
                result.versionHandle = DaoSqlHelper.readHandle(rs, Version.class, "VERSION_ID");
                result.dependencyPlanHandle = DaoSqlHelper.readHandle(rs, PersistentDependencyPlan.class, "DEPENDENCY_PLAN_ID");
                
                // The child collections load on first use, through the unit of work current then.
                result.statusList = new LazyPersistentArrayList<BuildLifeStatus>(
                    new RestoreStatusArrayForBuildLifeDelegate(result), result);
                // The stamp, change set, property and dependency collections are built without
                // result as a second argument, unlike the status, label, note and link
                // collections.
                result.stampList = new LazyPersistentArrayList<BuildLifeStamp>(
                    new RestoreStampArrayForBuildLifeDelegate(result));
                // GenericNonPersistentDelegate names its loader only as a string with a Handle
                // parameter type, so restoreChangeSetArrayForBuildLife,
                // restoreLabelArrayForBuildLife, restoreAllNotesForBuildLife and
                // restoreAllLinksForBuildLife must keep those exact names and signatures; the
                // compiler would not catch a rename.
                result.changeSetList = new LazyPersistentArrayList<BuildLifeChangeSet>(new GenericNonPersistentDelegate(
                    BuildLife.class, "restoreChangeSetArrayForBuildLife", new Class[] {Handle.class}, new Handle(result)));
                result.name2property = new LazyPersistentHashMap<String, PropertyValue>(
                    new RestorePropertiesForBuildLifeDelegate(result));
                result.labelSet = new LazyPersistentHashSet<BuildLifeLabel>(new GenericNonPersistentDelegate(
                    BuildLife.class, "restoreLabelArrayForBuildLife", new Class[] {Handle.class}, new Handle(result)), result);
                result.noteList = new LazyPersistentArrayList<BuildLifeNote>(new GenericNonPersistentDelegate(
                    BuildLife.class, "restoreAllNotesForBuildLife", new Class[] {Handle.class}, new Handle(result)), result);
                result.linkList = new LazyPersistentArrayList<BuildLifeLink>(new GenericNonPersistentDelegate(
                    BuildLife.class, "restoreAllLinksForBuildLife", new Class[] {Handle.class}, new Handle(result)), result);
                // The dependency list holds CodestationCompatableBuildLife entries, because a
                // dependency may be a BuildLife or a build life of the other kind that
                // restoreDependencyArrayForBuildLife loads.
                result.depBuildLifeList = new LazyPersistentArrayList<CodestationCompatableBuildLife>(
                    new RestoreDependencyArrayForBuildLifeDelegate(result));
            }
        }
        catch (SQLException e) {
            // Only SQLException is wrapped here; runtime failures from the helpers propagate as
            // they are.
            throw new PersistenceException("Error restoring object from database", e);
        }
    
        return result;
    }
    
    public BuildLife[] restoreForChangeSet(Handle handle) throws PersistenceException {
        // assertHandleTargetClass rejects a handle aimed at any other class before a query runs.
        assertHandleTargetClass(handle, RepositoryChangeSet.class);
        return this.restoreAllForQuery(RESTORE_FOR_CHANGESET, BuildLife[].class, handle);
    }
    
    public BuildLife[] restoreAllForIssue(Handle handle) throws PersistenceException {
        assertHandleTargetClass(handle, Issue.class);
        return this.restoreAllForQuery(RESTORE_ALL_FOR_ISSUE, BuildLife[].class, handle);
    }
    
    public BuildLife[] restoreAllForIssueAndProject(Handle issueHandle, Handle projectHandle)
            throws PersistenceException {
        
        assertHandleTargetClass(issueHandle, Issue.class);
        assertHandleTargetClass(projectHandle, Project.class);
        
        // Read permission on the project is asserted after both handle classes are checked and
        // before the query runs.
        Authority.getInstance().assertPermission(projectHandle, "read");
        
        return this.restoreAllForQuery(RESTORE_ALL_FOR_ISSUE_AND_PROJECT, 
                BuildLife[].class, issueHandle, projectHandle);
    }
    
    public BuildLife[] restoreAllForIssueAndWorkflow(Handle issueHandle, Handle workflowHandle)
            throws PersistenceException {
        
        assertHandleTargetClass(issueHandle, Issue.class);
        assertHandleTargetClass(workflowHandle, Workflow.class);
        
        // The workflow is dereferenced to reach its project for the read check, which loads the
        // workflow before the query itself.
        Workflow workflow = (Workflow) workflowHandle.dereference();
        Authority.getInstance().assertPermission(workflow.getProject(), "read");
        
        return this.restoreAllForQuery(RESTORE_ALL_FOR_ISSUE_AND_WORKFLOW, 
                BuildLife[].class, issueHandle, workflowHandle);
    }
    
    /**
     * The finders from here through restoreAllForProfile pass their argument straight to
     * restoreAllForQuery and assert no permission of their own.
     */
    public BuildLife[] restoreAllForProject(Handle handle) throws PersistenceException {
        return this.restoreAllForQuery(RESTORE_ALL_FOR_PROJECT, BuildLife[].class, handle);
    }
    
    /**
     * The name and value are given as one Object array, which the varargs parameter takes as the
     * whole parameter list: name first, then value.
     */
    public BuildLife[] restoreAllForBuildLifeProperty(String aName, String aValue) throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_FOR_BUILDLIFE_PROPERTY, BuildLife[].class, 
                new Object[] {aName, aValue});
    }

    public BuildLife[] restoreAllForLabel(Handle handle) throws PersistenceException {
        return this.restoreAllForQuery(RESTORE_ALL_FOR_LABEL, BuildLife[].class, handle);
    }
    
    public BuildLife[] restoreAllWithLabelsForWorkflow(Handle handle) throws PersistenceException {
        return this.restoreAllForQuery(RESTORE_ALL_WITH_LABELS_FOR_WORKFLOW, BuildLife[].class, handle);
    }

    public BuildLife[] restoreAllForProfile(Handle handle) throws PersistenceException {
        return this.restoreAllForQuery(RESTORE_ALL_FOR_PROFILE, BuildLife[].class, handle);
    }
    
    public long[] getNonPreflightIdsForWorkflow(Handle handle) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        long[] result;
        try {
            // Ids are gathered in a primitive buffer that starts at 16 slots. ArrayUtil.ensure
            // hands back a buffer with room for one more entry past len, and resize trims the
            // result to the len ids read; for example 20 rows make ensure grow the buffer at least
            // once and yield an array of length 20.
            long [] buf = new long[16];
            int len = 0;
            stmt = getConnection().prepareStatement(getStatement(GET_NON_PREFLIGHT_IDS_FOR_WORKFLOW));
            // Only the handle's id is bound, so the workflow is never loaded here.
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                long id = rs.getLong(1);
                buf = com.torrotix.commons.util.ArrayUtil.ensure(buf, len, 1);
                buf[len++] = id;
            }
         
            result = com.torrotix.commons.util.ArrayUtil.resize(buf, len);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        finally {
            close(rs, stmt);
        } 
        
        return result;
    }
    
    /**
     * Same buffer-and-trim collection as getNonPreflightIdsForWorkflow, keyed by project id
     * instead.
     */
    public long[] getNonPreflightIdsForProject(Handle handle) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        long[] result;
        try {
            long [] buf = new long[16];
            int len = 0;
            stmt = getConnection().prepareStatement(getStatement(GET_NON_PREFLIGHT_IDS_FOR_PROJECT));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                long id = rs.getLong(1);
                buf = com.torrotix.commons.util.ArrayUtil.ensure(buf, len, 1);
                buf[len++] = id;
            }
         
            result = com.torrotix.commons.util.ArrayUtil.resize(buf, len);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        finally {
            close(rs, stmt);
        } 
        
        return result;
    }
    
    public BuildLife[] restoreAllRecentForProfileAndStatus(Long theProfile, Long theStatus,
            Integer theMax) throws PersistenceException
    {
        BuildLife[] results = null;
        // A null status switches to the profile-only statement. theMax caps the number of rows
        // restoreFirstResultsForQuery maps, with profile and status bound as plain ids in that
        // order.
        if (theStatus != null) {
            results = this.restoreFirstResultsForQuery(
                    RESTORE_RECENT_FOR_PROFILE_AND_STATUS, BuildLife[].class, theMax, theProfile, theStatus);
        }
        else {
            results = this.restoreFirstResultsForQuery(
                    RESTORE_RECENT_FOR_PROFILE, BuildLife[].class, theMax, theProfile);
        }
        return results;
    }
    
    /**
     * Gets build lives sorted by date assigned.
     * @param profileId - profile id.
     * @param statusId - status id.
     * @param theMax - max items.
     * @return build lives.
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllRecentForProfileAndStatusByDateAssigned(Long profileId, Long statusId,
        Integer theMax) throws PersistenceException {
        // All three arguments are required; Validate throws IllegalArgumentException before any
        // SQL is built.
        Validate.notNull(profileId, "Profile Id can not be null");
        Validate.notNull(statusId, "Status Id can not be null");
        Validate.notNull(theMax, "Maximum can not be null");
        // Replace filters
        List<String> whereFilters = new ArrayList<String>();
        List<Object> extraParams = new ArrayList<Object>();

        // Filter fragments and their values live in two lists that must stay in step with the
        // placeholders: only PROFILE_FILTER and STATUS_FILTER take a value, so four fragments are
        // joined while extraParams holds just [profileId, statusId].
        whereFilters.add( getStatement("PROFILE_FILTER") );
        extraParams.add(profileId);
        whereFilters.add( getStatement("STATUS_FILTER") );
        extraParams.add(statusId);
        whereFilters.add( getStatement("ACTIVE_FILTER") );
        whereFilters.add( getStatement("PREFLIGHT_NONE_FILTER") );
        String statement = getStatement( "RESTORE_WITH_FILTER" );
        // The fragments are joined with AND and replace @FILTERS@ in RESTORE_WITH_FILTER; 1 = 1 is
        // used when the joined text is empty so the WHERE clause stays valid.
        String filterSql = StringUtils.join(whereFilters, " AND ");
        if (StringUtils.isEmpty(filterSql)) {
            filterSql = "1 = 1";
        }
        statement = statement.replace("@FILTERS@", filterSql);
        
        // Page 0 with theMax rows per page returns at most theMax build lives; for example theMax
        // 10 against 25 matching rows yields the first 10 in the statement's order.
        QueryResult results = this.restoreQueryResultForQuery(statement, theMax.intValue(), 0,
            extraParams);
        return (BuildLife[]) results.getResults().toArray(new BuildLife[0]);
    }

    
    public BuildLife[] restoreNextActiveBuildLivesForProfile(BuildLife aBuildLife, Integer anAmount)
    throws PersistenceException {
        List buildLifeList = new LinkedList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Binds profile id, build life id and start date, in that order. The build life must
            // have a profile and a start date; otherwise the NullPointerException is wrapped as an
            // unknown-error PersistenceException.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_NEXT_FOR_PROFILE));
            stmt.setLong(1, aBuildLife.getProfile().getId());
            stmt.setLong(2, aBuildLife.getId());
            stmt.setTimestamp(3, new Timestamp (aBuildLife.getStartDate().getTime()));
            rs = stmt.executeQuery();
            
            // At most anAmount rows are mapped and the loop stops early once restore returns null.
            // For example anAmount 5 with 3 matching rows returns 3, and anAmount 0 returns an
            // empty array without reading a row.
            int count = anAmount.intValue();
            for (int i = 0; i < count; i++) {
                BuildLife next = this.restore(rs);
                if (next == null) {
                    break;
                }
                buildLifeList.add(next);
            }
            
        } catch (SQLException sqle) {
            throw new PersistenceException ("Error restoring object", sqle);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        } finally {
            close(rs, stmt);
        }
        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    public BuildLife[] restorePreviousActiveBuildLivesForProfile(BuildLife aBuildLife, Integer anAmount)
    throws PersistenceException {
        List buildLifeList = new LinkedList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Mirrors restoreNextActiveBuildLivesForProfile with RESTORE_PREV_FOR_PROFILE: same
            // three parameters, same limit and early stop.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_PREV_FOR_PROFILE));
            stmt.setLong(1, aBuildLife.getProfile().getId());
            stmt.setLong(2, aBuildLife.getId());
            stmt.setTimestamp(3, new Timestamp (aBuildLife.getStartDate().getTime()));
            rs = stmt.executeQuery();
            
            int count = anAmount.intValue();
            for (int i = 0; i < count; i++) {
                BuildLife previous = this.restore(rs);
                if (previous == null) {
                    break;
                }
                buildLifeList.add(previous);
            }
            
        } catch (SQLException sqle) {
            throw new PersistenceException ("Error restoring object", sqle);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        } finally {
            close(rs, stmt);
        }
        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }
    
    public BuildLife restorePriorMostRecentSuccessForProfile(Handle aCurrentBuildLifeHandle, 
            BuildProfile aBuildProfile)
            throws PersistenceException {
        // The success and failure lookups share one method and differ only in the statement key
        // they pass.
        return restorePriorMostRecentWithWorkflowStatusForProfile(
                aCurrentBuildLifeHandle, aBuildProfile, RESTORE_PRIOR_MOST_RECENT_SUCCESS_FOR_PROFILE);
    }
    
    public BuildLife restorePriorMostRecentFailureForProfile(Handle aCurrentBuildLifeHandle, 
            BuildProfile aBuildProfile)
            throws PersistenceException {
        return restorePriorMostRecentWithWorkflowStatusForProfile(
                aCurrentBuildLifeHandle, aBuildProfile, RESTORE_PRIOR_MOST_RECENT_FAILURE_FOR_PROFILE);
    }
    
    protected BuildLife restorePriorMostRecentWithWorkflowStatusForProfile(Handle aCurrentBuildLifeHandle, 
            BuildProfile aBuildProfile, String aSqlStatementName)
            throws PersistenceException {
        
        // Profile and statement key are required and checked before the statement is prepared; the
        // current build life handle is not checked here.
        Check.nonNull(aBuildProfile, "build profile");
        Check.nonNull(aSqlStatementName, "SQL statement name");
        
        BuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // The workflow handle comes from the profile and is bound third, after the profile and the
        // current build life.
        Handle workflowHandle = aBuildProfile.getWorkflowNamedHandle();
        
        try  {
            stmt = this.getConnection().prepareStatement(getStatement(aSqlStatementName));
            
            DaoSqlHelper.setLong(stmt, 1, aBuildProfile);
            DaoSqlHelper.setLong(stmt, 2, aCurrentBuildLifeHandle);
            DaoSqlHelper.setLong(stmt, 3, workflowHandle);
            
            rs = stmt.executeQuery();        
            // Only the first row is mapped; further rows are ignored and closed with the cursor.
            result = this.restore(rs);
        } catch (Exception e) {
            throw new PersistenceException("Error restoring prior build life: " + e.toString(), e);
        } finally {
            close(rs, stmt);
        }
        return result;
    }
    
    public BuildLife restorePriorMostRecentForProfileAndStatusAndStamp(final Handle theCurrentBuildLife,
            final Handle profile, final Handle status, final String stampValuePattern)
            throws PersistenceException {
        BuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String stampPattern = stampValuePattern;

        // A current build life is required because every variant binds it as its last parameter;
        // null throws before any statement is prepared.
        if (theCurrentBuildLife == null) {
            throw new PersistenceException("To find a prior build life, a current build " 
                                            + "life is required.");
        }
        
        try  {
            // A non-null user pattern is turned into a LIKE pattern once; the branches below test
            // the converted value, not the argument.
            if (stampPattern != null) {
                stampPattern = getSqlLikePatternForUserPattern(stampValuePattern);
            }
            
            // Four statements cover status and stamp being present or absent. Parameters go
            // profile, status, stamp, current build life, with absent ones skipped; for example a
            // null status and a stamp pattern bind profile, pattern and current build life at 1, 2
            // and 3.
            if (status != null && stampPattern != null) {
                stmt = this.getConnection().prepareStatement(
                        getStatement(RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE));
                DaoSqlHelper.setLong(stmt, 1, profile);
                DaoSqlHelper.setLong(stmt, 2, status);
                stmt.setString(3, stampPattern);
                DaoSqlHelper.setLong(stmt, 4, theCurrentBuildLife);
            } else if (status != null) {
                stmt = this.getConnection().prepareStatement(
                        getStatement(RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE_AND_STATUS));
                DaoSqlHelper.setLong(stmt, 1, profile);
                DaoSqlHelper.setLong(stmt, 2, status);
                DaoSqlHelper.setLong(stmt, 3, theCurrentBuildLife);
            } else if (stampPattern != null) {
                stmt = this.getConnection().prepareStatement(
                        getStatement(RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE));
                DaoSqlHelper.setLong(stmt, 1, profile);
                stmt.setString(2, stampPattern);
                DaoSqlHelper.setLong(stmt, 3, theCurrentBuildLife);
            } else {
                stmt = this.getConnection().prepareStatement(
                        getStatement(RESTORE_PRIOR_MOST_RECENT_FOR_PROFILE));
                DaoSqlHelper.setLong(stmt, 1, profile);
                DaoSqlHelper.setLong(stmt, 2, theCurrentBuildLife);
            }

            rs = stmt.executeQuery();        
            // Only the first row is mapped, or null when the statement matches nothing.
            result = this.restore(rs);
        } catch (Exception e) {
            throw new PersistenceException("Error restoring prior build life: " + e.toString(), e);
        } finally {
            close(rs, stmt);
        }
        return result;
    }
    
    /**
     *  Looks to find the most recent Build Life that match the parameters
     *  
     *  Optionally searches for a possible most recent build life that has the build properties specified
     */
    public BuildLife restoreMostRecentForProfileAndStatusAndStampValue(Handle theProfile,
            Handle theStatus, String stampValuePattern, Properties searchProps, boolean orderByStatusDate)
    throws PersistenceException
    {
        BuildLife result = null;
        String sql = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The BY_STATUS_DATE statements exist only for the branches that have a status, so asking
        // for that order without one fails here, before conversion or SQL. It follows that the
        // stamp-only and profile-only branches below always run with orderByStatusDate false.
        if (orderByStatusDate && theStatus == null) {
            throw new IllegalArgumentException("Can not find latest by status date if no status is given.");
        }
        String stampValue = stampValuePattern;
        
        if (stampValue != null) {
            stampValue = getSqlLikePatternForUserPattern(stampValuePattern);
        }
        
        try {

            // Parameters keep the order profile, status, stamp pattern, skipping absent ones; the
            // two status branches choose the BY_STATUS_DATE key when asked to.
            if (theStatus != null && stampValue != null) {
                sql = this.getStatement(orderByStatusDate ? 
                    RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_BY_STATUS_DATE 
                    : RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE);
                stmt = this.getConnection().prepareStatement(sql);
                // theProfile is required: a null profile or id fails on unboxing and surfaces as
                // an unknown-error PersistenceException.
                stmt.setLong(1, theProfile.getId());
                stmt.setLong(2, theStatus.getId());
                stmt.setString(3, stampValue);
            }
            else if (theStatus != null) {
                sql = this.getStatement(orderByStatusDate ? RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_BY_STATUS_DATE 
                        : RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS);
                stmt = this.getConnection().prepareStatement(sql);
                stmt.setLong(1, theProfile.getId());
                stmt.setLong(2, theStatus.getId());
            }
            else if (stampValue != null) {
                sql = this.getStatement(RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE);
                stmt = this.getConnection().prepareStatement(sql);
                stmt.setLong(1, theProfile.getId());
                stmt.setString(2, stampValue);
            }
            else {
                sql = this.getStatement(RESTORE_MOST_RECENT_FOR_PROFILE);
                stmt = this.getConnection().prepareStatement(sql);
                stmt.setLong(1, theProfile.getId());
            }
            
            rs = stmt.executeQuery();
            
            // Without search properties the first row is the answer. With them, candidates are
            // read in row order: the first is kept as a fallback, and the first whose properties
            // all equal the wanted values replaces it and ends the search. For example rows A
            // (mismatch), B (match) give B, while rows A and C both mismatching give A.
            if (searchProps != null && !searchProps.isEmpty()) {
                // compare build properties.
                Set searchProperties = Set.class.cast(searchProps.entrySet());
                
                // Properties.entrySet covers only entries set directly on the object, not any
                // defaults it carries, unlike the propertyNames walk in restoreMostRecent.
                final String PROP_MIS_MATCH_MSG = "Skipping candidate %s due to property %s mismatch [wanted:%s, found:%s]";
                
                for (BuildLife candidate = this.restore(rs); candidate != null; candidate = this.restore(rs)) {
                    boolean propsMatch = true;
                    
                    // save first candidate
                    if (result == null) {
                        result = candidate;
                    }
                    
                    // The inner loop stops at the first mismatching property, logging the
                    // candidate, property and both values, and the outer loop moves on to the next
                    // row.
                    for (Object oPair : searchProperties) {
                        Map.Entry pair = (Map.Entry) oPair;
                        String propName = (String) pair.getKey();
                        String propVal = (String) pair.getValue();
                        String candPropVal = candidate.getProperty(propName);
                        
                        if (!ObjectUtil.isEqual(propVal, candPropVal)) {
                            log.debug(String.format(PROP_MIS_MATCH_MSG, candidate.getId(), propName, 
                                propVal, candPropVal));
                            propsMatch = false;
                            break;
                        }
                    }
                    
                    if (propsMatch) {
                        log.debug(String.format("Found matching candidate %s to use as result", candidate.getId()));
                        result = candidate;
                        break;
                    } else {
                        log.debug("No matching candidate found");
                    }
                }
            } else {
                result = this.restore(rs);
            }
        }
        catch (SQLException e) {
            // SQL failures and any other exception, including the unboxing failure above, are both
            // wrapped, with different messages.
            throw new PersistenceException("Error restoring most recent build life", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring most recent build life", e);
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }
    
    public BuildLife restoreMostRecentCompletedForProfileAndStatusAndStampValue(Handle theProfile, 
            Handle theStatus, String stampValuePattern, Properties props) 
            throws PersistenceException {
        // Completed-only lookup with no label filter; the property search follows
        // restoreMostRecent's rules, with no fallback candidate.
        return restoreMostRecentCompleted(theProfile, theStatus, stampValuePattern, null, props);
    }
    
    public BuildLife restoreMostRecentCompleted(Handle theProfile, Handle theStatus, 
                String stampValuePattern, Handle labelHandle, Properties props) 
                throws PersistenceException {
        // A null labelHandle skips the label filter; statusful, stamped and labelled variants are
        // picked by which arguments are non-null.
        return restoreMostRecent(theProfile, theStatus, stampValuePattern, labelHandle, props, true);
    }
    
    /**
     * As restoreMostRecentCompleted, whether or not the build life has completed.
     */
    public BuildLife restoreMostRecent(Handle theProfile, Handle theStatus, 
                String stampValuePattern, Handle labelHandle, Properties props) 
                throws PersistenceException {
        return restoreMostRecent(theProfile, theStatus, stampValuePattern, labelHandle, props, false);
    }
    
    /**
     * completed chooses the statements that ask the build life to have completed over their
     * counterparts that do not.
     */
    private BuildLife restoreMostRecent(Handle theProfile, Handle theStatus, 
                String stampValuePattern, Handle labelHandle, Properties props, boolean completed) 
                throws PersistenceException {
        
            BuildLife result = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            String stampPatternStr = null;
            
            try {
                // The profile check throws inside the try, so a missing profile reaches the caller
                // as a PersistenceException with the unknown-error message, not as
                // IllegalArgumentException.
                if (theProfile == null) {
                    throw new IllegalArgumentException("A Profile must be specified");
                }
                
                // The converted LIKE pattern, not the argument, decides below whether a stamp
                // statement is used.
                if (stampValuePattern != null) {
                    stampPatternStr = 
                        getSqlLikePatternForUserPattern(stampValuePattern);
                }
                
                // Eight pairs of statements: label present or not, times status and stamp present
                // or not, each in a completed and a plain form. Parameters keep the order profile,
                // status, stamp pattern, label, skipping absent ones; for example a label and a
                // status with no stamp bind profile at 1, status at 2 and label at 3.
                if (labelHandle != null) {
                    if (theStatus != null && stampPatternStr != null) {
                        
                        stmt = this.getConnection().prepareStatement(
                                getStatement(
                                    !completed ? RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL :
                                    RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL));
                        // getId().longValue() unboxes, so a handle whose id is null fails here and
                        // is wrapped like the missing profile.
                        stmt.setLong(1, theProfile.getId().longValue());
                        stmt.setLong(2, theStatus.getId().longValue());
                        stmt.setString(3, stampPatternStr);
                        stmt.setLong(4, labelHandle.getId().longValue());
                    } else if (theStatus != null) {
                        stmt = this.getConnection().prepareStatement(
                                getStatement(
                                        !completed ? RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_LABEL :
                                        RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL));
                        stmt.setLong(1, theProfile.getId().longValue());
                        stmt.setLong(2, theStatus.getId().longValue());
                        stmt.setLong(3, labelHandle.getId().longValue());
                    } else if (stampPatternStr != null) {
                        stmt = this.getConnection().prepareStatement(
                                getStatement(
                                        !completed ? RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_AND_LABEL :
                                        RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_AND_LABEL));
                        stmt.setLong(1, theProfile.getId().longValue());
                        stmt.setString(2, stampPatternStr);
                        stmt.setLong(3, labelHandle.getId().longValue());
                    } else {
                        stmt = this.getConnection().prepareStatement(
                                getStatement(
                                        !completed ? RESTORE_MOST_RECENT_FOR_PROFILE_AND_LABEL :
                                        RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL));
                        stmt.setLong(1, theProfile.getId().longValue());
                        stmt.setLong(2, labelHandle.getId().longValue());
                    }
                }
                else {
                    // Without a label the same four status and stamp combinations apply, with the
                    // same parameter order minus the label.
                    if (theStatus != null && stampPatternStr != null) {
                        stmt = this.getConnection().prepareStatement(
                            !completed ? getStatement(RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE) :
                            getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE));
                        stmt.setLong(1, theProfile.getId().longValue());
                        stmt.setLong(2, theStatus.getId().longValue());
                        stmt.setString(3, stampPatternStr);
                    }
                    else if (theStatus != null) {
                        stmt = this.getConnection().prepareStatement(
                            !completed ? getStatement(RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS) :
                            getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS));
                        stmt.setLong(1, theProfile.getId().longValue());
                        stmt.setLong(2, theStatus.getId().longValue());
                    }
                    else if (stampPatternStr != null) {
                        stmt = this.getConnection().prepareStatement(
                            !completed ? getStatement(RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE) :
                            getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE));
                        stmt.setLong(1, theProfile.getId().longValue());
                        stmt.setString(2, stampPatternStr);
                    }
                    else {
                        stmt = this.getConnection().prepareStatement(
                            !completed ? getStatement(RESTORE_MOST_RECENT_FOR_PROFILE) :
                            getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE));
                        stmt.setLong(1, theProfile.getId().longValue());
                    }
                }
                
                rs = stmt.executeQuery();
                
                // matching properties
                if (props == null || props.isEmpty()) {
                    // no properties to look up
                    // take the first non-archived build life if it exists
                    do {
                        // Archived rows are skipped one at a time; for example rows [archived A,
                        // archived B, C] return C, and a cursor holding only archived rows returns
                        // null.
                        result = this.restore(rs);
                    } while (result != null && result.isArchived());
                } else {
                    // have build props to use as a search filter
                    boolean foundMatch = false;
                    BuildLife candidate = this.restore(rs);
                    
                    // On this path archived candidates are skipped, as above. There is no
                    // fallback here, so result stays null unless a matching non-archived
                    // candidate is found. For example, rows [Z no match, archived X, W match]
                    // give W.
                    while (!foundMatch && candidate != null) {
                        if (candidate.isArchived()) {
                            candidate = this.restore(rs);
                            continue;
                        }
                        // propertyNames includes any defaults of the Properties object, so a
                        // default counts as a wanted value here.
                        boolean bothPropsMatch = true;
                        Enumeration propNames = props.propertyNames();
                        
                        while (propNames.hasMoreElements()) {
                            String propName = (String) propNames.nextElement();
                            String propVal = props.getProperty(propName);
                            String candidatePropVal = candidate.getProperty(propName);
                            
                            // The first differing property rejects the candidate; the full
                            // comparison starts again for the next row.
                            if (!ObjectUtil.isEqual(propVal, candidatePropVal)) {
                                bothPropsMatch = false;
                                break;
                            }
                        }
                        
                        if (bothPropsMatch) {
                            foundMatch = true;
                            result = candidate;
                        } else {
                            candidate = this.restore(rs);
                        }
                    }
                }
            }
            catch (SQLException e) {
                throw new PersistenceException("Error restoring object", e);
            }
            catch (Exception e) {
                throw new PersistenceException("Unknown error restoring object", e);
            }
            finally {
                close(rs, stmt);
            }
            return result;
    }
    
    public BuildLife restoreMostRecentForProfile(Handle theProfile)
    throws PersistenceException
    {
        // Runs the same statement as the plain profile-only branch of restoreMostRecent but
        // returns the first row as is, even when it is archived.
        BuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = this.getConnection().prepareStatement(
                getStatement(RESTORE_MOST_RECENT_FOR_PROFILE));
            stmt.setLong(1, theProfile.getId().longValue());
            
            rs = stmt.executeQuery();
            result = this.restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * The build lives of the profile with a workflow run still going, oldest first.
     */
    public BuildLife[] restoreRunningBuildsForProfile(BuildProfile profile)
    throws PersistenceException {
        return restoreAllForQuery(RESTORE_RUNNING_FOR_PROFILE, BuildLife[].class, profile);
    }
    
    /**
     * The same, only those later than the given build life of that profile.
     */
    public BuildLife[] restoreRunningBuildsForProfileLaterThanBuildLife(BuildLife buildLife)
    throws PersistenceException {
        // Binds the build life's profile first and the build life itself second.
        return restoreAllForQuery(RESTORE_RUNNING_FOR_PROFILE_AFTER, BuildLife[].class,
            buildLife.getProfile(), buildLife);
    }
    
    /**
     * The build lives the filter's parent depends on (all when it names none) that the current
     * user may read, in the filter's order and page.
     */
    public QueryResult<BuildLife> restoreWithFilter(BuildLifeQueryFilter filter)
    throws PersistenceException {
        List<Object> params = new ArrayList<Object>();
        String filterSql = "1 = 1";
        // params must follow placeholder order: the parent-of value, when present, comes before
        // the user id, so the @FILTERS@ marker has to sit ahead of the statement's user id
        // placeholder.
        if (filter.getParentOfFilter() != null) {
            filterSql = getStatement(PARENT_OF_FILTER);
            params.add(filter.getParentOfFilter());
        }
        params.add(user.getId());
        // The ORDER BY clause is chosen by key: a sort key K reads the statement stored as
        // ORDER_BY_K, and the sort direction text is appended after it exactly as the filter holds
        // it.
        String sql = getStatement(RESTORE_FOR_QUERY_FILTER).replace("@FILTERS@", filterSql) + " "
            + getStatement("ORDER_BY_" + filter.getSortKey()) + " " + filter.getSortDir();
        // Rows per page and page number from the filter go straight to restoreQueryResultForQuery,
        // which does the paging.
        return restoreQueryResultForQuery(sql, filter.getRowsPerPage(), filter.getPageNumber(), params);
    }
    
    /**
     * Gets all build lives that come before the given one
     * for the given profile.
     * 
     * @param buildLife - the build life to start before.
     * @param includeInactive - true to also return inactive build lives.
     * @return the found build lives.  Could be an empty array if no builds are found.
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllBefore(BuildLife buildLife, boolean includeInactive) 
        throws PersistenceException {
        
        List buildLifeList = new ArrayList();       
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try { 
            // includeInactive selects the INCLUDE_INACTIVE key. Both statements take profile id,
            // this build life's start date and its id, so the build life needs a profile and a
            // start date.
            stmt = getConnection().prepareStatement(
                    getStatement(includeInactive ? RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE :
                        RESTORE_ALL_BEFORE_FOR_PROFILE));
            stmt.setLong(1, buildLife.getProfile().getId());
            stmt.setTimestamp(2, new Timestamp(buildLife.getStartDate().getTime()));
            stmt.setLong(3, buildLife.getId());

            rs = stmt.executeQuery();
            
            Persistent target = null;
            // Every row is mapped; the loop ends when restore returns null at the end of the
            // cursor.
            while ( (target = this.restore(rs)) != null) {
                buildLifeList.add(target);
            }           
        } 
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }       
        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }
    
    public BuildLife restoreOldestBefore(BuildLife buildLife, boolean includeInactive)
    throws PersistenceException
    {
        try
        {
            String statementName;
            // Uses the same statements and parameters as restoreAllBefore but keeps only the row
            // the statement puts last.
            if (includeInactive) {
                statementName = RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE;
            } else {
                statementName = RESTORE_ALL_BEFORE_FOR_PROFILE;
            }
            
            String sql = getStatement(statementName);
            // A scroll-insensitive, read-only cursor is requested because last() and previous()
            // need a scrollable result; the reverse fetch direction is only a hint to the driver.
            PreparedStatement stmt =
                getConnection().prepareStatement(sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            try
            {
                stmt.setFetchDirection(ResultSet.FETCH_REVERSE);
                stmt.setLong(1, buildLife.getProfile().getId());
                stmt.setTimestamp(2, new Timestamp(buildLife.getStartDate().getTime()));
                stmt.setLong(3, buildLife.getId());
                
                ResultSet rs = stmt.executeQuery();
                try
                {
                    // For example with rows A, B, C, last() lands on C, previous() moves to B, and
                    // restore's next() returns C. With a single row A, previous() moves before A
                    // and next() returns A.
                    rs.last();
                    // step back one row so that restore's next() lands on the last row
                    rs.previous();
                    BuildLife result = this.restore(rs);
                    return result;
                }
                finally
                {
                    // The nested finally blocks close the cursor before its statement, even when
                    // restore throws.
                    close(rs);
                }
            }
            finally
            {
                close(stmt);
            }
        }
        catch (SQLException e)
        {
            // Only SQLException is wrapped here; other exceptions leave the method unchanged.
            throw new PersistenceException("Error restoring object", e);
        }
    }
    
    public BuildLife[] restoreAllBeforeWithCoverageReport(BuildLife buildLife, String reportName, String stampPattern) 
            throws PersistenceException {
        
        List buildLifeList = new LinkedList();      
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A non-null user pattern is turned into a LIKE pattern, and its presence picks the
        // _AND_STAMP statement.
        if (stampPattern != null) {
            stampPattern = getSqlLikePatternForUserPattern(stampPattern);
        }
        
        try { 
            if (stampPattern != null) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT_AND_STAMP));
            } else {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT));
            }
            
            // Parameters 1 to 3 match restoreAllBefore, 4 is the report name, and 5, the stamp
            // pattern, is bound only when the _AND_STAMP statement was chosen.
            stmt.setLong(1, buildLife.getProfile().getId());
            stmt.setTimestamp(2, new Timestamp(buildLife.getStartDate().getTime()));
            stmt.setLong(3, buildLife.getId());
            
            stmt.setString(4, reportName);
            
            if (stampPattern != null) {
                stmt.setString(5, stampPattern);
            }
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ( (target = this.restore(rs)) != null) {
                buildLifeList.add(target);
            }           
        } 
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }       
        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }
    
    public BuildLife[] restoreAllBeforeWithSourceAnalyticsReport(BuildLife buildLife, String reportName, String stampPattern) 
            throws PersistenceException {
        
        List buildLifeList = new LinkedList();      
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // Same conversion, statement choice and binding as restoreAllBeforeWithCoverageReport,
        // with the source analytics keys.
        if (stampPattern != null) {
            stampPattern = getSqlLikePatternForUserPattern(stampPattern);
        }
        
        try { 
            if (stampPattern != null) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT_AND_STAMP));
            } else {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT));
            }
            
            stmt.setLong(1, buildLife.getProfile().getId());
            stmt.setTimestamp(2, new Timestamp(buildLife.getStartDate().getTime()));
            stmt.setLong(3, buildLife.getId());
            
            stmt.setString(4, reportName);
            
            if (stampPattern != null) {
                stmt.setString(5, stampPattern);
            }
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ( (target = this.restore(rs)) != null) {
                buildLifeList.add(target);
            }           
        } 
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }       
        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }
    
    public BuildLife[] restoreAllBeforeWithTestReport(BuildLife buildLife, String reportName, String stampPattern) 
            throws PersistenceException {
        
        List buildLifeList = new LinkedList();      
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // Same conversion, statement choice and binding as restoreAllBeforeWithCoverageReport,
        // with the test report keys.
        if (stampPattern != null) {
            stampPattern = getSqlLikePatternForUserPattern(stampPattern);
        }
        
        try { 
            if (stampPattern != null) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_TEST_REPORT_AND_STAMP));
            } else {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_TEST_REPORT));
            }
            
            stmt.setLong(1, buildLife.getProfile().getId());
            stmt.setTimestamp(2, new Timestamp(buildLife.getStartDate().getTime()));
            stmt.setLong(3, buildLife.getId());
            
            stmt.setString(4, reportName);
            
            if (stampPattern != null) {
                stmt.setString(5, stampPattern);
            }
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ( (target = this.restore(rs)) != null) {
                buildLifeList.add(target);
            }           
        } 
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }       
        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }
    
    public BuildLife[] restoreAllBetweenWithStamp(BuildLife theBuildLife, BuildLife theBuild, String stampValuePattern,
        boolean includeInactive)
    throws PersistenceException
    {
        List buildLifeList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String stampValue = stampValuePattern;
        
        // The converted pattern, not the argument, decides between the _WITH_STAMP statements and
        // the plain ones.
        if (stampValue != null) {
            stampValue = getSqlLikePatternForUserPattern(stampValue);
        }
        
        try
        {
            // determine stament to use
            if (stampValue != null) {
                // include stamp value
                if (includeInactive) {
                    stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_INCLUDE_INACTIVE));                    
                }
                else {
                    stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP));
                }
            }
            else {
                // do not use stamp value
                if (includeInactive) {
                    stmt = getConnection().prepareStatement(getStatement(
                        RESTORE_ALL_BETWEEN_FOR_PROFILE_INCLUDE_INACTIVE));
                }
                else {
                    stmt = getConnection().prepareStatement(getStatement(
                        RESTORE_ALL_BETWEEN_FOR_PROFILE));
                }
            }
            // set parameters
            stmt.setLong(1, theBuildLife.getProfile().getId());
            // Parameters run: profile id of theBuildLife, start date of theBuild, start date of
            // theBuildLife, id of theBuildLife, id of theBuild, and the stamp pattern sixth only
            // for the _WITH_STAMP keys. Both build lives need start dates; only theBuildLife
            // supplies the profile.
            stmt.setTimestamp(2, new Timestamp(theBuild.getStartDate().getTime()));
            stmt.setTimestamp(3, new Timestamp(theBuildLife.getStartDate().getTime()));
            stmt.setLong(4, theBuildLife.getId());
            stmt.setLong(5, theBuild.getId());
            // set optional stamp value
            if (stampValue != null) {
                stmt.setString(6, stampValue);
            }
            // query
            rs = stmt.executeQuery();
            
            // get results
            Persistent target = null;
            // All rows are mapped in the statement's order until restore returns null.
            while ( (target = this.restore(rs)) != null)
            {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e)
        {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e)
        {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally
        {
            close(rs, stmt);
        }

        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }
    
    public BuildLife[] restoreAllPreflight() throws PersistenceException {
        // include all
        
        List buildLifeList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try { 
            // RESTORE_ALL_PREFLIGHT takes no parameters and no permission is asserted here; every
            // row it returns is mapped.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PREFLIGHT));
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ( (target = this.restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }
    
    public BuildLife[] restoreAllPreflightForWorkflow(Handle handle) throws PersistenceException {
        List buildLifeList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try { 
            // Same collection loop as restoreAllPreflight, bound to the workflow's id.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PREFLIGHT_FOR_WORKFLOW));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ( (target = this.restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }
    
    public BuildLife[] restoreAllPreflightForProject(Handle handle) throws PersistenceException {
        List buildLifeList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try { 
            // Same collection loop as restoreAllPreflight, bound to the project's id.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PREFLIGHT_FOR_PROJECT));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            Persistent target = null;
            while ( (target = this.restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        } catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        return (BuildLife[]) buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }
    
    /**
     * If the build life is already inactive, it's completely deleted.
     * Otherwise it is only marked as inactive.
     */
    @Override
    public void delete(BuildLife target) throws PersistenceException {
        
        PreparedStatement stmt = null;
        try {
            BuildLife life = target;
            // Preflight build lives skip the permission check; any other needs write on the
            // profile's project before anything changes.
            if (!life.isPreflight()) {
                Authority.getInstance().assertPermission(
                        life.getProfile().getProjectNamedHandle(), "write");
            }

            if (!life.isInactive()) {
                // On an active build life the first stage runs INACTIVATE with its id and the
                // current user's id; zero rows changed fails the whole delete.
                stmt = this.getConnection().prepareStatement(getStatement(INACTIVATE));
                stmt.setLong(1, life.getId());
                stmt.setLong(2, this.user.getId());

                int rowChanges = stmt.executeUpdate();
                if (rowChanges == 0) {
                    throw new PersistenceException("Failed to remove buildlife ");
                }
                
                // The in-memory object is then marked inactive by writing its inactive field
                // through ClassMetaData, so a second delete on the same object takes the removal
                // branch. For example delete(x) on an active x inactivates it, and delete(x) again
                // removes its rows.
                ClassMetaData cmd = ClassMetaData.getFor(life);
                FieldMetaData fmd = cmd.getFieldMetaData("inactive");
                fmd.injectValue(life, Boolean.TRUE);
            } else{
                // Removal deletes the workflow summary, stamp rows and status rows first, each
                // through its own statement, and only then the main row.
                deleteBuildWorkflowSummary(life.getId());
                deleteStampsForBuildlife(life.getId());
                deleteStatusesForBuildlife(life.getId());
                // A non-preflight row is deleted with its id and the current user's id; a
                // preflight row uses DELETE_PREFLIGHT with the id alone.
                if (!life.isPreflight()) {
                    stmt = this.getConnection().prepareStatement(getStatement("DELETE"));
                    stmt.setLong(1, life.getId());
                    stmt.setLong(2, this.user.getId());
                } else {
                    stmt = this.getConnection().prepareStatement(getStatement(DELETE_PREFLIGHT));
                    stmt.setLong(1, life.getId());
                }

                int rowChanges = stmt.executeUpdate();
                if (rowChanges == 0) {
                    throw new PersistenceException("Failed to remove buildlife ");
                }
            }
        } catch (PersistenceException e){
            // PersistenceExceptions, including those from the three helper deletes, pass through
            // unchanged; anything else is wrapped with the build life id in the message.
            throw e;
        } catch (Exception e) {
            throw new PersistenceException("Error removing build life: " + target.getId() 
                + " object in database", e); 
        } finally {
            // Only the last statement prepared here is closed; the helper deletes close their own.
            close(stmt);
        }    
    }
    
    public com.torrotix.anthill3.domain.buildlife.BuildLifeStatus[] restoreStatusArrayForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        BuildLifeStatus[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        
        try {
            stmt = this.getConnection().prepareStatement(getStatement(RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns by position: build life id, sequence, status, job trace, message, user,
                // and date assigned seventh; the list keeps the order in which rows arrive.
                int col = 0; 
                col++; long buildLifeId = rs.getLong(col);
                col++; int seq = rs.getInt(col);
                col++; Handle statusHandle = DaoSqlHelper.readHandle(rs, Status.class, col);
                col++; Handle jobTraceHandle = DaoSqlHelper.readHandle(rs, BuildLifeJobTrace.class, col);
                col++; String message = rs.getString(col);
                col++; Handle userHandle = DaoSqlHelper.readHandle(rs, User.class, col);
                
                // The origin is chosen by precedence: a job trace wins, then an external message,
                // then a user. A row with none of them fails the whole restore, and
                // storeBuildLifeStatusArray writes exactly one of the three for each row it
                // inserts.
                BuildLifeStatusOrigin origin;
                if (jobTraceHandle != null){
                    origin = new BuildLifeStatusOriginJobTrace(jobTraceHandle);
                } else if (message != null){
                    origin = new BuildLifeStatusOriginExternal(message);
                } else if (userHandle != null && buildLifeHandle != null){
                    origin = new BuildLifeStatusOriginUser(userHandle, buildLifeHandle, statusHandle);
                } else {
                    throw new PersistenceException("Build life status does not have a valid origin.");
                }
                
                col++; Date dateAssigned = DaoSqlHelper.readDate(rs, col);
                
                BuildLifeStatus status = new BuildLifeStatus(statusHandle, origin, dateAssigned);
                list.add(status);
            }
            result = (BuildLifeStatus[]) list.toArray(new BuildLifeStatus[0]);
            
        } catch (Exception e) {
            // Any failure, including a row without a valid origin, comes out wrapped with the
            // status restore message.
            throw new PersistenceException("Error restoring status for a build!", e);
        }
        finally {
            close(rs, stmt);
        }
                
        return result;
    }
    
    private void storeBuildLifeStatusArray(long buildLifeId, com.torrotix.persistence.collections.PersistentList<BuildLifeStatus> statusList) throws PersistenceException {
        PreparedStatement stmt = null;
        // Any insert, update or delete in the list triggers a full rewrite: every status row of
        // the build life is deleted, then every current entry is inserted at its index. An
        // unchanged list writes nothing; for example two stored statuses plus one appended delete
        // two rows and insert three.
        if (statusList.getInsertedArray().length > 0 || statusList.getUpdatedArray().length > 0
                    || statusList.getDeletedArray().length > 0) {
            try {

                // Refresh all
                stmt = getConnection().prepareStatement(getStatement(DELETE_STATUS_ARRAY_FOR_BUILD_LIFE));
                stmt.setLong(1, buildLifeId);
                stmt.executeUpdate();

                // The delete statement is closed before the variable is reused, because the
                // finally block closes only the last statement held.
                close(stmt);

                // New stuff!
                stmt = this.getConnection().prepareStatement(getStatement(INSERT_STATUS));

                // getArray yields every current entry with its index, not just the changed ones,
                // which is what the full rewrite needs.
                for (ListEntry newEntry : statusList.getArray()) {
                    BuildLifeStatus status = (BuildLifeStatus) newEntry.getTarget();

                    int col = 0;
                    col++; stmt.setLong(col, buildLifeId);
                    col++; stmt.setInt(col, newEntry.getIndex());
                    col++; stmt.setLong(col, status.statusHandle.getId());
                    
                    // Exactly one of job trace id, message and user id is bound per row, the other
                    // two as NULL, which matches the precedence restoreStatusArrayForBuildLife
                    // uses to rebuild the origin.
                    BuildLifeStatusOrigin origin = status.getOrigin();
                    if (origin instanceof BuildLifeStatusOriginJobTrace){
                        BuildLifeStatusOriginJobTrace originJt = (BuildLifeStatusOriginJobTrace)origin;
                        col++; stmt.setLong(col, originJt.jobTraceHandle.getId());
                        col++; stmt.setString(col, null);
                        col++; DaoSqlHelper.setLong(stmt, col, (Long) null);
                    } else if (origin instanceof BuildLifeStatusOriginExternal){
                        BuildLifeStatusOriginExternal originEx = (BuildLifeStatusOriginExternal)origin;
                        col++; DaoSqlHelper.setLong(stmt, col, (Long) null);
                        col++; stmt.setString(col, originEx.getMessage());
                        col++; DaoSqlHelper.setLong(stmt, col, (Long) null);
                    } else if (origin instanceof BuildLifeStatusOriginUser){
                        BuildLifeStatusOriginUser originUser = (BuildLifeStatusOriginUser)origin;
                        col++; DaoSqlHelper.setLong(stmt, col, (Long) null);
                        col++; stmt.setString(col, null);
                        col++; DaoSqlHelper.setLong(stmt, col, originUser.getUser().getId());
                    } else {
                        // An unknown origin type stops the loop; the full delete and any earlier
                        // inserts in this call have already run by then.
                        throw new PersistenceException("Build life status does not have a valid origin.");
                    }
                    
                    // The assigned date is required; a null date fails here and the store is
                    // wrapped as a PersistenceException.
                    col++; stmt.setTimestamp(col, new java.sql.Timestamp(status.getDateAssigned().getTime()));
                    stmt.executeUpdate();
                }

                close(stmt);
                
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing object in database", e); 
            }
            finally {
                close(stmt);
            }
        } else {
            // Nothing to do
        }
    }
    
    public BuildLifeStamp[] restoreStampArrayForBuildLife(Handle buildLifeHandle) 
            throws PersistenceException {
        
        BuildLifeStamp[] result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_STAMP_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns by position: build life id, sequence, stamp value, stamp date, stamp
                // style id, job trace id, user id.
                int col = 0; 
                col++; long buildLifeId = rs.getLong(col);
                col++; int seq = rs.getInt(col);
                col++; String stampValue = rs.getString(col);
                col++; Date stampDate = rs.getTimestamp(col);
                col++; Long stampStyleId = rs.getLong(col);
                Handle stampStyleHandle = new Handle(StampStyle.class, stampStyleId);
                col++; Long jobTraceId = DaoSqlHelper.readLong(rs, col);
                col++; Long userId = rs.getLong(col);
                BuildLifeStampOrigin origin;
                // A stamp with a job trace id is attributed to that job trace; otherwise it is
                // attributed to the user.
                if (jobTraceId != null){
                    Handle jobTraceHandle = new Handle(BuildLifeJobTrace.class, jobTraceId);
                    origin = new BuildLifeStampOriginJobTrace(jobTraceHandle);
                } else if (userId != null){
                    Handle userHandle = new Handle(User.class, userId);
                    origin = new BuildLifeStampOriginUser(userHandle);
                } else {
                    throw new PersistenceException("Build life stamp does not have a valid origin.");
                }
                
                BuildLifeStamp stamp = new BuildLifeStamp(stampValue, stampDate, stampStyleHandle, origin);
                list.add(stamp);
            }
            
            result = new BuildLifeStamp[list.size()];
            list.toArray(result);
            
        } catch (Exception e) {
            throw new PersistenceException("Error restoring stamps for a build!", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }

    
    private void storeBuildLifeStampArray(long buildLifeId, com.torrotix.persistence.collections.PersistentList<BuildLifeStamp> stampList) throws PersistenceException {
        PreparedStatement stmt = null;
        // Same full-rewrite rule as the status list: a change of any kind deletes every stamp row
        // of the build life and reinserts each entry at its index; no change writes nothing.
        if (stampList.getInsertedArray().length > 0 || stampList.getUpdatedArray().length > 0
                    || stampList.getDeletedArray().length > 0) {
            try {
                // Refresh all
                stmt = this.getConnection().prepareStatement(getStatement(DELETE_STAMP_ARRAY_FOR_BUILD_LIFE));
                stmt.setLong(1, buildLifeId);
                stmt.executeUpdate();

                close(stmt);

                // New stuff!
                stmt = this.getConnection().prepareStatement(getStatement(INSERT_STAMP));

                for (ListEntry newEntry : stampList.getArray()) {
                    BuildLifeStamp stamp = (BuildLifeStamp) newEntry.getTarget();

                    int col = 0;
                    col++; stmt.setLong(col, buildLifeId);
                    col++; stmt.setInt(col, newEntry.getIndex());
                    // Value, date and style are bound from the stamp directly, so a null date or
                    // style handle fails the store.
                    col++; stmt.setString(col, stamp.stampValue);
                    col++; stmt.setTimestamp(col, new java.sql.Timestamp(stamp.getStampDate().getTime()));
                    col++; stmt.setLong(col, stamp.stampStyleHandle.getId());
                    // A job trace origin binds the job trace id and a NULL user; a user origin
                    // binds NULL and the user id; any other origin type throws and is wrapped
                    // below.
                    if (stamp.getOrigin() instanceof BuildLifeStampOriginJobTrace){
                        BuildLifeStampOriginJobTrace origin = 
                            (BuildLifeStampOriginJobTrace)stamp.getOrigin();
                        col++; DaoSqlHelper.setLong(stmt, col, origin.getJobTrace().getId());
                        col++; DaoSqlHelper.setLong(stmt, col, (Long) null);
                    } else if (stamp.getOrigin() instanceof BuildLifeStampOriginUser){
                        BuildLifeStampOriginUser origin = 
                            (BuildLifeStampOriginUser)stamp.getOrigin();
                        col++; DaoSqlHelper.setLong(stmt, col, (Long) null);
                        col++; DaoSqlHelper.setLong(stmt, col, origin.getUser().getId());
                    } else {
                        throw new PersistenceException("Unrecognized build life stamp origin to persist: "
                                + stamp.getOrigin());
                    }
                    stmt.executeUpdate();
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing object in database", e); 
            }
            finally {
                close(stmt);
            }
        } else {
            // Nothing to do
        }
    }
    
    public BuildLifeChangeSet[] restoreChangeSetArrayForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_CHANGE_SET_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                int col = 0; 
                col++; long buildLifeId = rs.getLong(col);
                // Only the second column, the change set id, is used; each id becomes a handle
                // wrapped in BuildLifeChangeSet, without loading the change set.
                col++; Long changeSetId = rs.getLong(col);
                Handle changeSetHandle = new Handle(RepositoryChangeSet.class, changeSetId);
                BuildLifeChangeSet changeSet = new BuildLifeChangeSet(changeSetHandle);
                list.add(changeSet);
            }       
        } catch (Exception e) {
            throw new PersistenceException("Error restoring change sets for a build life!", e);
        }
        finally {
            close(rs, stmt);
        }
        return (BuildLifeChangeSet[])list.toArray(new BuildLifeChangeSet[0]);
    }
    
    private void storeBuildLifeChangeSetArray(long buildLifeId, com.torrotix.persistence.collections.PersistentList<BuildLifeChangeSet> changeSetList) throws PersistenceException {
        // Unlike status and stamp lists, change sets are written incrementally: inserted entries
        // add a (build life id, change set id) row, deleted entries remove the row with that pair,
        // and updated entries are not written. Both statements are prepared even when nothing
        // changed.
        ListEntry[] newEntries = changeSetList.getInsertedArray();
        ListEntry[] deletedEntries = changeSetList.getDeletedArray();
        
        PreparedStatement stmt = null;
        try {
            stmt = this.getConnection().prepareStatement(getStatement(INSERT_CHANGE_SET));
            
            for (ListEntry newEntry : newEntries) {
                BuildLifeChangeSet buildLifeChangeSet = (BuildLifeChangeSet) newEntry.getTarget();
                
                stmt.setLong(1, buildLifeId);
                stmt.setLong(2, buildLifeChangeSet.changeSetHandle.getId());
                stmt.executeUpdate();
            }
            
            close(stmt);
            
            stmt = this.getConnection().prepareStatement(getStatement(DELETE_CHANGE_SET));
            
            for (ListEntry deletedEntrie : deletedEntries) {
                BuildLifeChangeSet buildLifeChangeSet = (BuildLifeChangeSet) deletedEntrie.getTarget();
                
                stmt.setLong(1, buildLifeId);
                stmt.setLong(2, buildLifeChangeSet.changeSetHandle.getId());
                stmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    private void storeBuildLifePropMap(long buildLifeId, com.torrotix.persistence.collections.PersistentMap<String, PropertyValue> propMap) throws PersistenceException {
        // Properties are written incrementally from the map's inserted, updated and deleted
        // entries, in that order, each row keyed by build life id and property name.
        MapEntry[] newEntries = propMap.getInsertedArray();
        MapEntry[] updatedEntries = propMap.getUpdatedArray();
        MapEntry[] deletedEntries = propMap.getDeletedArray();

        PreparedStatement stmt = null;
        try {
            // insert the new properties
            stmt = getConnection().prepareStatement(getStatement(INSERT_PROP));
            for (MapEntry entry : newEntries) {
                PropertyValue propertyValue = (PropertyValue) entry.getValue();
                
                int col = 0;
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setString(col, (String) entry.getKey());
                // setShortAndLongValues takes the first of its columns and returns the last one it
                // bound, so the next col++ lands on the secure flag however many columns the
                // helper filled.
                col++; col = DaoSqlHelper.setShortAndLongValues(stmt, col, propertyValue.getStoredValue());
                // The secure flag is stored as 1 or 0; restoreAllBuildLifeProps reads back only 1
                // as secure.
                col++; stmt.setInt(col, propertyValue.isSecure() ? 1 : 0);
                stmt.executeUpdate();
            }
            
            close(stmt);

            // update changed properties
            stmt = getConnection().prepareStatement(getStatement(UPDATE_PROP));
            for (MapEntry entry : updatedEntries) {
                PropertyValue propertyValue = (PropertyValue) entry.getValue();
                
                int col = 0;
                // UPDATE_PROP binds the stored value and secure flag first and the build life id
                // and name last, for its WHERE clause.
                col++; col = DaoSqlHelper.setShortAndLongValues(
                        stmt, col, propertyValue.getStoredValue());
                col++; stmt.setInt(col, propertyValue.isSecure() ? 1 : 0);
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setString(col, (String) entry.getKey());
                stmt.executeUpdate();
            }
            
            close(stmt);

            // delete the removed props
            stmt = getConnection().prepareStatement(getStatement(DELETE_PROP));
            // A removed property is deleted by build life id and name alone; its value is not
            // needed.
            for (MapEntry entry : deletedEntries) {
                int col = 0;
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setString(col, (String) entry.getKey());
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        } finally {
            close (stmt);
        }
    }
    
    public BuildLifeLabel[] restoreLabelArrayForBuildLife(Handle buildLifeHandle) 
        throws PersistenceException {
        
        BuildLifeLabel[] result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();

        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_LABEL_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns by position: label id, user id, assigned timestamp. A null timestamp
                // fails on getTime and aborts the restore as a PersistenceException.
                int col = 0;
                BuildLifeLabel label = new BuildLifeLabel();
                col++;
                Long labelId = rs.getLong(col);
                label.labelHandle = new Handle(Label.class, labelId);

                col++;
                Long userId = rs.getLong(col);
                label.userHandle = new Handle(User.class, userId);
                
                col++;
                Timestamp timeAssigned = rs.getTimestamp(col);
                label.dateAssigned = new Date(timeAssigned.getTime());

                list.add(label);
            }
            
            result = new BuildLifeLabel[list.size()];
            list.toArray(result);
            
        } catch (Exception e) {
            throw new PersistenceException("Error restoring build life labels.", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    private void storeBuildLifeLabels(BuildLife buildLife,
            com.torrotix.persistence.collections.PersistentSet<BuildLifeLabel> labels) 
            throws PersistenceException {
    
        // Only the set's inserted and deleted labels are written; labels unchanged since the last
        // fixate cause no SQL.
        Set newEntries = labels.getInsertedSet();
        Set deletedEntries = labels.getDeletedSet();
        
        PreparedStatement stmt = null;
        PreparedStatement deleteStmt = null;
        
        // The profile is loaded because label rows are keyed by profile id as well as label id.
        BuildProfile buildProfile = buildLife.getProfile();
        
        try {
            deleteStmt = getConnection().prepareStatement(getStatement(DELETE_PRIOR_LABELS));
            
            stmt = this.getConnection().prepareStatement(getStatement(INSERT_LABEL));
            
            for (BuildLifeLabel label : (Set<BuildLifeLabel>)newEntries) {
                int col = 0;
                
                // Before each insert, DELETE_PRIOR_LABELS runs with the profile id and label id,
                // then the new row names this build life. For example moving label 8 onto build
                // life 11 in profile 3 first deletes what the statement matches for (3, 8), then
                // inserts (3, 8, 11, user, date).
                col++; deleteStmt.setLong(col, buildProfile.getId());
                col++; deleteStmt.setLong(col, label.labelHandle.getId());
                deleteStmt.executeUpdate();
                
                // insert the new label
                col = 0;
                col++; stmt.setLong(col, buildProfile.getId());
                col++; stmt.setLong(col, label.labelHandle.getId());
                col++; stmt.setLong(col, buildLife.getId());
                col++; stmt.setLong(col, label.userHandle.getId());
                col++; DaoSqlHelper.setTimestamp(stmt, col, label.dateAssigned);
                stmt.executeUpdate();
            }
            
            // A removed label is deleted by profile and label id, through the same statement, not
            // by build life id.
            for (BuildLifeLabel label : (Set<BuildLifeLabel>)deletedEntries) {
                // delete the removed label
                int col = 0;
                col++; deleteStmt.setLong(col, buildProfile.getId());
                col++; deleteStmt.setLong(col, label.labelHandle.getId());
                deleteStmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            // Both statements are closed whether or not the loops finish.
            close (deleteStmt);
            close (stmt);
        }
    }
    
    public com.torrotix.persistence.collections.PersistentHashMap<String, PropertyValue> restoreAllBuildLifeProps(Handle buildLifeHandle) throws PersistenceException {
        PersistentHashMap result = null;

        // A null handle returns null rather than an empty map.
        if (buildLifeHandle != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = this.getConnection().prepareStatement(getStatement(RESTORE_ALL_PROPS_FOR_BUILD_LIFE));
                stmt.setLong(1, buildLifeHandle.getId());

                Map name2value = new HashMap();

                String name = null;
                String value = null;
                boolean secure = false;

                rs = stmt.executeQuery();
                while (rs.next()) {
                    // Columns: 2 name, 3 short value, 4 long value read as a CLOB, 5 secure flag;
                    // the CLOB is read only when the short value is null.
                    name = rs.getString(2);
                    value = rs.getString(3);

                    // value will be null if the short overflowed
                    if (value == null) {
                        value = DaoSqlHelper.readClobAsString(rs, 4);
                    }

                    secure = rs.getInt(5) == 1;

                    // A repeated name keeps the value of the later row, since HashMap.put replaces
                    // the earlier one.
                    name2value.put(name, new PropertyValue(value, true, secure));
                }

                // The plain map is wrapped in a PersistentHashMap only after every row is read, so
                // a failure midway returns nothing.
                result = new PersistentHashMap(name2value);
            } catch (Exception e) {
                throw new PersistenceException("Error restoring object", e);
            } finally {
                close(rs, stmt);
            }
        }
        return result;
    }
    
    public CodestationCompatableBuildLife[] lazyRestoreParentsForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        
        try {
            Long lifeId = buildLifeHandle.getId();
            // A handle whose target class is BuildLife or a subclass uses
            // RESTORE_PARENTS_FOR_BUILD_LIFE; any other target class uses the CODESTATION variant.
            // The same id is bound either way.
            if (BuildLife.class.isAssignableFrom(buildLifeHandle.getTargetClass())) {
                stmt = this.getConnection().prepareStatement(getStatement(RESTORE_PARENTS_FOR_BUILD_LIFE));
            } else {
                stmt = this.getConnection().prepareStatement(getStatement(RESTORE_PARENTS_FOR_CODESTATION_BUILD_LIFE));
            }
            
            stmt.setLong(1, lifeId);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                int col = 0;
                col++; 
                Long dependentBuildLifeId = rs.getLong(col);
                col++; 
                int seq = rs.getInt(col);
                col++; 
                Long parentLifeId = Long.valueOf(rs.getLong(col));
               
                // Each row loads a full object through restoreParentBuildLifeForBuildLife, given
                // the first column's id and the queried build life id, so this runs one further
                // load per row.
                list.add(restoreParentBuildLifeForBuildLife(dependentBuildLifeId, lifeId));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring parents for a buildlife", e);
        }
        finally {
            close(rs, stmt);
        } 
        
        CodestationCompatableBuildLife[] result = new CodestationCompatableBuildLife[list.size()];
        list.toArray(result);
        
        return result;
    }
    
    public Handle[] restoreParentsForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        Handle[] result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        // A handle with a null id returns an empty array without running a query.
        if (buildLifeHandle.getId() == null) {
            return new Handle[0];
        }
        try {
            // The statement is chosen by the handle's target class, as in
            // lazyRestoreParentsForBuildLife.
            if (BuildLife.class.isAssignableFrom(buildLifeHandle.getTargetClass())) {
                stmt = this.getConnection().prepareStatement(getStatement(RESTORE_PARENTS_FOR_BUILD_LIFE));
            } else {
                stmt = this.getConnection().prepareStatement(getStatement(RESTORE_PARENTS_FOR_CODESTATION_BUILD_LIFE));
            }
            
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                int col = 0;
                col++; 
                Long buildLifeId = rs.getLong(col);
                col++; 
                int seq = rs.getInt(col);
                col++; 
                Long parentLifeId = Long.valueOf(rs.getLong(col));
               
                // Each handle is built from the first column and typed BuildLife, whichever of the
                // two statements ran; nothing is loaded.
                Handle parentHandle = new Handle(BuildLife.class, buildLifeId);
                list.add(parentHandle);
            }
            
            result = new Handle[list.size()];
            list.toArray(result);
            
        } catch (Exception e) {
            throw new PersistenceException("Error restoring parents for a buildlife", e);
        }
        finally {
            close(rs, stmt);
        } 
                
        return result;
    }
    
    public Handle[] restoreActiveParentsForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        Handle[] result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        // Same shape as restoreParentsForBuildLife, using the ACTIVE statement keys written inline
        // rather than as constants.
        if (buildLifeHandle.getId() == null) {
            return new Handle[0];
        }
        try {
            if (BuildLife.class.isAssignableFrom(buildLifeHandle.getTargetClass())) {
                stmt = this.getConnection().prepareStatement(getStatement("RESTORE_ACTIVE_PARENTS_FOR_BUILD_LIFE"));
            } else {
                stmt = this.getConnection().prepareStatement(getStatement("RESTORE_ACTIVE_PARENTS_FOR_CODESTATION_BUILD_LIFE"));
            }
            
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                int col = 0;
                col++; 
                Long buildLifeId = rs.getLong(col);
                col++; 
                int seq = rs.getInt(col);
                col++; 
                Long parentLifeId = Long.valueOf(rs.getLong(col));
               
                Handle parentHandle = new Handle(BuildLife.class, buildLifeId);
                list.add(parentHandle);
            }
            
            result = new Handle[list.size()];
            list.toArray(result);
            
        } catch (Exception e) {
            throw new PersistenceException("Error restoring parents for a buildlife", e);
        }
        finally {
            close(rs, stmt);
        } 
                
        return result;
    }
    
    /**
     * @return whether an active build life depends on the given one
     */
    public boolean hasActiveParentsForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        return restoreActiveParentsForBuildLife(buildLifeHandle).length > 0;
    }
    
    public Handle[] restoreInactiveParentsForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        Handle[] result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        // Same shape as restoreParentsForBuildLife, using the INACTIVE statement keys written
        // inline.
        if (buildLifeHandle.getId() == null) {
            return new Handle[0];
        }
        try {
            if (BuildLife.class.isAssignableFrom(buildLifeHandle.getTargetClass())) {
                stmt = this.getConnection().prepareStatement(getStatement("RESTORE_INACTIVE_PARENTS_FOR_BUILD_LIFE"));
            } else {
                stmt = this.getConnection().prepareStatement(getStatement("RESTORE_INACTIVE_PARENTS_FOR_CODESTATION_BUILD_LIFE"));
            }
            
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                int col = 0;
                col++; 
                Long buildLifeId = rs.getLong(col);
                col++; 
                int seq = rs.getInt(col);
                col++; 
                Long parentLifeId = Long.valueOf(rs.getLong(col));
               
                Handle parentHandle = new Handle(BuildLife.class, buildLifeId);
                list.add(parentHandle);
            }
            
            result = new Handle[list.size()];
            list.toArray(result);
            
        } catch (Exception e) {
            throw new PersistenceException("Error restoring parents for a buildlife", e);
        }
        finally {
            close(rs, stmt);
        } 
                
        return result;
    }
    
    public BuildLifeNote[] restoreAllNotesForBuildLife(Handle theHandle) throws PersistenceException {

        // Notes are filled by injecting fields through ClassMetaData rather than through setters,
        // so the names content, creationTime and userHandle must match BuildLifeNote's fields.
        ClassMetaData md = ClassMetaData.get(BuildLifeNote.class);
        FieldMetaData fmd = null;
        
        BuildLifeNote[] result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        LinkedList list = new LinkedList();

        // A null handle or a handle with no id returns an empty array without a query.
        if (theHandle == null || theHandle.getId() == null) {
            return new BuildLifeNote[0];
        }
        
        try {
            stmt = this.getConnection().prepareStatement(getStatement(RESTORE_NOTES_FOR_BUILD_LIFE));
            stmt.setLong(1, theHandle.getId());

            rs = stmt.executeQuery();
            while (rs.next()) {
                BuildLifeNote note = new BuildLifeNote();
                int seq = rs.getInt("SEQ");
                Handle userHandle = null;
                // A NULL USER_ID, detected with wasNull, leaves the author handle null; a NULL
                // CREATE_DATE leaves the creation time null.
                long userId = rs.getLong("USER_ID");
                if(!rs.wasNull()) {
                    userHandle = new Handle(com.torrotix.anthill3.domain.security.User.class, userId);
                }
                Date creationTime = null;
                Timestamp t = rs.getTimestamp("CREATE_DATE");
                if(t != null) {
                    creationTime = new Date(t.getTime());
                }
                String content = rs.getString("CONTENT");

                fmd = md.getFieldMetaData("content");
                fmd.injectValue(note, content);
                fmd = md.getFieldMetaData("creationTime");
                fmd.injectValue(note, creationTime);
                fmd = md.getFieldMetaData("userHandle");
                fmd.injectValue(note, userHandle);

                // Each note is placed by its SEQ: appended when SEQ exceeds the list size,
                // otherwise inserted at SEQ, shifting later notes. For example SEQs arriving 0, 1,
                // 2 keep that order, while SEQs arriving 2, 0 append the 2 at index 0 and then
                // insert the 0 ahead of it.
                if(seq > list.size()) {
                    list.add(note);
                } else {
                    list.add(seq, note);
                }
            }

            result = new BuildLifeNote[list.size()];
            list.toArray(result);
        } catch (Exception e) {
            throw new PersistenceException("Error restoring parents for a buildlife", e);
        } finally {
            close(rs, stmt);
        }

        return result;
    }
    
    private void storeBuildLifeNoteArray(long buildLifeId, 
            com.torrotix.persistence.collections.PersistentList<BuildLifeNote> noteList) 
                    throws PersistenceException {
        
        // Notes are written incrementally and identified by build life id and list index, so an
        // update or delete addresses whatever row is stored at that index.
        ListEntry[] newEntries = noteList.getInsertedArray();
        ListEntry[] updatedEntries = noteList.getUpdatedArray();
        ListEntry[] deletedEntries = noteList.getDeletedArray();

        PreparedStatement stmt = null;
        try {
            // insert the new notes
            stmt = getConnection().prepareStatement(getStatement(INSERT_NOTE));
            for (ListEntry newEntry : newEntries) {
                int col = 0;
                BuildLifeNote note = (BuildLifeNote) newEntry.getTarget();
                
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setInt(col, newEntry.getIndex());
                // A missing author or creation date is bound as a typed SQL NULL, which
                // restoreAllNotesForBuildLife reads back as null.
                if(note.getAuthor() != null) {
                    col++; stmt.setLong(col, note.getAuthor().getId());
                } else {
                    col++; stmt.setNull(col, java.sql.Types.NUMERIC);
                }
                if(note.getCreationDate() != null) {
                    col++; stmt.setTimestamp(col, new Timestamp(note.getCreationDate().getTime()));
                } else {
                    col++; stmt.setNull(col, java.sql.Types.TIMESTAMP);
                }
                col++; stmt.setString(col, note.getContent());
                stmt.executeUpdate();
            }

            close(stmt);

            // update changed notes
            stmt = this.getConnection().prepareStatement(getStatement(UPDATE_NOTE));
            // UPDATE_NOTE binds author, date and content, then the build life id and index for its
            // WHERE clause.
            for (ListEntry updatedEntrie : updatedEntries) {
                int col = 0;
                BuildLifeNote note = (BuildLifeNote) updatedEntrie.getTarget();
                
                if(note.getAuthor() != null) {
                    col++; stmt.setLong(col, note.getAuthor().getId());
                } else {
                    col++; stmt.setNull(col, java.sql.Types.NUMERIC);
                }
                if(note.getCreationDate() != null) {
                    col++; stmt.setTimestamp(col, new Timestamp(note.getCreationDate().getTime()));
                } else {
                    col++; stmt.setNull(col, java.sql.Types.TIMESTAMP);
                }
                col++; stmt.setString(col, note.getContent());
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setInt(col, updatedEntrie.getIndex());
                stmt.executeUpdate();
            }
            
            close(stmt);

            // delete the removed notes
            stmt = getConnection().prepareStatement(getStatement(DELETE_NOTE));
            // A removed note is deleted by build life id and index alone.
            for (ListEntry deletedEntrie : deletedEntries) {
                int col = 0;
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setInt(col, deletedEntrie.getIndex());
                stmt.executeUpdate();
            }
        } 
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        } 
        finally {
            close (stmt);
        }
    }
    
    public BuildLifeLink[] restoreAllLinksForBuildLife(final Handle theHandle)
    throws PersistenceException
    {

        // Links are filled by field injection, so url, name and description must match
        // BuildLifeLink's field names.
        final ClassMetaData md = ClassMetaData.get(BuildLifeLink.class);
        FieldMetaData fmd = null;

        BuildLifeLink[] result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        LinkedList list = new LinkedList();

        // A null handle or a handle with no id returns an empty array without a query.
        if (theHandle == null || theHandle.getId() == null)
        {
            return new BuildLifeLink[0];
        }

        try
        {
            stmt = this.getConnection().prepareStatement(getStatement(RESTORE_LINKS_FOR_BUILD_LIFE));
            stmt.setLong(1, theHandle.getId());

            rs = stmt.executeQuery();
            while (rs.next())
            {
                BuildLifeLink link = new BuildLifeLink();
                int seq = rs.getInt("SEQ");
                String url = rs.getString("LINK_URL");
                String name = rs.getString("LINK_NAME");
                String description = rs.getString("DESCRIPTION");

                fmd = md.getFieldMetaData("url");
                fmd.injectValue(link, url);
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(link, name);
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(link, description);

                // Placement by SEQ follows the notes rule: append when SEQ exceeds the list size,
                // else insert at SEQ.
                if (seq > list.size())
                {
                    list.add(link);
                }
                else
                {
                    list.add(seq, link);
                }
            }

            result = new BuildLifeLink[list.size()];
            list.toArray(result);
        }
        catch (Exception e)
        {
            throw new PersistenceException("Error restoring links for a build life", e);
        }
        finally
        {
            close(rs, stmt);
        }

        return result;
    }
    
    private void storeBuildLifeLinkArray(long buildLifeId,
            com.torrotix.persistence.collections.PersistentList<BuildLifeLink> linkList)
    throws PersistenceException
    {
        // Links are written incrementally and identified by build life id and list index, inserts
        // first, then updates, then deletes.
        ListEntry[] newEntries = linkList.getInsertedArray();
        ListEntry[] updatedEntries = linkList.getUpdatedArray();
        ListEntry[] deletedEntries = linkList.getDeletedArray();

        PreparedStatement stmt = null;
        try
        {
            // insert the new links
            stmt = getConnection().prepareStatement(getStatement(INSERT_LINK));
            for (ListEntry newEntry : newEntries)
            {
                int col = 0;
                BuildLifeLink link = (BuildLifeLink) newEntry.getTarget();

                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setInt(col, newEntry.getIndex());
                col++; stmt.setString(col, link.getUrl());
                col++; stmt.setString(col, link.getName());
                col++; stmt.setString(col, link.getDescription());
                stmt.executeUpdate();
            }

            close(stmt);

            // update changed links
            stmt = this.getConnection().prepareStatement(getStatement(UPDATE_LINK));
            for (ListEntry updatedEntrie : updatedEntries)
            {
                int col = 0;
                BuildLifeLink link = (BuildLifeLink) updatedEntrie.getTarget();

                // UPDATE_LINK binds url, name and description, then the build life id and index
                // for its WHERE clause.
                col++; stmt.setString(col, link.getUrl());
                col++; stmt.setString(col, link.getName());
                col++; stmt.setString(col, link.getDescription());
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setInt(col, updatedEntrie.getIndex());
                stmt.executeUpdate();
            }

            close(stmt);

            // delete the removed links
            stmt = getConnection().prepareStatement(getStatement(DELETE_LINK));
            // A removed link is deleted by build life id and index alone.
            for (ListEntry deletedEntrie : deletedEntries)
            {
                int col = 0;
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setInt(col, deletedEntrie.getIndex());
                stmt.executeUpdate();
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally
        {
            close(stmt);
        }
    }
    
    private void deleteBuildWorkflowSummary(long buildLifeId) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            // Called only from delete, before the main row is removed; any failure is wrapped with
            // the build life id in its message.
            stmt = this.getConnection().prepareStatement(getStatement(DELETE_BUILD_WORKFLOW_SUMMARY));
            stmt.setLong(1, buildLifeId);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing workflow summary for buildlife.id = '" 
                + buildLifeId + "' from the database: " + e.getMessage(), e);
        }
        finally {
            close (stmt);
        }
    }
    
    private void deleteStampsForBuildlife(long buildLifeId) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            // Reuses the key of the full stamp rewrite in storeBuildLifeStampArray to clear every
            // stamp row of the build life.
            stmt = this.getConnection().prepareStatement(getStatement(DELETE_STAMP_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeId);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing stamps for buildlife.id = '" 
                + buildLifeId + "' from the database: " + e.getMessage(), e);
        }
        finally {
            close (stmt);
        }
    }
    
    private void deleteStatusesForBuildlife(long buildLifeId) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            // Reuses the key of the full status rewrite in storeBuildLifeStatusArray to clear
            // every status row of the build life.
            stmt = this.getConnection().prepareStatement(getStatement(DELETE_STATUS_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeId);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing statuses for buildlife.id = '" 
                + buildLifeId + "' from the database: " + e.getMessage(), e);
        }
        finally {
            close (stmt);
        }
    }
    
    public CodestationCompatableBuildLife[] restoreDependencyArrayForBuildLife(Handle buildLifeHandle) 
            throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        // The dao for CodestationBuildLife is fetched through Dao.getDao and cast, so it can load
        // dependencies that are not BuildLife rows.
        CodestationBuildLifeDaoSql cblDao = 
                (CodestationBuildLifeDaoSql)Dao.getDao(CodestationBuildLife.class);
        
        try {
            Long id = buildLifeHandle.getId();
            stmt = this.getConnection().prepareStatement(getStatement(RESTORE_DEPENDENCY_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                CodestationCompatableBuildLife depLife = null;
                // Each row names its dependency in one of two columns: DEPENDENCY_ID is loaded by
                // this dao, otherwise DEPENDENCY_CS_BUILD_LIFE_ID is loaded by the other one. A
                // row with neither adds a null entry, so positions still follow the rows.
                Long dependencyLifeId = DaoSqlHelper.readLong(rs, "DEPENDENCY_ID");
                if (dependencyLifeId != null) {
                    depLife = this.restoreDependencyBuildLifeForBuildLife(dependencyLifeId, id);
                } else {
                    dependencyLifeId = DaoSqlHelper.readLong(rs, "DEPENDENCY_CS_BUILD_LIFE_ID");
                    if (dependencyLifeId != null){
                        depLife = cblDao.restoreDependencyBuildLifeForBuildLife(dependencyLifeId, id);
                    }
                }
                list.add(depLife);
            }
        } catch (Exception e) {
            throw new PersistenceException("Error restoring dependency life for a build!", e);
        }
        finally {
            close(rs, stmt);
        }
        
        com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife[] result = 
                new CodestationCompatableBuildLife[list.size()];
        list.toArray(result);
        
        return result;
    }
    
    private void storeBuildLifeDependencyArray(long buildLifeId, 
              com.torrotix.persistence.collections.PersistentList<CodestationCompatableBuildLife> dependencyList) throws PersistenceException {
        // Dependencies are written incrementally, inserts then updates then deletes, each row
        // keyed by build life id and list index.
        ListEntry[] newEntries = dependencyList.getInsertedArray();
        ListEntry[] updatedEntries = dependencyList.getUpdatedArray();
        ListEntry[] deletedEntries = dependencyList.getDeletedArray();

        PreparedStatement stmt = null;
        try {
            // insert the new dependencies
            stmt = getConnection().prepareStatement(getStatement(INSERT_DEPENDENCY));
            for (ListEntry newEntry : newEntries) {
                int col = 0;
                Persistent handle = (Persistent) newEntry.getTarget();
                
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setInt(col, newEntry.getIndex());
                
                // The target's exact class picks the column: exactly BuildLife goes in the first
                // id column with NULL in the second, while any other class, a subclass of
                // BuildLife included, goes in the second with NULL in the first.
                if (handle.getClass().equals(BuildLife.class)) {
                    col++; stmt.setLong(col, handle.getId());
                    col++; stmt.setNull(col, java.sql.Types.NUMERIC);
                } else {
                    col++; stmt.setNull(col, java.sql.Types.NUMERIC);
                    col++; stmt.setLong(col, handle.getId());
                }
                
                stmt.executeUpdate();
            }
            
            close(stmt);

            // update changed dependencies
            stmt = getConnection().prepareStatement(getStatement(UPDATE_DEPENDENCY));
            for (ListEntry updatedEntrie : updatedEntries) {
                int col = 0;
                Persistent handle = (Persistent) updatedEntrie.getTarget();
                
                // Updates apply the same class rule to the two id columns, then bind build life id
                // and index for the WHERE clause.
                if (handle.getClass().equals(BuildLife.class)) {
                    col++; stmt.setLong(col, handle.getId());
                    col++; stmt.setNull(col, java.sql.Types.NUMERIC);
                } else {
                    col++; stmt.setNull(col, java.sql.Types.NUMERIC);
                    col++; stmt.setLong(col, handle.getId());
                }
                
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setInt(col, updatedEntrie.getIndex());
                stmt.executeUpdate();
            }
            
            close(stmt);

            // delete the removed dependencies
            stmt = getConnection().prepareStatement(getStatement(DELETE_DEPENDENCY));
            // A removed dependency is deleted by build life id and index alone, whichever id
            // column it used.
            for (ListEntry deletedEntrie : deletedEntries) {
                int col = 0;
                col++; stmt.setLong(col, buildLifeId);
                col++; stmt.setInt(col, deletedEntrie.getIndex());
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        } finally {
            close (stmt);
        }
    }
}
