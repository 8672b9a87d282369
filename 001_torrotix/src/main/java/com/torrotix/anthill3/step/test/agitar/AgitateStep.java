/*
 * Runs an agitate command on the step's agent. AgitarCommandBuilder builds the command from the
 * step config and the working-directory path read at the time perform runs. The executor then runs
 * it under the name "agitate".
 */
package com.torrotix.anthill3.step.test.agitar;

import com.torrotix.anthill3.command.test.agitar.AgitarCommandBuilder;
import com.torrotix.anthill3.domain.test.agitar.AgitateStepConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.test.agitar.AgitateCommand;

public class AgitateStep extends Step {

    private AgitateStepConfig stepConfig = null;
    
    public AgitateStep(AgitateStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public void perform() throws CommandException {
        
        Path workDirPath = WorkDirPath.getPath();
        AgitarCommandBuilder commndBuilder = new AgitarCommandBuilder();
        AgitateCommand command = commndBuilder.buildAgitarAgitateCommand(
                stepConfig, workDirPath);
        
        getExecutor().execute(command, "agitate", getAgent());
    }
}
