/*
 * Represents a web server in a distributed setup: its address, its active flag, who can reach it
 * and how many agents use it. Every field change goes through the overridden setDirty, which asks
 * Authority for the manage permission before the object is marked dirty. The server named
 * PRIMARY_SERVER_NAME always counts as active and cannot be switched off or on. Activating any
 * other server consumes a distributed web server license from LicenseService. On its first store,
 * a new server also creates its own security Resource.
 */
package com.torrotix.anthill3.domain.distribution;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.services.license.LicenseService;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

public class DistributedServer extends AbstractPersistent
        implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * isPrimary compares against this name, so renaming a server to or from it changes whether
     * that server counts as primary.
     */
    public static final String PRIMARY_SERVER_NAME = "AnthillPro3-Main";
    
    public static final String PERMISSION_ACCESS = "access";
    public static final String PERMISSION_SECURITY = "manage";
    
    String name = null;
    String description = null;
    String host = null;
    int port = 0;
    boolean secure = false;
    boolean active = false;
    /**
     * Null means the count has not been loaded yet. getAgentsUsingCount fills it on first use.
     */
    Long agentsUsingCount = null;
    
    boolean accessibleByAll = false;
    
    /**
     * Keeps store from creating a second security Resource for the same new instance.
     */
    private boolean isStored = false;
    
    //--------------------------------------------------------------------------
    public DistributedServer() {
        this(true);
        // A server built this way starts with a count of zero, so getAgentsUsingCount never
        // queries the factory for it.
        this.agentsUsingCount = Long.valueOf(0);
    }


    //--------------------------------------------------------------------------
    /**
     * Constructor (package access, called by Factory).
     */
    DistributedServer(boolean isNew) {
        super(isNew);
    }


    //--------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getName()
     */
    @Override
    public String getName() {
        return this.name;
    }

    //--------------------------------------------------------------------------
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.name = name;
            // The check reads the new name, so setting the primary name also sets active to true.
            if (isPrimary()) {
                this.active = true;
            }
            this.setDirty();
        }
    }

    //--------------------------------------------------------------------------
    public String getDescription() {
        return description;
    }

    //--------------------------------------------------------------------------
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            this.description = description;
            this.setDirty();
        }
    }

    //--------------------------------------------------------------------------
    public String getHost() {
        return host;
    }

    //--------------------------------------------------------------------------
    public void setHost(String host) {
        if (!ObjectUtil.isEqual(this.host, host)) {
            this.host = host;
            this.setDirty();
        }
    }

    //--------------------------------------------------------------------------
    public int getPort() {
        return this.port;
    }

    //--------------------------------------------------------------------------
    public void setPort(int port) {
        if (this.port != port) {
            this.port = port;
            this.setDirty();
        }
    }

    //--------------------------------------------------------------------------
    public boolean isSecure() {
        return this.secure;
    }

    //--------------------------------------------------------------------------
    public void setSecure(boolean secure) {
        if (this.secure != secure) {
            this.secure = secure;
            this.setDirty();
        }
    }

    //--------------------------------------------------------------------------
    public String getAddress() {
        StringBuffer sb = new StringBuffer();
        if (isSecure()) {
            sb.append("https://");
        } else {
            sb.append("http://");
        }

        sb.append(getHost()).append(":").append(getPort());
        
        return sb.toString();
    }

    //--------------------------------------------------------------------------
    public void setAccessibleByAll(boolean accessibleByAll) {

        // Only existing servers get this explicit check. setDirty below also asserts the same
        // permission.
        if (!isNew()) {
            Authority.getInstance().assertPermission(this, PERMISSION_SECURITY);
        }
        
        if (this.accessibleByAll != accessibleByAll) {
            this.setDirty();
            this.accessibleByAll = accessibleByAll;
        }
    }
    
    //--------------------------------------------------------------------------
    public boolean isAccessibleByAll() {
        return this.accessibleByAll;
    }
    
    //--------------------------------------------------------------------------
    public boolean isActive() {
        // The primary server reports active even when its field is false.
        return this.active || isPrimary();
    }

    //--------------------------------------------------------------------------
    public void setActive(boolean active) 
    throws PrimaryDistributedServerActivationException, 
    DistributedServerLicenseException {
        
        // The primary is rejected before the requested value is compared, so even setActive(true)
        // on it throws.
        if (isPrimary()) {
            throw new PrimaryDistributedServerActivationException(
                "The primary AnthillPro server can not be disabled.");
        }
        
        
        if (this.active != active) {
            
            if (active) {
                LicenseService licenseService = LicenseService.getInstance();
                
                int distributedWebLicensesCount = 
                    licenseService.getLicensedDistributedWebServerCount();
                int distributedWebLicensesUsed = 
                    licenseService.getDistributedWebServerLicensesUsed();
                
                // Free licenses are the licensed count minus the used count. With 3 licensed and 3
                // used the result is 0, and the call throws; with 3 and 2 it is 1, and the call
                // goes ahead. Deactivating never checks licenses.
                if ((distributedWebLicensesCount - distributedWebLicensesUsed) <= 0) {
                    throw new DistributedServerLicenseException("Activating this distributed web server "
                            + "would exceed the allowed license count. You are currently using '"
                            + distributedWebLicensesUsed + "' of '" + distributedWebLicensesCount
                            + "' distributed web licenses.");
                }
            }
            
            this.active = active;
            this.setDirty();
        }
    }


    //--------------------------------------------------------------------------
    public boolean isPrimary() {
        return (PRIMARY_SERVER_NAME.equals(getName()));
    }

    //--------------------------------------------------------------------------
    public long getAgentsUsingCount() {
        if (this.agentsUsingCount == null) {
            try {
                // The loaded count is cached, so later calls do not query again. A
                // PersistenceException is rethrown unchecked.
                this.agentsUsingCount =
                    DistributedServerFactory.getInstance().getAgentsUsingCount(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        
        return agentsUsingCount;
    }
    
    //--------------------------------------------------------------------------
    @Override
    public void store() {
        // The superclass store runs first, and then the Resource is created.
        super.store();
        // The Resource is created only while the server is still new and only once per instance.
        // It takes its name from the server's name at that moment and holds a Handle back to this
        // server.
        if (!isStored && isNew()) {
            this.isStored = true;
            
            try {
                ResourceType resourceType = 
                    ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_DIST_SERVER);
                
                Resource resource = new Resource(true, getName(), resourceType, new Handle(this));
                resource.store();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
   
    //--------------------------------------------------------------------------
    @Override
    public void setDirty() {
        // The permission assertion comes before the superclass marks the object dirty, so every
        // setter that changes a field goes through it.
        this.getAuthority().assertPermission(this, PERMISSION_SECURITY);
        super.setDirty();
    }

    
    //--------------------------------------------------------------------------
    Authority getAuthority() {
        // setDirty reaches Authority through this package-visible method, so a subclass in this
        // package can supply a different Authority.
        return Authority.getInstance();
    }
}
