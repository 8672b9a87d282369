/*
 * Client-side BuildService that does no build work itself: each operation is packed into a
 * MethodCall holding the method name, the parameter types, the argument values and a
 * BuildServiceTargetObjectSelector, handed to the AnthillClient singleton, and its
 * MethodCallResult is then replayed to return a value or surface a failure. The selector looks up
 * BuildService.getInstance() only when asked for its target, not when the call is built. Every
 * failure is rethrown unchecked, as AnthillRuntimeException or, in the workflow and restart
 * methods, PersistenceRuntimeException. Local execution of runners is refused.
 */
package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.util.Collection;

/**
 *  Build Service Client
 */
public class BuildServiceImplClient extends BuildService {

    /**
     * Builds Service Target Object Selector.
     */
    static class BuildServiceTargetObjectSelector implements TargetObjectSelector {
        /**
         * Fixed so the serialized form of the selector keeps the same version id across recompiles
         * of this class.
         */
        private static final long serialVersionUID = 4874659019112704326L;

        /**
         * Get the appropriate target to handle calls to the build service.
         * 
         * @return The target object on which the calls will be handled.
         */
        public Object getTargetObject() {
            // Not cached: each request returns whatever BuildService.getInstance() holds at that
            // moment.
            Object result = BuildService.getInstance();
            return result;
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.build.BuildService#shutdown()
     */
    public void shutdown() {
    }

    /**
     * @see com.torrotix.anthill3.services.build.BuildService#runBuild(com.torrotix.anthill3.domain.buildrequest.BuildRequest)
     */
    public void runBuild(BuildRequest request) throws AnthillRuntimeException,
            PersistenceRuntimeException {
        String methodName = "runBuild";

        // types and args are parallel arrays. Entry i of types is the declared parameter type of
        // entry i of args, so both must change together if the signature does.
        Class[] types = new Class[] {
            BuildRequest.class
        };

        Object[] args = new Object[] {
            request
        };

        // A new selector is made for each call; it carries no state, so sharing one would behave
        // the same.
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall(methodName, types, args, tos);

        MethodCallResult methodCallResult = null;

        try {
            // replay() is still called even though runBuild returns nothing, so the outcome
            // carried by the result is processed here. Anything it throws lands in the catch
            // below.
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            // Every Throwable, including Errors and persistence failures, becomes
            // AnthillRuntimeException, so callers of runBuild see one unchecked type.
            throw new AnthillRuntimeException(e);
        }
    }

   /**
    * @see com.torrotix.anthill3.services.build.BuildService#runBuilds(BuildRequest[])
    */
   public void runBuilds(BuildRequest[] requests)
                  throws AnthillRuntimeException, PersistenceRuntimeException {
        String methodName = "runBuilds";

        // The whole array travels as a single argument of type BuildRequest[] and is not spread
        // into separate BuildRequest parameters. A null array is passed as that one null argument.
        Class[] types = new Class[] {
            BuildRequest[].class
        };
        
        Object[] args = new Object[] {
            requests
        };

        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall(methodName, types, args, tos);

        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.build.BuildService#runWorkflow(com.torrotix.anthill3.domain.buildrequest.BuildRequest)
     */
    public void runWorkflow(BuildRequest request)
                  throws AnthillRuntimeException, PersistenceRuntimeException {
        String methodName = "runWorkflow";

        Class[] types = new Class[] {
            BuildRequest.class
        };
        
        Object[] args = new Object[] {
            request
        };

        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall(methodName, types, args, tos);

        MethodCallResult methodCallResult = null;

        // Catch clauses run from narrow to broad. AnthillException and PersistenceException each
        // get their matching runtime wrapper, and only what neither matches falls to Throwable.
        // Throwable must stay last, or the earlier clauses become unreachable and the code will
        // not compile.
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (AnthillException e) {
            throw new AnthillRuntimeException(e);
        }
        catch (PersistenceException e) {
            // Keeps persistence failures distinguishable from other Anthill failures for callers
            // of runWorkflow.
            throw new PersistenceRuntimeException(e);
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.build.BuildService#restartBuild(com.torrotix.anthill3.domain.buildrequest.BuildRequest, com.torrotix.anthill3.services.build.WorkflowRestartConfig)
     */
    public void restartBuild(BuildRequest request, WorkflowRestartConfig restartConfig)
                  throws AnthillRuntimeException, PersistenceRuntimeException {
        String methodName = "restartBuild";

        // Two parameters in a fixed order, request then restartConfig, which the args array below
        // must follow exactly.
        Class[] types = new Class[] {
            BuildRequest.class,
            WorkflowRestartConfig.class
        };
        
        Object[] args = new Object[] {
            request,
            restartConfig
        };

        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall(methodName, types, args, tos);

        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (AnthillException e) {
            throw new AnthillRuntimeException(e);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.build.BuildService#restartWorkflow(com.torrotix.anthill3.domain.buildrequest.BuildRequest, com.torrotix.anthill3.services.build.WorkflowRestartConfig)
     */
    public void restartWorkflow(BuildRequest request, WorkflowRestartConfig restartConfig)
                  throws AnthillRuntimeException, PersistenceRuntimeException {
        String methodName = "restartWorkflow";

        Class[] types = new Class[] {
            BuildRequest.class,
            WorkflowRestartConfig.class
        };
        
        Object[] args = new Object[] {
            request,
            restartConfig
        };

        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall(methodName, types, args, tos);

        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (AnthillException e) {
            throw new AnthillRuntimeException(e);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.anthill3.services.build.BuildService#abortBuildRequest(com.torrotix.anthill3.domain.buildrequest.BuildRequest)
     */
    public void abortBuildRequest(BuildRequest request) {
        String methodName = "abortBuildRequest";

        Class[] types = new Class[] {
            BuildRequest.class
        };
        
        Object[] args = new Object[] {
            request
        };

        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall(methodName, types, args, tos);

        MethodCallResult methodCallResult = null;

        // Unlike runWorkflow, every failure here, persistence ones included, comes out as
        // AnthillRuntimeException.
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.build.BuildService#isContextRunning(java.lang.Long)
     */
    public boolean isContextRunning(Long contextId) {
        String methodName = "isContextRunning";

        Class[] types = new Class[] {
        		Long.class
        };
        
        Object[] args = new Object[] {
        		contextId
        };

        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall(methodName, types, args, tos);

        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            // replay() returns Object. The Boolean cast is unboxed to boolean on return, so a null
            // result throws NullPointerException inside the try, and a non-Boolean result throws
            // ClassCastException. Both reach the caller wrapped in AnthillRuntimeException.
            return (Boolean) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.services.build.BuildService#isWorkflowRestartable(com.torrotix.anthill3.domain.buildrequest.BuildRequest)
     */
    public boolean isWorkflowRestartable(BuildRequest request) {
        String methodName = "isWorkflowRestartable";

        Class[] types = new Class[] {
            BuildRequest.class
        };
        
        Object[] args = new Object[] {
            request
        };

        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall(methodName, types, args, tos);

        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            // Same Boolean cast and unboxing as isContextRunning: a null or non-Boolean result
            // also ends in AnthillRuntimeException.
            return (Boolean) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @return An anthill client.
     */
    protected AnthillClient getAnthillClient() {
        // Every call in this class fetches its client through here, so a subclass can override
        // this one method to route all calls elsewhere.
        return AnthillClient.getInstance();
    }
    
    /**
     * Should never be called.
     * 
     * @see com.torrotix.anthill3.services.build.BuildService#execute(com.torrotix.anthill3.services.build.BuildServiceRunner)
     */
    protected void execute(BuildServiceRunner runner) {
        // Runners are never executed in this client: any call fails at once, before anything is
        // sent.
        throw new UnsupportedOperationException("BuildServiceImplClient implementation is a remoting implementation and execute(BuildServiceRunner) should never be called on it.");
    }

	@Override
	public Collection<BuildRequest> getWaitingForRequests(BuildRequest request) {
        TargetObjectSelector tos = new BuildServiceTargetObjectSelector();

        // Built inline like the others: the one BuildRequest type matches the one request
        // argument.
        MethodCall methodCall = new MethodCall("getWaitingForRequests", 
        		new Class[] {
        	            BuildRequest.class
        	        },
        			new Object[] {
        	        	request
        	        }, tos);

        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall);
            // The cast is unchecked. At runtime only the Collection type is verified, so a wrong
            // element type fails later, where elements are read, outside this catch.
            return (Collection<BuildRequest>)methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
}
