package com.torrotix.anthill3.metrics;

import java.io.Serializable;

/**
 * Per-agent total of active time. Fields are set only by the constructor, and null arguments are
 * stored unchecked, so any getter may return null.
 */
public class AgentTotalUsage implements Serializable {
    /**
     * Serial version UID needed by serializable.
     */
    private static final long serialVersionUID = 9110883552905339564L;

    /**
     * Agent id in the DB.
     */
    private Long agentId = null;

    /**
     * The agent name.
     */
    private String agentName = null;

    /**
     * The total time period the agent was active in seconds.
     */
    private Long usageSeconds = null;

    /**
     * Constructs the metric.
     *
     * @param  agentId        agent id
     * @param  agentName      agent name
     * @param  usageSeconds time period the agent was active in seconds
     */
    public AgentTotalUsage(
        Long agentId,
        String agentName,
        Long usageSeconds) {

        this.agentId = agentId;
        this.agentName = agentName;
        this.usageSeconds = usageSeconds;
    }

    /**
     * @return Returns the agentName.
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * @return Returns the agentId.
     */
    public Long getAgentId() {
        return agentId;
    }

    /**
     * @return Returns the usage in seconds.
     */
    public Long getUsageSeconds() {
        return usageSeconds;
    }
}
