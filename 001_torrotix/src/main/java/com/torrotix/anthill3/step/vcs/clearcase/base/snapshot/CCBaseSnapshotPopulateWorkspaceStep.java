/*
 * Prepares the ClearCase base snapshot view that holds the build's work directory, following the
 * source config's strategy. perform fixes the work directory path, evaluates an optional workspace
 * date script and derives the view name. Unless the strategy is USE_EXISTING, it asks the agent
 * whether the view already exists. That answer and the strategy choose the commands: update,
 * remove and recreate, reset the config spec, or create. createView and setConfigSpec wrap the
 * last two, and every command runs through the executor on the step's agent.
 */
package com.torrotix.anthill3.step.vcs.clearcase.base.snapshot;

import com.torrotix.anthill3.command.vcs.clearcase.base.snapshot.CCBaseSnapshotCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotSourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotStrategyEnum;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseCheckExistingViewCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseCreateViewCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseDeleteViewDirectoryCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseRemoveViewCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseSetConfigSpecCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseUpdateViewCommand;

import java.util.Date;

public class CCBaseSnapshotPopulateWorkspaceStep extends PopulateWorkspaceStep {
    
    private static final long serialVersionUID = 3196405018212989405L;

    /**
     * Supplies the workspace date script, its language and the setting for releasing prior locks.
     */
    private CCBaseSnapshotPopulateWorkspaceStepConfig stepConfig = null;

    public CCBaseSnapshotPopulateWorkspaceStep(CCBaseSnapshotPopulateWorkspaceStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    /**
     * Throws ClassCastException if the build profile's source config is not a base snapshot
     * config.
     */
    public CCBaseSnapshotSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (CCBaseSnapshotSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();
        CCBaseSnapshotCommandBuilder commandBuilder = CCBaseSnapshotCommandBuilder.getInstance();
        Path workDirPath = WorkDirPath.getPath();
        if (workDirPath == null) {
            // build path from the source config's work dir script
            WorkDirScript workDirScrpt = getClearCaseSourceConfig(jobTrace).getWorkDirScript();
            workDirPath = PathBuilder.buildPath(workDirScrpt);
            // Only a freshly built path is stored, together with the step config's setting for
            // releasing prior locks; a path that is already set is left as it is.
            WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());
        }

        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        Date workspaceDate = null;

        // Both the script and its language must be set, otherwise workspaceDate stays null and is
        // passed on as null. The result is cast to Date, so a script returning another type throws
        // ClassCastException.
        if (dateStr != null && dateScriptLanguage != null) {
            workspaceDate = (Date) ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }
        
        CCBaseSnapshotSourceConfig sourceConfig = getClearCaseSourceConfig(jobTrace);
        
        String viewName = null;
        // Example: project name app on agent build01 gives the view name app_view_build01. Without
        // a project name, viewName stays null and is passed to the commands as null.
        if (sourceConfig.getProjectName() != null) {
            // view name is derived from the project name and the agent name
            viewName = (sourceConfig.getProjectName() + "_view_" + getAgent().getName());
        }

        // Stays null for USE_EXISTING because the check is skipped; for other strategies it holds
        // the check's result, cast to Boolean.
        Boolean exists = null;
        // execute check-existing-view command
        if (!sourceConfig.getStrategyEnum().equals(CCBaseSnapshotStrategyEnum.USE_EXISTING)) {
            ClearCaseCheckExistingViewCommand checkExistingView = commandBuilder
                    .buildClearCaseCheckExistingViewCommand(sourceConfig, workDirPath, viewName);
            exists = (Boolean) getExecutor().execute(checkExistingView, "check-existing-view", getAgent());
            
        }
            
        // USE_EXISTING always lands here and only updates the view, with no view name and no
        // config spec change.
        if (exists == null && sourceConfig.getStrategyEnum().equals(CCBaseSnapshotStrategyEnum.USE_EXISTING)) {
            // update the existing view
            ClearCaseUpdateViewCommand updateView = commandBuilder.buildClearCaseUpdateViewCommand(sourceConfig, workDirPath);
            getExecutor().execute(updateView, "update-view", getAgent());
        }
        else if (exists != null && exists.equals(Boolean.TRUE)) {
            // if strategy is set to always create
            if (sourceConfig.getStrategyEnum().equals(CCBaseSnapshotStrategyEnum.ALWAYS_CREATE)) {
                // execute remove-view command
                ClearCaseRemoveViewCommand removeView = commandBuilder.buildClearCaseRemoveViewCommand(sourceConfig, workDirPath, viewName);
                // Removal, directory deletion and recreation run in this order, and an exception
                // from any of them stops the ones after it.
                getExecutor().execute(removeView, "remove-view", getAgent());
                // execute delete-view-directory command
                ClearCaseDeleteViewDirectoryCommand deleteViewDir = commandBuilder.buildClearCaseDeleteViewDirectoryCommand(sourceConfig, workDirPath);
                getExecutor().execute(deleteViewDir, "delete-view-dir", getAgent());
                // execute create-view command
                createView(sourceConfig, workDirPath, viewName, workspaceDate);
            }
            else if (sourceConfig.getStrategyEnum().equals(CCBaseSnapshotStrategyEnum.CREATE_ONCE)) {
                // execute set-config-spec command
                setConfigSpec(sourceConfig, workDirPath, workspaceDate);
            }
            else {
                // An existing view with any strategy other than ALWAYS_CREATE or CREATE_ONCE fails
                // the step here.
                throw new CommandException("Strategy: " + sourceConfig.getStrategyEnum().getName() 
                            + " is not recognized");
            }
        }
        else {
            // if strategy is set to always create or create once
            if (sourceConfig.getStrategyEnum().equals(CCBaseSnapshotStrategyEnum.ALWAYS_CREATE) ||
                    sourceConfig.getStrategyEnum().equals(CCBaseSnapshotStrategyEnum.CREATE_ONCE)) {
                // execute create-view command
                createView(sourceConfig, workDirPath, viewName, workspaceDate);
            }
            else if (sourceConfig.getStrategyEnum().equals(CCBaseSnapshotStrategyEnum.USE_EXISTING)) {
                // a recognized strategy with nothing to do here
            }
            else {
                // Reached when the view is absent or the check returned null, for a strategy other
                // than the three handled.
                throw new CommandException("Strategy: " + sourceConfig.getStrategyEnum().getName() 
                            + " is not recognized");
            }
        }
    }
    
    /**
     * Creates the view and then always applies the config spec, so a new view gets the same config
     * spec and workspace date as the CREATE_ONCE reuse path.
     */
    private void createView(CCBaseSnapshotSourceConfig sourceConfig, Path workDirPath, String viewName, Date workspaceDate) 
        throws CommandException {
        CCBaseSnapshotCommandBuilder commandBuilder = CCBaseSnapshotCommandBuilder.getInstance();
        ClearCaseCreateViewCommand createView = commandBuilder.buildClearCaseCreateViewCommand(sourceConfig, workDirPath, viewName);
        getExecutor().execute(createView, "create-view", getAgent());
        setConfigSpec(sourceConfig, workDirPath, workspaceDate);
    }
    
    /**
     * The workspace date, possibly null, goes into the set-config-spec command together with the
     * source config and path.
     */
    private void setConfigSpec(CCBaseSnapshotSourceConfig sourceConfig, Path workDirPath, Date workspaceDate) throws CommandException {
        CCBaseSnapshotCommandBuilder commandBuilder = CCBaseSnapshotCommandBuilder.getInstance();
        ClearCaseSetConfigSpecCommand setConfigSpec = commandBuilder.buildClearCaseSetConfigSpecCommand(sourceConfig, workDirPath, workspaceDate);
        getExecutor().execute(setConfigSpec, "set-config-spec", getAgent());
    }
}
