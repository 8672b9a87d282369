/*
 * A job trace for operations workflow jobs. It is built from an OperationsJobRequest and an agent,
 * and takes from the request the workflow case handle, the case's priority, the job config handle,
 * the iteration and the request's properties. Project lookups go through the workflow case that
 * the trace holds by handle. Lookups and restores of these traces go through the
 * OperationsJobTraceFactory singleton.
 */
package com.torrotix.anthill3.domain.jobtrace.operations;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.JobIterationPlan;

public class OperationsJobTrace extends WorkflowDefinitionJobTrace {
    
    private static final long serialVersionUID = 1L;

    public OperationsJobTrace(boolean isNew) {
        super(isNew);
    }
    
    /**
     * The request must yield a non-null workflow case, because its priority is read while the
     * trace is built. The job config, by contrast, is only needed when the iteration is above
     * zero.
     */
    public OperationsJobTrace(OperationsJobRequest request, Agent agent) {
        super(null, Handle.valueOf(agent));
        
        setWorkflowCaseHandle(request.getWorkflowCaseHandle());
        
        // This needs the request's workflow case, which a request built from Handles reads through
        // its Handle.
        setPriority(request.getWorkflowCase().getPriority());
        setWorkflowDefinitionJobConfigHandle(request.getWorkflowDefinitionJobConfigHandle());
        
        // iteration
        if (request.getIteration() > 0) {
            // With the default iteration of 0, neither iteration property is set. With iteration
            // 3, "anthill.job.iteration" becomes "3", and the iteration name is added only if the
            // plan has a name for 3.
            setIteration(request.getIteration());
            // This needs the request's job config, but only when the iteration is above 0.
            JobIterationPlan iterationPlan = request.getWorkflowDefinitionJobConfig().getJobIterationPlan();
            
            if ((iterationPlan != null) && (iterationPlan.getNameForIteration(getIteration()) != null)) {
                setProperty("anthill.job.iteration.name", iterationPlan.getNameForIteration(getIteration()));
            }
            
            setProperty("anthill.job.iteration", String.valueOf(getIteration()));
        }
        
        // set configured properties
        String[] propNames = request.getPropertyNames();
        
        // The request's properties are copied after the iteration properties, so they are applied
        // last.
        for (String propName : propNames) {
            setProperty(propName, request.getProperty(propName));
        }
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.jobtrace.JobTrace#getProject()
     */
    @Override
    public Project getProject() {
        // Both project getters resolve through the workflow case handle that the constructor set
        // from the request.
        return getWorkflowCase().getProject();
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.jobtrace.JobTrace#getProjectHandle()
     */
    @Override
    public Handle getProjectHandle() {
        return getWorkflowCase().getProjectHandle();
    }

    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only the class name and id are shown, for example "...OperationsJobTrace [42]".
        String s = getClass().getName() + " [" + getId() + "]";
        return s;
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace#getJobTraceFactory()
     */
    @Override
    protected JobTraceFactory getJobTraceFactory() {
        return OperationsJobTraceFactory.getInstance();
    }

    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DomainObject#delete()
     */
    @Override
    public void delete() {
        // This adds no behaviour; the superclass does the whole delete.
        super.delete();
    }

}
