/*
 * Changes the state of one tracker issue: the issue id and target status come from the
 * integration, and the credentials, server name and project come from the stored tracker server
 * settings, each passed through ParameterResolver. A single TrackerUpdateIssueCommand carrying
 * these values is run through the step's executor on its agent, and is skipped entirely if the job
 * is already aborted. The command is kept in a field so abort0 can abort it, and any failure other
 * than CommandException is wrapped in one.
 */
package com.torrotix.anthill3.step.integration.tracker;

import com.torrotix.anthill3.domain.integration.tracker.TrackerResolveIssueIntegration;
import com.torrotix.anthill3.domain.singleton.bugs.tracker.TrackerServer;
import com.torrotix.anthill3.domain.singleton.bugs.tracker.TrackerServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.tracker.TrackerUpdateIssueCommand;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

/**
 * A step that updates the state of a Tracker issue.
 */
public class TrackerResolveIssueStep extends IntegrationStep {
    private static final Logger log = Logger.getLogger(
        TrackerResolveIssueStep.class.getName());

    private TrackerResolveIssueIntegration integration = null;
    /**
     * Stays null until perform builds the command, so an abort before that point does nothing.
     */
    private TrackerUpdateIssueCommand resolveIssueCommand = null;

    public TrackerResolveIssueStep(TrackerResolveIssueIntegration integration) {
        this.integration = integration;
    }

    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();

            TrackerServer tracker = TrackerServerFactory.getInstance().restore();
            String username = ParameterResolver.resolve(tracker.getUsername());
            String password = tracker.getPassword();
            // The password script is used only when a script is set and the stored password is
            // null or empty.
            if (tracker.getPasswordScript() != null
                && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(tracker.getPasswordScript());
            }
            String serverName = ParameterResolver.resolve(tracker.getServerName());
            String projectName = ParameterResolver.resolve(integration.getProjectName());

            // Do the work!
            if (!job.isAborted()) {
                String issuetId = ParameterResolver.resolve(integration.getIssueId());
                String state = ParameterResolver.resolve(integration.getStatus());

                resolveIssueCommand = new TrackerUpdateIssueCommand(
                    ParameterResolver.getSecurePropertyValues());
                resolveIssueCommand.setUsername(username);
                resolveIssueCommand.setPassword(password);
                resolveIssueCommand.setServerName(serverName);
                resolveIssueCommand.setProjectName(projectName);
                resolveIssueCommand.setId(issuetId);
                // The resolved status is passed to the command as the issue's new state with no
                // check in this step.
                resolveIssueCommand.setState(state);

                getExecutor().execute(resolveIssueCommand, "Resolve Issue: " 
                        + issuetId, getAgent());
            }
        }
        // Handle bad stuff: re-throw it as a CommandException
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }

    @Override
    protected synchronized void abort0() {
        try {
            if (resolveIssueCommand != null) {
                resolveIssueCommand.abort();
            }
        }
        catch (Exception e) {
            // Exceptions raised while aborting are logged instead of propagated to the caller of
            // abort0.
            log.error("Failure during abort", e);
        }
    }
}
