/*
 * Client-side JobService that answers the three read queries by sending a MethodCall through
 * AnthillClient and replaying the result. Each call names the method, its parameter types and
 * arguments, and a JobServiceTargetObjectSelector that resolves the target through
 * JobService.getInstance() wherever it is evaluated. Any Throwable from sending or replaying is
 * wrapped in AnthillRuntimeException, so callers see only unchecked failures. Run, abort, suspend,
 * prioritize, shutdown and the agent callbacks throw UnsupportedOperationException, and isShutdown
 * always reports false.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

public class JobServiceClient
extends JobService {
    
    // .................................................................................................................
    // Inner Classes
    // .................................................................................................................
    
    static class JobServiceTargetObjectSelector
    implements TargetObjectSelector {
        
        // .............................................................................................................
        // Class Fields
        // .............................................................................................................
    
        private static final long serialVersionUID = 1246590704487911326L;
        
        
        // .............................................................................................................
        // Instance Methods
        // .............................................................................................................
        
        public Object getTargetObject() {
            // The service is looked up at call time rather than held as a field, so the selector
            // carries no service state and resolves to the JobService singleton of the process
            // that evaluates it.
            Object result = JobService.getInstance();
            return result;
        }
    }
    
    
    // .................................................................................................................
    // Instance Methods
    // .................................................................................................................
    
    public Job[] getQueuedJobs() {
        // Empty type and argument arrays name the no-argument method of the same name.
        Class[] types = new Class[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new JobServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getQueuedJobs", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // replay yields the call's result, which is cast to the array type getQueuedJobs
            // returns.
            return (Job[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            // Checked exceptions, runtime exceptions and Errors alike leave this method as
            // AnthillRuntimeException.
            throw new AnthillRuntimeException(e);
        }
    }
    
    public Job[] getTopLevelRunningJobs() {
        Class[] types = new Class[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new JobServiceTargetObjectSelector();
        // Only the method name differs from getQueuedJobs; the name string has to match the remote
        // method exactly.
        MethodCall methodCall = new MethodCall("getTopLevelRunningJobs", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (Job[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    public boolean isActiveJob(Long jobTraceId) {
        // The type array mirrors the isActiveJob(Long) signature, so the call names that exact
        // method.
        Class[] types = { Long.class };
        Object[] args = { jobTraceId };
        TargetObjectSelector tos = new JobServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isActiveJob", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            // The Boolean is unboxed on return, so a null result would throw NullPointerException
            // inside the try and come out as AnthillRuntimeException.
            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    public void run(JobRequest request) 
    throws JobException, RequiredAgentOfflineException {
        // Jobs are started through a workflow, not through this client.
        throw new UnsupportedOperationException("run() not supported, you must run a workflow");
    }

    public void abort(JobRequest request) {
        // Aborting likewise has to go through the workflow.
        throw new UnsupportedOperationException("abort() not supported, you must abort the workflow");
    }

    public void suspend(JobRequest request) {
        throw new UnsupportedOperationException("suspend() not supported, you must suspend the workflow");
    }

    public void prioritize(JobRequest request, WorkflowPriorityEnum priority) {
        throw new UnsupportedOperationException("prioritize() not supported, you must prioritize the workflow");
    }

    public boolean isShutdown() {
        // A constant value: the client keeps no shutdown state of its own.
        return false; 
    }
    
    public void shutdown() {
        // Shutting down is unsupported on the client, and so is waiting for shutdown.
        throw new UnsupportedOperationException("shutdown() not supported");
    }
    
    public void waitForShutdown()
    throws InterruptedException {
        throw new UnsupportedOperationException("waitForShutdown() not supported");
    }

    protected void agentAcquired(Job job, Agent agent) {
        // The client does not handle the agent-acquisition callbacks; both throw when called.
        throw new UnsupportedOperationException("agentAcquired() not supported");
    }
    
    protected void agentAcquireFailure(Job job, String msg) {
        throw new UnsupportedOperationException("agentAcquireFailure() not supported");
    }
}
