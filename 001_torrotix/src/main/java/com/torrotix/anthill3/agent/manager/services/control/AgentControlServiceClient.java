/*
 * Calls the agent's remote control service by method name through a ServiceMethodCaller. It checks
 * versions by comparing the remote version with the expected version given when the client is
 * built.
 */
package com.torrotix.anthill3.agent.manager.services.control;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

import java.io.IOException;

/**
 * Controls an agent through the AgentControlService of its process.
 */
public class AgentControlServiceClient
extends com.torrotix.anthill3.agent.control.AgentControlServiceClient {

    public static final String AGENT_CONTROL_SERVICE = "AgentControlService";

    private final ServiceMethodCaller caller;

    private final String expectedVersion;

    /**
     * @param expectedVersion the version the agent is expected to have
     */
    public AgentControlServiceClient(ServiceMethodCaller caller, String expectedVersion) {
        this.caller = caller;
        this.expectedVersion = expectedVersion;
    }

    @Override
    public String getVersion()
    throws IOException, InternalServiceException {
        // Calls a no-argument method by name; the reply is cast to String, so any other reply type
        // throws ClassCastException.
        return (String) caller.call("getVersion", new Class[0], new Object[0]);
    }

    @Override
    public boolean isRemoteVersionEqual()
    throws IOException, InternalServiceException {
        // When expectedVersion is null the short-circuit returns false without a remote call; a
        // null remote version also gives false.
        return expectedVersion != null && expectedVersion.equals(getVersion());
    }

    @Override
    public void restart()
    throws IOException, InternalServiceException {
        caller.call("restart", new Class[0], new Object[0]);
    }

    @Override
    public void upgrade()
    throws IOException, InternalServiceException {
        caller.call("upgrade", new Class[0], new Object[0]);
    }
}
