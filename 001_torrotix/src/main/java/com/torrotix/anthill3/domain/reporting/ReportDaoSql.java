/*
 * Stores and loads Report objects in a SQL database through prepared statements, checking the
 * REPORT_ADMIN permission before each insert, update and delete. Scalar fields go into numbered
 * parameters in a fixed order, and the rest of the report is written as XML through
 * DaoSqlHelper.setXml. restore reads the same columns back, builds the Report from the DATA
 * character stream, then overwrites its scalar fields. Updates use optimistic locking on the id
 * and version pair, and failures are wrapped in PersistenceException.
 */
package com.torrotix.anthill3.domain.reporting;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.SystemFunction;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ReportDaoSql extends DaoSql<Report> {
    private static final Logger log = Logger.getLogger(ReportDaoSql.class.getName());
    
    /**
     * Key handed to restoreSingleForQuery to select the statement that looks a report up by name.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    
    
    public ReportDaoSql() {
    }
    
    
    @Override
    public void insert(Report report) throws PersistenceException {
        long id = report.getId();
        long ver = report.getVer();
        
        PreparedStatement stmt = null;
        
        // The counter is incremented before each setter, so JDBC parameter indices start at 1 and
        // must follow the placeholder order of the INSERT statement.
        int col = 0;
        try {
            SystemFunction.assertPermission(SystemFunction.REPORT_ADMIN);
            
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            col++; stmt.setString(col, report.getName());
            col++; stmt.setString(col, report.getDescription());
            // The flag is stored as 1 or 0, and restore treats any non-zero value as true.
            col++; stmt.setInt(col, report.isPubliclyAvailable() ? 1 : 0);
            col++; stmt.setString(col, report.getMetaDataLanguage());
            col++; stmt.setString(col, report.getReportLanguage());
            col++; DaoSqlHelper.setXml(stmt, col, report);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    
    @Override
    public void update(Report report) throws PersistenceException {
        long id = report.getId();
        long oldVer = report.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // For example, a report at version 4 is written as version 5, but only where the stored
        // row still has version 4.
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        
        int col = 0;
        try {
            SystemFunction.assertPermission(SystemFunction.REPORT_ADMIN);
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++; stmt.setLong(col, newVer);
            col++; stmt.setString(col, report.getName());
            col++; stmt.setString(col, report.getDescription());
            col++; stmt.setInt(col, report.isPubliclyAvailable() ? 1 : 0);
            col++; stmt.setString(col, report.getMetaDataLanguage());
            col++; stmt.setString(col, report.getReportLanguage());
            col++; DaoSqlHelper.setXml(stmt, col, report);
            // id and the old version come last, matching the statement's row-selection
            // placeholders after the new values.
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);
            updateCount = stmt.executeUpdate();
            
            // Zero rows means the id is absent or another writer already changed the version; this
            // exception is thrown inside the try, so callers receive it wrapped in
            // PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version advances only after the row was really updated, so a failed
            // update leaves it matching the database.
            report.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    @Override
    public void delete(Report report) throws PersistenceException {
        // The permission check sits outside any try here, so its exception reaches the caller
        // unwrapped.
        SystemFunction.assertPermission(SystemFunction.REPORT_ADMIN);
        super.delete(report);
    }
    
    @Override
    public Report restore(ResultSet rs) throws PersistenceException {
        Report result = null;
        
        try {
            // Only the first row is read; an empty result set yields null.
            if (rs.next()) {
                int col = 0;
                // Columns one to seven are read by position and must follow the query's select
                // order, while DATA is fetched by name.
                col++; Long id = rs.getLong(col);
                col++; long ver = rs.getLong(col);
                col++; String name = rs.getString(col);
                col++; String description = rs.getString(col);
                col++; boolean publiclyAvailable = rs.getInt(col) != 0;
                col++; String metaDataLanguage = rs.getString(col);
                col++; String reportLanguage = rs.getString(col);
                
                Reader dr = rs.getCharacterStream("DATA");
                result = getMarshaller(Report.class).loadFrom(dr);
                
                // Values from the table columns replace whatever the XML payload held for the same
                // fields.
                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.description = description;
                result.publiclyAvailable = publiclyAvailable;
                result.metaDataLanguage = metaDataLanguage;
                result.reportLanguage = reportLanguage;
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    
    public Report restoreForName(String name) throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_NAME, name);
    }
}
