/*
 * Queries Perforce for the client's details and publishes them for the steps that run after it.
 * The workspace path becomes the working directory, and the depot paths and timezone difference go
 * into the session under "depot-paths" and "timezone-difference". The Cleanup, GetChangeLog,
 * GetUsers and Label steps throw a CommandException when a value they need from here is missing.
 * Login, when configured, runs before the query and its ticket file path is passed on, and logout
 * runs in a finally block.
 */
package com.torrotix.anthill3.step.vcs.perforce;

import com.torrotix.anthill3.command.vcs.perforce.PerforceCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.perforce.PerforceGetClientInfoStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.perforce.PerforceGetClientInfoCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLoginCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLogoutCommand;

public class PerforceGetClientInfoStep
extends AbstractVcsStep {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 3196405018212989405L;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    public PerforceGetClientInfoStep(PerforceGetClientInfoStepConfig stepConfig){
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

        // login
        boolean isLoggingIn = sourceConfig.getIsLoggingIn();
        // Null unless login runs; the query command is told through isLoggingIn whether to use it.
        String  ticketFile = null;
        PerforceCommandBuilder commandBuilder = PerforceCommandBuilder.getInstance();

        if (isLoggingIn) {
            PerforceLoginCommand loginCommand = commandBuilder.buildPerforceLoginCommand(sourceConfig);
            ticketFile = (String) getExecutor().execute(loginCommand, "login", this.getAgent());
        }

        try {
            PerforceGetClientInfoCommand command = commandBuilder.buildPerforceGetClientInfoCommand(
                    getPerforceSourceConfig(jobTrace),
                    getJob().getJobTrace(),
                    isLoggingIn, ticketFile);
            // The executed command is cast back and reassigned because the path, depot paths and
            // timezone difference are read from the returned object.
            command = (PerforceGetClientInfoCommand) getExecutor().execute(command,
                    "get-client-info", this.getAgent());

            VString pathString = command.getWorkspacePath();
            // The raw workspace path string becomes the Path that later steps fetch with
            // WorkDirPath.getPath().
            Path path = PathBuilder.buildPath(pathString.getRawStr());
            WorkDirPath.setPath(path);

            // Add depot paths and timezone difference to session
            Session session = getExecutor().getSession();
            // The Label step reads this key and casts the value to String[].
            session.addKeyValue("depot-paths", command.getDepotPathArray());
            // Boxed as a Double because GetChangeLog and GetUsers cast the session value back to
            // Double; any other number type would make that cast fail.
            session.addKeyValue("timezone-difference", new Double(command.getTimezoneDifference()));
        }
        finally {
            // logout
            if (isLoggingIn) {
                PerforceLogoutCommand logoutCommand = commandBuilder.buildPerforceLogoutCommand(
                        sourceConfig, ticketFile);
                getExecutor().execute(logoutCommand, "logout", this.getAgent());
            }
        }
    }
}
