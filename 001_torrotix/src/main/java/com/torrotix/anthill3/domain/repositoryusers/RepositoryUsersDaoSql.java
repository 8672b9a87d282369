/*
 * Stores the RepositoryUsers record as XML in one database row and writes the same XML to a file
 * after each successful write. insert deletes all rows before writing, and update increments the
 * version and throws ConcurrentModificationException when no row matches the old version.
 * restoreRepositoryUsers reads the row through restore; on a checked failure, or when no
 * committers come back, it reads the file instead. If that fails too, it returns a new instance
 * flagged as tampered with.
 */
package com.torrotix.anthill3.domain.repositoryusers;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class RepositoryUsersDaoSql
        extends DaoSql<RepositoryUsers> {

    private static final Logger log = Logger.getLogger(RepositoryUsersDaoSql.class.getName());
    /**
     * Key names passed to getStatement to look up the SQL text.
     */
    private static final String RESTORE_REPOSITORY_USERS = "RESTORE_REPOSITORY_USERS";
    
    // location of the repository users XML file
    private static final String FILE_NAME = "../var/db/data/seg0/zz100.dat";
    
    private static final String DELETE_ALL = "DELETE_ALL";
    
    /**
     * One marshaller serves both for loading XML from the result set and for reading the file.
     */
    private RepositoryUsersXMLMarshaller marshaller = new RepositoryUsersXMLMarshaller();
    
    /**
     * Restore the repository users object
     * @return the RepositoryUsers that was stored, or a new tampered instance if it could not be restored
     */
    public RepositoryUsers restoreRepositoryUsers() {
        RepositoryUsers result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_REPOSITORY_USERS));
                rs = stmt.executeQuery();
                
                result = restore(rs);
                // A missing row or an empty committer list is also treated as failure, so the
                // checked exception sends control to the file branch below.
                if ((result == null) || (result.getCommitterArray().length == 0)) {
                    throw new PersistenceException();
                }
            }
            // rethrow runtime exceptions unchanged
            catch (RuntimeException e) {
                // Runtime exceptions skip the file branch and reach the caller after the finally
                // block closes the JDBC resources.
                throw e;
            }
            // catch any other exceptions
            catch (Exception e) {
                // fall back to the copy stored on file
                File file = new File(FILE_NAME);
                // When the file is missing, result keeps what restore returned, so a restored
                // record with no committers is returned as is and only null is replaced below.
                if (file.exists()) {
                    try {
                        FileInputStream in = new FileInputStream(file);
                        result = marshaller.readStream(in);
                        result.setNew();
                        in.close();
                    }
                    catch (Exception ee) {
                        // the file could not be read
                        ee.printStackTrace();

                        // Any failure while reading the file, including one from setNew or close
                        // after readStream returned, yields a new instance with tamperedWith true.
                        result = new RepositoryUsers(true, true);
                    }
                }
                
                if (result == null) {
                    result = new RepositoryUsers(true, true);
                }
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    log.warn("Unable to close result set: " + e.getMessage(), e);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                    log.warn("Unable to close result set: " + e.getMessage(), e);
                }
            }
        }
        
        return result;
    }
    
    @Override
    public void insert(RepositoryUsers target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        PreparedStatement deleteStmt = null;
        try {
            // delete prior to inserting
            String deleteAllSql = getStatement(DELETE_ALL);
            deleteStmt = getConnection().prepareStatement(deleteAllSql);
            // Deleting every row first leaves the table with only the row inserted next.
            deleteStmt.executeUpdate();
            
            String sql = getStatement("INSERT");
            log.debug("insert: " + sql);
            
            stmt = getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            // The XML string returned here is what persistToFile writes once the row is stored.
            String xml = DaoSqlHelper.setXml(stmt, 3, target);
            
            stmt.executeUpdate();
            
            // The file is written only after executeUpdate succeeds; an IOException from it is
            // wrapped as a PersistenceException.
            persistToFile(xml);
        }
        // rethrow runtime exceptions unchanged
        catch (RuntimeException e) {
            throw e;
        }
        // wrap all other exceptions
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
            close(deleteStmt);
        }
    }
    
    @Override
    public void update(RepositoryUsers target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // The new version is bound as parameter 1 and the id and old version as parameters 3 and
        // 4; for example, a record at version 4 is written as version 5.
        long newVer = oldVer + 1L;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(1, newVer);
            String xml = DaoSqlHelper.setXml(stmt, 2, target);
            stmt.setLong(3, id);
            stmt.setLong(4, oldVer);
            updateCount = stmt.executeUpdate();
            
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version moves forward only after at least one row was updated.
            target.setVer(newVer);
            
            persistToFile(xml);
        }
        // rethrow runtime exceptions unchanged
        catch (RuntimeException e) {
            throw e;
        }
        // wrap all other exceptions
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error updating object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    @Override
    public RepositoryUsers restore(ResultSet rs) throws PersistenceException {
        RepositoryUsers result = null;
        
        try {
            // Only the first row is read; when there is none, the result stays null, and
            // restoreRepositoryUsers treats that as failure.
            if (rs.next()) {
                // Columns are read by position: id, then version, then the XML text.
                int col = 0;
                long id = rs.getLong(++col);
                int ver = rs.getInt(++col);

                Reader dr = rs.getCharacterStream(++col);
                try {
                    result = marshaller.loadFrom(dr);
                }
                finally {
                    // The reader is closed even when loadFrom throws.
                    dr.close();
                }
                // Id and version are set from the row's columns after the XML is loaded.
                result.setId(id);
                result.setVer(ver);
            }
        }
        // rethrow runtime exceptions unchanged
        catch (RuntimeException e) {
            throw e;
        }
        // wrap all other exceptions
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return result;
    }
    
    
    /**
     * Persist the XML to file
     * @param xml the XML to persist
     * @throws IOException if there is a problem writing the file
     */
    private void persistToFile(String xml) throws IOException {
        if (xml == null) {
            throw new IllegalArgumentException("The parameter inStream must be non-null.");
        }
        
        File file = new File(FILE_NAME);
        // Missing parent directories are created; if mkdirs returns false, an IOException is
        // thrown, which insert and update wrap.
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                throw new IOException("Unable to create parent directories for file '" +
                        file.getPath() + "'.");
            }
        }
        
        IO.writeTextFile(file, xml);
    }
}
