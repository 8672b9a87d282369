/*
 * Deletes the template-based Perforce client-spec for the job's source, wrapped in the same
 * optional login and logout as the other Perforce steps. A source that does not use a template
 * only gets a warning. The ticket file path returned by login feeds both the delete command and
 * the logout. Logout runs in a finally block after the delete.
 */
package com.torrotix.anthill3.step.vcs.perforce;

import com.torrotix.anthill3.command.vcs.perforce.PerforceCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.perforce.PerforceDeleteClientspecStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.perforce.PerforceDeleteClientspecCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLoginCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLogoutCommand;

import org.apache.log4j.Logger;

public class PerforceDeleteClientspecStep extends AbstractVcsStep {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 3196405018212989405L;

    private static final Logger log = Logger.getLogger(PerforceDeleteClientspecStep.class);

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    public PerforceDeleteClientspecStep(PerforceDeleteClientspecStepConfig stepConfig) {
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

        // Only template-based sources get a client-spec from the create step, so other sources
        // skip deletion with a warning rather than an error.
        if (!sourceConfig.getIsUsingTemplate()) {
            log.warn("Source is not using a template, skipping deletion of client-spec");
        }
        else {
            // login
            boolean isLoggingIn = sourceConfig.getIsLoggingIn();
            // Left null when no login happens, and the delete command then receives isLoggingIn as
            // false.
            String ticketFile = null;
            PerforceCommandBuilder commandBuilder = PerforceCommandBuilder.getInstance();

            if (isLoggingIn) {
                PerforceLoginCommand loginCommand = commandBuilder.buildPerforceLoginCommand(sourceConfig);
                // The login result is cast to String and kept as the ticket file path for both the
                // delete and the logout.
                ticketFile = (String) getExecutor().execute(loginCommand, "login", this.getAgent());
            }

            try {
                // delete client spec
                PerforceDeleteClientspecCommand command = commandBuilder.buildPerforceDeleteClientspecCommand(
                        getPerforceSourceConfig(jobTrace), getJob().getJobTrace(), isLoggingIn,
                        ticketFile);
                getExecutor().execute(command, "delete-clientspec", this.getAgent());
            }
            finally {
                // logout
                if (isLoggingIn) {
                    // Logout comes last so the delete command still runs under the ticket from
                    // login; it also runs when the delete fails.
                    PerforceLogoutCommand logoutCommand = commandBuilder.buildPerforceLogoutCommand(
                            sourceConfig, ticketFile);
                    getExecutor().execute(logoutCommand, "logout", this.getAgent());
                }
            }
        }
    }
}
