/*
 * Checks that a build-life job request built from handles to a stored workflow case and job config
 * produces a trace with the case's priority and the iteration number as a string property. The
 * database is created once for the class and dropped after it. Both objects are stored in a
 * system-user unit of work that is still open while the request makes its trace, and that unit is
 * closed without a commit.
 */
package com.torrotix.anthill3.domain.jobtrace.buildlife;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactoryServerTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Build-life job requests in the server's units of work, on the database
 * UnitOfWorkFactoryServerTest makes.
 */
public class BuildLifeJobRequestTest {

    @BeforeClass
    public static void createDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.createDatabase();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.dropDatabase();
    }

    @Test
    public void aRequestBuiltFromHandlesMakesItsTraceFromTheCaseAndJobConfig() throws Exception {
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            // The case is made as an empty anonymous subclass with the true argument, and its
            // priority is set before it is stored.
            WorkflowCase workflowCase = new WorkflowCase(true) {};
            workflowCase.setPriority(WorkflowPriorityEnum.HIGH);
            workflowCase.store();
            WorkflowDefinitionJobConfig jobConfig = new WorkflowDefinitionJobConfig();
            jobConfig.store();

            // Only the job name, the two handles and the iteration 2 are given; every other
            // argument is null.
            BuildLifeJobRequest request = new BuildLifeJobRequest("compile", null, null, null,
                    new Handle(jobConfig), new Handle(workflowCase), null, 2);
            // The cast makes a trace of any other type fail the test with ClassCastException.
            BuildLifeJobTrace trace = (BuildLifeJobTrace) request.createJobTrace(null);

            assertEquals(WorkflowPriorityEnum.HIGH, trace.getPriority());
            // The iteration passed as the int 2 comes back as the property string "2".
            assertEquals("2", trace.getProperty("anthill.job.iteration"));
        }
        finally {
            // Closed in finally, so an assertion failure still releases the unit of work.
            uow.close();
        }
    }
}
