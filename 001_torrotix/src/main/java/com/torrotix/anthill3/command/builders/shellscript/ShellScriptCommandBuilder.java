/*
 * Builds a ShellScriptBuildCommand from a shell script builder. It applies the work-dir offset and
 * resolves the interpreter, command line, output file, user and password. It copies the daemon
 * flag, then lets the base-class helpers add environment variables and builder properties. Unlike
 * the other builders, every string field is resolved and wrapped with no null check.
 */
package com.torrotix.anthill3.command.builders.shellscript;

import com.torrotix.anthill3.command.builders.BuilderCommandBuilderBase;
import com.torrotix.anthill3.domain.builder.shellscript.ShellScriptBuilder;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.shellscript.ShellScriptBuildCommand;

import java.util.Set;

public class ShellScriptCommandBuilder
extends BuilderCommandBuilderBase {

    public ShellScriptCommandBuilder() {
        super();
    }


    /**
     * Builds the ShellScriptBuildCommand, including all env vars and variable
     * substitution using the values in the passed shell script builder
     */
    public ShellScriptBuildCommand buildShellScriptBuildCommand(
            ShellScriptBuilder builder, Path workDirPath) {
        // The command gets the inherited secure property values when it is created.
        ShellScriptBuildCommand result = new ShellScriptBuildCommand(getSecurePropertyValues());

        if (builder.getWorkDirOffset() != null) {
            workDirPath = this.buildDirPath(workDirPath, builder.getWorkDirOffset());
        }

        result.setWorkDir(workDirPath);

        String rawInterpreter = builder.getInterpreter();
        result.setInterpreter(new VString(this.resolve(rawInterpreter)));

        String rawCommandLine = builder.getCommandLine();
        result.setCommandLine(new VString(this.resolve(rawCommandLine)));
        
        // The daemon flag is copied as is, with no resolution.
        result.setDaemon(builder.isDaemon());
        
        String rawOutputFile = builder.getOutputFile();
        result.setOutputFile(new VString(this.resolve(rawOutputFile)));
        
        result.setUser(new VString(this.resolve(builder.getUser())));
        
        // The password is the only field built with the two-argument VString constructor, which
        // takes the fixed string "*****" as its second argument.
        result.setPassword(new VString(this.resolve(builder.getPassword()),
                "*****"));

        // add various environment variables
        this.addEnvironmentVariables(result);
        this.addBuilderProperties(result);
        this.addBuilderEnvironmentVariables(result, builder);

        return result;
    }

    /**
     * These overrides only delegate to the base class.
     */
    @Override
    protected Path buildDirPath(Path path, String offset) {
        return super.buildDirPath(path, offset);
    }

    @Override
    protected String resolve(String string) {
        return super.resolve(string);
    }

    @Override
    protected Set<String> getSecurePropertyValues() {
        return super.getSecurePropertyValues();
    }
}
