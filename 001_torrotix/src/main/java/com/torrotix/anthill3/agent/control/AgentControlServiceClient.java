package com.torrotix.anthill3.agent.control;

import com.torrotix.devilfish.common.InternalServiceException;

import java.io.IOException;

/**
 * Controls the process of an agent: its version, restart and upgrade.
 */
public abstract class AgentControlServiceClient {

    /**
     * @return the version of the agent
     */
    public abstract String getVersion()
    throws IOException, InternalServiceException;

    /**
     * @return whether the agent has the version this side expects of it
     */
    public abstract boolean isRemoteVersionEqual()
    throws IOException, InternalServiceException;

    /**
     * Asks the agent to restart itself.
     */
    public abstract void restart()
    throws IOException, InternalServiceException;

    /**
     * Asks the agent to apply the upgrade transferred to it.
     */
    public abstract void upgrade()
    throws IOException, InternalServiceException;
}
