/*
 * An abstract, persistent record for a source of users, holding a name, description, sort order,
 * flags and an optional link to an AuthorizationRealm. The link is stored as a Handle and the
 * realm object is dereferenced lazily on first read. activate and deactivate pass this object to a
 * write-transaction delegate run in the current UnitOfWork. The setters for name, description,
 * authorization realm and sort order mark the object dirty, while the flag setters only assign.
 * Subclasses decide whether user and password management are allowed and which login module
 * applies.
 */
package com.torrotix.anthill3.domain.authentication;

import com.torrotix.anthill3.domain.authorization.AuthorizationRealm;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericWriteTransactionDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * The AuthenticationRealm defines the behavior of a logical repository of
 *     users.
 *
 */
public abstract class AuthenticationRealm
extends AbstractPersistent {

    /*--------------------------------------
     |
     |                 Data
     |
     \------------------------------------*/
    private static final long serialVersionUID = 1L;
    
    public static final String AUTH_REALM_OPTION = "authenticationRealm";

    private String name;

    private String description;

    /**
     * The Handle is the stored reference. authRealm below caches the object it points to and is
     * filled on demand by getAuthorizationRealm.
     */
    private Handle authRealmHandle;

    private AuthorizationRealm authRealm;

    private int sortOrder;


    /**
     * Starts true, and no setter for it appears in this class.
     */
    private boolean deletable = true;

    private boolean secondary = false;

    /**
     * Protected, so subclasses can set these two flags directly as well as through the setters.
     */
    protected boolean activateUsers = false;

    protected boolean createUsers = false;


   /*--------------------------------------
    |
    |              Constructors
    |
    \-------------------------------------*/
    /**
     * No-argument constructor
     */
    public AuthenticationRealm(){
        super();
    }

    protected AuthenticationRealm(boolean isNew) {
        super(isNew);
    }

    /*--------------------------------------
     |
     |            Factory Methods
     |
     \-------------------------------------*/
    public void activate() throws PersistenceException {
        // Requires a current UnitOfWork. This realm is the delegate's only argument, declared as
        // AuthenticationRealm, and deactivate follows the same shape.
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericWriteTransactionDelegate(
                AuthenticationRealm.class,
                "activate",
                new Class[] {AuthenticationRealm.class},
                this);
        scope.executeDelegate(delegate);
    }

    public void deactivate() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericWriteTransactionDelegate(
                AuthenticationRealm.class,
                "deactivate",
                new Class[] {AuthenticationRealm.class},
                this);
        scope.executeDelegate(delegate);
    }

    /*--------------------------------------
     |
     |             Data Accessors
     |
     \-------------------------------------*/
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // setDirty flags the object as changed within the persistence layer before the new value
        // is stored.
        this.setDirty();
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.setDirty();
        this.description = description;
    }

    public AuthorizationRealm getAuthorizationRealm() {
        // The Handle is dereferenced only when the cache is empty and a handle exists. After that
        // the cached object is returned without dereferencing again, and with no handle the result
        // is null.
        if (this.authRealm == null && this.authRealmHandle != null) {
            this.authRealm = (AuthorizationRealm) this.authRealmHandle.dereference();
        }
        return this.authRealm;
    }

    public void setAuthorizationRealm(AuthorizationRealm authRealm) {
        this.setDirty();
        this.authRealm = authRealm;
        // Keeps the handle and the cache consistent: null clears both, and otherwise a new Handle
        // is built from the given realm.
        this.authRealmHandle = (authRealm == null) ? null : new Handle(authRealm);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.setDirty();
        this.sortOrder = sortOrder;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public boolean isActivateUsers() {
        return activateUsers;
    }

    public void setActivateUsers(boolean activateUsers) {
        // Unlike setName and the other data setters, this setter and the next two do not call
        // setDirty.
        this.activateUsers = activateUsers;
    }

    public boolean isCreateUsers() {
        return createUsers;
    }

    public void setCreateUsers(boolean createUsers) {
        this.createUsers = createUsers;
    }

    public void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }

    public boolean getAllowsUserManagement() {
        // Bean-style getters that forward to the abstract methods, so callers can read the values
        // as properties.
        return this.allowsUserManagement();
    }

    public boolean getAllowsPasswordManagement() {
        return this.allowsPasswordManagement();
    }

    public boolean getUserCaseSensitive() {
        // Always false at this level. A subclass can override it.
        return false;
    }

    /*--------------------------------------
     |
     |          Subclass Overrides
     |
     \-------------------------------------*/
    public abstract boolean allowsUserManagement();

    public abstract boolean allowsPasswordManagement();

    public abstract String getLoginModule();

}
