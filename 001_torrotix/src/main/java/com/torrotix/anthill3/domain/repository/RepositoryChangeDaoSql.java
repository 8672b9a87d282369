/*
 * Maps RepositoryChange objects to and from SQL rows through the DaoSql base, which supplies the
 * connection, the named statement text and the close helpers. insert binds id, version, owning
 * change set id, path, type and then three nullable columns in a fixed order. restore reads that
 * same column order back and sets fields by name through ClassMetaData. restoreAllForChangeSet
 * runs a named query and calls restore until it returns null, so restore moves the cursor itself.
 * Updates are refused.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class RepositoryChangeDaoSql extends DaoSql {

    /**
     * Key passed to getStatement to fetch the query for all changes of one change set; the query
     * takes a single long parameter.
     */
    static final String RESTORE_ALL_FOR_CHANGE_SET = "RESTORE_ALL_FOR_CHANGE_SET";
    
    /**
     * Stores a RepositoryChange object in the DB.
     * 
     * @param target
     * @throws PersistenceException
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        RepositoryChange change = (RepositoryChange) target;
        
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        // col is incremented before each bind, so parameters run from 1 to 8 in a fixed order. For
        // example, a null linesAdded puts an INTEGER SQL NULL at 6, which keeps linesRemoved at 7
        // and revisionNumber at 8.
        int col = 0;
        try {
            stmt = this.getConnection().prepareStatement(this.getStatement("INSERT"));
            
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            col++;
            // If getChangeSet() returns null, the NullPointerException is caught below and
            // rethrown as PersistenceException.
            stmt.setLong(col, change.getChangeSet().getId());
            col++;
            stmt.setString(col, change.getChangePath());
            col++;
            stmt.setString(col, change.getChangeType());

            
            // Each nullable column binds either its value or a typed NULL, so the parameter count
            // never changes.
            if (change.getLinesAdded() != null) {
                col++;
                stmt.setInt(col, change.getLinesAdded().intValue());
            }
            else {
                col++;
                stmt.setNull(col, Types.INTEGER);
            }
            
            if (change.getLinesRemoved() != null) {
                col++;
                stmt.setInt(col, change.getLinesRemoved().intValue());
            }
            else {
                col++;
                stmt.setNull(col, Types.INTEGER);
            }
            
            if (change.getRevisionNumber() != null) {
                col++;
                stmt.setString(col, change.getRevisionNumber());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error storing object in database", e);
        }
        finally {
            // Runs whether the update succeeded or failed, so the statement is released on both
            // paths.
            this.close(stmt);
        }
    }    
    
    /**
     * RepositoryChange objects can not be updated; always throws.
     * 
     * @param target
     * 
     * @throws PersistenceException
     */
    @Override
    public void update(Persistent target)
    throws PersistenceException {
        throw new PersistenceException("RepositoryChange can not be updated");
    }
    
    /**
     * Restores a RepositoryChange from the next ResultSet row, or returns null if there is none.
     * 
     * @param rs
     * @throws PersistenceException
     */
    @Override
    public Persistent restore(ResultSet rs)
            throws PersistenceException {
        Persistent result = null;
        
        try {
            // Each call consumes at most one row, and returning null at the end of the rows is the
            // stop signal restoreAllForChangeSet relies on.
            if (rs.next()) {
                int col = 0;
                Long id = Long.valueOf(rs.getLong(++col)); 
                long ver = rs.getLong(++col);
                
                long changeSetId = rs.getLong(++col); 
                String changePath = rs.getString(++col);
                String changeType = rs.getString(++col);
                
                // Only a handle holding the change set's class and id is built here, not the
                // change set itself.
                Handle changeSetHandle = new Handle(RepositoryChangeSet.class, changeSetId);
                
                result = new RepositoryChange(false);
                result.setId(id);
                result.setVer(ver);
                
                // Values are written straight into fields looked up by name, so these strings must
                // match RepositoryChange's field names.
                ClassMetaData md = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = null;
                fmd = md.getFieldMetaData("changeSetHandle");
                fmd.injectValue(result, changeSetHandle);
                fmd = md.getFieldMetaData("changePath");
                fmd.injectValue(result, changePath);
                fmd = md.getFieldMetaData("changeType");
                fmd.injectValue(result, changeType);
                
                // wasNull is checked right after each getter because getInt returns 0 for SQL
                // NULL. A NULL column therefore leaves the field unset rather than storing 0.
                int linesAdded = rs.getInt(++col);
                if (!rs.wasNull()) {
                    fmd = md.getFieldMetaData("linesAdded");
                    fmd.injectValue(result, linesAdded);
                }
                
                int linesRemoved = rs.getInt(++col);
                if (!rs.wasNull()) {
                    fmd = md.getFieldMetaData("linesRemoved");
                    fmd.injectValue(result, linesRemoved);
                }
                
                // The reads must follow the same column order as the binds in insert, with
                // revisionNumber last.
                String revisionNumber = rs.getString(++col);
                if (!rs.wasNull()) {
                    fmd = md.getFieldMetaData("revisionNumber");
                    fmd.injectValue(result, revisionNumber);
                }
                
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error restoring object from database", e);
        }
    }
    
    public RepositoryChange[] restoreAllForChangeSet(Long changeSetId)
            throws PersistenceException {
        List<Persistent> resultList = new ArrayList<Persistent>(); 
         
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = this.getConnection().prepareStatement(
                    this.getStatement(RESTORE_ALL_FOR_CHANGE_SET));
            // A null changeSetId throws NullPointerException here, which the catch wraps as
            // PersistenceException.
            stmt.setLong(1, changeSetId.longValue());
            rs = stmt.executeQuery();
            
            Persistent target;
            // restore advances the ResultSet on each call, so this loop walks every row once and
            // stops at the first null.
            while ((target = this.restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error restoring object from database", e);
        }
        finally {
            // Both the result set and the statement are closed even when restore throws partway
            // through.
            this.close(rs, stmt);
        }

        // With no matching rows this yields a zero-length array, not null.
        RepositoryChange[] result = new RepositoryChange[resultList.size()];
        resultList.toArray(result);
        return result;
    }

}
