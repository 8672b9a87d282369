package com.torrotix.anthill3.domain.script.job;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.dag.Vertex;
import com.torrotix.logic.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Criteria that holds when the statuses of a scoped set of job traces fall in a given status set,
 * matched as ALL or ANY. Each evaluation adds its explanation to the result message.
 */
public class JobStatus extends Criteria {
    // These are the "Conditions" to check
    final JobStatusEnum[] statuses;
    
    // What to check relative to the current
    // point in the workflow
    final WorkflowJobScope jobScope;
    
    // type of matching
    final MatchRequirementType matchType;
    
    /**
     * WorkflowJobScope
     */
    private static enum WorkflowJobScope {
        ALL_PARENTS,
        ALL_ANCESTORS,
        ALL_COMPLETED,
        ALL,
        ALL_IN_ITERATION
    }
    
    /**
     * MatchRequirementType
     */
    private static enum MatchRequirementType {
        ALL,
        ANY
    }
    // "parent" - all parents jobs of current job
    // "ancestor" - all ancestor jobs of current job
    // "all" - All job traces of the entire workflow
    // "all completed" - All completed job traces of the
    //                   entire work flow so far
        
    
    /**
     * @param status is the criteria for all parent jobs of the current job.
     */
    public static JobStatus parentsAre(JobStatusEnum status) {
        return parentsIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which all parent jobs
     *  of the current job must match
     */
    public static JobStatus parentsIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL_PARENTS, MatchRequirementType.ALL);
    }
    
    /**
     * @param status is the criteria for any parent job of the current job.
     */    
    public static JobStatus anyParentIs(JobStatusEnum status) {
        return anyParentIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which any parent job
     *  of the current job must match
     */    
    public static JobStatus anyParentIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL_PARENTS, MatchRequirementType.ANY);
    }

    /**
     * @param status is the criteria for all ancestor jobs of the current job.
     */    
    public static JobStatus allAncestorsAre(JobStatusEnum status) {
        return allAncestorsIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which all ancestor jobs
     *  of the current job must match
     */    
    public static JobStatus allAncestorsIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL_ANCESTORS, MatchRequirementType.ALL);
    }
    
    /**
     * @param status is the criteria for any ancestor job of the current job.
     */    
    public static JobStatus anyAncestorIs(JobStatusEnum status) {
        return anyAncestorIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which any ancestor job
     *  of the current job must match
     */    
    public static JobStatus anyAncestorIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL_ANCESTORS, MatchRequirementType.ANY);
    }
    
    /**
     * @param status is the criteria for all completed jobs in the workflow.
     */    
    public static JobStatus allCompletedAre(JobStatusEnum status) {
        return allCompletedIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which all completed jobs
     *  of the current workflow must match
     */    
    public static JobStatus allCompletedIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL_COMPLETED, MatchRequirementType.ALL);
    }
    
    /**
     * @param status is the criteria for any completed job in the workflow.
     */    
    public static JobStatus anyCompletedIs(JobStatusEnum status) {
        return anyCompletedIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which any completed job
     *  of the current workflow must match
     */    
    public static JobStatus anyCompletedIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL_COMPLETED, MatchRequirementType.ANY);
    }
    
    /**
     * @param status is the criteria for all jobs in the workflow.
     */    
    public static JobStatus allAre(JobStatusEnum status) {
        return allIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which all jobs
     *  of the current workflow must match
     */    
    public static JobStatus allIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL, MatchRequirementType.ALL);
    }
    
    /**
     * @param status is the criteria for any job in the workflow.
     */    
    public static JobStatus anyAre(JobStatusEnum status) {
        return anyIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which any job
     *  of the current workflow must match
     */    
    public static JobStatus anyIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL, MatchRequirementType.ANY);
    }
    
    /**
     * @param status is the criteria for all jobs in the iteration
     *  from which the current job is from.
     */    
    public static JobStatus allIteratedAre(JobStatusEnum status) {
        return allIteratedIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which all jobs in the
     *  iteration from which the current job is in must match
     */    
    public static JobStatus allIteratedIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL_IN_ITERATION, MatchRequirementType.ALL);
    }
    
    /**
     * @param status is the criteria for any job in the iteration
     *  from which the current job is from.
     */    
    public static JobStatus anyIteratedAre(JobStatusEnum status) {
        return anyIteratedIn(status);
    }
    
    /**
     * @param statuses is an array of criteria from which any job in the iteration
     *  of the current workflow must match
     */    
    public static JobStatus anyIteratedIn(JobStatusEnum... statuses) {
        return new JobStatus(statuses, WorkflowJobScope.ALL_IN_ITERATION, MatchRequirementType.ANY);
    }
    
    /**
     * Keeps the older boolean form: true checks all ancestors and false checks direct parents.
     * Both require every trace to match.
     */
    public JobStatus(JobStatusEnum[] statuses, boolean checkAncestors) {
        this(statuses, checkAncestors ? WorkflowJobScope.ALL_ANCESTORS : WorkflowJobScope.ALL_PARENTS, MatchRequirementType.ALL);
    }

    private JobStatus(JobStatusEnum[] statuses, WorkflowJobScope inspectionType, MatchRequirementType matchType) {
        // The array is cloned so later changes to the caller's array don't alter this criteria.
        // Null stays null.
        this.statuses = statuses == null ? null : statuses.clone();
        this.jobScope = inspectionType;
        this.matchType = matchType;
    }


    private WorkflowJobScope getJobScope() {
        return jobScope;
    }
    
    private MatchRequirementType getMatchType() {
        return matchType;
    }
    

    /**
     * @see com.torrotix.logic.Criteria#matches(java.lang.Object)
     */
    @Override
    public boolean matches(Object obj) {
        StringBuilder messagebuffer = new StringBuilder();
        boolean match;
        // A job config is checked over the traces in its scope. A single JobTrace is checked
        // directly against the statuses, and scope and match type are ignored.
        if (obj instanceof WorkflowDefinitionJobConfig) {
            WorkflowDefinitionJobConfig job = (WorkflowDefinitionJobConfig) obj;
            match = matchJobConfig(job, messagebuffer);
        }
        else if (obj instanceof JobTrace) {
            JobTrace jobTrace = (JobTrace) obj;
            match = matchJobTrace(jobTrace, messagebuffer);
        }
        else {
            match = false;
            messagebuffer.append("JobStatus criteria can only be used to validate job pre-conditions (was used on " 
                    + (obj == null ? "null" : obj.getClass().getName()) + ")");
        }
        
        // The previous result message is placed first, so repeated evaluations build on one
        // another instead of replacing it.
        if (getResultMessage() != null) {
            messagebuffer.insert(0, getResultMessage() + "\n");
        }
        setResultMessage(messagebuffer.toString());
        
        return match;
    }
    
    private boolean matchJobConfig(WorkflowDefinitionJobConfig job, StringBuilder messagebuffer) {
        // Start at the value an empty set yields. For ALL, no traces gives true. For ANY, no
        // traces gives false. Otherwise the first deciding trace breaks the loop.
        boolean match = MatchRequirementType.ALL.equals(getMatchType());
        
        List<JobTrace> jobTraces = getJobTracesToCheck(job);
        for (JobTrace jobTrace : jobTraces) {
            // All traces share one buffer, so each call adds its text to the output of earlier
            // traces.
            boolean jobTraceMatch = matchJobTrace(jobTrace, messagebuffer);
            if ( !jobTraceMatch && MatchRequirementType.ALL.equals(getMatchType())) {
                match = false;
                break;
            }
            if ( jobTraceMatch && MatchRequirementType.ANY.equals(getMatchType())) {
                match = true;
                break;
            }
        }
        
        // ALL - If it got to this point and it was ALL,
        // then the match is true, otherwise it was
        // false and the for loop broke out.
        // ANY - If it got to this point and it was ANY, then
        // the match was false, otherwise it was true, and the
        // for loop broke out.
        return match;
    }
    
    private boolean matchJobTrace(JobTrace jobTrace, StringBuilder messagebuffer) {
        boolean match = false;
        int start = messagebuffer.length();

        // The loop does not stop at the first match, so every status is still listed in the
        // message.
        for (int s = 0; s < statuses.length; s++) {
            if (messagebuffer.length() != start) {
                messagebuffer.append(", ");
            }
            // String method used so this won't throw an exception when a status is null.
            messagebuffer.append(String.valueOf(statuses[s]));
            // check against this trace, if it still hasn't been matched
            if ( !match && jobTrace.getStatus() != null && jobTrace.getStatus().equals(statuses[s])) {
                match = true;
            }
        }
        // The header is inserted before this trace's text after the loop because the outcome is
        // only known then. For trace 12 with the second of two statuses, the text reads
        // "JobStatus <status> of job [12] was in {<first>, <second>}".
        messagebuffer.insert(start, "JobStatus " + String.valueOf(jobTrace.getStatus()) 
                + " of job [" + jobTrace.getId()   + "] was" 
                + (match ? "" : " not") + " in {");
        messagebuffer.append("}");
        
        return match;
    }
    
    private List<JobTrace> getJobTracesToCheck(WorkflowDefinitionJobConfig job) {
        List<JobTrace> jobTraceList = new ArrayList<JobTrace>();
        WorkflowCase wcase = WorkflowLookup.getCurrentCase();
                
        if (WorkflowJobScope.ALL.equals(getJobScope())) {
            Collections.addAll(jobTraceList, wcase.getJobTraceArray());
            // The current job's own trace is removed, so ALL looks only at the other jobs in the
            // case.
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            if (jobTrace != null) {
                jobTraceList.remove(jobTrace);
            }
        }
        else if (WorkflowJobScope.ALL_COMPLETED.equals(getJobScope())) {
            // Only traces with a non-null status that reports isDone() count. A done current trace
            // is included.
            for (JobTrace jobTrace : wcase.getJobTraceArray()) {
                if ( jobTrace.getStatus() != null 
                        && jobTrace.getStatus().isDone() ) {
                    jobTraceList.add(jobTrace);
                }
            }
        }
        else if (WorkflowJobScope.ALL_IN_ITERATION.equals(getJobScope())) {
            JobTraceLookup.getCurrent();
            // Only traces of this same job config are used, and only those that are done.
            JobTrace[] jobTraces = getJobTracesForWorkflowDefinitionJobConfig(wcase, job);
            for (JobTrace jobTrace : jobTraces) {
                if ( jobTrace.getStatus() != null 
                        && jobTrace.getStatus().isDone() ) { 
                        jobTraceList.add(jobTrace);
                }
            }
        }
        // "parent/ancestor"
        else {
            Workflow workflow = wcase.getWorkflow();
            WorkflowDefinition workflowDef = workflow.getWorkflowDefinition();
            // The job's vertex in the definition graph provides the incoming arcs that link it to
            // its parents.
            Vertex jobVertex = workflowDef.getVertex(job);
            WorkflowDefinitionJobConfig[] workflowDefinitionJobConfigs = getAncestorsWorkflowDefinitionJobConfigs(jobVertex);
            // Get all traces for the jobs this job depends on (parent or ancestor)
            for (int i = 0; i < workflowDefinitionJobConfigs.length; i++) {
                JobTrace[] jobTraces = getJobTracesForWorkflowDefinitionJobConfig(wcase, workflowDefinitionJobConfigs[i]);
                Collections.addAll(jobTraceList, jobTraces);
            }
        }
        
        return jobTraceList;
    }
    
    /**
     * Returns every trace in the case whose config equals the given one. An empty array means none
     * were found. The order is not defined because a HashSet is used.
     */
    private JobTrace[] getJobTracesForWorkflowDefinitionJobConfig(WorkflowCase wcase, WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        try {
            // get JobTraces for the case with the workflowDefinitionJobConfig
            HashSet jobTraceSet = new HashSet();

            // Lifecycle-based projects store build-life traces and other projects store operations
            // traces, so the matching factory must be queried.
            if (wcase.getProject().isLifeCycleBased()) {
                BuildLifeJobTrace[] jobTraces = BuildLifeJobTraceFactory.getInstance()
                    .restoreAllForWorkflowCase(wcase);
    
                for (int i = 0; i < jobTraces.length; i++) {
                    if (workflowDefinitionJobConfig.equals(jobTraces[i].getWorkflowDefinitionJobConfig())) {
                        jobTraceSet.add(jobTraces[i]);
                    }
                }
            }
            else {
                OperationsJobTrace[] jobTraces = OperationsJobTraceFactory.getInstance()
                .restoreAllForWorkflowCase(wcase);

                for (int i = 0; i < jobTraces.length; i++) {
                    if (workflowDefinitionJobConfig.equals(jobTraces[i].getWorkflowDefinitionJobConfig())) {
                        jobTraceSet.add(jobTraces[i]);
                    }
                }
            }
            
            JobTrace[] result = new JobTrace[jobTraceSet.size()];
            jobTraceSet.toArray(result);
            
            return result;
        } catch (PersistenceException e) {
            // The checked persistence error is rethrown unchecked, so matches() can stay within
            // the Criteria signature.
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * For ALL_PARENTS, only direct incoming neighbours are collected. For ALL_ANCESTORS, the walk
     * recurses up the graph. The result order is not defined.
     */
    private WorkflowDefinitionJobConfig[] getAncestorsWorkflowDefinitionJobConfigs(Vertex jobVertex) {
        HashSet jobConfigSet = new HashSet();

        Vertex[] parents = jobVertex.getIncomingArcsVertexArray();
        for (int i = 0; i < parents.length; i++) {
            // add() returns false for a config already seen. A job reached by two paths is
            // therefore walked once, and the recursion stops.
            boolean new2Set = jobConfigSet.add(parents[i].getData());
            // Grab the ancestors' of this parent job...
            if (new2Set && WorkflowJobScope.ALL_ANCESTORS.equals(getJobScope()) ) {
                getAncestorsJobConfigs(parents[i], jobConfigSet);
            }
        }
     
        WorkflowDefinitionJobConfig[] result = new WorkflowDefinitionJobConfig[jobConfigSet.size()];
        jobConfigSet.toArray(result);
        
        return result;
    }


    /**
     * Adds all ancestors of jobVertex to jobConfigSet, depth first. The same set is shared across
     * calls to avoid duplicates.
     */
    private void getAncestorsJobConfigs(Vertex jobVertex, HashSet jobConfigSet) {
        Vertex[] parents = jobVertex.getIncomingArcsVertexArray();
        for (int i = 0; i < parents.length; i++) {
            boolean new2Set = jobConfigSet.add(parents[i].getData());
            // Grab the ancestors' of this parent job...
            if (new2Set && WorkflowJobScope.ALL_ANCESTORS.equals(getJobScope()) ) {
                getAncestorsJobConfigs(parents[i], jobConfigSet);
            }
        }
    }
}
