/*
 * Builds security summaries for a resource type, or for a single resource, by folding the rows of
 * a joined query into a tree: a ResourceTypeSummary holding ResourceSummary objects that group
 * Permission objects either by role or by action. Each public method picks a named statement,
 * binds ids, then walks the rows and starts a new child summary whenever RESOURCE_ID or ROLE_ID
 * differs from the previous row. Grouping is correct only if the query returns rows ordered by
 * those columns. The restore helpers read columns by name from the current row without moving the
 * cursor and fill objects through field metadata. Type-level methods use a user-filtered query
 * unless the user is admin or anthill, while resource-level methods first call Authority's
 * assertPermission with "security".
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ResourceTypeSummaryDaoSql extends DaoSql {

    /**
     * Keys handed to getStatement; the FOR_USER variants take three parameters (type id, type id
     * again, user id), the others take a single id.
     */
    private static final String SUMMARY_BY_ACTION = "SUMMARY_BY_ACTION";
    
    private static final String SUMMARY_BY_ROLE = "SUMMARY_BY_ROLE";
    
    private static final String RESOURCE_SUMMARY_BY_ACTION = "RESOURCE_SUMMARY_BY_ACTION";
    
    private static final String RESOURCE_SUMMARY_BY_ROLE = "RESOURCE_SUMMARY_BY_ROLE";
    
    private static final String SUMMARY_BY_ACTION_FOR_USER = "SUMMARY_BY_ACTION_FOR_USER";
    
    private static final String SUMMARY_BY_ROLE_FOR_USER = "SUMMARY_BY_ROLE_FOR_USER";
    
    
    /**
     * Get the security summary for a resource type
     * Uses the parameterized selector by role query
     * @param resourceTypeHandle resource type handle
     * @return ResourceTypeSummary for the given resource type
     * @throws PersistenceException
     */
    public ResourceTypeSummary getSummaryByRole(Handle resourceTypeHandle) throws PersistenceException {
        ResourceTypeSummary result = null;
        ResourceType resourceType = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            // admin and the anthill user will get all resources, regardless 
            // of permissions.
            boolean isAdmin = user.isAdmin() || user.isAnthill();
            if (isAdmin) {
                pstmt = getConnection().prepareStatement(getStatement(SUMMARY_BY_ROLE));
            }
            else {
                pstmt = getConnection().prepareStatement(getStatement(SUMMARY_BY_ROLE_FOR_USER));
            }
            // Parameter 1 is the resource type id in both queries; the user-filtered query binds
            // the type id again at 2 and the user id at 3, matching the order it is written in.
            pstmt.setLong(1, resourceTypeHandle.getId());
            if (!isAdmin) {
                pstmt.setLong(2, resourceTypeHandle.getId());
                pstmt.setLong(3, user.getId());
            }
            
            rs = pstmt.executeQuery();
            
            ResourceSummary currentResourceSummary = null;
            RoleSummary currentRoleSummary = null;
            while (rs.next()) {
                // The resource type is read from the first row only; if the query returns no rows,
                // result stays null and the method returns null.
                if (result == null) {
                    result = new ResourceTypeSummary();
                    resourceType = this.restoreResourceType(rs);
                    result.setResourceType(resourceType);
                }
                
                long currentResourceId = rs.getLong("RESOURCE_ID");
                // Only adjacent rows are compared, so rows must arrive grouped by resource:
                // resource ids 5, 5, 7, 5 would create two separate summaries for resource 5.
                if (currentResourceSummary == null || 
                            currentResourceSummary.getResource().getId().longValue() != currentResourceId) {
                    currentResourceSummary = new ResourceSummary(0);
                    Resource resource = this.restoreResource(rs);
                    currentResourceSummary.setResource(resource);
                    result.addResourceSummary(currentResourceSummary);
                    // Clearing the role makes the first row of a new resource always start a fresh
                    // role summary, even when its ROLE_ID equals the last role of the previous
                    // resource.
                    currentRoleSummary = null;
                }
                
                long currentRoleId = rs.getLong("ROLE_ID");
                if (currentRoleSummary == null ||
                            currentRoleSummary.getRole().getId().longValue() != currentRoleId) {
                    currentRoleSummary = new RoleSummary();
                    Role role = this.restoreRole(rs);
                    currentRoleSummary.setRole(role);
                    currentResourceSummary.addRoleSummary(currentRoleSummary);
                }
                
                // restorePermission returns null for inactive or user roles, so those rows add no
                // permission, though in this method their role summary is still attached above.
                Permission perm = this.restorePermission(rs, currentResourceSummary.getResource());
                if (perm != null) {
                    currentRoleSummary.addPermission(perm);
                }
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Resource from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
            
        return result;
    }

    
    /**
     * Same row folding as getSummaryByRole, but for one resource, and inactive or user roles are
     * left out of the tree entirely.
     */
    public ResourceTypeSummary getResourceSummaryByRole(Handle resourceHandle) throws PersistenceException {
        ResourceTypeSummary result = null;
        ResourceType resourceType = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        // Called before the try block, so anything it throws reaches the caller as is rather than
        // being wrapped in a PersistenceException, and no statement is opened.
        Authority.getInstance().assertPermission(resourceHandle, "security");
        
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESOURCE_SUMMARY_BY_ROLE));
            pstmt.setLong(1, resourceHandle.getId());            
            rs = pstmt.executeQuery();
            
            ResourceSummary currentResourceSummary = null;
            RoleSummary currentRoleSummary = null;
            while (rs.next()) {
                if (result == null) {
                    result = new ResourceTypeSummary();
                    resourceType = this.restoreResourceType(rs);
                    result.setResourceType(resourceType);
                }
                
                long currentResourceId = rs.getLong("RESOURCE_ID");
                if (currentResourceSummary == null || 
                            currentResourceSummary.getResource().getId().longValue() != currentResourceId) {
                    currentResourceSummary = new ResourceSummary(0);
                    Resource resource = this.restoreResource(rs);
                    currentResourceSummary.setResource(resource);
                    result.addResourceSummary(currentResourceSummary);
                }
                
                long currentRoleId = rs.getLong("ROLE_ID");
                if (currentRoleSummary == null ||
                            currentRoleSummary.getRole().getId().longValue() != currentRoleId) {
                    currentRoleSummary = new RoleSummary();
                    Role role = this.restoreRole(rs);
                    
                    // For a skipped role, currentRoleSummary becomes null, so the next row for
                    // that same role enters this block again and is skipped again.
                    if (role.isActive() && !role.isUserRole()) {
                        currentRoleSummary.setRole(role);
                        currentResourceSummary.addRoleSummary(currentRoleSummary);
                    }
                    else {
                        currentRoleSummary = null;
                    }
                }
             
                // perm is non-null only when the row's role is active and not a user role, the
                // same test as above, so currentRoleSummary is never null when addPermission runs.
                Permission perm = this.restorePermission(rs, currentResourceSummary.getResource());
                if (perm != null) {
                    currentRoleSummary.addPermission(perm);
                }
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Resource from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
            
        return result;
    }

    
    /**
     * Get the security summary for a resource type
     * Uses the parameterized selector by action query
     * @param resourceTypeHandle resource type handle
     * @return ResourceTypeSummary for the given resource type
     * @throws PersistenceException
     */
    public ResourceTypeSummary getSummaryByAction(Handle resourceTypeHandle) throws PersistenceException {
        ResourceTypeSummary result = null;
        ResourceType resourceType = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            boolean isAdmin = user.isAdmin() || user.isAnthill();
            if (isAdmin) {
                pstmt = getConnection().prepareStatement(getStatement(SUMMARY_BY_ACTION));
            }
            else {
                pstmt = getConnection().prepareStatement(getStatement(SUMMARY_BY_ACTION_FOR_USER));
            }
            pstmt.setLong(1, resourceTypeHandle.getId());
            if (!isAdmin) {
                pstmt.setLong(2, resourceTypeHandle.getId());
                pstmt.setLong(3, user.getId());
            }
            
            rs = pstmt.executeQuery();
            
            ResourceAction[] resourceActions = null;
            
            ResourceSummary currentResourceSummary = null;
            
            // Unlike the other three methods, the summary and its type are built from the
            // dereferenced handle before reading rows, so an empty query returns a summary with no
            // resources rather than null.
            result = new ResourceTypeSummary();
            resourceType = (ResourceType) resourceTypeHandle.dereference();
            resourceActions = resourceType.getActions();
            result.setResourceType(resourceType);
                
            while (rs.next()) {  
                long currentResourceId = rs.getLong("RESOURCE_ID");
                if (currentResourceSummary == null || 
                            currentResourceSummary.getResource().getId().longValue() != currentResourceId) {
                    currentResourceSummary = new ResourceSummary(1);
                    Resource resource = this.restoreResource(rs);
                    currentResourceSummary.setResource(resource);
                    
                    // Each new resource gets one action summary per action of the type, in
                    // getActions order, before its permissions are read, so getActionSummary below
                    // can look up a slot by action name.
                    for (int i = 0; i < resourceActions.length; i++) {
                        ResourceActionSummary actionSummary = new ResourceActionSummary();
                        actionSummary.setResourceAction(resourceActions[i].getName());
                        currentResourceSummary.addResourceActionSummary(actionSummary);
                    }
                    
                    result.addResourceSummary(currentResourceSummary);
                }
                
                // A row whose RESOURCE_ACTION is SQL NULL adds no permission, but its resource
                // summary has already been created, so such a resource still appears, with empty
                // action summaries.
                String action = this.restoreResourceAction(rs);
                if (action != null) {
                    Permission perm = this.restorePermission(rs, currentResourceSummary.getResource());
                    if (perm != null) {
                        currentResourceSummary.getActionSummary(action).addPermission(perm);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Resource from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
            
        return result;
    }

    
    /**
     * Same folding as getSummaryByAction for one resource, except the type and its actions come
     * from the first row, so an empty query returns null.
     */
    public ResourceTypeSummary getResourceSummaryByAction(Handle resourceHandle) throws PersistenceException {
        ResourceTypeSummary result = null;
        ResourceType resourceType = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        Authority.getInstance().assertPermission(resourceHandle, "security");
        
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESOURCE_SUMMARY_BY_ACTION));
            pstmt.setLong(1, resourceHandle.getId());
            
            rs = pstmt.executeQuery();
            ResourceAction[] resourceActions = null;
            ResourceSummary currentResourceSummary = null;
            while (rs.next()) {  
                if (result == null) {
                    result = new ResourceTypeSummary();
                    resourceType = this.restoreResourceType(rs);
                    // resourceActions is set only here, on the first row, and every later resource
                    // reuses it for its action slots.
                    resourceActions = resourceType.getActions();
                    result.setResourceType(resourceType);
                }
                
                long currentResourceId = rs.getLong("RESOURCE_ID");
                if (currentResourceSummary == null || 
                            currentResourceSummary.getResource().getId().longValue() != currentResourceId) {
                    currentResourceSummary = new ResourceSummary(1);
                    Resource resource = this.restoreResource(rs);
                    currentResourceSummary.setResource(resource);
                    
                    for (int i = 0; i < resourceActions.length; i++) {
                        ResourceActionSummary actionSummary = new ResourceActionSummary();
                        actionSummary.setResourceAction(resourceActions[i].getName());
                        currentResourceSummary.addResourceActionSummary(actionSummary);
                    }
                    
                    result.addResourceSummary(currentResourceSummary);
                }
                
                String action = this.restoreResourceAction(rs);
                if (action != null) {
                    Permission perm = this.restorePermission(rs, currentResourceSummary.getResource());
                    if (perm != null) {
                        currentResourceSummary.getActionSummary(action).addPermission(perm);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Resource from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
            
        return result;
    }

    
    /**
     * Reads the RESOURCE_TYPE_ columns of the current row and builds the type the same way
     * ResourceTypeDaoSql.restore does: unmarshal the data, then set id and inject the name.
     */
    protected ResourceType restoreResourceType(ResultSet rs) throws PersistenceException {
        ResourceType result = null;
        
        try {
           long id = rs.getLong("RESOURCE_TYPE_ID");
           String name = rs.getString("RESOURCE_TYPE_NAME");
           Reader dr = rs.getCharacterStream("RESOURCE_TYPE_DATA");
           
           result = (ResourceType) getMarshaller(ResourceType.class).loadFrom(dr);
           result.setId(id);
           
           ClassMetaData md = ClassMetaData.get(ResourceType.class);
           FieldMetaData fmd = null;

           fmd = md.getFieldMetaData("name");
           fmd.injectValue(result, name);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Resource Type from database", e);
        }
        
        return result;
    }
    
    
    /**
     * Builds the Resource from plain columns with no marshalled data; its own handle is rebuilt
     * from a class-name string and id stored in the row, and the type handle from
     * RESOURCE_TYPE_ID.
     */
    protected Resource restoreResource(ResultSet rs) throws PersistenceException {
        Resource result = null;
        
        try {
            long id = rs.getLong("RESOURCE_ID");
            String name = rs.getString("RESOURCE_NAME");
            long resourceTypeId = rs.getLong("RESOURCE_TYPE_ID");
            Handle resourceTypeHandle = new Handle(ResourceType.class, Long.valueOf(resourceTypeId));
            String handleClass = rs.getString("RESOURCE_HANDLE_CLASS");
            long handleId = rs.getLong("RESOURCE_HANDLE_ID");
            Handle handle = new Handle(handleClass, Long.valueOf(handleId));
            
            result = new Resource(false);
            result.setId(id);
            
            ClassMetaData md = ClassMetaData.get(Resource.class);
            FieldMetaData fmd = null;

            fmd = md.getFieldMetaData("name");
            fmd.injectValue(result, name);
            fmd = md.getFieldMetaData("resourceTypeHandle");
            fmd.injectValue(result, resourceTypeHandle);
            fmd = md.getFieldMetaData("handle");
            fmd.injectValue(result, handle);
           
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Resource from database", e);
        }
        
        return result;
    }
    
    
    /**
     * Restores the values from a ResultSet.
     */
    protected Role restoreRole(ResultSet rs) throws PersistenceException {
        Role result = null;
        ClassMetaData cmd = ClassMetaData.get(Role.class);
        FieldMetaData fmd = null;
        
        try {
            long id = rs.getLong("ROLE_ID");
            String name = rs.getString("ROLE_NAME");
            
            // Flags are stored as integers and read as true when nonzero, so ROLE_CAN_DELETE 2
            // gives deleteable true and 0 gives false; INACTIVE uses the opposite test below.
            int canDelete = rs.getInt("ROLE_CAN_DELETE");
            int inactive = rs.getInt("INACTIVE");
            int isUserRole = rs.getInt("IS_USER_ROLE");

            result = new Role(false);
            result.setId(id);
            
            fmd = cmd.getFieldMetaData("name");
            fmd.injectValue(result, name);

            fmd = cmd.getFieldMetaData("deleteable");
            fmd.injectValue(result, Boolean.valueOf(canDelete != 0));
            /* the column stores inactive, so the flag is inverted */
            fmd = cmd.getFieldMetaData("active");
            fmd.injectValue(result, Boolean.valueOf(inactive == 0));
            fmd = cmd.getFieldMetaData("userRole");
            fmd.injectValue(result, Boolean.valueOf(isUserRole != 0));
        } 
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
    
    
    
    /**
     * Returns null when the column is SQL NULL, which both by-action methods treat as a row
     * carrying no permission.
     */
    public String restoreResourceAction(ResultSet rs) throws PersistenceException {
        String action = null;
        
        try {
            action = rs.getString("RESOURCE_ACTION");
            return action;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }

    
    /**
     * Reads the permission columns and, through restoreRole, the role from the same row; returns
     * null unless that role is active and not a user role, so callers must check for null.
     */
    public Permission restorePermission(ResultSet rs, Resource resource) throws PersistenceException {
        Permission result = null;
        
        try {
            // JDBC getLong returns 0 for SQL NULL, so a row without a permission yields id 0 here
            // rather than failing.
            long id = rs.getLong("PERMISSION_ID");
            String resourceAction = rs.getString("RESOURCE_ACTION");
            boolean deleteable = rs.getInt("PERMISSION_CAN_DELETE") != 0;
            
            Role role = this.restoreRole(rs);
            if (role.isActive() && !role.isUserRole()) {
                result = new Permission(false);
                result.setId(id);
                
                ClassMetaData md = ClassMetaData.get(Permission.class);
                FieldMetaData fmd = null;
         
                fmd = md.getFieldMetaData("role");
                fmd.injectValue(result, role);
                 
                fmd = md.getFieldMetaData("resource");
                fmd.injectValue(result, resource);
    
                fmd = md.getFieldMetaData("action");
                fmd.injectValue(result, resourceAction);
                
                fmd = md.getFieldMetaData("deleteable");
                fmd.injectValue(result, Boolean.valueOf(deleteable));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
}
