/*
 * Tests how ChangeTrend handles a dependency that moved backwards between two build lives of one
 * profile. The helper builds anonymous BuildLife stubs with a fixed profile, start time and set of
 * non-source dependencies. The test checks that a dependency rolled back to an older build life
 * produces no dependency trend.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.profile.BuildProfile;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ChangeTrendTest {

    /**
     * Only the profile, the start date (milliseconds since the epoch) and the non-source
     * dependency set are overridden; each stub returns exactly the values passed in.
     */
    private static BuildLife buildLife(final BuildProfile profile, final long start,
            final Set<BuildLife> dependencies) {
        return new BuildLife(true) {
            public BuildProfile getProfile() {
                return profile;
            }
            public Date getStartDate() {
                return new Date(start);
            }
            public Set<BuildLife> getAllNonCsDependencyBuildLives() {
                return dependencies;
            }
        };
    }

    @Test
    public void dependencyRolledBackToAnOlderBuildLifeIsLeftOut() throws Exception {
        BuildProfile profile = new BuildProfile(true) {};
        BuildProfile depProfile = new BuildProfile(true) {};
        Set<BuildLife> none = Collections.emptySet();
        BuildLife olderDep = buildLife(depProfile, 1000L, none);
        BuildLife newerDep = buildLife(depProfile, 2000L, none);
        // The "since" build life starts at 3000 and uses the dependency's build life from 2000.
        // The later "first" build life, at 4000, uses the one from 1000, so going from "since" to
        // "first" the dependency moves back in time.
        BuildLife since = buildLife(profile, 3000L, Collections.singleton(newerDep));
        BuildLife first = buildLife(profile, 4000L, Collections.singleton(olderDep));

        ChangeTrend trend = new ChangeTrend(first, since, true);

        Assert.assertTrue(trend.getDependencyTrends().isEmpty());
    }
}
