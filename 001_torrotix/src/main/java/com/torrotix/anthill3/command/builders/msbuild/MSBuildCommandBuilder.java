/*
 * Turns an MSBuild step's builder into an MSBuildCommand that is ready to run. It sets the working
 * directory, executable, build file, targets, parameters, properties and verbosity. It then
 * applies the base-class environment and property helpers. Strings are resolved through the
 * inherited resolve, and null inputs are left null rather than wrapped.
 */
package com.torrotix.anthill3.command.builders.msbuild;

import com.torrotix.anthill3.command.builders.BuilderCommandBuilderBase;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.builder.msbuild.MSBuildStep;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.msbuild.MSBuildCommand;
import com.torrotix.drivers.builders.msbuild.MSBuildVerbosity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Builds the MSBuild command from an MSBuild builder.
 */
public class MSBuildCommandBuilder extends BuilderCommandBuilderBase {
    private static final Logger log = Logger.getLogger(MSBuildCommandBuilder.class);

    public MSBuildCommandBuilder() {
    }

    public MSBuildCommand buildMSBuildCommand(MSBuildStep.MSBuilder builder, Path workDirPath) {
        // Secure property values come straight from ParameterResolver here, not through the
        // inherited getter.
        MSBuildCommand command = new MSBuildCommand(ParameterResolver.getSecurePropertyValues());

        String workDirOffset = builder.getWorkDirOffset();
        if (workDirOffset != null) {
            // PathBuilder's static helper joins the offset onto the base path; without an offset
            // the base path is used unchanged.
            command.setWorkDir(PathBuilder.buildDirPath(workDirPath, workDirOffset));
        }
        else {
            command.setWorkDir(workDirPath);
        }

        // build exe
        String msBuildExePath = builder.getMSBuildExePath();
        command.setMSBuildExePath(resolveToVString(msBuildExePath));

        // build file
        String buildFilePath = builder.getBuildFilePath();
        command.setBuildFilePath(resolveToVString(buildFilePath));

        // build targets
        String targets = builder.getTargets();
        command.setTargets(resolveToVString(targets));

        String scriptContent = builder.getScriptContent();
        // Script content is passed through raw, with no resolution.
        command.setScriptContent(scriptContent);

        // build params
        List<VString> finalParamList = new ArrayList<VString>();
        // Each parameter is resolved on its own, with no multi-line splitting and no "-D" prefix;
        // any entry that resolves to an empty string is dropped.
        for (String param : builder.getBuildParamArray()) {

            String temp = this.resolve(param);

            if (temp.length() > 0) {
                finalParamList.add(new VString(temp));
            }
        }
        command.setBuildParams(finalParamList.toArray(new VString[0]));

        // build properties
        for (NameValuePair property : builder.getPropertyArray()) {
            // Only property values are resolved; names are kept exactly as configured.
            command.addBuildProperty(property.getName(), this.resolve(property.getValue()));
        }

        // verbosity
        MSBuildVerbosity verbosity = builder.getVerbosity();
        command.setVerbosity(verbosity);

        // add various environment variables
        addEnvironmentVariables(command);
        addBuilderProperties(command);
        addBuilderEnvironmentVariables(command, builder);

        return command;
    }

    /**
     * Null input gives a null VString, so unset exe path, build file or targets stay unset on the
     * command.
     */
    protected VString resolveToVString(String value) {
        return value == null ? null : new VString(resolve(value));
    }
}
