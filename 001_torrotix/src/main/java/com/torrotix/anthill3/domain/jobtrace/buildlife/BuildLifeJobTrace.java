/*
 * Records one run of a build-life job on an agent, linked through its workflow case to a build
 * life and through its build profile to a project. The request constructor copies handles,
 * priority, iteration data and properties from a BuildLifeJobRequest. BuildLifeJobTraceFactory
 * supplies the persistence lookups. Before the parent delete runs, delete strips from the build
 * life the statuses and stamps whose origin is this trace.
 */
package com.torrotix.anthill3.domain.jobtrace.buildlife;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStamp;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStampOriginJobTrace;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatus;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatusOrigin;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatusOriginJobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.JobIterationPlan;

/**
 * This class defines a BuildLifeJobTrace, which is a subclass of the 
 * WorkflowDefinitionJobTrace.  
 */
public class BuildLifeJobTrace extends WorkflowDefinitionJobTrace {
    
    private static final long serialVersionUID = -521665629925775737L;

    /**
     * Used when no request is at hand; the flag goes straight to the parent constructor.
     */
    public BuildLifeJobTrace(boolean isNew) {
        super(isNew);
    }
    
    public BuildLifeJobTrace(BuildLifeJobRequest request, Agent agent) {
        // The parent receives the request's build profile handle and a handle for the agent made
        // by Handle.valueOf.
        super(request.getBuildProfileHandle(), Handle.valueOf(agent));
        
        setWorkflowCaseHandle(request.getWorkflowCaseHandle());
        // Priority is read from the workflow case itself, so request.getWorkflowCase() must return
        // a case here; a null case throws NullPointerException.
        setPriority(request.getWorkflowCase().getPriority());
        setWorkflowDefinitionJobConfigHandle(request.getWorkflowDefinitionJobConfigHandle());
        // With iteration 3 and a plan that names it, anthill.job.iteration.name gets that name and
        // anthill.job.iteration gets "3". With no plan or no name, only the number is set. An
        // iteration of 0 or below sets neither.
        if (request.getIteration() > 0) {
            setIteration(request.getIteration());
            JobIterationPlan iterationPlan = request.getWorkflowDefinitionJobConfig().getJobIterationPlan();
            if (iterationPlan != null && iterationPlan.getNameForIteration(getIteration()) != null) {
                setProperty("anthill.job.iteration.name", iterationPlan.getNameForIteration(getIteration()));
            }
            setProperty("anthill.job.iteration", String.valueOf(getIteration()));
        }
 
        // Request properties are applied last, so they replace any same-named properties set
        // above.
        String[] propNames = request.getPropertyNames();
        for (String propName : propNames) {
            setProperty(propName, request.getProperty(propName));
        }
    }

    /**
     * Overridden from the superclass.
     */
    @Override
    public Project getProject() {
        return getBuildProfile().getProject();
    }
    
    /**
     * Overridden from the superclass.
     */
    @Override
    public Handle getProjectHandle() {
        return getBuildProfile().getProjectNamedHandle();
    }
    
    /**
     * @return the BuildLife object for this job trace 
     */
    public BuildLife getBuildLife() {
        return getWorkflowCase().getBuildLife();
    }
    
    /**
     * Overridden from the superclass.
     */
    @Override
    protected JobTraceFactory getJobTraceFactory() { 
        return BuildLifeJobTraceFactory.getInstance(); 
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#delete()
     */
    @Override
    public void delete() {
        // A status belongs to this trace only when its origin is a job-trace origin whose trace
        // equals this one; all other statuses stay.
        BuildLifeStatus[] blstatus = getBuildLife().getStatusArray();
        for (BuildLifeStatus status : blstatus) {
            BuildLifeStatusOrigin origin = status.getOrigin();
            if (origin instanceof BuildLifeStatusOriginJobTrace) {
                BuildLifeStatusOriginJobTrace originJt = (BuildLifeStatusOriginJobTrace) origin;
                if (this.equals(originJt.getJobTrace())) {
                    this.getBuildLife().removeStatus(status);
                }
            }
        }
        
        // Stamps use the same test as statuses: a job-trace origin whose trace equals this one.
        BuildLifeStamp[] blstamp = getBuildLife().getStampArray();
        for (BuildLifeStamp element : blstamp) {
            if (element.getOrigin() instanceof BuildLifeStampOriginJobTrace) {
                BuildLifeStampOriginJobTrace origin = (BuildLifeStampOriginJobTrace) element.getOrigin();
                if (this.equals(origin.getJobTrace())) {
                    this.getBuildLife().removeStamp(element);
                }
            }
        }
        
        // The parent delete runs last, after the build life no longer points at this trace through
        // its statuses or stamps.
        super.delete();
    }
    
}
