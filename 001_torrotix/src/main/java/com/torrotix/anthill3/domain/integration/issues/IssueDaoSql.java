/*
 * Stores Issue objects in SQL tables and reads them back, and keeps a link table that ties each
 * issue to its repository change sets. insert and update write the issue row and then write its
 * change set links; update replaces all the links, and delete removes them before the inherited
 * delete runs. restore reads one row per call from a result set and returns null once the rows run
 * out. Most finder methods call it in a loop; restoreForIssueTrackerAndIssueId reads just one row.
 * The two recent-issue methods check read permission first, then skip start rows and return at
 * most quantity issues. Every SQL text is looked up by key through getStatement, so the order of
 * bound parameters and read columns must match those statements.
 */
package com.torrotix.anthill3.domain.integration.issues;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A Data Access Object to store issue information.
 */
public class IssueDaoSql extends DaoSql {

    /**
     * Used by the recent-issue queries and the change set link helpers to log a failure before
     * rethrowing it as a PersistenceException.
     */
    private static final Logger log = Logger.getLogger(IssueDaoSql.class.getName());

    // maximum lengths of free text fields

    private static final int MAX_DESC_LENGTH = 4000;

    // query statements

    static final String RESTORE_ALL_FOR_CHANGE_SET = "RESTORE_ALL_FOR_CHANGE_SET";
    static final String RESTORE_ALL_FOR_BUILD_LIFE = "RESTORE_ALL_FOR_BUILD_LIFE";

    static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";

    static final String RESTORE_ALL_FOR_ISSUE_TRACKER = "RESTORE_ALL_FOR_ISSUE_TRACKER";
    static final String RESTORE_FOR_ISSUE_TRACKER_AND_ISSUE_ID = "RESTORE_FOR_ISSUE_TRACKER_AND_ISSUE_ID";

    /**
     * Private keys used only by the three getCount methods.
     */
    private static final String GET_COUNT = "GET_COUNT";
    private static final String GET_COUNT_FOR_PROJECT = "GET_COUNT_FOR_PROJECT";
    private static final String GET_COUNT_FOR_WORKFLOW = "GET_COUNT_FOR_WORKFLOW";

    // maintenance statements

    static final String INSERT_CHANGE_SET_ISSUE = "INSERT_CHANGE_SET_ISSUE";
    static final String DELETE_ALL_CHANGE_SET_ISSUES = "DELETE_ALL_CHANGE_SET_ISSUES";


    // Public Instance Methods ------------------------------------------------

    /**
     * @see com.torrotix.anthill3.domain.persistent.Dao#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        // The cast sits outside the try, so a target that is not an Issue raises
        // ClassCastException unwrapped, not a PersistenceException.
        Issue issue = (Issue) target;

        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        // Each col++ moves to the next placeholder. The set calls must follow the INSERT
        // statement's order: id, ver, tracker id, issue id, name, type, status, description, last
        // date, url.
        int col = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            // The issue tracker and the last date are dereferenced inside the try. If either is
            // null, the exception is wrapped in a PersistenceException.
            col++; stmt.setLong(col, issue.getIssueTracker().getId());
            col++; stmt.setString(col, issue.getIssueId());

            col++; stmt.setString(col, issue.getName());
            col++; stmt.setString(col, issue.getType());
            col++; stmt.setString(col, issue.getStatus());
            col++; stmt.setString(col, trimDescription(issue.getDescription()));
            col++; stmt.setTimestamp(col, new Timestamp(issue.getLastDate().getTime()));
            col++; stmt.setString(col, issue.getIssueUrl());

            stmt.executeUpdate();

            // The change set links are written only after the issue row has been inserted. A
            // failure while writing them is also wrapped by the catch below.
            insertIssueChangeSetReferences(issue);
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Dao#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target) throws PersistenceException {
        Issue issue = (Issue) target;

        long id = target.getId();
        long oldVer = target.getVer();
        // Optimistic locking: the new version is bound first and the old version last, in the
        // WHERE position. For example, an object holding ver 3 writes ver 4, and only if the
        // stored row still has ver 3.
        long newVer = oldVer + 1;
        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            // The bind order must match the UPDATE statement: new ver, name, type, status,
            // description, last date, url, then id and old ver.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++; stmt.setLong(col, newVer);

            col++; stmt.setString(col, issue.getName());
            col++; stmt.setString(col, issue.getType());
            col++; stmt.setString(col, issue.getStatus());
            col++; stmt.setString(col, trimDescription(issue.getDescription()));
            col++; stmt.setTimestamp(col, new Timestamp(issue.getLastDate().getTime()));
            col++; stmt.setString(col, issue.getIssueUrl());

            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();

            // Zero rows updated means the row is gone or its version has changed since it was
            // read. The exception is thrown inside the try, so callers receive it wrapped in a
            // PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The links are replaced as a whole, delete then insert, so change sets removed from
            // the issue also disappear from the table.
            deleteAllIssueChangeSetReferences(target.getId());
            insertIssueChangeSetReferences(issue);

            // The in-memory version is bumped only after the row and the links are written. On any
            // failure the object keeps its old version.
            target.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating IssueTracker object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public void delete(Persistent target) throws PersistenceException {
        // Link rows are removed before the inherited delete of the issue row.
        deleteAllIssueChangeSetReferences(target.getId());
        super.delete(target);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Dao#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        Persistent result = null;

        try {
            // Moves the cursor one row per call. Callers loop until this returns null; a
            // single-row lookup calls it once.
            if (rs.next()) {
                // id
                int col = 0;
                // Columns are read in the order id, ver, tracker id, issue id, name, type, status,
                // last date, description. This differs from the insert bind order, so every
                // restore query must select columns in this order.
                col++; Long id = Long.valueOf(rs.getLong(col));

                // ver
                col++; long ver = rs.getLong(col);

                // issue tracker
                col++;
                long issueTrackerId = rs.getLong(col);

                // issue id
                col++;
                String issueId = rs.getString(col);

                // name
                col++;
                String name = rs.getString(col);

                // type
                col++;
                String type = rs.getString(col);

                // status
                col++;
                String status = rs.getString(col);

                // last date
                col++;
                java.sql.Timestamp timestamp = rs.getTimestamp(col);
                Date lastDate = null;

                // A null timestamp leaves lastDate null rather than failing.
                if(timestamp != null) {
                    lastDate = new Date(timestamp.getTime());
                }

                // description
                col++;
                String description = rs.getString(col);

                // The tracker is kept as a Handle holding the class and id. The IssueTracker
                // itself is not loaded here.
                Handle issueTrackerHandle = new Handle(IssueTracker.class, issueTrackerId);

                // Build the object
                result = new Issue(false);
                result.setId(id);
                result.setVer(ver);

                // Fields are set through ClassMetaData injection by field name, so a renamed field
                // in Issue breaks these lookups.
                ClassMetaData md = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = null;

                fmd = md.getFieldMetaData("issueTrackerHandle");
                fmd.injectValue(result, issueTrackerHandle);

                fmd = md.getFieldMetaData("issueId");
                fmd.injectValue(result, issueId);

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("type");
                fmd.injectValue(result, type);

                fmd = md.getFieldMetaData("status");
                fmd.injectValue(result, status);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = md.getFieldMetaData("lastDate");
                fmd.injectValue(result, lastDate);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }

    public Integer getCount() throws PersistenceException {
        Integer result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(GET_COUNT));

            rs = pstmt.executeQuery();
            // The return value of next() is ignored, so the count query is expected to return one
            // row. An empty result makes getInt throw, and that is wrapped.
            rs.next();
            result = Integer.valueOf(rs.getInt(1));
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    public Integer getCountForProject(Handle projectHandle) throws PersistenceException {
        Integer result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(GET_COUNT_FOR_PROJECT));
            // A null projectHandle throws NullPointerException here, and it is wrapped as a
            // PersistenceException.
            pstmt.setLong(1, projectHandle.getId());

            rs = pstmt.executeQuery();
            rs.next();
            result = Integer.valueOf(rs.getInt(1));
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    public Integer getCountForWorkflow(Handle workflowHandle) throws PersistenceException {
        Integer result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(GET_COUNT_FOR_WORKFLOW));
            // Same single-row count pattern as getCountForProject, keyed by the workflow id.
            pstmt.setLong(1, workflowHandle.getId());

            rs = pstmt.executeQuery();
            rs.next();
            result = Integer.valueOf(rs.getInt(1));
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    public Issue[] restoreRecentForProject(Handle projectHandle, Integer start, Integer quantity)
    throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // A null handle selects RESTORE_RECENT across all issues and skips both the type check
            // and the permission check.
            if (projectHandle != null) {
                Class targetClass = projectHandle.getTargetClass();
                // The handle must point to Project or a subclass. The exception is a
                // RuntimeException, so it escapes unwrapped.
                if (!Project.class.isAssignableFrom(targetClass)) {
                    throw new IllegalArgumentException("Target class "
                            + targetClass.getName()
                            + "is not compatable with "
                            + Project.class.getName());
                }
                // Read permission is checked on the project handle before any query runs.
                Authority.getInstance().assertPermission(projectHandle, "read");
            }

            if (quantity != null) {
                // Only presizes the list. The real cap is applied in the loop below.
                resultList.ensureCapacity(quantity.intValue());
            }

            if (projectHandle != null) {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_RECENT_FOR_PROJECT"),
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectHandle.getId());
            }
            else {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_RECENT"),
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }

            rs = pstmt.executeQuery();

            // Paging by skipping: the cursor advances start rows and stops early if the rows run
            // out. For example, start 20 against 15 rows leaves nothing to read and returns an
            // empty array.
            if (start != null) {
                rs.setFetchSize(start.intValue());
                for (int i = 0; i < start.intValue(); i++) {
                    if (!rs.next()) {
                        break;
                    }
                }
            }

            if (quantity != null) {
                rs.setFetchSize(quantity.intValue());
            }

            Persistent tmp = null;
            // quantity is tested before restore, so no row beyond the cap is consumed; a null
            // quantity reads to the end. For example, start 10 and quantity 5 return rows 11 to
            // 15.
            while ((quantity == null || resultList.size() < quantity.intValue())
                    && (tmp = restore(rs)) != null) {
                resultList.add(tmp);
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error restoring object from database: " + e.getMessage(), e);
            throw new PersistenceException("Error restoring object from database: "
                    + e.getMessage(), e);
        }
        finally {
            close(rs, pstmt);
        }

        // Converts the raw list into a typed array; its length equals the number of issues
        // restored.
        Issue[] result = new Issue[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    public Issue[] restoreRecentForWorkflow(Handle workflowHandle, Integer start,
            Integer quantity) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            if (workflowHandle != null) {
                Class targetClass = workflowHandle.getTargetClass();
                if (!Workflow.class.isAssignableFrom(targetClass)) {
                    throw new IllegalArgumentException("Target class "
                            + targetClass.getName()
                            + "is not compatable with "
                            + Workflow.class.getName());
                }
                // Unlike the project variant, this loads the workflow and checks read permission
                // on its project. A handle that does not resolve surfaces here.
                Workflow workflow = (Workflow)workflowHandle.dereference();
                Authority.getInstance().assertPermission(workflow.getProject(),
                        "read");
            }
    
            if (quantity != null) {
                resultList.ensureCapacity(quantity.intValue());
            }
    
            // The null handle case falls back to RESTORE_RECENT, exactly as in
            // restoreRecentForProject.
            if (workflowHandle != null) {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_RECENT_FOR_WORKFLOW"),
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, workflowHandle.getId());
            }
            else {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_RECENT"),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }
    
            rs = pstmt.executeQuery();
    
            // The start and quantity handling matches restoreRecentForProject, with the same
            // rows-skipped and cap behaviour.
            if (start != null) {
                rs.setFetchSize(start.intValue());
                for (int i = 0; i < start.intValue(); i++) {
                    if (!rs.next()) {
                        break;
                    }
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
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error restoring object from database: " + e.getMessage(), e);
            throw new PersistenceException("Error restoring object from database: "
                    + e.getMessage(), e);
        }
        finally {
            close(rs, pstmt);
        }

        Issue[] result = new Issue[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     *  Restore all issues associated to a specific source change set.
     */
    public Issue[] restoreAllForChangeSet(Long changeSetId) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_CHANGE_SET));
            // The Long is unboxed, so a null id throws NullPointerException, which is wrapped.
            stmt.setLong(1, changeSetId);

            rs = stmt.executeQuery();
            Persistent target;
            // Restores every matching row; no rows gives an empty array, not null.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Issue[] result = new Issue[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    public Issue restoreForIssueTrackerAndIssueId(Long issueTrackerId, String issueId) throws PersistenceException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Issue result = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_ISSUE_TRACKER_AND_ISSUE_ID));
            stmt.setLong(1, issueTrackerId);
            stmt.setString(2, issueId);

            rs = stmt.executeQuery();
            // Only the first matching row is read. The result is null when no issue has this
            // tracker and issue id.
            result = (Issue) restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    public Issue[] restoreAllForBuildLife(Long buildLifeId) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeId);

            rs = stmt.executeQuery();
            Persistent target;
            // Same loop as restoreAllForChangeSet, over the build life query.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Issue[] result = new Issue[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    public Issue[] restoreAllForProject(Long projectId) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_PROJECT));
            stmt.setLong(1, projectId);

            rs = stmt.executeQuery();
            Persistent target;
            // Same loop, keyed by project id, with no permission check, unlike
            // restoreRecentForProject.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Issue[] result = new Issue[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    public Issue[] restoreAllForIssueTracker(Long issueTrackerId) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_ISSUE_TRACKER));
            stmt.setLong(1, issueTrackerId);

            rs = stmt.executeQuery();
            Persistent target;
            // Same loop, keyed by issue tracker id.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Issue[] result = new Issue[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Removes every link row for the given issue id. An issue with no links is not an error.
     */
    private void deleteAllIssueChangeSetReferences(Long issueId) throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_CHANGE_SET_ISSUES));
            stmt.setLong(1, issueId);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error delete issue change set references: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    private void insertIssueChangeSetReferences(Issue issue) throws PersistenceException {
        try {
            RepositoryChangeSet[] changeSets = issue.getChangeSets();
            // With null or empty change sets, no statement is prepared and nothing is written.
            if (changeSets != null && changeSets.length > 0) {
                PreparedStatement stmt = getConnection().prepareStatement(
                        getStatement(INSERT_CHANGE_SET_ISSUE));
                try {
                    for (int i = 0; i < changeSets.length; i++) {
                        // The statement is reused: both parameters are rebound for each change
                        // set, with one executeUpdate per link.
                        stmt.setLong(1, issue.getId().longValue());
                        stmt.setLong(2, changeSets[i].getId().longValue());

                        stmt.executeUpdate();
                    }
                }
                finally {
                    // Closed in its own finally, so the statement is released even if one insert
                    // fails partway through.
                    stmt.close();
                }
            }
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error delete issue change set references: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }

    /**
     * Applies MAX_DESC_LENGTH through StringUtil before the description is bound in insert and
     * update.
     */
    private String trimDescription(String desc) {
        return StringUtil.trimToLength(desc, MAX_DESC_LENGTH);
    }
}
