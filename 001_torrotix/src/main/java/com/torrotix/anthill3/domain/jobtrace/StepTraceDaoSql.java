/*
 * Writes and reads the step traces of a job trace in SQL tables, along with each step's
 * name-to-property-value map, and passes each step's command traces to a nested
 * CommandTraceDaoSql. Storing walks a persistent list's inserted, updated and deleted entries and
 * runs the matching statement for each one; a step row is keyed by job trace id and list index,
 * and a property row also by its name. Restoring runs a query, builds StepTrace objects from the
 * rows and then loads their properties and commands. The nested dao gets the same statements and
 * data source through the overridden setters, so those setters must run before any store, restore
 * or delete call.
 */
package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.SqlStatements;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.util.IO;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;

import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class StepTraceDaoSql extends DaoSql {
    
    private static final Logger log = Logger.getLogger(StepTraceDaoSql.class);
    
    /**
     * These constants are keys that getStatement resolves through the configured SqlStatements,
     * not SQL text; the five without private are package-visible.
     */
    static final String INSERT_STEP_TRACE = "INSERT_STEP_TRACE";
    static final String RESTORE_ALL_STEP_TRACES_FOR_JOB_TRACE = "RESTORE_ALL_STEP_TRACES_FOR_JOB_TRACE";
    static final String UPDATE_STEP_TRACE = "UPDATE_STEP_TRACE";
    static final String DELETE_STEP_TRACE = "DELETE_STEP_TRACE";
    static final String DELETE_ALL_STEP_TRACES_FOR_JOB_TRACE = "DELETE_ALL_STEP_TRACES_FOR_JOB_TRACE";

    // properties
    private static final String RESTORE_ALL_PROPS_FOR_STEP_TRACE = "RESTORE_ALL_PROPS_FOR_STEP_TRACE";
    private static final String INSERT_STEP_TRACE_PROP = "INSERT_STEP_TRACE_PROP";
    private static final String UPDATE_STEP_TRACE_PROP = "UPDATE_STEP_TRACE_PROP";
    private static final String DELETE_STEP_TRACE_PROP = "DELETE_STEP_TRACE_PROP";
    private static final String DELETE_ALL_STEP_TRACE_PROPS_FOR_JOB_TRACE = "DELETE_ALL_STEP_TRACE_PROPS_FOR_JOB_TRACE";
    private static final String DELETE_ALL_STEP_TRACE_PROPS = "DELETE_ALL_STEP_TRACE_PROPS";
    
    // instance variables
    ////////////////////
    
    private CommandTraceDaoSql cmdDao = null;
    
    /**
     * Constructor
     */
    protected StepTraceDaoSql() {
        super();
        cmdDao = new CommandTraceDaoSql();
    }
    
    /* (non-Javadoc)
     * @see DaoSql#setSqlStatements(SqlStatements)
     */
    public void setSqlStatements(SqlStatements statements) {
        // The statement set is forwarded so both daos resolve keys against the same configuration.
        super.setSqlStatements(statements);
        
        cmdDao.setSqlStatements(statements);
    }
    
    public void setDataSource(DataSource dataSource) {
        // Forwarding the data source lets command trace writes made through cmdDao use the same
        // database as the step rows.
        super.setDataSource(dataSource);
        
        cmdDao.setDataSource(dataSource);
    }

    protected void storeStepTraceList(JobTrace jobTrace) throws PersistenceException {
        long jobTraceId = jobTrace.getId();
        PersistentList stepTraceList = jobTrace.stepList;
        log.trace("StepTraceDaoSql.storeStepTraceList(jobTraceId: " + jobTraceId +
                ", stepTraceList: List(" + stepTraceList.size() + "))");
        
        ListEntry [] elements;
        StepTrace stepTrace = null;
        PreparedStatement stmt = null;
        try {
            
            // insert new steps
            stmt = getConnection().prepareStatement(getStatement(INSERT_STEP_TRACE));
            
            elements = stepTraceList.getInsertedArray();
            for (ListEntry element : elements) {
                // INSERT binds seven parameters: job trace id, list index, name, start, end,
                // status name and the ignore flag, in that order.
                int col = 0;
                
                col++;
                stmt.setLong(col, jobTraceId);
                
                col++;
                stmt.setInt(col, element.getIndex());
                
                stepTrace = (StepTrace) element.getTarget();
                
                col++;
                stmt.setString(col, stepTrace.getName());
                
                // A missing start date is stored as a typed SQL NULL so the column count and order
                // stay the same for every row.
                if (stepTrace.getStartDate() != null) {
                    col++;
                    stmt.setTimestamp(col, new Timestamp(stepTrace.getStartDate().getTime()));
                }
                else {
                    col++;
                    stmt.setNull(col, Types.TIMESTAMP);
                }
                
                if (stepTrace.getEndDate() != null) {
                    col++;
                    stmt.setTimestamp(col, new Timestamp(stepTrace.getEndDate().getTime()));
                }
                else {
                    col++;
                    stmt.setNull(col, Types.TIMESTAMP);
                }
                
                col++;
                stmt.setString(col, stepTrace.getStatus().getName());
                col++;
                // The boolean is stored as 1 or 0; restore reads it back with getBoolean.
                stmt.setInt(col, (stepTrace.isIgnoreMyFailures() ? 1 : 0));
                
                stmt.executeUpdate();
                
                // commands
                PersistentList cmdTraceList = (PersistentList) stepTrace.cmdTraceList;
                // Command rows are keyed by the same job trace id and step index as the step row
                // just inserted.
                cmdDao.storeCmdTraceList(jobTraceId, element.getIndex(), cmdTraceList);

                storePropertyValues(stepTrace);
                // The command list is fixated only after both its commands and the step's
                // properties are stored.
                cmdTraceList.fixate();
            }
            
            // The insert statement is closed before the variable is reused for the update
            // statement; the finally block closes only the statement that was prepared last.
            close(stmt);
            
            
            // update the steps
            stmt = getConnection().prepareStatement(getStatement(UPDATE_STEP_TRACE));
            
            elements = stepTraceList.getUpdatedArray();
            for (ListEntry element : elements) {
                // UPDATE binds the five data values first and the key last, so job trace id and
                // index are parameters six and seven; for example, a step at index 3 binds 3 as
                // parameter seven.
                int col = 0;
                
                stepTrace = (StepTrace) element.getTarget();
                
                col++;
                stmt.setString(col, stepTrace.getName());
                if (stepTrace.getStartDate() != null) {
                    col++;
                    stmt.setTimestamp(col, new Timestamp(stepTrace.getStartDate().getTime()));
                }
                else {
                    col++;
                    stmt.setNull(col, Types.TIMESTAMP);
                }
                if (stepTrace.getEndDate() != null) {
                    col++;
                    stmt.setTimestamp(col, new Timestamp(stepTrace.getEndDate().getTime()));
                }
                else {
                    col++;
                    stmt.setNull(col, Types.TIMESTAMP);
                }
                col++;
                stmt.setString(col, stepTrace.getStatus().getName());
                col++;
                stmt.setInt(col, (stepTrace.isIgnoreMyFailures() ? 1 : 0));
                col++;
                stmt.setLong(col, jobTraceId);
                col++;
                stmt.setInt(col, element.getIndex());
                
                stmt.executeUpdate();
                
                // commands
                PersistentList cmdTraceList = (PersistentList) stepTrace.cmdTraceList;
                cmdDao.storeCmdTraceList(jobTraceId, element.getIndex(), cmdTraceList);

                storePropertyValues(stepTrace);
                cmdTraceList.fixate();
            }
            
            close(stmt);
            
            
            // delete the steps
            stmt = getConnection().prepareStatement(getStatement(DELETE_STEP_TRACE));
            
            elements = stepTraceList.getDeletedArray();
            // For each deleted step, its command rows and property rows are removed before the
            // step row itself, so rows that depend on the step go first.
            for (ListEntry element : elements) {
                
                // commands
                cmdDao.deleteAllCmdTracesForStepTrace(jobTraceId, element.getIndex());

                deleteAllProps((StepTrace) element.getTarget());

                int col = 0;
                
                // This assignment is not used by the delete; the statement is bound from the job
                // trace id and the entry's index.
                stepTrace = (StepTrace) element.getTarget();
                
                col++;
                stmt.setLong(col, jobTraceId);
                col++;
                stmt.setInt(col, element.getIndex());
                
                stmt.executeUpdate();
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged instead of being wrapped as persistence
            // errors.
            throw e;
        }
        catch (Exception e) {
            throwPersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
        
        // Reached only when no pass threw, so a failed store leaves the list unfixated.
        stepTraceList.fixate();
    }
    
    /**
     * delete associated jobStepTraces and their associated commands
     * 
     * @param target
     */
    protected void deleteAllStepTracesForJobTrace( JobTrace target ) throws PersistenceException {
        
        PreparedStatement stmt = null;
        
        if (target != null) {
            try {
            	// Commands are deleted through cmdDao first, then step properties by job trace id,
            	// and only then the step rows.
            	cmdDao.deleteAllCmdTracesForJobTrace(target);
                deleteStepTracePropertiesForJobTrace(target.getId());
                
                stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_STEP_TRACES_FOR_JOB_TRACE));
                stmt.setLong(1, target.getId());
                stmt.executeUpdate();
            }
            catch (Exception e) {
                throwPersistenceException("Error removing JobStepTraces for a JobTrace", e);
            }
            finally {
                if (stmt != null) {
                    // Closing errors are swallowed so they cannot hide an exception raised in the
                    // try block.
                    try { stmt.close(); } catch (Exception ignore) {}
                }
            }   
        }
    }

    /**
     * Each row returned for the job trace becomes one StepTrace, with its properties and command
     * traces loaded before it is added. The list keeps the order in which the query returns rows.
     * No rows gives an empty list; on failure the helper throws, so null is never returned
     * normally.
     */
    protected PersistentArrayList<StepTrace> restoreAllStepTracesForJobTrace(Handle jobTraceHandle) throws PersistenceException {
        
        PersistentArrayList result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List list = new ArrayList();
        try {
            
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_STEP_TRACES_FOR_JOB_TRACE));
    
            int col = 0;
            col++;
            stmt.setLong(col, jobTraceHandle.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                // Columns are read by position: job trace id, step index, name, start, end, status
                // and ignore flag. The query must select them in this order.
                col = 0;
                
                col++;
                // The job trace id column is read to advance the position, but the value is not
                // used afterward.
                long jobTraceId = rs.getLong(col);
                
                col++;
                int stepId = rs.getInt(col);
                    
                col++;
                String name = rs.getString(col);
                
                col++;
                Date startDate = rs.getTimestamp(col);
                col++;
                Date endDate = rs.getTimestamp(col);
                col++;
                // The stored status name, as written by getStatus().getName(), is turned back into
                // an enum through JobStatusEnum.getEnum.
                JobStatusEnum status = JobStatusEnum.getEnum(rs.getString(col));
                col++;
                boolean ignoreMyFailures = rs.getBoolean(col);
                
                // The step index from column two becomes the step's sequence number, which
                // restoreProps uses as part of the property key.
                StepTrace stepTrace = new StepTrace(null, name, stepId);
                stepTrace.startDate = startDate;
                stepTrace.endDate = endDate;
                stepTrace.status = status;
                stepTrace.ignoreMyFailures = ignoreMyFailures;

                // Properties are loaded per step with their own query while the step result set is
                // still open.
                stepTrace.name2propertyValue = restoreProps(jobTraceHandle, stepTrace);
                
                // command trace list
                cmdDao.restoreAllCmdTracesForStepTrace(stepTrace, jobTraceHandle);
                
                list.add(stepTrace);
            }
            
            
            result = new PersistentArrayList<StepTrace>(list);
        }
        catch (Exception e) {
            throwPersistenceException("Error restoring steps for a job!", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }

    /**
     * Deletes every step property row of one job trace with one statement. Only SQLException is
     * wrapped here; other exceptions propagate as they are.
     */
    protected void deleteStepTracePropertiesForJobTrace(long jobTraceId) throws PersistenceException {
        PreparedStatement stmt;
        try {
            String sql = getStatement(DELETE_ALL_STEP_TRACE_PROPS_FOR_JOB_TRACE);
            stmt = getConnection().prepareStatement(sql);
            try {
                int col = 0;
                
                col++;
                stmt.setLong(col, jobTraceId);
    
                stmt.executeUpdate();
            }
            finally {
                // The inner finally closes the statement even when executeUpdate fails, before the
                // outer catch wraps the error.
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(e);
        }
        
    }
    
    /**
     * store all properties in this object
     * 
     * @throws PersistenceException 
     */
    private void storePropertyValues(StepTrace stepTrace) throws PersistenceException {
        // Writes the step's property map in three passes (insert, update, delete), each with its
        // own statement closed in its own finally. The map is fixated only if no pass throws.
        PersistentMap propMap = stepTrace.name2propertyValue;

        // Property rows are keyed by the owning job trace id, the step sequence and the property
        // name, so the step must still be attached to its job trace.
        long jobTraceId = stepTrace.getJobTrace().getId();
        int stepSeq = stepTrace.getSeq();

        PreparedStatement stmt = null;
        try {
            // INSERT
            stmt = getConnection().prepareStatement(getStatement(INSERT_STEP_TRACE_PROP));
            
            try {
                MapEntry [] entries = propMap.getInsertedArray();
                for (MapEntry entry : entries) {
                    PropertyValue propertyValue = (PropertyValue) entry.getValue();
                    
                    int col = 0;
                    
                    col++;
                    stmt.setLong(col, jobTraceId);
                    col++;
                    stmt.setLong(col, stepSeq);
                    col++;
                    stmt.setString(col, (String) entry.getKey());
                    
                    String value = ((PropertyValue) entry.getValue()).getStoredValue();
                    col++;
                    // The stored form of the value is sent as a character stream whose length is
                    // the string length.
                    stmt.setCharacterStream(col, new StringReader(value), value.length());
                    col++;
                    // INSERT binds five parameters: job trace id, step sequence, name, value and
                    // secure flag.
                    stmt.setInt(col, (propertyValue.isSecure() ? 1 : 0));
                    stmt.executeUpdate();
                }
            }
            finally {
                close(stmt);
            }
            
            // UPDATE
            stmt = getConnection().prepareStatement(getStatement(UPDATE_STEP_TRACE_PROP));
            
            try {
                MapEntry [] entries = propMap.getUpdatedArray();
                for (MapEntry entry : entries) {
                    PropertyValue propertyValue = (PropertyValue) entry.getValue();
                    
                    int col = 0;
                    
                    // UPDATE binds value and secure flag first and the three key columns last; for
                    // example, a property named x on step 2 binds 2 as parameter four and x as
                    // parameter five.
                    String value = ((PropertyValue) entry.getValue()).getStoredValue();
                    col++;
                    stmt.setCharacterStream(col, new StringReader(value), value.length());
                    col++;
                    stmt.setInt(col, (propertyValue.isSecure() ? 1 : 0));
                    col++;
                    stmt.setLong(col, jobTraceId);
                    col++;
                    stmt.setLong(col, stepSeq);
                    col++;
                    stmt.setString(col, (String) entry.getKey());
                    
                    stmt.executeUpdate();
                }
            }
            finally {
                close(stmt);
            }
            
            // DELETE
            stmt = getConnection().prepareStatement(getStatement(DELETE_STEP_TRACE_PROP));
            
            try {
                MapEntry [] entries = propMap.getDeletedArray();
                for (MapEntry entry : entries) {
                    // Deleted entries bind only the three key columns; the old value is not
                    // needed.
                    int col = 0;
                    
                    col++;
                    stmt.setLong(col, jobTraceId);
                    col++;
                    stmt.setLong(col, stepSeq);
                    col++;
                    stmt.setString(col, (String) entry.getKey());
                    
                    stmt.executeUpdate();
                }
            }
            finally {
                close(stmt);
            }
            
        }
        catch (Exception e) {
            throwPersistenceException("Error storing Object", e);
        }
        
        propMap.fixate();
    }
    
    /**
     * Loads the properties of one step as a new persistent map. Columns are read by name (NAME,
     * VALUE, SECURE), not by position, so their order in the query does not matter. No rows gives
     * an empty map.
     */
    private PersistentHashMap<String,PropertyValue> restoreProps(Handle jobTraceHandle, StepTrace stepTrace) throws PersistenceException {
        long jobTraceId = jobTraceHandle.getId();
        int stepSeq = stepTrace.getSeq();
        
        Map result = new HashMap();
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PROPS_FOR_STEP_TRACE));
                
            try {
                stmt.setLong(1, jobTraceId);
                stmt.setInt(2, stepSeq);
                ResultSet rs = stmt.executeQuery();
                    
                try {
                    while (rs.next()) {
                        String name = rs.getString("NAME");
                        // Any non-zero SECURE value counts as secure.
                        boolean secure = (rs.getInt("SECURE") != 0);
                        
                        Reader valueReader = rs.getCharacterStream("VALUE");
                        // A null VALUE column is restored as an empty string.
                        String value = (valueReader == null) ? "" : IO.readText(valueReader);
                        
                        result.put(name, new PropertyValue(value, true, secure));
                    }
                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(stmt);
            }
        }
        catch (Exception e) {
            throwPersistenceException("Error restoring Object", e);
        }
        
        // The map is built from all rows read; a duplicate NAME keeps the last row returned.
        return new PersistentHashMap(result);
    }

    /**
     * delete all properties from this object
     * 
     * @throws PersistenceException 
     */
    private void deleteAllProps(StepTrace stepTrace) throws PersistenceException {

        long jobTraceId = stepTrace.getJobTrace().getId();
        int stepSeq = stepTrace.getSeq();
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_STEP_TRACE_PROPS));
                
            try {
                stmt.setLong(1, jobTraceId);
                stmt.setInt(2, stepSeq);
            
                stmt.executeUpdate();
            }
            finally {
                close(stmt);
            }
        }
        catch (Exception e) {
            throwPersistenceException("Error deleting Object", e);
        }
    }

    /**
     * Always throws. Runtime exceptions and PersistenceExceptions are rethrown as they are, so
     * errors from nested calls are not wrapped twice; any other exception is wrapped with the
     * given message.
     */
    private void throwPersistenceException(String message, Exception e) throws PersistenceException {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        else if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }
        else {
            throw new PersistenceException(message, e);
        }
    }
}
