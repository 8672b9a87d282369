/*
 * Looks up persisted BuildLifeJobTrace objects through whatever UnitOfWork.getCurrent() returns at
 * call time. Single-object restore and restoreAll call the unit of work directly. The other
 * queries build a delegate that carries a query name and its arguments, then cast the executed
 * result to a BuildLifeJobTrace or an array of them. Overloads taking domain objects reduce them
 * to a Handle or an id and call the matching handle or id form. One eagerly created instance is
 * shared, reached through getInstance and through BuildLifeJobTrace.getJobTraceFactory.
 */
package com.torrotix.anthill3.domain.jobtrace.buildlife;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.RestoreArrayForBuildLifeDelegate;
import com.torrotix.anthill3.domain.jobtrace.RestoreArrayForProjectDelegate;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;

public class BuildLifeJobTraceFactory extends JobTraceFactory {
    /**
     * Created when the class initializes, so getInstance never returns null and needs no lazy
     * setup.
     */
    private static BuildLifeJobTraceFactory instance = new BuildLifeJobTraceFactory();
    public static BuildLifeJobTraceFactory getInstance() {
        return instance;
    }
    
    /**
     * Private so that the shared instance is the only one.
     */
    private BuildLifeJobTraceFactory()  {/* SINGLETON */ }
    
    @Override
    public JobTrace restore(Long id) throws PersistenceException {
        // Each call fetches the current unit of work rather than keeping one, so the shared
        // factory follows whichever scope is current.
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildLifeJobTrace result = scope.restore(
            BuildLifeJobTrace.class, id);
        
        return result;
    }
    
    public BuildLifeJobTrace[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildLifeJobTrace[] result = null;

        // The unit of work returns untyped Persistent objects, which are cast one by one into a
        // typed array of the same length. An empty result gives an empty array, and an element of
        // any other type throws ClassCastException.
        Persistent[] temp = scope.restoreAll(BuildLifeJobTrace.class);
        BuildLifeJobTrace jobTrace = null;
        
        result = new BuildLifeJobTrace[temp.length];
        for (int i = 0; i < temp.length; i++) {
            jobTrace = (BuildLifeJobTrace) temp[i];
            
            result[i] = jobTrace;
        }
        
        return result;
    }

    public BuildLifeJobTrace[] restoreAllForStatus(JobStatusEnum status) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The delegate gets the query name, a Class array with one entry per argument (here
        // JobStatusEnum for the single status), and the argument itself.
        GenericDelegate delegate = new GenericDelegate(BuildLifeJobTrace.class, "restoreAllForStatus", new Class[] {JobStatusEnum.class}, status);
        return ((BuildLifeJobTrace[]) uow.executeDelegate(delegate));
    }
    
    public BuildLifeJobTrace[] restoreArrayForBuildLife(BuildLife buildLife, int start, int count)
        throws PersistenceException {
        
        // Wraps the build life in a new Handle; start and count pass through unchanged.
        return restoreArrayForBuildLife(new Handle(buildLife), start, count);
    }
    
    public BuildLifeJobTrace[] restoreArrayForBuildLife(Handle handle, int start, int count)
        throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildLifeJobTrace[] result = null;
        
        // start and count are handed to the delegate unchanged, together with the trace class and
        // the build life handle.
        RestoreArrayForBuildLifeDelegate delegate = new RestoreArrayForBuildLifeDelegate(
                BuildLifeJobTrace.class, handle, start, count);
        result = ((BuildLifeJobTrace[]) scope.executeDelegate(delegate));
        
        return result;
    }
    
    public BuildLifeJobTrace[] restoreArrayForProject(Project project, int start, int count)
        throws PersistenceException {
        
        return restoreArrayForProject(new Handle(project), start, count);
    }
    
    public BuildLifeJobTrace[] restoreArrayForProject(Handle projectHandle, int start, int count)
        throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildLifeJobTrace[] result = null;
        
        // Same start and count arguments as the build-life query, keyed by the project handle
        // instead.
        RestoreArrayForProjectDelegate delegate = new RestoreArrayForProjectDelegate(
                BuildLifeJobTrace.class, projectHandle, start, count);
        result = ((BuildLifeJobTrace[]) scope.executeDelegate(delegate));
        
        return result;
    }
    
    /**
     * @param workflowCase the workflow case to search by
     * @param workflowDefinitionJobConfig the workflow job config to search by
     * @return array of all job traces for the given workflow case and job config
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCaseAndJobConfig(WorkflowCase workflowCase, WorkflowDefinitionJobConfig workflowDefinitionJobConfig) 
            throws PersistenceException { 
        // Reduces both objects to their ids; a null case or config throws NullPointerException
        // here.
        return restoreAllForWorkflowCaseAndJobConfig(workflowCase.getId(), workflowDefinitionJobConfig.getId());
    }
    
    /**
     * @param workflowCaseId the workflow case id to search by
     * @param workflowDefinitionJobConfigId the workflow job config id to search by
     * @return array of all job traces for the given workflow case and job config
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCaseAndJobConfig(Long workflowCaseId, Long workflowDefinitionJobConfigId) 
            throws PersistenceException { 
        UnitOfWork uow = UnitOfWork.getCurrent();
        // Two Long.class entries describe the two ids, passed in the order case id then job config
        // id.
        GenericDelegate delegate = new GenericDelegate(BuildLifeJobTrace.class, "restoreAllForWorkflowCaseAndJobConfig", new Class[] {Long.class, Long.class}, workflowCaseId,workflowDefinitionJobConfigId);
        return ((BuildLifeJobTrace[]) uow.executeDelegate(delegate));
    }
    
    /**
     * @param workflowCase the workflow case to search by
     * @return array of all job traces for the given workflow case
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCase(WorkflowCase workflowCase) 
            throws PersistenceException { 
        // Reduces the case to its id; a null case throws NullPointerException.
        return restoreAllForWorkflowCase(workflowCase.getId());
    }
    
    /**
     * @param workflowCaseId the workflow case id to search by
     * @return array of all job traces for the given workflow case
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCase(Long workflowCaseId) 
            throws PersistenceException { 
        UnitOfWork uow = UnitOfWork.getCurrent();
        // One Long.class entry for the single case id.
        GenericDelegate delegate = new GenericDelegate(BuildLifeJobTrace.class, "restoreAllForWorkflowCase", new Class[] {Long.class}, workflowCaseId);
        return ((BuildLifeJobTrace[]) uow.executeDelegate(delegate));
    }
    
    /**
     * @return latest trace for the given workflow job and agent
     * @throws PersistenceException
     */
    public BuildLifeJobTrace restoreLatestForWorkflowJobAndAgent(WorkflowDefinitionJobConfig workflowDefinitionJobConfig, Agent agent)
        throws PersistenceException {
    
        // Config and agent are reduced to ids; a null argument throws NullPointerException.
        return restoreLatestForWorkflowJobAndAgent(workflowDefinitionJobConfig.getId(), agent.getId());
    }
    
    /**
     * @return latest trace for the given workflow job and agent
     * @throws PersistenceException
     */
    public BuildLifeJobTrace restoreLatestForWorkflowJobAndAgent(Long workflowDefinitionJobConfigId, Long agentId) 
    throws PersistenceException { 
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The delegate runs the query named restoreLatestForJobAndAgent with the config id first
        // and the agent id second. Its result is cast to a single trace, not an array.
        GenericDelegate delegate = new GenericDelegate(BuildLifeJobTrace.class, "restoreLatestForJobAndAgent", 
            new Class[] {Long.class, Long.class}, workflowDefinitionJobConfigId, agentId);
        return (BuildLifeJobTrace) uow.executeDelegate(delegate);
    }
}
