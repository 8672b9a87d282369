/*
 * Serves as the single entry point for metric queries. Every public method takes the current unit
 * of work, builds a GenericNonPersistentDelegate naming a method on Metrics with its parameter
 * types and arguments, hands it to executeDelegate, and casts the returned object to the expected
 * array or summary type. The class keeps no state beyond its one shared instance, so callers only
 * need a current unit of work in place before calling. Methods come in families: a global form
 * with no arguments, and forms scoped by a project or workflow Handle that is passed straight
 * through to the delegate.
 */
package com.torrotix.anthill3.metrics;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class MetricsFactory {
    /**
     * Created eagerly when the class is initialised, so getInstance never returns null and needs
     * no locking.
     */
    private static final MetricsFactory instance = new MetricsFactory();

    public static MetricsFactory getInstance() {
        return instance;
    }

    /**
     * Private so that no instance can exist besides the one held in the static field.
     */
    private MetricsFactory() {
    }

    /**
     * Asks Metrics for getAgentTotalUsage with no arguments; the empty Class array marks a target
     * that takes no parameters.
     */
    public AgentTotalUsage[] getAgentTotalUsage()
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The name string and the Class array together identify the Metrics method to run, so they
        // must stay in step with that method's name and signature.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getAgentTotalUsage",
                new Class[0]);
        // executeDelegate hands back a plain object, and this cast throws ClassCastException if
        // the Metrics method yields any other type; the same holds for every cast in this class.
        return (AgentTotalUsage[]) uow.executeDelegate(delegate);
    }

    public JobsPerDayPerAgent[] getJobsPerDayPerAgent()
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getJobsPerDayPerAgent",
                new Class[0]);
        return (JobsPerDayPerAgent[]) uow.executeDelegate(delegate);
    }

    /**
     * The Class array holds Handle.class and the handle follows as the single argument, so
     * parameter types and values line up one to one. The handle is forwarded as is, with no null
     * check in this class.
     */
    public WorkflowRunTime[] getWorkflowRunTimesForProject(Handle projectHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getWorkflowRunTimesForProject",
                new Class[] {Handle.class}, projectHandle);
        return (WorkflowRunTime[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Build times come back in the same WorkflowRunTime shape as workflow run times, so callers
     * read both through the same getters.
     */
    public WorkflowRunTime[] getBuildTimesForProject(Handle projectHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getBuildTimesForProject",
                new Class[] {Handle.class}, projectHandle);
        
        return (WorkflowRunTime[]) uow.executeDelegate(delegate);
    }

    /**
     * Workflow-scoped counterpart of the project query above; only the target name and the meaning
     * of the handle differ.
     */
    public WorkflowRunTime[] getWorkflowRunTimesForWorkflow(Handle workflowHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getWorkflowRunTimesForWorkflow",
                new Class[] {Handle.class}, workflowHandle);
        return (WorkflowRunTime[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Unlike the other queries, this returns a single WorkflowResultSummary rather than an array,
     * and that object's getters derive the percentage and average from its totals.
     */
    public WorkflowResultSummary getWorkflowResultSummaryForWorkflow(Handle workflowHandle) 
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getWorkflowResultSummaryForWorkflow",
                new Class[] {Handle.class}, workflowHandle);
        return (WorkflowResultSummary) uow.executeDelegate(delegate);
    }
    
    /**
     * Change counts come in three scopes: one workflow here, one project next, and every change
     * when no handle is passed.
     */
    public ChangesPerDay[] getChangesPerDayForWorkflow(Handle workflowHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getChangesPerDayForWorkflow",
                new Class[] {Handle.class}, workflowHandle);
        return (ChangesPerDay[]) uow.executeDelegate(delegate);
    }
    
    public ChangesPerDay[] getChangesPerDayForProject(Handle projectHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getChangesPerDayForProject",
                new Class[] {Handle.class}, projectHandle);
        return (ChangesPerDay[]) uow.executeDelegate(delegate);
    }
    
    public ChangesPerDay[] getChangesPerDay()
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getChangesPerDay",
                new Class[0]);
        return (ChangesPerDay[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Commit counts follow the same three scopes as change counts, in the same workflow, project
     * and global order.
     */
    public CommitsPerDay[] getCommitsPerDayForWorkflow(Handle workflowHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getCommitsPerDayForWorkflow",
                new Class[] {Handle.class}, workflowHandle);
        return (CommitsPerDay[]) uow.executeDelegate(delegate);
    }
    
    public CommitsPerDay[] getCommitsPerDayForProject(Handle projectHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getCommitsPerDayForProject",
                new Class[] {Handle.class}, projectHandle);
        return (CommitsPerDay[]) uow.executeDelegate(delegate);
    }
    
    public CommitsPerDay[] getCommitsPerDay()
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getCommitsPerDay",
                new Class[0]);
        return (CommitsPerDay[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Targets the Metrics name getAvgBuildTimesPerDay, the same one used by getAvgBuildTimesPerDay
     * further down, so the two methods build identical delegates.
     */
    public BarGraphData[] getBuildsAndAvgTimesPerDay()
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getAvgBuildTimesPerDay",
                new Class[0]);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Likewise shares its target, getAvgBuildTimesPerDayForProject, with the method of that name
     * below; the workflow variant that follows pairs the same way.
     */
    public BarGraphData[] getBuildsAndAvgTimesPerDayForProject(Handle projectHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getAvgBuildTimesPerDayForProject",
                new Class[] {Handle.class}, projectHandle);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
    
    public BarGraphData[] getBuildsAndAvgTimesPerDayForWorkflow(Handle workflowHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getAvgBuildTimesPerDayForWorkflow",
                new Class[] {Handle.class}, workflowHandle);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }

    /**
     * Marked deprecated but still builds a working delegate, here aimed at the Metrics name
     * getBuildPerDay; the project and workflow variants below follow the same pattern.
     */
    @Deprecated
    public BarGraphData[] getBuildsPerDay()
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getBuildPerDay",
                new Class[0]);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
    
    @Deprecated
    public BarGraphData[] getBuildsPerDayForProject(Handle projectHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getBuildPerDayForProject",
                new Class[] {Handle.class}, projectHandle);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
    
    @Deprecated
    public BarGraphData[] getBuildsPerDayForWorkflow(Handle workflowHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getBuildPerDayForWorkflow",
                new Class[] {Handle.class}, workflowHandle);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }

    /**
     * The three test-pass methods map to the Metrics names getTestPassage,
     * getTestPassageForProject and getTestPassageForWorkflow respectively.
     */
    public BarGraphData[] getTestPassPerDay()
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getTestPassage",
                new Class[0]);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
    
    public BarGraphData[] getTestPassPerDayForProject(Handle projectHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getTestPassageForProject",
                new Class[] {Handle.class}, projectHandle);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
    
    public BarGraphData[] getTestPassPerDayForWorkflow(Handle workflowHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getTestPassageForWorkflow",
                new Class[] {Handle.class}, workflowHandle);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Issue counts exist only in this project-scoped form; the class has no global or workflow
     * variant for them.
     */
    public IssuesPerDay[] getIssuesPerDayForProject(Handle projectHandle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getIssuesPerDayForProject",
                new Class[] {Handle.class}, projectHandle);
        return (IssuesPerDay[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Global average build times per day, built with an empty Class array and no arguments and
     * cast to BarGraphData like the other bar-graph queries.
     */
    public BarGraphData[] getAvgBuildTimesPerDay()
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getAvgBuildTimesPerDay",
                new Class[0]);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
    
    /**
     * The parameter is named project rather than projectHandle, but it is the same kind of Handle
     * and is passed through to the delegate unchanged.
     */
    public BarGraphData[] getAvgBuildTimesPerDayForProject(Handle project)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getAvgBuildTimesPerDayForProject",
                new Class[] {Handle.class}, project);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Last of the per-day averages; the workflow handle reaches Metrics unchanged and the result
     * is cast to BarGraphData.
     */
    public BarGraphData[] getAvgBuildTimesPerDayForWorkflow(Handle workflow)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class, "getAvgBuildTimesPerDayForWorkflow",
                new Class[] {Handle.class}, workflow);
        return (BarGraphData[]) uow.executeDelegate(delegate);
    }
}
