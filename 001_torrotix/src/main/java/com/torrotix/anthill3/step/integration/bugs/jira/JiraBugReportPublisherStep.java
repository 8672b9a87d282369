/*
 * Adapts the inherited bug report publisher to Jira. It restores the Jira server settings, builds
 * a get-issue-details command stamped with the server version, and supplies the report template
 * plus two callbacks that read a fetched Bug. getBugId and populateIssue both cast their argument
 * to Bug, so they expect the objects this command returns. populateIssue copies the name, type,
 * status and description onto the report Issue.
 */
package com.torrotix.anthill3.step.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.jira.JiraBugReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.jira.JiraServer;
import com.torrotix.anthill3.domain.singleton.bugs.jira.JiraServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.BugReportPublisherStep;
import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.jira.JiraGetIssueDetailsCommand;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 *  Step to Create a Bug Report within Jira
 */
public class JiraBugReportPublisherStep extends BugReportPublisherStep {
    private static final Logger log = Logger.getLogger(JiraBugReportPublisherStep.class.getName());

    private static final long serialVersionUID = 359178429614429713L;

    public JiraBugReportPublisherStep(JiraBugReportIntegration integration) {
        super(integration);
    }

    /**
     * The checked PersistenceException from getBugServer is wrapped in the unchecked
     * PersistenceRuntimeException, because this override declares no checked exceptions.
     */
    @Override
    protected BugServerCommand createCommand() {
        JiraServer jira;
        try {
            jira = (JiraServer) getBugServer();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        JiraGetIssueDetailsCommand result = 
            new JiraGetIssueDetailsCommand(ParameterResolver.getSecurePropertyValues());
        result.setVersion(jira.getServerVersion());
        
        return result;
    }

    @Override
    protected BugServer getBugServer() throws PersistenceException {
        JiraServer jira = JiraServerFactory.getInstance().restore();
        return jira;
    }
    
    /**
     * Casts without checking, so any object that is not a Bug fails with a ClassCastException.
     */
    @Override
    protected String getBugId(Object bugObj) {
        Bug jbug = (Bug) bugObj;
        return jbug.getId();
    }

    /**
     * The resource name is relative, so it is looked up in the package of
     * JiraBugReportIntegration, not in the package of this step. A missing file gives null rather
     * than an exception.
     */
    @Override
    protected InputStream getTemplateStream() {
        InputStream templateStream = JiraBugReportIntegration.class.getResourceAsStream("jiraBugReport.vm");
        return templateStream;
    }

    @Override
    protected void populateIssue(Issue issue, Object bugObj) {
        Bug jbug = (Bug) bugObj;
        issue.setName(jbug.getName());
        issue.setType(jbug.getType());
        issue.setStatus(jbug.getStatus());
        issue.setDescription(jbug.getDescription());
    }
}
