/*
 * Reads, writes and checks Permission rows, each linking a role, a resource and an action name,
 * through SQL statements looked up by key with getStatement. The restore-all methods run a query
 * and then call restore(ResultSet) again and again. Each call consumes one row and returns null
 * once the rows run out, so each caller collects results until it gets null. Insert and delete go
 * through assertPermission, which checks the current user's rights on the permission's resource,
 * and insert also calls isUnique first. getActionsForResource reports which actions the current
 * user holds on a resource, and gives admin and anthill users every action of the type.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class PermissionDaoSql extends DaoSql {

     private final static String RESTORE_ALL_FOR_USER = "RESTORE_ALL_FOR_USER";
    
     private final static String RESTORE_ALL_FOR_RESOURCE = "RESTORE_ALL_FOR_RESOURCE";
    
     private final static String RESTORE_ALL_FOR_RESOURCE_FOR_USER =
         "RESTORE_ALL_FOR_RESOURCE_FOR_USER";
    
     private final static String RESTORE_ALL_FOR_RESOURCE_TYPE =
         "RESTORE_ALL_FOR_RESOURCE_TYPE";
    
     private final static String RESTORE_ALL_FOR_RESOURCE_TYPE_FOR_USER =
         "RESTORE_ALL_FOR_RESOURCE_TYPE_FOR_USER";

    private final static String GET_ACTIONS_FOR_RESOURCE = "GET_ACTIONS_FOR_RESOURCE";

    private final static String IS_UNIQUE = "IS_UNIQUE";
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restoreAll()
     */
    public Persistent[] restoreAll() throws PersistenceException {
        // Listing every permission needs the SECURITY_ADMIN system function, which is checked
        // before any query runs.
        SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
            
            rs = stmt.executeQuery();
            Persistent target = null;
            // restore advances the cursor itself, so the loop has no rs.next() of its own; a null
            // result marks the end of the rows.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            // Any failure, checked or runtime, is rethrown as a PersistenceException, and the
            // finally block still closes the cursor and the statement.
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        // The array is sized exactly, so toArray fills it in place, and an empty result gives a
        // zero-length array rather than null.
        Persistent[] result = new Persistent[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * @param handle The handle of the resource the result set should be restricted to.
     * @return An array of Permissions.
     * 
     * @exception PersistenceException
     */
    public Persistent[] restoreAllForResource(Handle handle) throws PersistenceException {
        // Unlike restoreAll and restoreAllForResourceType, this method runs no system-function
        // check; the resource id is the only query parameter.
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL_FOR_RESOURCE"));
            // A null handle fails here with a NullPointerException, which the catch turns into a
            // PersistenceException.
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Persistent[] result = new Persistent[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * @param handle The handle of the ResourceType the result set should be restricted to.
     * @return An array of Permissions.
     * 
     * @exception PersistenceException
     */
    public Persistent[] restoreAllForResourceType(Handle handle) 
    throws PersistenceException {
        SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL_FOR_RESOURCE_TYPE"));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Persistent[] result = new Persistent[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    public Persistent restore(ResultSet rs) throws PersistenceException {
        Permission result = null;
        UnitOfWork scope = UnitOfWork.getCurrent();
        try {
            // Reads at most one row per call; when no row is left the method returns null, which
            // ends the callers' loops.
            if (rs.next()) {
                // Columns are read by position in the order id, resource id, action name, role id,
                // deleteable flag, so each RESTORE statement must select them in that order.
                int col = 0;
                long id = rs.getLong(++col);
                long resourceId = rs.getLong(++col);
                String resourceAction = rs.getString(++col);
                long roleId = rs.getLong(++col);
                // The flag is stored as a number, and any non-zero value means deleteable, so 1
                // and -1 both give true.
                boolean deleteable = (rs.getInt(++col) != 0);

                // The role and the resource are restored by id through the current unit of work,
                // not built from this row.
                Role role = scope.restore(Role.class, Long.valueOf(roleId));
                Resource resource = scope.restore(Resource.class, Long.valueOf(resourceId));

                // Built with false, as ResourceDaoSql does with Resource(false), to mark a
                // restored object rather than a new one.
                result = new Permission(false);
                result.setId(id);
                
                // Fields are set through class metadata by name, so the strings role, resource,
                // action and deleteable must match Permission's field names.
                ClassMetaData md = ClassMetaData.get(Permission.class);
                FieldMetaData fmd = null;
                fmd = md.getFieldMetaData("role");
                fmd.injectValue(result, role);
                fmd = md.getFieldMetaData("resource");
                fmd.injectValue(result, resource);
                fmd = md.getFieldMetaData("action");
                fmd.injectValue(result, resourceAction);
                fmd = md.getFieldMetaData("deleteable");
                fmd.injectValue(result, deleteable);

                result.resetState();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void insert(Persistent target) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            // A target that is not a Permission fails this cast with a ClassCastException, which
            // the catch wraps.
            Permission perm = (Permission) target;
            
            long id = perm.getId();
            Resource resource = perm.getResource();
            long resourceId = resource.getId();
            String action = perm.getAction();
            // A permission with no resource or no role fails here with a NullPointerException,
            // before any check or write happens.
            long roleId = perm.getRole().getId();
            
            // assertPermission throws unchecked exceptions, and because the call sits inside the
            // try, the catch below rethrows them as a PersistenceException.
            assertPermission(perm);

            // When an equal permission already exists, nothing is written and no error is raised,
            // so inserting a duplicate does nothing.
            if (isUnique(perm)) {
                stmt = getConnection().prepareStatement(getStatement("INSERT"));
                
                // Four parameters are bound in the INSERT statement's order: id, resource id,
                // action, role id. The deleteable flag is not bound.
                int col = 0;
                stmt.setLong(++col, id);
                stmt.setLong(++col, resourceId);
                stmt.setString(++col, action);
                stmt.setLong(++col, roleId);
                
                stmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @param perm
     * @return true if no matching permission exists yet.
     * @throws PersistenceException
     */
    private boolean isUnique(Permission perm)
    throws PersistenceException {
        boolean isUnique = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(IS_UNIQUE));

            int col = 0;
            // Parameters are bound in the IS_UNIQUE statement's order: resource id, role id,
            // action. This differs from the order INSERT uses.
            stmt.setLong(++col, perm.getResource().getId());
            stmt.setLong(++col, perm.getRole().getId());
            stmt.setString(++col, perm.getAction());

            rs = stmt.executeQuery();

            // Any returned row means a matching permission exists, so the method returns false;
            // only an empty result gives true.
            if (!rs.next()) {
                isUnique = true;
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error determining if Permission is unique", e);
        }
        finally {
            close(rs, stmt);
        }
        return isUnique;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void delete(Persistent target)
    throws PersistenceException {
        Permission perm = (Permission) target;
        
        // The deleteable check comes first, so a permission that is not deleteable is refused with
        // a PersistenceException even when the user would pass assertPermission.
        if (perm.isDeleteable()) {
            assertPermission(perm);
            super.delete(target);
        }
        else {
            throw new PersistenceException("Permission cannot be deleted");
        }
    }

    /**
     * @return an array of the actions that the user can take on the resource.
     *
     * @throws PersistenceException
     */
    public ResourceAction[] getActionsForResource(Resource resource)
    throws PersistenceException {
        ResourceAction[] actions = null;
        
        // Admin and anthill users skip the query and receive every action the resource's type
        // defines.
        if (user.isAdmin() || user.isAnthill()) {
            actions = resource.getResourceType().getActions();
        }
        else {
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                ResourceType resourceType = resource.getResourceType();
                List actionList = new ArrayList();

                pstmt = getConnection().prepareStatement(getStatement(GET_ACTIONS_FOR_RESOURCE));
                // The parameters are the resource id and then the current user's id; each returned
                // row holds one action name in its first column.
                pstmt.setLong(1, resource.getId());
                pstmt.setLong(2, user.getId());
                
                rs = pstmt.executeQuery();
                
                while (rs.next()) {
                    String actionName = rs.getString(1);
                    // Each name is mapped back to the type's ResourceAction object; with no rows
                    // the result is a zero-length array, not null.
                    actionList.add(resourceType.getActionByName(actionName));
                }

                actions = (ResourceAction[]) actionList.toArray(new ResourceAction[actionList.size()]);
            }
            catch (Exception e) {
                throw new PersistenceException("Error getting permitted Actions for Resource from database", e);
            }
            finally {
                close(rs, pstmt);
            }
        }
        
        return actions;
    }

    /**
     * @param perm The Permission being acted on.
     */
    public void assertPermission(Permission perm) {
        // Resources still marked new skip every check.
        if (!perm.getResource().isNew()) {
            try {
                // Two checks run in turn. If the resource's type defines an action named security,
                // the user must hold it on this resource; otherwise the SECURITY_ADMIN system
                // function is required. In both cases the user must then also hold the action the
                // permission grants, so granting write on a type that has a security action needs
                // both security and write.
                ResourceAction securityAction =
                    perm.getResource().getResourceType().getActionByName("security");
                
                if (securityAction != null) {
                    if (!Authority.getInstance().hasPermission(perm.getResource(), securityAction.getName())) {
                        throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                                "security", perm.getResource().getName());
                    }
                }
                else {
                    // No security action on this type; fall back to the system function.
                    SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
                }
                if (!Authority.getInstance().hasPermission(perm.getResource(), perm.getAction())) {
                    throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                            perm.getAction(), perm.getResource().getName());
                }
            }
            catch (PersistenceException pe) {
                // The method declares no checked exceptions, so persistence failures from the
                // lookups leave it as a PersistenceRuntimeException.
                throw new PersistenceRuntimeException(pe);
            }
        }
    }
}
