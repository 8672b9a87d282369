/*
 * Persists job traces over JDBC, including their step traces and name/value properties. Restoring
 * a row reads the shared columns, picks the concrete trace type from the stored class name, and
 * hands the same row to the DAO registered for that type to fill in its own fields. Step traces go
 * through an owned StepTraceDaoSql, which is given the same SQL statements and data source
 * whenever this DAO is configured. Properties are written in three passes over the map's inserted,
 * updated and deleted entries, and the map is then fixated.
 */
package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.SqlStatements;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.commons.util.IO;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Raw List, PersistentArrayList and Class types are used below, as is the cast to JT in restore;
 * the annotation silences the resulting unchecked warnings.
 */
@SuppressWarnings("unchecked")
public class JobTraceDaoSql<JT extends JobTrace> extends DaoSql<JT> {
    //////////////////////////////////////////////////////////////////////////////
    // SQL constants
    //////////////////////////////////////////////////////////////////////////////

    protected static final String RESTORE_ALL_JOB_TRACES_FOR_BUILD_LIFE = "RESTORE_ALL_JOB_TRACES_FOR_BUILD_LIFE";
    /**
     * These constants are keys passed to getStatement, not SQL text; the actual SQL comes from the
     * SqlStatements set on this DAO.
     */
    protected static final String RESTORE_ALL_JOB_TRACES_FOR_PROJECT = "RESTORE_ALL_JOB_TRACES_FOR_PROJECT";
    protected static final String RESTORE_JOB_TRACE_FOR_REQUESTER = "RESTORE_JOB_TRACE_FOR_REQUESTER";

    /**
     * Statement keys for the property table, used by storeJobTracePropMap and
     * restoreAllJobTraceProps.
     */
    protected static final String INSERT_PROP = "INSERT_PROP";
    protected static final String RESTORE_ALL_PROPS_FOR_JOB_TRACE = "RESTORE_ALL_PROPS_FOR_JOB_TRACE";
    protected static final String UPDATE_PROP = "UPDATE_PROP";
    protected static final String DELETE_PROP = "DELETE_PROP";

    
    ////////////////////////////////////////////////////////////////
    // instance data
    ////////////////////////////////////////////////////////////////

    private StepTraceDaoSql stepDao = null;
    
    ////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////
    
    
    /**
     * Constructor.
     */
    public JobTraceDaoSql() {
        // The step DAO is created here so the setters below always have an instance to forward
        // configuration to.
        stepDao = new StepTraceDaoSql();
    }

    
    ////////////////////////////////////////////////////////////////
    // accessors/modifiers
    ////////////////////////////////////////////////////////////////
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#setSqlStatements(com.torrotix.anthill3.domain.persistent.SqlStatements)
     */
    @Override
    public void setSqlStatements(SqlStatements theStatements) {
        // The base setter runs first, then the step DAO gets the same statements, so step and
        // trace SQL share one source.
        super.setSqlStatements(theStatements);
        stepDao.setSqlStatements(theStatements);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#setDataSource(javax.sql.DataSource)
     */
    @Override
    public void setDataSource(DataSource dataSource) {
        super.setDataSource(dataSource);
        // The step DAO shares the data source, so step traces are read and written through the
        // same database as the traces.
        stepDao.setDataSource(dataSource);
    }

    ////////////////////////////////////////////////////////////////
    // utility methods
    ////////////////////////////////////////////////////////////////
    
    /**
     * @param jobTrace
     */
    protected void storeJobTraceStepTraceList(JobTrace jobTrace) throws PersistenceException {
        // No step rows are written when the list is null.
        if (jobTrace.stepList != null) {
            stepDao.storeStepTraceList(jobTrace);
        }
    }


    /**
     * Restore an object from the current result set using an open connection.  
     * CAUTION: The caller is responsible for closing the provided resources.
     * 
     * This method should only be called if an instance of JT is to be restored.
     * 
     * @param rs - result set to restore from.
     *
     * @return The restored object
     * 
     * @throws PersistenceException
     */
    @Override
    public JT restore(ResultSet rs) throws PersistenceException {
        JobTrace result = null;
        // restore common attributes and return a work-in progress object for subclasses
        // to populate their own attributes.
        try {
            // Each call advances the cursor by exactly one row and returns null once rows run out;
            // restoreAll relies on that null to stop.
            if (rs.next()) {
                long id = rs.getLong( "ID" );
                int ver = rs.getInt( "VER" );
                String className = rs.getString( "CLASS" );
                String name = rs.getString( "JOB_NAME" );
                int priority = rs.getInt( "PRIORITY" );

                // The concrete type is chosen by comparing the stored class name against the three
                // known trace classes.
                if (className.equals(BuildLifeJobTrace.class.getName())) {
                    result = new BuildLifeJobTrace(false);
                }
                else if (className.equals(VanillaJobTrace.class.getName())) {
                    result = new VanillaJobTrace(false);
                }
                else if (className.equals(OperationsJobTrace.class.getName())) {
                    result = new OperationsJobTrace(false);
                }
                else {
                    // An unrecognised class name ends up wrapped in a PersistenceException by the
                    // catch below.
                    throw new IllegalStateException("Unknown JobTrace subclass");
                }
                
                result.setId( Long.valueOf( id ) );
                result.setVer( ver );
                result.name = name;
                result.priority = WorkflowPriorityEnum.getEnum(priority);

                // The subtype DAO is looked up by class and reads its extra columns from the
                // current row, since the cursor is not moved again; the base
                // injectStateFromResultSet here does nothing.
                Class clazz = Class.forName(className);
                JobTraceDaoSql dao = (JobTraceDaoSql) Dao.getDao(clazz);
                dao.injectStateFromResultSet(rs, result);
            }
        }
        catch (Exception e) {
            // Every failure, including ClassNotFoundException and SQLException, is reported as a
            // PersistenceException.
            throw new PersistenceException("Error restoring object from database", e);
        }

        // Returns null when the result set had no further row.
        return (JT) result;
    }

    /**
     * inject state from result set 
     *
     * @param rs
     * @param jt 
     */
    protected void injectStateFromResultSet(ResultSet rs, JobTrace jt)
            throws SQLException, ClassNotFoundException {
    }

    /**
     * @param theStart
     * @param theCount
     * @return array of persistent objects.
     * @throws PersistenceException
     */
    public JobTrace[] restoreAll(final int theStart, final int theCount) throws PersistenceException {
        JobTrace[] result = null;
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = getStatement("RESTORE_ALL");
            // A scrollable cursor is needed so absolute() can jump to the start position.
            stmt = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery();

            // Rows are 1-based, so absolute(theStart) leaves the cursor on row theStart and the
            // next restore reads row theStart + 1; with theStart 10 and theCount 5, rows 11 to 15
            // are returned. A start of 0 uses beforeFirst so the first row is read.
            if (theStart == 0) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(theStart);
            }
            int counter = 0;
            JobTrace target = null;
            // The loop ends after theCount rows or when restore finds no more rows; because
            // restore is overridable, a subclass's restore is used here.
            while (counter < theCount && (target = restore(rs)) != null) {
                resultList.add(target);
                counter++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            // Resources are closed whether restoring succeeded or failed.
            close(rs, stmt);
        }
        result = new JobTrace[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    public PersistentArrayList<StepTrace> restoreAllStepTracesForJobTrace(Handle jobTraceHandle) 
    throws PersistenceException {
        // Step traces are restored entirely by the step DAO.
        PersistentArrayList result = stepDao.restoreAllStepTracesForJobTrace(jobTraceHandle);
        return result;
    }
    
    /**
     * Delete an object in the DB.
     * 
     * @param target  The object to delete in the DB.
     * @throws PersistenceException
     */
    @Override
    public void delete(JT target) throws PersistenceException {
        try {
            // The write permission check is skipped for traces with no project.
            if (target.getProject() != null) {
                Authority.getInstance().assertPermission(target.getProject(), "write");
            }
            
            super.delete(target);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error removing JobTrace object in database", e);            
        }
    }
    
    
    /**
     * Store the property map of the given job trace.
     * 
     * @param jobTrace
     * @throws PersistenceException
     */
    protected void storeJobTracePropMap(JobTrace jobTrace) throws PersistenceException {
        // Nothing is written when the trace has no property map.
        if (jobTrace.name2property != null) {
            storeJobTracePropMap(jobTrace.getId().longValue(), jobTrace.name2property);
            // The map is fixated only after all three passes finished without throwing; on failure
            // it is left as it was.
            jobTrace.name2property.fixate();
        }
        
    }
    
    protected void storeJobTracePropMap(long jobTraceId, PersistentMap<String,String> propMap)
    throws PersistenceException {
        // The three change sets are taken once up front, and each is written with its own prepared
        // statement.
        MapEntry[] newEntries = propMap.getInsertedArray();
        MapEntry[] updatedEntries = propMap.getUpdatedArray();
        MapEntry[] deletedEntries = propMap.getDeletedArray();

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_PROP));
            for (MapEntry newEntry : newEntries) {            
                // Insert parameters are the trace id, then the key, then the value; the helper
                // receives the next free index (3) and its returned index becomes col.
                int col = 0;
                col++;
                stmt.setLong(col, jobTraceId);
                col++;
                stmt.setString(col, (String) newEntry.getKey());
                col++;
                col = DaoSql.DaoSqlHelper.setShortAndLongValues(stmt,col,(String) newEntry.getValue());
                
                stmt.executeUpdate();
            }
            // Setting stmt to null after closing keeps the finally block from closing the same
            // statement again if the next prepareStatement throws.
            close(stmt);
            stmt = null;
            
            stmt = getConnection().prepareStatement(getStatement(UPDATE_PROP));
            // Update parameters start with the value, and the trace id and key follow the index
            // the helper returns, so the WHERE parameters come after the value columns.
            for (MapEntry updatedEntry : updatedEntries) {            
                int col = 0;
                col++;
                col = DaoSql.DaoSqlHelper.setShortAndLongValues(stmt,col,(String) updatedEntry.getValue());
                col++;
                stmt.setLong(col, jobTraceId);
                col++;
                stmt.setString(col, (String) updatedEntry.getKey());
                
                stmt.executeUpdate();
            }
            close(stmt);
            stmt = null;
            
            stmt = getConnection().prepareStatement(getStatement(DELETE_PROP));
            // The last statement is closed by the finally block rather than here.
            for (MapEntry deletedEntry : deletedEntries) {
                int col = 0;            
                col++;
                stmt.setLong(col, jobTraceId);
                col++;
                stmt.setString(col, (String) deletedEntry.getKey());
                
                stmt.executeUpdate();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @param jobTraceHandle
     * @return the properties of the job trace, or null if the handle is null
     */    
    public PersistentHashMap<String,String> restoreAllJobTraceProps(Handle jobTraceHandle)
    throws PersistenceException {
        PersistentHashMap result = null;
        
        // A null handle returns null without touching the database.
        if (jobTraceHandle != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
                    
            try {
                stmt = getConnection().prepareStatement( getStatement(RESTORE_ALL_PROPS_FOR_JOB_TRACE));
                // The single statement parameter is the trace id taken from the handle.
                stmt.setLong(1, jobTraceHandle.getId());
                
                Map<String,String> name2value = new HashMap<String,String>();
                String name = null;
                String value = null;
                
                rs = stmt.executeQuery();
                while (rs.next()) {
                    // Column 2 holds the name and column 3 the value; when column 3 is null, the
                    // value is read as text from the character stream in column 4.
                    name = rs.getString(2);
                    value = rs.getString(3);
                    if (value == null) {
                        value = IO.readText(rs.getCharacterStream(4));
                    }
                    // If two rows share a name, the later row's value replaces the earlier one.
                    name2value.put(name, value);
                }
                
                // A trace with no property rows gets an empty map, not null.
                result = new PersistentHashMap<String, String>(name2value);
            }
            catch(Exception e) {
                throw new PersistenceException("Error restoring object",e);
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }
}
