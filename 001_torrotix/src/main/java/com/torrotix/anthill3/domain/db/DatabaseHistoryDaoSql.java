/*
 * Writes and reads rows of DatabaseHistory, which are insert-only because update and delete always
 * throw. insert binds the object's values in a fixed order to the "INSERT" statement. restore
 * builds one object from the current row of a result set that the caller has already run. It sets
 * id and version directly and fills the description, username and date fields by name through
 * ClassMetaData.
 */
package com.torrotix.anthill3.domain.db;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The database class specifically for handling SQL database structure upgrades
 *
 */
public class DatabaseHistoryDaoSql extends DaoSql {

    /**
     * The binding order must match the placeholders of the "INSERT" statement: id, version,
     * description, username, date. Any failure, including a null date, is printed and rethrown as
     * PersistenceException.
     */
    public void insert(Persistent target)
            throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;

        DatabaseHistory myTarget = (DatabaseHistory) target;
        
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            col++;
            stmt.setString(col, myTarget.getDescription());
            col++;
            stmt.setString(col, myTarget.getUsername());
            col++;
            // The date is carried across as its millisecond value, so a date of 0 ms is stored as
            // a 1970-01-01 UTC timestamp.
            stmt.setTimestamp(col, new Timestamp(myTarget.getDate().getTime()));

            stmt.executeUpdate();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            // The statement is closed whether the insert succeeded or threw.
            close(stmt);
        }
    }

    public void update(Persistent target)
            throws PersistenceException {
        throw new PersistenceException("DatabaseHistory can not be updated");
    }

    public void delete(Persistent target)
            throws PersistenceException {
        throw new PersistenceException("DatabaseHistory can not be deleted");
    }

    /**
     * Each call advances the cursor by one row, so repeated calls walk the result set. It returns
     * null once the rows run out or the set is empty.
     */
    public Persistent restore(ResultSet rs)
            throws PersistenceException {

        DatabaseHistory result = null;
        
        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String description = rs.getString("DESCRIPTION");
                String username = rs.getString("USERNAME");
                // A SQL NULL in HISTORY_DATE makes getTimestamp return null, and the getTime call
                // fails; the catch below wraps that failure.
                Date date = new Date(rs.getTimestamp("HISTORY_DATE").getTime());

                result = new DatabaseHistory();
                result.setId(id);
                result.setVer(ver);

                // The strings passed to getFieldMetaData must match the field names declared in
                // DatabaseHistory.
                ClassMetaData cmd = ClassMetaData.get(DatabaseHistory.class);
                FieldMetaData fmd = null;
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = cmd.getFieldMetaData("username");
                fmd.injectValue(result, username);

                fmd = cmd.getFieldMetaData("date");
                fmd.injectValue(result, date);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }
}
