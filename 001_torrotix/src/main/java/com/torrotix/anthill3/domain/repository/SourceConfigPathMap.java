/*
 * Keeps two separate indexes of source configurations: request paths mapped to the set of configs
 * registered under them, and each config mapped to the paths excluded for it. Each map is guarded
 * by synchronizing on itself. Every read returns a new list copy, so callers can iterate the
 * result without holding a lock while other threads keep adding.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.source.SourceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SourceConfigPathMap {
    private final Map<String, Set<SourceConfig<?>>> pathMap;
    private final Map<SourceConfig<?>, Set<String>> exclusionMap;
    
    public SourceConfigPathMap() {
        pathMap = new HashMap<String, Set<SourceConfig<?>>>();
        exclusionMap = new HashMap<SourceConfig<?>, Set<String>>();
    }
    
    /**
     * The set is created the first time a path is seen; because it is a HashSet, registering the
     * same config twice under one path keeps a single entry.
     */
    public void addPath(String requestPath, SourceConfig<?> config) {
        synchronized(pathMap) {
            Set<SourceConfig<?>> sourceConfigs = pathMap.get(requestPath);
            if (sourceConfigs == null) {
                sourceConfigs = new HashSet<SourceConfig<?>>();
                pathMap.put(requestPath, sourceConfigs);
            }
            sourceConfigs.add(config);
        }
    }

    public void addExcludedPath(String excludedPath, SourceConfig<?> config) {
        synchronized (exclusionMap) {
            Set<String> exclusions = exclusionMap.get(config);
            if (exclusions == null) {
                exclusions = new HashSet<String>();
                exclusionMap.put(config, exclusions);
            }
            exclusions.add(excludedPath);
        }
    }
    
    public List<String> getPaths() {
        synchronized(pathMap) {
            return new ArrayList<String>(pathMap.keySet());
        }
    }  
    
    /**
     * The path must already be registered: for an unknown path the map returns null, and the
     * ArrayList copy constructor throws NullPointerException on null.
     */
    public List<SourceConfig<?>> getSourceConfigs(String path) {
        synchronized(pathMap){
            return new ArrayList<SourceConfig<?>>(pathMap.get(path));
        }
    }
    
    /**
     * Unlike getSourceConfigs, a config with no exclusions yields an empty list.
     */
    public List<String> getExcludedPaths(SourceConfig<?> config) {
        List<String> exclusions = new ArrayList<String>();
        synchronized(exclusionMap) {
            Set<String> current = exclusionMap.get(config);
            if (current != null) {
                exclusions.addAll(current);
            }
            return exclusions;
        }
    }
}
