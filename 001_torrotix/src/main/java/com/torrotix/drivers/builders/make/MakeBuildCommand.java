/*
 * Builds the make command line alone, with no home directory, environment variables or inline
 * script. The parameters and targets are plain Strings, resolved with VString.resolve and then
 * split at white space; only the makefile name goes through BuilderCommand.resolve.
 */
package com.torrotix.drivers.builders.make;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.BuilderCommand;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Runs make (from the PATH): -f MAKEFILE when one is named, the build parameters, the build
 * properties as NAME=VALUE variables, then the targets.
 */
public class MakeBuildCommand extends BuilderCommand {

    private static final long serialVersionUID = 7720583104423916529L;

    private VString makeFileName = null;
    private String buildParams = null;
    private String target = null;

    public MakeBuildCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        CommandLine result = new CommandLine("make");
        String makeFile = resolve(makeFileName);
        if (makeFile != null) {
            result.addArgument("-f", makeFile);
        }
        // buildParams is a plain String, so it skips BuilderCommand.resolve's trimming and its
        // check for an unresolved ${. The resolved text is split at white space, e.g. "-j4 -k"
        // gives -j4 and -k.
        for (String argument : splitArguments(VString.resolve(buildParams))) {
            result.addArgument(argument);
        }
        // With an empty prefix each property becomes a make variable argument, e.g. CC=gcc, placed
        // after the parameters and before the targets.
        addBuildPropertyArguments(result, "");
        for (String argument : splitArguments(VString.resolve(target))) {
            result.addArgument(argument);
        }
        return result;
    }

    public void setMakeFileName(VString makeFileName) {
        this.makeFileName = makeFileName;
    }

    public void setBuildParams(String buildParams) {
        this.buildParams = buildParams;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
