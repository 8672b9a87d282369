/*
 * Prepares a Synergy work area on the agent and leaves the work dir path pointing at it for later
 * steps. It resolves the work dir, building it from the source config when no earlier step set
 * one, and can run a cleanup command first. It then reuses the session token stored in the job
 * trace or starts a new session, and either checks out or reconfigures depending on the configured
 * strategy. On the checkout path, the working project spec returned by the query is appended to
 * the work dir path. The finally block stops the session unless the repository maintains sessions;
 * in that case the token stays in the job trace for SynergyStopSessionStep.
 */
package com.torrotix.anthill3.step.vcs.synergy;

import com.torrotix.anthill3.command.vcs.synergy.SynergyCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.synergy.SynergyRepository;
import com.torrotix.anthill3.domain.source.synergy.SynergyPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.synergy.SynergySourceConfig;
import com.torrotix.anthill3.domain.source.synergy.SynergyStrategyEnum;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.synergy.SynergyCheckoutCommand;
import com.torrotix.vcsdriver3.synergy.SynergyQueryWorkingProjectSpecCommand;
import com.torrotix.vcsdriver3.synergy.SynergyReconfigureCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStartSessionCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStopSessionCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SynergyPopulateWorkspaceStep extends PopulateWorkspaceStep implements SynergyConstants {
    
    private static final Logger log = Logger.getLogger(SynergyPopulateWorkspaceStep.class.getName());
    
    /**
     * Supplies the clean-workspace flag and the releasing-prior-locks flag; no other part of the
     * config is read here.
     */
    private SynergyPopulateWorkspaceStepConfig stepConfig;
    
    public SynergyPopulateWorkspaceStep(SynergyPopulateWorkspaceStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    /**
     * The cast requires the build profile's source config to be a SynergySourceConfig; any other
     * type throws ClassCastException.
     */
    public SynergySourceConfig getSynergySourceConfig(JobTrace jobTrace) {
        return (SynergySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();

        Path workDirPath = null;
        // A null result means no earlier step has set the work dir, which the check below handles.
        workDirPath = WorkDirPath.getPath();
        
        SynergySourceConfig sourceConfig =  getSynergySourceConfig(jobTrace);
        SynergyRepository synergyRepository = sourceConfig.getRepository();
        // This one flag decides two things: whether a newly started token is saved to the job
        // trace, and whether the finally block stops the session.
        boolean maintainSession = synergyRepository.isMaintainSession();
        
        if (workDirPath == null) {
            WorkDirScript workDirConfig = sourceConfig.getWorkDirScript();
            workDirPath = PathBuilder.buildPath(workDirConfig);
            // Records the built path so later steps read the same directory; the lock-release flag
            // comes from the step config.
            WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());
        } 
        
        String sessionToken = null;
        
        SynergyCommandBuilder commandBuilder = SynergyCommandBuilder.getInstance();
        
        // Cleanup runs before the try block, so if it fails the step throws before any session
        // exists and there is nothing to stop.
        if (stepConfig.getCleanWorkspace()) {
            Command cleanup = commandBuilder.buildSynergyCleanupCmd(sourceConfig, workDirPath);
            getExecutor().execute(cleanup, "clean-up", getAgent());
        }
        
        try{
            // check to see if session id already exists in properties
            sessionToken = jobTrace.getProperty("synergySessionToken");
            if (StringUtils.isBlank(sessionToken)) {      
                // No existing session id found so create new session
                SynergyStartSessionCommand startSessionCommand = commandBuilder.buildSynergyStartSessionCmd(sourceConfig, workDirPath);
                // The start-session command's result is used directly as the token string.
                sessionToken = (String) getExecutor().execute(startSessionCommand, "start-session", getAgent());
                // When sessions are not maintained, the token lives only in this local variable
                // and the finally block stops it.
                if (maintainSession) {
                    // Save the session id to the job trace so it gets passed to other steps
                    jobTrace.setProperty("synergySessionToken", sessionToken);
                }        
            } else {
                //uses existing session id for this job
                log.debug("Using existing sessionId");
            }
            
            log.debug("Strategy: " + sourceConfig.getStrategyEnum());
            // The strategy chooses between checking out into an empty work area and reconfiguring
            // a work area that already exists.
            if (sourceConfig.getStrategyEnum().equals(SynergyStrategyEnum.CHECKOUT)) {
                log.debug("Using Checkout Strategy");
    
                // Query for working project spec 
                String workingProjectSpec = queryWorkingProjectSpec(commandBuilder, sourceConfig, workDirPath, sessionToken);
                log.debug("Working Project Spec: " + workingProjectSpec);
                // If wps is blank then run checkout command
                if (StringUtils.isBlank(workingProjectSpec)) { 
                    log.debug("Did not find a working project spec, performing checkout");
                    // A blank spec is taken to mean nothing has been checked out into this work
                    // dir yet.
                    SynergyCheckoutCommand checkoutCommand = commandBuilder.buildSynergyCheckoutCmd(sourceConfig, workDirPath, sessionToken);
                    getExecutor().execute(checkoutCommand, "checkout", getAgent());  
                    //get working project spec again now it exists
                    workingProjectSpec = queryWorkingProjectSpec(commandBuilder, sourceConfig, workDirPath, sessionToken);
                } else { // found existing wps
                    log.debug("Found working Project spec, updating it");
                    // Reconfigure work dir folder with specified update script
                    updateExistingWorkArea(commandBuilder, sourceConfig, workDirPath, sessionToken, workingProjectSpec);
                }
               
                // wps should no longer be blank
                if (StringUtils.isNotBlank(workingProjectSpec)) {
                    // append wps to workdir path for usage in other steps
                    WorkDirScript newWorkDirScript = new WorkDirScript(workDirPath.getPathStr() + "/" + workingProjectSpec);
                    // Example: with work dir "/work/job" and spec "proj~1", the new path is
                    // "/work/job/proj~1". It is stored with the one-argument setPath, unlike the
                    // call made when the path was first built.
                    workDirPath = PathBuilder.buildPath(newWorkDirScript);
                    WorkDirPath.setPath(workDirPath);
                } else {
                    // A missing spec is only logged; the step does not fail, and the work dir path
                    // stays unchanged.
                    log.error("Did not get a working project spec");
                }
    
            } else if (sourceConfig.getStrategyEnum().equals(SynergyStrategyEnum.USE_EXISTING)) {
                // This strategy uses the project spec from the source config as is, without
                // querying, and never changes the work dir path.
                log.debug("Using Existing Strategy");
                // Reconfigure work dir folder with specified update script
                updateExistingWorkArea(commandBuilder, sourceConfig, workDirPath, sessionToken, sourceConfig.getProjectSpec());
                
            } else{
                // An unrecognised strategy is only logged, so the step finishes without populating
                // anything.
                log.error("Unknown Checkout Strategy");
            }
            
        } finally {
                // Close the session unless it is maintained for later steps
                if (!maintainSession && sessionToken != null && StringUtils.isNotBlank(sessionToken)) {
                    // Runs even when checkout or reconfigure throws. After a successful checkout,
                    // workDirPath may already be the path extended with the project spec.
                    SynergyStopSessionCommand stopSessionCommand = commandBuilder.buildSynergyStopSessionCmd(sourceConfig, workDirPath, sessionToken);
                    getExecutor().execute(stopSessionCommand, "stop-session", getAgent());
                }
        }
        
    }
    
    /**
     * Shared by both strategies: builds a reconfigure command for the given project spec and runs
     * it under the name "reconfigure".
     */
    private void updateExistingWorkArea(SynergyCommandBuilder commandBuilder, 
                                        SynergySourceConfig sourceConfig, 
                                        Path workDirPath, 
                                        String sessionToken, 
                                        String projectSpec)
            throws CommandException {
        
        SynergyReconfigureCommand reconfigureCommand = commandBuilder.buildSynergyReconfigureCmd(sourceConfig, workDirPath, sessionToken, projectSpec);
        getExecutor().execute(reconfigureCommand, "reconfigure", getAgent());
    }
    
    /**
     * Returns the query command's result as a string. The caller treats a null or blank result as
     * meaning no working project spec exists.
     */
    private String queryWorkingProjectSpec(SynergyCommandBuilder commandBuilder, 
                                           SynergySourceConfig sourceConfig, 
                                           Path workDirPath, 
                                           String sessionToken) 
            throws CommandException {
        
        String result = null;
        SynergyQueryWorkingProjectSpecCommand queryWorkingProjectSpec = commandBuilder.buildSynergyQueryWorkingProjectSpecCmd(sourceConfig, workDirPath, sessionToken);
        result = (String) getExecutor().execute(queryWorkingProjectSpec, "queryWorkingProjectSpec", getAgent());
        return result;
    }
}
