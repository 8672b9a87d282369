/*
 * Runs the configured script as an EvaluateScriptCommand on the step's executor, with beanshell as
 * the language when none is set, and passes the secure property values to the command. The command
 * is kept in a field so abort0 can stop it while it runs.
 */
package com.torrotix.anthill3.step.script;

import com.torrotix.anthill3.command.script.EvaluateScriptCommand;
import com.torrotix.anthill3.domain.script.RunScriptStepConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 *  Runs a script in a specified scripting language
 */
public class RunScriptStep extends Step {
    private static Logger log = Logger.getLogger(RunScriptStep.class);
    
    private RunScriptStepConfig config = null;
    private EvaluateScriptCommand command = null;
    
    public RunScriptStep(RunScriptStepConfig config) {
        this.config = config;
    }

    @Override
    protected void abort0() {
        // The null check covers an abort that arrives before perform has built the command; errors
        // from aborting are logged and not rethrown.
        try {
            if (command != null) {
                command.abort();
            }
        } catch (Exception e) {
            log.error("Error aborting Run Script Step", e);
        }
    }

    @Override
    public void perform() throws CommandException {
    	String lang = StringUtils.defaultIfEmpty(config.getLanguage(), "beanshell");
        Set<String> secureValues = ParameterResolver.getSecurePropertyValues();
        command = new EvaluateScriptCommand(secureValues, config.getScript(), lang);
        
        getExecutor().execute(command, "evaluate-script");
    }

}
