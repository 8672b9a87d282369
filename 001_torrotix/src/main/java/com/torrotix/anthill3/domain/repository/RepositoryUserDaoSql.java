/*
 * Maps RepositoryUser objects to database rows with SQL that the DaoSql base class looks up by
 * key. insert and update bind fields by position, update guards against lost writes with the
 * version number, and restore rebuilds one object from a result-set row. The two finders pass a
 * query key and its parameters to inherited helpers that return one object or an array.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.ClassMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stores a RepositoryUser, a name that appears in the change logs of one repository, as a row of
 * its id, version, name and repository.
 */
public class RepositoryUserDaoSql
extends DaoSql<RepositoryUser> {

    /**
     * These are query keys, not SQL text; the finders below pass them to the inherited query
     * helpers.
     */
    private static final String RESTORE_FOR_REPOSITORY_AND_NAME = "RESTORE_FOR_REPOSITORY_AND_NAME";
    private static final String RESTORE_ALL_FOR_REPOSITORY = "RESTORE_ALL_FOR_REPOSITORY";

    /**
     * Binds id, version, name and repository id, in that order.
     */
    @Override
    public void insert(RepositoryUser target) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            // The catch takes any exception, so a null repository found while binding is also
            // reported as a PersistenceException. The statement is closed either way.
            stmt = getConnection().prepareStatement(getStatement(INSERT));
            int col = 0;
            stmt.setLong(++col, target.getId());
            stmt.setLong(++col, target.getVer());
            stmt.setString(++col, target.getName());
            stmt.setLong(++col, target.getRepository().getId());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing repository user in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Binds the new version, name and repository id, then the id and the old version.
     */
    @Override
    public void update(RepositoryUser target) throws PersistenceException {
        // The id and the old version are bound last, and an update count of zero is treated as a
        // concurrent change. For a target at version 3, the row is written with version 4.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(UPDATE));
            int col = 0;
            stmt.setLong(++col, newVer);
            stmt.setString(++col, target.getName());
            stmt.setLong(++col, target.getRepository().getId());
            stmt.setLong(++col, target.getId());
            stmt.setLong(++col, oldVer);
            if (stmt.executeUpdate() == 0) {
                throw new ConcurrentModificationException();
            }
            // The version advances only after a row was updated, which leaves the object at its
            // old version when the update fails, so a retry binds the same value.
            target.setVer(newVer);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating repository user in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Reads the columns ID, VERSION, NAME and REPO_ID of the next row.
     */
    @Override
    public RepositoryUser restore(ResultSet rs) throws PersistenceException {
        RepositoryUser result = null;
        try {
            // Reads at most one row, and an exhausted result set gives null. The name and the
            // repository handle are injected through class metadata, with the handle built from
            // the REPO_ID column by DaoSqlHelper.
            if (rs.next()) {
                result = new RepositoryUser(false);
                result.setId(rs.getLong("ID"));
                result.setVer(rs.getLong("VERSION"));

                ClassMetaData md = ClassMetaData.get(RepositoryUser.class);
                md.getFieldMetaData("name").injectValue(result, rs.getString("NAME"));
                md.getFieldMetaData("repositoryHandle").injectValue(result,
                        DaoSqlHelper.readHandle(rs, Repository.class, "REPO_ID"));
            }
            return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring repository user from database", e);
        }
    }

    public RepositoryUser restoreForRepositoryAndName(Long repositoryId, String name)
    throws PersistenceException {
        return restoreSingleForQuery(RESTORE_FOR_REPOSITORY_AND_NAME, repositoryId, name);
    }

    public RepositoryUser[] restoreAllForRepository(Long repositoryId) throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_REPOSITORY, RepositoryUser[].class, repositoryId);
    }
}
