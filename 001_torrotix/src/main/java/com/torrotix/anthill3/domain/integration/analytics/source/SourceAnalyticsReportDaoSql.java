/*
 * Stores source-analytics reports and their findings, one report row plus many finding rows keyed
 * by the report id. Every write of a report also rewrites its findings with
 * storeAllFindingsForReport, which deletes all finding rows for the report and inserts the current
 * array. Reading a report runs a second query in restoreAllFindingsForReport, so each restored
 * report costs one extra round trip. update checks the version column to detect concurrent
 * changes, and RuntimeExceptions pass through untouched while checked errors become
 * PersistenceException.
 */
package com.torrotix.anthill3.domain.integration.analytics.source;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

/**
 * DAO for SourceAnalyticsReport.
 */
public class SourceAnalyticsReportDaoSql
extends DaoSql<SourceAnalyticsReport> {
    /**
     * {@inheritDoc}
     */
    @Override
    public void insert(SourceAnalyticsReport report)
    throws PersistenceException {

        // get values
        long id = report.getId();
        // The id also keys the finding rows written after the report row.
        long ver = report.getVer();

        PreparedStatement pstmt = null;
        try {
            int col = 0;
            pstmt = getConnection().prepareStatement(getStatement("INSERT"));
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, report.getName());
            // The build life handle goes through DaoSqlHelper.setLong rather than pstmt.setLong,
            // since the handle is an object rather than a primitive long.
            DaoSqlHelper.setLong(pstmt, ++col, report.buildLifeHandle);
            pstmt.setString(++col, report.getType());
            pstmt.setString(++col, report.getUrlLink());
            pstmt.setString(++col, report.getFindingUrlLink());
            pstmt.executeUpdate();

            // Findings are written only after the report row has been inserted, using the same id.
            storeAllFindingsForReport(id, report.getFindings());
        }
        catch (RuntimeException e) {
            // Runtime errors are rethrown as they are so they are not wrapped in a
            // PersistenceException by the next catch.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing SourceAnalyticsReport in database: "
                    + e.getMessage(), e);
        }
        finally {
            close(pstmt);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(SourceAnalyticsReport report)
    throws PersistenceException {
        // Only name and the two links change here; type and build life keep the values set on
        // insert.
        long id = report.getId();
        long oldVer = report.getVer();
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;

        try {
            int col = 0;
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, report.getName());
            pstmt.setString(++col, report.getUrlLink());
            pstmt.setString(++col, report.getFindingUrlLink());
            pstmt.setLong(++col, id);
            // Id and old version go in the WHERE part, so if another save has raised the version
            // the update matches zero rows; for example a report read at version 5 is saved only
            // while the row is still 5, becoming 6.
            pstmt.setLong(++col, oldVer);

            updateCount = pstmt.executeUpdate();

            if (updateCount == 0) {
                // ConcurrentModificationException passes through unwrapped only if it is a
                // RuntimeException, because runtime errors are rethrown as they are.
                throw new ConcurrentModificationException();
            }

            // The version is advanced before the findings are rewritten, so a failure while
            // writing findings leaves the object at the new version.
            report.setVer(newVer);
            
            storeAllFindingsForReport(id, report.getFindings());
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating SourceAnalyticsReport in database: "
                    + e.getMessage(), e);
        }
        finally {
            close(pstmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void delete(SourceAnalyticsReport target)
    throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException(
                "The parameter target must be non-null.");
        }

        if (target.getId() == null) {
            throw new IllegalArgumentException(
                "The parameter target must have a non-null id value.");
        }

        // An empty array clears every finding row for the report without inserting any, and this
        // is done before the report row itself is removed.
        storeAllFindingsForReport(target.getId(), new SourceAnalyticsFinding[0]);
        super.delete(target);
    }

    /**
     * Returns every report whose BUILD_LIFE_ID equals the given id; restoreAllForQuery binds the
     * id to the named query.
     */
    public SourceAnalyticsReport[] getReportsForBuildLife(Long buildLifeId)
    throws PersistenceException {
        return restoreAllForQuery("RESTORE_ALL_FOR_BUILD_LIFE", SourceAnalyticsReport[].class,
            buildLifeId);
    }

    public SourceAnalyticsReport[] getReportsForBuildLifeByType(Long buildLifeId, String type)
    throws PersistenceException {
        return restoreAllForQuery("RESTORE_ALL_FOR_BUILD_LIFE_AND_TYPE",
            SourceAnalyticsReport[].class, buildLifeId, type);
    }

    /**
     * restoreSingleForQuery returns one report for the build life and name pair, or null if no row
     * matches.
     */
    public SourceAnalyticsReport getReportForBuildLifeByName(Long buildLifeId, String name)
    throws PersistenceException {
        return restoreSingleForQuery("RESTORE_FOR_BUILD_LIFE_AND_NAME", buildLifeId, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SourceAnalyticsReport restore(ResultSet rs)
    throws PersistenceException {
        SourceAnalyticsReport report = null;

        try {
            // Like other restore methods, reads one row per call and returns null when none is
            // left, which lets the inherited query helpers loop over results.
            if (rs.next()) {
                report = new SourceAnalyticsReport(false);
                report.setId(DaoSqlHelper.readLong(rs, "ID"));
                report.setVer(DaoSqlHelper.readLong(rs, "VERSION"));

                report.name = rs.getString("NAME");
                report.type = rs.getString("TYPE");
    
                report.buildLifeHandle =
                    DaoSqlHelper.readHandle(rs, BuildLife.class,"BUILD_LIFE_ID");
    
                report.urlLink = rs.getString("URL_LINK");
                report.findingUrlLink = rs.getString("FINDING_URL_LINK");

                // Each restored report triggers its own findings query.
                report.setFindings(restoreAllFindingsForReport(report));
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(
                "Error restoring SourceAnalyticsReport from database: " + e.getMessage(), e);
        }

        return report;
    }

    /**
     * @param report the report owner of the findings
     * @return a collection of all findings associated with the given report.
     * @exception PersistenceException thrown if there is an error reading from the database.
     */
    protected Collection<SourceAnalyticsFinding> restoreAllFindingsForReport(SourceAnalyticsReport report)
    throws PersistenceException {
        ArrayList<SourceAnalyticsFinding> findings = new ArrayList<SourceAnalyticsFinding>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL_FINDINGS_FOR_REPORT"));
            DaoSqlHelper.setLong(stmt, 1, report.getId());
            rs = stmt.executeQuery();

            while (rs.next()) {
                SourceAnalyticsFinding finding = new SourceAnalyticsFinding(report);

                finding.id = rs.getString("ID");
                finding.name = rs.getString("NAME");
                finding.file = rs.getString("FILE_NAME");
                // getInt returns 0 for SQL NULL, so wasNull is used to turn a missing line number
                // back into null.
                finding.lineNumber = rs.getInt("LINE_NUMBER");
                if (rs.wasNull()) {
                    finding.lineNumber = null;
                }
                finding.status = rs.getString("STATUS");
                finding.severity = rs.getString("SEVERITY");
                finding.description = rs.getString("DESCRIPTION");

                findings.add(finding);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return findings;
    }

    /**
     * Stores all of the given findings for the given report, overwriting any findings that may be in the DB.
     * @param reportId the ID of the report owner of the given findings
     * @param findings the findings owned by the given report
     * @exception PersistenceException thrown if there is an error writing to the database.
     */
    protected void storeAllFindingsForReport(Long reportId, SourceAnalyticsFinding[] findings)
    throws PersistenceException {
        // A null array leaves stored findings untouched, unlike an empty array, which deletes them
        // all.
        if (findings == null) {
            return;
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                getStatement("DELETE_ALL_REPORT_FINDINGS"));
            // Each statement is closed in its own finally, so the delete statement is closed even
            // when the insert step is skipped or fails.
            try {
                DaoSqlHelper.setLong(stmt, 1, reportId);
                stmt.execute();
            }
            finally {
                close(stmt);
            }
    
            // Skipping the insert for an empty array avoids preparing a statement that would never
            // run.
            if (findings.length > 0) {
                stmt = getConnection().prepareStatement(
                    getStatement("INSERT_REPORT_FINDING"));
                try {
                    for (SourceAnalyticsFinding finding : findings) {
                         // One prepared statement is reused for every finding; col restarts at 0
                         // so each row binds parameters 1 to 8 again.
                         int col = 0;
                         DaoSqlHelper.setLong(stmt, ++col, reportId);
                         stmt.setString(++col, finding.getId());
                         stmt.setString(++col, finding.getName());
                         stmt.setString(++col, finding.getFile());
                         // A null line number is stored as SQL NULL, matching the wasNull check
                         // when reading.
                         if (finding.getLineNumber() == null) {
                             stmt.setNull(++col, Types.INTEGER);
                         }
                         else {
                             stmt.setInt(++col, finding.getLineNumber());
                         }
                         stmt.setString(++col, finding.getStatus());
                         stmt.setString(++col, finding.getSeverity());
                         stmt.setString(++col, finding.getDescription());
    
                         stmt.executeUpdate();
                    }
                }
                finally {
                    close(stmt);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                "Error storing SourceAnalyticsFinding in database: " + e.getMessage(), e);
        }
    }
}
