package com.torrotix.anthill3.runtime.scripting.properties;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.lock.ResourceTypes;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.agent.AgentGrantedLock;
import com.torrotix.anthill3.locking.agent.AgentLockRequest;
import com.torrotix.anthill3.locking.agent.AgentMultiLockRequest;
import com.torrotix.anthill3.locking.agent.StaticAgentMultiLockRequest;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapper;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.anthill3.services.lock.RequestPriorityMapper;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.Resource;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Script-facing access to the "work.dir.path" job property. Setting it first makes sure the
 * running job, or its workflow case, holds an agent lock on that directory. Only then is the
 * property written.
 */
public class WorkDirPath {

    private static final Logger log = Logger.getLogger(WorkDirPath.class);
    
    
    public final static String PROPERTY_NAME = "work.dir.path";
    
    /**
     * Get the path
     */
    public static Path getPath() {
        // Returns null when the current job has no working directory property set.
        return new WorkDirPath().getWorkDirPath();
    }

    /**
     * Get the path
     */
    public static Object get() {
        return getPath();
    }
    
    /**
     * Sets (locks) the path, for the agent running the job, to be 
     *      accessible in subsequet commands of the job.
     *
     * @param path  Path to use as working directory.
     * @throws CommandException if anything goes wrong.
     */
    public static void setPath(Path path) throws CommandException {
        setPath(path, false);
    }

    /**
     * Sets (locks) the path, for the agent running the job, to be 
     *      accessible in subsequet commands of the job. Optionally will
     *      allow the lock to be accessible to other jobs in the workflow. 
     *
     * @param path  Path to use as working directory.
     * @param forWorkflow Request a shared lock on the directory for use by
     *      subsequent jobs of the same workflow besides just the one
     *      calling this command.
     * @throws CommandException if anything goes wrong.
     */
    public static void setPath(Path path, boolean forWorkflow) throws CommandException {
        setPath(path, forWorkflow, false);
    }

    /**
     * Sets (locks) the path, for the agent running the job, to be 
     *      accessible in subsequet commands of the job. Optionally will
     *      allow the lock to be accessible to other jobs in the workflow. 
     *
     * @param path  Path to use as working directory.
     * @param forWorkflow Request a shared lock on the diretory for use by
     *      subsequent jobs of the same workflow besides just the one
     *      calling this command.
     * @param releaseAllPrior Release all prior locked directories still
     *      lock for this scope.  If a workflow scope, then this means
     *      all prior directories locked by this workflow (excluding ones
     *      locked by this particular job).  If job scope, then this scope
     *      is the only one affect, which means this job locked some
     *      other working directory.
     * @throws CommandException if anything goes wrong.
     */
    public static void setPath(Path path, boolean forWorkflow, 
            boolean releaseAllPrior) 
    throws CommandException {
        new WorkDirPath().setWorkDirPath(path, forWorkflow, releaseAllPrior);
    }

    /**
     * Get the path
     */
    public Path getWorkDirPath() {
        
        Path path = null;

        // Must run inside a job, because the job trace is dereferenced here without a null check.
        // An unset property gives a null path rather than an exception.
        String pathStr = JobTraceLookup.getCurrent().getProperty(PROPERTY_NAME);
        
        if (pathStr != null) {
            path = new WorkDirImplVar(pathStr, true);
        }
        
        return path;
    }
    
    /**
     * Sets (locks) the path on the agent to be accessible in subsequet 
     *      commands of the job.
     *      
     * @param  path  Path to use as working directory.
     * @throws CommandException if anything goes wrong.
     */
    public void setWorkDirPath(Path path) throws CommandException {
        // Goes through the static overload, which builds a fresh WorkDirPath. Overrides of the
        // protected hooks on this instance are therefore not used for this call.
        setPath(path, false);
    }
 
    /**
     * Sets (locks) the path on the agent to be accessible in subsequet 
     *      commands of the job.
     *      
     * @param path  Path to use as working directory.
     * @param forWorkflow Request a shared lock on the diretory for use by
     *      subsequent jobs of the same workflow besides just the one
     *      calling this command.
     * @throws CommandException if anything goes wrong.
     */
    public void setWorkDirPath(Path path, boolean forWorkflow) throws CommandException {
        // Same as above: the static overload builds a new instance, so this instance's hooks are
        // bypassed.
        setPath(path, forWorkflow, false);
    }
 
    /**
     * Sets (locks) the path on the agent to be accessible in subsequet 
     *      commands of the job.
     *      
     * @param path  Path to use as working directory.
     * @param forWorkflow Request a shared lock on the diretory for use by
     *      subsequent jobs of the same workflow besides just the one
     *      calling this command.
     * @param releaseAllPrior Release all prior locked directories still
     *      lock for this scope.  If a workflow scope, then this means
     *      all prior directories locked by this workflow (excluding ones
     *      locked by this particular job).  If job scope, then this scope
     *      is the only one affect, which means this job locked some
     *      other working directory.
     * @throws CommandException if anything goes wrong.
     */
    public void setWorkDirPath(Path path, boolean forWorkflow, 
            boolean releaseAllPrior) 
    throws CommandException {
        // Every failure in this block, including the IllegalStateExceptions below, leaves the
        // method as a CommandException.
        try {
            JobTrace jt = JobTraceLookup.getCurrent();
            if (jt == null) {
                throw new IllegalStateException(
                        "Working directory path can not be set outside of the context of a job");
            }
            Agent agent = jt.getAgent();
            if (agent == null) {
                throw new IllegalStateException(
                        "Working directory path can not be set outside of the context of a job on a agent");
            }
            
            // A null path fails here with a NullPointerException, which the outer catch wraps as a
            // CommandException.
            String workDirStr = path.getPathStr();

            AgentLockManagerWrapper lm = getAgentLockManager();
            Handle scope = null;
            long orderingTime;
            
            // The scope decides who owns the lock: the workflow case when shared, otherwise the
            // job trace. For workflow scope, the ordering time is the case start date, so every
            // job of one case requests with the same time. It falls back to now if the case or its
            // start date is missing.
            if (forWorkflow) {
                if (jt instanceof BuildLifeJobTrace) {
                    BuildLifeJobTrace bljt = (BuildLifeJobTrace)jt;
                    WorkflowCase wcase = bljt.getWorkflowCase();
                    scope = Handle.valueOf(wcase);
                    if (wcase != null && wcase.getStartDate() != null) {    
                        orderingTime = wcase.getStartDate().getTime();
                    }
                    else {
                        orderingTime = System.currentTimeMillis();
                    }
                }
                else if (jt instanceof OperationsJobTrace) {
                    OperationsJobTrace opjt = (OperationsJobTrace)jt;
                    WorkflowCase wcase = opjt.getWorkflowCase();
                    scope = Handle.valueOf(wcase);
                    if (wcase != null && wcase.getStartDate() != null) {
                        orderingTime = wcase.getStartDate().getTime();
                    }
                    else {
                        orderingTime = System.currentTimeMillis();
                    }
                    
                }
                else {
                    // Only build-life and operations job traces carry a workflow case, so any
                    // other job cannot use workflow scope.
                    throw new IllegalStateException(
                        "Workflow scope is unavailable to non-workflow jobs");
                }
            }
            else {
                scope = Handle.valueOf(jt);
                orderingTime = System.currentTimeMillis();
            }
            
            if (releaseAllPrior) {
                log.debug("Releasing all prior working directories for " 
                    + scope);
                // Releasing happens before the check below. Because releaseAllPrior also forces a
                // new request, the directory is re-locked even if the job held it just before.
                lm.releaseDirectories(scope);
            }
            
            // A null lockable is rejected only when a new lock must be requested. An already-held
            // directory passes without reaching that check.
            Lockable agentLockable = lm.getLockable(
                Handle.valueOf(agent));
            
            // do NOT re-acquire lock if the job already has the
            //      appropriate one
            boolean lockAcquired =
                isDirectoryAccessibleByJob(jt, agentLockable, workDirStr);
            
            // If the job doesn't already have a lock for that work directory
            //      or if we explicitly asked to release all the prior
            //      locks, acquire a lock
            if (releaseAllPrior || !lockAcquired) {
                if (agentLockable == null) {
                    throw new RuntimeException(
                            "No lockable for agent " + agent.getName());
                }
                
                // Build the multi-lock request.
                RequestPriorityMapper priorityMapper = new RequestPriorityMapper();
                // The scope's object must implement LockAcquirer. Otherwise the ClassCastException
                // ends up wrapped as a CommandException.
                LockAcquirer acquirerObject = 
                    (LockAcquirer)scope.dereference();
                RequestPriority.BasePriority basePriority =
                    priorityMapper.getBasePriority(
                        acquirerObject.getAcquirePriority());

                RequestPriority priority = 
                        RequestPriority.create(basePriority, orderingTime);
                
                // The request names a single directory on a single agent, which is why only index
                // 0 of the result is read.
                AgentMultiLockRequest request = new StaticAgentMultiLockRequest(
                        scope,
                        priority,
                        null, 
                        new AgentLockRequest[] { 
                          new AgentLockRequest(agentLockable, 0, new String[] { workDirStr })
                        });
                        
                // Request the locks.
                try {
                    // An empty result list throws here and is reported as "Lock acquisition
                    // failed". A null entry is treated as not acquired.
                    List<AgentGrantedLock> locks = lm.request(request).get();
                    AgentGrantedLock lock = locks.get(0);
                    lockAcquired = lock != null;
                }
                catch (Exception e) {
                    throw new Exception("Lock acquisition failed", e);
                }
            }    
            
            // The job didn't already have a lock and we couldn't
            //      get one for it.
            if (!lockAcquired) {
                // Reached only when the job had no usable lock and the request granted none.
                throw new Exception("Lock not acquired for working directory: " 
                    + workDirStr + " on " + agent.getName());
            }
            
            // set the working directory's path as a property so
            //     it will be accessible to the UI, etc.
            JobTraceLookup.getCurrent().setProperty(
                PROPERTY_NAME, path.getPathStr());
            
            // Commits the property change only when a unit of work is already open; none is
            // started here.
            if (UnitOfWork.hasCurrent()) {
                UnitOfWork.getCurrent().commit();
            }
        }
        catch (Exception e) {
            // A CommandException is rethrown as is, so it is not wrapped twice.
            if (e instanceof CommandException) {
                throw (CommandException) e;
            }
            else {
                throw new CommandException("could not set working directory", e);
            }
        }
    } 

    /**
     * Releases only the work-dir resources of the lock. If every resource is a work dir, the whole
     * lock is released instead of each one separately. A lock with no resources also takes that
     * path, since 0 equals 0.
     */
    protected void releaseWorkingDirectoriesFromLock(Lock lock) {
        List<Resource> lockResources = lock.getResources();
        List<Resource> workingDirResources = new ArrayList<Resource>();
        for (Resource resource : lockResources) {
            if (ResourceTypes.WORK_DIR.equals(resource.getType())) {
                workingDirResources.add(resource);
                log.info("Releasing work dir " + resource.getName());
            }
        }
        if (workingDirResources.size() == lockResources.size()) {
            lock.release();
        }
        else {
            for (Resource workDirResource : workingDirResources) {
                lock.releaseResource(workDirResource);
            }
        }
    }
    
    protected LockableResourceFactory getLockableResourceFactory() {
        return LockableResourceFactory.getInstance();
    }
    
    /**
     * True if the job itself, or its workflow case, holds a lock on the directory on this agent.
     * Job traces of other types are checked against the job only.
     */
    protected boolean isDirectoryAccessibleByJob(
            JobTrace jt, Lockable agent, String dir) {

        AgentLockManagerWrapper lm = getAgentLockManager();
        boolean lockAcquired =
            lm.isDirectoryLocked(Handle.valueOf(jt), agent, dir);
        
        // if the directory isn't locked directly by this job, check
        //      against the workflow
        if (!lockAcquired) {
            Handle acquirer;
            if (jt instanceof BuildLifeJobTrace) {
                BuildLifeJobTrace bljt = (BuildLifeJobTrace)jt;
                WorkflowCase workflowCase = bljt.getWorkflowCase();
                acquirer = Handle.valueOf(workflowCase);
                lockAcquired = 
                    lm.isDirectoryLocked(acquirer, agent, dir);
            }
            else if (jt instanceof OperationsJobTrace) {
                OperationsJobTrace opjt = (OperationsJobTrace)jt;
                WorkflowCase workflowCase = opjt.getWorkflowCase();
                acquirer = Handle.valueOf(workflowCase);
                lockAcquired = 
                    lm.isDirectoryLocked(acquirer, agent, dir);
            }
        }
        
        return lockAcquired;
    }

    /**
     * Both setWorkDirPath and isDirectoryAccessibleByJob get the lock manager through this
     * overridable method.
     */
    protected AgentLockManagerWrapper getAgentLockManager() {
        return LockManagerService.getAgentLockManager();
    }
    

}
