/*
 * Fills in the TFS-specific hooks of the bug report publisher step. createCommand builds a
 * TfsDefectReportCommand configured with the TFS version from the restored server settings, and
 * getTemplateStream supplies the report template. getBugId and populateIssue read each result
 * object as a Bug, one to give its id and the other to copy its fields onto an Issue.
 */
package com.torrotix.anthill3.step.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.tfs.TfsDefectReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServer;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.BugReportPublisherStep;
import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.tfs.TfsDefectReportCommand;

import java.io.InputStream;

public class TfsDefectReportPublisherStep extends BugReportPublisherStep {

    public TfsDefectReportPublisherStep(TfsDefectReportIntegration publisher) {
        super(publisher);
    }

    protected String getBugId(Object bug) {
        // The cast assumes every object passed in is a Bug; any other object throws
        // ClassCastException.
        Bug bugObj = (Bug) bug;
        return bugObj.getId();
    }

    protected InputStream getTemplateStream() {
        // The template name is resolved relative to the package of TfsDefectReportIntegration, not
        // of this class; Class.getResourceAsStream returns null if no such resource exists.
        return TfsDefectReportIntegration.class.getResourceAsStream("tfsDefectReport.vm");
    }

    protected void populateIssue(Issue issue, Object bug) {
        Bug bugObj = (Bug) bug;
        // Copies id, name, type, status and description, under the same cast rule as getBugId.
        issue.setIssueId(bugObj.getId());
        issue.setName(bugObj.getName());
        issue.setType(bugObj.getType());
        issue.setStatus(bugObj.getStatus());
        issue.setDescription(bugObj.getDescription());
    }

    protected BugServerCommand createCommand() {
        TfsDefectReportCommand command = new TfsDefectReportCommand(ParameterResolver
                .getSecurePropertyValues());
        command.setTfsVersion(getBugServer().getTfsVersion());
        return command;
    }

    protected TfsServer getBugServer() {
        TfsServer server;

        try {
            // Each call restores the settings afresh, so createCommand sees the TFS version stored
            // at that moment; a PersistenceException is rethrown unchecked.
            server = TfsServerFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Unable to retrieve the TFS configuration for this step");
        }

        return server;
    }

}
