/*
 * buildCommandLine first settles which script to run, because the script is required: an inline
 * script overrides the configured path, and with neither a resolvable path nor inline content the
 * command fails. GROOVY_HOME is exported and picks the executable. The -D options are placed
 * before the script, and the build parameters after it.
 */
package com.torrotix.drivers.builders.groovy;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.BuilderCommand;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Runs a Groovy script: GROOVY_HOME/bin/groovy (or groovy on the PATH), the build properties as
 * -D options, the script, then the parameters as the script's arguments. A script given inline is
 * written to the script file first.
 */
public class GroovyBuildCommand extends BuilderCommand {

    private static final long serialVersionUID = 4706431528066941002L;

    private VString groovyHome = null;
    private VString buildFilePath = null;
    private VString[] buildParams = new VString[0];
    private String scriptContent = null;

    public GroovyBuildCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        String script = resolve(buildFilePath);
        if (scriptContent != null) {
            // The inline script is written to the configured path, or to build.groovy in the work
            // directory, and the returned path replaces the one resolved above. Only null content
            // skips this; an empty string is still written.
            script = writeScriptContent(scriptContent, buildFilePath, "build.groovy");
        }
        // Unlike the Ant and NAnt builders, a missing build file is an error here, raised before
        // any environment variable is set.
        if (script == null) {
            throw new CommandException("No Groovy script to run");
        }
        if (resolve(groovyHome) != null) {
            addEnvironmentVariable("GROOVY_HOME", resolve(groovyHome));
        }
        CommandLine result = new CommandLine(getHomeExecutable(groovyHome,
            isWindows() ? "groovy.bat" : "groovy"));
        // The -D options must precede the script, because groovy passes everything after the
        // script to the script itself.
        addBuildPropertyArguments(result, "-D");
        result.addArgument(script);
        // Each build parameter is one script argument, even if it holds spaces.
        addArguments(result, buildParams);
        return result;
    }

    public void setGroovyHome(VString groovyHome) {
        this.groovyHome = groovyHome;
    }

    public void setBuildFilePath(VString buildFilePath) {
        this.buildFilePath = buildFilePath;
    }

    public void setBuildParams(VString[] buildParams) {
        this.buildParams = buildParams;
    }

    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }
}
