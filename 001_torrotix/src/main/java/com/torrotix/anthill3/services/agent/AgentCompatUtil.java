/*
 * Pings an agent over whichever call its reported version allows: the status retained by the agent
 * manager supplies the agent's version, and if the server's version accepts it a ping-service
 * client pings the agent's endpoint, otherwise a var-service client lists variables at that
 * endpoint instead. IOException and InternalServiceException from either call pass to the caller.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.main.AnthillVersion;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.ping.PingServiceClient;
import com.torrotix.devilfish.services.ping.PingServiceClientFactory;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;

import java.io.IOException;

class AgentCompatUtil {
    private final PingServiceClientFactory pingFactory;
    private final VarServiceClientFactory varFactory;
    private final AgentManager manager;
    private final AnthillVersion version;

    AgentCompatUtil(PingServiceClientFactory pingFactory,
            VarServiceClientFactory varFactory,
            AgentManager manager,
            AnthillVersion version) {
        // manager and version are refused when null at construction, so a bad setup fails here
        // rather than on the first ping; the factories are stored as given.
        if (manager == null) {
            throw new NullPointerException("manager");
        }
        if (version == null) {
            throw new NullPointerException("version");
        }

        this.pingFactory = pingFactory;
        this.varFactory = varFactory;
        this.manager = manager;
        this.version = version;
    }

    public void ping(Agent agent)
            throws IOException, InternalServiceException {
        // getVersion is called on the result directly, so a status must be retained for this
        // agent.
        AgentStatus status = this.manager.getAgentStatus(agent);
        if (this.version.isAgentVersionAcceptable(status.getVersion())) {
            PingServiceClient client =
                    this.pingFactory.newPingServiceClient(agent.getEndpoint());
            client.ping();
        }
        else {
            VarServiceClient client =
                    this.varFactory.newVarServiceClient(agent.getEndpoint());
            client.list();
        }
    }
}
