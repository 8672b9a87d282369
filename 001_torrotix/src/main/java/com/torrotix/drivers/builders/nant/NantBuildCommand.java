/*
 * buildCommandLine first writes an inline build file, then forms the NAnt executable path from the
 * NAnt home. Either it runs that path directly, or it runs it as the first argument to mono when a
 * Mono home is set. Unlike the Ant builder, neither home is exported as an environment variable;
 * both only form paths. No Windows check is made, so the executable names are the same on every
 * platform.
 */
package com.torrotix.drivers.builders.nant;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.BuilderCommand;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Runs NAnt: NANT_HOME/bin/NAnt.exe (or nant on the PATH), through MONO_HOME/bin/mono when a Mono
 * home is given, with -buildfile:FILE, the build properties as -D:NAME=VALUE, the parameters, the
 * NAnt parameters, then the targets. A build file given inline is written first.
 */
public class NantBuildCommand extends BuilderCommand {

    private static final long serialVersionUID = 2530018845713300492L;

    private VString nantHome = null;
    private VString buildFilePath = null;
    private VString[] buildParams = new VString[0];
    private VString monoHome = null;
    private VString target = null;
    private VString nantParams = null;
    private String scriptContent = null;

    public NantBuildCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        String buildFile = resolve(buildFilePath);
        if (scriptContent != null) {
            // The inline build file is written to the configured path, or to default.build in the
            // work directory, and that returned path is passed. Only null content skips this.
            buildFile = writeScriptContent(scriptContent, buildFilePath, "default.build");
        }
        String nantHomeStr = resolve(nantHome);
        // This is built here rather than with getHomeExecutable, because the file name in the home
        // differs from the PATH name. With home /opt/nant it is /opt/nant/bin/NAnt.exe; without a
        // home it is nant.
        String nantExe = nantHomeStr == null ? "nant"
            : new File(new File(nantHomeStr, "bin"), "NAnt.exe").getPath();

        CommandLine result;
        // With a Mono home, mono from its bin becomes the executable and NAnt its first argument,
        // e.g. /opt/mono/bin/mono /opt/nant/bin/NAnt.exe. A Mono home with no NAnt home gives mono
        // nant.
        if (resolve(monoHome) != null) {
            result = new CommandLine(getHomeExecutable(monoHome, "mono"));
            result.addArgument(nantExe);
        }
        else {
            result = new CommandLine(nantExe);
        }
        if (buildFile != null) {
            // NAnt takes the file attached to the switch as one argument, e.g.
            // -buildfile:default.build.
            result.addArgument("-buildfile:" + buildFile);
        }
        // Properties come first as -D:NAME=VALUE. Each build parameter then stays whole, while the
        // NAnt parameters and targets are split at white space.
        addBuildPropertyArguments(result, "-D:");
        addArguments(result, buildParams);
        addSplitArguments(result, nantParams);
        addSplitArguments(result, target);
        return result;
    }

    public void setNantHome(VString nantHome) {
        this.nantHome = nantHome;
    }

    public void setBuildFilePath(VString buildFilePath) {
        this.buildFilePath = buildFilePath;
    }

    public void setBuildParams(VString[] buildParams) {
        this.buildParams = buildParams;
    }

    public void setMonoHome(VString monoHome) {
        this.monoHome = monoHome;
    }

    public void setTarget(VString target) {
        this.target = target;
    }

    public void setNantParams(VString nantParams) {
        this.nantParams = nantParams;
    }

    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }
}
