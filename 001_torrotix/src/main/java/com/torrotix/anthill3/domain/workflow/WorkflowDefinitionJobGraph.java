/*
 * Keeps per-job settings for a workflow, alongside the job graph inherited from
 * TableDisplayableGraph, with each setting in its own map keyed by JobConfig. Getters return null,
 * or false for flags, when a job has no entry. The two setters for a job's own work-dir script and
 * the source work-dir flag call each other, so a job never has both at once. preStore re-inserts
 * every entry of every map, and duplicate gives the copy its own maps while still sharing keys and
 * values.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.dag.TableDisplayableGraph;

import java.util.HashMap;
import java.util.Map;

public class WorkflowDefinitionJobGraph 
        extends TableDisplayableGraph<JobConfig> 
        implements Cloneable {
    private static final long serialVersionUID = -6542591478579930052L;
    
    /**
     * Lookups go through JobConfig's equals and hashCode, so a key whose hash changes after
     * insertion is not found until preStore rebuilds the map.
     */
    private Map<JobConfig, JobIterationPlan> job2iterationPlanMap = new HashMap<JobConfig, JobIterationPlan>();
    private Map<JobConfig, JobPreConditionScript> job2preconditionScriptMap = new HashMap<JobConfig, JobPreConditionScript>();
    private Map<JobConfig, AgentFilter> job2agentFilterMap = new HashMap<JobConfig, AgentFilter>();
    private Map<JobConfig, WorkDirScript> job2workDirScriptMap = new HashMap<JobConfig, WorkDirScript>();
    /**
     * A missing entry in any of the three Boolean maps reads as false through its getter.
     */
    private Map<JobConfig, Boolean> job2parentWorkDirMap = new HashMap<JobConfig, Boolean>();
    private Map<JobConfig, Boolean> job2sourceWorkDirMap = new HashMap<JobConfig, Boolean>();
    private Map<JobConfig, Boolean> job2lockForWorkflowMap = new HashMap<JobConfig, Boolean>();
    
    
    public JobIterationPlan getJobIterationPlan(JobConfig jobConfig) {
        return job2iterationPlanMap.get(jobConfig);
    }
    
    /**
     * Storing a null plan keeps the key with a null value and get still returns null, whereas
     * removeJobIterationPlan drops the key.
     */
    public void setJobIterationPlan(JobConfig jobConfig, JobIterationPlan plan) {
        job2iterationPlanMap.put(jobConfig, plan);
    }
    
    public void removeJobIterationPlan(JobConfig jobConfig) {
        job2iterationPlanMap.remove(jobConfig);
    }
    
    public JobPreConditionScript getJobPreConditionScript(JobConfig jobConfig) {
        return job2preconditionScriptMap.get(jobConfig);
    }
    
    public void setJobPreConditionScript(JobConfig jobConfig, JobPreConditionScript script) {
        job2preconditionScriptMap.put(jobConfig, script);
    }
    
    public void removeJobPreConditionScript(JobConfig jobConfig) {
        job2preconditionScriptMap.remove(jobConfig);
    }
    
    public AgentFilter getJobAgentFilter(JobConfig jobConfig) {
        return job2agentFilterMap.get(jobConfig);
    }
    
    public void setJobAgentFilter(JobConfig jobConfig, AgentFilter script) {
        // A null filter removes the entry instead of storing null.
        if (script == null) {
            job2agentFilterMap.remove(jobConfig);
        }
        else {
            job2agentFilterMap.put(jobConfig, script);
        }
    }
    
    public WorkDirScript getJobWorkDirScript(JobConfig jobConfig) {
        return job2workDirScriptMap.get(jobConfig);
    }
    
    public void setJobWorkDirScript(JobConfig jobConfig, WorkDirScript script) {
        if (script == null) {
            job2workDirScriptMap.remove(jobConfig);
        }
        else {
            // Clears the source flag first so a job cannot hold its own script and the source flag
            // together. The false branch only removes the flag, so the two setters do not recurse.
            setJobUsingSourceWorkDirScript(jobConfig, false);
            job2workDirScriptMap.put(jobConfig, script);
        }
    }
    
    public boolean isJobUsingSourceWorkDirScript(JobConfig jobConfig) {
        Boolean result = job2sourceWorkDirMap.get(jobConfig);
        // A missing entry means false, because unboxing a null Boolean directly would throw
        // NullPointerException.
        return result != null ? result : false;
    }
    
    public void setJobUsingSourceWorkDirScript(JobConfig jobConfig, boolean useSourceWorkDirScript) {
        if (useSourceWorkDirScript) {
            // Drops any script the job holds before setting the flag; setJobWorkDirScript with
            // null only removes, so it does not call back here. Example: after
            // setJobWorkDirScript(j, s) then setJobUsingSourceWorkDirScript(j, true),
            // getJobWorkDirScript(j) is null and isJobUsingSourceWorkDirScript(j) is true.
            setJobWorkDirScript(jobConfig, null);
            job2sourceWorkDirMap.put(jobConfig, true);
        }
        else {
            // False removes the key rather than storing false, and the getter reads both the same
            // way.
            job2sourceWorkDirMap.remove(jobConfig);
        }
    }
    
    public boolean isJobUsingParentWorkDir(JobConfig jobConfig) {
        Boolean result = job2parentWorkDirMap.get(jobConfig);
        return result != null ? result : false;
    }
    
    public void setJobUsingParentWorkDir(JobConfig jobConfig, boolean useParentWorkDir) {
        // Unlike the source flag, false is stored here as an explicit entry.
        job2parentWorkDirMap.put(jobConfig, useParentWorkDir);
    }
    
    public boolean isJobLockForWorkflow(JobConfig jobConfig) {
        Boolean lockForWorkflow = job2lockForWorkflowMap.get(jobConfig);
        if (lockForWorkflow != null) {
            return lockForWorkflow;
        }
        return false;
    }
    
    public void setJobLockForWorkflow(JobConfig jobConfig, boolean lockForWorkflow) {
        job2lockForWorkflowMap.put(jobConfig, lockForWorkflow);
    }
    
    // rebuilds each map so its entries are stored under their current key hashes
    protected void preStore() {
        Map.Entry[] entryArray = null;
        
        // Entries are copied to an array before clear, because putting into the map while
        // iterating its live entry set would throw ConcurrentModificationException. Each put then
        // recomputes the key's hash and bucket.
        entryArray = job2iterationPlanMap.entrySet().toArray(new Map.Entry[0]);
        job2iterationPlanMap.clear();
        for (Map.Entry<JobConfig, JobIterationPlan> element : entryArray) {
            job2iterationPlanMap.put(element.getKey(), element.getValue());
        }
        
        entryArray = job2preconditionScriptMap.entrySet().toArray(new Map.Entry[0]);
        job2preconditionScriptMap.clear();
        for (Map.Entry<JobConfig, JobPreConditionScript> element : entryArray) {
            job2preconditionScriptMap.put(element.getKey(), element.getValue());
        }
        
        entryArray = job2agentFilterMap.entrySet().toArray(new Map.Entry[0]);
        job2agentFilterMap.clear();
        for(Map.Entry<JobConfig, AgentFilter> element : entryArray) {
            job2agentFilterMap.put(element.getKey(), element.getValue());
        }
        
        entryArray = job2workDirScriptMap.entrySet().toArray(new Map.Entry[0]);
        job2workDirScriptMap.clear();
        for(Map.Entry<JobConfig, WorkDirScript> element : entryArray) {
            job2workDirScriptMap.put(element.getKey(), element.getValue());
        }
        
        entryArray = job2parentWorkDirMap.entrySet().toArray(new Map.Entry[0]);
        job2parentWorkDirMap.clear();
        for(Map.Entry<JobConfig, Boolean> element : entryArray) {
            job2parentWorkDirMap.put(element.getKey(), element.getValue());
        }
        
        entryArray = job2sourceWorkDirMap.entrySet().toArray(new Map.Entry[0]);
        job2sourceWorkDirMap.clear();
        for(Map.Entry<JobConfig, Boolean> element : entryArray) {
            job2sourceWorkDirMap.put(element.getKey(), element.getValue());
        }
        
        entryArray = job2lockForWorkflowMap.entrySet().toArray(new Map.Entry[0]);
        job2lockForWorkflowMap.clear();
        for(Map.Entry<JobConfig, Boolean> element : entryArray) {
            job2lockForWorkflowMap.put(element.getKey(), element.getValue());
        }
    }
    
    @Override
    public WorkflowDefinitionJobGraph duplicate() {
        // The cast assumes the inherited duplicate returns an instance of this class.
        WorkflowDefinitionJobGraph dupe = (WorkflowDefinitionJobGraph) super.duplicate();
        
        // Each map is copied so later setter calls on the duplicate do not reach this graph, but
        // the copy is shallow: JobConfig keys and setting objects are shared.
        dupe.job2iterationPlanMap = new HashMap<JobConfig, JobIterationPlan>(this.job2iterationPlanMap);
        dupe.job2preconditionScriptMap = new HashMap<JobConfig, JobPreConditionScript>(this.job2preconditionScriptMap);
        dupe.job2agentFilterMap = new HashMap<JobConfig, AgentFilter>(this.job2agentFilterMap);
        dupe.job2workDirScriptMap = new HashMap<JobConfig, WorkDirScript>(this.job2workDirScriptMap);
        dupe.job2parentWorkDirMap = new HashMap<JobConfig, Boolean>(this.job2parentWorkDirMap);
        dupe.job2sourceWorkDirMap = new HashMap<JobConfig, Boolean>(this.job2sourceWorkDirMap);
        dupe.job2lockForWorkflowMap = new HashMap<JobConfig, Boolean>(this.job2lockForWorkflowMap);
        
        return dupe;
    }
}
