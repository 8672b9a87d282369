/*
 * Persists DistributedServer records and asserts the SERVER_ADMIN permission before every
 * operation except restoreForName, restore(ResultSet) and getAgentsUsingCount. Writes bind fields
 * in a fixed order to named statements, with booleans stored as 1 or 0 and read back as nonzero
 * meaning true. update uses optimistic locking: it matches the old version, writes the incremented
 * one, and treats zero changed rows as a concurrent modification. Every read funnels through
 * restore(ResultSet), which consumes one row per call, so restoreAllActive loops on it until it
 * returns null. update, delete and restoreAllActive also bind the id of the inherited user.
 */
package com.torrotix.anthill3.domain.distribution;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.SystemFunction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Persistence logic for DistributedServer.
 */
public class DistributedServerDaoSql extends DaoSql {

    private static Logger log = Logger.getLogger(DistributedServerDaoSql.class);
    
    /**
     * These are keys for looking up statement text. restoreAllActive passes the same key as a
     * literal string.
     */
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";

    /**
     * The cast happens outside the try, so a Persistent of another type fails with
     * ClassCastException rather than PersistenceException. The binding order must match the
     * "INSERT" placeholders: id, version, name, description, host, port, secure, active,
     * accessible-by-all.
     */
    public void insert(Persistent target)
    throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement pstmt = null;

        // cast the target to its more specific type
        DistributedServer myTarget = (DistributedServer) target;

        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);

        try {
            int col = 0;

            // read the insert statement
            pstmt = getConnection().prepareStatement(getStatement("INSERT"));

            // set the id
            col++;
            pstmt.setLong(col, id);

            // set the version
            col++;
            pstmt.setLong(col, ver);

            // set the name
            col++;
            pstmt.setString(col, myTarget.getName());

            // set the description
            col++;
            pstmt.setString(col, myTarget.getDescription());

            // set the host
            col++;
            pstmt.setString(col, myTarget.getHost());

            // set the port
            col++;
            pstmt.setInt(col, myTarget.getPort());

            // set the secure
            col++;
            // A flag of true is stored as 1 and false as 0, and restore reads any nonzero value
            // back as true.
            pstmt.setInt(col, myTarget.isSecure() ? 1 : 0);

            // set the active
            col++;
            pstmt.setInt(col, myTarget.isActive() ? 1 : 0);
            
            // set the accessible by all
            col++;
            pstmt.setInt(col, myTarget.isAccessibleByAll() ? 1 : 0);

            // execute the statement
            pstmt.executeUpdate();
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error storing DistributedServer in database", e);
        }
        finally {
            close(pstmt);
        }
    }

    /**
     * The "UPDATE" placeholders must run as follows: new version, the seven field values in insert
     * order, id, old version, user id. The permission is asserted after the null check and the
     * cast, and before the database is touched.
     */
    public void update(Persistent target)
    throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }

        // cast the target to its more specific type
        DistributedServer server = (DistributedServer) target;

        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);

        long id = target.getId();
        long oldVer = target.getVer();
        // For example, an in-memory version of 3 writes 4, and the statement is also given 3 as
        // the old version.
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;
        try {
            // read the update statement
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;

            // set the new version
            col++;
            pstmt.setLong(col, newVer);

            // set the name
            col++;
            pstmt.setString(col, server.getName());

            // set the description
            col++;
            pstmt.setString(col, server.getDescription());
            
            // set the host
            col++;
            pstmt.setString(col, server.getHost());

            // set the port
            col++;
            pstmt.setInt(col, server.getPort());

            // set the secure
            col++;
            pstmt.setInt(col, server.isSecure() ? 1 : 0);

            // set the active
            col++;
            pstmt.setInt(col, server.isActive() ? 1 : 0);

            // set the accessible by all
            col++;
            pstmt.setInt(col, server.isAccessibleByAll() ? 1 : 0);

            // set the id
            col++;
            // Id, old version and user id come after the changed columns, so adding a column means
            // shifting these three bindings.
            pstmt.setLong(col, id);

            // set the old version
            col++;
            pstmt.setLong(col, oldVer);

            // set the user Id
            col++;
            pstmt.setLong(col, user.getId());

            // execute the statement
            updateCount = pstmt.executeUpdate();
            // Zero updated rows means no row matched the bound id, old version and user id, for
            // example because another writer already moved the version past oldVer.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // update the version
            target.setVer(newVer);

        }
        catch (SQLException e) {
            // Only SQLException is caught and logged here. The concurrent-modification exception
            // thrown above is not a SQLException, so it does not reach this handler.
            PersistenceException ex = new PersistenceException("Error updating DistributedServer in database.  " 
                    + "Please check your permissions: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(pstmt);
        }
    }

    /**
     * A null target or a null id is rejected with IllegalArgumentException before the permission
     * check. The statement then binds the id as parameter 1 and the user id as parameter 2.
     */
    public void delete(Persistent target)
    throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        if (target.getId() == null) {
            throw new IllegalArgumentException("The parameter target must have a non-null id value.");
        }

        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);

        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("DELETE"));
            try {
                stmt.setLong(1, target.getId());
                stmt.setLong(2, user.getId());

                // execute the statement
                int deleteCount = stmt.executeUpdate();
                // If no row matched the id and user id, the delete is reported as a failure
                // instead of passing silently.
                if (deleteCount == 0) {
                    throw new PersistenceException("Could not delete record.  "
                            + "Please check your permissions.");
                }
            }
            finally {
                // This inner finally closes the statement even when the zero-count exception is
                // thrown.
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error deleting DistributedServer in database: " + e.getMessage(), e);
            log.error(e.getMessage(), e);
            throw ex;
        }
    }

    /**
     * The object is created with DistributedServer(false) and its fields are assigned directly
     * from the columns. Like the other DAOs, this returns null when no row remains, which ends the
     * loop in restoreAllActive.
     */
    public Persistent restore(ResultSet rs)
    throws PersistenceException {

        DistributedServer result = null;

        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");

                result = new DistributedServer(false);
                result.setId(id);
                result.setVer(ver);

                result.name = rs.getString("NAME");
                result.description = rs.getString("DESCRIPTION");
                result.host = rs.getString("HOST");
                result.port = rs.getInt("PORT");
                // The int columns are mapped to booleans, for example 2 becomes true and 0 becomes
                // false.
                result.secure = rs.getInt("SECURE") != 0;
                result.active = rs.getInt("ACTIVE") != 0;
                result.accessibleByAll = rs.getInt("ALL_ACCESS") != 0;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring DistributedServer from database", e);
        }

        return result;
    }

    /**
     * The permission is asserted even when id is null. A null id then returns null without
     * querying.
     */
    public Persistent restore(Long id)
    throws PersistenceException {

        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);

        Persistent result = null;

        if (id != null) {
            try {
                PreparedStatement stmt = getConnection().prepareStatement(getStatement("RESTORE"));
                try {
                    stmt.setLong(1, id);

                    ResultSet rs = stmt.executeQuery();
                    try {
                        result = restore(rs);
                    }
                    finally {
                        // The nested finally blocks close the result set before the statement on
                        // every path.
                        rs.close();
                    }
                }
                finally {
                    stmt.close();
                }
            }
            catch (SQLException e) {
                throw new PersistenceException("Error restoring DistributedServer from database", e);
            }
        }

        return result;
    }

    /**
     * This adds the SERVER_ADMIN check in front of the inherited restoreAll.
     */
    public Persistent[] restoreAll() throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        return super.restoreAll();
    }

    /**
     * The user id is bound as the only parameter. Because the catch takes every Exception, a
     * failure inside restore or a bad cast is also logged and wrapped.
     */
    public DistributedServer[] restoreAllActive() throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        List resultList = new ArrayList();
        
        try {
            String query = getStatement("RESTORE_ALL_ACTIVE");
            
            PreparedStatement stmt = getConnection().prepareStatement(query);
            try {
                stmt.setLong(1, user.getId());
                
                ResultSet rs = stmt.executeQuery();
                try {
                    DistributedServer target;
                    // restore returns null when the rows run out, and that ends the loop.
                    while ((target = (DistributedServer) restore(rs)) != null) {
                        resultList.add(target);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error restoring all "
                    + "DistributedServers from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        // An empty result gives a zero-length array, not null.
        return (DistributedServer[]) resultList.toArray(new DistributedServer[0]);
    }

    /**
     * A null name returns null without querying. Only the first matching row is returned, and
     * close handles both resources in finally.
     */
    public Persistent restoreForName(String name)
    throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));

                stmt.setString(1, name);
                
                rs = stmt.executeQuery();

                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException("Error restoring DistributedServer from database: " 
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
     * The server is bound as parameter 1 through DaoSqlHelper. The result is the first column of
     * the first row, or null when the query returns no row.
     */
    public Long getAgentsUsingCount(DistributedServer server)
    throws PersistenceException {
        Long result = null;

        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                    getStatement("COUNT_AGENTS_USING_DISTRIBUTED_SERVER"));
            try {
                DaoSqlHelper.setLong(stmt, 1, server);

                ResultSet rs = stmt.executeQuery();
                try {
                    if (rs.next()) {
                        result = DaoSqlHelper.readLong(rs, 1);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }

        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error getting DistributedServer agent count from database", e);
        }

        return result;
    }
}
