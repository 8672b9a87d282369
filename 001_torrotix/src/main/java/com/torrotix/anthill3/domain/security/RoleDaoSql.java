package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for Role. Every query is looked up by key through getStatement, and the constants
 * below are those keys. Each RESTORE* statement must return columns in the order that
 * restore(ResultSet) reads them.
 */
public class RoleDaoSql
extends DaoSql<Role> {
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_ACTIVE_OR_INACTIVE_FOR_NAME = "RESTORE_ACTIVE_OR_INACTIVE_FOR_NAME";
    private static final String RESTORE_USER_ROLE = "RESTORE_USER_ROLE";
    private static final String RESTORE_OWNER_ROLE = "RESTORE_OWNER_ROLE";
    private static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    private static final String RESTORE_ALL_INACTIVE = "RESTORE_ALL_INACTIVE";
    private static final String RESTORE_ALL_FOR_USER = "RESTORE_ALL_FOR_USER";
    private static final String RESTORE_ALL_ACTIVE_FOR_USER = "RESTORE_ALL_ACTIVE_FOR_USER";
    private static final String RESTORE_ALL_INACTIVE_FOR_USER = "RESTORE_ALL_INACTIVE_FOR_USER";
    
    private static final String ADD_USER_TO_ROLE = "ADD_USER_TO_ROLE";
    private static final String IS_USER_IN_ROLE = "IS_USER_IN_ROLE";
    private static final String ACTIVATE="ACTIVATE";
    private static final String DEACTIVATE="DEACTIVATE";
    private static final String COUNT_ROLES_WITH_NAME="COUNT_ROLES_WITH_NAME";
    private static final String REMOVE_ALL_USERS_FROM_ROLE="REMOVE_ALL_USERS_FROM_ROLE";
    
    /**
     * Restores a role based on its name field. This can be used to see
     * if a role already exists with the given name. (no two roles can 
     * have the same name)
     * @param name
     * @return the restored Role
     * @throws PersistenceException
     */
    public Role restoreForName(String name) throws PersistenceException {
        Role result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
            stmt.setString(1, name);
            
            rs = stmt.executeQuery();
            
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Restores a role based on its name field. This can be used to see
     * if a role already exists with the given name. (no two roles can 
     * have the same name)
     * @param name
     * @return the restored Role
     * @throws PersistenceException
     */
    public Role restoreActiveOrInactiveForName(String name) throws PersistenceException {
        Role result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ACTIVE_OR_INACTIVE_FOR_NAME));
            stmt.setString(1, name);
            
            rs = stmt.executeQuery();
            
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Restores a User's User Role. (the Role that contains the user and
     * is not shared with other users)
     * @param user
     * @return the restored User Role
     * @throws PersistenceException
     */
    public Role restoreUserRole(User user) throws PersistenceException {
        Role result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_USER_ROLE));
            // A null user throws NullPointerException here, which the catch below rethrows as a
            // PersistenceException.
            stmt.setLong(1, user.getId());
            
            rs = stmt.executeQuery();
            
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    
    /**
     * Restores a resource's ownerRole. (the Role that contains the users who
     * can change permissions for a given Resource)
     * @param resource
     * @return the restored owner Role
     * @throws PersistenceException
     */
    public Role restoreOwnerRole(Resource resource) throws PersistenceException {
        Role result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_OWNER_ROLE));
            stmt.setLong(1, resource.getId());
            
            rs = stmt.executeQuery();
            
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }

    /**
     * Restores all the roles that the specified user is a member of.
     * @param user
     * @return
     * @throws PersistenceException
     */
    public Role[] restoreAllForUser(User user) throws PersistenceException {
        List resultList = new ArrayList();
        Role target = null;
        
        PreparedStatement stmt = null;
            
        try {
            // New users are answered without a query. The return is inside try, so the outer
            // finally still runs, with stmt still null.
            if (user.isNew()) {
                return new Role[0];
            }
            
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_USER));
            stmt.setLong(1, user.getId());
            
            ResultSet rs = stmt.executeQuery();
            // The result set has its own try/finally, so it is closed before the statement even
            // when restore fails partway through the rows.
            try {
                // restore returns null after the last row. No rows gives an empty array, never
                // null.
                while ((target = restore(rs)) != null) {
                    resultList.add(target);
                }
            }
            finally {
                close(rs);
            }
        } 
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(null, stmt);
        }
        
        return (Role[]) resultList.toArray(new Role[0]);
    }
    
    /**
     * Restores all persisted instances of the Role class.
     * @return the array of restored instances
     * @throws PersistenceException if any problem occurs
     */
    @Override
    public Persistent[] restoreAll() throws PersistenceException {
        List resultList = new ArrayList();
        Persistent target = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // The key is a literal here, not one of the constants, so it must match the statement
            // name exactly.
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
            
            rs = stmt.executeQuery();
            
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
        
        // The array type is Persistent[] to match the overridden signature, but every element is a
        // Role.
        Persistent result[] = new Persistent[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Restores all persisted instances of the Role class that are active.
     * @return the array of restored instances
     * @throws PersistenceException if any problem occurs
     */
    public Role[] restoreAllActive() throws PersistenceException {
        List resultList = new ArrayList();
        Role target = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_ACTIVE));
            
            rs = stmt.executeQuery();
            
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
        
        Role result[] = new Role[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Restores all persisted instances of the Role class that are inactive.
     * @return the array of restored instances
     * @throws PersistenceException if any problem occurs
     */
    public Role[] restoreAllInactive() throws PersistenceException {
        List resultList = new ArrayList();
        Role target = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_INACTIVE));
            
            rs = stmt.executeQuery();
            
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
        
        Role result[] = new Role[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * Restores the next Role from the specified result set.
     * @param rs the result set ready to be read
     * @return the restored Role or null if there isn't another Role
     * @throws PersistenceException if there are any problems reading from the result set
     * or otherwise.
     */
    @Override
    public Role restore(ResultSet rs) throws PersistenceException {
        Role result = null;
        
        ClassMetaData cmd = ClassMetaData.get(Role.class);
        // JDBC columns are 1-based, so col starts at 0 and is incremented before each read.
        int col = 0;

        try {
            // When there is no further row the result stays null, which is how callers'
            // while-loops know to stop.
            if (rs.next()) {
                col++;
                // Fixed column order: id, name, canDelete, isUserRole, isSecondAuthRequired,
                // inactive. Flags are ints, and any nonzero value reads as true.
                long id = rs.getLong(col);
                col++;
                String name = rs.getString(col);
                col++;
                int canDelete = rs.getInt(col);
                col++;
                int isUserRole = rs.getInt(col);
                col++;
                int isSecondAuthRequired = rs.getInt(col);
                col++;
                int inactive = rs.getInt(col);
                
                // Built as not new because the row already exists.
                result = new Role(false);
                
                result.setId(id);
                
                // Fields are injected by their string names, so renaming a field in Role breaks
                // this at run time, not at compile time.
                cmd.injectFieldValue(result, "name", name);
                cmd.injectFieldValue(result, "deleteable", Boolean.valueOf(canDelete != 0));
                // The column holds "inactive" but the field is "active", so the sense flips: 0
                // gives active=true, and 1 (or any nonzero) gives active=false.
                cmd.injectFieldValue(result, "active", Boolean.valueOf(inactive == 0));
                cmd.injectFieldValue(result, "userRole", Boolean.valueOf(isUserRole != 0));
                cmd.injectFieldValue(result, "secondAuthRequired", Boolean.valueOf(isSecondAuthRequired != 0));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }
    
    /**
     * Inserts the persistent. If the role isn't a user role, then also add the user to the role.
     * @param role
     * @throws PersistenceException
     */
    @Override
    public void insert(Role role) throws PersistenceException {
    	// This runs outside the try, so whatever assertPermission throws reaches the caller
    	// unwrapped and no SQL runs. The check is "read" on SECURITY_ADMIN.
    	SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        PreparedStatement pstmt = null;
        
        try {
            // Do actual add
            pstmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Parameters 1-5 must match the INSERT placeholders: id, name, deleteable, userRole,
            // secondAuthRequired. Booleans are written as 1/0.
            pstmt.setLong(1, role.getId());
            pstmt.setString(2, role.getName());
            pstmt.setInt(3, role.isDeleteable() ? 1 : 0);
            pstmt.setInt(4, role.isUserRole() ? 1 : 0);
            pstmt.setInt(5, role.isSecondAuthRequired() ? 1 : 0);

            pstmt.executeUpdate();
            // The first statement is closed before pstmt is reassigned. The finally only sees the
            // last statement.
            close(pstmt);
            
            // For a non-user role, the DAO's user becomes a member right after the insert. A user
            // role gets no membership row here.
            if (!role.isUserRole()) { // if this is not a user role
                // Add User to this Role
                pstmt = getConnection().prepareStatement(getStatement(ADD_USER_TO_ROLE));
                pstmt.setLong(1, user.getId());
                pstmt.setLong(2, role.getId());

                pstmt.executeUpdate();            

            }
            
        } catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        } finally {
            close(pstmt);
        }
    }
    
    /**
     * Updates the name and second-authentication setting of the role with
     * the role's id in the database.
     * @param role
     * @throws PersistenceException
     */
    @Override
    public void update(Role role) throws PersistenceException {
    	SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        PreparedStatement pstmt = null;
        
        try {
            // Do actual update
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // Only name and the second-auth flag are written, with the id bound last. deleteable,
            // userRole and active are never changed by update.
            int col = 0;
            col++;
            pstmt.setString(col, role.getName());
            col++;
            pstmt.setInt(col, role.isSecondAuthRequired() ? 1 : 0);
            col++;
            pstmt.setLong(col, role.getId());

            pstmt.executeUpdate();            
        } 
        catch (Exception e) {
            throw new PersistenceException("Error updating Role in database", e);
        }
        finally
        {
        	close(pstmt);
        }
    }
    
    /**
     * Adds the specified user to the role. If the current user is an admin,
     * then add the user without requiring the current user to be in the role.
     * @param assignee
     * @param role
     * @throws PersistenceException
     * //FIXME: DAO Code should not contain logic. to Business Layer
     */
    public void addUserToRole(User assignee, Role role) 
    throws PersistenceException {
    	SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
    	
        PreparedStatement stmt = null;
        int col = 0;
        try {
            // Admins may add anyone. Everyone else may only add to roles that the DAO's user (not
            // the assignee) already belongs to.
            if (user.isAdmin() || isUserInRole(role)) {
            	
            	
                stmt = getConnection().prepareStatement(getStatement(ADD_USER_TO_ROLE));
                
                col++;
                stmt.setLong(col, assignee.getId());
                col++;
                stmt.setLong(col, role.getId());
                
                stmt.executeUpdate();
            }
            else {
                // This is thrown inside the try, so the catch below wraps it, and callers see it
                // as the cause of "Error storing object in database".
                throw new PersistenceException ("User can not grant role membership to a role they are not in.");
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
     * @deprecated
     * @see #deactivate(Role)
     */
    @Override
    @Deprecated
    public void delete(Role target) 
    throws PersistenceException {
    	// Never removes the row. It applies deactivate's permission and deleteable checks.
    	deactivate(target);
    }
      
    /**
     * Marks the role as active.
     * @param role
     * @throws PersistenceException
     */
    public void activate(Role role) 
    throws PersistenceException {
    	SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
    	PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(ACTIVATE));
            stmt.setLong(1, role.getId());
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error activating Role '" + role.getId() 
                    + "' in database", e);
        }
        finally {
            close (stmt);
        }
    }
    
    /**
     * In the database, handles the removal/deactivation of the specified persistent.
     * @param role
     * @throws PersistenceException
     */
    public void deactivate(Role role) 
    throws PersistenceException {
    	SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        // A role that is not deleteable throws at once, and no SQL runs.
        if (role.isDeleteable()) {
            PreparedStatement stmt = null;
            try {
            	// deactivating a role also removes all users from it
            	stmt = getConnection().prepareStatement(getStatement(REMOVE_ALL_USERS_FROM_ROLE));
            	stmt.setLong(1, role.getId());
            	stmt.executeUpdate();
            	// Closed before stmt is reused for the second statement, since the finally closes
            	// only the last one.
            	close(stmt);
            	
                // mark as deleted
                stmt = getConnection().prepareStatement(getStatement(DEACTIVATE));
                stmt.setLong(1, role.getId());
                
                stmt.executeUpdate();
            }
            catch (Exception e) {
                throw new PersistenceException("Error deactivating Role '" + role.getId() 
                        + "' in database", e);
            }
            finally {
            	close (stmt);
            }
        }
        else {
            throw new PersistenceException("Role '" + role.getId() + "' cannot "
                    + "be deactivated");
        }
    }
    
    /**
     * True when IS_USER_IN_ROLE returns at least one row for the DAO's user and this role. Never
     * returns null.
     */
    public Boolean isUserInRole(Role role) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Boolean result = Boolean.FALSE;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(IS_USER_IN_ROLE));
            stmt.setLong(1, user.getId());
            stmt.setLong(2, role.getId());
            rs = stmt.executeQuery();
            result = Boolean.valueOf(rs.next());
        }
        catch (Exception e) {
            throw new PersistenceException ("Error checking if User is in Role", e);
        }
        finally {
        	close (rs, stmt);
        }
        return result;
    }
    
    
    
    /**
     * Gives 0 when the query returns no row. Only the first column of the first row is read.
     */
    public Long countRolesWithName(String name) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Long result = Long.valueOf(0);
        
        try {
            stmt = getConnection().prepareStatement(getStatement(COUNT_ROLES_WITH_NAME));
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = Long.valueOf(rs.getLong(1));
            }
        }
        catch (Exception e) {
            throw new PersistenceException ("Error checking if User is in Role", e);
        }
        finally {
        	close(rs, stmt);
        }
        
        return result;
    }
}
