/*
 * Maps Resource rows to and from SQL statements fetched by key with getStatement; each row holds a
 * resource's name, its resource type, and the class and id of the object it is bound to. restore
 * reads one row per call and rebuilds the handles, and insert writes the same columns in the same
 * order, while update changes only the name. delete clears the resource's permissions before the
 * generic delete runs. restoreAllForType picks its query by whether the current user is admin or
 * anthill, and restoreAllWithFilter builds its WHERE clause and parameters from a
 * ResourceQueryFilter.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.util.query.QueryResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ResourceDaoSql extends DaoSql<Resource> {

    private final static String RESTORE_ALL_FOR_TYPE = "RESTORE_ALL_FOR_TYPE";

    private final static String RESTORE_ALL_FOR_TYPE_AND_USER = "RESTORE_ALL_FOR_TYPE_AND_USER";

    private final static String RESTORE_FOR_PERSISTENT = "RESTORE_FOR_PERSISTENT";

    private final static String RESTORE_ALL_WITH_FILTER = "RESTORE_ALL_WITH_FILTER";

    private final static String DELETE_PERMISSIONS_FOR_RESOURCE 
            = "DELETE_PERMISSIONS_FOR_RESOURCE";


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    public Resource restore(ResultSet rs) throws PersistenceException {
        Resource result = null;

        try {
            // Reads one row per call and returns null once no row is left.
            if (rs.next()) {
                int col = 0;

                // restore simple types
                long id = rs.getLong(++col);
                String name = rs.getString(++col);

                // restore the handles to the resource type and the bound object
                Handle resourceTypeHandle = 
                    DaoSqlHelper.readHandle(rs, ResourceType.class, ++col);
                // The bound object's class is stored by name and loaded with Class.forName; an
                // unknown name raises a ClassNotFoundException, which the catch wraps in a
                // PersistenceException.
                String handleClass = rs.getString(++col);
                Handle handle = DaoSqlHelper.readHandle(rs, Class.forName(handleClass), ++col);

                
                result = new Resource(false); // NOT NEW
                result.setId(id);
                // The fields are assigned directly, not through setters or metadata.
                result.name = name;
                result.resourceTypeHandle = resourceTypeHandle;
                result.handle = handle;
            } 
        } 
        catch (Exception e) {
            throw new PersistenceException("Error restoring Resource from database", e);
        }
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void insert(Resource target) throws PersistenceException {
        Resource resource = target;
        PreparedStatement pstmt = null;

        try {
            String sql = getStatement("INSERT");

            pstmt = getConnection().prepareStatement(sql);
            
            int col = 0;
            // Five parameters are bound in the order restore reads them: id, name, type id, bound
            // class name, bound object id. A missing type or handle fails with a
            // NullPointerException, which the catch below wraps.
            pstmt.setLong(++col, resource.getId());     // id
            pstmt.setString(++col, resource.getName());
            pstmt.setLong(++col, resource.getResourceType().getId());
            pstmt.setString(++col, resource.getHandle().getTargetClass().getName());
            pstmt.setLong(++col, resource.getHandle().getId());
            
            pstmt.executeUpdate();
        } 
        catch (Exception e) {
            throw new PersistenceException("Error storing Resource in database", e);
        }
        finally {
            close(pstmt);
        }

    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void update(Resource target) throws PersistenceException {
        Resource resource = target;
        PreparedStatement pstmt = null;

        try {
            String sql = getStatement("UPDATE");

            pstmt = getConnection().prepareStatement(sql);

            int col = 0;
            // Only the name is updated, so the type and the bound object stay as inserted. The
            // second parameter is the id for the WHERE clause.
            pstmt.setString(++col, resource.getName());

            // WHERE
            pstmt.setLong(++col, resource.getId()); // id
            pstmt.executeUpdate();
        } 
        catch (Exception e) {
            throw new PersistenceException("Error storing Resource in database", e);
        }
        finally {
            close(pstmt);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void delete(Resource target) throws PersistenceException {
        Resource resource = target;
        PreparedStatement pstmt = null;
        try {
            // Permissions that point at the resource are deleted first. If this step fails, the
            // exception leaves before super.delete runs, so the resource row is kept.
            pstmt = getConnection().prepareStatement(getStatement(DELETE_PERMISSIONS_FOR_RESOURCE));

            int col = 0;
            
            pstmt.setLong(++col, resource.getId());

            pstmt.executeUpdate();
        } 
        catch (Exception e) {
            throw new PersistenceException("Error storing Resource in database", e);
        }
        finally {
            close(pstmt);
        }

        super.delete(target);
    }

    /**
     * 
     * @param handle the handle of the resource type
     * @return the resources of the type
     * @throws PersistenceException
     */
    public Resource[] restoreAllForType(Handle handle) 
            throws PersistenceException {
        // Admin and anthill users get every resource of the type; other users go through the
        // user-specific query, with the type handle as its only argument.
        if (user.isAdmin() || user.isAnthill()) {
            return super.restoreAllForQuery(RESTORE_ALL_FOR_TYPE,
                                                     Resource[].class, handle);
        }
        else {
            return super.restoreAllForQuery(RESTORE_ALL_FOR_TYPE_AND_USER,
                                                     Resource[].class, handle);
        }
    }

    /**
     * The resources whose name matches the filter's pattern and whose type is one of its types,
     * limited as in restoreAllForType, in the filter's order and page.
     */
    public QueryResult<Resource> restoreAllWithFilter(ResourceQueryFilter filter)
    throws PersistenceException {
        // filters and params grow together, so each fragment's placeholders line up with the
        // values added right after it.
        List<String> filters = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        if (StringUtils.isNotEmpty(filter.getNamePattern())) {
            filters.add(getStatement("NAME_FILTER"));
            params.add(getLowerCaseSqlLikePatternForUserPattern(filter.getNamePattern()));
        }
        if (!filter.getTypes().isEmpty()) {
            // One placeholder is made per type: three types put ?, ?, ? in place of @TYPES@, and
            // the three type values are added after it.
            filters.add(getStatement("TYPES_FILTER").replace("@TYPES@",
                StringUtils.repeat("?", ", ", filter.getTypes().size())));
            params.addAll(filter.getTypes());
        }
        if (!(user.isAdmin() || user.isAnthill())) {
            filters.add(getStatement("USER_FILTER"));
            params.add(user.getId());
        }
        // 1 = 1 keeps the joined clause valid when no other filter applies. For example, a
        // non-admin user with a name pattern and two types gets NAME_FILTER AND TYPES_FILTER AND
        // USER_FILTER AND 1 = 1, with the parameters pattern, type, type, user id.
        filters.add("1 = 1");
        // The sort key selects a named ORDER_BY statement and the sort direction is appended after
        // it; paging uses the filter's rows per page and page number.
        String sql = getStatement(RESTORE_ALL_WITH_FILTER).replace("@FILTERS@", StringUtils.join(filters, " AND "))
            + " " + getStatement("ORDER_BY_" + filter.getSortKey()) + " " + filter.getSortDir();
        return restoreQueryResultForQuery(sql, filter.getRowsPerPage(), filter.getPageNumber(), params);
    }

    /**
     * @param handle
     * @return the resource bound to the handle's object
     */
    public Resource restoreForPersistent(Handle handle) 
    throws PersistenceException {
        // The bound object's class and id are passed as the two query parameters.
        return super.restoreSingleForQuery(RESTORE_FOR_PERSISTENT,
                                                     handle.getTargetClass(), handle.getId());
    }

}
