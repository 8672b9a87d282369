/*
 * Checks which SVN source configs SvnRepositoryTrigger selects for a commit's changed files, using
 * a SourceConfigPathMap that holds two nested watched paths and one exclude pattern.
 */
package com.torrotix.anthill3.domain.repository.svnrepository;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.domain.repository.SourceConfigPathMap;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Which source configs a commit's changed files trigger.
 */
public class SvnRepositoryTriggerTest {

    @Test
    public void changedFileTriggersEveryConfigAboveItAndHonoursExcludesWhateverTheCase() {
        SvnSourceConfig app = new SvnSourceConfig();
        SvnSourceConfig src = new SvnSourceConfig();
        SourceConfigPathMap pathMap = new SourceConfigPathMap();
        pathMap.addPath("trunk/app", app);
        pathMap.addPath("trunk/app/src", src);
        pathMap.addExcludedPath("docs/**", app);
        SvnRepositoryTrigger trigger = new SvnRepositoryTrigger(false);

        // A file under trunk/app/src lies under both watched paths, so both configs come back.
        assertEquals(new HashSet<SvnSourceConfig>(Arrays.asList(app, src)),
            trigger.getMatchingSourceConfigArrayForFileFilters(new String[] {"trunk/app/src/A.java"}, pathMap));
        assertEquals(new HashSet<SvnSourceConfig>(),
            trigger.getMatchingSourceConfigArrayForFileFilters(new String[] {"Trunk/App/docs/a.txt"}, pathMap));
    }
}
