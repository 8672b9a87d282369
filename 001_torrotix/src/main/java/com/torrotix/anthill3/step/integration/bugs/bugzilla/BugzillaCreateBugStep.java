/*
 * Creates one bug in Bugzilla from the fields configured on the integration. perform validates the
 * server settings, then resolves the URL, user name and password by the same rule validation used.
 * It resolves every bug field with ParameterResolver and executes a create command through the
 * step's executor. The command is held in a field so the synchronized abort0 can cancel it, and
 * just before execution perform rechecks the abort flag inside a block synchronized on the step,
 * the same monitor abort0 holds. Failures other than CommandException are wrapped in one.
 */
package com.torrotix.anthill3.step.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.integration.bugs.bugzilla.BugzillaCreateBugIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.bugzilla.BugzillaServer;
import com.torrotix.anthill3.domain.singleton.bugs.bugzilla.BugzillaServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.bugzilla.BugzillaCreateBugCommand;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

/**
 * Runs the Bugzilla command to create a new Bug
 *
 */
public class BugzillaCreateBugStep extends IntegrationStep {

    private static final Logger log = Logger.getLogger(
            BugzillaCreateBugStep.class.getName());

    /**
     * Integration configuration holding the unresolved bug fields.
     */
    private BugzillaCreateBugIntegration publisher = null;
    /**
     * Assigned only when the job is not aborted; while it is null, abort0 does nothing.
     */
    private BugzillaCreateBugCommand createBugCommand = null;

    public BugzillaCreateBugStep(BugzillaCreateBugIntegration publisher) {
        this.publisher = publisher;
    }

    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();

            // validate that all the details are there
            validateReadyForExecution();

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

            // skip creating the bug if the job is aborted
            if (!job.isAborted()) {
                createBugCommand = new BugzillaCreateBugCommand(ParameterResolver.getSecurePropertyValues());
                createBugCommand.setServerUrl(serverUrl);
                createBugCommand.setUsername(username);
                createBugCommand.setPassword(password);

                // bug file loc
                String bugFileLoc = ParameterResolver.resolve(publisher.getBugFileLocation());
                createBugCommand.setBugFileLoc(bugFileLoc);
                // comment
                String comment = ParameterResolver.resolve(publisher.getComment());
                createBugCommand.setComment(comment);
                // component
                String component = ParameterResolver.resolve(publisher.getComponent());
                createBugCommand.setComponent(component);
                // priority
                String priority = ParameterResolver.resolve(publisher.getPriority());
                createBugCommand.setPriority(priority);
                // product
                String product = ParameterResolver.resolve(publisher.getProduct());
                createBugCommand.setProduct(product);
                // severity
                String severity = ParameterResolver.resolve(publisher.getSeverity());
                createBugCommand.setSeverity(severity);
                // short description
                String shortDescription = ParameterResolver.resolve(publisher.getShortDescription());
                createBugCommand.setShortDescription(shortDescription);
                // version
                String version = ParameterResolver.resolve(publisher.getVersion());
                createBugCommand.setVersion(version);
                // assigned to
                String asignee = ParameterResolver.resolve(publisher.getAssignedTo());
                createBugCommand.setAssignedTo(asignee);

                // Checking the flag under the step's monitor orders this check against abort0,
                // which holds the same monitor while it cancels the command.
                synchronized (this) {
                    if (job.isAborted()) {
                        // Returning here leaves no bug created and ends the step without an
                        // exception.
                        return;
                    }
                }
                // The executor's result is not used; success is the absence of an exception.
                getExecutor().execute(
                        createBugCommand,"Create a new bug in Bugzilla");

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
            if (createBugCommand != null) {
                createBugCommand.abort();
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
