/*
 * Persists CodestationProject objects and their property lists through SQL text looked up by key
 * with getStatement, using the connection and current user from the DaoSql base class. insert and
 * update write the project row and then replace its property rows through storeProjectProperties;
 * update adds optimistic versioning. restore rebuilds a project from one result-set row, holding
 * folder and life cycle model as handles. Its property list is wired to
 * restorePropertyListForProject instead of being read from that row. The remaining methods run
 * name searches that return lightweight summaries, a filtered and paged query that builds its
 * WHERE clause at run time, a named-handle lookup, and delete, which also removes the project's
 * security resource.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class CodestationProjectDaoSql extends DaoSql<CodestationProject> {
    
    private static Logger log = Logger.getLogger(CodestationProjectDaoSql.class);
    
    /**
     * Keys passed to getStatement to fetch SQL text; each value equals its constant name. The keys
     * "INSERT", "UPDATE", "WHERE_NAME_LIKE" and "WHERE_PROP_IS" are used as literals instead.
     */
    private static final String
        RESTORE_FOR_NAME = "RESTORE_FOR_NAME",
        RESTORE_ALL_ANTHILL_LIKE_NAME = "RESTORE_ALL_ANTHILL_LIKE_NAME",
        RESTORE_ALL_CODESTATION_LIKE_NAME = "RESTORE_ALL_CODESTATION_LIKE_NAME",
        RESTORE_ALL_FOR_FOLDER = "RESTORE_ALL_FOR_FOLDER",
        RESTORE_ALL_FOR_LCM = "RESTORE_ALL_FOR_LCM",
        INSERT_PROPERTY = "INSERT_PROPERTY",
        RESTORE_PROPERTIES_FOR_PROJECT = "RESTORE_PROPERTIES_FOR_PROJECT",
        DELETE_PROPERTIES_FOR_PROJECT = "DELETE_PROPERTIES_FOR_PROJECT",
        RESTORE_NAMED_HANDLE = "RESTORE_NAMED_HANDLE",
        RESTORE_WITH_FILTER = "RESTORE_WITH_FILTER";

    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.persistence.Persistent)
     */
    @Override
    public void insert(CodestationProject myTarget) throws PersistenceException {
        
        // The id is taken from the object rather than generated here, and the same id keys the
        // property rows written below.
        long id = myTarget.getId();
        long ver = myTarget.getVer();
        String name = myTarget.getName();
        
        PreparedStatement pstmt = null;

        try {
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);
            
            // Placeholders are filled in the order id, version, name, description, life cycle
            // model id, folder id, so this sequence must match the INSERT statement's column
            // order.
            int col = 0;
            
            col++;
            pstmt.setLong(col, id);
            col++;
            pstmt.setLong(col, ver);
            
            col++;
            pstmt.setString(col, name);
            col++;
            pstmt.setString(col, myTarget.getDescription());
            // A missing life cycle model is bound as SQL NULL. The folder has no such branch, so a
            // null folder raises a NullPointerException, which the catch below wraps as a
            // PersistenceException.
            if (myTarget.getLifeCycleModel() != null){
                col++;
                pstmt.setLong(col, myTarget.getLifeCycleModel().getId());
            }else {
                col++;
                pstmt.setNull(col, Types.NUMERIC);
            }
            col++;
            pstmt.setLong(col, myTarget.getFolder().getId());
                        
            pstmt.executeUpdate();

            // Properties are written only after the project row exists. A null collection skips
            // property storage altogether.
            Collection properties = myTarget.getProperties();
            if (properties != null) {
                storeProjectProperties(id, properties);
            }
            
        }
        catch (Exception e) {
            // Every exception, runtime ones included, is wrapped. The finally block closes the
            // statement on both paths.
            throw new PersistenceException("Error storing Project in database", e);
        }
        finally {
            close(pstmt);
        }
        
    }
    
    /**
     * Restore all objects.
     * @return CodestationProject[] : objects
     */
    @Override
    public CodestationProject[] restoreAll() throws PersistenceException {
        // The base class returns a generic array, and cloneArrayAs copies it into a
        // CodestationProject[] for callers.
        return cloneArrayAs(super.restoreAll(), CodestationProject[].class);
    }

    /**
     * Restore all for a folder handle.
     * @param folderHandle handle to the folder
     * @return CodestationProject[] : objects
     */
    public CodestationProject[] restoreAllForFolder(Handle folderHandle) throws PersistenceException {
        // The folder handle is the only query parameter.
        return super.restoreAllForQuery(RESTORE_ALL_FOR_FOLDER, CodestationProject[].class, folderHandle);
    }
    
    /**
     * Restore all for a life cycle model handle.
     * @return CodestationProject[] : objects
     */
    public CodestationProject[] restoreAllForLifeCycleModel(Handle lcmHandle) throws PersistenceException {
        // The life cycle model handle is the only query parameter.
        return super.restoreAllForQuery(RESTORE_ALL_FOR_LCM, CodestationProject[].class, lcmHandle);
    }
    
    /**
     * Generic restore of a single object, based on its name.
     *
     * @param  name   Name of the object to be restored.
     * @return object
     */
    public CodestationProject restoreForName(String name)
            throws PersistenceException {
        
        // Validate throws IllegalArgumentException for a null, empty or whitespace-only name. The
        // name is trimmed first, so " Build " is looked up as "Build".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        return restoreSingleForQuery(RESTORE_FOR_NAME, name.trim());
        
    }
    
    /**
     * Method to return simple summary objects for codestation projects
     * 
     * @param name
     * @return
     * @throws PersistenceException
     */
    public CodestationCompatableProjectSummary[] restoreAllCodestationLikeName(String name) 
            throws PersistenceException {
            
            List summaryList = new ArrayList();

            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                // The cursor is requested as scroll-insensitive and read-only, although the loop
                // below only moves forward with next().
                pstmt = this.getConnection().prepareStatement
                    (getStatement(RESTORE_ALL_CODESTATION_LIKE_NAME), 
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY
                    );
                
                // The name is bound unchanged, so any LIKE wildcards must already be in it. The
                // second parameter restricts rows through the current user's id.
                pstmt.setString(1, name);
                pstmt.setLong(2, user.getId());

                rs = pstmt.executeQuery();

                // Each row is mapped by restoreCodestationSummary, which reads columns by
                // position.
                while (rs.next()) {
                    CodestationCompatableProjectSummary summary = restoreCodestationSummary(rs);
                    summaryList.add(summary);
                }
            }
            catch (SQLException e) {
                throw new PersistenceException("Error restoring codestation project summaries from database", e);
            }
            finally {
                close(rs, pstmt);
            }
            // The list is copied into a typed array, so no matches gives a zero-length array, not
            // null.
            CodestationCompatableProjectSummary[] result = new CodestationCompatableProjectSummary[summaryList.size()];
            summaryList.toArray(result);
            
            return result;
        }
    
    /**
     * Method to return simple summary objects for codestation-compatable anthill projects
     * 
     * @param name
     * @return
     * @throws PersistenceException
     */
    public CodestationCompatableProjectSummary[] restoreAllAnthillLikeName(String name) 
            throws PersistenceException {
            
            List summaryList = new ArrayList();

            PreparedStatement pstmt = null;
            ResultSet rs = null;
            
            try {
                pstmt = this.getConnection().prepareStatement
                    (getStatement(RESTORE_ALL_ANTHILL_LIKE_NAME), 
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY
                    );
                
                // This uses the same parameter layout as restoreAllCodestationLikeName: the
                // pattern as given, then the current user's id.
                pstmt.setString(1, name);
                pstmt.setLong(2, user.getId());
                
                rs = pstmt.executeQuery();
        
                while (rs.next()) {
                    // Rows here are mapped by column name instead of position.
                    CodestationCompatableProjectSummary summary = restoreAnthillSummary(rs);
                    summaryList.add(summary);
                }
            }
            catch (SQLException e) {
                throw new PersistenceException("Error restoring anthill project summaries from database", e);
            }
            finally {
                close(rs, pstmt);
            }

            CodestationCompatableProjectSummary[] result = new CodestationCompatableProjectSummary[summaryList.size()];
            summaryList.toArray(result);
            
            return result;
        }
        
    /**
     * Restore the object from the next row of the result set.
     * @param rs ResultSet: to restore from
     * @return CodestationProject object restored
     */
    @Override
    public CodestationProject restore(ResultSet rs) throws PersistenceException {

        CodestationProject result = null;
        
        try {
            // This method advances the cursor itself and reads at most one row. If no row remains
            // it returns null.
            if (rs.next()) {
                long id;
                long version;
                String name;
                String description;

                Handle folderHandle;
                Handle lcmHandle;

                id = rs.getLong("ID");
                version = rs.getLong("VERSION");
                name = rs.getString("NAME");
                description = rs.getString("DESCRIPTION");
                
                // Folder and life cycle model are kept as handles built from the foreign-key
                // columns, not as loaded objects.
                folderHandle = DaoSqlHelper.readHandle(rs, Folder.class, "FOLDER_ID");
                lcmHandle = DaoSqlHelper.readHandle(rs, LifeCycleModel.class, "LIFE_CYCLE_MODEL_ID");
                
                result = new CodestationProject(false);
                result.setId(id);

                // Only id goes through a setter. Version, name and description are injected by
                // field name through ClassMetaData, so these strings must match
                // CodestationProject's field names.
                ClassMetaData md = ClassMetaData.get(CodestationProject.class);
                FieldMetaData fmd = null;
                
                fmd = md.getFieldMetaData("version");
                fmd.injectValue(result, version);

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                result.folderHandle = folderHandle;
                result.lifeCycleModelHandle = lcmHandle;
                
                // The delegate names restorePropertyListForProject, which takes a single Handle,
                // and supplies a handle to this project. Property rows therefore come from that
                // method rather than from this result set.
                GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                        CodestationProject.class, "restorePropertyListForProject",
                        new Class[]{Handle.class}, new Handle(result) 
                    );
                result.properties = new LazyPersistentArrayList(delegate, result);
            
            }
        } catch (Exception e) {
            throw new PersistenceException("Error restoring project from database", e);
        }

        return result;
    }
    
    /**
     * Restore the Anthill summary objects from the current result set.
     * @param rs ResultSet: to restore from
     * @return CodestationCompatableProjectSummary object restored
     */
    public CodestationCompatableProjectSummary restoreAnthillSummary(ResultSet rs) 
            throws PersistenceException {

        // The caller must already have positioned the cursor; this method does not call next().
        CodestationCompatableProjectSummary result = null;
        
        try {
            Long profileId;
            Long projectId;
            Long lcmId;
            String name, type;

            // getLong returns 0 for SQL NULL, and the value is then boxed. A null PROFILE_ID,
            // PROJECT_ID or LCM_ID therefore arrives as 0, not null.
            profileId = rs.getLong("PROFILE_ID");
            projectId = rs.getLong("PROJECT_ID");
            lcmId = rs.getLong("LCM_ID");
            name = rs.getString("PROJECT_NAME");
            
            // The type string is fixed, marking which query produced the summary.
            type = "anthill";
                                            
            result = new CodestationCompatableProjectSummary(profileId, type, name, projectId, lcmId);
        } 
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Anthill Codestation summary from database", e); 
        }
        
        return result;
    }
    
    /**
     * Restore the Codestation summary objects from the current result set.
     * @param rs ResultSet: to restore from
     * @return CodestationCompatableProjectSummary object restored
     */
    public CodestationCompatableProjectSummary restoreCodestationSummary(ResultSet rs) 
            throws PersistenceException {

        CodestationCompatableProjectSummary result = null;
        
        try {
            Long codestationId;
            Long lcmId;
            String name, type;

            // Columns are read by position: 1 is the codestation id, 2 the life cycle model id, 3
            // the name. The SELECT's column order must stay in step with this.
            int col = 0;
            col++;
            codestationId = rs.getLong(col);
            
            col++;
            lcmId = rs.getLong(col);
            
            col++;
            name = rs.getString(col);
            
            type = "codestation";
                                            
            // There is no project id for this kind of summary, so null is passed in its place.
            result = new CodestationCompatableProjectSummary(codestationId, type, name, null, lcmId);
        } 
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Codestation summary from database", e); 
        }
        
        return result;
    }

    /**
     * Save a single object change to the database.
     * @param  target  object to update
     * @pre target.stored is true
     * @post target.stored is true
     */
    @Override
    public void update(CodestationProject target)
            throws PersistenceException {

        long id;
        String name;
        long oldVer;
        long newVer;

        id = target.getId();
        name = target.getName();
        oldVer = target.getVer();
        // The new version is one more than the stored one; for example, version 4 is written as 5.
        newVer = oldVer + 1;
        
        PreparedStatement pstmt = null;
        int updateCount = 0;
        
        try {
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // Placeholders are new version, name, description, life cycle model id and folder id
            // for the SET part. Then come id, old version and user id for the WHERE part.
            int col = 0;
            col++;
            pstmt.setLong(col, newVer);
            col++;
            pstmt.setString(col, name);
            
            col++;
            pstmt.setString(col, target.getDescription());
            
            col++;
            // The stored handles are bound, not loaded objects; DaoSqlHelper.setLong takes the
            // handle itself.
            DaoSqlHelper.setLong(pstmt, col, target.lifeCycleModelHandle);
            
            col++;
            DaoSqlHelper.setLong(pstmt, col, target.folderHandle);
            
            col++;
            pstmt.setLong(col, id);
            col++;
            pstmt.setLong(col, oldVer);
            col++;
            // Because the user id is a condition, zero rows are updated when the version has moved
            // on, when the row is gone, or when the statement's user condition excludes the row.
            pstmt.setLong(col, user.getId());
            
            updateCount = pstmt.executeUpdate();
            
            // This exception is raised inside the try, so the catch below wraps it and callers see
            // a PersistenceException with it as the cause.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version changes only once the row update has matched, keeping it equal
            // to the database version for the next update.
            target.setVer(newVer);   // if nothing went wrong, update was good

            // As in insert, a non-null property collection replaces all stored properties for this
            // project.
            Collection properties = target.getProperties();
            if (properties != null) {
                storeProjectProperties(id, properties);
            }
            
        } catch (Exception e) {
            throw new PersistenceException("Error updating CodestationProject in database.  Please check your permissions.", e);
        } finally {
            close(pstmt);
        }
        
    }
        
    /**
     * Delete a single object from the database.
     * @param  target  object to delete
     * @pre target.stored is true
     * @post target.stored is false
     */
    @Override
    public void delete(CodestationProject target)
            throws PersistenceException {
        long id = target.getId();
        // Write permission is checked before anything is removed, so a refused caller leaves the
        // row in place.
        Authority.getInstance().assertPermission(target, "write");
        super.delete(target);
        // After the project row is deleted, any security resource tied to it is looked up and
        // deleted through its own DAO.
        Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);
        if (resource != null) {
            ResourceDaoSql rds = (ResourceDaoSql) Dao.getDao(resource);
            rds.delete(resource);
        }
    }
    
    /**
     * A null id returns null without touching the database, and a missing row also yields null.
     * The handle's id is read back from the row.
     */
    @SuppressWarnings("unchecked")
    public NamedHandle restoreNamedHandle(Long id) 
            throws PersistenceException {

        NamedHandle result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (id != null) {

            try {
                stmt = this.getConnection().prepareStatement(getStatement(RESTORE_NAMED_HANDLE));                
                stmt.setLong(1, id.longValue());

                rs = stmt.executeQuery();

                if (rs.next()) {
                    String name = rs.getString("NAME");
                    Long rid = DaoSqlHelper.readLong(rs, "ID");
                    result = new NamedHandle(CodestationProject.class, rid,
                            name);
                }
            } catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            } finally {
                close(rs, stmt);
            }
        }

        return result;
    }
    
    /**
     * Restore objects, limited by the passed criteria. 
     * @param filter Filter object by which to filter/limit the list of objects to return
     * @return QueryResult<CodestationProject> result
     * 
     * @throws PersistenceException if error occurs
     */
    public QueryResult<CodestationProject> restoreCodestationWithFilter(CodestationProjectQueryFilter filter)
        throws PersistenceException {
    
        // The statement text holds an @FILTER@ placeholder that is replaced below. The parameter
        // list starts with the current user, to match its first placeholder.
        String statement = getStatement(RESTORE_WITH_FILTER);
        
        List params = new ArrayList();
        params.add(user);

        List wfFilters = new ArrayList();
        
        String namePattern = filter.getNamePattern();
        // An empty pattern or a lone "*" adds no name condition. Any other pattern is lowercased
        // and turned into a SQL LIKE pattern by getSqlLikePatternForUserPattern.
        if (StringUtils.isNotEmpty(namePattern) && !StringUtils.equals("*", namePattern)) {
            namePattern = namePattern.toLowerCase();
            wfFilters.add(getStatement("WHERE_NAME_LIKE"));
            params.add(getSqlLikePatternForUserPattern(namePattern));
        }
        
        // Each property filter adds one WHERE_PROP_IS fragment and two parameters, key then value.
        // Fragments and parameters are appended in the same iteration, so their order stays
        // aligned.
        if (!filter.getPropertyFilters().isEmpty()) {
            String propWhereSql = getStatement("WHERE_PROP_IS");
            Iterator iter = filter.getPropertyFilters().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Entry) iter.next();
                wfFilters.add(propWhereSql);
                params.add(entry.getKey());
                params.add(entry.getValue());
            }
        }
        
        // For example, a name pattern plus one property filter gives " AND <name sql> AND <prop
        // sql>". With no filters the string stays empty and the placeholder is simply removed.
        String filterSql = StringUtils.join(wfFilters, " AND ");
        if (StringUtils.isNotEmpty(filterSql)) {
            filterSql = " AND " + filterSql;
        }
        statement = statement.replace("@FILTER@", filterSql);
        
        // Paging comes from the filter's rows-per-page and page-number values; the base class
        // applies them with the collected parameters.
        return restoreQueryResultForQuery(statement, filter.getRowsPerPage(), filter.getPageNumber(), params);
    }

    /**
     * This is the method the lazy property list in restore is wired to. It reads every property
     * row for the project id in the handle.
     */
    @SuppressWarnings("unchecked")
    public List<Property> restorePropertyListForProject(Handle projectHandle) throws PersistenceException {
        
        List<Property> result = new ArrayList<Property>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection()
                    .prepareStatement(getStatement(RESTORE_PROPERTIES_FOR_PROJECT));
            
            stmt.setLong(1, projectHandle.getId());
            rs = stmt.executeQuery();
    
            while (rs.next()) {
    
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
            
                //value is in one of two spots in a single row from the DB
                String value = rs.getString("VALUE");
                // A row keeps its value in VALUE or, when that is null, in the LONG_VALUE CLOB,
                // which is read as a string.
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }
            
                Property property = new Property(name);
                // Description and value are injected by field name, so these strings must match
                // Property's field names.
                ClassMetaData cmd = ClassMetaData.get(Property.class);
                FieldMetaData fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(property, description);
                fmd = cmd.getFieldMetaData("value");
                fmd.injectValue(property, value);
                result.add(property);
            }
        } catch (Exception e) {
            // Any failure while reading or building properties is wrapped, and the finally block
            // closes both result set and statement.
            throw new PersistenceException("Error restoring properties for a build life!", e);
        } finally {
            close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Replace semantics: every stored property of the project is deleted, then each entry is
     * inserted in turn. The collection must be non-null, since size() is called at once.
     */
    private void storeProjectProperties(long projectId, Collection<Property> properties) 
            throws PersistenceException {
    
        PreparedStatement stmt = null;
        log.trace("propList:"+properties.size());
        try {
            //first, remove any existing properties
            stmt = getConnection().prepareStatement(
                    getStatement(DELETE_PROPERTIES_FOR_PROJECT));
            stmt.setLong(1, projectId);
            stmt.execute();
            // The delete statement is closed before the variable is reused for the insert, so the
            // finally block only has to close the insert statement.
            close(stmt);
            
            stmt = getConnection().prepareStatement(
                    getStatement(INSERT_PROPERTY));
            // One prepared insert is reused for every property. Parameters are rebound and the
            // update executed once per entry, so an empty collection just leaves the project with
            // no properties.
            for (Property target : properties) {
                if (log.isDebugEnabled()){
                    log.debug("inserting:"+target.getName()); 
                }
                int col = 0;
                col++;
                stmt.setLong(col, projectId);
                col++;
                stmt.setString(col, target.getName());
                
                col++;
                stmt.setString(col, target.getDescription());
                
                col++;
                // The helper binds the property value from this position onward. Its returned
                // index is stored but not used, since the value parameters are the last ones.
                col = DaoSqlHelper.setShortAndLongValues(
                        stmt, 
                        col, 
                        target.getValue());
                
                stmt.executeUpdate();
            }
            
            close(stmt);
    
        } catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    
    }
}
