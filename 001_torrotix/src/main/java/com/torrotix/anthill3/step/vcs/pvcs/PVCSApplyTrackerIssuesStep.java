/*
 * Queries the configured tracker server for issues and the file revisions tied to them, then
 * applies those revisions to the working directory of every PVCS module in the build profile.
 * perform calls validate first, then builds one tracker query from the stored server's name, user
 * and password plus the step's project and query names. The IssueFileAssociationMap the query
 * returns is shared by one populate command per module. The directory comes from
 * WorkDirPath.getPath, so it relies on a path stored earlier through WorkDirPath.setPath, as the
 * cleanup and populate steps do.
 */
package com.torrotix.anthill3.step.vcs.pvcs;

import com.torrotix.anthill3.command.vcs.pvcs.PVCSCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.singleton.bugs.tracker.TrackerServer;
import com.torrotix.anthill3.domain.singleton.bugs.tracker.TrackerServerFactory;
import com.torrotix.anthill3.domain.source.pvcs.PVCSApplyTrackerIssuesStepConfig;
import com.torrotix.anthill3.domain.source.pvcs.PVCSSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.bugdriver3.IssueFileAssociationMap;
import com.torrotix.bugdriver3.tracker.TrackerQueryForRevisionsCommand;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.pvcs.PVCSPopulateWorkspaceWithRevisionsCommand;

public class PVCSApplyTrackerIssuesStep extends AbstractVcsStep {

    /**
     * Supplies the project and query names; either may be null, and a null name is passed to the
     * query unresolved.
     */
    private PVCSApplyTrackerIssuesStepConfig stepConfig;
    
    public PVCSApplyTrackerIssuesStep(PVCSApplyTrackerIssuesStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    /**
     * Casts the build profile's source config, so a profile whose source config is not a
     * PVCSSourceConfig fails here with a ClassCastException.
     */
    public PVCSSourceConfig getPVCSSourceConfig(JobTrace jobTrace) {
        return (PVCSSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        try {
            validate();
            
            TrackerQueryForRevisionsCommand queryCmd = new TrackerQueryForRevisionsCommand(
                    ParameterResolver.getSecurePropertyValues());
            
            // validate has already checked that restore returns a tracker, so it is used here
            // without a null check.
            TrackerServer tracker = TrackerServerFactory.getInstance().restore();
            String projName = stepConfig.getProjectName();
            // ParameterResolver.resolve is only called on a non-null name, so a missing project
            // name reaches the query as null.
            if (projName != null) {
                projName = ParameterResolver.resolve(projName);
            }
            queryCmd.setProjectName(projName);
            queryCmd.setServerName(tracker.getServerName());
            queryCmd.setUsername(tracker.getUsername());
            String password = tracker.getPassword();
            // The password script is used only when the stored password is null or empty; for
            // example a stored password of "" with a script set takes the script's resolved value,
            // while any non-empty stored password wins even if a script exists.
            if (tracker.getPasswordScript() != null && 
                    (password == null || password.length() == 0)) {
                
                password = ParameterResolver.resolve(tracker.getPasswordScript());
            }
            queryCmd.setPassword(password);
            String queryName = stepConfig.getQueryName();
            if (queryName != null) {
                queryName = ParameterResolver.resolve(queryName);
            }
            queryCmd.setQueryName(queryName);

            // The executor runs the query on the agent and its result is cast to the association
            // map consumed by the loop below.
            IssueFileAssociationMap map = (IssueFileAssociationMap) getExecutor().execute(
                    queryCmd, "Query for Issues To Apply to Baseline", getAgent());

            JobTrace jobTrace = getJob().getJobTrace();
            PVCSSourceConfig sourceConfig = getPVCSSourceConfig(jobTrace);
            Path workDirPath = WorkDirPath.getPath();
            
            PVCSModule[] moduleArray = sourceConfig.getModuleArray();
            // Every module gets the same map; with an empty module array the query still runs but
            // nothing is applied.
            for (int i = 0; i < moduleArray.length; i++) {
                PVCSPopulateWorkspaceWithRevisionsCommand cmd = 
                    PVCSCommandBuilder.getInstance().buildPVCSPopulateWorkspaceWithRevisionsCommand(
                            sourceConfig, moduleArray[i], jobTrace, workDirPath, map);
                getExecutor().execute(cmd, "Apply Issues to Baseline", getAgent());
            }
        }
        catch (CommandException ce) {
            // Rethrown as is so a CommandException is not wrapped a second time by the Throwable
            // handler below.
            throw ce;
            
        }
        catch (Throwable e) {
            // Any other failure, such as a ClassCastException from the casts above, is turned into
            // a CommandException keeping its message and cause.
            throw new CommandException(e.getMessage(), e);
        }
    }
    
    /**
     * @throws CommandException 
     */
    public void validate() throws CommandException {
        // Fails with a CommandException when no tracker server is stored; other failures while
        // restoring are wrapped the same way as in perform.
        try {
            TrackerServer tracker = TrackerServerFactory.getInstance().restore();
            
            if (tracker == null) {
                throw new CommandException("The Tracker Server has not been configured");
            }
        }
        catch (CommandException ce) {
            throw ce;
            
        }
        catch (Throwable e) {
            throw new CommandException(e.getMessage(), e);
        }
    }
}
