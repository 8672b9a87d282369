/*
 * Fills in the VersionOne-specific hooks of the bug report publisher step. createCommand builds a
 * VersionOneDefectDetailsCommand from the secure property values alone and keeps it in the
 * inherited command field, and getTemplateStream supplies the report template. getBugId and
 * populateIssue read result objects as Bug. getBugServer restores the VersionOne settings and lets
 * a PersistenceException propagate.
 */
package com.torrotix.anthill3.step.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.versionone.VersionOneBugReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.versionone.VersionOneServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.BugReportPublisherStep;
import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.versionone.VersionOneDefectDetailsCommand;

import java.io.InputStream;

public class VersionOneBugReportPublisherStep extends BugReportPublisherStep {

    public VersionOneBugReportPublisherStep(VersionOneBugReportIntegration publisher) {
        super(publisher);
    }
    
    protected String getBugId(Object bug) {
        String result = null;
        // Objects that are not a Bug, including null, yield a null id instead of an exception.
        if (bug instanceof Bug) {
            Bug versionOneBug = (Bug) bug;
            result = versionOneBug.getId();
        }
        return result;
    }
    
    protected InputStream getTemplateStream() {
        // The template is looked up relative to the package of VersionOneBugReportIntegration; a
        // missing resource gives null.
        return VersionOneBugReportIntegration.class
            .getResourceAsStream("versionOneBugReport.vm");
    }
    
    protected void populateIssue(Issue issue, Object bug) {
        // Non-Bug objects leave the issue untouched; for a Bug only name, type, status and
        // description are copied, and the issue id is not set here.
        if (bug instanceof Bug) {
            Bug versionOneBug = (Bug) bug;
            issue.setName(versionOneBug.getName());
            issue.setType(versionOneBug.getType());
            issue.setStatus(versionOneBug.getStatus());
            issue.setDescription(versionOneBug.getDescription());
        }
    }
    
    protected BugServerCommand createCommand() {
        VersionOneDefectDetailsCommand bugReportCommand = 
            new VersionOneDefectDetailsCommand(
            ParameterResolver.getSecurePropertyValues());
        this.command = bugReportCommand;
        
        return this.command;
    }
    
    protected BugServer getBugServer() throws PersistenceException {
        BugServer result = null;
        result = VersionOneServerFactory.getInstance().restore();
        return result;
    }
}
