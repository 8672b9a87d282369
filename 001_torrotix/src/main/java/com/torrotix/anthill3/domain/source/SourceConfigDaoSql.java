/*
 * Stores and loads SourceConfig objects through SQL statements that getStatement looks up by name.
 * Insert and update bind positional parameters in a fixed order: ids, the concrete class name, the
 * XML-marshalled object, the repository, an optional work-dir script and the project. Restore
 * rebuilds one object per result-set row, choosing a marshaller by the stored class name and then
 * attaching its id, version and handles. The restoreAllFor methods reduce a project, repository,
 * plugin repository or work-dir script to its id and hand it to the inherited restoreAllForQuery.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * DaoSql implementation for SourceConfigs
 */
public class SourceConfigDaoSql
extends DaoSql<SourceConfig> {

    /**
     * Logger for this class
     */
    private static final Logger log = Logger.getLogger(SourceConfigDaoSql.class.getName());

    /** 
     * Symbolic name for the SQL-statement used to restore a list of SourceConfigs associated 
     * with a given project 
     */
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";

    /** 
     * Symbolic name for the SQL-statement used to restore a list of SourceConfigs associated 
     * with a given repository 
     */
    private static final String RESTORE_ALL_FOR_REPOSITORY = "RESTORE_ALL_FOR_REPOSITORY";
    
    /**
     * Symbolic name for the SQL-statement used to restore a list of SourceConfigs associated 
     * with a plugin repository.
     */
    private static final String RESTORE_ALL_FOR_PLUGIN_REPOSITORY = "RESTORE_ALL_FOR_PLUGIN_REPOSITORY";
    
    /**
     * Symbolic name for the SQL-statement used by restoreAllForWorkDirScript to restore the
     * SourceConfigs that reference a given work-dir script.
     */
    private static final String RESTORE_ALL_FOR_WORK_DIR_SCRIPT = "RESTORE_ALL_FOR_WORK_DIR_SCRIPT";
   
    @Override
    public void insert(SourceConfig sourceConfig) throws PersistenceException {
        long id = sourceConfig.getId();
        long ver = sourceConfig.getVer();
        PreparedStatement stmt = null;
        
        // This check runs before the try block, so anything it throws reaches the caller unwrapped
        // rather than as a PersistenceException.
        Authority.getInstance().assertPermission(sourceConfig.projectHandle, "write");
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Parameters are bound by advancing col, so their order must match the INSERT
            // statement: id, version, class name, XML data, repository, work-dir script, project,
            // seven in all.
            int col = 0;
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            col++;
            stmt.setString(col, sourceConfig.getClass().getName());
            col++;
            DaoSqlHelper.setXml(stmt, col, sourceConfig);
            col++;
            DaoSqlHelper.setLong(stmt, col, sourceConfig.getRepositoryHandle());
            // The work-dir script id is bound only when the config implements WithWorkDirScript,
            // its script is non-null and the script has an id; otherwise the column gets SQL NULL.
            // Both branches advance col once, so the project stays at the same position.
            if (sourceConfig instanceof WithWorkDirScript
            		&& ( ((WithWorkDirScript) sourceConfig ).getWorkDirScript() 
            				!= null)
            		&& ( ((WithWorkDirScript) sourceConfig).getWorkDirScript())
            				.getId()!= null) {
            	WithWorkDirScript withworkdir = (WithWorkDirScript)sourceConfig;
                col++;
                DaoSqlHelper.setLong(stmt, col, withworkdir.getWorkDirScript());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            Handle projectHandle = sourceConfig.projectHandle;
            col++;
            stmt.setLong(col, projectHandle.getId());


            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Catching Exception means runtime failures such as a null project handle are also
            // reported as PersistenceException.
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    @Override
    public void update(SourceConfig target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // Optimistic versioning: an object read at version 4 is written with version 5, while 4 is
        // bound as the expected old version.
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            // Parameter order here is new version, class name, XML data, repository, work-dir
            // script and project, followed by the id, old version and current user id, nine in
            // all.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            int col = 0;
            col++;
            stmt.setLong(col, newVer);
            col++;
            stmt.setString(col, target.getClass().getName());
            col++;
            DaoSqlHelper.setXml(stmt, col, target);
            col++;
            DaoSqlHelper.setLong(stmt, col, target.getRepositoryHandle());
            if (target instanceof WithWorkDirScript
            		&& ( ((WithWorkDirScript) target ).getWorkDirScript() 
            				!= null)
            		&& ( ((WithWorkDirScript) target).getWorkDirScript())
            				.getId()!= null) {
            	WithWorkDirScript withworkdir = (WithWorkDirScript)target;
            	col++;
            	DaoSqlHelper.setLong(stmt, col, withworkdir.getWorkDirScript());
            }
            else {
            	col++;
            	stmt.setNull(col, Types.NUMERIC);
            }
            Handle projectHandle = target.projectHandle;
            col++;
            stmt.setLong(col, projectHandle.getId());

            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);
            col++;
            stmt.setLong(col, user.getId());

            updateCount = stmt.executeUpdate();
            // No matching row, because the id, old version or user did not match, is treated as a
            // concurrent change. The in-memory version is raised only after a successful update,
            // so a failed update leaves the object's version unchanged.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            else {
                target.setVer(newVer);
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        catch (MarshallingException me) {
            throw new PersistenceException("Error updating object in database", me);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Override this so we can cast to an array of SourceConfig
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restoreAll()
     */
    @Override
    public SourceConfig[] restoreAll() throws PersistenceException {
        // The inherited result is turned into a SourceConfig[] so callers get the specific element
        // type.
        return cloneArrayAs(super.restoreAll(), SourceConfig[].class);
    }

    @Override
    public SourceConfig restore(ResultSet rs)
    throws PersistenceException {
        SourceConfig result = null;
    
        try {
            // The cursor advances by at most one row per call, so a caller reads many rows by
            // calling repeatedly; an exhausted result set yields null.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String className = rs.getString("CLASS");
                Handle repoHandle = DaoSqlHelper.readHandle(rs, Repository.class, "REPOSITORY_ID");
                Handle projectHandle = DaoSqlHelper.readHandle(rs, Project.class, "PROJECT_ID");
                Handle workDirScriptHandle = DaoSqlHelper.readHandle(rs, WorkDirScript.class, "WORK_DIR_SCRIPT_ID");
                Reader dr = rs.getCharacterStream("DATA");
                // The marshaller is chosen by the stored CLASS value, so the concrete subclass is
                // rebuilt. Id and version then come from their own columns rather than from the
                // XML.
                result = (SourceConfig) getMarshaller(className).loadFrom(dr);
                result.setId(id);
                result.setVer(ver);
                // The work-dir script handle is injected reflectively into the field named
                // workDirConfigHandle. This happens only when the column held a value and the
                // restored type implements WithWorkDirScript.
                if (workDirScriptHandle!=null
                		&& (result instanceof WithWorkDirScript)){
                	ClassMetaData cmd = 
                		ClassMetaData.get(result.getClass());
                	FieldMetaData fmd = cmd
                		.getFieldMetaData("workDirConfigHandle");
                	fmd.injectValue(result, workDirScriptHandle);
                }
                // Repository and project handles are set after unmarshalling, so the column values
                // replace whatever the XML produced.
                result.repositoryHandle = repoHandle;
                result.projectHandle = projectHandle;
            }
        }
        catch (Exception e) {
            // Any failure, including an unknown class name or bad XML, is wrapped as a
            // PersistenceException.
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }

    public SourceConfig[] restoreAllForProject(Project project) 
    throws PersistenceException {
        // Each overload taking a domain object converts it to a Handle and reuses the Handle
        // variant, which passes only the id on.
        return restoreAllForProject(Handle.valueOf(project));
    }
    
    public SourceConfig[] restoreAllForProject(Handle handle) 
    throws PersistenceException {
        return restoreAllFor(RESTORE_ALL_FOR_PROJECT, handle.getId());
    }

    public SourceConfig[] restoreAllForRepo(
        Repository repository) 
      throws PersistenceException {
        return restoreAllForRepo(Handle.valueOf(repository));
    }
    
    public SourceConfig[] restoreAllForRepo(Handle handle) 
    throws PersistenceException {
        return restoreAllFor(RESTORE_ALL_FOR_REPOSITORY, handle.getId());
    }
    
    public SourceConfig[] restoreAllForPluginRepo(Repository repository)
    throws PersistenceException {
        return restoreAllForPluginRepo(Handle.valueOf(repository));
    }
    
    public SourceConfig[] restoreAllForPluginRepo(Handle handle)
    throws PersistenceException {
        return restoreAllFor(RESTORE_ALL_FOR_PLUGIN_REPOSITORY, handle.getId());
    }
    
    public SourceConfig[] restoreAllForWorkDirScript(Handle handle)
    throws PersistenceException {
    	return restoreAllFor(RESTORE_ALL_FOR_WORK_DIR_SCRIPT, handle.getId());
    }

    /**
     * Passing SourceConfig[].class lets the inherited query helper build a correctly typed array.
     * The named statement is expected to take the id as its single parameter.
     */
    protected SourceConfig[] restoreAllFor(String sqlStatementName, long id)
    throws PersistenceException {
        return super.restoreAllForQuery(sqlStatementName, SourceConfig[].class, id);
    }
}
