/*
 * Supplies a generic job's data to JobConfigJobDelegate. Preconditions are matched against the
 * executor's current job trace, existing step traces come from that same trace, and the steps to
 * run are the job config's runnable steps in normal run mode.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.logic.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * JobDelegate for generic Jobs
 *
 */
public class GenericJobDelegate extends JobConfigJobDelegate {

    private static Logger log = Logger.getLogger(GenericJobDelegate.class);

    private JobConfig jobConfig = null;

    public GenericJobDelegate(JobConfig jobConfig) {
        this.jobConfig = jobConfig;
    }

    protected JobConfig getJobConfig() {
        return jobConfig;
    }

    protected JobTrace getJobTrace() {
        // Read from the executor on each call rather than kept in a field.
        return getExecutor().getJobTrace();
    }


    @Override
    protected boolean checkPreconditionCriteria(Criteria criteria) throws Exception {
        return criteria.matches(getJobTrace());
    }


    /**
     * Get the existing array of step traces.
     *
     * @return The array of step traces.
     */
    @Override
    protected StepTrace[] getExistingStepTraces() {
        StepTrace[] stepTraceArray = getJobTrace().getStepTraceArray();
        return stepTraceArray;
    }


    @Override
    protected List<StepConfig> getStepConfigs() throws Exception {
        // A new mutable list is built on each call, in the array's order, so callers can change
        // the list without changing the array it was filled from.
        List<StepConfig> stepConfigList = new ArrayList<StepConfig>();
        StepConfig[] stepConfigArray = getJobConfig()
            .getRunnableStepConfigArray(JobConfig.RunMode.NORMAL);

        Collections.addAll(stepConfigList, stepConfigArray);

        return stepConfigList;
    }

}
