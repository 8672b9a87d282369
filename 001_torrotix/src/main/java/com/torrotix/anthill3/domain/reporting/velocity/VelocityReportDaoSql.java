/*
 * Stores VelocityReport objects in SQL tables and reads them back. insert and update bind eleven
 * scalar fields plus an XML form of the whole report in a fixed column order. restore reads one
 * row in that same order, rebuilds the object from the XML, then overwrites its id, version and
 * fields with the column values. Writes and delete first require the REPORT_ADMIN permission,
 * while the read methods here make no check. The four restoreAll methods each run a keyed query
 * and call restore until it returns null.
 */
package com.torrotix.anthill3.domain.reporting.velocity;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.SystemFunction;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SQL implementation of the data access object for Velocity Report.
 */
public class VelocityReportDaoSql extends DaoSql<VelocityReport> {

    /**
     * Used by update to trace version numbers and by the restoreAll methods to log SQL failures
     * before rethrowing them.
     */
    private static final Logger log = Logger.getLogger(
            VelocityReportDaoSql.class.getName());
    
    /**
     * Keys handed to getStatement to look up query text, one per integration flag; the SQL itself
     * is not in this class.
     */
    private static final String RESTORE_ALL_DASHBOARD = "RESTORE_ALL_DASHBOARD";
    private static final String RESTORE_ALL_PROJECT = "RESTORE_ALL_PROJECT";
    private static final String RESTORE_ALL_WORKFLOW = "RESTORE_ALL_WORKFLOW";
    private static final String RESTORE_ALL_BUILD_LIFE = "RESTORE_ALL_BUILD_LIFE";
    
    /**
     * Key for the query run through restoreSingleForQuery with the report name as its parameter.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(VelocityReport target) throws PersistenceException {
        // The id and version are stored exactly as the target holds them; unlike update, insert
        // does not increment the version.
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        // JDBC parameter indexes start at 1, so col is incremented before every bind. The order
        // here (id, ver, name, description, contentType, metaDataLanguage, contextLanguage, five
        // flags, XML: 13 parameters) must match the placeholders of the INSERT statement.
        int col = 0;
        try {
            
            // The check sits inside the try, so a failure it throws is caught below and wrapped in
            // a PersistenceException.
            SystemFunction.assertPermission(SystemFunction.REPORT_ADMIN);
            
            stmt = getConnection().prepareStatement(
                    getStatement("INSERT"));

            col++;
            stmt.setLong(col, id);
            
            col++;
            stmt.setLong(col, ver);
            
            VelocityReport report = target;
            
            col++;
            stmt.setString(col, report.getName());

            col++;
            stmt.setString(col, report.getDescription());

            col++;
            stmt.setString(col, report.getContentType());

            col++;
            stmt.setString(col, report.getMetaDataLanguage());

            col++;
            stmt.setString(col, report.getContextLanguage());

            col++;
            // Flags are stored as 1 or 0, and restore treats any nonzero value as true.
            stmt.setInt(col, report.isPubliclyAvailable() ? 1 : 0);

            col++;
            stmt.setInt(col, report.isDashboardIntegrated() ? 1 : 0);

            col++;
            stmt.setInt(col, report.isProjectIntegrated() ? 1 : 0);

            col++;
            stmt.setInt(col, report.isWorkflowIntegrated() ? 1 : 0);

            col++;
            stmt.setInt(col, report.isBuildLifeIntegrated() ? 1 : 0);

            col++;
            // The serialized report is the last parameter; restore rebuilds the object from this
            // column.
            DaoSql.DaoSqlHelper.setXml(stmt, col, report);

            stmt.executeUpdate();

        } catch (Exception e) {
            // Every exception is wrapped here, whether it is a permission failure, an SQLException
            // or a bind error.
            throw new PersistenceException("Error storing object in database",
                    e);
        }
        finally {
            // The statement is closed on success and on failure; stmt is still null if
            // prepareStatement threw.
            close(stmt);
        }
    }

    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void update(VelocityReport target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic locking: for example, a report read at version 4 is written as 5, but only
        // where the stored version is still 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
        int updateCount = 0;
        int col = 0;
        try {
            SystemFunction.assertPermission(SystemFunction.REPORT_ADMIN);
            
            // UPDATE parameters are the new version, then the same eleven fields and XML as
            // insert, then id and old version for the WHERE clause: 14 in all.
            stmt = getConnection().prepareStatement(
                    getStatement("UPDATE"));

            // Column positions for fields being updated
            col++;
            stmt.setLong(col, newVer);

            VelocityReport report = target;
            col++;
            stmt.setString(col, report.getName());

            col++;
            stmt.setString(col, report.getDescription());

            col++;
            stmt.setString(col, report.getContentType());

            col++;
            stmt.setString(col, report.getMetaDataLanguage());

            col++;
            stmt.setString(col, report.getContextLanguage());

            col++;
            stmt.setInt(col, report.isPubliclyAvailable() ? 1 : 0);

            col++;
            stmt.setInt(col, report.isDashboardIntegrated() ? 1 : 0);

            col++;
            stmt.setInt(col, report.isProjectIntegrated() ? 1 : 0);

            col++;
            stmt.setInt(col, report.isWorkflowIntegrated() ? 1 : 0);

            col++;
            stmt.setInt(col, report.isBuildLifeIntegrated() ? 1 : 0);

            col++;
            DaoSql.DaoSqlHelper.setXml(stmt, col, report);

            // Column positions for fields in WHERE clause
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);

            // A count of zero means no row had this id with the old version, either because
            // another writer bumped it first or because the row no longer exists.
            updateCount = stmt.executeUpdate();

            if (updateCount == 0) {
                // Thrown inside the try, so the catch below rethrows it wrapped as a
                // PersistenceException.
                throw new ConcurrentModificationException();
            }
            else {
                // Assign new version to DAO object
                target.setVer(newVer);
            }

        } catch (Exception e) {
            throw new PersistenceException(
                    "Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public void delete(VelocityReport p) throws PersistenceException {
        // Unlike insert and update, this check is outside any try, so whatever it throws reaches
        // the caller unwrapped.
        SystemFunction.assertPermission(SystemFunction.REPORT_ADMIN);
        super.delete(p);
    }

    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public VelocityReport restore(ResultSet rs)
            throws PersistenceException {
        VelocityReport result = null;
        
        try {
            // Each call consumes at most one row by advancing the cursor. When no row is left it
            // returns null, which the restoreAll loops use as their stop signal.
            if (rs.next()) {
                int col = 0;

                col++;
                // Columns are read in the same order that insert binds them, so the SELECT
                // statements must list them in that order.
                Long id = Long.valueOf(rs.getLong(col));

                col++;
                long ver = rs.getLong(col);

                col++;
                String name = rs.getString(col);

                col++;
                String description = rs.getString(col);

                col++;
                String contentType = rs.getString(col);

                col++;
                String metaDataLanguage = rs.getString(col);

                col++;
                String contextLanguage = rs.getString(col);

                col++;
                boolean publiclyAvailable = (rs.getInt(col) != 0);
                ++col;
                boolean dashboardIntegrated = (rs.getInt(col) != 0);
                ++col;
                boolean projectIntegrated = (rs.getInt(col) != 0);
                ++col;
                boolean workflowIntegrated = (rs.getInt(col) != 0);
                ++col;
                boolean buildLifeIntegrated = (rs.getInt(col) != 0);

                col++;
                // The XML column is read last, as a character stream.
                Reader dr = rs.getCharacterStream(col);

                // The object is first built from the XML. The id, version and column values set
                // afterward replace whatever the XML held, so the columns win wherever the two
                // differ.
                result = getMarshaller(VelocityReport.class)
                        .loadFrom(dr);
                result.setId(id);
                result.setVer(ver);
                
                // Fields are assigned directly, not through setters.
                result.name = name; 
                result.description = description;
                result.contentType = contentType;
                result.metaDataLanguage = metaDataLanguage;
                result.contextLanguage = contextLanguage;
                result.publiclyAvailable = publiclyAvailable;
                result.dashboardIntegrated = dashboardIntegrated;
                result.projectIntegrated = projectIntegrated;
                result.workflowIntegrated = workflowIntegrated;
                result.buildLifeIntegrated = buildLifeIntegrated;
            }
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error restoring object from database", e);
        }
        // Null when the result set had no further row.
        return result;
    }
    
    /**
     * Restores all Velocity Report objects that are Dashboard integrated.
     */
    public VelocityReport[] restoreAllDashboardIntegrated()
            throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Runs the query stored under the dashboard key and turns each row into a report
            // through restore.
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_DASHBOARD));
            rs = stmt.executeQuery();

            VelocityReport target;
            // Stops at the first null from restore, which comes once the cursor passes the last
            // row.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        } catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring Velocity Reports from database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Closes both the result set and the statement, even when the query or restore failed.
            close(rs, stmt);
        }
        // Copies into a typed array, which is empty rather than null when no report matched.
        VelocityReport[] result = new VelocityReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Restores all Velocity Report objects that are Project integrated.
     */
    public VelocityReport[] restoreAllProjectIntegrated()
            throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Same query-and-loop pattern as restoreAllDashboardIntegrated, keyed by
            // RESTORE_ALL_PROJECT.
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_PROJECT));
            rs = stmt.executeQuery();

            VelocityReport target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        } catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring Velocity Reports from database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        VelocityReport[] result = new VelocityReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Restores all Velocity Report objects that are Workflow integrated.
     */
    public VelocityReport[] restoreAllWorkflowIntegrated()
            throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Same pattern again, using the statement stored under RESTORE_ALL_WORKFLOW.
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_WORKFLOW));
            rs = stmt.executeQuery();

            VelocityReport target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        } catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring Velocity Reports from database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        VelocityReport[] result = new VelocityReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Restores all Velocity Report objects that are Build Life integrated.
     */
    public VelocityReport[] restoreAllBuildLifeIntegrated()
            throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Same pattern again, using the statement stored under RESTORE_ALL_BUILD_LIFE.
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_BUILD_LIFE));
            rs = stmt.executeQuery();

            VelocityReport target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        } catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring Velocity Reports from database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        VelocityReport[] result = new VelocityReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Restores the Velocity Report object for that name.
     */
    public VelocityReport restoreForName(String name)
            throws PersistenceException {
        // Delegates to the base class, which binds name to the statement found under
        // RESTORE_FOR_NAME and yields a single report.
        return super.restoreSingleForQuery(
                RESTORE_FOR_NAME, name);
    }


}
