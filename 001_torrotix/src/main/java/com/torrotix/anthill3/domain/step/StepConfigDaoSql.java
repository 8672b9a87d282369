/*
 * Stores step configurations in SQL tables and rebuilds them from query rows. Insert and update
 * bind one ordered list of columns, choosing type-specific columns by the runtime type of the step
 * config and binding SQL NULL when the type does not apply. Each row also holds the whole object
 * as XML. Restore rebuilds the object from that XML, then overwrites its fields from the
 * relational columns. Custom properties live in a separate table, and only the entries that the
 * persistent map reports as inserted, updated or deleted are written to it.
 */
package com.torrotix.anthill3.domain.step;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.script.PostProcessScript;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScript;
import com.torrotix.anthill3.domain.stamp.StampStepConfig;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.WithStatus;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * SQL text is fetched by key through getStatement; the keys used here are INSERT, UPDATE, the
 * custom-property keys and the three RESTORE_ALL keys below.
 */
public class StepConfigDaoSql 
extends DaoSql<StepConfig> {

    private static final Logger log = Logger.getLogger(StepConfigDaoSql.class.getName());

    /**
     * These values are statement keys passed to restoreAllForQuery, not SQL text.
     */
    private static final String RESTORE_ALL_FOR_JOB_CONFIG = 
            "RESTORE_ALL_FOR_JOB_CONFIG";
    
    private static final String RESTORE_ALL_FOR_STEP_TYPE =
            "RESTORE_ALL_FOR_STEP_TYPE";
    
    private static final String RESTORE_ALL_FOR_PLUGIN =
            "RESTORE_ALL_FOR_PLUGIN";

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void insert(StepConfig target)
    throws PersistenceException {
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("INSERT"));
            try {
                // Because col is pre-incremented, the first parameter is 1, and each following
                // bind must match the placeholder order of the INSERT statement exactly.
                int col = 0;
                
                stmt.setLong(++col, target.getId());
                stmt.setLong(++col, target.getVer());
                DaoSqlHelper.setLong(stmt, ++col, target.getJobConfig());
                stmt.setInt(++col, target.getSeq());
                stmt.setString(++col, target.getClass().getName());
                // Every optional column is still bound, with a NULL BIGINT when the type does not
                // apply, so that the columns after it keep their positions.
                if (target instanceof StepTypeStepConfig) {
                    DaoSqlHelper.setLong(stmt, ++col, ((StepTypeStepConfig) target).getType());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                stmt.setString(++col, target.getName());
                stmt.setString(++col, target.getDescription());
                // Booleans are stored as 1 or 0; restore treats any non-zero value as true.
                stmt.setInt(++col, target.isIgnoreMyFailures() ? 1 : 0);
                DaoSqlHelper.setLong(stmt, ++col, target.getTimeout());
                stmt.setInt(++col, target.isActive() ? 1 : 0);
                stmt.setInt(++col, target.isRunInPreflight() ? 1 : 0);
                stmt.setInt(++col, target.isRunInPreflightOnly() ? 1 : 0);
                DaoSqlHelper.setLong(stmt, ++col, target.getPreConditionScript());
                DaoSqlHelper.setLong(stmt, ++col, target.getPostProcessScript());
                if (target instanceof StampStepConfig) {
                    DaoSqlHelper.setLong(stmt, ++col, ((StampStepConfig) target).getStampStyleHandle());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                if (target instanceof WithStatus) {
                    DaoSqlHelper.setLong(stmt, ++col, ((WithStatus) target).getStatusHandle());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                if (target instanceof WithWorkDirScript) {
                    DaoSqlHelper.setLong(stmt, ++col, ((WithWorkDirScript) target).getWorkDirScript());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                // The complete object is serialized into the last column; a MarshallingException
                // from this call is wrapped below as a PersistenceException.
                DaoSqlHelper.setXml(stmt, ++col, target);
                
                stmt.executeUpdate();
                
                // Properties are written only after executeUpdate returns for the main row; a
                // PersistenceException from here passes straight out, and the finally still closes
                // stmt.
                storeCustomPropertiesForStepConfig(target);
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        catch (MarshallingException e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
    }
    

    /**
     * Applies optimistic versioning: for example, with version 4 the row is written with version 5
     * only where the id matches and the version is still 4, and it throws
     * ConcurrentModificationException if no row was affected.
     */
    public void update(StepConfig target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        // save the object to the database
        try {
            int col = 0;
            
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            try {
                // Unlike insert, the id and job config are not bound at the start; the id and the
                // old version are bound last, after the XML.
                stmt.setLong(++col, newVer);
                stmt.setInt(++col, target.getSeq() );
                stmt.setString(++col, target.getClass().getName());
                if (target instanceof StepTypeStepConfig) {
                    DaoSqlHelper.setLong(stmt, ++col, ((StepTypeStepConfig) target).getType());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                stmt.setString(++col, target.getName());
                stmt.setString(++col, target.getDescription());
                // These flags go through the helper as long 1 or 0, while insert uses setInt;
                // restore reads both forms with getInt.
                DaoSqlHelper.setLong(stmt, ++col, (target.isIgnoreMyFailures() ? 1L : 0L));
                DaoSqlHelper.setLong(stmt, ++col, target.getTimeout());
                DaoSqlHelper.setLong(stmt, ++col, (target.isActive() ? 1L : 0L));
                DaoSqlHelper.setLong(stmt, ++col, (target.isRunInPreflight() ? 1L : 0L));
                DaoSqlHelper.setLong(stmt, ++col, (target.isRunInPreflightOnly() ? 1L : 0L));
                DaoSqlHelper.setLong(stmt, ++col, target.getPreConditionScript());
                DaoSqlHelper.setLong(stmt, ++col, target.getPostProcessScript());
                if (target instanceof StampStepConfig) {
                    DaoSqlHelper.setLong(stmt, ++col, ((StampStepConfig) target).getStampStyleHandle());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                if (target instanceof WithStatus) {
                    DaoSqlHelper.setLong(stmt, ++col, ((WithStatus) target).getStatusHandle());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                if (target instanceof WithWorkDirScript) {
                    DaoSqlHelper.setLong(stmt, ++col, ((WithWorkDirScript) target).getWorkDirScript());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                DaoSqlHelper.setXml(stmt, ++col, target);
                stmt.setLong(++col, id);
                stmt.setLong(++col, oldVer);

                int updateCount = stmt.executeUpdate();

                // A count of zero means no row had this id with the old version, so the in-memory
                // copy is stale or the row is gone.
                if (updateCount == 0) {
                    throw new ConcurrentModificationException();
                }
                
                // Property changes are written only when the main row matched, so a stale object
                // never writes its property changes.
                storeCustomPropertiesForStepConfig(target);
                
            }
            finally {
                stmt.close();
            }

            // The version advances only after the statement and property writes succeed, so any
            // failure leaves the target at its old version.
            target.setVer(newVer);
        }
        catch (MarshallingException e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
    }
    
    
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Dao#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void delete(StepConfig target)
    throws PersistenceException {
        // The map is cleared and then stored, so storeCustomPropertiesForStepConfig issues deletes
        // for the entries the map reports as removed before the superclass deletes the step config
        // row.
        target.getCustomPropertiesMap().clear();
        storeCustomPropertiesForStepConfig(target);
        super.delete(target);
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @SuppressWarnings("deprecation")
    public StepConfig restore(ResultSet rs) 
    throws PersistenceException {
        // Stays null when the result set has no row, and null is returned in that case.
        StepConfig result = null;
        
        try {
            // Only one row is read, and this method advances the cursor itself, so callers pass a
            // result set positioned before its first row.
            if (rs.next()) {
                // The CLASS column names the concrete class; its metadata picks the XML marshaller
                // and is also used later to inject subclass fields by name.
                ClassMetaData cmd = ClassMetaData.get(rs.getString("CLASS"));
                XMLMarshallerFactory factory = XMLMarshallerFactory.getInstance();
                XMLMarshaller marshaller = factory.getXMLMarshaller(cmd.getTargetClass());
                // The DATA column gives the starting object; the column reads below override
                // whatever the XML set for those fields.
                result = (StepConfig) marshaller.loadFrom(rs.getCharacterStream("DATA"));
                
                result.setNew(false);
                
                if (result instanceof StepTypeStepConfig) {
                    // The step type handle is set by field name through the class metadata instead
                    // of through a setter.
                    Handle typeHandle = DaoSqlHelper.readHandle(rs, StepType.class, "STEP_TYPE_ID");
                    cmd.injectFieldValue(result, 
                            "typeHandle",
                            typeHandle);
                }
                
                result.setId(rs.getLong("ID"));
                result.setVer(rs.getLong("VERSION"));
                // Common fields are assigned directly, which needs them to be visible from this
                // package.
                result.jobConfigHandle = DaoSqlHelper.readHandle(rs, JobConfig.class, "JOB_CONFIG_ID");
                result.seq = DaoSqlHelper.readInteger(rs, "SEQ");
                result.name = rs.getString("NAME");
                result.description = rs.getString("DESCRIPTION");
                result.ignoreMyFailures = rs.getInt("IGNORE_FAILURES") != 0;
                // getInt returns 0 for a SQL NULL, so a missing timeout comes back as 0.
                result.timeout = rs.getInt("TIMEOUT");
                result.active = rs.getInt("ACTIVE") != 0;                
                result.runInPreflight = rs.getInt("RUN_IN_PREFLIGHT") != 0;                
                result.runInPreflightOnly = rs.getInt("RUN_IN_PREFLIGHT_ONLY") != 0;
                result.preConditionScriptHandle = 
                    DaoSqlHelper.readHandle(rs, StepPreConditionScript.class, "STEP_PRE_CONDITION_SCRIPT_ID");
                result.postProcessScriptHandle = 
                        DaoSqlHelper.readHandle(rs, PostProcessScript.class, "POST_PROCESS_SCRIPT_ID");

                if (result instanceof StampStepConfig) {
                    Handle styleHandle = DaoSqlHelper.readHandle(rs, StampStyle.class, "STAMP_STYLE_ID");
                    cmd.injectFieldValue(result, 
                            "stampStyleHandle",
                            styleHandle);
                }
                
                if (result instanceof WithStatus) {
                    Handle statusHandle = DaoSqlHelper.readHandle(rs, Status.class, "STATUS_ID");
                    cmd.injectFieldValue(result, 
                            "statusHandle",
                            statusHandle);
                }                
                

                if (result instanceof WithWorkDirScript) {
                    // the work dir field name differs between step config classes
                    FieldMetaData fmd = cmd.getFieldMetaData("workDirConfigHandle");
                    if (fmd == null) {
                        fmd = cmd.getFieldMetaData("workDirScriptHandle");
                    }
                    // Whichever field name matched, its value comes from the WORK_DIR_SCRIPT_ID
                    // column.
                    fmd.injectValue(result, DaoSqlHelper.readHandle(rs, WorkDirScript.class, "WORK_DIR_SCRIPT_ID"));
                }

                // Runs last, after result has its id, because the property query is parameterized
                // with the step config.
                result.customProperties = restorePropertiesForStepConfig(result);
                
            }
        }
        catch (ClassNotFoundException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        catch (MarshallingException e) {
            // The stack trace is printed here in addition to being wrapped; the other two failures
            // are only wrapped.
            e.printStackTrace();
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }


    public StepConfig[] restoreAllForJobConfig(Handle handle)
    throws PersistenceException {
        // The array class passed in sets the element type of the returned array; the handle is the
        // query parameter.
        return restoreAllForQuery(RESTORE_ALL_FOR_JOB_CONFIG, StepConfig[].class, handle);
    }
    
    
    /**
     * Loads all the StepTypeStepConfigs that reference a StepType
     * @param handle the StepType handle
     * @return an array of StepTypeStepConfigs
     * @throws PersistenceException on persistence error
     */
    public StepTypeStepConfig[] restoreAllForStepType(Handle handle) 
    throws PersistenceException {
        // Same mechanism as above, with an array typed as StepTypeStepConfig.
        return restoreAllForQuery(RESTORE_ALL_FOR_STEP_TYPE, StepTypeStepConfig[].class, handle);
    }

    
    
    /**
     * Loads all the StepTypeStepConfigs that reference a StepType contained in a Plugin
     * @param handle the Plugin handle
     * @return an array of StepTypeStepConfigs
     * @throws PersistenceException on persistence error
     */
    public StepTypeStepConfig[] restoreAllForPlugin(Handle handle) 
    throws PersistenceException {
        // Takes a plugin handle rather than a step type handle; the statement behind the key does
        // the joining.
        return restoreAllForQuery(RESTORE_ALL_FOR_PLUGIN, StepTypeStepConfig[].class, handle);
    }    
    
    
    /**
     * Builds a fresh map from NAME and VALUE rows; if two rows share a name, the later put
     * replaces the earlier one.
     */
    protected PersistentMap<String, String> restorePropertiesForStepConfig(
            StepConfig stepconfig) 
    throws PersistenceException {
        PersistentMap<String, String> result = new PersistentHashMap<String, String>();

        try {
            String sql = getStatement("RESTORE_ALL_PROPS_FOR_STEP_CONFIG");

            PreparedStatement stmt = getConnection().prepareStatement(sql);
            try {
                int col = 0;
                DaoSqlHelper.setLong(stmt, ++col, stepconfig);
                ResultSet rs = stmt.executeQuery();
                try {
                    // With no rows, the loop does not run and an empty map is returned.
                    while (rs.next()) {
                        result.put(rs.getString("NAME"), rs.getString("VALUE"));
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
            throw new PersistenceException("Error restoring StepConfig object from database.", e);
        }
        
        // fixate is called once loading finishes, as the store method does after writing, so the
        // loaded entries are not reported as pending inserts.
        result.fixate();
        
        return result;
    }
    
    /**
     * Makes three passes in order (inserts, then updates, then deletes), each with its own
     * prepared statement closed in its finally block; every row operation must affect at least one
     * row or a PersistenceException is thrown.
     */
    protected void storeCustomPropertiesForStepConfig(
            StepConfig stepconfig) 
    throws PersistenceException {

        PersistentMap<String, String> customProperties = stepconfig.getCustomPropertiesMap();

        try {
            PreparedStatement stmt;

            // Insert added properties
            stmt = getConnection().prepareStatement(getStatement("INSERT_CUSTOM_PROPERTY"));
            try {
                for (MapEntry<String, String> entry : customProperties.getInsertedArray()) {
                    int col = 0;
                    stmt.setLong(++col, stepconfig.getId());
                    stmt.setString(++col, entry.getKey());
                    stmt.setString(++col, entry.getValue());

                    // An insert that affects no rows aborts the remaining passes; fixate is then
                    // never reached, so the map keeps its pending changes.
                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Insert a Custom Property");
                    }
                }
            }
            finally {
                stmt.close();
            }

            // Update changed properties
            stmt = getConnection().prepareStatement(getStatement("UPDATE_CUSTOM_PROPERTY"));
            try {
                for (MapEntry<String, String> entry : customProperties.getUpdatedArray()) {
                    int col = 0;
                    // Parameter order differs from insert: the value comes first, then the id and
                    // key that identify the row.
                    stmt.setString(++col, entry.getValue());
                    stmt.setLong(++col, stepconfig.getId());
                    stmt.setString(++col, entry.getKey());

                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Update a Custom Property");
                    }
                }
            }
            finally {
                stmt.close();
            }

            // Delete removed properties
            stmt = getConnection().prepareStatement(getStatement("DELETE_CUSTOM_PROPERTY"));
            try {
                // A delete that finds no row with this id and key is treated as a failure, not
                // silently ignored.
                for (MapEntry<String, String> entry : customProperties.getDeletedArray()) {
                    int col = 0;
                    stmt.setLong(++col, stepconfig.getId());
                    stmt.setString(++col, entry.getKey());

                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Delete a Custom Property");
                    }
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            // SQL failures are wrapped with the exception's toString as the message.
            throw new PersistenceException(e.toString(), e);
        }

        // fixate runs only after all three passes succeed, so the next store call sends only
        // changes made after this point.
        customProperties.fixate();
    }
}
