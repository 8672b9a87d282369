package com.torrotix.anthill3.command.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.runtime.scripting.helpers.AgentVarHelper;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.agent.AgentStatusChangeListener;
import com.torrotix.anthill3.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;

/**
 * Blocks until enough agents come online that have a non-empty value for the configured property.
 * Status events arrive on another thread through statusChanged, which hands matching agents to
 * execute through the queue.
 */
public class WaitForAgentStartupCommand
    extends Command
    implements AgentStatusChangeListener {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1538780176643992101L;
    
    /**
     * With 0, execute waits for a single agent. With a negative count, it prints the any-one-agent
     * message and then returns at once without waiting.
     */
    private int minAgentCount = 0;
    private BlockingQueue<Agent> agentFoundQueue = new LinkedBlockingQueue<Agent>();
    private String propertyName = null;
    private Throwable callbackException;
    private volatile Thread executeThread;
    
    /**
     * @param secureValues
     */
    public WaitForAgentStartupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @return the minAgentCount
     */
    public int getMinAgentCount() {
        return minAgentCount;
    }

    /**
     * @param minAgentCount the minAgentCount to set
     */
    public void setMinAgentCount(int minAgentCount) {
        this.minAgentCount = minAgentCount;
    }

    /**
     * @return the agentFoundQueue
     */
    public BlockingQueue<Agent> getAgentFoundQueue() {
        return agentFoundQueue;
    }

    /**
     * @param agentFoundQueue the agentFoundQueue to set
     */
    public void setAgentFoundQueue(BlockingQueue<Agent> agentFoundQueue) {
        this.agentFoundQueue = agentFoundQueue;
    }

    /**
     * @return the propertyName
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * @param propertyName the propertyName to set
     */
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * @see com.torrotix.command.Command#execute()
     */
    @Override
    public Object execute() throws CommandException {
        // Records the running thread so that abort or a failing callback on another thread can
        // interrupt the blocked take.
        this.setExecuteThread(getCurrentThread());
        
        try {
            //
            // Tell the user what we are waiting for
            //
            if (getMinAgentCount() > 0) {
                println("Waiting for at least " + getMinAgentCount() + " agents to become available...");
            }
            else {
                println("Waiting for any one agent in the configuration to become available...");
            }
            
            // A count of 0 means one agent; a count of 3 means three queue entries. A negative
            // count skips the loop entirely.
            int agentsToWait = (getMinAgentCount() == 0) ? 1 : getMinAgentCount();
            
            // Don't wait if the user has aborted the process or the callback had an exception.
            while (agentsToWait > 0 && !isAborted() && getCallbackException() == null) {
                try {
                    // take has no timeout. The loop re-checks its conditions only when an agent
                    // arrives or the thread is interrupted.
                    Agent agent = getAgentFoundQueue().take();
                    if (agent != null) {
                        // Nothing removes duplicates, so the same agent coming online twice counts
                        // twice.
                        agentsToWait--;
                        println("Agent " + agent.getName() + " is now available!");
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt ends the wait. A recorded callback failure is rethrown below;
                    // otherwise the command returns null as if enough agents had arrived.
                    break;
                }
            }
            
            // Checked after the loop so that a listener failure surfaces as a CommandException,
            // with the original throwable as its cause.
            final Throwable exception = getCallbackException();
            if (exception != null) {
                throw new CommandException(exception.getMessage(), exception);
            }
            
            return null;
        }
        finally {
            // Runs however the wait ends: normally, by interrupt, or by exception.
            this.removeAgentStatusChangeListener(this);
            // Forgets the thread so that a later abort interrupts nothing it runs next, and clears
            // the interrupt of an abort that came after the wait had ended.
            synchronized(getAgentFoundQueue()) {
                setExecuteThread(null);
                if (isAborted()) {
                    Thread.interrupted();
                }
            }
        }
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentStatusChangeListener#statusChanged(com.torrotix.anthill3.services.agent.events.AgentStatusChangeEvent)
     */
    public void statusChanged(AgentStatusChangeEvent event) {
        // Runs on the notifier's thread. Only online transitions that carry an endpoint are
        // considered, and the agent is queued only if it has a non-empty value for the property.
        if (event != null) {
            try {
                ServiceEndpoint endpoint = event.getEndpoint();
                AgentStatus status = event.getNewStatus();
                if (endpoint != null && status != null) {
                    if (status.isOnline()) {
                        Agent agent = getAgentForEndpoint(endpoint);
                        if (hasProperty(agent, getPropertyName())) {
                            // With the default unbounded LinkedBlockingQueue, put never blocks the
                            // notifier.
                            getAgentFoundQueue().put(agent);
                        }
                    }
                }
            }
            catch (Throwable e) {
                // If an event throws an exception we want to re-throw it later so note it
                // and stop listening for further status changes.
                removeAgentStatusChangeListener(this);
                setCallbackException(e);
                // Wakes execute out of its blocking take so that it can rethrow the recorded
                // exception.
                getExecuteThread().interrupt();
            }
        }
    }

    /**
     * @return the name of this command
     */
    public String getName() {
        return "Wait for Agent Startup Command";
    }
    
    /**
     * @see com.torrotix.command.Command#abort()
     */
    @Override
    public void abort() throws CommandException {
        // notifyAll may only be called while holding the queue's monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized(getAgentFoundQueue()) {
            super.abort();
            getAgentFoundQueue().notifyAll();
            // take waits on the queue's internal lock, so interrupt the execute thread to wake it.
            Thread thread = getExecuteThread();
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    /**
     * Remove the given listener from the AgentManager
     * @param listener
     */
    protected void removeAgentStatusChangeListener(AgentStatusChangeListener listener) {
        AgentManager.getInstance().removeAgentStatusChangeListener(this);
    }
    
    /**
     * @return the current thread
     */
    protected Thread getCurrentThread() {
        Thread result = null;
        result = Thread.currentThread();
        return result;
    }
    
    /**
     * @param agent
     * @param propertyName
     * @return True if the agent has the specified property name; False otherwise.
     * @throws PersistenceException
     * @throws InternalServiceException 
     * @throws IOException 
     */
    protected boolean hasProperty(Agent agent, String propertyName) 
    throws PersistenceException, IOException, InternalServiceException {
        // Returns true only for a non-empty value. A null or empty variable counts as absent.
        boolean result = false;

        String value = getAgentVar(agent, propertyName);
        if (StringUtils.isNotEmpty(value)) {
            result = true;
        }

        return result;
    }
    
    /**
     * @param agent
     * @param propertyName
     * @return A agent variable for a property name, if any
     * @throws PersistenceException
     * @throws InternalServiceException 
     * @throws IOException 
     */
    protected String getAgentVar(Agent agent, String propertyName)
    throws PersistenceException, IOException, InternalServiceException {
        String result = null;
        
        result = AgentVarHelper.getAgentVar(agent, propertyName);
        
        return result;
    }
    
    /**
     * @param endpoint
     * @return an agent
     * 
     * Returns an Agent for a specified endpoint
     * @throws PersistenceException 
     */
    protected Agent getAgentForEndpoint(ServiceEndpoint endpoint) throws PersistenceException {
        Agent result = null;
        
        // A null endpoint is rejected, and an endpoint with no stored agent raises
        // PersistenceException. When called from statusChanged, either one ends the wait as a
        // callback failure.
        if (endpoint == null) {
            throw new IllegalArgumentException("Endpoint cannot be null");
        }
        
        result = AgentFactory.getInstance().restoreByEndpoint(endpoint);
        
        if (result == null) {
            throw new PersistenceException("Unable to locate agent for endpoint " + endpoint.getEndpointId());
        }
        
        return result;
    }
    
    /**
     * @param callbackException
     */
    synchronized protected void setCallbackException(Throwable callbackException) {
        this.callbackException = callbackException;
    }
    
    /**
     * @return the callback exception
     */
    synchronized protected Throwable getCallbackException() {
        return callbackException;
    }
    
    /**
     * @param executeThread
     */
    protected void setExecuteThread(Thread executeThread) {
        this.executeThread = executeThread;
    }
    
    /**
     * @return the execute thread
     */
    protected Thread getExecuteThread() {
        return this.executeThread;
    }
}
