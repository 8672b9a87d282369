package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.GenericWriteTransactionDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.logging.PerfLogger;
import com.torrotix.commons.util.logging.PerfLoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Aggregates related information and methods for user authority.
 */
@SuppressWarnings("nls")
public class Authority {
    /** Logging routine */
    private static final Logger log = Logger.getLogger(Authority.class);
    /** Alternate Logging routine for Performance */
    protected static final PerfLoggerFactory perfLogger = 
            PerfLoggerFactory.getLoggerFactory(Authority.class);

    /** Well known username for the administrator */
    public static final String ADMIN_USERNAME = "admin";
    
    /** Stores thread local authority */
    private static ThreadLocal<Authority> threadBoundAuth = new ThreadLocal<Authority>();

    /**
     * @return the authority bound to the thread, or a new unbound one
     */
    public static Authority getInstance() {
        Authority result = threadBoundAuth.get();
        if (result == null) {
            result = new Authority();
        }
        
        return result;
    }
    
    /** The user that owns this Authority object */
    private User user = null;
    /** cache of permissions */
    private HashMap<Handle, Map<String, Boolean>> hasPermissionCache = new HashMap<Handle, Map<String, Boolean>>();

    /**
     * use getInstance
     * @see #getInstance()
     */
    protected Authority() {
        super();
    }
    
    /** 
     * @return true if this object is bound to the current thread
     */
    public boolean isBound() {
        return this.equals(threadBoundAuth.get());
    }

    /** 
     * Binds this Authority to the current thread
     */
    public void bindThread() {
        if (this.isBound()) {
            log.warn("This thread is already bound to this Authority");
        } else {
            Object that = threadBoundAuth.get();
            if (that != null) {
                log.warn("Supplanting previously bound Authority");
            }
            
            threadBoundAuth.set(this);
        }
    }
    
    /** 
     * Unbinds this Authority from the current thread
     */
    public void unbindThread() {
        Object that = threadBoundAuth.get();
        if (that == null) {
            log.warn("Authority attempting to unbind from thread that is not currently bound");
        } else if (!this.equals(that)) {
            log.warn("Authority attempting to unbind from thread that is bound to a different Authority");
        } else {
            threadBoundAuth.set(null);
        }
    }
    
    /**
     * Authenticates a user
     * @param realm The realm to authenticate against
     * @param username The user name
     * @param password The user password
     * @return the authenticated user
     * @throws AuthorizationException thrown if authorization fails
     */
    public User authenticate(AuthenticationRealm realm, String username, String password) 
    throws AuthorizationException {
        PerfLogger perf = perfLogger.start("#authenticate");
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericWriteTransactionDelegate(
                Authority.class, "authenticate", new Class[] { String.class, String.class, Long.class }, 
                username, password, realm.getId());
        
        User user;
        try {
            user = (User)scope.executeDelegate(delegate);
        	perf.debug("Anthill authentication determined the user as " + user);
            if (log.isDebugEnabled()) {
                log.debug("Anthill authentication determined the user as " + user);
            }
        } catch (PersistenceException e) {
        	perf.debug("Exception when authenticating user " + realm.getName() + " :: " + username, e);
            throw new AuthorizationException(e);
        }
        
        if (user == null) {
        	perf.debug("Authentication failed for " + realm.getName() + " :: " + username);
            if (log.isDebugEnabled()) {
                log.debug("Authentication failed for " + realm.getName() + " :: " + username);
            }
        } else {
        	perf.debug("done authenticating " + user);

	        // if user successfully authenticated, store the logged in user 
	        // in the Unit of Work.
	        scope.setUser(user);
        }
        
        return user;
    }
    
    /**
     * Law of Demeter vicar
     * @see #hasSecurityManagement(Resource)
     * @param persistent The persistent object to check
     * @return True if the current unit of work user can change permissions on persistent object
     * @throws PersistenceException thrown if there is an internal error accessing persistence 
     */
    public boolean hasSecurityManagement(Persistent persistent) 
    throws PersistenceException {
        Resource resource = null;
        try {
            resource = ResourceFactory.getInstance().restoreForPersistent(persistent);
            if (resource == null) {
                throw AuthorizationRuntimeException.createExceptionForCurrentUser("security", persistent.getName());
            }
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        return hasSecurityManagement(resource);
    }
    
    /**
     * @param resource The resource to check
     * @return True if the current unit of work user can change permissions on resource
     * @throws PersistenceException thrown if there is an internal error accessing persistence 
     */
    public boolean hasSecurityManagement(Resource resource) 
    throws PersistenceException {
        return hasPermission(resource, "security");
    }
    
    /**
     * Checks if the current unit of work user can perform the specified action on the
     * specified resource.
     * @see #hasPermission(Handle,String)
     * @param handle Handle to the resource to check
     * @param action The action to check 
     */
    public void assertPermission(Handle handle, String action) {
        try {
            // Explicitly force the admin user to have permission to do anything
            User user = updateUser();
            boolean admin = (user != null && (user.isAnthill() || user.isAdmin()));
            if (!admin) {
                // use persistent vs. resource because the check must take
                // place against the object type that it is against, 
                // such as org, folder, project, etc.
                Persistent persistent = getPersistentForHandle(handle);
                assertPermission(persistent, action);
            }
        } catch (PersistenceException e) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                    action, handle.getClass().getSimpleName() + " " + handle.getId());
        }
    }
    
    /**
     * Checks if the current unit of work user can perform the specified action on the
     * specified resource.
     * @see #hasPermission(Persistent,String)
     * @param persistent The persistent object to check
     * @param action The action to check 
     */
    public void assertPermission(Persistent persistent, String action) {
        try {
            boolean result = checkPermission(persistent, action);
            if (!result) {
                throw AuthorizationRuntimeException.createExceptionForCurrentUser(action, persistent.getName());    
            }
        } catch (PersistenceException e) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                    action, persistent.getName());
        }
    }
    
    /**
     * Checks if the current unit of work user can perform the specified action on the
     * specified resource.
     * @see #hasPermission(Persistent, String)
     * @param handle Handle to the resource to check
     * @param action The action to check 
     */
    public boolean hasPermission(Handle handle, String action) throws PersistenceException {
        // Explicitly force the admin user to have permission to do anything
        User user = updateUser();
        boolean result = (user != null && (user.isAnthill() || user.isAdmin()));
        if (!result) {
            // use persistent vs. resource because the check must take
            // place against the object type that it is against, 
            // such as org, folder, project, etc.
            Persistent persistent = getPersistentForHandle(handle);
            result = hasPermission(persistent, action);
        }
        
        return result;
    }
    
    /**
     * Checks if the current unit of work user can perform the specified action on the
     * specified resource.
     * @param persistent The persistent object to check
     * @param action The action to check 
     */
    public boolean hasPermission(Persistent persistent, String action) throws PersistenceException {
        boolean result = checkPermission(persistent, action);
        return result;
    }

    /**
     * Gets the list of permitted actions for a given resource.
     * @return The actions that the current user is permitted to execute on resource
     * @throws PersistenceException thrown if there is an internal error accessing persistence
     */
    public ResourceAction[] getActionsForResource(Resource resource) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = 
                new GenericNonPersistentDelegate(Permission.class, 
                        "getActionsForResource", 
                        new Class[] { Resource.class }, 
                        resource);
        Object[] temp = (Object[]) scope.executeDelegate(delegate);
        ResourceAction[] result = new ResourceAction[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }

    /**
     * Gets the list of permitted actions for a given resource.
     * @param handle Handle to the resource to check
     * @return The actions that the current user is permitted to execute on resource
     * @throws PersistenceException thrown if there is an internal error accessing persistence
     */
    public ResourceAction[] getActionsForResource(Handle handle)
    throws PersistenceException {
        return getActionsForResource((Resource) handle.dereference());
    }
    
    /**
     * Gets a list of users that are granted permission on a persistent
     * @param persistent The persistent to check 
     * @param resourceAction If non-null, this restricts the search to only users
     * who are permitted to perform the specified action on the specified persistent.
     * @return the list of users that match the criteria
     * @throws PersistenceException thrown if there is an internal error accessing persistence 
     */
    public User[] getUsersWithPermissionToPersistent(Persistent persistent, String resourceAction) 
    throws PersistenceException {
        return getUsersWithPermissionToPersistent(new Handle(persistent), resourceAction);
    }
    
    public User[] getUsersWithPermissionToPersistent(Handle handle, String resourceAction) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = 
                new GenericDelegate(User.class,  
                        "getUsersWithPermissionToPersistent", 
                        new Class[] { Handle.class, String.class },
                        handle,
                        resourceAction);
        Object[] temp = (Object[]) scope.executeDelegate(delegate);
        User[] result = new User[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }
    
    /**
     * Flushes the permissions cache
     */
    public synchronized void flushCache() {
        hasPermissionCache.clear();
    }
    
    /**
     * @return The current unit of work user
     */
    protected User getCurrentUser() {
        User currentUser = null;
        if (UnitOfWork.hasCurrent()) {
            currentUser = UnitOfWork.getCurrent().getUser();
        }
        return currentUser;
    }
    
    /**
     * @param handle The handle to restore
     * @return The persistent for the handle
     * @throws PersistenceException
     */
    protected Persistent getPersistentForHandle(Handle handle) throws PersistenceException {
        if (handle.getTargetClass().equals(Resource.class)) {
            return handle.dereference();
        }
        else {
            Persistent result = ResourceFactory.getInstance().restoreForPersistent(handle);
            return result != null ? result : handle.dereference();
        }
    }
    
    /**
     * Checks if the current user has permission on a persistent
     * @param persistent The persistent to check
     * @param actionName The action to check
     * @return True if the current user has permission
     * @throws PersistenceException thrown if there is an internal error accessing persistence 
     */
    protected synchronized boolean checkPermission(Persistent persistent, String actionName) 
    throws PersistenceException {
        boolean debugEnabled = log.isDebugEnabled();
        Boolean hasPermission = null;
        
        // check for a new persistent 
        if (persistent.isNew()) {
            // Default ALL actions for a new persistent
            hasPermission = true;
        }
        else {
            updateUser();
            
            // Explicitly check if the current user is the admin user so that administrative
            // actions can always succeed.
            if (user != null && (user.isAnthill() || user.isAdmin())) {
                hasPermission = true;
            }
            else {
                // Lookup actions cache for this object.
                Handle handle = Handle.valueOf(persistent);
                Map<String, Boolean> actionsMap = hasPermissionCache.get(handle);
                
                // 使用缓存, 如果没取得, 则实时计算权限
                if (actionsMap == null) {
                    actionsMap = new HashMap<String, Boolean>();
                    
                    // Load resource; if there is no resource, permission is granted.
                    Resource resource;
                    if (persistent instanceof Resource) {
                        resource = (Resource)persistent;
                    }
                    else {
                        resource = ResourceFactory.getInstance().restoreForPersistent(persistent);
                    }
                    
                    if (resource != null) {
                        // Add all actions in the resource type in a false state as a "deny by default"
                        ResourceAction[] typeActions = resource.getResourceType().getActions();
                        for (int i = 0; i < typeActions.length; i++) {
                            actionsMap.put(typeActions[i].getName(), Boolean.FALSE);
                        }
                        
                        // Lookup the actions for the resource as permitted by the user.
                        ResourceAction[] actions = getActionsForResource(resource);
                        if (debugEnabled) {
                            log.debug("User '" + user + "' has " + actions.length 
                                    + " permitted actions to '" + persistent.getName() 
                                    + "', resource " + resource.getId() + ", required action is " 
                                    + actionName);
                        }
                        
                        for (int i = 0; i < actions.length; i++) {
                            if (debugEnabled) {
                                log.debug("User '" + user + "' has '" + actions[i].getName() + "', caching...");
                            }
                            actionsMap.put(actions[i].getName(), Boolean.TRUE);
                        }
                    }
                    hasPermissionCache.put(handle, actionsMap);
                }
                
                if (actionsMap.isEmpty() && debugEnabled) {
                    log.debug("Could not find any actions for the type of persistent "
                            + persistent.getName());
                }
                
                hasPermission = actionsMap.get(actionName);
                if (debugEnabled) {
                    if (hasPermission != null) {
                        log.debug("User '" + user + "' has cached permission of '" 
                                + actionName + "' on '" + persistent.getName() 
                                + "' of " + hasPermission);
                    }
                    else {
                        log.debug("User '" + user + "' granted unknown action '" 
                                + actionName + "' on '" + persistent.getName());
                    }
                }
            }
        }
       
        return hasPermission == null ? true : hasPermission.booleanValue();
    }
    
    /**
     * @return the current user for the Authority
     */
    private synchronized User updateUser() {
        User currentUser = getCurrentUser();
        if (!ObjectUtil.isEqual(currentUser, user)) {
            if (log.isDebugEnabled()) {
                log.trace("Authority user has changed from " + user + " to " + currentUser);
            }
            flushCache();
            user = currentUser;
        }
        
        return currentUser;
    }
}
