/*
 * Base for job runners: a subclass implements perform, and the shared helpers run single steps
 * through an injected StepExecutor, check that the assigned agent is online, and pass abort
 * requests to the executor. The agent is kept both as an endpoint and as a lazily restored Agent
 * object, and each setter keeps the two consistent. Step execution catches Exception-type step
 * failures and logs them, while abort and suspend signals still propagate to the caller.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.any.AgentFilterImplAny;
import com.torrotix.anthill3.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.anthill3.domain.agentfilter.scripted.AgentFilterImplScripted;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.QuietPeriodConfig;
import com.torrotix.anthill3.domain.project.QuietPeriodConfigChangeLog;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.exception.ExceptionLogHelper;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.shell.ShellExitCodeException;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.UnresolvedParameterInPathException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  Performs tasks required to complete a Job.
 *
 */
public abstract class JobDelegate {
    private static final Logger log = Logger.getLogger(JobDelegate.class);
    
    /** Used to execute Steps as they are needed. */
    private StepExecutor executor = null;
    
    /** Endpoint this job delegate will be executed from, but may be null. */
    private ServiceEndpoint endpoint = null;
    
    /** Agent this job delegate will be executed from, but may be null. */
    private transient Agent agent = null;
    
    
    /**
     * executeStep depends on an executor having been set here, while abort does nothing if none
     * has been set.
     */
    public void setExecutor(StepExecutor executor) {
        this.executor = executor;
    }
    
    
    public StepExecutor getExecutor() {
        return executor;
    }
    
    
    /**
     * @return the agent that will execute this job, maybe null
     */
    public Agent getAgent() throws PersistenceException {
        // The Agent is looked up from the endpoint only the first time it is needed after the
        // endpoint changes, and is then cached. Because the agent field is transient, after
        // deserialization only the endpoint survives, and this lookup rebuilds the agent.
        if (endpoint != null && agent == null) {
            agent = AgentFactory.getInstance().restoreByEndpoint(endpoint);
        }
        return agent;
    }

    
    /**
     * @param agent the agent to set
     */
    public void setAgent(Agent agent) {
        // The endpoint is taken from the agent so the two fields always match, and passing null
        // clears both.
        this.endpoint = agent == null ? null : agent.getEndpoint();
        this.agent = agent;
    }

    
    /**
     * @return the endpoint of the agent executing this job, may be null
     */
    public ServiceEndpoint getEndpoint() {
        return endpoint;
    }


    /**
     * @param endpoint the endpoint to set
     */
    public void setEndpoint(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
        // Dropping the cached agent makes the next getAgent call restore the agent that matches
        // the new endpoint.
        this.agent = null;
    }


    public abstract void perform() throws Throwable;
    

    /**
	 * Signal all steps to stop.
	 */
	public final void abort() {
	    // With no executor there is nothing to signal, so abort then does nothing.
	    if (executor != null) {
	        executor.abort();
	    }
	}
	
	
	/**
	 * check the Job Config to see if the agent is online
	 */
	protected void assertAgentIsOnline(QuietPeriodConfig config) 
	throws RequiredAgentOfflineException, PersistenceException {

	    Agent agent = getAgent();
		// No agent means none was matched for the job. The error message names the filter of a
		// change-log quiet-period config, for example "(Any Agent)" or "(Script: name)", and is
		// empty for any other config type.
		if (agent == null) {

			String filterDescription = "";
			if (config instanceof QuietPeriodConfigChangeLog) {
				AgentFilter filter = ((QuietPeriodConfigChangeLog) config).getAgentFilter();
				if (AgentFilterImplAny.class.isInstance(filter) ) {
					filterDescription = "(Any Agent)";
				}
				else if (AgentFilterImplFixed.class.isInstance(filter)) {
					filterDescription = "("+((AgentFilterImplFixed)filter).getDetailedName()+")";
				}
				else if (filter instanceof AgentFilterImplScripted) {
					String scriptName = null;
					// A scripted filter with no script attached gives the text "(Script: null)".
					if (((AgentFilterImplScripted)filter).getAgentFilterScript() != null) {
						scriptName = ((AgentFilterImplScripted)filter).getAgentFilterScript().getName();
					}
					filterDescription = "(Script: " + scriptName + ")";
				}
			}
			log.debug("Agent offline: " + agent);
			throw new RequiredAgentOfflineException("No suitable agent found for this job " + filterDescription);
		}

		// Having an agent is not enough: the AgentManager must also report it as online, otherwise
		// the job cannot run there.
		if (!AgentManager.getInstance().getAgentStatus(agent).isOnline()) {
			AgentStatus agentStatus = AgentManager.getInstance().getAgentStatus(agent);
			log.debug("Agent offline: " + agent + " status is " + agentStatus);
			throw new RequiredAgentOfflineException("Agent offline: " + agent + " status is " + agentStatus);
		}
	}

	
	/**
	 * execute a step with a simple name
	 */
	protected void executeStep(Step step, String stepName) throws Throwable{
        
        // Let's not hold the UoW while the steps are being executed
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork uow = UnitOfWork.getCurrent();
            User user = uow.getUser();
            // Committing and closing here saves the changes made so far before a step that may run
            // for a long time. A new unit of work is then opened for the same user, so the thread
            // still has one after the step finishes.
            uow.commitAndClose();
            UnitOfWork.create(user);
        }
                
        try {
            getExecutor().execute(step, stepName);
        }
        catch(JobAbortedRuntimeException e) {
    	    // Abort and suspend are rethrown so they end the caller's step loop. They must be
    	    // caught before the generic Exception handler below, which would otherwise swallow
    	    // them.
    	    throw e;
        }
        catch(JobSuspendedRuntimeException e) {
            throw e;
        }
        catch(ShellExitCodeException sece) {
            // A shell exit-code failure counts as an ordinary step failure: it is logged at info
            // level and not rethrown, so the following steps still run.
            log.info("Step failed with exit code: " + sece.getExitCode());
        }
        catch(Exception e) {
            // Any other Exception is logged and swallowed. An unresolved path parameter, whether
            // thrown directly or as the immediate cause, is logged with its own message, and every
            // other exception goes through ExceptionLogHelper.
            if (log.isEnabledFor(Level.toLevel(Level.ERROR_INT))) {
                if (e instanceof UnresolvedParameterInPathException) {
                    log.error(e.toString(), e);
                }
                else if (e.getCause() != null && e.getCause() instanceof UnresolvedParameterInPathException) {
                    log.error(e.getCause().toString(), e);
                }
                else {
                    ExceptionLogHelper.logError(log, e);
                }
            }
        }
    }
	
	
	/**
	 * execute a step with a step trace
	 */
	protected void executeStep(Step step, StepTrace stepTrace) throws Throwable{
    
        // Exceptions are handled as in the name-based variant, except that the unit of work is not
        // swapped and abort and suspend are logged before being rethrown.
        try {
            getExecutor().execute(step, stepTrace);
        }
        catch(JobAbortedRuntimeException e) {
    	    log.info(e.toString());            
    	    throw e;
        }
        catch(JobSuspendedRuntimeException e) {
            log.info(e.toString());
            throw e;
        }
        catch(ShellExitCodeException sece) {
            log.info("Step failed with exit code: " + sece.getExitCode());
        }
        catch(Exception e) {
            if (log.isEnabledFor(Level.toLevel(Level.ERROR_INT))) {
                if (e instanceof UnresolvedParameterInPathException) {
                    log.error(e.toString(), e);
                }
                else if (e.getCause() != null && e.getCause() instanceof UnresolvedParameterInPathException) {
                    log.error(e.getCause().toString(), e);
                }
                else {
                    ExceptionLogHelper.logError(log, e);
                }
            }
        }
	}
}
