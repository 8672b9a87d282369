/*
 * JobConfigJobDelegate for operations jobs. The steps come from the JobConfig given at
 * construction. Existing step traces and precondition checks use the OperationsJobTrace of the
 * delegate's executor. Only steps runnable in normal mode are offered.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.logic.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OperationsJobDelegate extends JobConfigJobDelegate {

    // Instance Fields ---------------------------------------------------------

    /** The JobConfig that provides the Steps that will be run. */
    private JobConfig jobConfig = null;

    // Instance Methods --------------------------------------------------------

    /**
     * Constructor.
     */
    public OperationsJobDelegate(JobConfig jobConfig) {
        // The config must be non-null before getStepConfigs runs, since that method reads from it
        // directly.
        this.jobConfig = jobConfig;
    }

    protected OperationsJobTrace getOperationsJobTrace() {
        // The cast requires the executor's trace to be an OperationsJobTrace; any other trace type
        // throws ClassCastException.
        return (OperationsJobTrace) this.getExecutor().getJobTrace();
    }

    /**
     * @see com.torrotix.anthill3.services.jobs.JobConfigJobDelegate#checkPreconditionCriteria(Criteria).
     */
    @Override
    protected boolean checkPreconditionCriteria(Criteria criteria)
            throws Exception {
        // Preconditions are evaluated against the whole job trace, not against an individual step.
        return criteria.matches(this.getOperationsJobTrace());
    }

    
    /**
     * @see com.torrotix.anthill3.services.jobs.JobConfigJobDelegate#getExistingStepTraces()
     */
    @Override
    protected StepTrace[] getExistingStepTraces() {
        StepTrace[] stepTraceArray = getOperationsJobTrace().getStepTraceArray();
        return stepTraceArray;
    }

    /**
     * @see com.torrotix.anthill3.services.jobs.JobConfigJobDelegate#getStepConfigs()
     */
    @Override
    protected List<StepConfig> getStepConfigs()
            throws Exception {
        List<StepConfig> stepConfigList = new ArrayList<StepConfig>();

        // Add the StepConfigs runnable in normal mode
        StepConfig[] stepConfigArray = jobConfig.getRunnableStepConfigArray(JobConfig.RunMode.NORMAL);
        // The steps are copied into a fresh list, so callers may change it without affecting the
        // array returned by JobConfig.
        Collections.addAll(stepConfigList, stepConfigArray);

        return stepConfigList;
    }

}
