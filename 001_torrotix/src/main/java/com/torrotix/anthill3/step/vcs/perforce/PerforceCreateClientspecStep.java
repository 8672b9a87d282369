/*
 * Creates a Perforce client-spec from a template and stores the resulting workspace path as the
 * working directory that later steps read through WorkDirPath. When the source does not use a
 * template, nothing happens beyond a warning. When the source logs in, a login command runs first
 * and returns a ticket file path. That path is passed to both the create command and the logout
 * command. Logout sits in a finally block, so it follows the create attempt whether or not it
 * succeeds.
 */
package com.torrotix.anthill3.step.vcs.perforce;

import com.torrotix.anthill3.command.vcs.perforce.PerforceCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.perforce.PerforceCreateClientspecStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.perforce.PerforceCreateClientspecCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLoginCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLogoutCommand;

import org.apache.log4j.Logger;

public class PerforceCreateClientspecStep
extends AbstractVcsStep {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 3196405018212989405L;

    private static final Logger log = Logger.getLogger(PerforceCreateClientspecStep.class.getName());

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    public PerforceCreateClientspecStep(PerforceCreateClientspecStepConfig stepConfig) {
        // pass
    }

    public PerforceSourceConfig getPerforceSourceConfig(JobTrace jobTrace) {
        return (PerforceSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform()
    throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        PerforceSourceConfig sourceConfig = getPerforceSourceConfig(jobTrace);

        // Without a template there is no spec to create, so the step only warns and returns
        // normally instead of failing the job.
        if (!sourceConfig.getIsUsingTemplate()) {
            log.warn("Source is not using a template, skipping creation of client-spec");
        }
        else {
            // login
            boolean isLoggingIn = sourceConfig.getIsLoggingIn();
            // Stays null when no login is configured; the builder also receives the isLoggingIn
            // flag, so it knows whether to use it.
            String ticketFile = null;
            PerforceCommandBuilder commandBuilder = PerforceCommandBuilder.getInstance();

            if (isLoggingIn) {
                PerforceLoginCommand loginCommand = commandBuilder.buildPerforceLoginCommand(sourceConfig);
                // The executor's result for the login command is taken as the ticket file path
                // string.
                ticketFile = (String) getExecutor().execute(loginCommand, "login", this.getAgent());
            }

            try {
                PerforceCreateClientspecCommand command = commandBuilder.buildPerforceCreateClientspecCommand(
                        sourceConfig, getJob().getJobTrace(), isLoggingIn, ticketFile);
                // The executed command is cast back and reassigned because the workspace path is
                // read from the returned object.
                command = (PerforceCreateClientspecCommand) getExecutor().execute(command,
                        "create-clientspec", this.getAgent());

                VString pathString = command.getWorkspacePath();
                // The raw workspace path string becomes the Path that the Cleanup, GetChangeLog,
                // GetUsers and Label steps require before they run.
                Path path = PathBuilder.buildPath(pathString.getRawStr());
                WorkDirPath.setPath(path);
            }
            finally {
                // logout
                if (isLoggingIn) {
                    // Logout reuses the ticket file path that login returned, and runs once
                    // client-spec creation has finished, whether or not it succeeded.
                    PerforceLogoutCommand logoutCommand = commandBuilder.buildPerforceLogoutCommand(
                            sourceConfig, ticketFile);
                    getExecutor().execute(logoutCommand, "logout", this.getAgent());
                }
            }
        }
    }

}
