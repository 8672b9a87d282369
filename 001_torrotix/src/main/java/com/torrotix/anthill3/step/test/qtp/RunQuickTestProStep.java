/*
 * Runs a QuickTest Pro test on the job's agent. perform builds one RunQuickTestProCommand from the
 * step config, passing each text setting through ParameterResolver and taking the working
 * directory from WorkDirPath. It then hands the command to the executor under the name
 * "run-quicktestpro". The command is kept in a field so abort0 can stop it while it runs; before
 * perform creates it, abort0 has nothing to stop.
 */
package com.torrotix.anthill3.step.test.qtp;

import com.torrotix.anthill3.domain.test.qtp.RunQuickTestProStepConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.test.qtp.RunQuickTestProCommand;

import org.apache.log4j.Logger;

public class RunQuickTestProStep extends Step {
    private static Logger log = Logger.getLogger(RunQuickTestProStep.class);
    
    /*
     * Property objects for convenience 
     */
    private RunQuickTestProStepConfig config = null;
    /**
     * Null until perform runs. abort0 reads this field, so it must be assigned before the command
     * is executed for an abort to reach the command.
     */
    private RunQuickTestProCommand command = null;
    
    
    public RunQuickTestProStep(RunQuickTestProStepConfig config) {
        super();

        this.config = config;
    }


    /**
     * @see com.torrotix.anthill3.step.Step#abort0()
     */
    @Override
    protected synchronized void abort0() {
        // Any failure while aborting is logged and swallowed, so abort0 never throws back to its
        // caller.
        try {
            if (command != null) {
                command.abort();
            }
        }
        catch (Exception x) {
            // Fail safe
            log.error("Failure during abort", x);
        }
    }


    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {
        command = new RunQuickTestProCommand(ParameterResolver.getSecurePropertyValues());
        
        command.setWorkDirPath(WorkDirPath.getPath());

        String baseTestPath = ParameterResolver.resolve(config.getBaseTestPath());
        command.setBaseTestPath(baseTestPath);
        
        String webAppUrl = ParameterResolver.resolve(config.getWebAppUrl());
        command.setWebAppUrl(webAppUrl);
        
        String resultPath = ParameterResolver.resolve(config.getResultPath());
        command.setResultPath(resultPath);
        
        String browser = ParameterResolver.resolve(config.getBrowser());
        command.setBrowser(browser);
        
        // The two fail flags are taken from the config as they are; only the string settings go
        // through the resolver.
        command.setFailOnError(config.isFailOnError());
        command.setFailOnWarning(config.isFailOnWarning());

        
        getExecutor().execute(command, "run-quicktestpro", getAgent());
    }
}
