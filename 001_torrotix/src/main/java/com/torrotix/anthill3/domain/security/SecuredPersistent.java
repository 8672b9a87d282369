package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * An abstract persistent that is secured by a security resource. 
 * This class will create and maintain its security resource. 
 */
public abstract class SecuredPersistent
extends AbstractPersistent {
    //////////////////////////////////////////////////////////////////////////////
    // Constants
    //
    
    private static final long serialVersionUID = 1L;
    
    
    //////////////////////////////////////////////////////////////////////////////
    // Variables
    //
    
    private Resource securityResource;
    
    
    //////////////////////////////////////////////////////////////////////////////
	// Constructors
	//

    /**
     * Construct a new SecuredPersistent
     * @param isNew Whether the persistent object is new or not.
     */
    public SecuredPersistent(boolean isNew)  {
        // This runs before the subclass's field initialisers, so getResourceName() and
        // getResourceType() see subclass fields unset. For example, SystemFunction's name is still
        // null when its resource is created here.
        super(isNew);
        
        if (isNew) {
            initSecurityResource();
        }
    }

    
    //////////////////////////////////////////////////////////////////////////////
	// Accessors
	//

    /**
     * Returns the resource type of this object.
     * @return the resource type of this object.
     */
    public abstract ResourceType getResourceType();
    
    
    /**
     * Returns the security resource name.
     * @return the security resource name.
     */
    protected String getResourceName() {
        return getName();
    }
    
    
    /**
     * Initialize the security resource for this object.
     */
    protected void initSecurityResource() {
        // Created lazily and only inside a current UnitOfWork. Outside one, the field stays null,
        // getSecurityResource returns null, and later calls try again.
        if (securityResource == null) {
            if (UnitOfWork.hasCurrent()) {
                try {
                    // A persisted object reuses its stored resource. A new Resource is created
                    // only when none is found, including for persisted objects that have none.
                    if (!isNew()) {
                        securityResource = 
                            ResourceFactory.getInstance().restoreForPersistent(this);
                    }
                    
                    if (securityResource == null) {
                        securityResource = new Resource(true, getResourceName(), 
                                getResourceType(), Handle.valueOf(this));
                    }
                }
                catch (PersistenceException e) {
                    // Rethrown unchecked so that getSecurityResource and constructors need no
                    // throws clause.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    
    /**
     * Returns the security resource for this object.
     * @return the security resource for this object.
     */
    public Resource getSecurityResource() {
        initSecurityResource();
        return securityResource;
    }
    
    
    /**
     * Updates the security resource name.
     */
    protected void updateResourceName() {
        Resource resource = getSecurityResource();
        if (resource != null) {
            resource.setName(getResourceName());
        }
    }
    
    
    /**
     * Returns the pre-commit list of persisents. If a persistent has its object 
     * tree updated before it is committed, then this method should be overriden 
     * to return a list of all the objects being persisted.
     * @return the pre-commit list of persisents or null.
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        // Reads the field rather than getSecurityResource(), so building this list never creates a
        // resource.
        helper.addIfNotNull(securityResource);
        return helper.getArray();
    }
    
    
    /**
     * Separate from the current unit of work.
     */
    @Override
    public void separateFromCurrentUnitOfWork() {
        super.separateFromCurrentUnitOfWork();
        if (securityResource != null) {
            securityResource.separateFromCurrentUnitOfWork();
        }
    }
}
