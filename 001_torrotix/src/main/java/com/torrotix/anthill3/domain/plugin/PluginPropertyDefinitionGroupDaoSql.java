/*
 * Stores plugin property definition groups in SQL. Each group is one row, and its property
 * definitions sit in a separate table keyed by the group and the list index. insert and update
 * write the group row and then call storePropertyDefsForPluginRepositoryDefinition, which replays
 * the list's pending inserted, updated and deleted entries before fixating the list. delete
 * removes all definition rows before the group row. restore builds a group from one result-set
 * row, while restorePropertyDefsForPropertyDefinitionGroup loads a group's definitions separately
 * by group id. insert, update and delete each call the server-admin permission check first.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.property.PropertyDefinition;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.command.result.criteria.IO;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PluginPropertyDefinitionGroupDaoSql
        extends DaoSql<PluginPropertyDefinitionGroup> {
    
    /**
     * The constants are statement keys handed to getStatement, not SQL text, so each must match a
     * statement known under that name.
     */
    private static final String RESTORE_ALL_FOR_PLUGIN = "RESTORE_ALL_FOR_PLUGIN";

    private static final String DELETE_ALL_PROPERTY_DEFINITIONS = "DELETE_ALL_PROPERTY_DEFINITIONS";

    private static final String DELETE_PROPERTY_DEFINITION = "DELETE_PROPERTY_DEFINITION";

    private static final String UPDATE_PROPERTY_DEFINITION = "UPDATE_PROPERTY_DEFINITION";

    private static final String INSERT_PROPERTY_DEFINITION = "INSERT_PROPERTY_DEFINITION";

    private static final String RESTORE_PROPERTY_DEFINITIONS = "RESTORE_PROPERTY_DEFINITIONS";
    
    protected PluginPropertyDefinitionGroupDaoSql() {
        super();
    }
    
    @Override
    public void insert(PluginPropertyDefinitionGroup target)
            throws PersistenceException {
        // The permission check runs before any statement is prepared, ahead of every database call
        // in this method.
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        try {
            PreparedStatement stmt =
                    getConnection().prepareStatement(
                            getStatement("INSERT"));

            try {
                // col is incremented before each bind, so parameter indexes start at 1 and follow
                // the placeholder order of the INSERT statement. A new column needs its col++ line
                // at the matching position.
                int col = 0;

                col++; DaoSqlHelper.setLong(stmt, col, target.getId());
                col++; stmt.setLong(col, target.getVer());
                col++; DaoSqlHelper.setLong(stmt, col, target.pluginHandle);
                col++; stmt.setString(col, target.getGroupType());
                col++; stmt.setString(col, target.getDescription());
                col++; stmt.setString(col, target.getValidationScriptLanguage());
                col++; stmt.setString(col, target.getValidationScript());

                int updateCount = stmt.executeUpdate();
                // Zero inserted rows raise IllegalStateException, not PersistenceException.
                // Because it is not an SQLException, it skips the catch below and reaches the
                // caller unwrapped.
                if (updateCount == 0) {
                    throw new IllegalStateException("Could not insert item into database");
                }
            }
            finally {
                stmt.close();
            }
            // Definition rows are written only after the group row insert succeeded and its
            // statement was closed. Each definition row is bound to this group.
            storePropertyDefsForPluginRepositoryDefinition(target);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error creating object in database", e);
        }

    }
    
    @Override
    public void update(PluginPropertyDefinitionGroup target)
            throws PersistenceException {
        // Optimistic locking: the row is matched on id and the old version while the new version
        // is written. Example: an object at version 3 sets VERSION 4 where the version is 3. If
        // another writer already moved the row to 4, no row matches and
        // ConcurrentModificationException is thrown.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;

        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        try {
            PreparedStatement stmt =
                    getConnection().prepareStatement(
                            getStatement("UPDATE"));

            try {
                int col = 0;
                long id = target.getId();

                // Only version, description and the validation script fields are updated. Group
                // type and plugin are written only by insert.
                col++; stmt.setLong(col, newVer);
                col++; stmt.setString(col, target.getDescription());
                col++; stmt.setString(col, target.getValidationScriptLanguage());
                col++; stmt.setString(col, target.getValidationScript());
                col++; stmt.setLong(col, id);
                col++; stmt.setLong(col, oldVer);

                int updateCount = stmt.executeUpdate();
                if (updateCount == 0) {
                    throw new ConcurrentModificationException();
                }
            }
            finally {
                stmt.close();
            }

            // The in-memory version is bumped only after the row update matched. A failed update
            // leaves the object at its old version so it can be reloaded.
            target.setVer(newVer);
            storePropertyDefsForPluginRepositoryDefinition(target);

        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing object in database", e);
        }

    }
    /**
     * Delegates to the base query under the RESTORE_ALL_FOR_PLUGIN key, with the plugin id as its
     * only parameter.
     */
    public PluginPropertyDefinitionGroup[] restoreAllForPlugin(Long pluginId)
            throws PersistenceException {

        return super.restoreAllForQuery(RESTORE_ALL_FOR_PLUGIN,
                PluginPropertyDefinitionGroup[].class,
                pluginId);
    }
    
    @Override
    public PluginPropertyDefinitionGroup restore(ResultSet rs)
            throws PersistenceException {
        // Reads at most one row by advancing the cursor and returns null when the result set is
        // exhausted. Property definitions are not loaded here.
        PluginPropertyDefinitionGroup result = null;

        try {
            if (rs.next()) {
                result = new PluginPropertyDefinitionGroup(false);
                result.setId(rs.getLong("ID"));
                result.setVer(rs.getLong("VERSION"));
                result.groupType = rs.getString("GROUP_TYPE");
                result.description = rs.getString("DESCRIPTION");
                // The plugin reference is read from PLUGIN_ID as a handle for Plugin rather than
                // as a loaded object.
                result.pluginHandle = DaoSqlHelper.readHandle(rs,
                    Plugin.class, "PLUGIN_ID");
                result.validationScriptLang = rs.getString("VALIDATION_LANG");
                result.validationScript = rs.getString("VALIDATION_SCRIPT");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }

        return result;
    }
    
    @Override
    public void delete(PluginPropertyDefinitionGroup target)
            throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        // Definition rows are removed before the group row, so no definition rows are left keyed
        // to a deleted group id.
        deleteAllPropertyDefsForPropertyDefinitionGroup(target);
        super.delete(target);
    }
    
    public PersistentList<PluginPropertyDefinition> restorePropertyDefsForPropertyDefinitionGroup(Long groupId)
            throws PersistenceException {
        List resultList = new ArrayList();
        try {
            // One marshaller is fetched and reused to parse the DATA column of every row.
            XMLMarshaller marshaller = getMarshaller(PluginPropertyDefinition.class);
            PreparedStatement stmt =
                    getConnection().prepareStatement(
                            getStatement(RESTORE_PROPERTY_DEFINITIONS));
            try {
                int col = 0;

                col++; DaoSqlHelper.setLong(stmt, col, groupId);

                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        String name = rs.getString("NAME");
                        String description = rs.getString("DESCRIPTION");
                        String label = rs.getString("LABEL");
                        // Enum valueOf fails for a stored type name that is not a constant of
                        // TYPE. That runtime exception is not among the caught ones below.
                        PropertyDefinition.TYPE type = PropertyDefinition.TYPE.valueOf(rs.getString("PROPERTY_TYPE"));
                        // Flags are stored as integers, and any nonzero value counts as true: 2
                        // gives true, 0 gives false.
                        boolean required = rs.getInt("REQUIRED") != 0;
                        boolean hidden = rs.getInt("HIDDEN") != 0;
                        boolean passInEnv = rs.getInt("PASS_IN_ENV") != 0;
                        Reader defaultValueReader = rs.getCharacterStream("DEFAULT_VALUE");
                        // A NULL default column stays null rather than becoming an empty string.
                        String defaultValue = defaultValueReader == null?null:IO.readText(defaultValueReader);
                        Reader reader = rs.getCharacterStream("DATA");
                        // The XML body produces the object first, then the column values overwrite
                        // these fields. For the fields set below, the columns win over whatever
                        // the XML contained.
                        PluginPropertyDefinition def = (PluginPropertyDefinition)marshaller.loadFrom(reader);
                        def.name = name;
                        def.description = description;
                        def.label = label;
                        def.defaultValue = defaultValue;
                        def.type = type;
                        def.required = required;
                        def.hidden = hidden;
                        def.passInEnv = passInEnv;
                        resultList.add(def);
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
        catch (IOException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        catch (MarshallingException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        // The raw list is wrapped into a PersistentArrayList. A group with no rows yields an empty
        // list.
        return new PersistentArrayList(resultList);
    }
    
    /**
     * Applies the list's pending changes in three passes, each with its own statement: inserted
     * entries, then updated entries, then deleted entries. Rows are keyed by the group and the
     * entry index.
     */
    void storePropertyDefsForPluginRepositoryDefinition(PluginPropertyDefinitionGroup pluginRepositoryDefinition)
            throws PersistenceException {

        PersistentList list = pluginRepositoryDefinition.getPropertyDefinitionsList();

        try {
            getMarshaller(PluginPropertyDefinition.class);

            PreparedStatement stmt =
                    getConnection().prepareStatement(
                            getStatement(INSERT_PROPERTY_DEFINITION));
            try {
                for (ListEntry entry : list.getInsertedArray()) {
                    PluginPropertyDefinition def = (PluginPropertyDefinition) entry.getTarget();
                    
                    int col = 0;

                    // The group object itself is passed as the first key parameter, followed by
                    // the entry's list index.
                    col++; DaoSqlHelper.setLong(stmt, col, pluginRepositoryDefinition);
                    col++; stmt.setLong(col, entry.getIndex());
                    col++; stmt.setString(col, def.getName());
                    col++; stmt.setString(col, def.getDescription());
                    col++; stmt.setString(col, def.getLabel());
                    col++; stmt.setString(col, def.getType().name());
                    col++; stmt.setInt(col, (def.isRequired()? 1: 0));
                    col++; stmt.setInt(col, (def.isHidden() ? 1 : 0));
                    col++; stmt.setInt(col, (def.isPassInEnv() ? 1 : 0));
                    col++; DaoSqlHelper.setXml(stmt, col, def);

                    String defaultValue = def.getDefaultValue();
                    if (defaultValue != null) {
                        // A non-null default value is bound as a character stream of its length. A
                        // null one becomes SQL NULL typed as CLOB.
                        col++; stmt.setCharacterStream(col, new StringReader(defaultValue), defaultValue.length());
                    }
                    else {
                        col++; stmt.setNull(col, java.sql.Types.CLOB);
                    }

                    // A zero update count throws PersistenceException. Rows already written in
                    // earlier iterations are not undone here.
                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not insert a Property Definition");
                    }
                }
            }
            finally {
                stmt.close();
            }

            stmt = getConnection().prepareStatement(
                    getStatement(UPDATE_PROPERTY_DEFINITION));
            try {
                for (ListEntry entry : list.getUpdatedArray()) {
                    PluginPropertyDefinition def = (PluginPropertyDefinition) entry.getTarget();

                    int col = 0;
                    // Parameter order differs from the insert: the index comes first, the default
                    // value precedes the type, and the group and index come last as the match key.
                    // The index is bound twice with the same value.
                    col++; stmt.setLong(col, entry.getIndex());
                    col++; stmt.setString(col, def.getName());
                    col++; stmt.setString(col, def.getDescription());
                    col++; stmt.setString(col, def.getLabel());

                    String defaultValue = def.getDefaultValue();
                    if (defaultValue != null) {
                        col++; stmt.setCharacterStream(col,
                                new StringReader(defaultValue),
                                defaultValue.length());
                    }
                    else {
                        col++; stmt.setNull(col, java.sql.Types.CLOB);
                    }

                    col++; stmt.setString(col, def.getType().name());
                    col++; stmt.setInt(col, (def.isRequired() ? 1 : 0));
                    col++; stmt.setInt(col, (def.isHidden() ? 1 : 0));
                    col++; stmt.setInt(col, (def.isPassInEnv() ? 1 : 0));
                    col++; DaoSqlHelper.setXml(stmt, col, def);
                    col++; DaoSqlHelper.setLong(stmt, col, pluginRepositoryDefinition);
                    col++; stmt.setLong(col, entry.getIndex());

                    // If no row matches the group and index, the update fails with
                    // PersistenceException instead of inserting.
                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Update a Property Definition");
                    }
                }
            }
            finally {
                stmt.close();
            }

            stmt = getConnection().prepareStatement(
                    getStatement(DELETE_PROPERTY_DEFINITION));
            try {
                // Deleted entries are matched by group and index only, so the index recorded in
                // the entry must be the one used when the row was stored.
                for (ListEntry entry : list.getDeletedArray()) {
                    
                    int col = 0;
                    col++; DaoSqlHelper.setLong(stmt, col, pluginRepositoryDefinition);
                    col++; stmt.setLong(col, entry.getIndex());

                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Delete a Property Definition");
                    }
                }
            }
            finally {
                stmt.close();
            }

            // fixate runs only after all three passes finish. Any exception above skips it and
            // leaves the list's pending entries as they were.
            list.fixate();

        }
        catch (MarshallingException e) {
            throw new PersistenceException("Error removing " + PluginPropertyDefinition.class + " object in database", e);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error removing " + PluginPropertyDefinition.class + " object in database", e);
        }
    }
    
    /**
     * Removes every definition row of the group in one statement and ignores the update count, so
     * a group with no definitions is not an error. It then clears and fixates the in-memory list
     * to match the emptied table.
     */
    void deleteAllPropertyDefsForPropertyDefinitionGroup(PluginPropertyDefinitionGroup pluginRepositoryDefinition)
            throws PersistenceException {
        try {
            PreparedStatement stmt =
                    getConnection().prepareStatement(
                            getStatement(DELETE_ALL_PROPERTY_DEFINITIONS));
            try {
                // The group is the only parameter, at index 1.
                DaoSqlHelper.setLong(stmt, 1, pluginRepositoryDefinition);
                stmt.executeUpdate();
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error removing " + PluginPropertyDefinition.class + " object in database", e);
        }

        PersistentList list = pluginRepositoryDefinition.getPropertyDefinitionsList();
        list.clear();
        list.fixate();
    }
}
