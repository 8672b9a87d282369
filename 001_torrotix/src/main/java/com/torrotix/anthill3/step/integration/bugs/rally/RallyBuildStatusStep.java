/*
 * Reports one build result to Rally for a configured build definition. perform validates the Rally
 * server settings, resolves the URL and credentials, and resolves the publisher's build definition
 * id, duration, message and label. Unless the job was aborted, it sends them with the success flag
 * in a RallyBuildStatusCommand through the executor. The command is kept in a field so abort0 can
 * abort it. An aborted job only logs a note and does not fail the step.
 */
package com.torrotix.anthill3.step.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.rally.RallyBuildStatusIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServer;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.rally.RallyBuildStatusCommand;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

public class RallyBuildStatusStep extends IntegrationStep {

    private static final Logger log = Logger.getLogger(RallyBuildStatusStep.class.getName());

    private static final long serialVersionUID = 359178429614429712L;

    private RallyBuildStatusIntegration publisher = null;
    /**
     * Stays null until the command is built, so an abort before that point does nothing.
     */
    private RallyBuildStatusCommand buildStatusCommand = null;

    public RallyBuildStatusStep(RallyBuildStatusIntegration publisher) {
        super();
        this.publisher = publisher;
    }

    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();

            validateReadyForExecution();
            
            // Obtain the Rally server URL and credentials
            
            RallyServer rally = RallyServerFactory.getInstance().restore();
            
            String baseUrl = ParameterResolver.resolve(rally.getBaseUrl());
            String username = ParameterResolver.resolve(rally.getUserName());
            String password = rally.getPassword();
            // The stored password wins; the password script is used only when the stored password
            // is null or empty.
            if (rally.getPasswordScript() != null && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(rally.getPasswordScript());
            }
            
            String buildDefinitionId = ParameterResolver.resolve(publisher.getBuildDefinitionId());

            // Stays 0 when the configured duration cannot be parsed.
            long duration = 0;

            try {
                // The duration must resolve to a whole number. A value such as "12.5" or "abc"
                // logs a warning and sends 0 instead of failing the step.
                duration = Long.parseLong(ParameterResolver.resolve(publisher.getDuration()));
            }
            catch (NumberFormatException nfe) {
                // The duration is resolved a second time here only to show the bad value in the
                // warning.
                log.warn("Invalid Duration for Rally Build Status Step: " + ParameterResolver.resolve(publisher.getDuration()));
            }

            String message = ParameterResolver.resolve(publisher.getMessage());
            String label = ParameterResolver.resolve(publisher.getLabel());

            if (!job.isAborted()) {

                buildStatusCommand = new RallyBuildStatusCommand(ParameterResolver.getSecurePropertyValues());
                buildStatusCommand.setBaseUrl(baseUrl);
                buildStatusCommand.setUsername(username);
                buildStatusCommand.setPassword(password);

                buildStatusCommand.setBuildDefinitionId(buildDefinitionId);
                buildStatusCommand.setDuration(duration);
                // The same success flag also chooses the "Success" or "Failed" text in the
                // executor label below.
                buildStatusCommand.setSuccess(publisher.isSuccess());
                buildStatusCommand.setMessage(message);
                buildStatusCommand.setLabel(label);

                getExecutor().execute(buildStatusCommand,
                        "Add Build Status: " + ((publisher.isSuccess()) ? "Success" : "Failed"));
            }
            else {
                // Resolution above has already run by this point; only the Rally call is skipped.
                log.info("Job was aborted!");
            }
        }
        catch (CommandException e) {
            // Rethrown unchanged so it is not wrapped a second time by the catch-all below.
            throw e;
        }
        catch (Throwable t) {
            // catch all so we can include additional information in a message
            throw new CommandException(t.getMessage(), t);
        }
    }

    @Override
    protected synchronized void abort0() {
        // Failures are logged and not thrown, so aborting the step cannot itself fail.
        try {
            if (buildStatusCommand != null) {
                buildStatusCommand.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }
    
    /**
     * Validates that the step or builder is properly configured to run. Throws an exception if the configuration is invalid.
     * @throws CommandException Configuration is invalid
     * @throws PersistenceException The Rally server settings could not be restored
     */
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        // verify that the Rally server settings have something other than null for every option
        RallyServer rally = RallyServerFactory.getInstance().restore();
        // Only the server settings are checked here; this step has no issue id pattern to
        // validate.
        if (rally == null) {
            throw new CommandException("Rally Server Settings have not been configured");
        }
        else {
            String baseUrl = ParameterResolver.resolve(rally.getBaseUrl());
            String username = ParameterResolver.resolve(rally.getUserName());
            String password = rally.getPassword();
            if (rally.getPasswordScript() != null && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(rally.getPasswordScript());
            }
            // Only null values fail; empty strings pass. Missing settings are listed in a fixed
            // order, for example ":Rally Base URL, UserName, Password" when all three are null.
            if (baseUrl == null || username == null || password == null) {
                StringBuilder errorMsg = new StringBuilder();
                if (baseUrl == null) {
                    errorMsg.append("Rally Base URL");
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
                throw new CommandException("The following aspects of the Rally Server Settings are not configured:" + errorMsg.toString());
            }
        }
    }
}
