package com.torrotix.anthill3.domain.authorization;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericWriteTransactionDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import javax.security.auth.callback.Callback;

public abstract class AuthorizationRealm extends AbstractPersistent {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private boolean deletable;

    public AuthorizationRealm() {
        super();
    }

    /**
     * Create a new instance with the given information. Should only be used
     * for creating new persistents.
     * @param isNew True if it is a new persistent instance.
     */
    protected AuthorizationRealm(boolean isNew) {
        super(isNew);
    }

    /**
     * Get the Name
     * @return the Name
     */
    public String getName() {
        return name;
    }

    public void activate() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
                new GenericWriteTransactionDelegate(
                        AuthorizationRealm.class,
                        "activate",
                        new Class[] {AuthorizationRealm.class},
                        this);
        scope.executeDelegate(delegate);
    }

    public void deactivate() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
                new GenericWriteTransactionDelegate(
                        AuthorizationRealm.class,
                        "deactivate",
                        new Class[] {AuthorizationRealm.class},
                        this);
        scope.executeDelegate(delegate);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#delete()
     */
    @Deprecated
    public void delete() {
        try {
            deactivate();
        }
        catch (PersistenceException pe) {
            throw new UnableToDeleteException(pe.getMessage(), pe);
        }
    }

    /**
     * Sets the Name
     * @param name new Name
     */
    public void setName(String name) {
        setDirty();
        this.name = name;
    }

    /**
     * Get the Description
     * @return the Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the Description
     * @param description new Description
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * Get the Deletable
     * @return the Deletable
     */
    public boolean isDeletable() {
        return deletable;
    }

    /**
     * @return true if new projects, users and groups allow editing of
     * role mappings.
     */
    public boolean getAllowsRoleManagement() {
        return allowsRoleManagement();
    }

    /**
     * @return true if new projects, users and groups allow editing of
     * role mappings.
     */
    public abstract boolean allowsRoleManagement();

    /**
     * Get the callbacks for this login module.
     * @return The callbacks.
     */
    public abstract Callback[] getCallbacks();
    
    public abstract Role[] getUserRoles(User user, Callback[] callbacks) throws AuthorizationException;
}
