/*
 * Maps workflow cases to SQL rows and back, and keeps each case's name-to-value relevant data in
 * separate rows keyed by the case id. insert and update bind the same case fields in one fixed
 * parameter order, restore reads them back in that order, and both writers then pass the relevant
 * data map's inserted, updated and deleted entries to storeDataMap. update uses a version check:
 * it writes the version plus one, binds the id and old version last, and throws
 * ConcurrentModificationException when no row changed. Most finder methods check the handle's
 * target class and then pass a statement key and parameters to inherited query helpers. delete
 * removes the case row first and only then its relevant-data rows.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WorkflowCaseDaoSql
extends DaoSql<WorkflowCase> {
    private static final Logger log = Logger.getLogger(WorkflowCaseDaoSql.class.getName());

    //**********************************************************************************************
    // SQL Keys
    //**********************************************************************************************

    /** Restore all cases for a build life. */
    static final String RESTORE_ALL_WORKFLOW_CASES_FOR_BUILD_LIFE =
        "RESTORE_ALL_WORKFLOW_CASES_FOR_BUILD_LIFE";

    /** Restore the cases, at most 1, for a build life, which generated that build life. */
    static final String RESTORE_ORIGINATING_WORKFLOW_CASE_FOR_BUILD_LIFE =
        "RESTORE_ORIGINATING_WORKFLOW_CASE_FOR_BUILD_LIFE";

    /** Restore all cases for a project. */
    static final String RESTORE_ALL_WORKFLOW_CASES_FOR_PROJECT =
        "RESTORE_ALL_WORKFLOW_CASES_FOR_PROJECT";

    /** Restore all cases of a particular status. */
    static final String RESTORE_ALL_FOR_STATUS =
        "RESTORE_ALL_FOR_STATUS";

    /** Restore all cases for a workflow. */
    static final String RESTORE_ALL_FOR_WORKFLOW =
        "RESTORE_ALL_FOR_WORKFLOW";

    /** Restore the case initiated by a build request. */
    static final String RESTORE_FOR_REQUEST =
        "RESTORE_FOR_REQUEST";

    /**
     * Keys for the statements on the relevant-data rows, used by storeDataMap, restoreAllCaseData
     * and deleteAllCaseData.
     */
    private static final String INSERT_CASE_DATA = "INSERT_CASE_DATA";
    private static final String RESTORE_ALL_DATA_FOR_CASE = "RESTORE_ALL_DATA_FOR_CASE";
    private static final String UPDATE_CASE_DATA = "UPDATE_CASE_DATA";
    private static final String DELETE_CASE_DATA = "DELETE_CASE_DATA";
    private static final String DELETE_ALL_DATA_FOR_CASE = "DELETE_ALL_DATA_FOR_CASE";
    private static final String DELETE_PREFLIGHT = "DELETE_PREFLIGHT";

    //**************************************************************************
    // Persisting
    //**************************************************************************

    @Override
    public void insert(WorkflowCase target)
            throws PersistenceException {
        // The case row is inserted with its id and current version exactly as given; unlike
        // update, insert does not change the version.
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;

        try {
            // col is raised before every bind, so the parameters follow one fixed order: id,
            // version, request, workflow, server group, build life, start, end, status, priority,
            // preflight. That is eleven in all, and restore reads its columns in this same order.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);

            // Optional handles are bound as SQL NULL when absent, so a case with no request,
            // server group or build life still inserts. The workflow handle has no such branch and
            // is always bound as an id.
            if (target.requestHandle != null) {
                col++; stmt.setLong(col, target.requestHandle.getId());
            } else {
                col++; stmt.setNull(col, java.sql.Types.NUMERIC);
            }

            col++; stmt.setLong(col, target.workflowHandle.getId());

            if (target.serverGroupHandle != null) {
                col++; stmt.setLong(col, target.serverGroupHandle.getId());
            } else {
                col++; stmt.setNull(col, java.sql.Types.NUMERIC);
            }

            if (target.buildLifeHandle != null) {
                col++; stmt.setLong(col, target.buildLifeHandle.getId());
            } else {
                col++; stmt.setNull(col, java.sql.Types.NUMERIC);
            }

            // Dates go through epoch milliseconds into java.sql.Timestamp, keeping millisecond
            // precision; a null date is stored as a NULL timestamp.
            if (target.getStartDate() != null) {
                col++; stmt.setTimestamp(col, new Timestamp(target.getStartDate().getTime()));
            } else {
                col++; stmt.setNull(col, java.sql.Types.TIMESTAMP);
            }

            if (target.getEndDate() != null) {
                col++; stmt.setTimestamp(col, new Timestamp(target.getEndDate().getTime()));
            } else {
                col++; stmt.setNull(col, java.sql.Types.TIMESTAMP);
            }

            WorkflowStatusEnum status = target.getStatus();

            // Status is stored by its name, which restore turns back into the enum with
            // WorkflowStatusEnum.getEnum.
            if (status != null) {
                col++; stmt.setString(col, status.getName());
            } else {
                col++; stmt.setNull(col, java.sql.Types.VARCHAR);
            }

            // Priority is stored by its numeric id and, unlike status, has no null branch.
            col++; stmt.setInt(col, target.getPriority().getId());

            // Preflight is stored as 1 or 0; restore treats only 1 as true.
            col++; stmt.setInt(col, target.isPreflight() ? 1 : 0);

            stmt.executeUpdate();

            // Relevant data is written only after the case row has been inserted. A case whose
            // relevant data is null writes no data rows.
            PRelevantData data = target.getRelevantData();
            if (data != null) {
                PersistentHashMap propMap = data.getName2value();
                storeDataMap(id, propMap);

                // fixate runs only after storeDataMap returns without throwing; if any data
                // statement fails, the map is not fixated.
                propMap.fixate();
            }
        }
        catch (SQLException e) {
            // The SQLException is logged and rethrown wrapped in a PersistenceException, and the
            // statement is closed in finally on both paths.
            PersistenceException ex =
                new PersistenceException("Error storing object in database: "
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Updates the case row under a version check. The version is raised by one and written
     * together with every other field except the id.
     */
    @Override
    public void update(WorkflowCase target)
            throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();

        log.debug("id: " + id + ", oldVer: " + oldVer);

        // Example: with oldVer 3, newVer is 4. The 4 is bound as the first parameter, and the 3 is
        // bound last, next to the id.
        long newVer = oldVer + 1;

        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;

        int updateCount = 0;

        try {
            // The parameters follow the insert order without the id and version. The new version
            // comes first, and the id and old version come last, for twelve binds in all.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            col++; stmt.setLong(col, newVer);

            if (target.requestHandle != null) {
                col++; stmt.setLong(col, target.requestHandle.getId());
            } else {
                col++; stmt.setNull(col, java.sql.Types.NUMERIC);
            }

            col++; stmt.setLong(col, target.workflowHandle.getId());

            if (target.serverGroupHandle != null) {
                col++; stmt.setLong(col, target.serverGroupHandle.getId());
            } else {
                col++; stmt.setNull(col, java.sql.Types.NUMERIC);
            }

            if (target.buildLifeHandle != null) {
                col++; stmt.setLong(col, target.buildLifeHandle.getId());
            } else {
                col++; stmt.setNull(col, java.sql.Types.NUMERIC);
            }

            // Here col is advanced before the branch and copied into a final index, so both
            // branches bind the same parameter.
            col++;
            final int startCol = col;
            final Date startDate = target.getStartDate();
            if (startDate != null) {
                stmt.setTimestamp(startCol, new Timestamp(startDate.getTime()));
            } else {
                stmt.setNull(startCol, java.sql.Types.TIMESTAMP);
            }

            col++;
            final int endCol = col;
            final Date endDate = target.getEndDate();
            if (endDate != null) {
                stmt.setTimestamp(endCol, new Timestamp(endDate.getTime()));
            } else {
                stmt.setNull(endCol, java.sql.Types.TIMESTAMP);
            }

            col++;
            final int statusCol = col;
            final WorkflowStatusEnum status = target.getStatus();
            if (status != null) {
                stmt.setString(statusCol, status.getName());
            } else {
                stmt.setNull(statusCol, java.sql.Types.VARCHAR);
            }


            col++; stmt.setInt(col, target.getPriority().getId());

            col++; stmt.setInt(col, target.isPreflight() ? 1 : 0);

            // The id and oldVer are the last two parameters. A zero update count is treated as a
            // concurrent modification, and ConcurrentModificationException is thrown before the
            // version or the data rows are touched.
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();
            if (updateCount == 0)
                throw new ConcurrentModificationException();

            // The in-memory version is raised only after the row update returned a non-zero count,
            // so a failed update leaves the object at its old version.
            target.setVer(newVer);

            // As in insert, the data map's changes are written after the case row and fixated only
            // if storeDataMap succeeds.
            PRelevantData data = target.getRelevantData();
            if (data != null) {
                PersistentHashMap propMap = data.getName2value();
                storeDataMap(id, propMap);

                propMap.fixate();
            }
        }
        catch (SQLException sqle) {

            // SQL errors are logged and rethrown as PersistenceException. A
            // ConcurrentModificationException thrown above is not an SQLException, so it is not
            // caught here.
            PersistenceException ex =
                new PersistenceException("Error updating object in database: "
                + sqle.getMessage(), sqle);

            log.error(ex.getMessage(), sqle);

            throw ex;
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Restore the case which originated the given build life.
     *
     * @param buildLifeHandle a handle to the build life.
     * @throws PersistenceException on exception.
     * @return the originating Workflow Case, or null if there is none.
     */
    public WorkflowCase restoreOriginatingForBuildLife(Handle buildLifeHandle)
    throws PersistenceException {
        // assertHandleTargetClass is called with BuildLife.class before the query runs; the
        // single-result helper supplies one case or null.
        assertHandleTargetClass(buildLifeHandle, BuildLife.class);
        return restoreSingleForQuery(
            RESTORE_ORIGINATING_WORKFLOW_CASE_FOR_BUILD_LIFE, buildLifeHandle);
    }

    /**
     * Restore a range of the cases for a given build life.
     *
     * @param buildLifeHandle a handle to the build life.
     * @param start the desired range start.
     * @param count the desired quantity of results.
     * @throws PersistenceException on exception.
     * @return the Workflow Cases for the provided handle.
     */
    public WorkflowCase[] restoreAllForBuildLife(Handle buildLifeHandle,
            Integer start, Integer count)
    throws PersistenceException {
        // Here start and count are Integer objects, while the project and workflow finders take
        // int.
        assertHandleTargetClass(buildLifeHandle, BuildLife.class);
        return restoreRangeForQuery(
            RESTORE_ALL_WORKFLOW_CASES_FOR_BUILD_LIFE,
            WorkflowCase[].class,
            start,
            count,
            buildLifeHandle);
    }


    /**
     * Restore a range of the cases for a project.
     *
     * @param projectHandle a handle to the project.
     * @param start the desired range start.
     * @param count the desired quantity of results.
     * @throws PersistenceException on exception.
     * @return the Workflow Cases for the provided handle.
     */
    public WorkflowCase[] restoreAllForProject(Handle projectHandle,
            int start, int count)
    throws PersistenceException {
        assertHandleTargetClass(projectHandle, Project.class);
        return restoreRangeForQuery(
            RESTORE_ALL_WORKFLOW_CASES_FOR_PROJECT,
            WorkflowCase[].class,
            start,
            count,
            projectHandle);
    }


    /**
     * Restore a range of the cases for a workflow.
     *
     * @param workflowHandle a handle to the workflow.
     * @param start the desired range start.
     * @param count the desired quantity of results.
     * @throws PersistenceException on exception.
     * @return the Workflow Cases for the provided handle.
     */
    public WorkflowCase[] restoreAllForWorkflow(Handle workflowHandle,
            int start, int count)
    throws PersistenceException {
        assertHandleTargetClass(workflowHandle, Workflow.class);
        return restoreRangeForQuery(
            RESTORE_ALL_FOR_WORKFLOW,
            WorkflowCase[].class,
            start,
            count,
            workflowHandle);
    }


    /**
     * Restore all cases with a particular status.
     *
     * @param status the status name.
     * @throws PersistenceException on exception.
     * @return all Workflow Cases with the provided status.
     */
    public WorkflowCase[] restoreAllForStatus(String status)
    throws PersistenceException {
        // Unlike the other finders, the status name is passed straight through, with no handle
        // class check and no start or count.
        return restoreAllForQuery(
            RESTORE_ALL_FOR_STATUS,
            WorkflowCase[].class,
            status);
    }


    /**
     * Restore the case initiated from a particular build request.
     *
     * @param requestHandle the request handle.
     * @throws PersistenceException on exception.
     * @return the Workflow Case for the provided handle.
     */
    public WorkflowCase restoreForBuildRequest(Handle requestHandle)
    throws PersistenceException {
        // The handle must target BuildRequest; the result comes from the single-result helper,
        // like restoreOriginatingForBuildLife.
        assertHandleTargetClass(requestHandle, BuildRequest.class);
        return restoreSingleForQuery(RESTORE_FOR_REQUEST, requestHandle);
    }


    /**
     * Builds one case from the next row of rs, or returns null when rs has no further row. Only
     * one row is consumed per call, and the columns are read in the insert order.
     */
    @Override
    public WorkflowCase restore(ResultSet rs)
            throws PersistenceException {

        WorkflowCase result = null;

        try {
            if (rs.next()) {
                int col = 0;

                col++; Long id = rs.getLong(col);
                col++; long ver = rs.getLong(col);

                // Nullable id columns are read with getLong, which gives 0 for SQL NULL, so
                // wasNull decides whether the Long stays null. Example: a NULL request column
                // leaves requestId null and requestHandle null, not a handle to id 0.
                long temp = -1;
                Long requestId = null;
                col++; temp = rs.getLong(col);
                if (!rs.wasNull())
                    requestId = temp;

                Long workflowId = null;
                col++; temp = rs.getLong(col);
                if (!rs.wasNull())
                    workflowId = temp;


                Long serverGroupId = null;
                col++; temp = rs.getLong(col);
                if (!rs.wasNull())
                    serverGroupId = temp;

                Long buildLifeId = null;
                col++; temp = rs.getLong(col);
                if (!rs.wasNull())
                    buildLifeId = temp;

                // Fields are set directly on a WorkflowCase built with false, starting with the id
                // and version read above.
                result = new WorkflowCase(false);

                result.setId(id);
                result.setVer(ver);

                Handle requestHandle = null;
                if (requestId != null) {
                    requestHandle = new Handle(BuildRequest.class, requestId);
                }
                result.requestHandle = requestHandle;
                Handle workflowHandle = new Handle(Workflow.class, workflowId);
                result.workflowHandle = workflowHandle;
                Handle serverGroupHandle = null;
                if (serverGroupId != null) {
                    serverGroupHandle = new Handle(ServerGroup.class, serverGroupId);
                }
                result.serverGroupHandle = serverGroupHandle;
                Handle buildLifeHandle = null;
                if (buildLifeId != null) {
                    buildLifeHandle = new Handle(BuildLife.class, buildLifeId);
                }
                result.buildLifeHandle = buildLifeHandle;

                // A NULL timestamp leaves the date field unset; otherwise it becomes a
                // java.util.Date with the same millisecond time.
                col++;
                Timestamp timestamp = rs.getTimestamp(col);
                if (timestamp != null) {
                    result.startDate = new Date(timestamp.getTime());
                }

                col++;
                timestamp = rs.getTimestamp(col);
                if (timestamp != null) {
                    result.endDate = new Date(timestamp.getTime());
                }

                // A NULL status leaves status unset; otherwise the stored name is looked up with
                // getEnum.
                col++;
                String statusName = rs.getString(col);
                if (statusName != null) {
                    result.status = WorkflowStatusEnum.getEnum(statusName);
                }

                // Priority is rebuilt from the stored int id, the reverse of getPriority().getId()
                // in insert and update.
                col++; result.priority =
                    WorkflowPriorityEnum.getEnum(rs.getInt(col));

                // Any stored value other than 1 restores as false, including 0, and NULL, which
                // getInt reads as 0.
                col++; result.preflight = (rs.getInt(col) == 1);

                // The relevant data is loaded with a further query for this case id before the
                // case is returned.
                restoreAllCaseData(result);
            }

            return result;

        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

    }


    /**
     * Delete the workflow case. When the request is for a preflight, the normal check for user
     * permission is skipped.
     *
     * @param target the workflow case.
     * @throws PersistenceException on error.
     */
    @Override
    public void delete(WorkflowCase target)
    throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            // Check that the user has permission to delete the run
            final Project project = target.getProject();
            // The write permission check runs before anything is deleted. It applies only to a
            // non-preflight case that has a project.
            if (project != null && !target.getRequest().isPreflight()) {
                Authority.getInstance().assertPermission(project, "write");
            }

            // preflight cases are deleted without the user parameter
            if (!target.getRequest().isPreflight()) {
                // A non-preflight delete binds the case id and user's id as parameters 1 and 2.
                // The preflight statement binds only the case id.
                stmt = getConnection().prepareStatement(getStatement("DELETE"));
                stmt.setLong(1, target.getId());
                stmt.setLong(2, user.getId());
            }
            else {
                stmt = getConnection().prepareStatement(getStatement("DELETE_PREFLIGHT"));
                stmt.setLong(1, target.getId());
            }
            final int rowChanges = stmt.executeUpdate();

            // Zero affected rows is an error, not a no-op. It is raised before deleteAllCaseData
            // runs, so the data rows stay when the case row was not removed.
            if (rowChanges == 0) {
                throw new PersistenceException("Failed to remove Workflow Case from database");
            }

            // The data rows are removed after the case row. If this step fails, the case row
            // delete has already executed on this connection.
            deleteAllCaseData(target);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error removing PCase object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // A failure to close is only logged as a warning, so it cannot replace the outcome of
            // the delete or the exception already thrown.
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                    log.warn("Unable to close prepared statement: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Store relevant data for a workflow case.
     *
     * @param caseId the case id.
     * @param dataMap the map of data to store.
     * @throws PersistenceException on exception.
     */
    private void storeDataMap(long caseId, PersistentHashMap dataMap)
    throws PersistenceException {
        // The three change arrays are read once at the start. Each kind is written with its own
        // prepared statement, reused for every entry of that kind, in the order insert, update,
        // delete.
        MapEntry[] newEntries = dataMap.getInsertedArray();
        MapEntry[] updatedEntries = dataMap.getUpdatedArray();
        MapEntry[] deletedEntries = dataMap.getDeletedArray();

        PreparedStatement stmt = null;

        try {
            // values are stored as handle strings of the Persistent objects

            //insert values
            stmt = getConnection().prepareStatement(getStatement(INSERT_CASE_DATA));

            for (MapEntry newEntry : newEntries) {
                int col = 0;
                col++; stmt.setLong(col, caseId);
                col++; stmt.setString(col, (String) newEntry.getKey());
                // Each key is cast to String, and each value is cast to Persistent and stored as
                // the string form of a Handle to it. restoreAllCaseData reverses this with
                // doString2Handle and dereference.
                String valueString =
                    Handle.doHandle2String(new Handle((Persistent) newEntry.getValue()));

                col++; stmt.setString(col, valueString);

                stmt.executeUpdate();
            }

            // Each statement is closed before the next one is prepared; the last one is closed in
            // finally.
            close(stmt);

            //update values
            stmt = getConnection().prepareStatement(getStatement(UPDATE_CASE_DATA));

            for (int i = 0; i < updatedEntries.length; i++) {
                int col = 0;
                String valueString =
                    Handle.doHandle2String(new Handle((Persistent) updatedEntries[i].getValue()));

                // Update binds the value first and then the case id and key, unlike insert's order
                // of case id, key, value.
                col++; stmt.setString(col, valueString);
                col++; stmt.setLong(col, caseId);
                col++; stmt.setString(col, (String) updatedEntries[i].getKey());

                stmt.executeUpdate();
           }

            close(stmt);

            //delete values
            stmt = getConnection().prepareStatement(getStatement(DELETE_CASE_DATA));

             // Deleted entries need only the case id and key. Empty arrays still prepare each
             // statement but execute none.
             for (MapEntry deletedEntrie : deletedEntries) {
                int col = 0;
                col++; stmt.setLong(col, caseId);
                col++; stmt.setString(col, (String) deletedEntrie.getKey());

                stmt.executeUpdate();
            }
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
     * Restore relevant data for a workflow case.
     *
     * @throws PersistenceException on exception.
     */
    private void restoreAllCaseData(WorkflowCase context)
    throws PersistenceException  {
        // A null case returns at once, without any query.
        if (context == null) {
            return;
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_DATA_FOR_CASE));
            stmt.setLong(1, context.getId());

            // Column 2 is read as the name and column 3 as the handle string. A repeated name
            // keeps the last row's value, and an empty result still sets a relevant data object
            // over an empty map.
            Map name2value = new HashMap();
            String name = null;
            Handle value = null;

            rs = stmt.executeQuery();
            while (rs.next()) {
                name = rs.getString(2);
                // Each stored handle string is turned back into a Handle and dereferenced while
                // the result set is open, so the map holds objects rather than handles.
                value = Handle.doString2Handle(rs.getString(3));
                name2value.put(name, value.dereference());
            }
            PRelevantData data = new PRelevantData(new PersistentHashMap(name2value));
            context.setRelevantData(data);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring object: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
    }


    /**
     * Delete the relevant data for a workflow case.
     *
     * @param target the workflow case.
     * @throws PersistenceException on exception.
     */
    private void deleteAllCaseData(WorkflowCase target)
    throws PersistenceException {
        // A null case returns at once without deleting anything.
        if (target == null) {
            return;
        }

        PreparedStatement stmt = null;

        try {
            // The data rows for the case id are removed in one statement. The affected row count
            // is not checked, so a case with no data rows deletes without error.
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_DATA_FOR_CASE));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error deleting object: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // A failure to close is only logged as a warning, as in delete, so it cannot replace
            // the exception from the statement.
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                    log.warn("Unable to close prepared statement: " + e.getMessage());
                }
            }
        }
    }

}
