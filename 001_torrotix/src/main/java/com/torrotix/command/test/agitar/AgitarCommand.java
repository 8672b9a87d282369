package com.torrotix.command.test.agitar;

import com.torrotix.command.CommandException;
import com.torrotix.command.shell.ShellCommand;
import com.torrotix.shell.CommandLine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs an Agitar command line tool: the command path (or the tool's name on the PATH), the tool's
 * action, then each set option as -name value (a true flag as -name alone). The Eclipse home goes
 * to the environment as ECLIPSE_HOME.
 */
abstract class AgitarCommand extends ShellCommand {

    private static final long serialVersionUID = 8735810262950181032L;

    private final Map<String, String> options = new LinkedHashMap<String, String>();
    private String commandPath = null;
    private String eclipseHomeEnvVar = null;

    AgitarCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @return the action the tool is run for, given as its first argument
     */
    protected abstract String getAction();

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        if (eclipseHomeEnvVar != null && eclipseHomeEnvVar.trim().length() > 0) {
            addEnvironmentVariable("ECLIPSE_HOME", eclipseHomeEnvVar.trim());
        }
        CommandLine result = new CommandLine(commandPath != null && commandPath.trim().length() > 0
            ? commandPath.trim() : "agitator");
        result.addArgument(getAction());
        for (Map.Entry<String, String> option : options.entrySet()) {
            result.addArgument("-" + option.getKey());
            if (option.getValue() != null) {
                result.addArgument(option.getValue());
            }
        }
        return result;
    }

    /**
     * Sets an option; a null or empty value leaves it out.
     */
    protected void setOption(String name, Object value) {
        if (value == null || value.toString().trim().length() == 0) {
            options.remove(name);
        }
        else {
            options.put(name, value.toString().trim());
        }
    }

    /**
     * Sets a flag, given without a value when true and left out when false.
     */
    protected void setFlag(String name, boolean value) {
        if (value) {
            options.put(name, null);
        }
        else {
            options.remove(name);
        }
    }

    public void setCommandPath(String commandPath) {
        this.commandPath = commandPath;
    }

    public void setEclipseHomeEnvVar(String eclipseHomeEnvVar) {
        this.eclipseHomeEnvVar = eclipseHomeEnvVar;
    }

    public void setClassList(String classList) {
        setOption("classList", classList);
    }

    public void setClassRegex(String classRegex) {
        setOption("classRegex", classRegex);
    }

    public void setHasConfig(boolean hasConfig) {
        setFlag("hasConfig", hasConfig);
    }

    public void setLogLevel(String logLevel) {
        setOption("logLevel", logLevel);
    }

    public void setProject(String project) {
        setOption("project", project);
    }
}
