package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.command.path.Path;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.UnresolvedParameterInPathException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 *  Manages the working directories allocated on the
 *  agents and protects them from simultaneous access by
 *  concurrent jobs.
 *  
 *  When a step acquires a working directory on an agent,
 *  the step acquires an exclusive lock on that working
 *  directory until it is released (or canceled).
 */
public class AgentWorkDirManagerSharedImpl 
extends AgentWorkDirManager {
    /**
     *  An Agent-working directory pair.
     */
    private static class AgentWorkDir {
        private final Agent agent;
        private final String workDir;
        
        /**
         * Value pair stored per job in job2agentWorkDir; either field may be null and is still
         * handled by equals, hashCode and toString.
         */
        public AgentWorkDir(Agent agent, String workDir) {
            this.agent = agent;
            this.workDir = workDir;
        }
        
        public Agent getAgent() {
            return this.agent;
        }
        
        public String getWorkDir() {
            return this.workDir;
        }
        
        public String toString() {
            return "Working Directory " + workDir + 
                " on Agent " + ((agent == null)? null : agent.getName());
        }
        
        /**
         * Null fields count as 0, so with both null the hash is 37 * (37 * 3) = 4107. Otherwise it
         * is 4107 + 37 * agentHash + workDirHash, with int overflow wrapping.
         */
        public int hashCode() {
            int hash = 3;
            hash = 37 * hash + ((this.agent != null) ? this.agent.hashCode() : 0);
            hash = 37 * hash + ((this.workDir != null) ? this.workDir.hashCode() : 0);
            return hash;
        }
        
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (!(o instanceof AgentWorkDir)) {
                return false;
            }

            AgentWorkDir that = (AgentWorkDir) o;
            return ObjectUtil.isEqual(this.agent, that.agent)
                && ObjectUtil.isEqual(this.workDir, that.workDir);
        }
        
        public synchronized void waitForLock()
                throws InterruptedException 
        {
            wait();
        }
    }
    
    //////////////////////////////////////////////////////
    // Variables
    
    // Filesystem API
    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;
    
    // <Agent, Map<String Working-Directory, WorkflowCase workflow-holding-workdir>
    private final Map<Agent, Map<String, WorkflowCase>> agent2WorkDir2Workflow = 
        new HashMap<Agent, Map<String, WorkflowCase>>();
    
    // <Agent, Map<String Working-Directory, List<Job> jobs-waiting-on-workdir>
    private final Map<Agent, Map<String, LinkedList<Job>>> agent2WorkDir2JobQueue = 
        new HashMap<Agent, Map<String, LinkedList<Job>>>();
    
    // <Agent, Map<String Working-Directory, Set<Job> job-holding-lock-on-workdir>
    private final Map<Agent, Map<String, Set<Job>>> agent2WorkDir2LockHolders = 
        new HashMap<Agent, Map<String, Set<Job>>>();
    
    // <Job, AgentWorkDir workdir/agent from job stage>
    private final Map<Job, AgentWorkDir> job2agentWorkDir = 
        new HashMap<Job, AgentWorkDir>();
    
    /**
     * Set once by shutdown() and never cleared; waiters read it after an interrupt to decide
     * whether to give up.
     */
    private boolean isShutdown = false;
    
    //////////////////////////////////////////////////////
    // public methods
    
    /**
     * Releases all locks held on the given working directory of the agent. 
     */
    @Override
    public synchronized void releaseAgentWorkDir(Agent agent, String workDir)
    {
        // remove from lock holders
        Map <String, Set<Job>> workdir2lockholders = 
            this.agent2WorkDir2LockHolders.get(agent);
        
        // With no lock holders recorded there is nothing to clear, and the return also skips the
        // notifyAll below.
        if (workdir2lockholders == null) {
            return;
        }
        
        Set<Job> lockholders =
            workdir2lockholders.get(workDir);
        
        if (lockholders == null) {
            return;
        }
        
        // Only the holder set and the workflow mapping are cleared here. Holders keep their
        // job2agentWorkDir entries, so getAgentWorkDir still returns this directory for them.
        lockholders.clear();
        
        // remove from workdir2workflow
        Map <String, WorkflowCase> workdir2workflow=
            this.agent2WorkDir2Workflow.get(agent);
        
        if (workdir2workflow == null) {
            return;
        }
        else {
            // Dropping the workflow entry stops later jobs of that workflow from joining the lock
            // without queueing.
            workdir2workflow.remove(workDir);
        }
        
        // Waiters re-check their loop condition; with the holder set now empty, the job at the
        // head of the queue can take the lock.
        notifyAll();
    }

    /**
     * Assumes agent and work directory are okay. It will
     * wait until the work directory is available.
     *
     * @param job
     * @param agent Agent to acquire working directory on
     * @param path working directory to acquire.
     * @throws UnresolvedParameterInPathException 
     */
    @Override
    public boolean acquireAgentWorkDirForJob(Agent agent, Path path, Job job)
            throws IOException, InternalServiceException
    {
        // This runs outside the monitor, so the remote file-service calls do not block other
        // acquires and releases while they are in flight.
        FileServiceClient fsc = newFileServiceClient(agent.getEndpoint());

        File pathFile = path.getPathFile(false);
        FileInfo fileInfo = fsc.getFileInfo(pathFile);
        
        String simplePath = fileInfo.getPath();

        // An unresolved parameter is rejected before any lock state is touched, so nothing needs
        // undoing.
        if (ParameterResolver.isParameterized(simplePath)) {
            Set<String> unresolvedParameters = ParameterResolver.getParametersIn(simplePath); 
            throw new UnresolvedParameterInPathException(simplePath, unresolvedParameters);
        }

        // The canonical path is the lock key, so different spellings that resolve to the same
        // directory share one lock.
        String workDir = fileInfo.getCanonicalPath();
        
        return acquireAgentWorkDirForJob(agent, workDir, job);
    }
    
    /**
     * Assumes agent and work directory are okay. It will
     * wait until the work directory is available.
     *
     * @param job
     * @param agent Agent to acquire working directory on
     * @param workDir working directory to acquire.
     */
    private synchronized boolean 
    acquireAgentWorkDirForJob(Agent agent, String workDir, Job job) 
    throws IOException, InternalServiceException
    {
        // Stays true unless the job has to queue. Only a shutdown interrupt leaves it false once
        // the wait loop ends.
        boolean result = true;
        JobTrace jobTrace = job.getJobTrace(); // still don't know if this is a build-life stage...
        WorkflowCase workflow = null;
        
        // if this is a build-life job, get the workflow so we can do the deadlock workaround
        if (jobTrace instanceof BuildLifeJobTrace) {
            workflow = ((BuildLifeJobTrace) jobTrace).getWorkflowCase();
        }
        
        
        // if the job is holding the working Dir
        // don't bother waiting on information from main server 
        // ( should only happen with shared workflow/build resources )
        if (jobHasAgentWorkDir(job, agent, workDir))
        {
            // Re-acquiring the directory the job already holds is a no-op. The job is neither
            // queued nor counted twice.
            return true;
        }

        // First, release any previously-held working directories
        
        if (job2agentWorkDir.get(job) != null) {
            // A job holds at most one directory. Its old lock is released, waking waiters if
            // needed, before it competes for the new one.
            releaseAgentWorkDir(job);
        }
        
        // if the working directory is held, add this job to the end of the queue
        // and wait until it is the head of the queue before requesting the lock
        // from this point on, if anything goes wrong, we must remove the job
        // from the waiting queue
        

        Set <Job> lockHolders = getLockHolders(agent, workDir);

        // workaround for deadlock situation:
        // jobs in the same workflow never should be blocked by each other on a working directory
        if( workflow != null 
                && workflowHasAgentWorkDir(workflow, agent, workDir) ) {
            // The job joins the current holders, so several jobs of one workflow may hold the
            // directory at once. Release frees it only when the last of them leaves.
            lockHolders.add( job );
        }
        else {
            LinkedList <Job> jobQueue = getJobQueue(agent, workDir);
            // With no holders the job takes the lock at once, even ahead of jobs already in the
            // queue.
            if (lockHolders.size() > 0)   // previous holders must release
            {
                result = false;           // assume failure for now
                
                // job must wait for lock
                log.info("job " + job.getJobTrace().getId() + 
                        " waiting on " + ( jobQueue.size() + lockHolders.size() ) +
                        " other jobs before acquiring working " +
                        "directory " + workDir + " on agent " + agent.getName());
                
                // add this job to the waiting queue
                jobQueue.addLast(job);
                
                // loop until we get the lock, our workflow holds the directory, or find it impossible
                while ((lockHolders.size() > 0 || !(job.equals(jobQueue.getFirst())))
                        && (workflow == null || !workflowHasAgentWorkDir(workflow, agent, workDir))) {
                    // there is a chance we were aborted while waiting on the lock...
                    if (job.isAborted()) {
                        // remove ourself from the job queue and return - failure.
                        jobQueue.remove(job);
                        notifyAll();
                        return false;
                    }
                    
                    // we weren't able to get the lock but we weren't aborted, so keep waiting.
                    try {
                        // wait() releases the monitor, so releases and shutdown can run while this
                        // job sleeps.
                        wait();
                    } 
                    catch(InterruptedException e) {
                        // if we're shutting down thread will be recycled, lock will never be acquired
                        if (isShutdown()) {
                            // result is still false here, so the job does not take the lock after
                            // a shutdown.
                            break; // while
                        } 
                        else {
                            // FIXME: in the case of a bad exception, what should we do?
                            log.error(e, e);
                        }
                    }
                    
                    // Checked again after waking, because abortAgentWorkDirAcquireForJob only
                    // calls notifyAll. The job must already be marked aborted for that call to end
                    // this wait.
                    if (job.isAborted()) {
                        jobQueue.remove(job);
                        notifyAll();
                        return false;
                    }
                    
                    // we woke up and the lock might be available...
                    // we may or may not be next on the queue: 
                    // queue is fifo, but new jobs get the lock first
                    // if we are next, we will exit while loop
                    // if we are woken by interrupt, we loop until we are at head
                    lockHolders = getLockHolders(agent, workDir);
                }
                
                // remove ourself from the job queue
                // ( either can't get lock and giving up, or we have the lock )
                jobQueue.remove(job);
                
                // if we were abandoning for a shutdown, we're still not sure what the result is
                if( !isShutdown() ) {
                    // Reached when the loop ended because the lock became free with this job at
                    // the head, or because its workflow now holds the directory.
                    result = true;
                }
            } // end if lock queue > 0. wait for our chance at the lock
        } // end else this job has the time of its life and grabs the lock
        
        // On the workflow shortcut path lockHolders already contains the job, and adding it again
        // to the set changes nothing.
        if (result) {
            // code should never get here if shutdown interrupt, since result = false
            lockHolders.add(job);
            Map <String, WorkflowCase> workdir2workflow = 
                this.agent2WorkDir2Workflow.get(agent);
            
            if( workdir2workflow == null ) {
                workdir2workflow = new HashMap<String, WorkflowCase>();
                this.agent2WorkDir2Workflow.put(agent, workdir2workflow);
            }
            
            // For jobs without a build-life workflow this stores null, so no other job can use the
            // workflow shortcut on this directory.
            WorkflowCase oldworkflow = 
                workdir2workflow.put(workDir, workflow);
                
            // newly empty lock means we're the first on a workflow, should all compete again.
            if(oldworkflow == null || !oldworkflow.equals(workflow)) {
                // A new workflow owning the directory lets queued jobs of that same workflow leave
                // their wait loop, so all waiters are woken to re-check.
                notifyAll();
            }
            
            // This entry is what releaseAgentWorkDir(Job) and jobHasAgentWorkDir look up.
            Object oldworkdir = job2agentWorkDir.put(job, new AgentWorkDir(agent, workDir));
            if (oldworkdir != null) {
                // FIXME: what to do in this case - cancel other job and try to release the work dir?
                //        should this never happen?
                log.error("Job still had previous work-dir acquired");
            }
            log.info("Job " + job.getJobTrace().getId() + " acquired working directory " +
                    workDir + " on agent " + agent.getName());
        } // end if (result)
        else {
            log.error("Job " + job.getJobTrace().getId() + " failed to acquire working directory " +
                    workDir + " on agent " + agent.getName());
        }

        return result;
    } // end acquireAgentWorkDirForJob impl
    

    /**
     * Releases the Agent working directory held by the job. 
     */
    @Override
    synchronized public void releaseAgentWorkDir(Job job)
    {
        // Get the agent workdir held by the job
        AgentWorkDir awd = this.job2agentWorkDir.remove(job);
        
        // Releasing twice, or releasing after a failed acquire, only logs a warning.
        if (awd == null) {
            log.warn("Job " + job.getJobTrace().getId() + " had no working directory to release");
            return;
        }
        
        Agent agent = awd.getAgent();
        String workDir = awd.getWorkDir();
        
        // the lock releasing code is all in one spot, so a pretty friendly string makes sense
        String workDirFriendlyString = 
            "working directory " + workDir + " on agent " + ((agent == null)? null : agent.getName());
        
        // get the job queue or create it if it doesn't exist
        Map <String, LinkedList<Job>> workdir2jobQueue = 
            agent2WorkDir2JobQueue.get(agent);
        
        // Missing structures are created so the holder and queue checks below work even if the
        // entries were already removed.
        if( workdir2jobQueue == null ) {
            workdir2jobQueue = new HashMap<String,LinkedList<Job>>();
            agent2WorkDir2JobQueue.put(agent, workdir2jobQueue);
        }
        
        LinkedList<Job> jobsQueue =
            workdir2jobQueue.get(workDir);
        
        if( jobsQueue == null ) {
            jobsQueue = new LinkedList<Job>();
            workdir2jobQueue.put(workDir, jobsQueue);
        }
        
        // get the lock holders, or create it if it doesn't exist
        Map <String,Set<Job>> workdir2lockholders = 
            agent2WorkDir2LockHolders.get(agent);
        
        if( workdir2lockholders == null ) {
            workdir2lockholders =
                new HashMap<String,Set<Job>>();
            
             agent2WorkDir2LockHolders.put(agent, workdir2lockholders);
        }
        
        Set <Job> lockholders = workdir2lockholders.get(workDir);
        
        if( lockholders == null ) {
            lockholders = new HashSet<Job>();
            workdir2lockholders.put(workDir, lockholders);
        }
        
        
        // The holder entry is removed even if the job was recorded as holding a different
        // directory; in that case only a warning is logged.
        if( !lockholders.remove( job ) ) {
            log.warn("Job " + job.getJobTrace().getId() + " was not the rightful controller of " +
                    workDirFriendlyString);
        }
        
        // While other jobs of the same workflow still hold the directory, no one is woken and the
        // workflow mapping stays.
        if( lockholders.size() == 0 ) {
            Map <String, WorkflowCase> workdir2workflow=
             agent2WorkDir2Workflow.get(agent);
            
            workdir2workflow.remove(workDir);
       
            // With nobody queued, the per-directory entries are dropped. Agent-level maps stay,
            // even when empty.
            if( jobsQueue.isEmpty() ) {
                // we can clear out the old maps, since no one is waiting
                workdir2jobQueue.remove(workDir);
                workdir2lockholders.remove(workDir);
            }
            else {
                // last holder, but some one is waiting
                // wake everyone up and see who wins.
                notifyAll();
            }
               
            
        }
        
        log.info("Job " + job.getJobTrace().getId() + " released " + workDirFriendlyString);
    }
    
    /**
     * Get a set of agent locks report reflecting the agents
     * and their state. Working directories with queued jobs
     * are reported even when no job holds them.
     * @return Collection report. Never null. Elements are
     * AgentWorkDirReport.
     */
    @Override
    public synchronized AgentWorkDirReport[] getLockedWorkDirsReport() {
        // The first pass reports every directory that has holders. The second
        // pass adds every queue entry, including empty ones, with null holders when no report
        // exists yet.
        ArrayList<AgentWorkDirReport> resultList = new ArrayList<AgentWorkDirManager.AgentWorkDirReport>();

        // handle already running jobs
        Iterator itr1 = agent2WorkDir2LockHolders.entrySet().iterator();
        while (itr1.hasNext()) {
            Map.Entry entry = (Map.Entry) itr1.next();
            Agent agent = (Agent) entry.getKey();
            Map<String, Set<Job>> workdir2lockholders = (Map<String, Set<Job>>) entry.getValue();

            Iterator itr2 = workdir2lockholders.entrySet().iterator();
            while (itr2.hasNext()) {
                Map.Entry entry2 = (Map.Entry) itr2.next();

                String workDir = (String) entry2.getKey();

                Set<Job> lockHolders = (Set<Job>) entry2.getValue();

                Job[] holderArray = null;
                if (lockHolders != null && lockHolders.size() > 0) {
                    holderArray = new Job[lockHolders.size()];
                    lockHolders.toArray(holderArray);
                }

                Job[] waitingArray = null;
                // getJobQueue creates an empty queue entry if none exists. The second pass below
                // therefore also reports held directories that nobody is waiting on.
                LinkedList<Job> jobQueue = getJobQueue(agent, workDir);
                if (jobQueue != null && jobQueue.size() > 0) {
                    waitingArray = new Job[jobQueue.size()];
                    jobQueue.toArray(waitingArray);
                }

                if (holderArray != null) {
                    AgentWorkDirReport report = new AgentWorkDirReport(agent, workDir, waitingArray, holderArray);

                    resultList.add(report);
                }

            }
        }

        // handle queued jobs
        Iterator itr = agent2WorkDir2JobQueue.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            Agent agent = (Agent) entry.getKey();

            Map<String, LinkedList<Job>> workdir2jobQueue = (Map<String, LinkedList<Job>>) entry.getValue();

            Iterator workDirItr = workdir2jobQueue.entrySet().iterator();
            while (workDirItr.hasNext()) {
                Map.Entry entry2 = (Map.Entry) workDirItr.next();

                String workDir = (String) entry2.getKey();

                LinkedList<Job> jobQueue = (LinkedList<Job>) entry2.getValue();

                Job[] waitingArray = new Job[jobQueue.size()];
                jobQueue.toArray(waitingArray);

                // find an existing report for the same agent and working directory
                AgentWorkDirReport matchingReport = null;
                for (int r = 0; r < resultList.size(); r++) {
                    AgentWorkDirReport report = resultList.get(r);

                    if (report.agent.equals(agent) && report.workDir.equals(workDir)) {
                        matchingReport = report;
                        break;
                    }
                }

                // build the cross report between locked directories and waiting jobs
                if (matchingReport == null) {
                    matchingReport = new AgentWorkDirReport(agent, workDir, waitingArray, null);

                    resultList.add(matchingReport);
                } else {
                    // The holders found in the first pass are kept; only the waiting list is
                    // replaced.
                    matchingReport.jobQueue = waitingArray.clone();
                }
            }
        }


        // convert the result list to array
        AgentWorkDirReport result[] = new AgentWorkDirReport[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     *  Looks for an agent working directory held by the job.
     */
    @Override
    synchronized public String getAgentWorkDir(Job job) {
        // Null when the job holds no directory.
        String workDir = null;
        
        AgentWorkDir awd = job2agentWorkDir.get(job);
        
        if (awd != null) {
            workDir = awd.getWorkDir();
        }
        
        return workDir;
    }
    
    /**
     * Shutdown the agent working manager. Wakes up all jobs waiting on a lock.
     */
    @Override
    public synchronized void shutdown() {
        isShutdown = true;
        // Waiters wake, but only a waiter that is interrupted checks isShutdown and gives up.
        notifyAll();
    }
    
    @Override
    public boolean isShutdown() {
        return isShutdown;
    }
    
    ////////////////////////////////////////////
    // private methods

    private boolean jobHasAgentWorkDir( Job job, Agent agent, String workDir ) throws IOException, InternalServiceException {
        AgentWorkDir awd = job2agentWorkDir.get(job);
        
        if(awd == null) {
            return false;
        }
        
        if(!ObjectUtil.isEqual(agent, awd.getAgent())) {
            return false;
        }
            
        return ObjectUtil.isEqual(awd.getWorkDir(), workDir);
    }
    
    /**
     * Returns true if any job from the workflow holds
     * the working Dir in question.
     */
    private boolean workflowHasAgentWorkDir( WorkflowCase workflow, Agent agent, String workDir ) throws IOException, InternalServiceException {
        Map <String, WorkflowCase> workdir2workflow =
            agent2WorkDir2Workflow.get(agent);
        
        if( workdir2workflow == null ) {
            return false;
        }
        
        // A null workflow also matches a directory whose recorded workflow is null. Callers only
        // reach this with a non-null workflow.
        return ObjectUtil.isEqual( workflow, workdir2workflow.get(workDir) );
    }
    
    /**
     *  Returns non-null, empty set if no list exists yet.
     */
    private Set getLockHolders( Agent agent, String workDir ) {
        Map <String,Set<Job>> workdir2lockholders = 
            agent2WorkDir2LockHolders.get(agent);
        
        if( workdir2lockholders == null ) {
            workdir2lockholders =
                new HashMap<String,Set<Job>>();
            
            agent2WorkDir2LockHolders.put(agent, workdir2lockholders);
        }
        
        Set <Job> locks = workdir2lockholders.get(workDir);
        
        if( locks == null ) {
            locks = new HashSet<Job>();
            workdir2lockholders.put(workDir, locks);
        }
        
        return locks;
    }

    /**
     *  Non-null, empty list if no queue exists yet.
     */    
    private LinkedList getJobQueue(Agent agent, String workDir) {
        // get the job queue or create it if it doesn't exist
        Map <String, LinkedList<Job>> workdir2jobQueue = 
            agent2WorkDir2JobQueue.get(agent);
        
        if( workdir2jobQueue == null ) {
            workdir2jobQueue = new HashMap<String,LinkedList<Job>>();
            agent2WorkDir2JobQueue.put(agent, workdir2jobQueue);
        }

        LinkedList<Job> jobsQueue =
            workdir2jobQueue.get(workDir);
        
        if( jobsQueue == null ) {
            jobsQueue = new LinkedList<Job>();
            workdir2jobQueue.put(workDir, jobsQueue);
        }
        
        return jobsQueue;
    }

    @Override
    public synchronized void abortAgentWorkDirAcquireForJob(Job job) {
        // Only wakes waiters. Each waiting job ends its acquire by checking its own isAborted
        // flag.
        notifyAll();
    }
    
    //////////////////////////////////////////////////
    // Not really enterprise-level APIs
    
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        FileServiceClientFactory factory = getFileServiceClientFactory();
        return factory.newFileServiceClient(endpoint);
    }
    
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            this.serviceRegistry = ServiceRegistry.getInstance();
        }
        
        return serviceRegistry;
    }
    
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }
    
    /**
     * The factory is looked up by its simple class name and cached. If the registry returns null,
     * the lookup is retried on the next call.
     */
    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        if (fileServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            String name = FileServiceClientFactory.class.getSimpleName();
            this.fileServiceClientFactory = (FileServiceClientFactory) registry.getService(name);
        }
        
        return this.fileServiceClientFactory;
    }

    protected synchronized void setFileServiceClientFactory(FileServiceClientFactory fileServiceClientFactory) {
        this.fileServiceClientFactory = fileServiceClientFactory;
    }
}
