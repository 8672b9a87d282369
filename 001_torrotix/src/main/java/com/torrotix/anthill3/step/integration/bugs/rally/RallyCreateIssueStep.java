/*
 * Files a new defect in Rally as one build step, driven by a configured integration whose fields
 * may contain parameter expressions. perform first runs validateReadyForExecution, then restores
 * the server settings again, resolves them and the integration's fields, and fills a
 * RallyCreateIssueCommand that it hands to the step's executor. The command is kept in a field so
 * that abort0, which may be called from another thread, can abort it. perform checks for an
 * aborted job before building the command and again just before running it.
 */
package com.torrotix.anthill3.step.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.rally.RallyCreateIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServer;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.rally.RallyCreateIssueCommand;
import com.torrotix.command.CommandException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is an Anthill Step that creates an Rally Issue on a Rally Server using
 * the RallyCreateIssueCommand class.
 */
public class RallyCreateIssueStep extends IntegrationStep {
    /**
     * Only used by abort0 to record a failure to abort the command.
     */
    private static final Logger log = Logger.getLogger(RallyCreateIssueStep.class.getName());
    private static final long serialVersionUID = 359178429614429712L;

    //**************************************************************************
    // Instance Data
    //**************************************************************************
    
    private RallyCreateIssueIntegration publisher = null;
    /**
     * Stays null until perform gets past its first abort check, so abort0 has nothing to cancel
     * before that point.
     */
    private RallyCreateIssueCommand createIssueCommand = null;
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    
    public RallyCreateIssueStep(RallyCreateIssueIntegration publisher) {
        // Holds the integration whose project, summary, priority and other fields are resolved on
        // each perform call.
        this.publisher = publisher;
    }
    
    //**************************************************************************
    // Public Methods
    //**************************************************************************
    
    @Override
    public void perform() throws CommandException {
        // Every failure leaves this method as a CommandException.
        try {
            Job job = getJob();
            // Runs before the settings are read below, so the restore on the next lines has
            // already been shown to return a non-null settings object.
            validateReadyForExecution();
            
            // Retrieve the server settings from the Rally Server Settings
            RallyServer rally = RallyServerFactory.getInstance().restore();
            String baseUrl = ParameterResolver.resolve(rally.getBaseUrl());
            String username = ParameterResolver.resolve(rally.getUserName());
            String password = rally.getPassword();
            // The password script is resolved only when no password is stored. For example, a
            // stored password of "" with a script set uses the script's result, while a stored
            // non-empty password ignores the script.
            if (rally.getPasswordScript() != null && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(rally.getPasswordScript());
            }
            
            // If the job is aborted, don't interact with the server
            if (!job.isAborted()) {
                // Instantiate a new RallyCreateIssueCommand object
                createIssueCommand = new RallyCreateIssueCommand(
                        ParameterResolver.getSecurePropertyValues());
                
                // Set the server settings on the RallyCreateIssueCommand
                createIssueCommand.setBaseUrl(baseUrl);
                createIssueCommand.setUsername(username);
                createIssueCommand.setPassword(password);
                
                // trimToNull turns a blank resolved value into null and trims the rest, so "  "
                // becomes null and " P1 " becomes "P1". The command then receives null rather than
                // whitespace for unset fields.
                String projectKey = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getProjectKey()));
                String summary = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getSummary()));
                String description = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getIssueDescription()));
                String foundInBuild = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getFoundInBuild()));
                String environment = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getEnvironment()));
                String priorityId = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getPriorityId()));		
                String requirementKey = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getRequirementKey()));
                String severityId = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getSeverityId()));
                String state = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getDefectState()));
                String submittedBy = StringUtils.trimToNull(ParameterResolver.resolve(publisher.getSubmittedBy()));
                
                createIssueCommand.setProjectKey(projectKey);
                createIssueCommand.setName(summary);
                createIssueCommand.setDescription(description);
                createIssueCommand.setSubmittedBy(submittedBy);
                createIssueCommand.setFoundInBuild(foundInBuild);
                createIssueCommand.setEnvironment(environment);
                createIssueCommand.setPriorityId(priorityId);
                createIssueCommand.setRequirementKey(requirementKey);
                createIssueCommand.setSeverityId(severityId);
                createIssueCommand.setState(state);
                
                // Set the new status of the issue
                createIssueCommand.setState(state);
                
                // abort0 is synchronized on this same object, so this check cannot run while an
                // abort is in progress. An abort that arrives while the command was being built
                // stops the step here, before the server is contacted.
                synchronized (this) {
                    if (job.isAborted()) {
                        return;
                    }
                }
                // Create an Issue on Rally
                getExecutor().execute(createIssueCommand, "Create a new issue in Rally");
            }
        }
        catch (CommandException e) {
            // CommandException is rethrown unchanged, so it is not wrapped twice by the clause
            // below.
            throw e;
        }
        catch (Throwable t) {
            // Any other Throwable, including runtime exceptions and errors, is wrapped with its
            // own message as the cause.
            throw new CommandException(t.getMessage(), t);
        }
    }
    
    
    /**
     * Synchronized with the check in perform. Aborting before the command exists does nothing.
     */
    @Override
    protected synchronized void abort0() {
        try {
            if (createIssueCommand != null) {
                createIssueCommand.abort();
            }
        }
        catch (Exception e) {
            // Abort failures are logged and swallowed, so aborting never throws to its caller.
            log.error("Failure during abort", e);
        }
    }
    
    
    /**
     * Ensures that there exists global Rally Server Settings with
     * a base URL, user name and password.
     * 
     * @throws CommandException
     * @throws PersistenceException
     */
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        // Loads the stored global Rally settings, the same way perform does.
        RallyServer rally = RallyServerFactory.getInstance().restore();
        
        // Check if the Rally Server Settings exist
        if (rally == null) {
            // A null result means no settings were ever saved. Failing here keeps perform from
            // dereferencing null.
            throw new CommandException("Rally Server Settings have not been configured");
        }
        
        // Get all the essential data from the Rally Server Settings
        String baseUrl = ParameterResolver.resolve(rally.getBaseUrl());
        // Only a null resolved value counts as missing in the check below. An empty string passes.
        String username = ParameterResolver.resolve(rally.getUserName());

        // Uses the same stored-password-then-script rule as perform, so both agree on whether a
        // password exists.
        String password = rally.getPassword();
        if (rally.getPasswordScript() != null && (password == null || password.length() == 0)) {
            password = ParameterResolver.resolve(rally.getPasswordScript());
        }
        
        // Ensure that each aspect of the Rally Server Settings has a value
        if (baseUrl == null || username == null || password == null) {
            StringBuilder errorMsg = new StringBuilder();
            
            if (baseUrl == null) {
                errorMsg.append("Rally Base URL");
            }
            
            if (username == null) {
                // Adds the separator only after an earlier entry. With base URL and password both
                // null, the message ends with "configured:Rally Base URL, Password".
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
            
            // If certain aspects (baseUrl, username, or password) of the 
            // Rally Server Settings have not been configured, throw a CommandException
            throw new CommandException("The following aspects of the Rally Server Settings are not configured:" + errorMsg.toString());
        }
    }
}
