/*
 * Runs a configured script on the step's agent and records its result. perform builds a command
 * from the config's language and script, runs it through the step executor against the agent, and
 * stores any Serializable result in the job session under the key "<step name> Result".
 */
package com.torrotix.anthill3.step.agentscript;

import com.torrotix.anthill3.command.agentscript.AgentScriptCommandBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agentscript.RunAgentScriptStepConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.agentscript.AgentScriptCommand;

import java.io.Serializable;

public class RunAgentScriptStep extends Step {
    private RunAgentScriptStepConfig config = null;
    
    
    public RunAgentScriptStep(RunAgentScriptStepConfig config) {
        this.config = config;
    }

    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    public void perform() throws CommandException {
        AgentScriptCommandBuilder builder = AgentScriptCommandBuilder.getInstance();
        String language = config.getLanguage();
        String script = config.getScript();
        AgentScriptCommand command = builder.buildAgentScriptCommand(language, script);
        StepExecutor executor = getExecutor();
        Agent agent = this.getAgent();
        // The result is whatever the executor returns for the agent-script run; it may be null or
        // of any type.
        Object value = executor.execute(command, "agent-script", agent);

        // A null result fails the instanceof test, so nothing is stored. For a step named "Check"
        // that returns a String, the session gets the key "Check Result".
        if (value instanceof Serializable) {
            String key = config.getName() + " Result";
            Session session = executor.getSession();
            session.addKeyValue(key, (Serializable) value);
        }
    }
}
