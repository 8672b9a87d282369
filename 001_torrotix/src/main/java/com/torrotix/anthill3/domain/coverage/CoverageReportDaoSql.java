/*
 * Maps CoverageReport objects and their coverage groups to SQL through statements looked up by key
 * with getStatement. insert writes the report row by column position and then writes the group
 * changes, update always throws, and delete removes the groups before the report.
 * restore(ResultSet) builds one report from the next row on each call, injecting private fields by
 * name, and the three finder methods call it in a loop until it returns null. Groups are stored
 * and matched by report id plus name, and storeCoverageGroupList applies the list's inserted,
 * updated and deleted entries in that order.
 */
package com.torrotix.anthill3.domain.coverage;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * CoverageReportDaoSql is responsible for inserting, deleting and
 * restoring CoverageReport objects.
 */
public class CoverageReportDaoSql 
extends DaoSql {
    
    /**
     * Keys passed to getStatement. The parameter order of the statement behind each key must match
     * the binding code below.
     */
    protected static final String RESTORE_ALL_FOR_JOB_TRACE = "RESTORE_ALL_FOR_JOB_TRACE";
    protected static final String RESTORE_ALL_FOR_BUILD_LIFE = "RESTORE_ALL_FOR_BUILD_LIFE";
    protected static final String RESTORE_RECENT_FOR_WORKFLOW = "RESTORE_RECENT_FOR_WORKFLOW";
    protected static final String RESTORE_ALL_GROUPS_FOR_REPORT = "RESTORE_ALL_GROUPS_FOR_REPORT";

    protected static final String INSERT_COVERAGE_GROUP = "INSERT_COVERAGE_GROUP";
    protected static final String UPDATE_COVERAGE_GROUP = "UPDATE_COVERAGE_GROUP";
    protected static final String DELETE_COVERAGE_GROUP = "DELETE_COVERAGE_GROUP";
    protected static final String DELETE_ALL_GROUPS_FOR_REPORT = "DELETE_ALL_GROUPS_FOR_REPORT";
    
    
    /**
     * Inserts the report/group list data into the db.
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void insert(Persistent target) throws PersistenceException {
        CoverageReport coverageReport = (CoverageReport) target;
        
        // Metadata used to read the protected groupList field directly, which avoids triggering a
        // load through initCoverageGroupArray.
        ClassMetaData md = ClassMetaData.get(target.getClass());
        FieldMetaData fmd = null;
        
        // The id already exists before insert. It is bound as the first column and also keys every
        // group row written below.
        long id = target.getId();
        
        PreparedStatement stmt = null;
    
        int col = 0;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            // Store main CoverageReport data
            col++;
            stmt.setLong(col, id);
            
            col++;
            // getJobTrace dereferences the handle if needed. A report with neither a trace nor a
            // handle fails here, and the exception is wrapped by the catch block below.
            stmt.setLong(col, coverageReport.getJobTrace().getId());

            col++;
            stmt.setString(col, coverageReport.getName());

            col++;
            stmt.setString(col, coverageReport.getCoverageType());

            // Column order is id, job trace id, name, type, line, branch, method, so branch comes
            // before method, unlike the field order, and restore reads the same positions. A null
            // percentage is stored as a DECIMAL NULL so that restore can tell it apart from 0.0.
            if (coverageReport.getLinePercentage() != null) {
                col++;
                stmt.setDouble(col, coverageReport.getLinePercentage());
            }
            else {
                col++;
                stmt.setNull(col, Types.DECIMAL);
            }
            
            if (coverageReport.getBranchPercentage() != null) {
                col++;
                stmt.setDouble(col, coverageReport.getBranchPercentage());
            }
            else {
                col++;
                stmt.setNull(col, Types.DECIMAL);
            }
            
            if (coverageReport.getMethodPercentage() != null) {
                col++;
                stmt.setDouble(col, coverageReport.getMethodPercentage());
            }
            else {
                col++;
                stmt.setNull(col, Types.DECIMAL);
            }
            
            stmt.executeUpdate();
            
            // Store the main list of CoverageGroup Objects.
            fmd = md.getFieldMetaData("groupList");
            // A list that was never loaded stays null, and then no group rows are written at all.
            PersistentList groupList = (PersistentList)fmd.extractValue(target);
            if (groupList != null) {
                storeCoverageGroupList(id, groupList);
                // Called only after storeCoverageGroupList has read the inserted, updated and
                // deleted entries.
                groupList.fixate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void update(Persistent target) throws PersistenceException {
        throw new PersistenceException("CoverageReport can not be updated");
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void delete(Persistent target) throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            // Delete the sub groups
            stmt = getConnection().prepareStatement(getStatement("DELETE_ALL_GROUPS_FOR_REPORT"));
            // Group rows keyed by this report id are removed first, so none are left pointing at a
            // removed report.
            stmt.setLong(1, target.getId());
            stmt.execute();
            // Closed before stmt is reassigned, because the finally block closes only the second
            // statement.
            close(stmt);
            
            // Now delete the report
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, target.getId());
            int rowChanges = stmt.executeUpdate();
            
            // Zero changed rows means no report had this id, which is treated as a failure rather
            // than a silent no-op.
            if (rowChanges == 0) {
                throw new PersistenceException("Failed to remove buildlife ");
            }
        }
        catch (PersistenceException e) {
            // Rethrown unchanged so that the generic catch below does not wrap it a second time.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing coverage report: " 
                    + target.getId() + " object in database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    public Persistent restore(ResultSet rs) 
    throws PersistenceException {
        
        Persistent result = null;

        try {
            // Each call uses at most one row. It returns null once the cursor is exhausted, and
            // that null ends the finder loops.
            if (rs.next()) {
                int col = 0;

                // false marks the report as already stored, so its first group access loads groups
                // from the database instead of starting with an empty list.
                result = new CoverageReport(false);
                
                col++;
                Long id = rs.getLong(col);
                result.setId(id);

                // Fields are set by name through metadata rather than through the setters, which
                // would call setDirty on a freshly loaded object.
                ClassMetaData md = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = null;

                col++;
                long jobTraceId = rs.getLong(col);
                // Only a handle is built here. The JobTrace itself is loaded on the first
                // getJobTrace call.
                Handle jobTraceHandle = new Handle(JobTrace.class, jobTraceId);
                fmd = md.getFieldMetaData("jobTraceHandle");
                fmd.injectValue(result, jobTraceHandle);

                col++;
                String name = rs.getString(col);
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                col++;
                String coverageType = rs.getString(col);
                fmd = md.getFieldMetaData("coverageType");
                fmd.injectValue(result, coverageType);

                col++;
                double linePerc = rs.getDouble(col);
                // getDouble returns 0.0 for SQL NULL, so wasNull decides the case: a stored 0.0 is
                // injected, while a NULL leaves the field null.
                if (!rs.wasNull()) {
                    fmd = md.getFieldMetaData("linePercentage");
                    fmd.injectValue(result, new Double(linePerc));
                }
                
                col++;
                double branchPerc = rs.getDouble(col);
                if (!rs.wasNull()) {
                    fmd = md.getFieldMetaData("branchPercentage");
                    fmd.injectValue(result, new Double(branchPerc));
                }
                
                col++;
                double methodPerc = rs.getDouble(col);
                if (!rs.wasNull()) {
                    fmd = md.getFieldMetaData("methodPercentage");
                    fmd.injectValue(result, new Double(methodPerc));
                }
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }
    
    /**
     * @param jobTraceId
     * @return
     * @throws PersistenceException
     */
    public CoverageReport[] restoreAllForJobTrace(Long jobTraceId) 
    throws PersistenceException {
        // Collects every report linked to the trace. No match gives a zero-length array, never
        // null.
        List<Persistent> resultList = new ArrayList<Persistent>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_JOB_TRACE));
            stmt.setLong(1, jobTraceId);

            rs = stmt.executeQuery();

            Persistent target;
            // restore(ResultSet) advances the cursor itself, so this loop has no rs.next() call of
            // its own.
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

        CoverageReport[] result = new CoverageReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * 
     * @param buildLifeId
     * @return
     * @throws PersistenceException
     */
    public CoverageReport[] restoreAllForBuildLife(Long buildLifeId) 
    throws PersistenceException {
        // Same pattern as restoreAllForJobTrace, keyed by build life id.
        List<Persistent> resultList = new ArrayList<Persistent>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeId);

            rs = stmt.executeQuery();

            Persistent target;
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

        CoverageReport[] result = new CoverageReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * 
     * @param workflowId
     * @return
     * @throws PersistenceException
     */
    public CoverageReport[] restoreRecentForWorkflow(Long workflowId) 
    throws PersistenceException {
        List<Persistent> resultList = new ArrayList<Persistent>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_RECENT_FOR_WORKFLOW));
            stmt.setLong(1, workflowId);
            // The second parameter is a cutoff 14 calendar days before now, with Calendar handling
            // month rollover. For example, a call on the 3rd of a 31-day month's successor passes
            // the 20th of the previous month.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -14);
            stmt.setDate(2, new Date(cal.getTimeInMillis()));

            rs = stmt.executeQuery();

            Persistent target;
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

        CoverageReport[] result = new CoverageReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * 
     * @param reportId
     * @return
     * @throws PersistenceException
     */
    public PersistentArrayList restoreGroupArrayForReport(Long reportId)
            throws PersistenceException {
        // Each group is rebuilt from named columns rather than column positions.
        List result = new ArrayList();

        try {
            PreparedStatement stmt = getConnection()
                    .prepareStatement(getStatement(RESTORE_ALL_GROUPS_FOR_REPORT));
            try {
                stmt.setLong(1, reportId);

                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        String name = rs.getString("NAME");

                        // Groups are built without a report reference, and their metric fields are
                        // assigned directly. DaoSqlHelper.readDouble reads each column by name.
                        CoverageGroup group = new CoverageGroup(null, name);
                        group.linePercentage = DaoSqlHelper.readDouble(rs, "LINE_PERC");
                        group.branchPercentage = DaoSqlHelper.readDouble(rs,
                                "BRANCH_PERC");
                        group.methodPercentage = DaoSqlHelper.readDouble(rs,
                                "METHOD_PERC");
                        group.complexity = DaoSqlHelper.readDouble(rs,
                                "COMPLEXITY");

                        result.add(group);
                    }
                }
                finally {
                    // The nested finally blocks close the result set and then the statement, even
                    // when reading fails.
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unwrapped. Only checked exceptions become a
            // PersistenceException.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error restoring groups for a coverage report", e);
        }

        return new PersistentArrayList(result);
    }
    
    /**
     * Stores the coverage groups inserted, updated and removed in the list.
     * @param reportId
     * @param groupList
     * @throws PersistenceException
     */
    protected void storeCoverageGroupList(long reportId, PersistentList groupList) 
    throws PersistenceException {
        // All three arrays are taken up front and applied as insert, then update, then delete.
        // Each phase reuses one prepared statement for all of its entries.
        ListEntry[] newArray = groupList.getInsertedArray();
        ListEntry[] updatedArray = groupList.getUpdatedArray();
        ListEntry[] deletedArray = groupList.getDeletedArray();

        CoverageGroup coverageGroup = null;
        PreparedStatement stmt = null;

        try {
            // INSERT the newly added records
            stmt = getConnection().prepareStatement(getStatement(INSERT_COVERAGE_GROUP));
            for (int i = 0; i < newArray.length; i++) {
                int col = 0;

                col++;
                // Insert parameter order is report id, name, line, branch, method, complexity.
                // Missing metrics become DECIMAL NULLs.
                stmt.setLong(col, reportId);

                coverageGroup = (CoverageGroup)newArray[i].getTarget();

                col++;
                stmt.setString(col, coverageGroup.getName());

                if (coverageGroup.getLinePercentage() != null) {
                    col++;
                    stmt.setDouble(col, coverageGroup.getLinePercentage());
                }
                else {
                    col++;
                    stmt.setNull(col, Types.DECIMAL);
                }

                if (coverageGroup.getBranchPercentage() != null) {
                    col++;
                    stmt.setDouble(col, coverageGroup.getBranchPercentage());
                }
                else {
                    col++;
                    stmt.setNull(col, Types.DECIMAL);
                }

                if (coverageGroup.getMethodPercentage() != null) {
                    col++;
                    stmt.setDouble(col, coverageGroup.getMethodPercentage());
                }
                else {
                    col++;
                    stmt.setNull(col, Types.DECIMAL);
                }

                if (coverageGroup.getComplexity() != null) {
                    col++;
                    stmt.setDouble(col, coverageGroup.getComplexity());
                }
                else {
                    col++;
                    stmt.setNull(col, Types.DECIMAL);
                }

                stmt.executeUpdate();
            }
            // Closes the insert statement before stmt is reused for the update phase.
            close(stmt);

            // UPDATE the changed records
            stmt = getConnection().prepareStatement(getStatement(UPDATE_COVERAGE_GROUP));
            for (int i = 0; i < updatedArray.length; i++) {
                int col = 0;
                coverageGroup = (CoverageGroup) updatedArray[i].getTarget();

                // The four metrics are bound first, and then report id and name are bound as the
                // last two parameters. The UPDATE statement must take its parameters in that
                // order.
                if (coverageGroup.getLinePercentage() != null) {
                    col++;
                    stmt.setDouble(col, coverageGroup.getLinePercentage());
                }
                else {
                    col++;
                    stmt.setNull(col, Types.DECIMAL);
                }

                if (coverageGroup.getBranchPercentage() != null) {
                    col++;
                    stmt.setDouble(col, coverageGroup.getBranchPercentage());
                }
                else {
                    col++;
                    stmt.setNull(col, Types.DECIMAL);
                }

                if (coverageGroup.getMethodPercentage() != null) {
                    col++;
                    stmt.setDouble(col, coverageGroup.getMethodPercentage());
                }
                else {
                    col++;
                    stmt.setNull(col, Types.DECIMAL);
                }

                if (coverageGroup.getComplexity() != null) {
                    col++;
                    stmt.setDouble(col, coverageGroup.getComplexity());
                }
                else {
                    col++;
                    stmt.setNull(col, Types.DECIMAL);
                }

                col++;
                stmt.setLong(col, reportId);

                col++;
                stmt.setString(col, coverageGroup.getName());

                stmt.executeUpdate();
            }
            // Closes the update statement before stmt is reused for deletes. The finally block
            // closes the delete statement.
            close(stmt);

            // DELETE the removed records
            stmt = getConnection().prepareStatement(getStatement(DELETE_COVERAGE_GROUP));
            for (int i = 0; i < deletedArray.length; i++) {
                int col = 0;

                coverageGroup = (CoverageGroup)deletedArray[i].getTarget();
                col++;
                // Only report id and name identify a removed group, which is why names must be
                // unique within a report.
                stmt.setLong(col, reportId);

                col++;
                stmt.setString(col, coverageGroup.getName());

                stmt.executeUpdate();
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions, such as a ClassCastException from a list entry that is not a
            // CoverageGroup, are rethrown unchanged.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error storing coverage groups for a coverage report", e);
        }
        finally {
            close(stmt);
        }
    }
}
