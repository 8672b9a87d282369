/*
 * Client-side WorkflowService that forwards each supported operation to a server as a MethodCall.
 * Each method packs the parameter types and arguments into parallel arrays, names the server
 * method, and attaches a WorkflowServiceTargetObjectSelector. It sends the call through
 * AnthillClient.executeMethodCall and then calls replay() on the result. Any Throwable from the
 * call is wrapped in AnthillRuntimeException. shutdown, recover, completeWorkflow and
 * updateQueuedWorkflowWorkspaceDate throw UnsupportedOperationException, and isShutdown always
 * returns false.
 */
package com.torrotix.anthill3.services.workflow;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.jobs.JobException;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.util.Date;

public class WorkflowServiceClient extends WorkflowService {

    /**
     * Holds no state. getTargetObject resolves WorkflowService.getInstance() at the moment it is
     * called, so it returns the workflow-service bean of the process in which it runs.
     */
    static class WorkflowServiceTargetObjectSelector implements TargetObjectSelector {
        private static final long serialVersionUID = 1L;
        
        public Object getTargetObject() {
            Object result = WorkflowService.getInstance();
            return result;
        }
    }
    
    /**
     * Always false, because this client keeps nothing that could be shut down.
     */
    public boolean isShutdown() {
        return false;
    }
    
    /**
     * Not offered on the client, so callers always get UnsupportedOperationException.
     */
    public void shutdown() {
        throw new UnsupportedOperationException("shutdown() not supported");
    }
    
    /**
     * Not offered on the client, so callers always get UnsupportedOperationException.
     */
    public void recover() {
        throw new UnsupportedOperationException("recover() not supported");
    }

    
    public void start(WorkflowCase workflowCase) {
        // The types array must match the target signature exactly, because the name "start" alone
        // cannot choose among the four start overloads.
        Class types[] = new Class[] { WorkflowCase.class };
        Object args[] = new Object[] { workflowCase };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("start", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            // replay() is called on the result and its return value is discarded here; only
            // isJobRestartable uses it.
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            // Every Throwable, checked or not and including errors, reaches the caller as an
            // unchecked AnthillRuntimeException wrapping it.
            throw new AnthillRuntimeException(e);
        }
    }
    
    public void start(WorkflowCase workflowCase, WorkflowExecutionParameters params) {
        // The two-element types array selects start(WorkflowCase, WorkflowExecutionParameters),
        // and params sits in the matching slot of args.
        Class types[] = new Class[] { WorkflowCase.class, WorkflowExecutionParameters.class };
        Object args[] = new Object[] { workflowCase, params };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("start", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    
    public void start(String name, WorkflowCase workflowCase) {
        // String comes first and WorkflowCase second, matching start(String, WorkflowCase); the
        // name is passed through unchanged.
        Class types[] = new Class[] { String.class, WorkflowCase.class };
        Object args[] = new Object[] { name, workflowCase };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("start", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }

    }

    
    public void start(String name, WorkflowCase workflowCase, WorkflowExecutionParameters params) {
        // Three types select the overload with both a name and execution parameters, and the order
        // in args must follow the order in types.
        Class types[] = new Class[] { String.class, WorkflowCase.class, WorkflowExecutionParameters.class };
        Object args[] = new Object[] { name, workflowCase, params };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("start", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }

    }

    
    public void abort(WorkflowCase workflowCase) {
        Class types[] = new Class[] { WorkflowCase.class };
        Object args[] = new Object[] { workflowCase };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        // Any failure here, whether in sending the call or in replay(), is wrapped by the catch
        // below.
        MethodCall methodCall = new MethodCall("abort", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    
    public void forceAbort(WorkflowCase workflowCase) {
        Class types[] = new Class[] { WorkflowCase.class };
        Object args[] = new Object[] { workflowCase };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        // This method has the same shape as abort, and only the method name sent differs.
        MethodCall methodCall = new MethodCall("forceAbort", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    public void suspend(WorkflowCase workflowCase) {
        Class types[] = new Class[] { WorkflowCase.class };
        Object args[] = new Object[] { workflowCase };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        // The call is built the same way as abort, with a single WorkflowCase argument.
        MethodCall methodCall = new MethodCall("suspend", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    
    public void resume(WorkflowCase workflowCase) {
        Class types[] = new Class[] { WorkflowCase.class };
        Object args[] = new Object[] { workflowCase };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        // The call is built the same way as suspend, and only the method name differs.
        MethodCall methodCall = new MethodCall("resume", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }

    }

    
    public void prioritize(WorkflowCase workflowCase, WorkflowPriorityEnum priority) {
        // The priority enum is passed as the second argument, and its class must be listed second
        // in types.
        Class types[] = new Class[] { WorkflowCase.class, WorkflowPriorityEnum.class };
        Object args[] = new Object[] { workflowCase, priority };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("prioritize", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    
    /**
     * Not forwarded to the server; callers always get UnsupportedOperationException.
     */
    public void completeWorkflow(WorkflowCase theCase) {
        throw new UnsupportedOperationException("completeWorkflow() not supported");
    }
    
    /**
     * Not forwarded, so this method never returns a value and always throws.
     */
    public boolean updateQueuedWorkflowWorkspaceDate(WorkflowCase theCase, Date workspaceDate) {
        throw new UnsupportedOperationException("updateQueuedWorkflowWorkspaceDate() not supported");
    }

    
    public boolean isJobRestartable(WorkflowDefinitionJobTrace jobTrace) {
        Class types[] = new Class[] { WorkflowDefinitionJobTrace.class };
        Object args[] = new Object[] { jobTrace };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isJobRestartable", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The replayed value is cast to Boolean and auto-unboxed on return. A null result or a
            // non-Boolean result throws inside the try block, and that exception is then wrapped
            // by the catch.
            Boolean result = (Boolean) methodCallResult.replay();
            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    
    /**
     * The declared checked exceptions never reach the caller as themselves, because the catch-all
     * below wraps every Throwable, including these, in AnthillRuntimeException.
     */
    public void restartJob(WorkflowDefinitionJobTrace workflowJobTrace, 
            JobRestartConfig restartConfig) 
    throws PersistenceException, RequiredAgentOfflineException, JobException {
        Class types[] = new Class[] { WorkflowDefinitionJobTrace.class, JobRestartConfig.class };
        Object args[] = new Object[] { workflowJobTrace, restartConfig };
        TargetObjectSelector tos = new WorkflowServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("restartJob", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
}
