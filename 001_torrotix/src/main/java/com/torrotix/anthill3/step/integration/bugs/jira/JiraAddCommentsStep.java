/*
 * Supplies the Jira pieces an inherited add-comments step needs: the bug server, restored from the
 * Jira server factory, and a Jira add-issue-comment command. The command is built with the secure
 * property values and stamped with that server's version. createCommand gets the server through
 * getBugServer, so both methods work from the same restored settings.
 */
package com.torrotix.anthill3.step.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.jira.JiraAddCommentsIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.jira.JiraServer;
import com.torrotix.anthill3.domain.singleton.bugs.jira.JiraServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.AddCommentsStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.jira.JiraAddIssueCommentCommand;

import org.apache.log4j.Logger;

/**
 *  Integration to Add comments to a Bug within Jira
 */
public class JiraAddCommentsStep extends AddCommentsStep {
    private static final Logger log = Logger.getLogger(JiraAddCommentsStep.class.getName());

    private static final long serialVersionUID = 359178429614429712L;

    public JiraAddCommentsStep(JiraAddCommentsIntegration integration) {
        super(integration);
    }

    /**
     * getBugServer declares a checked PersistenceException that this override cannot throw, so the
     * exception is rethrown wrapped in the unchecked PersistenceRuntimeException, with the
     * original as its cause.
     */
    @Override
    protected BugServerCommand createCommand() {
        JiraServer jira;
        try {
            jira = (JiraServer) getBugServer();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        JiraAddIssueCommentCommand result = 
            new JiraAddIssueCommentCommand(
                    ParameterResolver.getSecurePropertyValues());
        // Copies the stored Jira server version onto the command before it is returned.
        result.setVersion(jira.getServerVersion());
        
        return result;
    }

    @Override
    protected BugServer getBugServer() throws PersistenceException {
        JiraServer jira = JiraServerFactory.getInstance().restore();
        return jira;
    }
}
