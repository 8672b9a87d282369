/*
 * Checks that a job trace that has not run yet fails a pre-condition asking for jobs in SUCCESS,
 * so an unstarted job counts as being in no status.
 */
package com.torrotix.anthill3.domain.script.job;

import static org.junit.Assert.assertFalse;

import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;

import org.junit.Test;

/**
 * Job pre-conditions on the status of other jobs.
 */
public class JobStatusTest {

    @Test
    public void aJobNotStartedYetIsInNoStatus() {
        assertFalse(JobStatus.anyIn(JobStatusEnum.SUCCESS).matches(new OperationsJobTrace(false)));
    }
}
