/*
 * Singleton factory that restores and changes Role objects through the current UnitOfWork. Each
 * method fetches UnitOfWork.getCurrent() and then either calls restore or restoreAll directly or
 * executes a delegate that names a Role method by string, along with its parameter types and
 * argument. Activate and deactivate go through a write-transaction delegate, and the name count
 * goes through a non-persistent delegate. Methods returning several roles sort them by name with
 * Persistent.NameComparator. Every call therefore depends on a unit of work being current on the
 * calling thread.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.GenericWriteTransactionDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class RoleFactory extends Factory
{
    // //
    // Singleton implementation
    // //
    
    private static RoleFactory instance = new RoleFactory();
    
    
    public static RoleFactory getInstance()
    {
        return instance;
    }

    
    /**
     * Copies into a new Role[] so the result has the Role array type whatever runtime type was
     * returned, then sorts the copy by name. A null input returns null, and a non-Role element
     * makes System.arraycopy throw ArrayStoreException.
     */
    private static Role[] convertPersistentArray(Persistent[] persistentArray) {
        if (persistentArray == null) {
            return null;
        }
        
        Role[] result = new Role[persistentArray.length];
        System.arraycopy(persistentArray, 0, result, 0, persistentArray.length);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    
    /**
     * Private, so getInstance is the only way to reach the factory.
     */
    private RoleFactory()
    {
        super();
    }
    
    
    // //
    // Persistence methods
    // //
    
    /**
     * Gets the role created for the given user.
     * 
     * @param user
     * @return
     * @throws PersistenceException
     */
    public Role restoreUserRole(User user)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The method name string and the Class array passed to the delegate must match the Role
        // method it is meant to invoke; the same pattern repeats in the methods below.
        GenericDelegate delegate =
            new GenericDelegate(Role.class, "restoreUserRole",
                    new Class[] {User.class}, user);
        
        Role result = (Role) scope.executeDelegate(delegate);
        
        return result;
    }

    /**
     * Gets all roles for the given user.
     * 
     * @param user
     * @return
     * @throws PersistenceException
     */
    public Role[] restoreAllForUser(User user)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(Role.class, "restoreAllForUser",
                    new Class[] {User.class}, user);
        
        // The delegate result is cast to Role[] and sorted in place, so the caller receives that
        // same array, whereas convertPersistentArray sorts a copy.
        Persistent[] result = (Role[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());

        return (Role[]) result;
    }
    
    
    /**
     * Gets the role used to own this resource
     * but not for authority.
     * 
     * @param resource
     * @return
     * @throws PersistenceException
     */
    public Role restoreOwnerRole(Resource resource)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(Role.class, "restoreOwnerRole",
                    new Class[] {Resource.class}, resource);
        
        Role result = (Role)scope.executeDelegate(delegate);
        
        return result;
    }
    
    
    /**
     * Restores role with given id.
     */
    public Role restore(Long id)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(Role.class, id);
    }

    
    /**
     * Restores role with given name. 
     */
    public Role restoreForName(String name)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Name lookup goes through the shared RestoreForNameDelegate instead of a GenericDelegate
        // that names a method.
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Role.class, name);
        
        Role result = (Role)scope.executeDelegate(delegate);
                
        return result;
    }


     /**
      * Restores all roles.
      */
    public Role[] restoreAll()
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // restoreAll yields a Persistent[]; convertPersistentArray retypes it and orders it by
        // name.
        Persistent[] allRoles = scope.restoreAll(Role.class);
        
        return convertPersistentArray(allRoles);
    }
    
    
    /**
     * Restores all active roles.
     */
    public Role[] restoreAllActive()
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // An empty Class array names the no-argument form, and no argument is passed.
        GenericDelegate delegate =
            new GenericDelegate(Role.class, "restoreAllActive", new Class[0]);
        
        Persistent [] result = (Persistent[]) 
                scope.executeDelegate(delegate);
        
        return convertPersistentArray(result);
    }
    
    
    /**
     * Restores all inactive roles.
     */
    public Role[] restoreAllInactive()
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate =
            new GenericDelegate(Role.class, "restoreAllInactive", new Class[0]);
        
        Persistent [] result = (Persistent[]) 
                scope.executeDelegate(delegate);
        
        return convertPersistentArray(result);
    }
    

    /**
     * Returns true if the given role is associated with the current user.
     */
    public boolean isUserInRole(Role role)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = 
            new GenericDelegate(Role.class, "isUserInRole", new Class[] {Role.class}, role);
        
        // The delegate returns a Boolean, which is unboxed into the primitive result.
        Boolean result = (Boolean)scope.executeDelegate(delegate);
        
        return result.booleanValue();
    }

    /**
     * Deactivates the given role.
     * 
     * @param role
     * @throws PersistenceException
     */
    public void deactivate(Role role)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Declared as GenericDelegate, since the write-transaction delegate is a subtype; the call
        // returns nothing and exists only for its effect.
        GenericDelegate delegate =
            new GenericWriteTransactionDelegate(Role.class,
            		"deactivate", new Class[] {Role.class}, role);
        
        scope.executeDelegate(delegate);
    }
    

    /**
     * Activates the given role.
     * 
     * @param role
     * @throws PersistenceException
     */
    public void activate(Role role)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericWriteTransactionDelegate(Role.class,
            		"activate", new Class[] {Role.class}, role);
        
        scope.executeDelegate(delegate);
    }

    
    /**
     * Returns the number of roles with the given name.
     * 
     * @param name
     * @throws PersistenceException
     */
    public Long countRolesWithName(String name)
    throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // A non-persistent delegate is used because the result is a Long count rather than a
        // persistent object.
        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(Role.class,
                    "countRolesWithName", new Class[] {String.class}, name);
        
        return (Long) scope.executeDelegate(delegate);
    }
}
