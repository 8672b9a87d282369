/*
 * Persists users' saved current activity filters: a filter row holds id, version, owner, name and
 * group-by, and its criteria sit in a separate table. insert and update write the row first and
 * then replace all criteria through storeFilterCriteria. update uses optimistic versioning: it
 * matches the old version and writes that version plus one. restore builds a filter from the next
 * result set row, loads its criteria by filter id and fixates the criteria list.
 */
package com.torrotix.anthill3.domain.currentactivity;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentArrayList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CurrentActivityFilterDaoSql extends DaoSql<CurrentActivityFilter> {

    /** Logging */
    private static final Logger log = 
        Logger.getLogger(CurrentActivityFilterDaoSql.class);

    /**
     * Statement keys are resolved through getStatement. INSERT and UPDATE are passed as literal
     * keys.
     */
    private static final String RESTORE_ALL_FOR_USER = 
        "RESTORE_ALL_FOR_USER";

    private static final String RESTORE_ALL_CRITERIA_FOR_FILTER = 
        "RESTORE_ALL_CRITERIA_FOR_FILTER";

    private static final String DELETE_ALL_CRITERIA_FOR_FILTER = 
        "DELETE_ALL_CRITERIA_FOR_FILTER";

    private static final String INSERT_FILTER_CRITERIA = 
        "INSERT_FILTER_CRITERIA";


    @Override
    public void insert(CurrentActivityFilter filter) throws PersistenceException {
        long id = filter.getId();
        long ver = filter.getVer();

        PreparedStatement stmt = null;
        try {
            int col = 0;

            // Binds in order: id, version, owner handle, name and group-by text.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            col++; DaoSql.DaoSqlHelper.setLong(stmt, col, filter.userHandle); 
            col++; stmt.setString(col, filter.getName());
            // Group-by is stored as String.valueOf text, and restore parses it back with
            // CurrentActivityGroupBy.valueOf, so the two must agree.
            col++; stmt.setString(col, filter.getGroupBy() == null 
                ? null : String.valueOf(filter.getGroupBy()));
            stmt.executeUpdate();
            
            // Criteria are written only after the filter row insert succeeds, and they use the
            // same filter id.
            storeFilterCriteria(filter);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing user activity filter in " +
                "database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }


    @Override
    public void update(CurrentActivityFilter filter) throws PersistenceException {
        long id = filter.getId();

        long oldVer = filter.getVer();
        // For example, stored version 3 is written as 4, but only where id and version 3 match.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        try {
            int col = 0;

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++; stmt.setLong(col, newVer);
            col++; stmt.setString(col, filter.getName());
            col++; stmt.setString(col, filter.getGroupBy() == null 
                ? null : String.valueOf(filter.getGroupBy()));

            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);
            // The last bind is the current user, not filter.userHandle.
            col++; DaoSql.DaoSqlHelper.setLong(stmt, col, user);
            // Zero updated rows raise ConcurrentModificationException before any criteria are
            // touched.
            if (stmt.executeUpdate() == 0) {
                throw new ConcurrentModificationException();
            }
            
            storeFilterCriteria(filter);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating user activity filter in " +
                "database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }


    @Override
    public CurrentActivityFilter restore(ResultSet rs) throws PersistenceException {
        CurrentActivityFilter filter = null;
        try {
            // Reads at most one row. An empty result set returns null.
            if (rs.next()) {
                Long id = DaoSql.DaoSqlHelper.readLong(rs, "ID");
                Handle userHandle = DaoSql.DaoSqlHelper.readHandle(rs, User.class, "USER_ID");
                String name = rs.getString("NAME");
                CurrentActivityGroupBy groupBy = null;
                String groupByStr = rs.getString("GROUP_BY");
                if (groupByStr != null) {
                    try {
                        groupBy = CurrentActivityGroupBy.valueOf(groupByStr);
                    }
                    catch (Exception e) {
                        log.warn("Error restoring saved current activity filter group by: " +
                            groupByStr + ". Exception is " + e.toString());
                    }
                }
                
                filter = new CurrentActivityFilter(false);
                filter.setId(id);
                filter.name = name;
                filter.userHandle = userHandle;
                filter.groupBy = groupBy;

                // The id must be set first, because the criteria query binds filter.getId().
                for (CurrentActivityFilterCriteria criteria : restoreAllCriteriaForFilter(filter)) {
                    filter.criteriaList.add(criteria);
                }

                // Fixated after the restored criteria are added, just as storeFilterCriteria
                // fixates after writing them.
                filter.criteriaList.fixate();
            }
            return filter;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring user activity filter " +
                    "from database: " + e.getMessage(), e);
        }
    }
    

    public CurrentActivityFilter[] restoreAllForUser(Long userId) throws PersistenceException {
        // userId is passed as the only query argument.
        return super.restoreAllForQuery(RESTORE_ALL_FOR_USER, CurrentActivityFilter[].class, userId);
    }

    
    /**
     * Store the criteria of a filter. Old records will be deleted before inserting the current ones.
     * 
     * @param filter
     * @throws PersistenceException
     */
    private void storeFilterCriteria(CurrentActivityFilter filter)
            throws PersistenceException {
        
        // Replaces rather than merges. For example, three criteria mean one delete followed by
        // three inserts on a single reused statement.
        PersistentArrayList criteriaList = filter.criteriaList;
        
        long filterId = filter.getId();
        
        // delete the existing criteria and insert the current ones.
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_CRITERIA_FOR_FILTER));
            try {
                stmt.setLong(1, filterId);
                stmt.executeUpdate();
            }
            finally {
                // Each statement is closed in its own finally block before the next one is
                // prepared.
                close(stmt);
            }

            stmt = getConnection().prepareStatement(getStatement(INSERT_FILTER_CRITERIA));
            try {
                for (ListEntry entry : criteriaList.getArray()) {
                    // An entry whose target is not a criterion throws ClassCastException, which
                    // the outer catch wraps.
                    CurrentActivityFilterCriteria criteria = (CurrentActivityFilterCriteria) entry.getTarget();
                    int col = 0;
                    
                    col++; stmt.setLong(col, filterId);
                    // Filter-by is stored as toString text and read back with valueOf.
                    col++; stmt.setString(col, criteria.getFilterBy().toString());
                    col++; stmt.setString(col, criteria.getFilterValue());
                    
                    stmt.executeUpdate();
                }
            }
            finally {
                close(stmt);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing user activity filter criteria", e);
        }
        
        // Reached only when the delete and all inserts succeed.
        criteriaList.fixate();
    }


    /**
     * Get the user defined criteria for a filter.
     * 
     * @param filter
     * @return The criteria of the filter.
     */
    private CurrentActivityFilterCriteria[] restoreAllCriteriaForFilter(
            CurrentActivityFilter filter) throws PersistenceException {
        
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = getStatement(RESTORE_ALL_CRITERIA_FOR_FILTER);
            stmt = getConnection().prepareStatement(sql);
            stmt.setLong(1, filter.getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                CurrentActivityFilterBy filterBy = null;
                
                String filterByStr = rs.getString("FILTER_BY");
                String filterValue = rs.getString("FILTER_VALUE");
                
                // CurrentActivityFilterBy is an enum, since it is switched on. valueOf throws for
                // unknown or null text, so such rows are logged and skipped.
                try {
                    filterBy = CurrentActivityFilterBy.valueOf(filterByStr);
                }
                catch (Exception e) {
                    log.warn("Error restoring saved current activity filter filter by: " +
                        filterByStr + ". Exception is " + e.toString());
                }
                
                if (filterBy != null) {
                    CurrentActivityFilterCriteria criteria = 
                        new CurrentActivityFilterCriteria(filterBy, filterValue);
                    resultList.add(criteria);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring user activity filter criteria " +
                "from database: " + e.getMessage(), e);
        }
        finally {
            close(rs, stmt);
        }

        // When no criteria are stored, this returns a zero-length array.
        return (CurrentActivityFilterCriteria[]) resultList.toArray(
                    new CurrentActivityFilterCriteria[resultList.size()]);
    }


}
