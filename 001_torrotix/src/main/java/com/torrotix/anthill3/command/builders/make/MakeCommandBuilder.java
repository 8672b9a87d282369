/*
 * Turns a MakeBuilder into a MakeBuildCommand for a given work directory. The makefile name, build
 * parameters and target are resolved through the inherited resolve. The shared environment
 * variables, builder properties and the builder's own environment variables are then attached in
 * that order. The overrides only delegate to the base class.
 */
package com.torrotix.anthill3.command.builders.make;

import com.torrotix.anthill3.command.builders.BuilderCommandBuilderBase;
import com.torrotix.anthill3.domain.builder.make.MakeBuilder;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.make.MakeBuildCommand;

import java.util.Set;

public class MakeCommandBuilder
extends BuilderCommandBuilderBase {

    public MakeBuildCommand buildMakeBuildCommand(MakeBuilder builder, Path workDirPath) {
        MakeBuildCommand result = new MakeBuildCommand(getSecurePropertyValues());

        if (builder.getWorkDirOffset() != null) {
            workDirPath = buildDirPath(workDirPath, builder.getWorkDirOffset());
        }
        result.setWorkDir(workDirPath);
        // An empty makefile name is treated like null and leaves the makefile name unset.
        if (builder.getMakeFileName() != null && builder.getMakeFileName().length() > 0) {
            result.setMakeFileName(new VString(resolve(builder.getMakeFileName())));
        }
        // Build parameters and target are set as single resolved strings, not split or filtered
        // like the Ant and Groovy parameter arrays, so an empty string is still passed through.
        String rawBuildParams = builder.getBuildParams();
        if (rawBuildParams != null) {
            result.setBuildParams(resolve(rawBuildParams));
        }
        String target = builder.getTarget();
        if (target != null) {
            result.setTarget(resolve(target));
        }
        addEnvironmentVariables(result);
        addBuilderProperties(result);
        addBuilderEnvironmentVariables(result, builder);

        return result;
    }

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
