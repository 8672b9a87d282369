/*
 * Runs Selenium tests on the job's agent. SeleniumCommandBuilder turns the step config and the
 * working directory into a RunSeleniumTestCommand, which the executor runs under the name
 * "run-selenium".
 */
package com.torrotix.anthill3.step.test.selenium;

import com.torrotix.anthill3.command.test.selenium.SeleniumCommandBuilder;
import com.torrotix.anthill3.domain.test.selenium.RunSeleniumTestStepConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.test.selenium.RunSeleniumTestCommand;

public class RunSeleniumTestStep extends Step
{
    private RunSeleniumTestStepConfig config = null;

    
    public RunSeleniumTestStep(RunSeleniumTestStepConfig config)
    {
        super();
        
        this.config = config;
    }
    
    
    /**
     * The command is a local variable, so this class keeps no reference to it for an abort.
     */
    @Override
    public void perform()
        throws CommandException
    {
        SeleniumCommandBuilder commandBuilder = new SeleniumCommandBuilder();
        Path workDirPath = WorkDirPath.getPath();
        RunSeleniumTestCommand command = commandBuilder.buildRunSeleniumTestCommand(config, workDirPath);
        
        getExecutor().execute(command, "run-selenium", getAgent());
    }
}
