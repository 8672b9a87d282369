/*
 * In-memory Resource described only by a name, a type and a holder limit. It serves as a lock
 * target that has no stored record. Equality uses name and type, so an instance equals any
 * Resource with the same pair, whatever its class or holder limit.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;

public class TemporaryResource implements Resource {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String description;
    protected int maxLockHolders = 0;
    protected ResourceType type;

    /**
     * Constructs a new instance of TemporaryResource.
     * @param name
     * @param type
     * @param maxLockHolders
     */
    public TemporaryResource(String name, ResourceType type, int maxLockHolders) {
        super();
        this.name = name;
        this.type = type;
        this.maxLockHolders = maxLockHolders;
    }

    /**
     * @see com.torrotix.commons.locking.Resource#getMaxLockHolders()
     */
    public int getMaxLockHolders() {
        return maxLockHolders;
    }

    /**
     * @see com.torrotix.commons.locking.Resource#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @see com.torrotix.commons.locking.Resource#getType()
     */
    public ResourceType getType() {
        return type;
    }

    /**
     * Returns if this resource is actively available, i.e. not disabled.
     */
    public boolean isActive() {
        // Always active, since this class has no state that could disable it.
        return true;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal instances of this class
        // share a hash code; the holder limit is left out. A null type or name throws
        // NullPointerException.
        return getType().hashCode() + 13 * getName().hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     * @param obj
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj instanceof Resource) {
            Resource resource = (Resource) obj;

            // Reads the other resource's fields through its getters. A resource with a different
            // holder limit, such as 1 against 5, still counts as equal.
            isEqual = resource.getName().equals(getName())
                        && resource.getType().equals(getType());
        }

        return isEqual;
    }
}
