package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.profile.BuildProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class is responsible for performing 
 * a binary search on a list of BuildLives, looking
 * for the last BuildLife that contains a specified
 * dependency, and returning that dependency.
 * 
 * It assumes that all BuildLives in searchedBuildLives
 * that contain the dependency come before those
 * that do not.
 *                               
 */
class ChangeTrendDependencySearch {
    private List<BuildLife> searchedBuildLives;
    private BuildProfile dependencyProfile;

    ChangeTrendDependencySearch(List<BuildLife> buildLives, BuildProfile dependencyProfile) {
        setSearchedBuildLives(buildLives);
        setDependencyProfile(dependencyProfile);
    }

    public BuildLife execute() throws InterruptedException {
        BuildLife targetDependency = null;

        // A negative index means no build life in the list holds the profile, and null is
        // returned.
        int index = binarySearch(getSearchedBuildLives());
        if(index >= 0) {
            BuildLife buildLifeWithTargetDependency =
                    getSearchedBuildLives().get(index);
            Set<BuildLife> dependencies = buildLifeWithTargetDependency.getAllNonCsDependencyBuildLives();
            Map<BuildProfile, BuildLife> dependenciesByProfile = mapBuildLivesByProfile(dependencies);
            // Returns the dependency build life of the profile from the last build life that holds
            // it.
            targetDependency = dependenciesByProfile.get(getDependencyProfile());
        }

        return targetDependency;
    }

    /**
     * Searches a list of BuildLives for the last BuildLife
     * that contains a specified dependency. 
     * 
     * Invariant:
     * 1) the BuildLives with the specified dependency all come before
     *  those without it
     * 
     * @param list - a list of BuildLives to search through.
     * @return - the index of the last buildLife in the list that contains
     *           the specified dependency, or -1 if none does.
     * @throws InterruptedException
     */
    protected int binarySearch(List<BuildLife> list) throws InterruptedException {
        int low = 0;
        int high = list.size() - 1;

        while(low <= high) {
            assertNotInterrupted();

            // Shifting right by one halves the non-negative sum.
            int mid = (low + high) >> 1;
            BuildLife buildLife = list.get(mid);

            if(isDependencyPresent(buildLife)) {
                low = mid + 1;
            }
            else {
                high = mid - 1;
            }
        }

        // low ends one past the last build life that has the dependency. Example: 5 entries, first
        // 3 have it. mid=2 gives low=3, then mid=3 gives high=2, so the result is 2. An empty list
        // gives -1.
        return low - 1;
    }

    protected boolean isDependencyPresent(BuildLife buildLife) throws InterruptedException {
        Set<BuildLife> dependencies = buildLife.getAllNonCsDependencyBuildLives();
        Map<BuildProfile, BuildLife> dependenciesByProfile = mapBuildLivesByProfile(dependencies);
        return dependenciesByProfile.containsKey(getDependencyProfile());
    }

    protected Map<BuildProfile, BuildLife> mapBuildLivesByProfile(Collection<BuildLife> buildLives)
            throws InterruptedException {
        // Same rules as ChangeTrend.mapBuildLivesByProfile: a later build life with the same
        // profile wins, and nulls are skipped.
        Map<BuildProfile, BuildLife> result = new LinkedHashMap<BuildProfile, BuildLife>();

        for (BuildLife buildLife : buildLives) {
            assertNotInterrupted();

            if (buildLife != null) {
                BuildProfile profile = buildLife.getProfile();
                if (profile != null) {
                    result.put(profile, buildLife);
                }
            }
        }

        return result;
    }

    protected void assertNotInterrupted() throws InterruptedException {
        // Clears the interrupt flag while turning it into the exception.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    protected List<BuildLife> getSearchedBuildLives() {
        return this.searchedBuildLives;
    }

    protected void setSearchedBuildLives(List<BuildLife> searchedBuildLives) {
        if(searchedBuildLives == null) {
            throw new NullPointerException("searchedBuildLives");
        }
        this.searchedBuildLives = searchedBuildLives;
    }

    protected BuildProfile getDependencyProfile() {
        return this.dependencyProfile;
    }

    protected void setDependencyProfile(BuildProfile dependencyProfile) {
        if(dependencyProfile == null) {
            throw new NullPointerException("dependencyProfile");
        }
        this.dependencyProfile = dependencyProfile;
    }
}
