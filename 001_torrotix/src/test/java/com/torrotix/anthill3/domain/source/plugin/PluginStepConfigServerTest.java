/*
 * Checks that the four plugin source step configs (cleanup, get-changelog, label and
 * populate-workspace) each duplicate their property value groups. Each config gets one group
 * through addGroup, and assertKeepsGroup inspects its duplicate. The test database is created
 * before the class's tests and dropped after them. The duplicates are made inside an open unit of
 * work that is closed with no commit call.
 */
package com.torrotix.anthill3.domain.source.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupHolder;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactoryServerTest;

import java.util.Arrays;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plugin source step configs in the server's units of work, on the database
 * UnitOfWorkFactoryServerTest makes.
 */
public class PluginStepConfigServerTest {

    @BeforeClass
    public static void createDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.createDatabase();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.dropDatabase();
    }

    /**
     * A duplicate gets its own copy of each property value group, stored along with it.
     */
    @Test
    public void aDuplicateKeepsThePluginPropertyValues() throws Exception {
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            PluginCleanupStepConfig cleanup = new PluginCleanupStepConfig();
            addGroup(cleanup, cleanup.getPropertyValueGroupSet());
            assertKeepsGroup(cleanup.duplicate());

            PluginGetChangelogStepConfig changelog = new PluginGetChangelogStepConfig();
            addGroup(changelog, changelog.getPropertyValueGroupSet());
            assertKeepsGroup(changelog.duplicate());

            PluginLabelStepConfig label = new PluginLabelStepConfig();
            addGroup(label, label.getPropertyValueGroupSet());
            assertKeepsGroup(label.duplicate());

            PluginPopulateWorkspaceStepConfig populate = new PluginPopulateWorkspaceStepConfig();
            addGroup(populate, populate.getPropertyValueGroupSet());
            assertKeepsGroup((PropertyValueGroupHolder) populate.duplicate());
        }
        finally {
            uow.close();
        }
    }

    /**
     * Builds a group whose container is config, with sequence 3 and branch set to release, and
     * adds it to groups. Callers pass the config's own group set, so the duplicate is expected to
     * see the group.
     */
    private static void addGroup(PropertyValueGroupHolder config, Set<PropertyValueGroup> groups) {
        PropertyValueGroup group = new PropertyValueGroup(config);
        group.setSeq(3);
        group.setPropertyValue("branch", "release", false);
        groups.add(group);
    }

    /**
     * Passes only if the copy has exactly one group, with the same value and sequence, whose
     * container is the copy itself rather than the original, and which is among the copy's
     * materialized references.
     */
    private static void assertKeepsGroup(PropertyValueGroupHolder copy) {
        PropertyValueGroup[] groups = copy.getPropertyValueGroups();
        assertEquals(1, groups.length);
        assertEquals("release", groups[0].getPropertyValue("branch").getValue());
        assertEquals(3, groups[0].getSeq());
        assertSame(copy, groups[0].getContainer());
        assertTrue(Arrays.asList(copy.getMaterializedReferenceArray()).contains(groups[0]));
    }
}
