/*
 * Creates a RunPluginScriptCommand with the given redaction values and fills in its environment
 * variables through the inherited addEnvironmentVariables before returning it.
 */
package com.torrotix.anthill3.command.plugin;

import com.torrotix.anthill3.command.AnthillRemoteCommandBuilderBase;
import com.torrotix.command.plugin.RunPluginScriptCommand;

import java.util.Set;

public class RunPluginScriptCommandBuilder
        extends AnthillRemoteCommandBuilderBase {

    /**
     * Constructor
     */
    public RunPluginScriptCommandBuilder() {
        super();
    }

    /**
     * @return RunPluginScriptCommand with environment variables set
     */
    public RunPluginScriptCommand buildCommand(Set<String> redactValues) {
        RunPluginScriptCommand result = new RunPluginScriptCommand(redactValues);

        addEnvironmentVariables(result);

        return result;
    }

}
