/*
 * Keeps detached copies of lockable resources in three concurrent indexes: by id, by name, and by
 * type name mapped to an id-keyed map. Every resource is copied with duplicateForCache on the way
 * in and again on the way out, so objects held by callers never share state with the cache. add
 * drops the entry under a resource's previous name before indexing the copy, and remove clears all
 * three indexes.
 */
package com.torrotix.anthill3.domain.lock;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An in-memory cache of transient lock resource objects.
 */
public class LockableResourceCache {
    private final ConcurrentMap<Long, LockableResource> id2resource =
        new ConcurrentHashMap<Long, LockableResource>();
    private final ConcurrentMap<String, LockableResource> name2resource =
        new ConcurrentHashMap<String, LockableResource>();
    private final ConcurrentMap<String, Map<Long, LockableResource>> type2resource =
        new ConcurrentHashMap<String, Map<Long, LockableResource>>();

    
    public LockableResourceCache(LockableResource[] initialState) {
        for (LockableResource r : initialState) {
            add(r);
        }
    }
    
    
    public void add(LockableResource resource) {
        // After a rename the old name would otherwise stay reachable. The id and type entries need
        // no removal because put replaces them under the same id.
        if (resource.originalName != null) {
            removeByName(resource.originalName);
        }

        // The copy is what gets stored, so later changes to the caller's object do not reach the
        // cache.
        resource = resource.duplicateForCache();
        addById(resource);
        addByName(resource);
        addByType(resource);
    }
    
    
    public void remove(LockableResource resource) {
        removeById(resource.getId());
        removeByName(resource.getName());
        removeByType(resource);
    }
    
    
    public LockableResource[] getAll() {
        Collection<LockableResource> resources = id2resource.values();
        // values() is a live view; toArray takes a snapshot of it, and each element is then
        // replaced by a fresh copy.
        LockableResource[] result = resources.toArray(new LockableResource[resources.size()]);

        for (int i = 0; i < result.length; ++i) {
            result[i] = result[i].duplicateForCache();
        }
        return result;
    }
    
    
    public LockableResource getById(Long id) {
        LockableResource result = id2resource.get(id);
        if (result != null) {
            result = result.duplicateForCache();
        }
        return result;
    }
    
    
    public LockableResource getByName(String name) {
        LockableResource result = name2resource.get(name);
        if (result != null) {
            result = result.duplicateForCache();
        }
        return result;
    }
    
    
    public LockableResource[] getByType(String type) {
        Map<Long, LockableResource> resources = type2resource.get(type);
        
        LockableResource[] result;
        if (resources == null) {
            // An unknown type yields an empty array, not null.
            result = new LockableResource[0];
        }
        else {
            result = resources.values().toArray(new LockableResource[0]);
            for (int i = 0; i < result.length; ++i) {
                result[i] = result[i].duplicateForCache();
            }
        }
        return result;
    }
    
    
    private void addById(LockableResource resource) {
        id2resource.put(resource.getId(), resource);
    }
    

    private void addByName(LockableResource resource) {
        name2resource.put(resource.getName(), resource);
    }
    

    private void addByType(LockableResource resource) {
        String type = resource.getType().getName();
        ConcurrentHashMap<Long, LockableResource> candidate =
            new ConcurrentHashMap<Long, LockableResource>();
        // putIfAbsent keeps a single inner map per type when two threads add the same type at
        // once, and the losing thread's candidate is discarded.
        Map<Long, LockableResource> resources = type2resource.putIfAbsent(type, candidate);
        if (resources == null) { // no map for this type yet, so the candidate was stored
            resources = candidate;
        }
        resources.put(resource.getId(), resource);
    }
    

    private void removeById(Long id) {
        id2resource.remove(id);
    }
    

    private void removeByName(String name) {
        name2resource.remove(name);
    }
    

    private void removeByType(LockableResource resource) {
        String type = resource.getType().getName();
        Map<Long, LockableResource> resources = type2resource.get(type);
        if (resources != null) {
            // An inner map left empty stays registered under its type after its last resource is
            // removed.
            resources.remove(resource.getId());
        }
    }
}
