package com.torrotix.commons.locking;

import java.util.List;

/**
 * Looks up the resources and resource types known to the lock system.
 */
public interface ResourcePersistenceManager {

    public Resource getResourceByName(String name);

    public List<Resource> getAllResourcesForType(ResourceType type);

    public ResourceType getResourceTypeByName(String name);

    public List<ResourceType> getAllResourceTypes();
}
