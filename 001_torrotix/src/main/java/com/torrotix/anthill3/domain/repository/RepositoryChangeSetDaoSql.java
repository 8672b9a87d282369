/*
 * Persists repository change sets and their name/value properties through JDBC, and reads them
 * back by repository, change id, build life, build profile, project, workflow, issue, user or date
 * range. Every query takes its SQL text by key from getStatement and hands the ResultSet to
 * restore, which reads one row per call and returns null once rows run out; the list methods loop
 * on that null. A change set is written once by insert and can't be updated afterwards. Deleting
 * one first removes its issue references and properties, then its own row through the base class.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Data access object for RepositoryChangeSet rows, built on DaoSql, which supplies the connection,
 * statement lookup, closing helpers and base delete.
 */
public class RepositoryChangeSetDaoSql
    extends DaoSql<RepositoryChangeSet> {

    /**
     * Error paths log the wrapped PersistenceException here before rethrowing it, so each SQL
     * failure is logged once at the point it happens.
     */
    private static final Logger log = 
        Logger.getLogger(RepositoryChangeSetDaoSql.class);
    
    /**
     * Upper bound passed to trimComment before a comment is bound on insert; restore reads the
     * stored text back as is.
     */
    private static final int MAX_COMMENT_LENGTH = 4000;
    
    /**
     * Keys for getStatement, not SQL text: each name selects a stored statement whose placeholder
     * order must match the binding order in the method that uses it.
     */
    private static final String RESTORE_FOR_REPO_AND_CHANGE_ID  = "RESTORE_FOR_REPO_AND_CHANGE_ID";
    private static final String RESTORE_FOR_REPO_MODULE_AND_CHANGE_ID = "RESTORE_FOR_REPO_MODULE_AND_CHANGE_ID";
    private static final String RESTORE_FOR_REPO_CHANGE_ID_AND_BUILD_LIFE_ID = 
                                                "RESTORE_FOR_REPO_CHANGE_ID_AND_BUILD_LIFE_ID";
    private static final String RESTORE_FOR_REPO_CHANGE_ID_AND_PROFILE_ID = 
                                                "RESTORE_FOR_REPO_CHANGE_ID_AND_PROFILE_ID";
    private static final String RESTORE_ALL_FOR_BUILD_LIFE      = "RESTORE_ALL_FOR_BUILD_LIFE";
    private static final String RESTORE_ALL_FOR_PROJECT         = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_FOR_ISSUE           = "RESTORE_ALL_FOR_ISSUE";
    private static final String RESTORE_ALL_FOR_REPO_USER_AND_DATE      = 
                                                "RESTORE_ALL_FOR_REPO_USER_AND_DATE";
    private static final String RESTORE_ALL_FOR_REPO_AND_DATE_RANGE     = 
                                                "RESTORE_ALL_FOR_REPO_AND_DATE_RANGE";
    private static final String RESTORE_ALL_FOR_BUILD_PROFILE_AND_DATE_RANGE    = 
                                                "RESTORE_ALL_FOR_BUILD_PROFILE_AND_DATE_RANGE";    
    
    
    /**
     * Count statements each return one row whose first column holds the count.
     */
    private static final String GET_COUNT                       = "GET_COUNT";
    private static final String GET_COUNT_FOR_PROJECT           = "GET_COUNT_FOR_PROJECT";
    private static final String GET_COUNT_FOR_WORKFLOW          = "GET_COUNT_FOR_WORKFLOW";
    
    /**
     * Property rows belong to one change set and are always written and read by change-set id.
     */
    private static final String INSERT_REPO_CHANGE_SET_PROPERTY = "INSERT_REPO_CHANGE_SET_PROPERTY";
    private static final String RESTORE_ALL_REPO_CHANGE_SET_PROPERTIES  = 
                                                "RESTORE_ALL_REPO_CHANGE_SET_PROPERTIES";
    private static final String DELETE_ALL_REPO_CHANGE_SET_PROPERTIES   = 
                                                "DELETE_ALL_REPO_CHANGE_SET_PROPERTIES";
    /**
     * Used only by delete, before the change-set row itself is removed.
     */
    private static final String DELETE_ALL_CHANGE_SET_ISSUE_REFS            = 
                                                "DELETE_ALL_CHANGE_SET_ISSUE_REFS";
    
    /**
     * Writes the change-set row and then its properties; the caller must already have assigned the
     * id, because it is bound as the first column instead of being generated here.
     */
    @Override
    public void insert(RepositoryChangeSet target)
        throws PersistenceException {

        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        if (target.getId() == null) {
            throw new IllegalArgumentException("The parameter target must have a non-null id.");
        }
        if (!(target instanceof RepositoryChangeSet)) {
            throw new IllegalArgumentException("The parameter target must be an instance of "
                    + "RepositoryChangeSet.");
        }
        // The repository and repository user are reached through their getters only to read their
        // ids; the row stores ids, not the objects.
        final RepositoryChangeSet changeSet = target;

        final long id = target.getId().longValue();
        final long ver = target.getVer();

        PreparedStatement stmt = null;
        // Placeholders are filled by a running counter, so the order of the calls below is the
        // column order of the INSERT statement: id, version, change id, repository id, user id,
        // date, comment, four file counts, module, branch, thirteen in all.
        int col = 0;
    
        try {
            stmt = this.getConnection().prepareStatement(getStatement("INSERT"));

            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            col++; stmt.setString(col, changeSet.getChangeId()); 
            col++; stmt.setLong(col, changeSet.getRepository().getId());
            col++; stmt.setLong(col, changeSet.getRepositoryUser().getId());
            // The java.util.Date is turned into a Timestamp so that the time of day is kept, not
            // only the date.
            col++; stmt.setTimestamp(col, new Timestamp(changeSet.getChangeDate().getTime()));
            col++; stmt.setString(col, trimComment(changeSet.getComment()));
            
            // Each optional count or text is bound as SQL NULL when absent; the counter still
            // moves on either branch, so later columns keep their positions.
            if (changeSet.getFilesAdded() != null) {
                col++; stmt.setInt(col, changeSet.getFilesAdded());
            }
            else {
                col++; stmt.setNull(col, Types.INTEGER);
            }
            
            if (changeSet.getFilesChanged() != null) {
                col++; stmt.setInt(col, changeSet.getFilesChanged());
            }
            else {
                col++; stmt.setNull(col, Types.INTEGER);
            }
            
            if (changeSet.getFilesMoved() != null) {
                col++; stmt.setInt(col, changeSet.getFilesMoved());
            }
            else {
                col++; stmt.setNull(col, Types.INTEGER);
            }
            
            if (changeSet.getFilesRemoved() != null) {
                col++; stmt.setInt(col, changeSet.getFilesRemoved());
            }
            else {
                col++; stmt.setNull(col, Types.INTEGER);
            }
            
            if (changeSet.getModule() != null) {
                col++; stmt.setString(col, changeSet.getModule());
            }
            else {
                col++; stmt.setNull(col, Types.VARCHAR);
            }
            
            if (changeSet.getBranch() != null) {
                col++; stmt.setString(col, changeSet.getBranch());
            }
            else {
                col++; stmt.setNull(col, Types.VARCHAR);
            }

            // Property rows are written only after the change-set row exists, and with the same
            // id.
            stmt.executeUpdate();
            
            // Property writes use their own statement; a failure there surfaces as a
            // PersistenceException after the change-set row has already been inserted.
            storeRepositoryChangeSetProperties(changeSet.getId(), changeSet.getProperties());

        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error storing change set in database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // The statement is closed whether the insert worked or threw.
            close (stmt);
        }
    }
    
    /**
     * Change sets are immutable once stored, so any update call fails with a PersistenceException.
     */
    @Override
    public void update(RepositoryChangeSet obj) throws PersistenceException {
        throw new PersistenceException("RepositoryChangeSet can not be updated");
    }
    
    /**
     * Reads one row, advancing the cursor itself, and returns null when no row is left; every list
     * method relies on that null to stop, and single lookups return null when nothing matched.
     */
    @Override
    public RepositoryChangeSet restore(ResultSet rs)
        throws PersistenceException {

        if (rs == null) {
            throw new IllegalArgumentException("The parameter rs must be non-null.");
        }

        RepositoryChangeSet result = null;
        try {
            // Only one row is consumed per call, so repeated calls on the same ResultSet walk it
            // row by row.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String changeId = rs.getString("CHANGE_ID");
                long repoId = rs.getLong("REPO_ID");
                long userId = rs.getLong("REPO_USER_ID");
                Timestamp timestamp = rs.getTimestamp("CHANGE_DATE");
                // File counts go through DaoSqlHelper.readInteger so a NULL column becomes a null
                // Integer rather than 0.
                Integer filesAdded = DaoSqlHelper.readInteger(rs, "FILES_ADDED");
                Integer filesChanged = DaoSqlHelper.readInteger(rs, "FILES_CHANGED");
                Integer filesMoved = DaoSqlHelper.readInteger(rs, "FILES_MOVED");
                Integer filesRemoved = DaoSqlHelper.readInteger(rs, "FILES_REMOVED");
                String module = rs.getString("MODULE");
                String branch = rs.getString("BRANCH");
                
                String comment = rs.getString("CHANGE_COMMENT");
                

                // The repository and user are referenced by Handle holding only class and id, so
                // restoring a change set doesn't load those objects.
                Handle repositoryHandle = new Handle(Repository.class, repoId);
                Handle userHandle = new Handle(RepositoryUser.class, userId);
                
                result = new RepositoryChangeSet(false);
                
                result.setId(id);
                result.setVer(ver);
                
                // Fields are set through ClassMetaData by field name rather than through setters;
                // renaming a field on RepositoryChangeSet requires changing the string passed
                // here.
                ClassMetaData md = ClassMetaData.get(RepositoryChangeSet.class);
                
                FieldMetaData fmd = null;
                
                fmd = md.getFieldMetaData("changeId");
                fmd.injectValue(result, changeId);
                
                fmd = md.getFieldMetaData("repositoryHandle");
                fmd.injectValue(result, repositoryHandle);

                fmd = md.getFieldMetaData("repositoryUserHandle");
                fmd.injectValue(result, userHandle);

                // The Timestamp is copied into a plain Date before injection, matching the type
                // that insert reads through getChangeDate.
                Date changeDate = new Date(timestamp.getTime());
                fmd = md.getFieldMetaData("changeDate");
                fmd.injectValue(result, changeDate);
                
                fmd = md.getFieldMetaData("comment");
                fmd.injectValue(result, comment);
                
                // A null count is not injected, so the field keeps whatever value the new object
                // already holds; module and branch, in contrast, are injected even when null.
                if (filesAdded != null) {
                    fmd = md.getFieldMetaData("filesAdded");
                    fmd.injectValue(result, filesAdded);
                }
                
                if (filesChanged != null) {
                    fmd = md.getFieldMetaData("filesChanged");
                    fmd.injectValue(result, filesChanged.intValue());
                }
                
                if (filesMoved != null) {
                    fmd = md.getFieldMetaData("filesMoved");
                    fmd.injectValue(result, filesMoved.intValue());
                }
                
                if (filesRemoved != null) {
                    fmd = md.getFieldMetaData("filesRemoved");
                    fmd.injectValue(result, filesRemoved.intValue());
                }
                
                fmd = md.getFieldMetaData("module");
                fmd.injectValue(result, module);
                
                fmd = md.getFieldMetaData("branch");
                fmd.injectValue(result, branch);
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring change set from database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

        return result;
    }
    
    /**
     * Child rows go first: issue references, then properties, and only then the change-set row
     * through DaoSql.delete.
     */
    @Override
    public void delete(RepositoryChangeSet target) throws PersistenceException {
        deleteRepositoryChangeSetIssueReferences(target.getId());
        deleteRepositoryChangeSetProperties(target.getId());
        
        super.delete(target);
    }
    
    /**
     * Counts all change sets; the statement yields a single row whose first column is read as an
     * int and boxed.
     */
    public Integer getCount() throws PersistenceException {
        Integer result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.getConnection().prepareStatement(getStatement(GET_COUNT));

            rs = pstmt.executeQuery();
            // The cursor is moved onto the single aggregate row before column 1 is read.
            rs.next();
            
            result = Integer.valueOf(rs.getInt(1));
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring object from database: " 
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,pstmt);
        }

        return result;
    }

    /**
     * Same single-row count as getCount, filtered by the project id bound as the only parameter.
     */
    public Integer getCountForProject(Handle projectHandle)
        throws PersistenceException {
        // Both the handle and its id must be present, since the id is unboxed into the statement.
        if (projectHandle == null) {
            throw new IllegalArgumentException("The parameter projectHandle must be non-null.");
        }
        if (projectHandle.getId() == null) {
            throw new IllegalArgumentException("The parameter projectHandle must have a "
                    + "non-null id.");
        }

        Integer result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.getConnection().prepareStatement(getStatement(GET_COUNT_FOR_PROJECT));

            pstmt.setLong(1, projectHandle.getId().longValue());
            rs = pstmt.executeQuery();
            rs.next();
            
            result = Integer.valueOf(rs.getInt(1));
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring object from database: " 
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,pstmt);
        }

        return result;
    }

    /**
     * Same single-row count, filtered by the workflow id bound as the only parameter.
     */
    public Integer getCountForWorkflow(Handle workflowHandle)
        throws PersistenceException {
        if (workflowHandle == null) {
            throw new IllegalArgumentException("The parameter workflowHandle must be non-null.");
        }
        if (workflowHandle.getId() == null) {
            throw new IllegalArgumentException("The parameter workflowHandle must have a "
                    + "non-null id.");
        }

        Integer result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.getConnection().prepareStatement(getStatement(GET_COUNT_FOR_WORKFLOW));

            pstmt.setLong(1, workflowHandle.getId().longValue());
            rs = pstmt.executeQuery();
            rs.next();
            
            result = Integer.valueOf(rs.getInt(1));
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring object from database: " 
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,pstmt);
        }

        return result;
    }
    
    /**
     * Pages through the RESTORE_RECENT result: skips start rows, then collects up to quantity
     * change sets. With start 20 and quantity 10 on 100 rows, rows 21 to 30 come back; if start is
     * beyond the last row the result is an empty array.
     */
    public RepositoryChangeSet[] restoreRecent(Integer start, Integer quantity)
        throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Pre-sizing only saves list growth; a null quantity means no limit.
            if (quantity != null) {
                resultList.ensureCapacity(quantity.intValue());
            }

            // A forward-only, read-only cursor is enough because rows are only skipped and read
            // once in order.
            pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_RECENT"),
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            rs = pstmt.executeQuery();
            if (start != null) {
                // The fetch size is a driver hint, set to the number of rows about to be skipped
                // and then to the page size.
                rs.setFetchSize(start.intValue());
                // Rows are skipped by moving the cursor; the loop stops early when the result set
                // runs out, so restore then returns null at once.
                for (int i = 0; i < start.intValue() && rs.next(); i++) {
                    ;
                }
            }
            if (quantity != null) {
                rs.setFetchSize(quantity.intValue());
            }

            Persistent tmp = null;
            // The size test comes before restore, so no extra row is read once the page is full; a
            // quantity of 0 therefore reads nothing.
            while ((quantity == null || resultList.size() < quantity.intValue())
                    && (tmp = restore(rs)) != null) {
                resultList.add(tmp);
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring object from database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,pstmt);
        }

        // The raw list is copied into a typed array so callers get RepositoryChangeSet elements.
        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * Like restoreRecent but limited to one project when a handle is given; a null handle falls
     * back to all recent change sets with no permission check.
     */
    public RepositoryChangeSet[] restoreRecentForProject(Handle projectHandle, 
        Integer start, Integer quantity) throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            if (projectHandle != null) {
                // The handle must point at a Project or a subclass of it; any other target class
                // is rejected before a query runs.
                Class targetClass = projectHandle.getTargetClass();
                if (!(Project.class.isAssignableFrom(targetClass))) {
                    throw new IllegalArgumentException("Target class " + targetClass.getName() 
                            + "is not compatable with " + Project.class.getName());
                }
                
                // The caller needs read permission on the project before anything is queried.
                Authority.getInstance().assertPermission(projectHandle, 
                        "read");
            }

            if (quantity != null) {
                resultList.ensureCapacity(quantity.intValue());
            }

            // The statement key and the bound project id depend on the same null test as the
            // permission check above.
            if (projectHandle != null) {
                pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_RECENT_FOR_PROJECT"),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    
                pstmt.setLong(1, projectHandle.getId().longValue());
            }
            else {
                pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_RECENT"),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }

            rs = pstmt.executeQuery();
            // Skipping and page collection work exactly as in restoreRecent.
            if (start != null) {
                rs.setFetchSize(start.intValue());
                for (int i = 0; i < start.intValue() && rs.next(); i++) {
                    ;
                }
            }
            if (quantity != null) {
                rs.setFetchSize(quantity.intValue());
            }

            Persistent tmp = null;
            while ((quantity == null || resultList.size() < quantity.intValue())
                    && (tmp = restore(rs)) != null) {
                resultList.add(tmp);
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring object from database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,pstmt);
        }

        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Like restoreRecentForProject, but for one workflow; permission is checked on the workflow's
     * project rather than on the workflow.
     */
    public RepositoryChangeSet[] restoreRecentForWorkflow(Handle workflowHandle, 
        Integer start, Integer quantity) throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            if (workflowHandle != null) {
                Class targetClass = workflowHandle.getTargetClass();
                if (!(Workflow.class.isAssignableFrom(targetClass))) {
                    throw new IllegalArgumentException("Target class " + targetClass.getName() 
                            + "is not compatable with " + Workflow.class.getName());
                }
                // The workflow is loaded through its handle only to reach its project for the
                // permission check.
                Workflow workflow = (Workflow)workflowHandle.dereference();
                
                Authority.getInstance().assertPermission(workflow.getProject(), 
                        "read");
            }

            if (quantity != null) {
                resultList.ensureCapacity(quantity.intValue());
            }

            // With a handle the query is filtered by workflow id; without one it reads all recent
            // change sets.
            if (workflowHandle != null) {
                pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_RECENT_FOR_WORKFLOW"),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    
                pstmt.setLong(1, workflowHandle.getId().longValue());
            }
            else {
                pstmt = this.getConnection().prepareStatement(getStatement("RESTORE_RECENT"),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }

            rs = pstmt.executeQuery();
            if (start != null) {
                rs.setFetchSize(start.intValue());
                for (int i = 0; i < start.intValue() && rs.next(); i++) {
                    ;
                }
            }
            if (quantity != null) {
                rs.setFetchSize(quantity.intValue());
            }

            Persistent tmp = null;
            while ((quantity == null || resultList.size() < quantity.intValue())
                    && (tmp = restore(rs)) != null) {
                resultList.add(tmp);
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring change set from database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,pstmt);
        }

        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * Looks up the change set with the given change id in one repository; a null change id returns
     * null without touching the database.
     */
    public Persistent restoreForRepositoryAndChangeId(Long repoId, String changeId)
        throws PersistenceException {
        RepositoryChangeSet result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (changeId != null) {    
            try {
    
                stmt = this.getConnection().prepareStatement
                    (getStatement(RESTORE_FOR_REPO_AND_CHANGE_ID));
        
                // Parameter order is repository id, then change id, matching the statement's
                // placeholders.
                stmt.setLong(1, repoId.longValue());
                stmt.setString(2, changeId);
                
                rs = stmt.executeQuery();
    
                // Only the first matching row is read; restore returns null when there is none.
                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex =
                    new PersistenceException("Error restoring change set from database: "
                            + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs,stmt);
            }
        }

        return result;
    }
    
    /**
     * As restoreForRepositoryAndChangeId, within the module too.
     */
    public Persistent restoreForRepositoryModuleAndChangeId(Long repoId, String module, String changeId)
    throws PersistenceException {
        // A null change id short-circuits to null; otherwise the statement key and the three
        // values go to restoreSingleForQuery.
        return changeId == null ? null
            : restoreSingleForQuery(RESTORE_FOR_REPO_MODULE_AND_CHANGE_ID, repoId, module, changeId);
    }
    
    /**
     * Same lookup as restoreForRepositoryAndChangeId, narrowed further by build life id bound as
     * the third parameter.
     */
    public Persistent restoreForRepositoryChangeIdAndBuildLifeId(Long repoId, 
                String changeId, Long buildLifeId)
    throws PersistenceException {
RepositoryChangeSet result = null;

PreparedStatement stmt = null;
ResultSet rs = null;

// A null change id skips the query and leaves the result null.
if (changeId != null) {    
    try {

        stmt = this.getConnection().prepareStatement
            (getStatement(RESTORE_FOR_REPO_CHANGE_ID_AND_BUILD_LIFE_ID));
    
        stmt.setLong(1, repoId.longValue());
        stmt.setString(2, changeId);
        // The build life id is unboxed, so callers must pass a value whenever a change id is
        // given.
        stmt.setLong(3, buildLifeId.longValue());
        
        rs = stmt.executeQuery();

        // Only the first matching row becomes the result.
        result = restore(rs);
    }
    catch (SQLException e) {
        PersistenceException ex =
            new PersistenceException("Error restoring change set from database: "
                    + e.getMessage(), e);
        log.error(ex.getMessage(), e);
        throw ex;
    }
    finally {
        close(rs,stmt);
    }
}

return result;
}
    
    /**
     * Same single lookup narrowed by a profile id bound as the third parameter.
     */
    public Persistent restoreForRepositoryChangeIdAndProfileId(Long repoId, String changeId,
        Long profileId) throws PersistenceException {
        RepositoryChangeSet result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null change id returns null with no query.
        if (changeId != null) {    
            try {
    
                stmt = this.getConnection().prepareStatement
                    (getStatement(RESTORE_FOR_REPO_CHANGE_ID_AND_PROFILE_ID));
        
                stmt.setLong(1, repoId.longValue());
                stmt.setString(2, changeId);
                stmt.setLong(3, profileId.longValue());
                
                rs = stmt.executeQuery();
    
                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex =
                    new PersistenceException("Error restoring change set from database: "
                            + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs,stmt);
            }
        }
    
        return result;
    }
    
    /**
     * Returns every change set by one repository user at the given change date, as an empty array
     * when none match.
     */
    public RepositoryChangeSet[] restoreAllForRepositoryUserAndDate(
                        Long repositoryUserId, Date changeDate)
    throws PersistenceException {
        ArrayList resultList = new ArrayList();
    
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
    
            stmt = this.getConnection().prepareStatement
                (getStatement(RESTORE_ALL_FOR_REPO_USER_AND_DATE));
    
            stmt.setLong(1, repositoryUserId.longValue());
            // The date is bound as a Timestamp, so matching is on the full time value the
            // statement compares against.
            stmt.setTimestamp(2, new Timestamp(changeDate.getTime()));

            rs = stmt.executeQuery();
    
            Persistent target;
            // restore returns null after the last row, which ends the loop.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
    
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring change set from database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,stmt);
        }
    
        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);
    
        return result;
    }

    /**
     * Returns every change set tied to a build profile whose date falls in the range; start and
     * end are bound as the second and third parameters, and how the bounds are compared is decided
     * by the stored statement.
     */
    public RepositoryChangeSet[] restoreAllForBuildProfileAndDateRange(Long buildProfileId,
        Date startDate, Date endDate) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            stmt = this.getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_FOR_BUILD_PROFILE_AND_DATE_RANGE));

            stmt.setLong(1, buildProfileId.longValue());
            stmt.setTimestamp(2, new Timestamp(startDate.getTime()));
            stmt.setTimestamp(3, new Timestamp(endDate.getTime()));

            rs = stmt.executeQuery();

            Persistent target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring change set from database:"
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,stmt);
        }

        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Returns every change set in one repository within the date range; binding order is
     * repository id, start, end.
     */
    public RepositoryChangeSet[] restoreAllForRepositoryAndDateRange(Long repositoryId,
        Date startDate, Date endDate) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            stmt = this.getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_FOR_REPO_AND_DATE_RANGE));

            stmt.setLong(1, repositoryId.longValue());
            stmt.setTimestamp(2, new Timestamp(startDate.getTime()));
            stmt.setTimestamp(3, new Timestamp(endDate.getTime()));

            rs = stmt.executeQuery();

            Persistent target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring change set from database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,stmt);
        }

        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * Returns every change set attached to the given build life, or an empty array when there are
     * none.
     */
    public RepositoryChangeSet[] restoreAllForBuildLife(Long buildLifeId)
            throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            stmt = this.getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_FOR_BUILD_LIFE));

            stmt.setLong(1, buildLifeId.longValue());

            rs = stmt.executeQuery();

            Persistent target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }

        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring change set from database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Returns every change set for a project after checking read permission; a null handle returns
     * an empty array before any permission check or query.
     */
    public RepositoryChangeSet[] restoreAllForProject(Handle projectHandle)
        throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (projectHandle == null) {
            return new RepositoryChangeSet[] {};
        }
        try {
            // The permission check runs before the target-class check, so a handle to a
            // non-Project class is first checked for read permission and then rejected.
            Authority.getInstance().assertPermission(projectHandle, 
                    "read");

            Class targetClass = projectHandle.getTargetClass();
            if (!(Project.class.isAssignableFrom(targetClass))) {
                throw new IllegalArgumentException("Target class " + targetClass.getName() + 
                        "is not compatable with " + Project.class.getName());
            }

            stmt = this.getConnection().prepareStatement
                (getStatement(RESTORE_ALL_FOR_PROJECT));

            stmt.setLong(1, projectHandle.getId().longValue());

            rs = stmt.executeQuery();

            Persistent target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }

        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring change set from database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs,stmt);
        }

        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * Returns the change sets linked to an issue; a null handle gives an empty array, and no
     * permission check is made here.
     */
    public RepositoryChangeSet[] restoreAllForIssue(Handle issueHandle)
            throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (issueHandle == null) {
            return new RepositoryChangeSet[] {};
        }

        try {

            stmt = this.getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_FOR_ISSUE));

            stmt.setLong(1, issueHandle.getId().longValue());

            rs = stmt.executeQuery();

            Persistent target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }

        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring change set from database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * Loads a change set's properties from their own table; a change set that isNew has none
     * stored yet, so an empty Properties is returned without a query.
     */
    public Properties lazyRestoreRepositoryChangeSetProperties(RepositoryChangeSet changeSet)
        throws PersistenceException {
        Properties result = new Properties();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (changeSet.isNew()) {
            return result;
        }

        try {
            stmt = this.getConnection().prepareStatement
                (getStatement(RESTORE_ALL_REPO_CHANGE_SET_PROPERTIES));

            stmt.setLong(1, changeSet.getId().longValue());

            rs = stmt.executeQuery();

            while (rs.next()) {
                String propName = rs.getString("PROP_NAME");
                String value = rs.getString("VALUE");
                // Values live in VALUE, or, when that column is NULL, in the LONG_VALUE CLOB that
                // DaoSqlHelper reads as a string.
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }
                // Rows with a null or empty name are dropped, and a value still null after the
                // CLOB read is stored as an empty string, since Properties rejects null values.
                if (StringUtils.isNotEmpty(propName)) {
                    result.setProperty(propName, StringUtils.defaultString(value));
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring change set properties: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    /**
     * Replaces a change set's properties: every existing property row for the id is deleted first,
     * then one row is inserted per name, reusing one statement.
     */
    private void storeRepositoryChangeSetProperties(final Long changeSetId, 
                                              final Properties properties)
            throws PersistenceException {
        int col;

        PreparedStatement stmt = null;

        // The delete runs outside the try block, so a failure there propagates before the insert
        // statement is prepared.
        deleteRepositoryChangeSetProperties(changeSetId);

        try {
            stmt = this.getConnection().prepareStatement(
                    getStatement(INSERT_REPO_CHANGE_SET_PROPERTY));

            // propertyNames also includes names from the Properties' defaults, and getProperty
            // resolves them the same way, so inherited values are stored too.
            Enumeration propNames = properties.propertyNames();
            while (propNames.hasMoreElements()) {
                String propName = (String)propNames.nextElement();
                // The counter is reset for each property so every row binds from column 1:
                // change-set id, name, then value.
                col = 0;
                col++; stmt.setLong(col, changeSetId.longValue());
                col++; stmt.setString(col, propName);
                // DaoSqlHelper.setShortAndLongValues binds the value from the third column onward,
                // across the short and long value columns that
                // lazyRestoreRepositoryChangeSetProperties reads back.
                col = DaoSqlHelper.setShortAndLongValues(stmt, ++col,
                        properties.getProperty(propName));

                stmt.executeUpdate();
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error storing change set properties in database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
     
    /**
     * Removes all property rows for one change set; used before storing properties and before
     * deleting the change set.
     */
    private void deleteRepositoryChangeSetProperties(final Long changeSetId)
            throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            stmt = this.getConnection().prepareStatement(
                    getStatement(DELETE_ALL_REPO_CHANGE_SET_PROPERTIES));

            stmt.setLong(1, changeSetId.longValue());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error delete change set properties: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Removes all issue links to one change set so the change-set row can then be deleted.
     */
    private void deleteRepositoryChangeSetIssueReferences(final Long changeSetId)
                throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            stmt = this.getConnection().prepareStatement(
                    getStatement(DELETE_ALL_CHANGE_SET_ISSUE_REFS));

            stmt.setLong(1, changeSetId.longValue());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error delete change set issue references: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }    
    
    /**
     * Keeps stored comments within MAX_COMMENT_LENGTH (4000) through StringUtil.trimToLength.
     */
    private String trimComment(String comment) {
        return StringUtil.trimToLength(comment, MAX_COMMENT_LENGTH);    
    }
}
