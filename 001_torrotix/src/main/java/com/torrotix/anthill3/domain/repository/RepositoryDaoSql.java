package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.WithPlugin;
import com.torrotix.anthill3.domain.repository.plugin.PluginRepository;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.sourceviewer.ScriptedSourceViewer;
import com.torrotix.persistence.ClassMetaData;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class RepositoryDaoSql extends DaoSql<Repository> {
    /**
     * Keys passed to getStatement or the query helpers to look up the SQL text.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_ALL_FOR_PLUGIN = "RESTORE_ALL_FOR_PLUGIN";
    private static final String GET_ACTIVE_PROJECT_NAMES_FOR_REPOSITORY = "GET_ACTIVE_PROJECT_NAMES_FOR_REPOSITORY";
    private static final String GET_PLUGIN_REPO_PROP_VAL_GROUP_ID = "GET_PLUGIN_REPO_PROP_VAL_GROUP_ID";
    private static final String GET_PROJECT_AND_REPO_PROP_VAL_GROUP_ID_FOR_PLUGIN_REPOS = "GET_PROJECT_AND_REPO_PROP_VAL_GROUP_ID_FOR_PLUGIN_REPOS";
    
    /**
     * Store an object into the database.
     * 
     * @param target the object to store
     * @throws PersistenceException
     */
    public void insert(Repository target) throws PersistenceException {
        // Unboxing throws NullPointerException if the id or version is still null, so both must be
        // set before insert.
        long id = (long) target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;

        int col = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // The parameter order must match the INSERT statement: id, version, name, class,
            // plugin id, source viewer id, XML data.
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            stmt.setString(++col, target.getName());
            
            // The concrete class name is stored so restore can pick the matching marshaller for
            // the DATA column.
            stmt.setString(++col, target.getClass().getName());
            // pluginHandle stays null for repositories that are not WithPlugin.
            Handle pluginHandle = null;
            if (target instanceof WithPlugin) {
            	pluginHandle = ((WithPlugin) target).getPluginHandle();
            }
            DaoSqlHelper.setLong(stmt, ++col, pluginHandle);
            DaoSqlHelper.setLong(stmt, ++col, target.sourceViewerHandle);
            DaoSqlHelper.setXml(stmt, ++col, target);
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throwPersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Update an object in the database.
     * 
     * @param target the object to update
     * @throws PersistenceException
     */
    public void update(Repository target) throws PersistenceException {
        long id = (long) target.getId();
        long oldVer = target.getVer();
        long newVer = oldVer + 1;

        PreparedStatement stmt = null;

        int updateCount = 0;
        int col = 0;

        try {

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // The parameter order must match the UPDATE statement: new version, name, plugin id,
            // source viewer id and XML data first, then the WHERE values.
            stmt.setLong(++col, newVer);
            stmt.setString(++col, target.getName());
            
            Handle moduleHandle = null;
            if (target instanceof WithPlugin) {
            	moduleHandle = ((WithPlugin) target).getPluginHandle();
            }
            DaoSqlHelper.setLong(stmt, ++col, moduleHandle);
            DaoSqlHelper.setLong(stmt, ++col, target.sourceViewerHandle);

            DaoSqlHelper.setXml(stmt, ++col, target);
            
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            // The WHERE clause needs the id, the old version and user's id to all match. A zero
            // row count therefore means another writer changed the row first, or the condition
            // failed.
            stmt.setLong(++col, user.getId());

            updateCount = stmt.executeUpdate();
            if (updateCount == 0) {
                // This is thrown inside the try, so it goes through throwPersistenceException. A
                // runtime or persistence exception is rethrown unchanged; anything else is
                // wrapped.
                throw new ConcurrentModificationException();
            }
            // The in-memory version is raised only after the row was updated. A failed update
            // leaves the object at its old version.
            target.setVer(newVer);
        }
        catch (Exception e) {
            throwPersistenceException("Error updating Repository in database", e);
        }
        finally {
            close(stmt);
        }
    }

    public Repository restore(ResultSet rs) throws PersistenceException {
        Repository result = null;
        
        try { 
            // Only the first row is read; with no rows the result is null.
            if (rs.next()) {
            	Long id = rs.getLong("ID");
            	long ver = rs.getLong("VERSION");
            	String name = rs.getString("NAME");
            	String className = rs.getString("CLASS");
            	Long pluginId = DaoSqlHelper.readLong(rs, "PLUGIN_ID");
            	
                Reader dr = rs.getCharacterStream("DATA");
                result = (Repository) getMarshaller(className).loadFrom(dr);
                result.setId(id);
                result.setVer(ver);
                
                ClassMetaData md = ClassMetaData.get(result.getClass());
                // Name, plugin id and source viewer id live in their own columns, so they are
                // injected after unmarshalling the XML. This overrides whatever the DATA column held
                // for these fields.
                md.injectFieldValue(result, "name", name);
                result.sourceViewerHandle = DaoSqlHelper.readHandle(rs, ScriptedSourceViewer.class, "SOURCE_VIEWER_ID");
                
                // A null PLUGIN_ID leaves pluginHandle as unmarshalled.
                if (WithPlugin.class.isInstance(result) 
                		&& pluginId != null) {
					md.injectFieldValue(result, "pluginHandle", new Handle(Plugin.class, pluginId));
				}
            }
        }
        catch (SQLException e) {
            throwPersistenceException("Error restoring Repository from database", e);
        }
        catch (MarshallingException e) {
        	throwPersistenceException("Error restoring Repository from database", e);
        }

        return result;
    }

    /**
     * Restore a single Repository for the given name.
     * 
     * @param name the name to search for.
     * @return the restored object.
     * @throws PersistenceException
     */
    public Repository restoreForName(String name) throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_NAME, name);
    }

    /**
     * Restore all Repository objects.
     * 
     * @return an array of the objects
     * @throws PersistenceException
     */
    public Repository[] restoreAll() throws PersistenceException {
        return cloneArrayAs(super.restoreAll(),
            Repository[].class);
    }

    /**
     * Delete a Repository.
     */
    @Override
    public void delete(Repository target) throws PersistenceException {
        try {
            // Write permission is checked before any row is removed. A refusal becomes a
            // PersistenceException, and nothing is deleted.
            Authority.getInstance().assertPermission(target, 
                    "write");
        }
        catch (AuthorizationRuntimeException are) {
            throw new PersistenceException(
                "Could not delete the Repository. " + are.getMessage(), are);
        }
        
        super.delete(target);
        
        // Delete corresponding RepositoryResource object.
        Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);
        if (resource != null) {
	        ResourceDaoSql rds = (ResourceDaoSql)Dao.getDao(resource);
	        rds.delete(resource);
        }
    }

    /**
     * Return an array containing the PluginRepositories that have the same 
     * pluginHandle as specified.
     * 
     * @param handle the plugin handle to search for.
     * @return an array of PluginRepository objects that have the same 
     * 			pluginHandle as specified
     * @throws PersistenceException
     */
    public PluginRepository[] restoreAllForPlugin(Handle handle) 
    		throws PersistenceException {
        // Results come back typed as PluginRepository[], so every matching row must restore to a
        // PluginRepository.
        return super.restoreAllForQuery(
        		RESTORE_ALL_FOR_PLUGIN, 
        		PluginRepository[].class, 
        		handle);
    }
    
    /**
     * Retrieve a named handle for a Repository with a given Id.
     * 
     * @param id
     * @return a named handle for the Repository
     * @throws PersistenceException if an error occurs.
     */
    public NamedHandle restoreNamedHandle(Long id) throws PersistenceException {
        return super.restoreNamedHandle(Repository.class, id);
    }
    
    /**
     * Retrieve the names of active projects for the Repository that matches the specified handle.
     * @param repo The handle that specifies the Repository for which to retrieve the names of projects using it.
     * @return The names of active projects using this Repository.
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForRepository(Handle repo) throws PersistenceException {
    	ArrayList<String> result = new ArrayList<String>();
    	try {
    		// Plug-in repositories are matched to projects through the value group id
    		// of the repository's properties.
    		if (PluginRepository.class.isAssignableFrom(repo.getTargetClass())) {
    			String propValGroupId = getRepoPropValGroupId(repo);
    			// A null group id means the repository row was not found; the result is then an
    			// empty array.
    			if (propValGroupId != null) {
    				String statement = getStatement(GET_PROJECT_AND_REPO_PROP_VAL_GROUP_ID_FOR_PLUGIN_REPOS);
    			        
    			    PreparedStatement stmt = getConnection().prepareStatement(statement);
    			    try {
    					ResultSet rs = stmt.executeQuery();
    					try {
    						while (rs.next()) {
    							String name = rs.getString("PROJECT_NAME");
    							// Blank ids become null and so never match. A repository whose
    							// group id is blank, returned as an empty string, matches no
    							// project.
    							String id = StringUtils.trimToNull(rs.getString("PROP_VAL_GRP_ID"));
    							if (propValGroupId.equals(id)) {
    								result.add(name);
    							}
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
    		}
    		else { // Not a Plug-in Repository
    			String statement = getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_REPOSITORY);
    			PreparedStatement stmt = getConnection().prepareStatement(statement);
			    try {
				    // The handle supplies the single query parameter.
				    setParameters(stmt, repo);
				    ResultSet rs = stmt.executeQuery();        
				    try {
				      while (rs.next()) {
				    	  result.add(rs.getString("PROJECT_NAME"));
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
	    }
	    catch (SQLException e) {
	        throwPersistenceException(
	            "Error restoring Project names from database", e);
	    }
    	
    	// Always returns an array, empty when nothing matched.
    	return result.toArray(new String[0]);
    }
    
    /**
     * Ensure that the Repository throws a PersistenceException for
     * non-runtime exceptions.
     * 
     * @param message message for exception
     * @param e the nested exception
     * @throws PersistenceException the returned exception
     */
    protected void throwPersistenceException(String message, Exception e)
        throws PersistenceException {
        // Runtime exceptions are rethrown unwrapped, and existing PersistenceExceptions are not
        // wrapped twice.
        if (e instanceof java.lang.RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }
        throw new PersistenceException(message, e);
    }
    
    /**
     * Return the value group Id for the properties for the specified 
     * Repository. Returns {@code null} if the repository is not found.
     * 
     * @param repo the repository to search for.
     * @return PROP_VAL_GROUP Id of the properties associated with the 
     * Repository
     * 
     * @throws SQLException
     */
    private String getRepoPropValGroupId(Handle repo) throws SQLException {    	
    	String result = null;
	    String statement = getStatement(GET_PLUGIN_REPO_PROP_VAL_GROUP_ID);
        
	    PreparedStatement stmt = getConnection().prepareStatement(statement);
	    try {
		    setParameters(stmt, repo);
		    ResultSet rs = stmt.executeQuery();        
		    try {
		      if (rs.next()) {
		    	  // trimToEmpty returns an empty string, not null, for a null or blank column. So
		    	  // null here means only that no row was found.
		    	  result = StringUtils.trimToEmpty(rs.getString("PROP_VAL_GRP_ID"));
		      }
		    }
		    finally {
		      rs.close();
		    }
	    }
	    finally {
	        stmt.close();
	    }

	    return result;
    }
}
