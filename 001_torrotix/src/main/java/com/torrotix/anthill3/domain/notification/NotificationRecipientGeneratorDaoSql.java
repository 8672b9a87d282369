/*
 * Writes and reads NotificationRecipientGenerator rows whose body is XML and whose name and
 * description sit in separate NAME and DESCRIPTION columns. insert binds every column itself,
 * while update and restore run the generic DaoSql work first and then write or read the two
 * columns in an extra step. It also restores a generator by name and lists the notification
 * schemes tied to a generator id, each query chosen by a statement key.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.ClassMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a NotificationRecipientGenerator as XML, with its name and description in columns of
 * their own: the XML of the generators holds only their recipients.
 */
public class NotificationRecipientGeneratorDaoSql
extends DaoSql<NotificationRecipientGenerator> {

    /**
     * Keys passed to getStatement to pick the SQL text; the placeholder order of each statement
     * must match the binding code below.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String UPDATE_NAME_AND_DESCRIPTION = "UPDATE_NAME_AND_DESCRIPTION";
    private static final String GET_NOTI_SCHEME_USING_RECIPIENT_GENERATOR =
        "GET_NOTI_SCHEME_USING_RECIPIENT_GENERATOR";

    /**
     * Binds id, version, class name, XML, name and description, in that order.
     */
    @Override
    public void insert(NotificationRecipientGenerator target) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT));
            // Pre-incrementing col numbers the six placeholders 1 to 6 in the order bound here, so
            // the INSERT statement's columns must follow the same order.
            int col = 0;
            stmt.setLong(++col, target.getId());
            stmt.setLong(++col, target.getVer());
            stmt.setString(++col, target.getClass().getName());
            DaoSqlHelper.setXml(stmt, ++col, target);
            stmt.setString(++col, target.getName());
            stmt.setString(++col, target.getDescription());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Any exception is wrapped, including failures from DaoSqlHelper.setXml and the
            // NullPointerException from unboxing a null id.
            throw new PersistenceException("Error storing " + target.getClass().getSimpleName() + " in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * The generic update, then the name and description it leaves out.
     */
    @Override
    public void update(NotificationRecipientGenerator target) throws PersistenceException {
        // The generic update runs first; the name and description statement runs after it as a
        // separate update keyed by id, bound as parameters 1 to 3.
        super.update(target);

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(UPDATE_NAME_AND_DESCRIPTION));
            stmt.setString(1, target.getName());
            stmt.setString(2, target.getDescription());
            stmt.setLong(3, target.getId());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating " + target.getClass().getSimpleName() + " in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * The generic restore of the row's XML, then the name and description of the row's NAME and
     * DESCRIPTION columns.
     */
    @Override
    public NotificationRecipientGenerator restore(ResultSet rs) throws PersistenceException {
        NotificationRecipientGenerator result = super.restore(rs);
        // A null result from the generic restore is passed through without reading the two
        // columns.
        if (result != null) {
            try {
                // The values are injected by field name, so the fields "name" and "description"
                // must keep those names in NotificationRecipientGenerator.
                ClassMetaData md = ClassMetaData.get(NotificationRecipientGenerator.class);
                md.getFieldMetaData("name").injectValue(result, rs.getString("NAME"));
                md.getFieldMetaData("description").injectValue(result, rs.getString("DESCRIPTION"));
            }
            catch (SQLException e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
        }
        return result;
    }

    public NotificationRecipientGenerator restoreForName(String name) throws PersistenceException {
        return restoreSingleForQuery(RESTORE_FOR_NAME, name);
    }

    /**
     * @return the names of the notification schemes that send to the generator's recipients
     */
    public String[] getNotificationSchemeNamesForRecipientGenerator(Long id) throws PersistenceException {
        List<String> result = new ArrayList<String>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_NOTI_SCHEME_USING_RECIPIENT_GENERATOR));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // Each matching row adds one scheme name; with no rows the method returns an empty
            // array.
            while (rs.next()) {
                result.add(rs.getString("SCHEME_NAME"));
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring the notification schemes of a recipient generator", e);
        }
        finally {
            close(rs, stmt);
        }

        return result.toArray(new String[result.size()]);
    }
}
