/*
 * Holds the rules for restarting a workflow case: either default mode or a map from job traces to
 * step indexes. updateWorkflowForRestart does nothing in default mode. Otherwise it reloads each
 * listed trace. It trims the trace's steps from its index onward and marks it failed, or deletes
 * the whole trace when the index is negative. Last, it deletes every job trace of the case whose
 * job config lies downstream of a listed trace in the workflow definition graph.
 */
package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.dag.Vertex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class to control workflow restart logic.
 */
public class WorkflowRestartConfig 
        implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * A default config rejects addDefinedJobRestart and leaves the workflow untouched on restart.
     */
    public static WorkflowRestartConfig createDefaultConfig() {
        return new WorkflowRestartConfig(true);
    }

    public static WorkflowRestartConfig createDefinedRestartConfig() {
        return new WorkflowRestartConfig(false);
    }
    
    private boolean useDefaultLogic;

    /**
     * Adding the same trace again replaces its step index; a negative index means the whole trace
     * is deleted.
     */
    private Map<WorkflowDefinitionJobTrace, Integer> definedRestartMap = new HashMap<WorkflowDefinitionJobTrace, Integer>();
    
    private WorkflowRestartConfig(boolean useDefaultLogic) {
       this.useDefaultLogic = useDefaultLogic;
    }

    public boolean isUsingDefaultLogic() {
        return this.useDefaultLogic;
    }
    
    public void addDefinedJobRestart(WorkflowDefinitionJobTrace workflowDefinitionJobTrace, int stepIndex) {
        if (this.useDefaultLogic) {
            throw new UnsupportedOperationException("Adding defined job restarts is not supported on a default restart.");
        }
        
        this.definedRestartMap.put(workflowDefinitionJobTrace, stepIndex);
    }
    
    public WorkflowDefinitionJobTrace[] getDefinedRestartJobTraceArray() {
        // Returns a new array, so the restart loop iterates a snapshot of the keys.
        return this.definedRestartMap.keySet().toArray(new WorkflowDefinitionJobTrace[0]);
    }
    
    public Integer getDefinedRestartJobTraceStepIndex(WorkflowDefinitionJobTrace workflowDefinitionJobTrace) {
        return this.definedRestartMap.get(workflowDefinitionJobTrace);
    }

    void updateWorkflowForRestart(WorkflowCase workflowCase) {
        if (!isUsingDefaultLogic()) {
            Set<WorkflowDefinitionJobTrace> deleteSet = new HashSet<WorkflowDefinitionJobTrace>();
            WorkflowDefinition workflowDefinition = workflowCase.getWorkflow().getWorkflowDefinition();
            
            // Needs a current unit of work: evicting each trace and then dereferencing its handle
            // forces a fresh load of its state.
            UnitOfWork uow = UnitOfWork.getCurrent();
            for (WorkflowDefinitionJobTrace restartJobTrace : this.getDefinedRestartJobTraceArray()) {
                // re-load the job traces from persistence
                uow.evict(restartJobTrace);
                restartJobTrace = (WorkflowDefinitionJobTrace) Handle.valueOf(restartJobTrace).dereference();
                
                // If the trace is already in the delete set, it lies downstream of an earlier
                // restart trace, so its descendants were already collected.
                if (!deleteSet.contains(restartJobTrace)) {
                    WorkflowDefinitionJobConfig workflowJobConfig = restartJobTrace.getWorkflowDefinitionJobConfig();
                    Vertex<WorkflowDefinitionJobConfig> jobVertex = workflowDefinition.getVertex(workflowJobConfig);
                    if (jobVertex != null) {
                        // add all jobs that are reachable by this job trace to the delete set
                        this.addAllOutgoingArcsToSet(workflowCase, jobVertex, deleteSet);
                    }
                }
                
                // The reloaded object is the map key here, so the lookup relies on trace equality
                // matching the stored key.
                int restartStepIndex = this.getDefinedRestartJobTraceStepIndex(restartJobTrace);
                if (restartStepIndex >= restartJobTrace.getStepTraceArray().length) {
                }
                
                if (restartStepIndex >= 0) {
                    // Remove all steps from the restart step index on
                    while (restartJobTrace.getStepTraceArray().length > restartStepIndex) {
                        restartJobTrace.removeStep(restartStepIndex);
                    }
                    
                    restartJobTrace.setStatus(JobStatusEnum.FAILED);
                }
                else {
                    // remove the job
                    restartJobTrace.delete();
                }
            }
            
            // delete all JobTraces found downstream of the defined traces
            for (WorkflowDefinitionJobTrace jobTraceToDelete : deleteSet) {
                // A trace may already be deleted, for example a negative-index restart trace that
                // is also downstream of another restart trace.
                if (!jobTraceToDelete.isDeleted()) {
                    jobTraceToDelete.delete();
                }
            }
        }
    }
    
    /**
     * Walks the definition graph depth first with no visited set. At each outgoing vertex it adds
     * the case's job traces whose config equals the vertex data, then recurses into that vertex. A
     * vertex reached by two paths is walked twice, but the set ignores duplicates.
     */
    private void addAllOutgoingArcsToSet(WorkflowCase workflowCase, Vertex<WorkflowDefinitionJobConfig> jobVertex, Set<WorkflowDefinitionJobTrace> outgoingSet) {
        for (Vertex<WorkflowDefinitionJobConfig> outgoingVertex : jobVertex.getOutgoingArcsVertexArray()) {
            WorkflowDefinitionJobConfig jobConfig = outgoingVertex.getData();
            
            // For every job trace for this workflowcase, check to see if it is equal to this outgoing vertex's job config
            for (JobTrace jobTrace : workflowCase.getJobTraceArray()) {
                if (jobTrace instanceof WorkflowDefinitionJobTrace) {
                    WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace) jobTrace;
                    if (jobConfig.equals(wdJobTrace.getWorkflowDefinitionJobConfig())) {
                        outgoingSet.add(wdJobTrace);
                    }
                }
            }
            
            // Add the children for this vertex
            this.addAllOutgoingArcsToSet(workflowCase, outgoingVertex, outgoingSet);
        }
    }

}
