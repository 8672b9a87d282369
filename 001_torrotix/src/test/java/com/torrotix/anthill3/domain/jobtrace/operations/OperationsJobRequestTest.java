/*
 * Checks that an operations job request holding handles to a stored workflow case and job config
 * makes a trace that carries the case's HIGH priority. The database is created once for the class
 * and dropped after it. The case and config are stored in a system-user unit of work that stays
 * open while the trace is made, and that unit is closed in finally with no commit.
 */
package com.torrotix.anthill3.domain.jobtrace.operations;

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
 * Operations job requests in the server's units of work, on the database
 * UnitOfWorkFactoryServerTest makes.
 */
public class OperationsJobRequestTest {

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
            // Built the same way as the case for build-life requests: an empty anonymous subclass
            // with the true argument.
            WorkflowCase workflowCase = new WorkflowCase(true) {};
            workflowCase.setPriority(WorkflowPriorityEnum.HIGH);
            workflowCase.store();
            WorkflowDefinitionJobConfig jobConfig = new WorkflowDefinitionJobConfig();
            jobConfig.store();

            // Unlike the build-life request, this constructor takes no iteration number; besides
            // the name and the two handles, every argument is null.
            OperationsJobRequest request = new OperationsJobRequest("deploy", null, null,
                    new Handle(jobConfig), new Handle(workflowCase), null);
            // The cast fails the test if the request returns a trace that is not an
            // OperationsJobTrace.
            OperationsJobTrace trace = (OperationsJobTrace) request.createJobTrace(null);

            assertEquals(WorkflowPriorityEnum.HIGH, trace.getPriority());
        }
        finally {
            uow.close();
        }
    }
}
