package com.torrotix.anthill3.command;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.PropertyEvaluator;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.EnvironmentLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.command.shell.ShellCommand;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base class for all build lifecycle command builders
 * 
 */
public abstract class ShellCommandBuilderBase {
    private static final Logger log = Logger.getLogger(ShellCommandBuilderBase.class);

    /**
     * Sets Anthill variable env's onto the command.
     *
     * @param cmd
     */
    protected void addEnvironmentVariables(ShellCommand cmd) {

        addEnvironmentVariablesFromProperties(cmd);
    }

    /**
     * Copies every property-defined environment variable onto the command, resolving both its name
     * and its value first. An entry whose name resolves to null or empty is skipped and logged at
     * debug level. A null or empty value is still added.
     */
    void addEnvironmentVariablesFromProperties(ShellCommand cmd) {
        for (EnvironmentVariable var : PropertyEvaluator.collectEnvironmentVariables()) {
            String name = resolve(var.getName());
            String value = resolve(var.getValue());

            if (!StringUtils.isEmpty(name)) {
                cmd.addEnvironmentVariable(name, value);
            }
            else {
                log.debug("Skipping enviornment variable [" + var.getName()
                        + ", " + var.getValue() + "] because name resovled to empty");
            }
        }
    }

    /**
     * Gets the current environment or null if none.
     * @return the current environment
     */
    protected ServerGroup getCurrentEnvironment() {
        return EnvironmentLookup.getCurrent();
    }

    /**
     * Gets the current project or null if none.
     * @return the current project
     */
    protected Project getCurrentProject() {
        return ProjectLookup.getCurrent();
    }

    /**
     * Gets the current request or null if none.
     * @return the current request
     */
    protected BuildRequest getCurrentRequest() {
        return BuildRequestLookup.getCurrent();
    }

    /**
     * @param text
     * @return the text with any properties resolved
     * @see com.torrotix.anthill3.runtime.scripting.ParameterResolver#resolve(java.lang.String)
     */
    protected String resolve(String text) {
        return ParameterResolver.resolve(text);
    }

    /**
     * Resolves all of the text in the passed string array
     * @param values an array of text strings
     * @return same values, fully resolved based on the current context
     */
    protected String[] resolve(String[] values) {
        // in-place action, then return
        ParameterResolver.resolve(values);
        // Returns the same array reference that was passed in, not a new array.
        return values;
    }

    /**
     * Resolves all of the text in the passed string array
     * @param values a 2d array.
     * @return same values, fully resolved based on the current context
     */
    protected String[][] resolve(String[][] values) {
        // in-place action, then return
        ParameterResolver.resolve(values);
        // Returns the same outer array reference that was passed in, not a new array.
        return values;
    }

    /**
     * @param text
     * @return the text with any properties resolved
     * @see com.torrotix.anthill3.runtime.scripting.ParameterResolver#resolveToNull(java.lang.String)
     */
    protected String resolveToNull(String text) {
        return ParameterResolver.resolveToNull(text);
    }

    /**
     * Get the currently in scope secure property values
     * @return the secure property values
     */
    protected Set<String> getSecurePropertyValues() {
        return ParameterResolver.getSecurePropertyValues();
    }
}
