/*
 * Checks that a job whose resource grant arrives after the database is gone is taken off the
 * service's queue instead of staying there. The job's acquireResources is overridden to return a
 * deferred that the test resolves itself, so the test decides exactly when the grant callback
 * runs. The class's database is dropped inside the test, and the running flag keeps dropDatabase
 * from dropping it a second time after the class.
 */
package com.torrotix.anthill3.services.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactoryServerTest;
import com.torrotix.anthill3.services.lock.AbstractResourceGrant;
import com.torrotix.commons.util.concurrent.deferred.BasicDeferred;
import com.torrotix.commons.util.concurrent.deferred.Deferred;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The job service of the server, on the database UnitOfWorkFactoryServerTest makes.
 */
public class JobServiceServerTest {

    /**
     * True while the database made in createDatabase exists; cleared by whichever dropDatabase
     * call comes first, the one inside the test or the one after the class.
     */
    private static boolean running;

    @BeforeClass
    public static void createDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.createDatabase();
        running = true;
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        if (running) {
            running = false;
            UnitOfWorkFactoryServerTest.dropDatabase();
        }
    }

    @Test
    public void aJobWhoseGrantCannotOpenAUnitOfWorkIsNoLongerQueued() throws Exception {
        final BasicDeferred<AbstractResourceGrant> grant = new BasicDeferred<AbstractResourceGrant>();
        Job job;
        // no system user yet: the grant callback will have to load it
        UnitOfWork uow = UnitOfWork.create(null);
        try {
            final VanillaJobTrace trace = new VanillaJobTrace(true);
            trace.setName("build");
            trace.setPriority(WorkflowPriorityEnum.NORMAL);
            JobRequest request = new JobRequest("build", null, null, null) {
                @Override
                protected JobTrace createJobTrace(Agent executionAgent) {
                    return trace;
                }

                @Override
                public JobTrace getJobTrace() {
                    return trace;
                }
            };
            // With acquireResources replaced by the test's deferred, no lock service is asked, and
            // the grant is only delivered when grant.resolve runs.
            job = new Job(request) {
                @Override
                protected Deferred<AbstractResourceGrant> acquireResources() {
                    return grant;
                }
            };
        }
        finally {
            uow.close();
        }

        JobServiceServer service = (JobServiceServer) JobService.getInstance();
        // queuedJobs is reached directly because the test sits in the same package; the job is
        // queued by hand so the first assertion can see it before the grant comes.
        service.queuedJobs.add(job);
        service.acquireResources(job);
        assertTrue(Arrays.asList(service.getQueuedJobs()).contains(job));

        // the database goes away before the grant comes, so the system user can't be loaded
        dropDatabase();
        // The value passed is null, so the outcome rests only on the callback running while the
        // database is gone, not on the content of a grant.
        grant.resolve(null);

        assertFalse(Arrays.asList(service.getQueuedJobs()).contains(job));
    }
}
