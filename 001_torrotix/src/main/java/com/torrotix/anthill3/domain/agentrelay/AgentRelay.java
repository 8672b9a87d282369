package com.torrotix.anthill3.domain.agentrelay;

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

/**
 * A persistent Agent Relay.
 */
public class AgentRelay extends AbstractPersistent
                        implements Serializable {
    ////////////////////////////////////////////////////////////////////////////
    //INSTANCE MEMBERS
    ////////////////////////////////////////////////////////////////////////////
    /** Serial version UID needed by Serializable */
    private static final long serialVersionUID = 2L;

    /** the ID of the agent relay */
    String agentRelayId = null;

    /** the user friendly name of this relay */
    String name = null;

    /** the user friendly description of this relay */
    String description = null;

    /** the host of this relay: ip or fqdn */
    String host = null;

    /** whether this relay is active */
    boolean active = false;

    /**
     * If this object had been stored. This is used to make sure we only store this
     * instance once.
     */
    boolean isStored = false;


    ////////////////////////////////////////////////////////////////////////////
    //CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Constructor
     */
    public AgentRelay() {
        // Public construction always makes a new persistent; the package-private form lets
        // restored instances pass false.
        this(true);
    }


    /**
     * Constructor for internal use.
     * @param newPersistent Is this a new object?
     */
    AgentRelay(boolean newPersistent) {
        super(newPersistent);
    }

    ////////////////////////////////////////////////////////////////////////////
    //INSTANCE METHODS
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Unchanged values skip setDirty, and with it the manage permission check.
        if (!ObjectUtil.isEqual(getName(), name)) {
            this.name = name;
            setDirty();
        }
    }

    /**
     * @return the agentRelayId
     */
    public String getAgentRelayId() {
        return agentRelayId;
    }

    /**
     * @param agentRelayId the agent relay ID to set
     */
    public void setAgentRelayId(String agentRelayId) {
        if (!ObjectUtil.isEqual(getAgentRelayId(), agentRelayId)) {
            this.agentRelayId = agentRelayId;
            setDirty();
        }
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host the ip on which this agent relay listens.
     */
    public void setHost(String host) {
        if (!ObjectUtil.isEqual(getHost(), host)) {
            this.host = host;
            setDirty();
        }
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(getDescription(), description)) {
            this.description = description;
            setDirty();
        }
    }

    /**
     * @return the state
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param newActive the state to set
     * @throws AgentRelayLicenseException 
     */
    public void setActive(boolean newActive) throws AgentRelayLicenseException {
        // Only activation is checked against the license. Deactivating, or setting the current
        // state again, never throws.
        if (active != newActive) {
            if (newActive) {
                LicenseService licSvc = LicenseService.getInstance();
                int licensedCount = licSvc.getLicensedRelayServerCount();
                int used = licSvc.getRelayServerLicensesUsed();
                // Activation needs at least one free license. With 5 licensed and 5 used, 5 - 5 =
                // 0, the call throws, and the relay stays inactive.
                boolean canActivate = (licensedCount - used) > 0;
                if (!canActivate) {
                    throw new AgentRelayLicenseException("Activating this relay "
                            + "would exceed the allowed license count.  You are "
                            + "currently using '" 
                            + licSvc.getRelayServerLicensesUsed()
                            + "' of '" + licSvc.getLicensedRelayServerCount()
                            + "' relay licenses.");
                }
            }
            // Reached only when the license check passed or the relay is being deactivated.
            active = newActive;
            setDirty();
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#store()
     */
    @Override
    public void store() {
        // The base store runs on every call; the block below only adds the permission resource.
        super.store();

        // isNew() alone is not enough, because store may run more than once while the object is
        // still new. The flag keeps a second Resource from being created.
        if (!isStored && isNew()) {
            // only store the first time
            isStored = true;

            // create a resource for this object for the permission system

            try {
                ResourceType rt = ResourceTypeFactory.getInstance()
                    .restore(ResourceType.TYPE_AGENT_RELAY);
                // The resource takes the relay's name as it is at this first store.
                Resource res = new Resource(true, this.getName(), rt, new Handle(this));
                res.store();
            }
            catch (PersistenceException e) {
                // store() declares no checked exception, so a failure creating the resource is
                // rethrown unchecked.
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    @Override
    public void setDirty() {
        // Every change from any setter requires the manage permission on this relay. The check
        // runs before the base class marks it dirty.
        this.getAuthority().assertPermission(this, "manage");
        super.setDirty();
    }

    /**
     * Package-private so a subclass in this package can supply another Authority.
     */
    Authority getAuthority() {
        return Authority.getInstance();
    }
}
