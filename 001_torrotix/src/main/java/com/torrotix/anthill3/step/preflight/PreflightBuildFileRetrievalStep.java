/*
 * Preflight file-retrieval step whose perform body is empty, with the workspace logic held in
 * private helpers. populateWorkspace walks the job configs of the current workflow's definition
 * and finds the first inactive SVN or Perforce populate-workspace step config. For that config it
 * calls the matching populate method and returns. The Perforce path reads a timezone difference
 * from the executor session, evaluates an optional date script, logs in if required, then builds
 * and runs a populate command. The other helpers read the build profile's source config from the
 * job trace and add any SVN directory offset to the work dir path.
 */
package com.torrotix.anthill3.step.preflight;

import com.torrotix.anthill3.command.vcs.perforce.PerforceCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforcePopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.domain.source.svn.SvnPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.perforce.PerforceLoginCommand;
import com.torrotix.vcsdriver3.perforce.PerforcePopulateWorkspaceCommand;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Preflight step for file retrieval; its perform method currently does no work.
 */
public class PreflightBuildFileRetrievalStep extends Step {

    
    private static Logger log = 
        Logger.getLogger(PreflightBuildFileRetrievalStep.class);
    
    
    public PreflightBuildFileRetrievalStep() {
    }
    
    
    @Override
    public void perform() 
    throws CommandException {
    }


    /**
     * Getting the full path to the work dir.  This takes the WorkDirPath and
     * checks whether there is an offset path added for Subversion.
     * 
     * @return The WorkDirPath with any SVN offset path added.
     */
    private Path getWorkDirPath() {
        // May be null; the offset branch below handles that by building a path from the offset
        // alone.
        Path result = WorkDirPath.getPath();
        
        SourceConfig<?> sourceConfig = getSourceConfig();
        if (sourceConfig instanceof SvnSourceConfig) {
            SvnSourceConfig svnSourceConfig = (SvnSourceConfig) sourceConfig;
            
            // Only the first module is used; with multiple modules there may be more than one path.
            SvnModule module = svnSourceConfig.getModuleArray()[0];
            
            String offset = module.getDirectoryOffset();
            // A whitespace-only offset counts as none. For example, " app " is trimmed to "app"
            // and appended under the work dir, or becomes the whole path when there is no work
            // dir.
            if (offset != null && offset.trim().length() > 0) {
                offset = offset.trim();
                
                if (result != null) {
                    result = PathBuilder.buildDirPath(result, offset);
                }
                else {
                    result = PathBuilder.buildPath(offset);
                }
            }
        }
        return result;
    }


    private void populateWorkspace() 
    throws CommandException {
        Workflow currentWorkflow = getCurrentWorkflow();
        WorkflowDefinition workflowDefinition = currentWorkflow.getWorkflowDefinition();
        WorkflowDefinitionJobConfig[] workflowDefinitionJobConfigs =
        		workflowDefinition.getWorkflowJobConfigArray();
        
        // Job configs are scanned in definition order; the first matching step config in any job
        // ends the whole method through return.
        for (WorkflowDefinitionJobConfig workflowDefinitionJobConfig : workflowDefinitionJobConfigs) {
        	try {
        		JobConfig jobConfig = workflowDefinitionJobConfig.getJobConfig();
        		StepConfig[] stepConfigs = jobConfig.getStepConfigArray();
        		
            	for (int i = 0; i < stepConfigs.length; i++) {
            		StepConfig stepConfig = stepConfigs[i];
            		// Only step configs whose isActive() is false qualify; active populate configs
            		// are passed over.
            		if (stepConfig instanceof SvnPopulateWorkspaceStepConfig
                            && !stepConfig.isActive()) {
            			SvnPopulateWorkspaceStepConfig populateStepConfig = 
            				(SvnPopulateWorkspaceStepConfig) stepConfig;
            			// i is the step config's index within its job.
            			populateSvnWorkspace(i, populateStepConfig);
            			
            			return;
            		}
            		else if (stepConfig instanceof PerforcePopulateWorkspaceStepConfig
                            && !stepConfig.isActive()) {
            			PerforcePopulateWorkspaceStepConfig populateStepConfig = 
            				(PerforcePopulateWorkspaceStepConfig) stepConfig;
            			populatePerforceWorkspace(populateStepConfig);
            			
            			return;
            		}
            	}
        	}
        	catch (StepConfigException e) {
        		// A StepConfigException from one job config is logged, and the scan moves on to
        		// the next job config.
        		log.error(e.getMessage(), e);
        	}
        }
    }

    
    private void populatePerforceWorkspace(PerforcePopulateWorkspaceStepConfig populateStepConfig) 
    throws CommandException {

        // The cast throws ClassCastException if the build profile's source config is not a
        // PerforceSourceConfig.
        PerforceSourceConfig perforceSourceConfig = 
            (PerforceSourceConfig) getSourceConfig(); 
        double timezoneDifference = 0.0;
        
        Session session = getExecutor().getSession();
        Object timezoneDifferenceValue = 
            session.getKeyValue("timezone-difference");
        // The value must already be in the session from an earlier step; a non-Double value makes
        // the cast below throw ClassCastException.
        if (timezoneDifferenceValue == null) {
            throw new CommandException(
                "Timezone difference not in session, run GetClientInfo step first");
        }
        else {
            timezoneDifference = ((Double) timezoneDifferenceValue).doubleValue();
        }
        
        String dateStr = populateStepConfig.getWorkspaceDateScript();
        Date workspaceDate = null;

        // With no date script, workspaceDate stays null and is passed to the command builder as
        // null.
        if (dateStr != null) {
            workspaceDate = (Date) ScriptEvaluator.evaluate(dateStr);
        }
        
        boolean isLoggingIn = perforceSourceConfig.getIsLoggingIn();
        String ticketFile = null;
        
        PerforceCommandBuilder commandBuilder = 
            PerforceCommandBuilder.getInstance();
            
        // ticketFile holds the login command's result and stays null when not logging in; both the
        // flag and the ticket are passed to the populate command.
        if (isLoggingIn) {
            PerforceLoginCommand loginCommand = 
                commandBuilder.buildPerforceLoginCommand(perforceSourceConfig);
    
            ticketFile = (String) getExecutor().execute(
                loginCommand, "login", getAgent());
        }
        
        // WorkDirPath.getPath() is used directly, without the SVN offset that getWorkDirPath would
        // add.
        Path workDirPath = WorkDirPath.getPath();
        
        // The JVM's default time zone from Calendar is passed along with the session's timezone
        // difference.
        PerforcePopulateWorkspaceCommand perforceCommand = 
            commandBuilder.buildPerforcePopulateWorkspaceCommand(
                    perforceSourceConfig,
                    workspaceDate,
                    timezoneDifference,
                    Calendar.getInstance().getTimeZone(),
                    workDirPath,
                    populateStepConfig.getForceSync(),
                    populateStepConfig.getDoNotUpdateHaveList(),
                    getJobTrace(),
                    isLoggingIn,
                    ticketFile);

        // Runs on the step's agent under the name "populate-workspace"; any failure comes back
        // from execute as a CommandException.
        getExecutor().execute(perforceCommand, "populate-workspace", getAgent());
    }


    private void populateSvnWorkspace(int i, SvnPopulateWorkspaceStepConfig populateStepConfig) 
    throws CommandException {
    }


    private JobTrace getJobTrace() {
        return getJob().getJobTrace();
    }
    
    
    private SourceConfig<?> getSourceConfig() {
        // Follows the current job's trace to its build profile.
        return getJobTrace().getBuildProfile().getSourceConfig();
    }
}
