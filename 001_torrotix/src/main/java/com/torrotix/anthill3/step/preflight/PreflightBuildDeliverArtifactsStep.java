/*
 * Preflight artifact-delivery step type that takes no configuration; its perform body is empty, so
 * running it returns normally and changes nothing.
 */
package com.torrotix.anthill3.step.preflight;

import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

/**
 * Preflight step for delivering artifacts; it currently performs no work.
 */
public class PreflightBuildDeliverArtifactsStep extends Step {
    
    private static Logger log = 
        Logger.getLogger(PreflightBuildDeliverArtifactsStep.class);
    
    public PreflightBuildDeliverArtifactsStep() {
    }
    
    @Override
    public void perform() throws CommandException {
    }
}
