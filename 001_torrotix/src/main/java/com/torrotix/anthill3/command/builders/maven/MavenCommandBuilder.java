/*
 * Turns a Maven builder configuration, a base working directory and a caller-supplied parameter
 * array into a MavenBuildCommand. Configured strings go through the inherited resolve before being
 * wrapped in VString, and optional settings are applied only when non-null. Each build parameter
 * is forced to start with "-D". The base-class helpers then add environment variables and builder
 * properties to the finished command.
 */
package com.torrotix.anthill3.command.builders.maven;

import com.torrotix.anthill3.command.builders.BuilderCommandBuilderBase;
import com.torrotix.anthill3.domain.builder.maven.MavenBuilder;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.maven.MavenBuildCommand;

import java.util.ArrayList;
import java.util.Set;

public class MavenCommandBuilder 
extends BuilderCommandBuilderBase {

    public MavenBuildCommand buildMavenBuildCommand(MavenBuilder builder, Path workDirPath,
            String[] paramArray) {
        // The command gets the secure property values from the inherited getter when it is
        // constructed, before any field is set.
        MavenBuildCommand result = new MavenBuildCommand(getSecurePropertyValues());
        
        //set the work dir, building the path if an offset is configured
        if (builder.getWorkDirOffset() != null) {
            // The offset is applied to the passed-in path, so the result stays relative to the
            // caller's base directory.
            workDirPath = this.buildDirPath(workDirPath, builder.getWorkDirOffset());
        }
        result.setWorkDir(workDirPath);

        if (builder.getMavenHomeVar() != null) {
            result.setMavenHomeEnvVar(new VString(
                    this.resolve(builder.getMavenHomeVar())));
        }
        result.setBuildFilePath(new VString(
                this.resolve(builder.getBuildFilePath())));

        ArrayList<VString> finalParamList = new ArrayList<VString>();
        // resolveMultiLine can hand back null, so the null check below is needed before looping.
        paramArray = ParameterResolver.resolveMultiLine(paramArray);
        if (paramArray != null) {
            for (String param : paramArray) {
                // Worked example: "skip=true" becomes "-Dskip=true" and "-Dx=1" is left as is;
                // entries are not trimmed or filtered, so an empty entry becomes just "-D".
                if (!param.startsWith("-D")) {
                    param = "-D" + param;
                }
                finalParamList.add(new VString(param));
            }
        }
        // The array is sized to the list, so with no parameters the command receives a zero-length
        // array rather than null.
        VString[] finalParamArray = new VString[finalParamList.size()];
        finalParamList.toArray(finalParamArray);
        result.setBuildParams(finalParamArray);
        
        if (builder.getJavaHomeVar() != null) {
            result.setJavaHomeEnvVar(new VString(
                    this.resolve(builder.getJavaHomeVar())));
        }

        if (builder.getJvmParams() != null) {
            result.setJvmParams(new VString(
                    this.resolve(builder.getJvmParams())));
        }

        if (builder.getMavenParams() != null) {
            result.setMavenParams(new VString(
                    this.resolve(builder.getMavenParams())));
        }

        // set goal
        if (builder.getGoal() != null) {
            result.setGoal(new VString(
                    this.resolve(builder.getGoal())));
        }

        // set mode
        result.setUsingMavenTwo(builder.isUsingMavenTwo());

        // add various environment variables
        this.addEnvironmentVariables(result);
        this.addBuilderProperties(result);
        this.addBuilderEnvironmentVariables(result, builder);

        return result;
    }

    /**
     * These three overrides only delegate to the base class, so behaviour is exactly the inherited
     * one.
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
