package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.workflow.JobIterationPlan;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.services.exception.ExceptionService;

/**
 *  Determine at the iteration level whether to spawn another iteration or mark the job as complete.
 * 
 * 
 */
class JobGraphIterationCompletionChecker {
        
    private JobGraph jobGraph;
    private boolean jobComplete;
    private boolean notWaitingForCompletion ;
    
    JobGraphIterationCompletionChecker(JobGraph jobGraph) {
        this.jobGraph = jobGraph;
    }
    

    /**
     * @return the jobGraph
     */
    JobGraph getJobGraph() {
        return jobGraph;
    }


    /**
     * @param jobComplete the jobComplete to set
     */
    private void setJobComplete(boolean jobComplete) {
        this.jobComplete = jobComplete;
    }


    /**
     * @return the jobComplete
     */
    boolean isJobComplete() {
        return jobComplete;
    }


    /**
     * @param notWaitingForCompletion the notWaitingForCompletion to set
     */
    private void setNotWaitingForCompletion(boolean notWaitingForCompletion) {
        this.notWaitingForCompletion = notWaitingForCompletion;
    }


    /**
     * @return the notWaitingForCompletion
     */
    boolean isNotWaitingForCompletion() {
        return notWaitingForCompletion;
    }


    /**
     * Check to see if the job iteration is complete
     */
    void checkForCompletion( WorkflowDefinitionJobTrace jobTrace) {
        // Called when one iteration finishes. It either starts another iteration or sets
        // jobComplete. The parallel count is lowered first, so the final branch excludes the
        // finishing iteration.
        WorkflowDefinitionJobConfig workflowDefinitionJobConfig = 
            jobTrace.getWorkflowDefinitionJobConfig();
        
        // how many times has this job already iterated?
        int requestIteration = jobTrace.getIteration();

        // How many times is this job supposed to iterate. Users may not know, -1 means don't know.
        JobIterationPlan iterationPlan = workflowDefinitionJobConfig.getJobIterationPlan();

        // how many times have we created this iteration?
        int iterationCount = getJobGraph().getCreatedIterationCount(workflowDefinitionJobConfig);
        
        // If this is a Paralell iteration, reduce the current iterations running in parallel
        if (iterationPlan.isParallelIteration()) {
            getJobGraph().decrementCurrentIterationsRunningInParallel(workflowDefinitionJobConfig);
        }

        // if we know how many times we're supposed to iterate, and we 
        // haven't met our quota, then iterate again...
        int jobGraphIterations = getJobGraph().getJobState(
                workflowDefinitionJobConfig).getExpectedIterationCount();
        // There are iterations left in a fixed plan. Another is started unless the plan waits for
        // its parent iteration. A failure to start is logged and passed to the exception service,
        // not thrown.
        if (iterationCount < jobGraphIterations) {
            setJobComplete(false);
            if ( !iterationPlan.isWaitingForParentIteration() ) {
                try {
                    getJobGraph().runJob(workflowDefinitionJobConfig);
                }
                catch (Throwable t) {
                    JobGraph.log.error("Error occurred running next Job iteration of " 
                            + workflowDefinitionJobConfig.getJobConfig(), t);
                    ExceptionService.getInstance().handleSystemException(t);
                }
            }
        }

        // Is this a dynamically based iteration?
        // Until we have an agent for each iteration, run...
        else if (jobGraphIterations == -1
                && getJobGraph().getIterationAgentCount(workflowDefinitionJobConfig) > 
                                        getJobGraph().getCreatedIterationCount(workflowDefinitionJobConfig)) {
            // An expected count of -1 means a dynamic plan. Iterations keep starting while more
            // agents are assigned than iterations have been created.
            setJobComplete(false);
            try {
                getJobGraph().runJob(workflowDefinitionJobConfig);
            }
            catch (Throwable t) {
                JobGraph.log.error("Error occurred running next Job iteration of " 
                                                + workflowDefinitionJobConfig.getJobConfig(), t);
                ExceptionService.getInstance().handleSystemException(t);
            }
        }
        // otherwise if this is the last time for this iteration

        else {
            // A parallel plan is complete only when no iteration is still running. A serial plan
            // is complete only if the finishing iteration is the last one created. Example: 3
            // created and iteration 2 finishing gives not complete.
            if (iterationPlan.isParallelIteration()) {
                if (getJobGraph().getCurrentIterationsRunningInParallel(
                                                    workflowDefinitionJobConfig) > 0) { 
                    setJobComplete(false);                    
                }
                else {
                    setJobComplete(true);
                }
            }
            else {
                // then we are done with this job, but our 
                // children may not be (due to multiple agents)...
                if (requestIteration == iterationCount) {
                    setJobComplete( true);
                }
                else {
                    setJobComplete( false);
                }
            }
        }
        // This is the only place the flag is set, and it is never reset to false.
        if (!iterationPlan.isWaitForCompletion()
                && (iterationPlan.getMaxParallelJobs() == 1)) {
            setNotWaitingForCompletion(true);
        }
    }

}
