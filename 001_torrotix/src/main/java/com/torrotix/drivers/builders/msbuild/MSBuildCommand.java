/*
 * buildCommandLine writes a non-empty inline project first, because its path becomes the first
 * argument. It then picks the executable and adds the targets and verbosity switches, the /p:
 * properties and finally the build parameters. Every optional part is left out when unset: the
 * file, the targets, the verbosity and any build parameter that resolves to nothing. No
 * environment variables are set and no Windows check is made.
 */
package com.torrotix.drivers.builders.msbuild;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.BuilderCommand;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Runs MSBuild (the given executable, or msbuild on the PATH): the project file, /t:TARGETS,
 * /v:VERBOSITY, the build properties as /p:NAME=VALUE, then the parameters. A project given
 * inline is written to the project file first.
 */
public class MSBuildCommand extends BuilderCommand {

    private static final long serialVersionUID = -3313906811450925530L;

    private VString msBuildExePath = null;
    private VString buildFilePath = null;
    private VString targets = null;
    private String scriptContent = null;
    private VString[] buildParams = new VString[0];
    private MSBuildVerbosity verbosity = null;

    public MSBuildCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        String buildFile = resolve(buildFilePath);
        // Unlike the Ant and NAnt builders, empty inline content is ignored here. Non-empty
        // content is written to the configured path, or to build.proj in the work directory.
        if (scriptContent != null && scriptContent.length() > 0) {
            buildFile = writeScriptContent(scriptContent, buildFilePath, "build.proj");
        }
        String exe = resolve(msBuildExePath);
        // With no executable set, msbuild is looked up on the PATH. A configured path is used
        // exactly as resolved.
        CommandLine result = new CommandLine(exe == null ? "msbuild" : exe);
        if (buildFile != null) {
            // The project file goes bare as the first argument, before every switch.
            result.addArgument(buildFile);
        }
        String targetsStr = resolve(targets);
        if (targetsStr != null) {
            // The targets are one argument and are not split, e.g. "Clean;Build" gives
            // /t:Clean;Build.
            result.addArgument("/t:" + targetsStr);
        }
        if (verbosity != null) {
            // The value is the enum's lowercase text, e.g. DETAILED gives /v:detailed.
            result.addArgument("/v:" + verbosity.getValue());
        }
        // For example, property Configuration=Release gives /p:Configuration=Release.
        addBuildPropertyArguments(result, "/p:");
        addArguments(result, buildParams);
        return result;
    }

    public void setMSBuildExePath(VString msBuildExePath) {
        this.msBuildExePath = msBuildExePath;
    }

    public void setBuildFilePath(VString buildFilePath) {
        this.buildFilePath = buildFilePath;
    }

    public void setTargets(VString targets) {
        this.targets = targets;
    }

    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }

    public void setBuildParams(VString[] buildParams) {
        this.buildParams = buildParams;
    }

    public void setVerbosity(MSBuildVerbosity verbosity) {
        this.verbosity = verbosity;
    }
}
