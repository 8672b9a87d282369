/*
 * Builds the devenv command line from the values set through the setters. buildCommandLine checks
 * them, copies the build properties into the environment and puts the arguments in order.
 */
package com.torrotix.drivers.builders.vs;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.BuilderCommand;
import com.torrotix.shell.CommandLine;

import java.util.Map;
import java.util.Set;

/**
 * Runs Visual Studio (the given command path, or devenv on the PATH) on a solution: the solution
 * file, the command (such as /Rebuild), the mode (such as Release), then the parameters. devenv has
 * no build properties, so they are passed as environment variables.
 */
public class VSBuildCommand extends BuilderCommand {

    private static final long serialVersionUID = 6024893018731645527L;

    private String solutionFilePath = null;
    private VString[] buildParams = new VString[0];
    private String commandPath = null;
    private String commandArg = null;
    private String modeArg = null;

    public VSBuildCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        // Only the solution path and the command path go through VString.resolve; the command and
        // mode arguments are used as given, only trimmed. A blank resolved solution fails before
        // any environment variable is added.
        String solution = VString.resolve(solutionFilePath);
        if (solution == null || solution.trim().length() == 0) {
            throw new CommandException("No solution file to build");
        }
        for (Map.Entry<String, String> entry : getBuildProperties().entrySet()) {
            addEnvironmentVariable(entry.getKey(), entry.getValue());
        }
        String exe = VString.resolve(commandPath);
        // A blank resolved path such as "  " falls back to devenv; otherwise the trimmed path is
        // the executable.
        CommandLine result = new CommandLine(exe == null || exe.trim().length() == 0 ? "devenv" : exe.trim());
        result.addArgument(solution);
        if (commandArg != null && commandArg.trim().length() > 0) {
            result.addArgument(commandArg.trim());
        }
        if (modeArg != null && modeArg.trim().length() > 0) {
            result.addArgument(modeArg.trim());
        }
        // Parameters come after the solution, command and mode, in array order.
        addArguments(result, buildParams);
        return result;
    }

    public void setSolutionFilePath(String solutionFilePath) {
        this.solutionFilePath = solutionFilePath;
    }

    public void setBuildParams(VString[] buildParams) {
        this.buildParams = buildParams;
    }

    public void setCommandPath(String commandPath) {
        this.commandPath = commandPath;
    }

    public void setCommandArg(String commandArg) {
        this.commandArg = commandArg;
    }

    public void setModeArg(String modeArg) {
        this.modeArg = modeArg;
    }
}
