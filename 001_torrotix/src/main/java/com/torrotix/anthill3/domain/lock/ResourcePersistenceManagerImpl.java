/*
 * Implements the locking library's resource lookups against an in-memory map from name to
 * resource. Resource type lookups are passed to the fixed ResourceTypes registry. Each list method
 * builds a new ArrayList, so callers can change what they get back without touching the map.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourcePersistenceManager;
import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourcePersistenceManagerImpl implements ResourcePersistenceManager {

  /**
   * Map of name=>resource.
   */
  private Map<String, Resource> name2resourceMap = new HashMap<String, Resource>();

  /**
   * @see com.torrotix.commons.locking.ResourcePersistenceManager#getResourceByName(java.lang.String)
   */
  public Resource getResourceByName(String s) {
    // Returns null when no resource is stored under the name.
    return name2resourceMap.get(s);
  }

  /**
   * Get all the Resource objects.
   *
   * @return The List of all Resource objects in system
   */
  public List<Resource> getAllResources() {
    // Order follows the HashMap's iteration, so it is not guaranteed to be stable between calls.
    List<Resource> resourceList = new ArrayList<Resource>();
    resourceList.addAll(name2resourceMap.values());
    return resourceList;
  }

  /**
   * @see com.torrotix.commons.locking.ResourcePersistenceManager#getAllResourcesForType(com.torrotix.commons.locking.ResourceType)
   */
  public List<Resource> getAllResourcesForType(ResourceType resourceType) {
    List<Resource> resourceList = new ArrayList<Resource>();
    resourceList.addAll(name2resourceMap.values());

    // Filters the copy in place through its iterator, since removing inside a for-each loop would
    // throw ConcurrentModificationException; the map itself is left unchanged.
    for (Iterator<Resource> itr = resourceList.iterator(); itr.hasNext();) {
      if (!itr.next().getType().equals(resourceType)) {
        itr.remove();
      }
    }

    return resourceList;
  }

  /**
   * @see com.torrotix.commons.locking.ResourcePersistenceManager#getResourceTypeByName(java.lang.String)
   */
  public ResourceType getResourceTypeByName(String s) {
    // Case-insensitive; an unknown name gives null.
    return ResourceTypes.forName(s);
  }

  /**
   * @see com.torrotix.commons.locking.ResourcePersistenceManager#getAllResourceTypes()
   */
  public List<ResourceType> getAllResourceTypes() {
    return ResourceTypes.getResourceTypes();
  }
}
