/*
 * Checks that duplicating a step config keeps the entries of its custom properties map, using a
 * Dimensions baseline action step as the concrete config. The test database is created before the
 * class's tests and dropped after them, and the duplicate is made inside an open unit of work.
 */
package com.torrotix.anthill3.domain.step;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsActionBaselineStepConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactoryServerTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Step configs in the server's units of work, on the database UnitOfWorkFactoryServerTest makes.
 */
public class StepConfigServerTest {

    @BeforeClass
    public static void createDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.createDatabase();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.dropDatabase();
    }

    @Test
    public void aDuplicateKeepsTheCustomProperties() throws Exception {
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            StepConfig config = new DimensionsActionBaselineStepConfig();
            // The entry goes straight into the map the config returns, so the test expects that
            // map to be the config's own.
            config.getCustomPropertiesMap().put("target", "release");
            assertEquals("release", config.duplicate().getCustomPropertiesMap().get("target"));
        }
        finally {
            uow.close();
        }
    }
}
