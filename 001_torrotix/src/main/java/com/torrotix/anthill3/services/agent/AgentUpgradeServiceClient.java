/*
 * Forwards upgrade-service operations to a remote server instead of running them locally. Every
 * method puts its parameter types and arguments into a MethodCall named after the matching service
 * method. It attaches a selector that resolves the target with AgentUpgradeService.getInstance()
 * where the call is executed, sends the call through the shared AnthillClient and then calls
 * replay() on the result. Any Throwable along the way is wrapped: as a checked Exception for
 * upgradeAgents and installSSLCerts, and as an AnthillRuntimeException for the rest. The class has
 * no fields, so start and shutdown have nothing to do.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.util.List;

/**
 * Client version of the Agent Upgrade Service
 */
public class AgentUpgradeServiceClient extends AgentUpgradeService {
    /**
     * The selector carries no fields, so it identifies the target only through the getInstance()
     * lookup made when getTargetObject is called.
     */
    static class AgentUpgradeServiceTargetObjectSelector implements TargetObjectSelector {

        private static final long serialVersionUID = 1L;

        public Object getTargetObject() {
            Object result = AgentUpgradeService.getInstance();
            return result;
        }
    }

    public AgentUpgradeServiceClient() {
    }

    @Override
    public void upgradeAgents(List<Agent> agents) throws Exception {
        // The types array lists the declared parameter classes in the same order as args, here one
        // List; the no-argument calls below pass two empty arrays.
        Class<?>[] types = {List.class};
        Object[] args = {agents};
        TargetObjectSelector tos = new AgentUpgradeServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("upgradeAgents", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // Any Throwable from the send or from replay() is caught below; for void operations
            // the replayed value itself is discarded.
            methodCallResult.replay();
        } catch (Throwable e) {
            // A plain checked Exception fits this override's throws Exception clause, and the
            // original failure stays reachable as the cause.
            throw new Exception(e);
        }
    }

    public void installSSLCerts() throws Exception {
        Class<?>[] types = new Class[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new AgentUpgradeServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("installSSLCerts", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new Exception(e);
        }
    }

    @Override
    public void addAgentForUpgrade(Agent agent) {
        Class<?>[] types = {Agent.class};
        Object[] args = {agent};
        TargetObjectSelector tos = new AgentUpgradeServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("addAgentForUpgrade", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        } catch (Throwable e) {
            // addAgentForUpgrade declares no checked exceptions, so failures come out unchecked as
            // AnthillRuntimeException.
            throw new AnthillRuntimeException(e);
        }
    }

    public void addAgentForCertInstall(Agent agent) {
        Class<?>[] types = {Agent.class};
        Object[] args = {agent};
        TargetObjectSelector tos = new AgentUpgradeServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("addAgentForCertInstall", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
        } catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public boolean isUpgrading() {
        Class<?>[] types = new Class[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new AgentUpgradeServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isUpgrading", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The remote result arrives as Object and is cast to Boolean and unboxed; a
            // ClassCastException or NullPointerException here is wrapped like any other failure.
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        } catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public Agent[] getAgentsBeingUpgraded() {
        Class<?>[] types = new Class[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new AgentUpgradeServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAgentsBeingUpgraded", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The array is returned as replay() produced it, with no copy made on this side.
            Agent[] result = (Agent[]) methodCallResult.replay();
            return result;
        } catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    @Override
    public Agent[] getAgentsQueuedForUpgrade() {
        Class<?>[] types = new Class[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new AgentUpgradeServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAgentsQueuedForUpgrade", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Agent[] result = (Agent[]) methodCallResult.replay();
            return result;
        } catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    public boolean isInstallingCerts() {
        Class<?>[] types = new Class[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new AgentUpgradeServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isInstallingCerts", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * The class holds no fields or threads, so both lifecycle hooks are empty.
     */
    @Override
    public void start() {
    }

    @Override
    public void shutdown() {
    }
}
