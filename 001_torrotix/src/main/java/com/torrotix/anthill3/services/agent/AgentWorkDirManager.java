package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.command.path.Path;
import com.torrotix.devilfish.common.InternalServiceException;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * An agent work dir manager reserves work directories for job execution on agents. There
 * is one and only one work dir for a given job id, in other words, all substeps for a
 * job within a workflow (or rerun) must execute on the same work directory.
 *
 */
public abstract class AgentWorkDirManager {
    /**
     * Shared by subclasses for their logging.
     */
    protected static final Logger log = Logger.getLogger(AgentWorkDirManager.class);
    
    /**
     * Resolved once from the Spring bean "agent-work-dir-mgr" during class initialization. If the
     * bean is missing or is not an AgentWorkDirManager, initialization fails and the class cannot
     * be used.
     */
    private static final AgentWorkDirManager instance = 
            (AgentWorkDirManager) SpringSupport.getInstance().getBean("agent-work-dir-mgr");
    
    /**
     * Get the singleton instance of this interface.
     * 
     * @return a non-null AgentWorkDirManager.
     */
    public static synchronized AgentWorkDirManager getInstance() {
        // Always the same instance; it is never replaced after class initialization.
        return instance;
    }

    /**
     * Acquire an agent work directory for a job. Callers should provide the agent
     * and the work directory that is desired. This method may block a job from 
     * running based on agent concurrency limits or other circumstances. Other outcomes 
     * include a false result which indicates that the agent has gone offline or a thrown 
     * InternalServiceException indicates some other reason.
     * 
     * When the work directory is available and has been obtained for the job, this
     * method allocates a job workspace on the agent side. This will do up front
     * checks on the write access to the folder and try to create a background
     * agent process that will later execute work commands for the job.
     * 
     * @param agent a non-null agent
     * @param workDir a non-null work directory path for the agent 
     * @param job a non-null job
     * @return true if the work directory was acquired, false if it should be recalculated
     *          because of agent issues.
     * @throws IOException if the work dir path is not under the agent work dir roots
     * @throws InternalServiceException if there was an internal error while obtaining the
     *          agent workspace
     */
    public abstract boolean acquireAgentWorkDirForJob(Agent agent, Path workDir, Job job)
    throws IOException, InternalServiceException;

    /**
     * Aborts the specified job from acquiring the work dir. This
     * will let other jobs continue to acquire the work dir but
     * will indicate to the acquire method that a work dir could not
     * be acquired
     * 
     * @param job
     */
    public abstract void abortAgentWorkDirAcquireForJob(Job job);
    
    /**
     * A method which returns the current state of all registered
     * work directories.
     * 
     * @return an array of the locked domain object and the list of waiting job
     * id's.
     */
    public abstract AgentWorkDirReport[] getLockedWorkDirsReport();
    
    /**
     * A method which informs an implementation that the agent has
     * been shutdown and the implementation should not accept more
     * requests.
     * 
     * @return true if shutdown already
     */
    public abstract boolean isShutdown();
    
    /**
     * releases a reference to the specified job. This job no longer
     * needs to maintain its reservation on the existing work directory.
     * 
     * @param job a non-null job
     */
    public abstract void releaseAgentWorkDir(Job job);

    /**
     * Force the release for the provided work dir
     * @param agent the agent of the work dir
     * @param workDir the work dir path associated with the agent
     */
    public abstract void releaseAgentWorkDir(Agent agent, String workDir);

    /**
     * Gets an agent work dir for the job. This should only be called when the
     * job has actually reserved the workdir. If not, this throws an exception.
     * This is only useful to allow other methods to obtain the agent work directory.
     * 
     * @param job a non-null, started job
     * @return a non-null agent work dir path.
     */
    public abstract String getAgentWorkDir(Job job);
    
    /**
     * idempotent shutdown of this resource
     */
    public abstract void shutdown();
    
    /**
     * A class which is responsible for reporting the current state
     * of a locked directory.
     * 
     */
    public static class AgentWorkDirReport implements Serializable {
        /**
         * The agent associated with the work dir
         */
        protected Agent agent;
        
        /**
         * The locked work directory of the agent.
         */
        protected String workDir;
        
        /**
         * An array of jobs waiting
         */
        protected Job[] jobQueue;
        
        /**
         * The jobs currently holding the work directory. If this is null, the 
         * whole directory is being held.
         */
        protected Job[] holders;
        
        /**
         * basic ctor.
         * @param agent the non-null agent
         * @param workDir the non-null work directory path
         * @param jobQueue the waiting jobs on the lock
         * @param holders the jobs currently holding the lock
         */
        public AgentWorkDirReport(Agent agent, String workDir, Job[] jobQueue, Job[] holders) {
            // agent and workDir are stored as given; they are not checked for null here.
            this.agent = agent;
            this.workDir = workDir;
            // The arrays are copied so later changes to the caller's arrays do not alter the
            // report. Null stays null, and the Job objects themselves are shared.
            this.jobQueue = jobQueue == null ? null : jobQueue.clone();
            this.holders = holders == null ? null : holders.clone();
        }
        
        /**
         * Gets the agent that is associated with the work directory.
         * 
         * @return the agent
         */
        public Agent getAgent() {
            return agent;
        }
        
        /**
         * Gets the work directory path.
         * 
         * @return the non-null path
         */
        public String getWorkDir() {
            return workDir;
        }
        
        /**
         * get the jobs that are in possesion of this lock or null if the whole lock
         * is in use
         * 
         * @return an array of jobs representing non-null currently holding job or null
         * if the whole directory has been locked.
         */
        public Job[] getHolders() {
            // A copy is returned so callers cannot change the report. Null means the whole
            // directory is held, not that there are no holders.
            return holders == null ? null : holders.clone();
        }
        
        /**
         * Return the count of items in the waiting queue for holding access
         * to the work directory.
         * 
         * @return a non-negative count
         */
        public int getNumWaiters() {
            // A null queue counts as zero waiters, while getWaiters returns null for the same
            // state.
            return jobQueue == null ? 0 : jobQueue.length;
        }
        
        /**
         * Gets the waiting queue for the work directory.
         * 
         * @return an array of jobs, or null if no queue was given
         */
        public Job[] getWaiters() {
            // A copy is returned, as in getHolders.
            return jobQueue == null ? null : jobQueue.clone();
        }
    }
}
