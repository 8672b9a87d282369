/*
 * Forwards each restart-service operation to a remote executor instead of running it locally.
 * Every method packs its name, declared parameter types and arguments into a MethodCall, hands it
 * to AnthillClient.executeMethodCall, and calls replay on the result to get the return value. The
 * nested selector tells the executing side which object to invoke by resolving it through
 * AgentRestartService.getInstance. Failures of any kind are wrapped, as a checked Exception for
 * restartAgents and as AnthillRuntimeException elsewhere; start and shutdown do nothing, so this
 * client keeps no state between calls.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.util.List;

public class AgentRestartServiceClient
extends AgentRestartService {
    /**
     * Has no fields, so the MethodCall names its target only through this lookup; getTargetObject
     * returns whatever AgentRestartService.getInstance yields at the moment it is called.
     */
    static class AgentRestartServiceTargetObjectSelector
    implements TargetObjectSelector {

        /**
         * Serial version UID
         */
        private static final long serialVersionUID = 1L;

        public Object getTargetObject() {

            Object result = AgentRestartService.getInstance();

            return result;
        }
    }


    /**
     * @see com.torrotix.anthill3.services.agent.AgentRestartService#restartAgents(java.util.List)
     */
    public void restartAgents(java.util.List<Agent> agents)
    throws Exception {

        // The type array holds the declared parameter type List, not the runtime class of agents,
        // and must line up index by index with args so the name, types and args describe the same
        // signature.
        Class[] types = {List.class};
        Object[] args = {agents};
        TargetObjectSelector tos =
            new AgentRestartServiceTargetObjectSelector();
        MethodCall methodCall =
            new MethodCall(
                "restartAgents",
                types,
                args,
                tos
                );

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The value replay returns is ignored because restartAgents is void; any Throwable
            // from the call or the replay is wrapped in a plain Exception, matching the method's
            // throws clause.
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new Exception(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.services.agent.AgentRestartService#addAgentForRestart(com.torrotix.anthill3.domain.agent.Agent)
     */
    public void addAgentForRestart(Agent agent) {

        Class[] types = {Agent.class};
        Object[] args = {agent};
        TargetObjectSelector tos =
            new AgentRestartServiceTargetObjectSelector();
        MethodCall methodCall =
            new MethodCall(
                "addAgentForRestart",
                types,
                args,
                tos
                );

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
     * @see com.torrotix.anthill3.services.agent.AgentRestartService#getAgentsBeingRestarted()
     */
    public Agent[] getAgentsBeingRestarted() {

        Class[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos =
            new AgentRestartServiceTargetObjectSelector();
        MethodCall methodCall =
            new MethodCall(
                "getAgentsBeingRestarted",
                types,
                args,
                tos
                );

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // replay's result is cast to Agent[]; a result of another type raises
            // ClassCastException inside the try, so it is also rethrown as
            // AnthillRuntimeException.
            return (Agent[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.services.agent.AgentRestartService#getAgentsQueuedForRestart()
     */
    public Agent[] getAgentsQueuedForRestart() {

        Class[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos =
            new AgentRestartServiceTargetObjectSelector();
        MethodCall methodCall =
            new MethodCall(
                "getAgentsQueuedForRestart",
                types,
                args,
                tos
                );

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (Agent[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.anthill3.services.agent.AgentRestartService#isRestarting()
     */
    public boolean isRestarting() {

        Class[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos =
            new AgentRestartServiceTargetObjectSelector();
        MethodCall methodCall =
            new MethodCall(
                "isRestarting",
                types,
                args,
                tos
                );

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // Unboxing a null reply would throw NullPointerException, which the catch below turns
            // into AnthillRuntimeException like any other failure.
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentRestartService#shutdown()
     */
    public void shutdown() {
    }

    /**
     * @see com.torrotix.anthill3.services.agent.AgentRestartService#start()
     */
    public void start() {
    }
}
