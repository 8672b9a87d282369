/*
 * Forwards agent manager queries from this process to a remote agent manager. Each forwarding
 * method packs the method name, its parameter types and its arguments into a MethodCall. It sends
 * that call through the shared AnthillClient singleton and casts the value that replay returns.
 * The nested selector travels with every call and names AgentManager.getInstance() as the object
 * to invoke on. Any Throwable raised while sending or replaying a call reaches the caller as an
 * unchecked AnthillRuntimeException. The lifecycle methods do nothing, and the listener, job,
 * priority and work-directory operations throw UnsupportedOperationException without building or
 * sending a call.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.command.path.Path;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.io.IOException;
import java.util.Map;

/**
 * Because it subclasses AgentManager, it can be used wherever an AgentManager is expected. It
 * holds no fields, so each method builds its request from scratch and calls on one instance share
 * no state.
 */
public class AgentManagerClient extends AgentManager {
    
    /**
     * Tells the receiving side which object to invoke the named method on. It is static and
     * captures nothing, so it carries no reference to the enclosing client and the target is
     * resolved only when getTargetObject runs.
     */
    static class AgentManagerTargetObjectSelector
        implements TargetObjectSelector {
        /**
         * Fixes the serialized form of the selector, which travels along with each MethodCall.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public Object getTargetObject() {
            // Looked up on every call rather than stored, so the result is whatever getInstance
            // returns where the selector is evaluated.
            Object result = AgentManager.getInstance();
            return result;
        }
    }
    
    /**
     * Fetches the AnthillClient singleton on each use instead of caching it in a field.
     */
    private AnthillClient getClient() {
        return AnthillClient.getInstance();
    }

    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#shutdown()
     */
    public void shutdown() {
        // noop
    }

    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#isShutdown()
     */
    public boolean isShutdown() {
        // noop
        return false;
    }
    
    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#waitForShutdown()
     */
    public void waitForShutdown()
        throws InterruptedException {
        // noop
    }

    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#getEndpointArray()
     */
    public ServiceEndpoint[] getEndpointArray() {
        // Empty type and argument arrays select the no-argument getEndpointArray overload rather
        // than the EndpointFilter one below. Both arrays must always stay the same length and in
        // the same order.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        // A fresh selector is built for each call; because it is stateless, sharing one instance
        // would behave the same.
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        // The name string must match an AgentManager method exactly. Nothing at compile time links
        // it to the method being forwarded, so renaming either side silently breaks the call.
        MethodCall methodCall = new MethodCall("getEndpointArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            // The call goes out through the client, and replay then yields the value the target
            // method produced. That value is cast to the declared return type.
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (ServiceEndpoint[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            // Every Throwable is wrapped in a new AnthillRuntimeException. This includes a
            // ClassCastException from the cast and an AnthillRuntimeException that was already
            // raised, so callers only ever see an unchecked failure.
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * 
     * @see com.torrotix.anthill3.services.agent.AgentManager#getEndpointArray(com.torrotix.anthill3.services.agent.EndpointFilter)
     */
    public ServiceEndpoint[] getEndpointArray(EndpointFilter filter) {
        // The declared type EndpointFilter.class, not the filter object, is what sets this call
        // apart from the no-argument overload that uses the same name.
        Class<?>[] types = new Class[] { EndpointFilter.class };
        Object[] args = new Object[] { filter };
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getEndpointArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (ServiceEndpoint[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#getConfiguredEndpointArray()
     */
    public ServiceEndpoint[] getConfiguredEndpointArray() {
        // Follows the getEndpointArray pattern, forwarding getConfiguredEndpointArray with no
        // parameters.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getConfiguredEndpointArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (ServiceEndpoint[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#getConfiguredEndpointArray(com.torrotix.anthill3.domain.servergroup.ServerGroup)
     */
    public ServiceEndpoint[] getConfiguredEndpointArray(ServerGroup env) {
        // ServerGroup.class in the types array separates this call from the no-argument
        // getConfiguredEndpointArray. The env argument is sent as the call's only argument.
        Class<?>[] types = new Class[] { ServerGroup.class};
        Object[] args = new Object[] {env};
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getConfiguredEndpointArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (ServiceEndpoint[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#getOnLineEndpointArray()
     */
    public ServiceEndpoint[] getOnLineEndpointArray() {
        // Forwards the no-argument getOnLineEndpointArray; the result is cast straight to a
        // ServiceEndpoint array.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getOnLineEndpointArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (ServiceEndpoint[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#getOnLineEndpointArray(com.torrotix.anthill3.domain.servergroup.ServerGroup)
     */
    public ServiceEndpoint[] getOnLineEndpointArray(ServerGroup env) {
        // This is the ServerGroup variant of getOnLineEndpointArray, told apart from the one above
        // only by its types array.
        Class<?>[] types = new Class[] { ServerGroup.class};
        Object[] args = new Object[] {env};
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getOnLineEndpointArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (ServiceEndpoint[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#getOffLineEndpointArray(ServerGroup env)
     */
    public ServiceEndpoint[] getOffLineEndpointArray(ServerGroup env) {
        // Only a ServerGroup form of getOffLineEndpointArray is forwarded here; there is no
        // no-argument variant in this class.
        Class<?>[] types = new Class[] { ServerGroup.class};
        Object[] args = new Object[] {env};
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getOffLineEndpointArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (ServiceEndpoint[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#getAgentStatus(com.torrotix.anthill3.domain.agent.Agent)
     */
    public AgentStatus getAgentStatus(Agent agent) {
        // getAgentStatus is forwarded for three parameter types: Agent, ServiceEndpoint and
        // String. All three send the same name, so the types array is the only thing that tells
        // them apart.
        Class<?>[] types = new Class[] { Agent.class };
        Object[] args = new Object[] { agent };
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAgentStatus", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (AgentStatus) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
   }
   
    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#getAgentStatus(ServiceEndpoint)
     */
   public AgentStatus getAgentStatus(ServiceEndpoint endpoint) {
        // The endpoint is sent as the argument, with ServiceEndpoint.class naming which
        // getAgentStatus overload is meant.
        Class<?>[] types = new Class[] { ServiceEndpoint.class };
        Object[] args = new Object[] { endpoint };
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAgentStatus", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (AgentStatus) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
   }
   
    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#getAgentStatus(String)
     */
   public AgentStatus getAgentStatus(String endpointId) {
        // Looks up status by an endpoint id string. String.class keeps this call distinct from the
        // Agent and ServiceEndpoint forms above.
        Class<?>[] types = new Class[] { String.class };
        Object[] args = new Object[] { endpointId };
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAgentStatus", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (AgentStatus) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
   }

    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#getAgentStatusMap()
     */
    public Map<ServiceEndpoint, AgentStatus> getAgentStatusMap() {
        // The cast to the generic map type is unchecked, so its key and value types are not
        // verified here. A map holding other types would fail only later, when its entries are
        // read.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAgentStatusMap", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (Map<ServiceEndpoint, AgentStatus>) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#getCurrentNumberOfConfiguredAgents()
     */
    public int getCurrentNumberOfConfiguredAgents() {
        // The target's int result comes back through replay as an Integer and is unboxed below.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getCurrentNumberOfConfiguredAgents", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            // If replay yields null, intValue throws NullPointerException. That happens inside the
            // try, so it reaches the caller as an AnthillRuntimeException.
            Integer numOfAgents = (Integer) methodCallResult.replay();
            return numOfAgents.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#getVersionMismatchAgentNameArray()
     */
    public String[] getVersionMismatchAgentNameArray() {
        // Returns whatever String array the target produced, cast without further checks.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getVersionMismatchAgentNameArray", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (String[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#addAgentStatusChangeListener(com.torrotix.anthill3.services.agent.AgentStatusChangeListener)
     */
    public void addAgentStatusChangeListener(AgentStatusChangeListener listener) {
        // Listener registration throws at once because a listener cannot be passed back through
        // this call path. No MethodCall is built.
        throw new UnsupportedOperationException("This method can not be called remotely");
    }

    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#removeAgentStatusChangeListener(com.torrotix.anthill3.services.agent.AgentStatusChangeListener)
     */
    public void removeAgentStatusChangeListener(AgentStatusChangeListener listener) {
        // Removal is refused for the same reason as addAgentStatusChangeListener.
        throw new UnsupportedOperationException("This method can not be called remotely");
    }
    
    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#isAgentLimitReached()
     */
    public boolean isAgentLimitReached() {
        // Follows the no-argument forwarding pattern for a boolean result.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isAgentLimitReached", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            // The Boolean is auto-unboxed on return, so a null result throws NullPointerException
            // inside the try and is wrapped like any other failure.
            Boolean isAgentLimitReached = (Boolean) methodCallResult.replay();
            return isAgentLimitReached;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Throws before doing anything, like the job and work-directory operations that follow.
     */
    public void setJobPriority(int priority) {
        throw new UnsupportedOperationException("This method can not be called remotely");
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#acquireAgentForJob(Job)
     */
    public void acquireAgentForJob(Job job) throws RequiredAgentOfflineException {
        // RequiredAgentOfflineException is declared but never thrown here; callers only ever get
        // UnsupportedOperationException from this method.
        throw new UnsupportedOperationException("This method can not be called remotely");
    }


    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#dequeueJob(Job)
     */
    public void dequeueJob(Job job) throws RequiredAgentOfflineException {
        // Dequeuing is refused in the same way as acquiring an agent for a job.
        throw new UnsupportedOperationException("This method can not be called remotely");
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#reprioritizeJob(ServiceEndpoint, Job)
     */
    public void reprioritizeJob(ServiceEndpoint endpoint, Job job) {
        // Reprioritizing is refused and does not contact the remote manager.
        throw new UnsupportedOperationException("This method can not be called remotely");
    }
    
    public void releaseAgentJob(ServiceEndpoint endpoint, Job job) {
        // Releasing an agent from a job is refused in the same way.
        throw new UnsupportedOperationException("This method can not be called remotely");
    }
    
    /**
     * @see com.torrotix.anthill3.services.agent.AgentManager#acquireAgentWorkDirForJob(Agent, Path, Job)
     */
    public boolean acquireAgentWorkDirForJob(Agent agent, Path path, Job job)
        throws IOException, InternalServiceException {
        // IOException and InternalServiceException appear only in the signature; the body always
        // throws UnsupportedOperationException.
        throw new UnsupportedOperationException("This method can not be called remotely");
    }
    
    public void abortAgentWorkDirAcquireForJob(Job job) {
        // Aborting a work-directory acquisition is refused and never reaches the remote manager.
        throw new UnsupportedOperationException("This method can not be called remotely");
    }
    
    public void releaseAgentWorkDir(Agent agent, String name) {
        // Releasing a work directory is refused in the same way.
        throw new UnsupportedOperationException("This method can not be called remotely");
    }
    
    public ServiceEndpoint getAgentAcquiredForJobTraceId(Long traceId) {
        // The types array names Long.class rather than long.class, so the trace id is sent boxed
        // and a null id can still be placed in the argument array.
        Class<?>[] types = new Class[] { Long.class };
        Object[] args = new Object[] { traceId };
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAgentAcquiredForJobTraceId", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            return (ServiceEndpoint) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    public void synchronizeEnvironment(Agent agent) {
        // Forwards synchronizeEnvironment with the agent as its single argument.
        Class<?>[] types = new Class[] { Agent.class };
        Object[] args = new Object[] { agent };
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("synchronizeEnvironment", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            // There is no value to return, but replay is still called so that anything it throws
            // surfaces here and is wrapped below.
            methodCallResult.replay();
            return;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /** 
     * @see com.torrotix.anthill3.services.agent.AgentManager#ping(Agent)
     */
    public void ping(Agent agent) {
        // Forwards ping for one agent and discards the replayed value.
        Class<?>[] types = new Class[] { Agent.class };
        Object[] args = new Object[] { agent };
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("ping", types, args, tos);
        
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            methodCallResult.replay();
            return;
        }
        catch (AnthillRuntimeException e) {
            // An AnthillRuntimeException is rethrown unchanged rather than wrapped again. Callers
            // can therefore catch it directly without unwrapping a cause, unlike in the forwarding
            // methods above.
            throw e;
        }
        catch (Throwable e) {
            // Any other Throwable, checked or not, is still wrapped so the method stays free of
            // checked exceptions.
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Forwards markAgentOffline the same way as ping, including passing an AnthillRuntimeException
     * through unchanged.
     */
    public void markAgentOffline(Agent agent) {
        Class<?>[] types = new Class[] { Agent.class };
        Object[] args = new Object[] { agent };
        TargetObjectSelector tos = new AgentManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("markAgentOffline", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getClient().executeMethodCall(methodCall);
            // The replayed value is ignored; the call is kept so that a failure it reports still
            // reaches the caller.
            methodCallResult.replay();
            return;
        }
        catch (AnthillRuntimeException e) {
            throw e;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
}
