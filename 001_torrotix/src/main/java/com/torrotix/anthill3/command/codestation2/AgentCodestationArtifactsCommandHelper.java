/*
 * Copies Codestation cache settings from an agent's properties onto a CodestationArtifactsCommand.
 * Each of the five properties is applied only if the agent has it, so an absent property leaves
 * the command's field as it was. The command later passes the non-null ones on to its facade
 * builder.
 */
package com.torrotix.anthill3.command.codestation2;

import com.torrotix.anthill3.domain.agent.Agent;

import org.apache.log4j.Logger;

/**
 * Copies Codestation related agent properties onto a Codestation artifacts command.
 */
public class AgentCodestationArtifactsCommandHelper {

    private static final Logger log = Logger.getLogger(AgentCodestationArtifactsCommandHelper.class);

    /**
     * Sets the Codestation cache settings defined as agent properties on the command.
     * 
     * @param agent the agent whose properties are read
     * @param command the command to configure
     */
    public void setCodestationAgentPropertiesOnCommand(Agent agent, CodestationArtifactsCommand command) {
        if (agent.hasPropertyValue("codestation.noCache")) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other text sets
            // false.
            command.setCodestationNoCache(Boolean.valueOf(agent
            .getPropertyValue("codestation.noCache").getValue()));
        }
        if (agent.hasPropertyValue("codestation.cache.dir")) {
            command.setCodestationCacheDir(agent.getPropertyValue("codestation.cache.dir")
                .getValue());
        }     
        if (agent.hasPropertyValue("codestation.cache.timeToLive")) {
            try {
                // The value is in days; the command turns it into milliseconds, e.g. 1.5 days
                // becomes 129,600,000 ms.
                command.setCodestationCacheTimeToLive(Double.valueOf(agent
                    .getPropertyValue("codestation.cache.timeToLive").getValue()));
            } catch (NumberFormatException e) {
                // An unparsable value is only logged, leaving the time to live as it was, and the
                // remaining properties are still applied.
                log.warn("Agent " + agent.getName() + " has a invalid value for Codestation Cache Time to Live. "
                         + "It should be the number of days for property " + "codestation.cache.timeToLive"
                         + ". Current value is " + agent.getPropertyValue("codestation.cache.timeToLive")
                         .getValue());
            }
        }
        if (agent.hasPropertyValue("codestation.secondaryCache.dir")) {
            command.setCodestationSecondaryCacheDir(agent
                                                    .getPropertyValue("codestation.secondaryCache.dir").getValue());
        }
        if (agent.hasPropertyValue("codestation.suppress.boms")) {
            command.setCodestationSuppressBOMs(Boolean.valueOf(agent
            .getPropertyValue("codestation.suppress.boms").getValue()));
        }
    }
}
