/*
 * Stores StepType records in SQL, along with three child collections: a set of tag names, an
 * ordered list of command arguments keyed by index, and a map of environment arguments keyed by
 * name. Insert and update first write the main row through named statements, then flush whichever
 * child collections report changes, and finally call fixate on each. Restore builds the object
 * from the current row and gives each child collection a delegate instead of querying it straight
 * away. Delete clears the property definitions and tags and writes out the tag removals before the
 * base class removes the row. Each named statement is prepared, run and closed within one call.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.script.PostProcessScript;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.command.plugin.PluginArgument;
import com.torrotix.command.plugin.PluginArgumentType;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.LazyPersistentHashMap;
import com.torrotix.persistence.collections.LazyPersistentHashSet;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StepTypeDaoSql
extends DaoSql<StepType> {

    /**
     * Keys passed to getStatement to look up the SQL text; the placeholder order in each statement
     * must match the parameter order this class binds.
     */
    private static final String INSERT_TAG_NAME = "INSERT_TAG_NAME";
    private static final String DELETE_TAG_NAME = "DELETE_TAG_NAME";
    private static final String RESTORE_TAG_NAMES = "RESTORE_TAG_NAMES";

    private static final String INSERT_COMMAND_ARG = "INSERT_COMMAND_ARG";
    private static final String UPDATE_COMMAND_ARG = "UPDATE_COMMAND_ARG";
    private static final String DELETE_COMMAND_ARG = "DELETE_COMMAND_ARG";
    private static final String RESTORE_COMMAND_ARGS = "RESTORE_COMMAND_ARGS";

    private static final String INSERT_ENV_ARG = "INSERT_ENV_ARG";
    private static final String UPDATE_ENV_ARG = "UPDATE_ENV_ARG";
    private static final String DELETE_ENV_ARG = "DELETE_ENV_ARG";
    private static final String RESTORE_ENV_ARGS = "RESTORE_ENV_ARGS";

    @Override
    public void insert(StepType t) throws PersistenceException {
        // Checked before any statement is prepared.
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);

        try {
            PreparedStatement stmt = this.getConnection().prepareStatement(this.getStatement("INSERT"));
            try {
                // col is pre-incremented, so binding starts at parameter 1; the order id, ver,
                // name, description, type, script handle, property group handle must match the
                // INSERT placeholders.
                int col = 0;
                DaoSql.DaoSqlHelper.setLong(stmt, ++col, t.getId());
                stmt.setLong(++col, t.getVer());
                stmt.setString(++col, t.name);
                stmt.setString(++col, t.description);
                DaoSql.DaoSqlHelper.setEnum(stmt, ++col, t.type);
                DaoSql.DaoSqlHelper.setLong(stmt, ++col, t.postProcessScriptHandle);
                DaoSql.DaoSqlHelper.setLong(stmt, ++col, t.propertyGroupHandle);

                int updateCount = stmt.executeUpdate();

                // A zero count raises an exception before any tag or argument row is written.
                if (updateCount == 0) {
                    throw new PersistenceException("Could not insert Plugin " + t.name + " into database");
                }
            }
            finally {
                stmt.close();
            }

            // Child rows are written only after the main row insert has succeeded.
            this.storeTagsForStepType(t);
            this.storeStepTypeArgsAndEnvironment(t);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error inserting " + StepType.class.getSimpleName()
                    + " object in database", e);
        }
    }

    @Override
    public void update(StepType t) throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);

        // Optimistic versioning: a row read at version 4 is written as version 5 with a WHERE on
        // id and version 4; if another writer already moved it to 5, no row matches.
        long oldVer = t.getVer();
        long newVer = oldVer + 1;

        try {
            PreparedStatement stmt = this.getConnection().prepareStatement(this.getStatement("UPDATE"));
            try {
                int col = 0;
                long id = t.getId();
                stmt.setLong(++col, newVer);
                stmt.setString(++col, t.name);
                stmt.setString(++col, t.description);
                DaoSql.DaoSqlHelper.setEnum(stmt, ++col, t.type);
                DaoSql.DaoSqlHelper.setLong(stmt, ++col, t.postProcessScriptHandle);
                DaoSql.DaoSqlHelper.setLong(stmt, ++col, t.propertyGroupHandle);
                // The id and the old version are bound last, for the WHERE clause, after the SET
                // values.
                stmt.setLong(++col, id);
                stmt.setLong(++col, oldVer);

                int updateCount = stmt.executeUpdate();

                if (updateCount == 0) {
                    throw new ConcurrentModificationException();
                }
            }
            finally {
                stmt.close();
            }

            // The in-memory version moves forward only after the row update matched, so a
            // concurrent modification leaves it unchanged.
            t.setVer(newVer);
            this.storeTagsForStepType(t);
            this.storeStepTypeArgsAndEnvironment(t);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating " + StepType.class.getSimpleName() + 
                    " object in database", e);
        }
    }

    @Override
    public StepType restore(ResultSet rs)
    throws PersistenceException {
        StepType result = null;

        try {
            // Only the first row is read; an empty result set returns null.
            if(rs.next()) {

                int col = 0;
                // Id and version are read by position as columns 1 and 2; the remaining fields are
                // read by column name.
                Long id = rs.getLong(++col);
                long ver = rs.getLong(++col);

                result = new StepType(false);
                result.setId(id);
                result.setVer(ver);
                result.name = rs.getString("NAME");
                result.description = rs.getString("DESCRIPTION");
                result.type = DaoSql.DaoSqlHelper.readEnum(rs, "TYPE", StepTypeType.class);
                result.postProcessScriptHandle = DaoSql.DaoSqlHelper.readHandle(rs, PostProcessScript.class, "POST_PROCESS_SCRIPT_ID");
                result.propertyGroupHandle = DaoSql.DaoSqlHelper.readHandle(rs, PluginPropertyDefinitionGroup.class, "PROP_DEF_GROUP_ID");

                // Child collections are not queried here: each gets a delegate that names a
                // loading method, its single Long parameter type and this row's id.
                Delegate tagsDelegate = new GenericNonPersistentDelegate(StepType.class, "lazyRestoreTags", new Class[] {Long.class}, id);
                result.tags = new LazyPersistentHashSet<String>(tagsDelegate);

                Delegate commandArgsDelegate = new GenericNonPersistentDelegate(StepType.class, "lazyRestoreCommandArgs", new Class[] {Long.class}, id);
                result.commandArgs = new LazyPersistentArrayList<PluginArgument>(commandArgsDelegate);

                Delegate envArgsDelegate = new GenericNonPersistentDelegate(StepType.class, "lazyRestoreEnvArgs", new Class[] {Long.class}, id);
                result.envArgs = new LazyPersistentHashMap<String, PluginArgument>(envArgsDelegate);
            }
        }
        catch(SQLException e) {
            throw new PersistenceException("Error restoring " + StepType.class.getSimpleName() +
                    "object in database", e);
        }

        return result;
    }

    /**
     * Delete the object from the persistent store.
     * 
     * @param target A Persistent object, the internal representation of the persistent data.
     */
    @Override
    public void delete(StepType target) throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);

        // Tags are cleared and then stored, so every current tag lands in the deleted set and its
        // row is removed before super.delete runs.
        target.getPropertyDefinitionsList().clear();
        // explicitly delete all the Step-Type Tags
        target.getTagsSet().clear();
        this.storeTagsForStepType(target);

        super.delete(target);
    }

    public StepType[] restoreAllForPlugin(Plugin target)
    throws PersistenceException {
        // Runs the RESTORE_ALL_FOR_PLUGIN statement with the plugin as its parameter.
        return super.restoreAllForQuery("RESTORE_ALL_FOR_PLUGIN", StepType[].class, target);
    }

    // tags

    @Deprecated
    public PersistentSet<String> restoreTagsForStepType(StepType stepType)
    throws PersistenceException {
        // Loads the tags at once by calling lazyRestoreTags and wraps them in a PersistentHashSet.
        return new PersistentHashSet<String>(this.lazyRestoreTags(stepType.getId()));
    }

    public String[] lazyRestoreTags(Long stepTypeId)
    throws PersistenceException {
        // A HashSet drops duplicate tag names and keeps no order; with no rows the method returns
        // an empty array, not null.
        Set<String> result = new HashSet<String>();

        try {
            PreparedStatement stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_TAG_NAMES));

            try {
                int col = 0;

                DaoSql.DaoSqlHelper.setLong(stmt, ++col, stepTypeId);

                ResultSet rs = stmt.executeQuery();

                try {
                    while (rs.next()) {
                        result.add(rs.getString("TAG_NAME"));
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
            throw new PersistenceException("Error restoring Tag object in database", e);
        }

        return result.toArray(new String[0]);
    }

    /**
     * Writes only the changes tracked by the tag set: one insert per added name, then one delete
     * per removed name, each bound to the step type and the tag string.
     */
    private void storeTagsForStepType(StepType stepType) throws PersistenceException {
        PersistentSet<String> set = stepType.getTagsSet();
        try {
            // A set that is not dirty issues no SQL.
            if (set.isDirty()) {
                PreparedStatement stmt = this.getConnection().prepareStatement(this.getStatement(INSERT_TAG_NAME));
                try {
                    for (String entry : set.getInsertedSet()) {
                        int col = 0;
                        DaoSql.DaoSqlHelper.setLong(stmt, ++col, stepType);
                        stmt.setString(++col, entry);

                        // Each tag statement must affect a row; a zero count aborts the remaining
                        // tag writes.
                        if (stmt.executeUpdate() == 0) {
                            throw new PersistenceException("Could not Insert a Step Type Tag");
                        }
                    }
                }
                finally {
                    stmt.close();
                }

                stmt = this.getConnection().prepareStatement(this.getStatement(DELETE_TAG_NAME));
                try {
                    for (String entry : set.getDeletedSet()) {
                        int col = 0;
                        DaoSql.DaoSqlHelper.setLong(stmt, ++col, stepType);
                        stmt.setString(++col, entry);

                        if (stmt.executeUpdate() == 0) {
                            throw new PersistenceException("Could not Delete a Step Type Tag");
                        }
                    }
                }
                finally {
                    stmt.close();
                }
            }
            // fixate runs whether or not anything was written, but it is skipped when an exception
            // is thrown, so the tracked changes are kept.
            set.fixate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing Tag object in database", e);
        }

    }

    // command args + env args

    protected void storeStepTypeArgsAndEnvironment(StepType stepType)
    throws SQLException, PersistenceException {
        // Inserts run first, then updates, then deletes. For insert, the parameters are step type
        // id, list index, argument type and value.
        if (stepType.commandArgs.isDirty()) {
            for(ListEntry entry: stepType.commandArgs.getInsertedArray()) {
                PluginArgument arg = (PluginArgument) entry.getTarget();
                executeInsertUpdateOrDeleteStatment(INSERT_COMMAND_ARG, asList(
                        stepType.getId(),
                        entry.getIndex(),
                        arg.getType(),
                        arg.getValue()));
            }

            for(ListEntry entry: stepType.commandArgs.getUpdatedArray()) {
                PluginArgument arg = (PluginArgument) entry.getTarget();
                // Update binds the new type and value first, then the key (id, index) for the
                // WHERE clause; for example, changing the argument at index 2 sends (type, value,
                // id, 2).
                executeInsertUpdateOrDeleteStatment(UPDATE_COMMAND_ARG, asList(
                        arg.getType(),
                        arg.getValue(),
                        stepType.getId(),
                        entry.getIndex()));
            }

            for(ListEntry entry: stepType.commandArgs.getDeletedArray()) {
                // Deletes are keyed by step type id and list index only.
                executeInsertUpdateOrDeleteStatment(DELETE_COMMAND_ARG, asList(
                        stepType.getId(),
                        entry.getIndex()));
            }
        }
        // Like the tag set, both argument collections are fixated even when they were not dirty.
        stepType.commandArgs.fixate();

        if (stepType.envArgs.isDirty()) {
            for(MapEntry entry: stepType.envArgs.getInsertedArray()) {
                PluginArgument arg = (PluginArgument) entry.getValue();
                // Environment arguments follow the same pattern, keyed by the map key in place of
                // a list index.
                executeInsertUpdateOrDeleteStatment(INSERT_ENV_ARG, asList(
                        stepType.getId(),
                        entry.getKey(),
                        arg.getType(),
                        arg.getValue()));
            }

            for(MapEntry entry: stepType.envArgs.getUpdatedArray()) {
                PluginArgument arg = (PluginArgument) entry.getValue();
                executeInsertUpdateOrDeleteStatment(UPDATE_ENV_ARG, asList(
                        arg.getType(),
                        arg.getValue(),
                        stepType.getId(),
                        entry.getKey()));
            }

            for(MapEntry entry: stepType.envArgs.getDeletedArray()) {
                executeInsertUpdateOrDeleteStatment(DELETE_ENV_ARG, asList(
                        stepType.getId(),
                        entry.getKey()));
            }
        }
        stepType.envArgs.fixate();
    }

    /**
     * Arguments are kept in the order the query returns them; the stored index is not read, so
     * each array position follows the row order of RESTORE_COMMAND_ARGS. With no rows the result
     * is an empty array.
     */
    public PluginArgument[] lazyRestoreCommandArgs(Long stepTypeId)
    throws SQLException {
        List<PluginArgument> result = new ArrayList<PluginArgument>();
        String stmt = getStatement(RESTORE_COMMAND_ARGS);
        PreparedStatement pstmt = this.getConnection().prepareStatement(stmt);
        try {
            this.setParameters(pstmt, asList(stepTypeId));
            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    PluginArgumentType type = DaoSql.DaoSqlHelper.readEnum(rs, "TYPE", PluginArgumentType.class);
                    String value = rs.getString("VALUE");
                    result.add(new PluginArgument(type, value));
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            pstmt.close();
        }
        return result.toArray(new PluginArgument[0]);
    }

    /**
     * If two rows have the same NAME, the later put replaces the earlier one.
     */
    public Map<String, PluginArgument> lazyRestoreEnvArgs(Long stepTypeId)
    throws SQLException {
        Map<String, PluginArgument> result = new HashMap<String, PluginArgument>();
        String stmt = getStatement(RESTORE_ENV_ARGS);
        PreparedStatement pstmt = this.getConnection().prepareStatement(stmt);
        try {
            this.setParameters(pstmt, asList(stepTypeId));
            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    String name = rs.getString("NAME");
                    PluginArgumentType type = DaoSql.DaoSqlHelper.readEnum(rs, "TYPE", PluginArgumentType.class);
                    String value = rs.getString("VALUE");
                    result.put(name, new PluginArgument(type, value));
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            pstmt.close();
        }
        return result;
    }

    /**
     * Returns the fixed-size list view from Arrays.asList over the varargs array, in the same
     * order the parameters are bound.
     */
    List<Object> asList(Object... elements) {
        return Arrays.asList(elements);
    }

    /**
     * Shared by all six argument statements. A zero update count throws even for a delete, and the
     * statement is closed in every case.
     */
    protected void executeInsertUpdateOrDeleteStatment(String statementName, List<Object> params)
    throws SQLException, PersistenceException {
        String stmt = getStatement(statementName);
        PreparedStatement pstmt = this.getConnection().prepareStatement(stmt);
        try {
            setParameters(pstmt, params);
            int updateCount = pstmt.executeUpdate();
            if (updateCount == 0) {
                throw new PersistenceException("Could not insert or update a " +
                        StepType.class.getSimpleName() + " field");
            }
        } finally {
            pstmt.close();
        }
    }
}
