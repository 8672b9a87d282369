/*
 * Runs an Ant build on the agent: the step's builder, as an AntBuilder, and the current work
 * directory path are turned into an Ant command, which the executor runs under the label
 * "ant-build".
 */
package com.torrotix.anthill3.step.builder.ant;

import com.torrotix.anthill3.command.builders.ant.AntCommandBuilder;
import com.torrotix.anthill3.domain.builder.ant.AntBuilder;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.builder.BuildStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.drivers.builders.ant.AntBuildCommand;

public class AntBuildStep 
extends BuildStep {

	private static final long serialVersionUID = 359178429614429712L;

	public AntBuildStep() {
		super();
	}

	/**
	 * Throws ClassCastException if the builder set on this step is not an AntBuilder, and returns
	 * null if none was set.
	 */
	public AntBuilder getAntBuilder(){
		return ((AntBuilder)this.getBuilder());
	}

	public void perform() 
	throws CommandException {

		AntCommandBuilder cmdBuilder = new AntCommandBuilder();
		Path workDirPath = WorkDirPath.getPath();
		AntBuildCommand command = cmdBuilder.buildAntBuildCommand(getAntBuilder(), workDirPath);
		
		getExecutor().execute(command, "ant-build", getAgent());
	}

	
}
