package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.commons.dag.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Caches profile dependencies in memory.
 */
public class ProfileDependencyCache {
    static final Logger log = Logger.getLogger(ProfileDependencyCache.class);

    /**
     * Keyed by profile handle and guarded by mutex. Every read and write of the map happens inside
     * synchronized (mutex).
     */
    private static Map<Handle, ProfileDependencyCache> cacheMap = new HashMap<Handle, ProfileDependencyCache>();
    private static final Object mutex = new Object();

    /**
     * Gets a cache by profile.
     * @param profile The profile for which a cache is desired.
     * @return Cache for the specified profile or null if the profile was null.
     */
    public static ProfileDependencyCache getCache(BuildProfile profile) {
        ProfileDependencyCache result = null;

        if (profile != null) {
            synchronized (mutex) {
                Handle profileHandle = Handle.valueOf(profile);

                result = cacheMap.get(profileHandle);
                if (result == null) {
                    result = new ProfileDependencyCache(profileHandle);
                    result.initialize(profile);

                    // Inactive or deleted profiles still get an initialized cache back, but it is
                    // not stored. Each call therefore builds a new one, and getAll never lists it.
                    if (profile.isActive() && !profile.isDeleted()) {
                        cacheMap.put(profileHandle, result);
                    }
                }
            }

        }

        return result;
    }

    /**
     * Removes cache for the specified profile from the cache map.
     * @param profile the profile to remove from the cache map.
     */
    public static void deleteCache(BuildProfile profile) {
        deleteCache(Handle.valueOf(profile));
    }

    /**
     * Removes cache for the specified profile from the cache map.
     * @param profile the profile to remove from the cache map.
     */
    public static void deleteCache(Handle profile) {
        synchronized (mutex) {
            ProfileDependencyCache cache = cacheMap.remove(profile);

            if (cache != null) {
                cache.delete();
            }
        }
    }

    /**
     * Links are owned by the dependent side, so a changed dependency is applied by rebuilding the
     * dependent project's profile cache. Dependents that are not Anthill projects are ignored.
     */
    public static void updateCache(Dependency dependency) {
        if (dependency.getDependent() instanceof AnthillProject) {
            AnthillProject dependent = (AnthillProject) dependency.getDependent();
            BuildProfile profile = dependent.getBuildProfile();
            updateCache(profile);
        }
    }

    /**
     * If the cache exists updates it, if not creates it and adds it to the map.
     * @param profile the profile whose cache is updated.
     */
    public static void updateCache(BuildProfile profile) {
        synchronized (mutex) {
            // Holding mutex across both calls keeps other threads from seeing the cache between
            // lookup and rebuild. A cache just created by getCache is initialized twice, and
            // clearCaches at the start of initialize makes the repeat harmless.
            getCache(profile).initialize(profile);
        }
    }

    public static ProfileDependencyCache[] getAll() {
        ProfileDependencyCache[] result;
        synchronized (mutex) {
            // Copies the values while locked so callers can iterate without holding mutex.
            result = cacheMap.values().toArray(new ProfileDependencyCache[cacheMap.size()]);
        }

        return result;
    }

    /**
     * Gets a graph of the current static dependency cache.
     * @return A dependency graph from the cache.
     */
    public static Graph<BuildProfile> toBuildProfileGraph() {
        Graph<BuildProfile> result = new Graph<BuildProfile>(true);

        for (ProfileDependencyCache cache : getAll()) {
            BuildProfile source = (BuildProfile) cache.getProcessHandle().dereference();

            result.createVertex(source);
        }

        for (ProfileDependencyCache cache : getAll()) {
            BuildProfile source = (BuildProfile) cache.getProcessHandle().dereference();

            Set<ProfileDependencyCache> cachesToPull = new HashSet<ProfileDependencyCache>();
            cache.getDirectCachesToPull(cachesToPull);
            for (ProfileDependencyCache pullCache : cachesToPull) {
                BuildProfile target = (BuildProfile) pullCache.getProcessHandle().dereference();

                result.addArc(source, target);
            }

            Set<ProfileDependencyCache> cachesToPush = new HashSet<ProfileDependencyCache>();
            cache.getDirectCachesToPush(cachesToPush);
            for (ProfileDependencyCache pushCache : cachesToPush) {
                BuildProfile target = (BuildProfile) pushCache.getProcessHandle().dereference();

                result.addArc(target, source);
            }
        }

        return result;
    }

    /**
     * Builds up a cache entry for a dependency relationship.
     * @param parent The parent profile, in terms of the relationship.
     * @param child The child profile, in terms of the relationship.
     * @param triggerRelationship The build condition ID showing the effect of the parent on the child.
     */
    protected static void initialize(Handle parent, Handle child, int triggerRelationship) {
        synchronized (mutex) {
            ProfileDependencyCache parentCache = cacheMap.get(parent);
            if (parentCache == null) {
                parentCache = new ProfileDependencyCache(parent);
                cacheMap.put(parent, parentCache);
            }

            ProfileDependencyCache childCache = cacheMap.get(child);
            if (childCache == null) {
                childCache = new ProfileDependencyCache(child);
                cacheMap.put(child, childCache);
            }

            // 1 is use existing, 2 is pull and 3 is push, the same build condition IDs read by
            // initialize(BuildProfile). Here any other value throws, while that method treats it
            // as use existing.
            switch (triggerRelationship) {
                case 1:
                    parentCache.cachesToUseExisting.add(childCache);
                    childCache.cachesUsingExisting.add(parentCache);
                    break;

                case 2:
                    parentCache.cachesToPull.add(childCache);
                    childCache.cachesPulling.add(parentCache);
                    break;

                case 3:
                    parentCache.cachesPushing.add(childCache);
                    childCache.cachesToPush.add(parentCache);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown trigger relationship value " + triggerRelationship);
            }
        }
    }

    /**
     * Equality and hash code depend only on this handle, so sets hold one cache per profile.
     */
    private final Handle profileHandle;

    private String name;

    /**
     * The lists form mirrored pairs: cachesToPull/cachesPulling, cachesPushing/cachesToPush and
     * cachesToUseExisting/cachesUsingExisting. Every add and remove touches both sides of a pair.
     * A list may hold the same cache twice, and clearCaches removes one back link per entry, so
     * the counts stay matched.
     */
    private List<ProfileDependencyCache> cachesToPull = new LinkedList<ProfileDependencyCache>();
    private List<ProfileDependencyCache> cachesPushing = new LinkedList<ProfileDependencyCache>();
    private List<ProfileDependencyCache> cachesPulling = new LinkedList<ProfileDependencyCache>();
    private List<ProfileDependencyCache> cachesToPush = new LinkedList<ProfileDependencyCache>();
    private List<ProfileDependencyCache> cachesToUseExisting = new LinkedList<ProfileDependencyCache>();
    private List<ProfileDependencyCache> cachesUsingExisting = new LinkedList<ProfileDependencyCache>();

    /**
     * Creates an instance of ProfileDependencyCache.
     * @param profileHandle Handle to the profile for which this is a cache.
     */
    ProfileDependencyCache(Handle profileHandle) {
        // Throws IllegalArgumentException for any handle whose target class is not BuildProfile or
        // a subclass.
        Validate.isAssignableFrom(BuildProfile.class, profileHandle.getTargetClass(),
                "Handle must be to a build profile");

        this.profileHandle = profileHandle;
    }

    public Handle getProcessHandle() {
        return profileHandle;
    }

    /**
     * name is set only by initialize(BuildProfile). Until then, each call loads the profile
     * through the handle.
     */
    String getName() {
        if (name != null) {
            return name;
        }

        BuildProfile profile = (BuildProfile) profileHandle.dereference();
        return profile.getProjectAndWorkflowName();
    }

    /**
     * Rebuilds this cache's outgoing links from the profile's current dependencies. Callers hold
     * mutex, and the getCache calls below re-enter it, which Java monitors allow. A deleted or
     * inactive profile ends with no outgoing links, while links from caches depending on it
     * remain.
     */
    void initialize(BuildProfile source) {
        this.name = source.getProjectAndWorkflowName();
        if (log.isTraceEnabled()) {
            log.trace("Initializing cache: " + name);
        }

        clearCaches();

        if (source.isDeleted()) {
            if (log.isTraceEnabled()) {
                log.trace("Ignoring deleted profile " + name);
            }
        }
        else if (!source.isActive()) {
            if (log.isTraceEnabled()) {
                log.trace("Ignoring inactive profile " + name);
            }
        }
        else {
            Dependency[] res = source.getAnthillDependencyArray();
            for (Dependency dependency : res) {
                // Every Anthill dependency target must be an AnthillProject, or the cast throws
                // ClassCastException.
                AnthillProject anthillProject = (AnthillProject) dependency.getDependency();

                // if inactive profile, don't use it
                if (!anthillProject.getBuildProfile().isActive()) {
                    if (log.isTraceEnabled()) {
                        log.trace("Ignoring inactive dependency on " + anthillProject.getName());
                    }
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("Adding dependency on " + anthillProject.getName());
                    }

                    // Condition 2 pulls and 3 pushes. Any other ID, 1 included, is treated as use
                    // existing.
                    if (2 == dependency.getBuildConditionId()) {
                        ProfileDependencyCache cacheToPull = getCache(anthillProject.getBuildProfile());
                        this.cachesToPull.add(cacheToPull);
                        cacheToPull.cachesPulling.add(this);
                    }
                    else if (3 == dependency.getBuildConditionId()) {
                        ProfileDependencyCache cachePushing = getCache(anthillProject.getBuildProfile());
                        this.cachesPushing.add(cachePushing);
                        cachePushing.cachesToPush.add(this);
                    }
                    else { // must always use existing profile
                        ProfileDependencyCache cacheUseExisting = getCache(anthillProject.getBuildProfile());
                        this.cachesToUseExisting.add(cacheUseExisting);
                        cacheUseExisting.cachesUsingExisting.add(this);
                    }
                }
            }
        }
    }

    /**
     * Removes cache for the specified profile.
     */
    void delete() {
        if (log.isTraceEnabled()) {
            log.trace("Deleting cache: " + name);
        }

        clearCaches();
    }

    /**
     * Gets all caches upstream from this profile and add to the provided set.
     * @param result Set to append caches to.
     * @return list of upstream caches.
     */
    public Set<ProfileDependencyCache> getPushingCaches(Set<ProfileDependencyCache> result) {
        for (ProfileDependencyCache parentCache : this.cachesPushing) {
            if (result.add(parentCache)) {
                parentCache.getPushingCaches(result);
            }
        }

        return result;
    }

    public Set<ProfileDependencyCache> getDirectPushingCaches(Set<ProfileDependencyCache> result) {
        result.addAll(this.cachesPushing);

        return result;
    }

    /**
     * Gets all upstream caches that we have to wait for.
     * @param result Set to append dependencies to.
     * @return All causal cache dependencies of the root cache.
     */
    public Set<ProfileDependencyCache> getCachesToPull(Set<ProfileDependencyCache> result) {
        for (ProfileDependencyCache dependency : this.cachesToPull) {
            // Recursing only when add succeeds visits each cache once, so shared ancestors and
            // cycles end the walk.
            if (result.add(dependency)) {
                dependency.getCachesToPull(result);
            }
        }

        return result;
    }

    public Set<ProfileDependencyCache> getDirectCachesToPull(Set<ProfileDependencyCache> result) {
        result.addAll(this.cachesToPull);

        return result;
    }

    /**
     * Gets the caches that were influenced by this profile and append them to the provided set.
     * @param result Set to append caches to.
     * @return set of caches that this profile influenced.
     */
    public Set<ProfileDependencyCache> getCachesToPush(Set<ProfileDependencyCache> result) {
        for (ProfileDependencyCache dependency : this.cachesToPush) {
            if (result.add(dependency)) {
                dependency.getCachesToPush(result);
            }
        }

        return result;
    }

    public Set<BuildProfile> getProfilesToPush(Set<BuildProfile> result) {
        for (ProfileDependencyCache dependency : this.cachesToPush) {
            BuildProfile profile = (BuildProfile) dependency.getProcessHandle().dereference();
            if (result.add(profile)) {
                dependency.getProfilesToPush(result);
            }
        }

        return result;
    }

    public Set<ProfileDependencyCache> getDirectCachesToPush(Set<ProfileDependencyCache> result) {
        result.addAll(this.cachesToPush);

        return result;
    }

    /**
     * Gets the caches that influence this profile and append them to the provided set.
     * @param result Set to append caches to.
     * @return set of caches which influence this profile.
     */
    public Set<ProfileDependencyCache> getPullingCaches(Set<ProfileDependencyCache> result) {
        for (ProfileDependencyCache upstreamCache : this.cachesPulling) {
            if (result.add(upstreamCache)) {
                upstreamCache.getPullingCaches(result);
            }
        }

        return result;
    }

    public Set<ProfileDependencyCache> getDirectPullingCaches(Set<ProfileDependencyCache> result) {
        result.addAll(this.cachesPulling);

        return result;
    }

    /**
     * Returns the pull closure of this cache, plus each profile it pushes to together with that
     * profile's push and pull closures. Caches already in result are not expanded again.
     */
    public Set<ProfileDependencyCache> getCausalCaches(Set<ProfileDependencyCache> result) {
        getCachesToPull(result);

        for (ProfileDependencyCache cache : this.cachesToPush) {
            if (result.add(cache)) {
                cache.getCachesToPush(result);
                cache.getCachesToPull(result);
            }
        }

        return result;
    }

    /**
     * Gets all profiles connected to this graph.
     * @param result Set to append caches to.
     * @return All connected caches.
     */
    public Set<ProfileDependencyCache> getConnectedCaches(Set<ProfileDependencyCache> result) {
        // Iterative depth-first walk over all six link lists. The result is every cache reachable
        // along any link in either direction, and deep graphs do not grow the call stack. A cache
        // can be stacked more than once before it is popped, and reprocessing it only re-adds
        // entries to sets.
        HashSet<ProfileDependencyCache> visited = new HashSet<ProfileDependencyCache>();
        ArrayList<ProfileDependencyCache> stack = new ArrayList<ProfileDependencyCache>();

        stack.add(this);

        ProfileDependencyCache cache;
        while ((cache = pop(stack)) != null) {
            result.add(cache);
            visited.add(cache);

            for (ProfileDependencyCache linkedCache : cache.cachesToPush) {
                if (!visited.contains(linkedCache)) {
                    stack.add(linkedCache);
                }
            }

            for (ProfileDependencyCache linkedCache : cache.cachesPulling) {
                if (!visited.contains(linkedCache)) {
                    stack.add(linkedCache);
                }
            }

            for (ProfileDependencyCache linkedCache : cache.cachesUsingExisting) {
                if (!visited.contains(linkedCache)) {
                    stack.add(linkedCache);
                }
            }

            for (ProfileDependencyCache linkedCache : cache.cachesToPull) {
                if (!visited.contains(linkedCache)) {
                    stack.add(linkedCache);
                }
            }

            for (ProfileDependencyCache linkedCache : cache.cachesPushing) {
                if (!visited.contains(linkedCache)) {
                    stack.add(linkedCache);
                }
            }

            for (ProfileDependencyCache linkedCache : cache.cachesToUseExisting) {
                if (!visited.contains(linkedCache)) {
                    stack.add(linkedCache);
                }
            }
        }

        return result;
    }

    /**
     * Returns null on empty to end the walk. Taking from the end makes the list a stack.
     */
    private ProfileDependencyCache pop(ArrayList<ProfileDependencyCache> list) {
        if (list.isEmpty()) {
            return null;
        }

        return list.remove(list.size() - 1);
    }

    /**
     * Detaches this cache from the caches it depends on.
     */
    private void clearCaches() {
        for (ProfileDependencyCache downstreamCache : this.cachesToPull) {
            downstreamCache.cachesPulling.remove(this);
        }
        this.cachesToPull.clear();

        for (ProfileDependencyCache upstreamCache : this.cachesPushing) {
            upstreamCache.cachesToPush.remove(this);
        }
        this.cachesPushing.clear();

        for (ProfileDependencyCache profileToUseExisting : this.cachesToUseExisting) {
            profileToUseExisting.cachesUsingExisting.remove(this);
        }
        this.cachesToUseExisting.clear();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ProfileDependencyCache)) {
            return false;
        }

        ProfileDependencyCache rhs = (ProfileDependencyCache) obj;
        EqualsBuilder eq = new EqualsBuilder();
        eq.append(this.profileHandle, rhs.profileHandle);

        return eq.isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires an odd, non-zero seed and multiplier.
        HashCodeBuilder hash = new HashCodeBuilder(61, 83);
        hash.append(this.profileHandle);

        return hash.toHashCode();
    }
}
