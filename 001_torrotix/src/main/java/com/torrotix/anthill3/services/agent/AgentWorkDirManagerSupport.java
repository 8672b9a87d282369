/*
 * Serializes jobs' use of a working directory on an agent by keeping a first-in, first-out queue
 * of jobs for each agent and canonical directory path. The job at the head of a queue holds that
 * directory, and the jobs behind it block on this object's monitor. acquireAgentWorkDirForJob
 * resolves the path through the agent's file service, queues the job and waits until it is at the
 * head, is aborted, or is interrupted during shutdown. It also records the agent and directory
 * pair for the job. Both release methods drop the head and call notifyAll so that waiters re-check
 * the queue. All of this state is guarded by the instance monitor through synchronized methods.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.command.path.Path;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Take care of requests for agent working directories.
 */
public class AgentWorkDirManagerSupport 
extends AgentWorkDirManager {
    
    /**
     * A pair of agent and a workdir string.
     */
    private static class AgentWorkDir {
        
        private final Agent agent;
        private final String workDir;
        
        public AgentWorkDir(Agent agent, String workDir) {
            this.agent = agent;
            this.workDir = workDir;
        }
        
        public Agent getAgent() {
            return agent;
        }
        
        public String getWorkDir() {
            return workDir;
        }

        @Override
        public String toString() {
            // A null agent prints as "null" instead of throwing.
            return "Working Directory " + workDir + " on Agent " + (agent == null ? null : agent.getName());
        }

        @Override
        public int hashCode() {
            // Folds both fields in with the multiplier 97 and treats nulls as 0, matching the
            // null-safe comparison in equals.
            int hash = 7;
            hash = 97 * hash + (this.agent != null ? this.agent.hashCode() : 0);
            hash = 97 * hash + (this.workDir != null ? this.workDir.hashCode() : 0);
            return hash;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof AgentWorkDir)) {
                return false;
            }
            
            AgentWorkDir that = (AgentWorkDir) o;
            return ObjectUtil.isEqual(this.agent, that.agent) && 
                    ObjectUtil.isEqual(this.workDir, that.workDir);
        }
    }

    /**
     * Map of agent keys.
     * The sub-maps are keyed by working directory strings.
     * The values are queue-like lists.
     * The first job in the list is the only one that should be using the working
     *   directory. 
     * All other jobs should be waiting.
     * When the first job is done, remove the first job from the list and
     *  notify the waiting threads. 
     */
    private final Map agent2WorkDir2JobQueue = new HashMap();
    
    /**
     * Map of jobs to their acquired agent and working directory pairs.
     */
    private final Map job2agentWorkDir = new HashMap();
    
    /**
     * Set by shutdown and never reset; it only changes the outcome of a wait that is interrupted.
     */
    private boolean isShutdown = false;
    
    
    @Override
    public synchronized AgentWorkDirReport[] getLockedWorkDirsReport() {
        
        // Builds one report per agent and directory queue. For example, the queue [A, B, C] gives
        // holder [A] and queued [B, C], and the queue [A] gives holder [A] and a null queued
        // array. An empty queue gives null for both.
        ArrayList resultList = new ArrayList();
        
        Iterator itr1 = agent2WorkDir2JobQueue.entrySet().iterator();
        while (itr1.hasNext()) {
            Map.Entry entry = (Map.Entry) itr1.next();
            Agent agent = (Agent) entry.getKey();
            Map workdir2jobQueue = (Map) entry.getValue();
            
            Iterator itr2 = workdir2jobQueue.entrySet().iterator();
            while (itr2.hasNext()) {
                Map.Entry entry2 = (Map.Entry) itr2.next();
                String workDir = (String) entry2.getKey();
                LinkedList jobQueue = (LinkedList) entry2.getValue();
                
                Job[] jobArray = new Job[jobQueue.size()];
                jobQueue.toArray(jobArray);
                
                Job[] holderArray = null;
                if (jobQueue.size() > 0) {
                    holderArray = new Job[] { jobArray[0] };
                }
                
                // the queued jobs are all but the holder at the head
                Job[] queuedArray = null;
                if (jobQueue.size() > 1) {
                    queuedArray = new Job[jobQueue.size() - 1];
                    System.arraycopy(jobArray, 1, queuedArray, 0, jobQueue.size() - 1);
                }
                
                AgentWorkDirReport report = new AgentWorkDirReport(agent, workDir, queuedArray, holderArray);
                resultList.add(report);
            }
        }
        
        AgentWorkDirReport[] result = new AgentWorkDirReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    /**
     * @see com.torrotix.anthill3.services.agent.AgentWorkDirManager#releaseAgentWorkDir(com.torrotix.anthill3.domain.agent.Agent, java.lang.String)
     */
    @Override
    public synchronized void releaseAgentWorkDir(Agent agent, String workDir) {
        // Frees the directory for whichever job is at the head, whoever that is. workDir must
        // equal the canonical string stored at acquire time to find the queue.
        Map workdir2jobQueue = (Map) agent2WorkDir2JobQueue.get(agent);
        if (workdir2jobQueue == null) {
            return;
        }
            
        LinkedList jobsQueue = (LinkedList) workdir2jobQueue.get(workDir);
        if (jobsQueue == null || jobsQueue.isEmpty()) {
            return;
        }
        
        // Removing the head also drops that job's recorded pair, so getAgentWorkDir no longer
        // returns it.
        Job job = (Job) jobsQueue.removeFirst();
        if (job != null) {
            job2agentWorkDir.remove(job);
        }

        // Pruning empty maps keeps drained directories and agents out of getLockedWorkDirsReport.
        if (jobsQueue.isEmpty()) {
            workdir2jobQueue.remove(workDir);
            if (workdir2jobQueue.isEmpty()) {
                agent2WorkDir2JobQueue.remove(agent);
            }
        }

        // Wakes every waiter, because the monitor cannot target the new head; each waiter checks
        // whether it is first.
        this.notifyAll();
    }

    @Override
    public synchronized String getAgentWorkDir(Job job) {
        // Returns the canonical path recorded at acquire time, or null if the job holds nothing.
        AgentWorkDir awd = (AgentWorkDir) this.job2agentWorkDir.get(job);
        return awd != null ? awd.getWorkDir() : null;
    }

    private boolean jobHasAgentWorkDir(
            Job job,
            Agent agent,
            Path path)
        throws IOException, InternalServiceException {
        // True only when the recorded agent matches and the path still resolves to the recorded
        // canonical path. This contacts the agent's file service on every call, and it does not
        // look at the queue itself.
        AgentWorkDir awd = (AgentWorkDir) this.job2agentWorkDir.get(job);
        if (awd == null) {
            return false;
        }
        
        if (!ObjectUtil.isEqual(agent, awd.getAgent())) {
            return false;
        }
        
        FileServiceClient fsc = newFileServiceClient(agent.getEndpoint());
        String workDir = fsc.getFileInfo(path.getPathFile(false)).getCanonicalPath();
        return ObjectUtil.isEqual(awd.getWorkDir(), workDir);
    }
    
    /**
     * @return true if acquired [blocks until acquired]
     */
    @Override
    public synchronized boolean acquireAgentWorkDirForJob(
            Agent agent, 
            Path path,
            Job job)
        throws IOException, InternalServiceException {

        // Acquiring the same agent and directory again returns at once without queueing a second
        // time.
        if (jobHasAgentWorkDir(job, agent, path)) {
            return true;
        }

        // release existing work dir because it is not correct
        if (job2agentWorkDir.get(job) != null) {
            // Dropping the stale pair first also takes the job out of its old queue, so the job
            // never holds two directories.
            this.releaseAgentWorkDir(job);
        }

        if (this.isShutdown()) {
        }
        FileServiceClient fsc = newFileServiceClient(agent.getEndpoint());
        // Queues are keyed by canonical path, so different spellings that resolve to the same
        // directory share one queue.
        String workDir = fsc.getFileInfo(path.getPathFile(false)).getCanonicalPath();

        // acquire the work-dir if available
        Map workdir2jobQueue = (Map) agent2WorkDir2JobQueue.get(agent);
        if (workdir2jobQueue == null) {
            workdir2jobQueue = new HashMap();
            agent2WorkDir2JobQueue.put(agent, workdir2jobQueue);
        }

        LinkedList jobsQueue = (LinkedList) workdir2jobQueue.get(workDir);
        if (jobsQueue == null) {
            jobsQueue = new LinkedList();
            workdir2jobQueue.put(workDir, jobsQueue);
        }

        // put yourself on the queue
        Object waiter = job;
        // Appending to the tail gives first-come order; the job only proceeds once it reaches the
        // head.
        jobsQueue.addLast(waiter);

        if (jobsQueue.size() > 1) {
            // For example, a queue size of 3 logs "waiting on 2 other jobs".
            log.info("job " + job.getJobTrace().getId() + " waiting on " + (jobsQueue.size() - 1) + " other jobs before acquiring working directory " + workDir + " on agent " + agent.getName());
        }

        // wait for the first spot
        while (true) {
            // test to see if you have it
            if (waiter.equals(jobsQueue.getFirst())) {
                break;
            }

            // always test to back-out on abort
            if (job.isAborted()) {
                // Covers a job aborted before its first wait; no notify is sent here.
                jobsQueue.remove(job);
                return false;
            }

            try {
                // wait releases the monitor so that releases can run. notifyAll from a release,
                // shutdown or abortAgentWorkDirAcquireForJob, or a spurious wakeup, sends the loop
                // back to re-check the head.
                this.wait();
            }
            catch (InterruptedException e) {
                // Only an interrupt during shutdown leaves the loop without reaching the head; any
                // other interrupt is logged and the job waits again.
                if (this.isShutdown()) {
                    break;
                }
                else {
                    log.error(e,e);
                }
            }

            // test to back-out on abort
            if (job.isAborted()) {
                // The abort check runs before the head check, so the removed job may already have
                // been the head. notifyAll lets the next job find that it is now first.
                jobsQueue.remove(job);
                this.notifyAll();
                return false;
            }
        }

        // outside of loop
        boolean result = false;

        // test to see that it is rightfully acquired
        if (waiter.equals(jobsQueue.getFirst())) {
            // yes, rightfully acquired
            result = true;
        }
        else {
            // no, the VM is most likely being shutdown
            result = false;
        }

        // associate this job with the allocated agent work directory
        Object oldworkdir = this.job2agentWorkDir.put(job, new AgentWorkDir(agent,workDir));
        // The pair is recorded even when result is false, so a later releaseAgentWorkDir(job)
        // still finds it. Any earlier pair was removed above, so a non-null value here is only
        // logged.
        if (oldworkdir != null) {
            log.error("Job still had previous work-dir acquired");
        }

        if (result) {
            log.info("Job " + job.getJobTrace().getId() + " acquired working directory " + workDir + " on agent " + agent.getName());
        }
        else {
            log.error("Job " + job.getJobTrace().getId() + " failed to acquire working directory " + workDir + " on agent " + agent.getName());
        }
        
        return result;
    }

    @Override
    public synchronized void releaseAgentWorkDir(Job job) {
        // The pair is removed before the queues are touched, so getAgentWorkDir returns null from
        // here on.
        AgentWorkDir awd = (AgentWorkDir) this.job2agentWorkDir.remove(job);
        if (awd == null) {
            log.warn("Job " + job.getJobTrace().getId() + " had no working directory to release");
            return;
        }
        
        Agent agent = awd.getAgent();
        String workDir = awd.getWorkDir();
        String workDirFriendlyString = "working directory " + workDir + " on agent " + (agent == null ? null : agent.getName());
        
        // Missing maps are recreated so that the head and non-head branches below can run without
        // null checks.
        Map workdir2jobQueue = (Map) agent2WorkDir2JobQueue.get(agent);
        if (workdir2jobQueue == null) {
            workdir2jobQueue = new HashMap();
            agent2WorkDir2JobQueue.put(agent, workdir2jobQueue);
        }
           
        LinkedList jobsQueue = (LinkedList) workdir2jobQueue.get(workDir);
        if (jobsQueue == null) {
            jobsQueue = new LinkedList();
            workdir2jobQueue.put(workDir, jobsQueue);
        }
        
        // find your spot on the queue
        Object waiter = job;
        // Only the head job frees the directory. A job found elsewhere is taken off the queue,
        // and the info line below is still logged.
        if (!jobsQueue.isEmpty() && waiter.equals(jobsQueue.getFirst())) {
            jobsQueue.removeFirst();
            if (jobsQueue.isEmpty()) {
                workdir2jobQueue.remove(workDir);
            }
            if (workdir2jobQueue.isEmpty()) {
                agent2WorkDir2JobQueue.remove(agent);
            }
            
            // let everyone try for it
            this.notifyAll();
        }
        else {
            // ERROR - job is not rightfully controlling this agent work directory
            log.warn("Job " + job.getJobTrace().getId() + " was not the rightful controller of " + workDirFriendlyString);
            // Removing a job that is not at the head leaves the holder unchanged, so no waiter
            // needs to be woken.
            jobsQueue.remove(waiter);
        }
        log.info("Job " + job.getJobTrace().getId() + " released " + workDirFriendlyString);
    }

    /**
     * Wakes threads waiting in acquireAgentWorkDirForJob.
     */
    @Override
    public synchronized void shutdown() {
        // Wakes all waiters. A waiter that is neither at the head nor aborted simply waits again;
        // the flag only matters when its wait is interrupted.
        isShutdown = true;
        this.notifyAll();
    }
    
    @Override
    public boolean isShutdown() {
        return isShutdown;
    }
    
    @Override
    public synchronized void abortAgentWorkDirAcquireForJob(Job job) {
        // Only wakes waiters; a waiting job backs out only if its isAborted() returns true when it
        // re-checks.
        this.notifyAll();
    }

    /**
     * Creates a new client for each call, using the lazily obtained factory.
     */
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        FileServiceClientFactory factory = getFileServiceClientFactory();
        return factory.newFileServiceClient(endpoint);
    }

    //
    // Service implementation
    //
    
    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;
    
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            // The registry singleton is used only if no registry was set through
            // setServiceRegistry.
            serviceRegistry = ServiceRegistry.getInstance();
        }
        return serviceRegistry;
    }
    
    protected synchronized void setServiceRegistry(
            ServiceRegistry serviceRegistry) {

        this.serviceRegistry = serviceRegistry;
    }
    
    protected synchronized FileServiceClientFactory
    getFileServiceClientFactory() {

        // Looks the factory up by the service name once, then caches it until setClientFactory
        // replaces it.
        if (fileServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            String name = "FileServiceClientFactory";
            fileServiceClientFactory = (FileServiceClientFactory)
                    registry.getService(name);
        }
        return fileServiceClientFactory;
    }

    protected synchronized void
    setClientFactory(FileServiceClientFactory fileServiceClientFactory) {
        
        this.fileServiceClientFactory = fileServiceClientFactory;
    }
}
