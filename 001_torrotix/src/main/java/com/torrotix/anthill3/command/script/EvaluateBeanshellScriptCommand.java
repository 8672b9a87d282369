package com.torrotix.anthill3.command.script;

import com.torrotix.anthill3.runtime.scripting.ParameterResolver;

/**
 * Evaluates a Beanshell script.
 */
public class EvaluateBeanshellScriptCommand extends EvaluateScriptCommand {
    /** Serial version UID */
    private static final long serialVersionUID = -984400653792173649L;
 
    /**
     * Constructor
     * 
     * @param script The script text to evaluate.
     */
    public EvaluateBeanshellScriptCommand(String script) {
        super(ParameterResolver.getSecurePropertyValues(), script, "beanshell");
    }
}
