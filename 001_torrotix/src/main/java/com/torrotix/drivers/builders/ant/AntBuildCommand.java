/*
 * The setters only store settings; all the work happens in buildCommandLine. Each VString setting
 * goes through BuilderCommand.resolve, so an unset, blank or still-unresolved value drops its
 * argument or environment variable instead of being passed empty. The inline script is written
 * before anything else, because its path decides the -buildfile argument. Environment variables
 * come next, then the executable and the arguments in a fixed order.
 */
package com.torrotix.drivers.builders.ant;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.BuilderCommand;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Runs Ant: ANT_HOME/bin/ant (or ant on the PATH) -buildfile FILE, the build properties and
 * parameters as -D options, the Ant parameters, then the targets. The JVM parameters go to
 * ANT_OPTS and the Java home to JAVA_HOME. A script given inline is written to the build file
 * first.
 */
public class AntBuildCommand extends BuilderCommand {

    private static final long serialVersionUID = 1871630941773608213L;

    private VString antHome = null;
    private VString buildFilePath = null;
    /**
     * Empty by default; addArguments also accepts null if a caller sets it.
     */
    private VString[] buildParams = new VString[0];
    private VString javaHome = null;
    private VString jvmParams = null;
    private VString antParams = null;
    private VString target = null;
    private String scriptContent = null;

    public AntBuildCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        // When unset or unresolved this is null and no -buildfile is passed.
        String buildFile = resolve(buildFilePath);
        if (scriptContent != null) {
            // An inline script takes over: it is written to the configured path, or to build.xml
            // in the work directory, and that returned path is passed. With no path set, this
            // gives -buildfile build.xml. Empty content is still written, since only null skips
            // this.
            buildFile = writeScriptContent(scriptContent, buildFilePath, "build.xml");
        }
        // ANT_HOME is exported only when set; the same home also picks the executable below.
        if (resolve(antHome) != null) {
            addEnvironmentVariable("ANT_HOME", resolve(antHome));
        }
        if (resolve(javaHome) != null) {
            addEnvironmentVariable("JAVA_HOME", resolve(javaHome));
        }
        // The JVM parameters go into ANT_OPTS as one string and are not split, e.g. "-Xmx512m
        // -Dx=1" is passed whole.
        if (resolve(jvmParams) != null) {
            addEnvironmentVariable("ANT_OPTS", resolve(jvmParams));
        }

        // Windows is detected from the file separator. With ANT_HOME /opt/ant the executable is
        // /opt/ant/bin/ant; with no home it is plain ant.
        CommandLine result = new CommandLine(getHomeExecutable(antHome, isWindows() ? "ant.bat" : "ant"));
        if (buildFile != null) {
            result.addArgument("-buildfile", buildFile);
        }
        // Build properties come before the build parameters, so a parameter that repeats a
        // property follows it on the command line.
        addBuildPropertyArguments(result, "-D");
        // Each build parameter stays one argument even if it holds spaces. Ant parameters and
        // targets are split at white space, e.g. target "clean dist" gives two arguments.
        addArguments(result, buildParams);
        addSplitArguments(result, antParams);
        addSplitArguments(result, target);
        return result;
    }

    public void setAntHome(VString antHome) {
        this.antHome = antHome;
    }

    public void setBuildFilePath(VString buildFilePath) {
        this.buildFilePath = buildFilePath;
    }

    public void setBuildParams(VString[] buildParams) {
        this.buildParams = buildParams;
    }

    public void setJavaHome(VString javaHome) {
        this.javaHome = javaHome;
    }

    public void setJvmParams(VString jvmParams) {
        this.jvmParams = jvmParams;
    }

    public void setAntParams(VString antParams) {
        this.antParams = antParams;
    }

    public void setTarget(VString target) {
        this.target = target;
    }

    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }
}
