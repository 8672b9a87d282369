/*
 * Adapts the inherited create-issue step to Jira. Before execution it restores the Jira server
 * settings and checks that the base URL, user name and password can be worked out. If any are
 * missing, it throws one CommandException that names each missing part. createCommand then builds
 * a create-issue command with the secure property values and the server's version.
 */
package com.torrotix.anthill3.step.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.jira.JiraCreateIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.jira.JiraServer;
import com.torrotix.anthill3.domain.singleton.bugs.jira.JiraServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.CreateIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.jira.JiraCreateIssueCommand;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

/**
 * Step which creates issues on a Jira Bug Server
 */
public class JiraCreateIssueStep extends CreateIssueStep {
    private static final Logger log = Logger.getLogger(JiraCreateIssueStep.class.getName());

    private static final long serialVersionUID = 359178429614429713L;

    public JiraCreateIssueStep(JiraCreateIssueIntegration publisher) {
        super(publisher);
    }
    
    /**
     * Only null counts as missing here. The URL and user name are resolved through
     * ParameterResolver. The password is taken as stored, unless it is null or empty and a
     * password script exists; in that case the resolved script is used instead. Example: a
     * password of "" with a script set gives the script's result.
     */
    @Override
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        JiraServer jira = JiraServerFactory.getInstance().restore();
        if (jira == null) {
            throw new CommandException("Jira Server Settings have not been configured");
        }
        String baseUrl = ParameterResolver.resolve(jira.getServerUrl());
        String username = ParameterResolver.resolve(jira.getUsername());
        String password = jira.getPassword();
        if ( (jira.getPasswordScript() != null) && ((password == null) || (password.length() == 0)) ) {
            password = ParameterResolver.resolve(jira.getPasswordScript());
        }
        
        // Missing parts are joined with ", " in a fixed order. With no URL and no password, the
        // message ends with "Jira Base URL, Password".
        if (baseUrl == null || username == null || password == null) {
            StringBuilder errorMsg = new StringBuilder();
            if (baseUrl == null) {
                errorMsg.append("Jira Base URL"); 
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
            throw new CommandException("The following aspects of the Jira Server Settings are not configured:" + errorMsg.toString());
        }
    }
    
    /**
     * getBugServer's checked PersistenceException is rethrown as the unchecked
     * PersistenceRuntimeException, since this override declares no checked exceptions.
     */
    @Override
    protected BugServerCommand createCommand() {
        JiraServer jira;
        try {
            jira = (JiraServer) getBugServer();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException();
        }
        JiraCreateIssueCommand result = 
            new JiraCreateIssueCommand(
                    ParameterResolver.getSecurePropertyValues());
        // Copies the stored Jira server version onto the command.
        result.setVersion(jira.getServerVersion());
        
        return result;
    }

    @Override
    protected BugServer getBugServer() throws PersistenceException {
        JiraServer jira = JiraServerFactory.getInstance().restore();
        return jira;
    }
}
