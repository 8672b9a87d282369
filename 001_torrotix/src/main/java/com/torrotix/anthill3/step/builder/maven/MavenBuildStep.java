/*
 * Runs a Maven build as a step, adding the current build life's id to the builder's parameters
 * before the command is built. The configured parameters are copied into a list, extended with one
 * buildLifeId entry and turned back into an array. That array, the builder and the working
 * directory go to the Maven command builder, and the executor runs the result on the step's agent.
 */
package com.torrotix.anthill3.step.builder.maven;

import com.torrotix.anthill3.command.builders.maven.MavenCommandBuilder;
import com.torrotix.anthill3.domain.builder.maven.MavenBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.builder.BuildStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.drivers.builders.maven.MavenBuildCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  Adds Maven build support to an AnthillProcess.
 *
 */
public class MavenBuildStep extends BuildStep{

    public static final String BUILD_LIFE_ID_PROPERTY = "buildLifeId";
    
    /**
     * @see com.torrotix.anthill3.step.Step#getBuilder()
     */
    public MavenBuilder getMavenBuilder() {
        return (MavenBuilder) getBuilder();
    }


    /**
     * Preforms the build.
     */
    @Override
    public void perform() throws CommandException {
        MavenCommandBuilder cmdBuilder = new MavenCommandBuilder();
        Path workDirPath = WorkDirPath.getPath();

        BuildLife buildLife = BuildLifeLookup.getCurrent();
        MavenBuilder mavenBuilder = getMavenBuilder();
        String[] buildParamArray = mavenBuilder.getBuildParamArray();
        List<String> buildParams = new ArrayList<String>();
        // A list is used because the array cannot grow.
        Collections.addAll(buildParams, buildParamArray);
        // Added last, so it follows the configured parameters; with parameters {"a=1"} and build
        // life id 42 the array becomes {"a=1", "buildLifeId=42"}.
        buildParams.add(BUILD_LIFE_ID_PROPERTY + "=" + buildLife.getId());
        
        buildParamArray = new String[buildParams.size()];
        buildParams.toArray(buildParamArray);
        
        MavenBuildCommand command = cmdBuilder.buildMavenBuildCommand(mavenBuilder, workDirPath, buildParamArray);
        
        getExecutor().execute(command, "maven-build", getAgent());
    }
}
