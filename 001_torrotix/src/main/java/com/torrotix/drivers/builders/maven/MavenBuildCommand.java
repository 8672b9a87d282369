/*
 * buildCommandLine exports the environment variables first, then builds the executable and the
 * arguments. The usingMavenTwo flag runs through every step, so it must be set before the command
 * line is built. All VString settings go through BuilderCommand.resolve, so unset, blank or
 * unresolved ones are simply left out. Unlike the Ant builder, there is no inline project here;
 * the project file must already exist.
 */
package com.torrotix.drivers.builders.maven;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.BuilderCommand;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Runs Maven: MAVEN_HOME/bin/mvn (Maven 2 and later) or maven (Maven 1), or the same name on the
 * PATH, with the project file (-f, or -p for Maven 1), the build properties and parameters as -D
 * options, the Maven parameters, then the goals. The JVM parameters go to MAVEN_OPTS and the Java
 * home to JAVA_HOME.
 */
public class MavenBuildCommand extends BuilderCommand {

    private static final long serialVersionUID = -5046427436129817624L;

    private VString mavenHomeEnvVar = null;
    private VString buildFilePath = null;
    private VString[] buildParams = new VString[0];
    private VString javaHomeEnvVar = null;
    private VString jvmParams = null;
    private VString mavenParams = null;
    private VString goal = null;
    /**
     * Defaults to true. It selects M2_HOME or MAVEN_HOME, mvn or maven, -f or -p, and whether
     * --batch-mode is added.
     */
    private boolean usingMavenTwo = true;

    public MavenBuildCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        if (resolve(mavenHomeEnvVar) != null) {
            // The same home goes to M2_HOME for Maven 2 and later and to MAVEN_HOME for Maven 1,
            // and it also picks the executable below.
            addEnvironmentVariable(usingMavenTwo ? "M2_HOME" : "MAVEN_HOME", resolve(mavenHomeEnvVar));
        }
        if (resolve(javaHomeEnvVar) != null) {
            addEnvironmentVariable("JAVA_HOME", resolve(javaHomeEnvVar));
        }
        // The JVM parameters go into MAVEN_OPTS whole, without splitting.
        if (resolve(jvmParams) != null) {
            addEnvironmentVariable("MAVEN_OPTS", resolve(jvmParams));
        }

        // .bat is added on Windows. For example, home /opt/maven with Maven 2 gives
        // /opt/maven/bin/mvn elsewhere, and mvn.bat under bin on Windows.
        String name = usingMavenTwo ? "mvn" : "maven";
        CommandLine result = new CommandLine(getHomeExecutable(mavenHomeEnvVar,
            isWindows() ? name + ".bat" : name));
        if (usingMavenTwo) {
            // Batch mode keeps Maven 2 and later from prompting. It is placed first, before the
            // project file and the properties.
            result.addArgument("--batch-mode");
        }
        String buildFile = resolve(buildFilePath);
        if (buildFile != null) {
            // The project file is left out when unset, leaving Maven to choose its own.
            result.addArgument(usingMavenTwo ? "-f" : "-p", buildFile);
        }
        addBuildPropertyArguments(result, "-D");
        // Each build parameter stays one argument. The Maven parameters and goals that follow are
        // split at white space, e.g. goal "clean install" gives two arguments.
        addArguments(result, buildParams);
        addSplitArguments(result, mavenParams);
        addSplitArguments(result, goal);
        return result;
    }

    public void setMavenHomeEnvVar(VString mavenHomeEnvVar) {
        this.mavenHomeEnvVar = mavenHomeEnvVar;
    }

    public void setBuildFilePath(VString buildFilePath) {
        this.buildFilePath = buildFilePath;
    }

    public void setBuildParams(VString[] buildParams) {
        this.buildParams = buildParams;
    }

    public void setJavaHomeEnvVar(VString javaHomeEnvVar) {
        this.javaHomeEnvVar = javaHomeEnvVar;
    }

    public void setJvmParams(VString jvmParams) {
        this.jvmParams = jvmParams;
    }

    public void setMavenParams(VString mavenParams) {
        this.mavenParams = mavenParams;
    }

    public void setGoal(VString goal) {
        this.goal = goal;
    }

    public void setUsingMavenTwo(boolean usingMavenTwo) {
        this.usingMavenTwo = usingMavenTwo;
    }
}
