/*
 * Persists the command traces of one step of a job trace through JDBC. The SQL text is looked up
 * by key from an injected SqlStatements, and connections come from an injected DataSource, so both
 * setters must run before any other method. storeCmdTraceList writes the pending changes of a
 * PersistentList in three passes (inserts, then updates, then deletes), keying each row by job
 * trace id, step id and list index. restoreAllCmdTracesForStepTrace reads the rows back, rebuilds
 * each CommandTrace and replaces the step's list. Agent and command handles are stored as XML in
 * CLOB columns, each written and read by its own marshaller.
 */
package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.SqlStatements;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.devilfish.common.HandleXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CommandTraceDaoSql {

    static final Logger log = Logger.getLogger(CommandTraceDaoSql.class);

    /**
     * These are keys, not SQL: each value is passed to getStatement, which fetches the real
     * statement text from the configured SqlStatements.
     */
    static final String INSERT_CMD_TRACE =
        "INSERT_CMD_TRACE";
    static final String UPDATE_CMD_TRACE =
        "UPDATE_CMD_TRACE";
    static final String RESTORE_ALL_CMD_TRACES_FOR_STEP_TRACE =
        "RESTORE_ALL_CMD_TRACES_FOR_STEP_TRACE";
    static final String DELETE_CMD_TRACE =
        "DELETE_CMD_TRACE";
    static final String DELETE_ALL_CMD_TRACES_FOR_JOB_TRACE =
        "DELETE_ALL_CMD_TRACES_FOR_JOB_TRACE";
    static final String DELETE_ALL_CMD_TRACES_FOR_STEP_TRACE =
        "DELETE_ALL_CMD_TRACES_FOR_STEP_TRACE";

    /**
     * Shared by all instances; it converts the devilfish command Handle, a different class from
     * the agent Handle, to and from XML.
     */
    private static HandleXMLMarshaller commandHandleMarshaller = HandleXMLMarshaller.getInstance();

    private SqlStatements statements = null;
    private DataSource dataSource = null;


    public void setSqlStatements(SqlStatements statements) {
        this.statements = statements;
    }


    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }


    /**
     * Writes only what changed in the list since it was loaded; rows are identified by jobTraceId,
     * stepId and each entry's index, so the SQL for all three statements must use that same key.
     */
    protected void storeCmdTraceList(long jobTraceId, int stepId, PersistentList<CommandTrace> cmdTraceList)
            throws PersistenceException {

        // Each ListEntry pairs a CommandTrace with its position in the list, and that index is the
        // row's third key column.
        ListEntry[] newArray = cmdTraceList.getInsertedArray();
        ListEntry[] updatedArray = cmdTraceList.getUpdatedArray();
        ListEntry[] deletedArray = cmdTraceList.getDeletedArray();

        CommandTrace cmdTrace = null;
        PreparedStatement stmt = null;
        try {
            // insert
            stmt = getConnection().prepareStatement(getStatement(INSERT_CMD_TRACE));
            // Insert binds the key first (job trace 1, step 2, index 3), then name 4, start 5, end
            // 6, status 7, agent XML 8, command XML 9; pre-increment ++col from 0 yields these
            // 1-based JDBC indexes.
            try {
                for (ListEntry element : newArray) {
                    int col = 0;
                    cmdTrace = (CommandTrace) element.getTarget();

                    stmt.setLong(++col, jobTraceId);
                    stmt.setInt(++col, stepId);
                    stmt.setInt(++col, element.getIndex());

                    String cmdName = cmdTrace.getName();
                    // Names longer than 255 characters are cut to fit, e.g. a 300-character name
                    // is stored as its first 255 characters.
                    if (cmdName.length() > 255) {
                        cmdName = cmdName.substring(0, 255);
                    }
                    stmt.setString(++col, cmdName);

                    // Null dates are written as typed SQL NULLs, so the bind count stays at nine
                    // whatever the trace holds.
                    if (cmdTrace.getStartDate() != null) {
                        stmt.setTimestamp(++col, new Timestamp(cmdTrace.getStartDate().getTime()));
                    }
                    else {
                        stmt.setNull(++col, Types.TIMESTAMP);
                    }

                    if (cmdTrace.getEndDate() != null) {
                        stmt.setTimestamp(++col, new Timestamp(cmdTrace.getEndDate().getTime()));
                    }
                    else {
                        stmt.setNull(++col, Types.TIMESTAMP);
                    }

                    if (cmdTrace.getStatus() != null) {
                        // The status is stored by name; restore maps the string back through
                        // JobStatusEnum.getEnum.
                        stmt.setString(++col, cmdTrace.getStatus().getName());
                    }
                    else {
                        stmt.setNull(++col, Types.VARCHAR);
                    }

                    // The stream length passed is the XML's character count, matching the
                    // StringReader it wraps.
                    if (cmdTrace.agentHandle != null) {
                        XMLMarshaller marshaller =
                                XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);

                        String xml =  marshaller.getString(cmdTrace.agentHandle);
                        stmt.setCharacterStream(++col, new StringReader(xml), xml.length());
                    }
                    else {
                        stmt.setNull(++col, Types.CLOB);
                    }

                    if (cmdTrace.commandHandle != null) {
                        String xml =  commandHandleMarshaller.getString(cmdTrace.commandHandle);
                        stmt.setCharacterStream(++col, new StringReader(xml), xml.length());
                    }
                    else {
                        stmt.setNull(++col, Types.CLOB);
                    }

                    stmt.executeUpdate();
                }
            }
            finally {
                // The insert statement is closed before the update statement is prepared into the
                // same variable.
                close(stmt);
            }

            // update
            stmt = getConnection().prepareStatement(getStatement(UPDATE_CMD_TRACE));
            // Update binds the changed fields first (name 1 through command XML 6) and the key
            // last (job trace 7, step 8, index 9), matching a WHERE clause on the key.
            try {
                for (ListEntry element : updatedArray) {
                    int col = 0;
                    cmdTrace = (CommandTrace) element.getTarget();

                    String cmdName = cmdTrace.getName();
                    if (cmdName.length() > 255) {
                        cmdName = cmdName.substring(0, 255);
                    }
                    stmt.setString(++col, cmdName);

                    if (cmdTrace.getStartDate() != null) {
                        stmt.setTimestamp(++col, new Timestamp(cmdTrace.getStartDate().getTime()));
                    }
                    else {
                        stmt.setNull(++col, Types.TIMESTAMP);
                    }

                    if (cmdTrace.getEndDate() != null) {
                        stmt.setTimestamp(++col, new Timestamp(cmdTrace.getEndDate().getTime()));
                    }
                    else {
                        stmt.setNull(++col, Types.TIMESTAMP);
                    }

                    if (cmdTrace.getStatus() != null) {
                        stmt.setString(++col, cmdTrace.getStatus().getName());
                    }
                    else {
                        stmt.setNull(++col, Types.VARCHAR);
                    }

                    if (cmdTrace.agentHandle != null) {
                        // Here the marshaller is looked up by the handle instance, while the
                        // insert pass looks it up by Handle.class.
                        XMLMarshaller marshaller =
                                XMLMarshallerFactory.getInstance().getXMLMarshaller(cmdTrace.agentHandle);

                        String xml =  marshaller.getString(cmdTrace.agentHandle);
                        stmt.setCharacterStream(++col, new StringReader(xml), xml.length());
                    }
                    else {
                        stmt.setNull(++col, Types.CLOB);
                    }

                    if (cmdTrace.commandHandle != null) {
                        String xml =  commandHandleMarshaller.getString(cmdTrace.commandHandle);
                        stmt.setCharacterStream(++col, new StringReader(xml), xml.length());
                    }
                    else {
                        stmt.setNull(++col, Types.CLOB);
                    }
                    stmt.setLong(++col, jobTraceId);
                    stmt.setInt(++col, stepId);
                    stmt.setInt(++col, element.getIndex());

                    stmt.executeUpdate();
                }
            }
            finally {
                close(stmt);
            }

            // delete
            stmt = getConnection().prepareStatement(getStatement(DELETE_CMD_TRACE));
            // Delete binds only the key; this statement has no inner finally and is closed by the
            // outer finally.
            for (ListEntry element : deletedArray) {
                int col = 0;
                cmdTrace = (CommandTrace) element.getTarget();

                stmt.setLong(++col, jobTraceId);
                stmt.setInt(++col, stepId);
                stmt.setInt(++col, element.getIndex());

                stmt.executeUpdate();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error storing object in database: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }


    /**
     * A null target does nothing; otherwise one statement removes every command trace row for the
     * target's id, and an SQLException is wrapped without being logged.
     */
    protected void deleteAllCmdTracesForJobTrace(JobTrace target) throws PersistenceException {
        if (target != null) {
            PreparedStatement stmt = null;
            try {
                stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_CMD_TRACES_FOR_JOB_TRACE));
                stmt.setLong(1, target.getId());
                stmt.executeUpdate();
            }
            catch (SQLException e) {
                throw new PersistenceException("Error deleting object", e);
            }
            finally {
                close(stmt);
            }
        }
    }


    /**
     * Both ids are bound as longs, at parameters 1 and 2.
     */
    protected void deleteAllCmdTracesForStepTrace(long jobTraceId, long stepTraceId)
            throws PersistenceException {

        log.trace("CommandTraceDaoSql.deleteAllCmdTracesForStepTrace(jobTraceId: "
                + jobTraceId + ", stepTraceId: " + stepTraceId + ")");

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_CMD_TRACES_FOR_STEP_TRACE));
            stmt.setLong(1, jobTraceId);
            stmt.setLong(2, stepTraceId);
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error deleting object: "
                    + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Reads in the command trace list, mapping it to the given step trace.
     *
     * @param step of the command traces.
     * @param jobTraceHandle for the job.
     * @throws PersistenceException if restore fails.
     */
    @SuppressWarnings("unchecked")
    protected void restoreAllCmdTracesForStepTrace(
        StepTrace step,
        Handle jobTraceHandle)
        throws PersistenceException {

        Reader inReader = null;
        Reader commandHandleReader = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Rows are gathered into a plain list and wrapped only after the loop, so
        // step.cmdTraceList is replaced only when every row reads successfully.
        List list = new ArrayList();
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_CMD_TRACES_FOR_STEP_TRACE));

            // Rows are selected by the job trace handle's id and the step's seq.
            stmt.setLong(1, jobTraceHandle.getId());
            stmt.setInt(2, step.getSeq());

            // The agent-handle marshaller is fetched once and reused for every row.
            XMLMarshaller handleMarshaller =
                XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);

            rs = stmt.executeQuery();
            while (rs.next()) {

                int col = 0;

                // Read order is id 1, name 2, start 3, end 4, status 5, agent XML 6, command XML
                // 7, so the query's column list must match it.
                int cmdId = rs.getInt(++col);
                String name = rs.getString(++col);
                // getTimestamp returns a Timestamp, a subclass of Date, so it is assigned
                // directly; a NULL column gives null.
                Date startDate = rs.getTimestamp(++col);
                Date endDate = rs.getTimestamp(++col);
                JobStatusEnum status = JobStatusEnum.getEnum(rs.getString(++col));
                inReader = rs.getCharacterStream(++col);
                Handle agentHandle = (Handle) handleMarshaller.loadFrom(inReader);
                commandHandleReader = rs.getCharacterStream(++col);
                com.torrotix.devilfish.common.Handle commandHandle = commandHandleMarshaller.loadFrom(commandHandleReader);

                // The constructor sets step, agent handle, name and id; the other four fields are
                // injected by field name through ClassMetaData, so renaming them in CommandTrace
                // breaks restore at runtime rather than at compile time.
                ClassMetaData md = ClassMetaData.get(CommandTrace.class);
                FieldMetaData fmd = null;

                CommandTrace result = new CommandTrace(step, agentHandle, name, cmdId);

                fmd = md.getFieldMetaData("startDate");
                fmd.injectValue(result, startDate);

                fmd = md.getFieldMetaData("endDate");
                fmd.injectValue(result, endDate);

                fmd = md.getFieldMetaData("status");
                fmd.injectValue(result, status);

                fmd = md.getFieldMetaData("commandHandle");
                fmd.injectValue(result, commandHandle);

                list.add(result);
            }
            // The step gets a fresh PersistentArrayList built from the loaded traces; an empty
            // result gives an empty list.
            step.cmdTraceList = new PersistentArrayList(list);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception sqle) {
            PersistenceException e = new PersistenceException("Error restoring object", sqle);
            log.error(e.getMessage(), sqle);
            throw e;
        }
        finally {
            // Closes the agent-handle reader that inReader still references; an IOException is
            // only logged, so it cannot replace the method's result or a pending exception.
            if (inReader != null) {
                try {
                    inReader.close();
                }
                catch (IOException e) {
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn(e.toString(), e);
                    }
                }
            }
            close(rs, stmt);
        }
    }


    /**
     * statements must have been set through setSqlStatements first.
     */
    protected String getStatement(String name) {
        return statements.getStatement(name);
    }


    /**
     * Asks the DataSource for a connection on every call, so each prepareStatement in this class
     * goes through this method separately.
     */
    protected Connection getConnection() throws SQLException {
        Connection result = dataSource.getConnection();
        return result;
    }


    /**
     * Each resource is closed in its own try, so a failure closing the result set still lets the
     * statement close; nulls are skipped and close errors are swallowed.
     */
    protected void close(ResultSet rs, PreparedStatement stmt) {
        if (rs != null) {
            try {
                rs.close();
            }
            catch (Exception e) {
                // ignore
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception e) {
                // ignore
            }
        }
    }


    /**
     * Delegates with a null result set, which the two-argument form skips.
     */
    protected void close(PreparedStatement stmt) {
        close(null, stmt);
    }
}
