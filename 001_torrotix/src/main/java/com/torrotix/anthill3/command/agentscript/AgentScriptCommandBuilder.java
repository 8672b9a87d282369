/*
 * Singleton factory that wraps a script and its language in an AgentScriptCommand and passes in
 * the secure property values from ParameterResolver.
 */
package com.torrotix.anthill3.command.agentscript;

import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.agentscript.AgentScriptCommand;

public class AgentScriptCommandBuilder {

    private static final AgentScriptCommandBuilder instance = new AgentScriptCommandBuilder();

    public static AgentScriptCommandBuilder getInstance() {
        return AgentScriptCommandBuilder.instance;
    }

    private AgentScriptCommandBuilder() {}

    public AgentScriptCommand buildAgentScriptCommand(String language, String script) {
        // The secure values are fetched again on each call rather than held in the shared
        // instance.
        AgentScriptCommand cmd = new AgentScriptCommand(
                ParameterResolver.getSecurePropertyValues(),
                language,
                script);

        return cmd;
    }
}
