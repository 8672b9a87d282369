package com.torrotix.anthill3.step.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.rally.RallyUpdateIssueStatusIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServer;
import com.torrotix.anthill3.domain.singleton.bugs.rally.RallyServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.bugdriver3.rally.RallyUpdateIssueDetailsCommand;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

/**
 * This is an Anthill Step that updates an Rally Issue on a Rally Server using
 * the RallyUpdateIssueDetailsCommand object.
 */
public class RallyUpdateIssueStatusStep extends IntegrationStep {
    private static final Logger log = Logger.getLogger(RallyUpdateIssueStatusStep.class.getName());
    private static final long serialVersionUID = 359178429614429712L;
    
    //**************************************************************************
    // Instance Data
    //**************************************************************************
    
    private RallyUpdateIssueStatusIntegration publisher = null;
    /**
     * Kept in a field so abort0 can reach the running command; it stays null until the job gets as
     * far as building it.
     */
    private RallyUpdateIssueDetailsCommand updateIssueCommand = null;
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    
    public RallyUpdateIssueStatusStep(RallyUpdateIssueStatusIntegration publisher) {
        this.publisher = publisher;
    }
    
    //**************************************************************************
    // Public Methods
    //**************************************************************************
    
    @Override
    public void perform() throws CommandException {
        try {
            // When the job is already aborted, the step returns normally without building or
            // running a command.
            Job job = getJob();
            // Runs first so that missing settings fail with a CommandException instead of a
            // NullPointerException on rally below.
            validateReadyForExecution();
            
            // Resolve the key and the new state of the issue
            String issueKey = ParameterResolver.resolve(publisher.getIssueKey());
            // The key and status are resolved but not trimmed, and are used verbatim in the
            // execute description as well.
            String newStatus = ParameterResolver.resolve(publisher.getNewStatus());
            
            // Retrieve the server settings from the Rally Server Settings
            RallyServer rally = RallyServerFactory.getInstance().restore();
            String baseUrl = ParameterResolver.resolve(rally.getBaseUrl());
            String username = ParameterResolver.resolve(rally.getUserName());
            // A stored non-empty password wins, and the password script is resolved only when the
            // stored one is null or empty.
            String password = rally.getPassword();
            if (rally.getPasswordScript() != null && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(rally.getPasswordScript());
            }
            
            // If the job is aborted, don't interact with the server
            if (!job.isAborted()) {
                // Instantiate a new RallyUpdateIssueDetailsCommand object						
                updateIssueCommand = new RallyUpdateIssueDetailsCommand(
                        ParameterResolver.getSecurePropertyValues());
                
                // Set the server settings on the RallyUpdateIssueDetailsCommand
                updateIssueCommand.setBaseUrl(baseUrl);
                updateIssueCommand.setUsername(username);
                updateIssueCommand.setPassword(password);
                
                // Set the key of the issue being updated
                updateIssueCommand.setDefectKey(issueKey);
                
                // Set the new state of the Rally Issue
                updateIssueCommand.setNewStatus(newStatus);
                
                // Update an Issue on Rally
                getExecutor().execute(updateIssueCommand, "Update Issue " + issueKey + " with status " + newStatus);
            }
        }
        catch (CommandException e) {
            // Rethrown unchanged so it is not wrapped a second time.
            throw e;
        }
        catch (Throwable t) {
            // Any other failure is wrapped so callers only see CommandException, carrying the
            // cause's message, which may be null.
            throw new CommandException(t.getMessage(), t);
        }
    }
    
    
    /**
     * Synchronized and tolerant of a null command. Abort failures are only logged.
     */
    @Override
    protected synchronized void abort0() {
        try {
            if (updateIssueCommand != null) {
                updateIssueCommand.abort();
            }
        }
        catch (Exception e) {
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
        RallyServer rally = RallyServerFactory.getInstance().restore();
        
        // Ensure that the Rally Server Settings exist
        if (rally == null) {
            throw new CommandException("Rally Server Settings have not been configured");
        }
        
        // Get all the essential data from the Rally Server Settings
        String baseUrl = ParameterResolver.resolve(rally.getBaseUrl());
        String username = ParameterResolver.resolve(rally.getUserName());

        String password = rally.getPassword();
        // The stored password is used unless it is null or empty and a password script exists. An
        // empty password with no script passes the null check below.
        if (rally.getPasswordScript() != null && (password == null || password.length() == 0)) {
            password = ParameterResolver.resolve(rally.getPasswordScript());
        }
        
        // Ensure that each aspect of the Rally Server Settings has a value
        if (baseUrl == null || username == null || password == null) {
            // Lists only the missing settings, comma-separated, e.g. "...not configured:UserName,
            // Password".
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
            
            // If certain aspects (baseUrl, username, or password) of the 
            // Rally Server Settings have not been configured, throw a CommandException
            throw new CommandException("The following aspects of the Rally Server Settings are not configured:" + errorMsg.toString());
        }
    }
}
