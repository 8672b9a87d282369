/*
 * Stores lockable resources in SQL tables and answers reads from one shared in-memory cache. Most
 * operations come in a cached form and a NoCache form. The cached form calls getCache, which
 * builds the cache from restoreAllNoCache on first use unless a system property turns caching off;
 * when getCache returns null, the NoCache SQL path runs instead. Writes go to the database before
 * the cache, while delete updates the cache first. SQL text is looked up by key through
 * getStatement, and the name, date and type queries map rows with restore(ResultSet).
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SQL Actions for the LockableResource Domain Object.
 * @see LockableResource
 */
public class LockableResourceDaoSql
    extends DaoSql<LockableResource> {
    /** Logger */
    private static final Logger log = Logger.getLogger(LockableResourceDaoSql.class);

    /**
     * Read once when the class loads, with a default of "true". parseBoolean yields true only for
     * "true" in any letter case, so any other value turns caching off for the life of the process,
     * and every call then goes straight to SQL.
     */
    private static final boolean useCache =
            Boolean.parseBoolean(
                System.getProperty(
                    "com.torrotix.anthill3.domain.lock.LockableResourceDaoSql.useCache", "true"));

    /**
     * These are keys passed to getStatement to look up SQL text; they are not SQL themselves.
     */
    static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    static final String GET_ACTIVE_PROJECT_NAMES_USING = "GET_ACTIVE_PROJECT_NAMES_USING";
    static final String RESTORE_ALL_LAST_USED_BEFORE = "RESTORE_ALL_LAST_USED_BEFORE";
    static final String RESTORE_ALL_LAST_USED_BEFORE_FOR_TYPE = "RESTORE_ALL_LAST_USED_BEFORE_FOR_TYPE";
    static final String RESTORE_ALL_FOR_TYPE = "RESTORE_ALL_FOR_TYPE";

    /**
     * It is volatile so that the unlocked first check in getCache sees a fully built cache
     * published by another thread. Nothing in this class sets it back to null.
     */
    private static volatile LockableResourceCache resCache;

    /**
     * Uses double-checked locking, so only the first caller loads the whole table through the
     * given dao. If that load throws, resCache stays null and the next call tries again.
     */
    private static LockableResourceCache getCache(LockableResourceDaoSql dao) throws PersistenceException {
        if (useCache && resCache == null) {
            synchronized (LockableResourceDaoSql.class) {
                if (useCache && resCache == null) {
                    resCache = new LockableResourceCache(dao.restoreAllNoCache());
                }
            }
        }

        return resCache;
    }

    @Override
    public LockableResource restore(Long id) throws PersistenceException {
        // With the cache on, the lookup is answered from memory and no query is run.
        LockableResourceCache cache = getCache(this);

        LockableResource result;

        if (cache != null) {
            result = cache.getById(id);
        }
        else {
            result = restoreNoCache(id);
        }

        return result;
    }

    public LockableResource restoreNoCache(Long id) throws PersistenceException {
        return super.restore(id);
    }

    @Override
    public void insert(LockableResource target) throws PersistenceException {
        // The row is written before the cache is touched, so a failed insert throws before
        // cache.add runs.
        insertNoCache(target);

        LockableResourceCache cache = getCache(this);

        if (cache != null) {
            cache.add(target);
        }
    }

    public void insertNoCache(LockableResource target) throws PersistenceException {
        // The id and version must already be set on the target. They are written as they are, and
        // the version is not incremented here as it is in update.
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        try {
            // insert the base object
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            int col = 0;
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            stmt.setString(++col, target.getName());
            stmt.setString(++col, target.getDescription());
            stmt.setInt(++col, target.getMaxLockHolders());
            stmt.setString(++col, target.getType().getName());
            // LAST_USED is set to the current time when the row is inserted.
            DaoSqlHelper.setTimestamp(stmt, ++col, new Date());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing LockableResource in database", e);
        }
        finally {
            // close the statement to release the resources
            close(stmt);
        }
    }

	@Override
    public void update(LockableResource target) throws PersistenceException {
        updateNoCache(target);

        LockableResourceCache cache = getCache(this);

        if (cache != null) {
            cache.add(target);
        }

        // originalName is cleared only after the database and cache steps succeed; if
        // updateNoCache throws, it keeps its value.
        target.originalName = null;
    }

	public void updateNoCache(LockableResource target) throws PersistenceException {
        LockableResource myTarget = null;
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic locking: for example, oldVer 4 writes version 5 only where the id matches and
        // the version is still 4. If another writer already moved the row to 5, no row matches.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            myTarget = target;

            // update the base object
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            stmt.setLong(++col, newVer);
            stmt.setString(++col, myTarget.getName());
            stmt.setString(++col, myTarget.getDescription());
            stmt.setInt(++col, myTarget.getMaxLockHolders());
            stmt.setString(++col, myTarget.getType().getName());
            // The last two parameters feed the WHERE clause, and their order must match the UPDATE
            // statement's placeholders.
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            updateCount = stmt.executeUpdate();

            if (updateCount == 0) {
                // This is thrown inside the try block, so the catch below wraps it in a
                // PersistenceException, and the target's version stays unchanged.
                throw new ConcurrentModificationException();
            }
            else {
                // The in-memory version advances only after the database row has actually changed.
                target.setVer(newVer);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating LockableResource in database", e);
        }
        finally {
            // close the statement to release the resources
            close(stmt);
        }
    }

    @Override
    public LockableResource[] restoreAll() throws PersistenceException {
        LockableResourceCache cache = getCache(this);

        LockableResource[] result;

        if (cache != null) {
            result = cache.getAll();
        }
        else {
            result = restoreAllNoCache();
        }
        return result;
    }

    public LockableResource[] restoreAllNoCache() throws PersistenceException {
        return cloneArrayAs(super.restoreAll(), LockableResource[].class);
    }

    public LockableResource restoreForName(String name) throws PersistenceException {
        LockableResourceCache cache = getCache(this);

        LockableResource result;

        if (cache != null) {
            result = cache.getByName(name);
        }
        else {
            result = restoreForNameNoCache(name);
        }
        return result;
    }

    public LockableResource restoreForNameNoCache(String name)
    throws PersistenceException {
        LockableResource result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null name returns null without running a query.
        if (name != null) {
            try {
                stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                // Reads at most the first matching row and gives null when there is none.
                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex =
                    new PersistenceException("Error restoring LockableResource from database: "
                                             + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
        return result;
    }

    /**
     * Has no cached form, so it always queries the database. A null type selects the statement
     * that does not filter by type.
     */
    public LockableResource[] restoreAllLastUsedBeforeForType(Date date, String type)
    throws PersistenceException {
        LockableResource[] result = null;
        List resultList  = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            int col = 0;

            // The col counter shifts the date parameter: it is parameter 2 when a type is bound
            // first and parameter 1 otherwise.
            if (type != null) {
                stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_ALL_LAST_USED_BEFORE_FOR_TYPE));
                stmt.setString(++col, type);
            }
            else {
                stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_ALL_LAST_USED_BEFORE));
            }

            DaoSqlHelper.setTimestamp(stmt, ++col, date);
            rs = stmt.executeQuery();
            LockableResource target = null;
            // restore(rs) advances the cursor one row per call and returns null once the rows run
            // out, which ends the loop.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            // No matching rows gives an empty array. Only SQLException is logged here, and a
            // PersistenceException from restore(rs) passes through without being logged.
            result = new LockableResource[resultList.size()];
            resultList.toArray(result);
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring LockableResource from database: "
                                         + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }

    public LockableResource[] restoreAllForType(String type)
    throws PersistenceException {
        LockableResourceCache cache = getCache(this);

        LockableResource[] result;

        if (cache != null) {
            result = cache.getByType(type);
        }
        else {
            result = restoreAllForTypeNoCache(type);
        }
        return result;
    }

    public LockableResource[] restoreAllForTypeNoCache(String type)
    throws PersistenceException {
        LockableResource[] result = null;
        List resultList  = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null type returns null rather than an empty array and runs no query.
        if (type != null) {
            try {
                stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_ALL_FOR_TYPE));
                stmt.setString(1, type);
                rs = stmt.executeQuery();
                LockableResource target = null;
                while ((target = restore(rs)) != null) {
                    resultList.add(target);
                }
                result = new LockableResource[resultList.size()];
                resultList.toArray(result);
            }
            catch (SQLException e) {
                PersistenceException ex =
                    new PersistenceException("Error restoring LockableResource from database: "
                                             + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
        return result;
    }

    @Override
    public LockableResource restore(ResultSet rs) throws PersistenceException {
        LockableResource result = null;
        try {
            // Moves the cursor forward exactly one row, so callers loop on this method to read a
            // whole result set.
            if (rs.next()) {
                // getLong returns 0 for a SQL NULL, so a null ID would be boxed as 0, not null.
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                int maxLockHolders = rs.getInt("MAX_LOCK_HOLDERS");
                String typeName = rs.getString("RES_TYPE");
                Date lastUsed = DaoSqlHelper.readDate(rs, "LAST_USED");

                // The resource type is resolved from its stored name. Any failure there, or while
                // reading columns, is wrapped by the catch below.
                result = new LockableResource(ResourceTypes.forName(typeName), maxLockHolders,
                    false);
                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.description = description;
                result.lastUsed = lastUsed;
            }
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring LockableResource from database", e);
        }
    }

    /**
     * Has no cached form. Each row contributes one project name, and no rows yield an empty array.
     */
    public String[] getActiveProjectNamesForLockRes(Long id) throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_PROJECT_NAMES_USING));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(rs.getString("PROJECT_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Project Names using a LockableResource from database", e);
        }
        finally {
            close(rs, stmt);
        }

        // The array is built after the finally block has closed the result set and statement.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    @Override
    public void delete(LockableResource target) throws PersistenceException {
        // The cache entry is removed before deleteNoCache deletes the row.
        LockableResourceCache cache = getCache(this);

        if (cache != null) {
            cache.remove(target);
        }

        deleteNoCache(target);
    }

    public void deleteNoCache(LockableResource target) throws PersistenceException {
        super.delete(target);
    }
}
