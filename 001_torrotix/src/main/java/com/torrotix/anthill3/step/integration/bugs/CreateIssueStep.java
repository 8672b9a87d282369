/*
 * Creates one issue on a bug server from the integration's project key, summary, description and
 * assignee. perform first checks that the required fields and the server settings are present,
 * then resolves the server URL, user name and password and builds a command through the subclass's
 * createCommand. It runs that command either in the server VM or on the step's agent. The command
 * is kept in the inherited command field, which abort0 uses to abort it, and every failure leaves
 * perform as a CommandException.
 */
package com.torrotix.anthill3.step.integration.bugs;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.bugdriver3.CreateIssueCommand;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Creates a new issue on the configured bug server.
 */
public abstract class CreateIssueStep extends BugServerIntegrationStep {
    private static final Logger log =
        Logger.getLogger(CreateIssueStep.class.getName());


    /**
     * Supplies the issue fields; perform resolves each one through ParameterResolver, but
     * validateReadyForExecution checks the unresolved values.
     */
    protected CreateIssueIntegration integration = null;


    public CreateIssueStep(CreateIssueIntegration integration) {
        this.integration = integration;
    }

    @Override
    public void perform() throws CommandException {
        try {
            // The same job is asked whether it was aborted both before the command is built and
            // again just before it runs.
            Job job = getJob();

            // Missing issue fields or server settings stop the step here with a CommandException,
            // before any credential is resolved or any command is created.
            validateReadyForExecution();

            BugServer bugServer = getBugServer();

            String serverUrl = ParameterResolver.resolve(bugServer.getServerUrl());
            String username = ParameterResolver.resolve(bugServer.getUsername());
            String password = ParameterResolver.resolve(bugServer.getPassword());
            // The script only fills in a password that is missing: a password that resolves to
            // "secret" is kept, while one that resolves to null or "" is replaced by the resolved
            // script.
            if (bugServer.getPasswordScript() != null) {
                if (password == null || password.length() == 0) {
                    password = ParameterResolver.resolve(bugServer.getPasswordScript());
                }
            }

            // If the job is already aborted, no command is built and perform returns without an
            // error.
            if (! job.isAborted()) {
                // Storing the command in the inherited field is what lets abort0 reach it and
                // abort it while it runs.
                command = createCommand();

                command.setServerUrl(new VString(serverUrl));
                command.setUserName(new VString(username));
                command.setPassword(new VString(password));
                // Credentials are set on the command before the cast check, so a command of the
                // wrong type fails only after it has been built and set up.
                if (!(command instanceof CreateIssueCommand)) {
                    log.error("The Command must implement the CreateIssueCommand interface");
                    throw new IllegalStateException("Invalid Command Heirarchy");
                }

                CreateIssueCommand createIssueCommand = (CreateIssueCommand)command;

                String projectKey = ParameterResolver.resolve(integration.getProjectKey());
                createIssueCommand.setIssueProject(projectKey);

                String summary = ParameterResolver.resolve(integration.getSummary());
                createIssueCommand.setSummary(summary);

                String description = ParameterResolver.resolve(integration.getIssueDescription());
                createIssueCommand.setDescription(description);

                String assignee = ParameterResolver.resolve(integration.getAssignee());
                createIssueCommand.setAssignedTo(assignee);

                if (!(command instanceof Command)) {
                    throw new IllegalStateException("Received a command that does not implement Command: " + command.getClass().getName());
                }

                Command cmd = (Command)command;

                // This check takes the same monitor as the synchronized abort0, so it cannot
                // interleave with an abort that is in progress.
                synchronized (this) {
                    if (job.isAborted()) {
                        return;
                    }
                }
                // Server-side commands run in the server VM, and all others run on the agent from
                // getAgent().
                if (bugServer.isRunServerSide()) {
                    // Server side VM execution
                    getExecutor().execute(cmd, "Create a New Issue");
                }
                else {
                    // Remote agent execution
                    getExecutor().execute(cmd, "Create a New Issue", getAgent());
                }
            }
        }
        catch (CommandException e) {
            // A CommandException, such as a validation failure, is passed on unchanged, so its
            // message is not wrapped a second time.
            throw e;
        }
        catch (Throwable t) {
            // Anything else, including the IllegalStateException thrown for a command of the wrong
            // type and any PersistenceException, becomes a CommandException that keeps the
            // original as its cause.
            throw new CommandException(t.getMessage(), t);
        }
    }

    /**
     * Collects which of Summary, Description and Project are blank, then
     * validates the server settings.
     */
    @Override
    protected void validateReadyForExecution()
    throws CommandException, PersistenceException {
        // Blankness is tested on the raw values, so a field that holds only a parameter reference
        // passes this check whatever it later resolves to.
        String summary = integration.getSummary();
        String issueDescription = integration.getIssueDescription();
        String projectKey = integration.getProjectKey();
        // A blank project key counts as missing only where the command files the issue under it.
        boolean projectKeyMissing = StringUtils.isBlank(projectKey) && isProjectKeyUsed();

        if (StringUtils.isBlank(summary)
                || StringUtils.isBlank(issueDescription)
                || projectKeyMissing) {
            StringBuilder errorMsg = new StringBuilder();

            // Every blank field is listed in a fixed order; for example, a blank summary and a
            // blank project give "Required fields are missing: Summary, Project".
            if (StringUtils.isBlank(summary)) {
                errorMsg.append("Summary");
            }
            if (StringUtils.isBlank(issueDescription)) {
                if (errorMsg.length() > 0) {
                    errorMsg.append(", ");
                }
                errorMsg.append("Description");
            }
            if (projectKeyMissing) {
                if (errorMsg.length() > 0) {
                    errorMsg.append(", ");
                }
                errorMsg.append("Project");
            }
            throw new CommandException("Required fields are missing: " + errorMsg.toString());
        }

        // The inherited server-settings check runs once the required fields are present.
        super.validateReadyForExecution();
    }

    /**
     * Whether the command files the issue under the project key. A step whose command takes its
     * project from another field returns false, so a blank project key is not reported.
     */
    protected boolean isProjectKeyUsed() {
        return true;
    }
}
