/*
 * Adapts the inherited resolve-issue step to Jira by building an update-issue-details command from
 * the restored Jira server settings and this step's integration. The command gets the server
 * version, the action name exactly as stored, and the comment body after ParameterResolver has
 * resolved it. Validation requires an action name before the parent's own checks run.
 */
package com.torrotix.anthill3.step.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.jira.JiraResolveIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.jira.JiraServer;
import com.torrotix.anthill3.domain.singleton.bugs.jira.JiraServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.ResolveIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.jira.JiraUpdateIssueDetailsCommand;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.StringUtil;

import org.apache.log4j.Logger;

public class JiraResolveIssueStep extends ResolveIssueStep {
    private static final Logger log = Logger.getLogger(JiraResolveIssueStep.class.getName());

    private static final long serialVersionUID = 359178429614429712L;

    public JiraResolveIssueStep(JiraResolveIssueIntegration publisher) {
        super(publisher);
    }
   
    /**
     * Wraps getBugServer's checked PersistenceException in the unchecked
     * PersistenceRuntimeException, because this override declares no checked exceptions.
     */
    @Override
    protected BugServerCommand createCommand() {
        JiraServer jira;
        
        try {
            jira = (JiraServer) getBugServer();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException();
        }
        
        // create the command
        JiraUpdateIssueDetailsCommand updateIssueCommand = 
            new JiraUpdateIssueDetailsCommand(
                    ParameterResolver.getSecurePropertyValues());
        updateIssueCommand.setVersion(jira.getServerVersion());
        
        JiraResolveIssueIntegration integration = (JiraResolveIssueIntegration) this.integration;
        
        // The action name goes to the command unresolved, while the comment body may hold
        // expressions that ParameterResolver expands first.
        updateIssueCommand.setActionName(integration.getActionName());
        updateIssueCommand.setCommentBody(ParameterResolver.resolve(integration.getCommentBody()));
        
        return updateIssueCommand;
    }

    @Override
    protected BugServer getBugServer() throws PersistenceException {
        BugServer result =
            JiraServerFactory.getInstance().restore();
        
        return result;
    }

    /**
     * The action name is checked first, so a step without one fails with "No Action was set"
     * before any check in ResolveIssueStep runs.
     */
    @Override
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        JiraResolveIssueIntegration integration = (JiraResolveIssueIntegration) this.integration;
        
        if (StringUtil.isEmpty(integration.getActionName())) {
            throw new CommandException("No Action was set");
        }
        
        super.validateReadyForExecution();
    }
}
