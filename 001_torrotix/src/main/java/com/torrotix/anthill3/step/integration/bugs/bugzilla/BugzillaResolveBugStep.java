/*
 * Resolves one existing Bugzilla bug. perform validates the server settings, resolves the bug key
 * and resolution from the integration with ParameterResolver, and reads the URL, user name and
 * password by the same rule validation used. It then executes a resolve command that also carries
 * the integration's additional form fields through the step's executor. The command is kept in a
 * field so the synchronized abort0 can cancel it. Failures other than CommandException are wrapped
 * in one.
 */
package com.torrotix.anthill3.step.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.integration.bugs.bugzilla.BugzillaResolveBugIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.bugzilla.BugzillaServer;
import com.torrotix.anthill3.domain.singleton.bugs.bugzilla.BugzillaServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.bugzilla.BugzillaResolveBugCommand;
import com.torrotix.command.CommandException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the Bugzilla command to resolve an existing Bug
 *
 */
public class BugzillaResolveBugStep extends IntegrationStep {

    private static final Logger log = Logger.getLogger(
            BugzillaResolveBugStep.class.getName());

    /**
     * Integration configuration holding the unresolved bug key, resolution and additional form
     * fields.
     */
    private BugzillaResolveBugIntegration publisher = null;
    /**
     * Assigned only when the job is not aborted; while it is null, abort0 does nothing.
     */
    private BugzillaResolveBugCommand resolveBugCommand = null;

    public BugzillaResolveBugStep(BugzillaResolveBugIntegration publisher) {
        this.publisher = publisher;
    }

    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();

            // validate that all the details are there
            validateReadyForExecution();

            // The resolved key identifies the bug on the command and also names the executor task
            // below.
            String bugKey = ParameterResolver.resolve(publisher.getBugKey());

            String resolution = ParameterResolver.resolve(publisher.getResolution());

            // pull the url, username, password out of the server settings for bugzilla.
            BugzillaServer bugzilla = BugzillaServerFactory.getInstance().restore();
            String serverUrl = ParameterResolver.resolve(bugzilla.getServerUrl());
            String username = ParameterResolver.resolve(bugzilla.getUserName());
            String password = bugzilla.getPassword();
            // The password script is resolved only when the stored password is null or empty.
            if (bugzilla.getPasswordScript() != null
                    && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(bugzilla.getPasswordScript());
            }

            // skip resolving the bug if the job is aborted
            if (!job.isAborted()) {
                resolveBugCommand = new BugzillaResolveBugCommand(ParameterResolver.getSecurePropertyValues());

                resolveBugCommand.setServerUrl(serverUrl);
                resolveBugCommand.setUsername(username);
                resolveBugCommand.setPassword(password);
                resolveBugCommand.setId(bugKey);
                resolveBugCommand.setResolution(resolution);

                List<String> additionalFormFields = publisher.getAdditionalFormFields();
                // The configured list is copied into an array of the same size; an empty list
                // gives an empty array.
                String[] additionalFormFieldArray = new String[additionalFormFields.size()];
                additionalFormFields.toArray(additionalFormFieldArray);
                resolveBugCommand.setAdditionalFormFields(additionalFormFieldArray);

                // The task name is built without a separator, e.g. key 42 gives "Resolve Bug42".
                getExecutor().execute(
                        resolveBugCommand,"Resolve Bug" + bugKey);

            }
        }
        catch (CommandException e) {
            // CommandExceptions are rethrown unchanged, and every other Throwable is wrapped with
            // its message and cause.
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }

    /**
     * Cancels any potential long running commands.
     */
    @Override
    protected synchronized void abort0() {
        try {
            // Any exception from the abort is logged rather than thrown, so aborting the step
            // cannot itself fail.
            if (resolveBugCommand != null) {
                resolveBugCommand.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }


    /**
     * Checks to make sure everything has been set.
     *
     * @throws CommandException
     * @throws PersistenceException
     */
    protected void validateReadyForExecution()
            throws CommandException, PersistenceException {
        BugzillaServer bugzilla = BugzillaServerFactory.getInstance().restore();
        // A null restore means the Bugzilla server settings were never configured.
        if (bugzilla == null) {
            throw new CommandException("Bugzilla Server Settings have not been configured");
        }

        String serverUrl = ParameterResolver.resolve(bugzilla.getServerUrl());
        String username = ParameterResolver.resolve(bugzilla.getUserName());
        String password = bugzilla.getPassword();
        if (bugzilla.getPasswordScript() != null
                && (password == null || password.length() == 0)) {
            password = ParameterResolver.resolve(bugzilla.getPasswordScript());
        }

        // Only null values are reported, and empty strings pass; missing items are joined with ",
        // " after the colon.
        if (serverUrl == null || username == null || password == null) {
            StringBuilder errorMsg = new StringBuilder();

            if (serverUrl == null) {
                errorMsg.append("Bugzilla Server URL");
            }
            if (username == null) {
                if (errorMsg.length() > 0) {
                    errorMsg.append(", ");
                }
                errorMsg.append("UserName");
            }
            if (password == null) {
                if (errorMsg.length() > 0) {
                    errorMsg.append(", ");
                }
                errorMsg.append("Password");
            }

            throw new CommandException("The following aspects of the Bugzilla Server Settings are not configured:" +
                errorMsg.toString());
        }
    }
}
