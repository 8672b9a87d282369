/*
 * Reads the recorded database structure version as a DatabaseVersion. insert, update and delete
 * always throw, so this DAO is read-only. Both restore overloads that lack a result set run the
 * "RESTORE" statement with no parameters and pass the result to restore(ResultSet). That method
 * builds the version from the VER column of the first row.
 */
package com.torrotix.anthill3.domain.db;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The database class specifically for handling SQL database structure upgrades
 *
 */
public class DatabaseVersionDaoSql extends DaoSql {

  public void insert(Persistent target)
      throws PersistenceException {
    throw new PersistenceException("DatabaseVersion can not be inserted");
  }

  public void update(Persistent target)
      throws PersistenceException {
    throw new PersistenceException("DatabaseVersion can not be updated");
  }

  public void delete(Persistent target)
      throws PersistenceException {
    throw new PersistenceException("DatabaseVersion can not be deleted");
  }

  /**
   * The id is ignored because the version is not keyed, so this gives the same result as
   * restore().
   */
  public Persistent restore(Long id)
      throws PersistenceException {
    return restore();
  }

  public Persistent restore()
      throws PersistenceException {
    Persistent result = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = getConnection().prepareStatement(getStatement("RESTORE"));
      rs = stmt.executeQuery();

      result = restore(rs);
    }
    catch (Exception e) {
      throw new PersistenceException("Error restoring object from database", e);
    }
    finally {
      // The result set and statement are closed on both the success and the failure path.
      close(rs, stmt);
    }

    return result;
  }

  public Persistent restore(ResultSet rs)
    throws PersistenceException {

    DatabaseVersion result = null;
    
    try {
      // Only the first row is read. An empty result gives null.
      if (rs.next()) {
        String version = rs.getString("VER");

        result = new DatabaseVersion (version);
      }
    }
    catch (Exception e) {
      throw new PersistenceException("Error restoring object from database", e);
    }

    return result;
  }
}
