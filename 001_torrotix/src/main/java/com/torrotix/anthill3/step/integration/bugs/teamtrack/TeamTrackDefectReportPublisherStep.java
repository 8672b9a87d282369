/*
 * Publishes a report on TeamTrack defects by filling in the hooks of the inherited bug report
 * step. createCommand builds a defect-details command whose authentication mode comes from the
 * stored TeamTrack settings. getBugId normalizes each returned Bug's id, populateIssue copies its
 * fields into an Issue, and getTemplateStream supplies the report template.
 */
package com.torrotix.anthill3.step.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.teamtrack.TeamTrackDefectReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.teamtrack.TeamTrackServer;
import com.torrotix.anthill3.domain.singleton.bugs.teamtrack.TeamTrackServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.BugReportPublisherStep;
import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.teamtrack.TeamTrackDefectDetailsCommand;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each override only handles objects that are Bug instances and ignores anything else.
 */
public class TeamTrackDefectReportPublisherStep extends BugReportPublisherStep {
    private static final Logger log = Logger.getLogger(TeamTrackDefectReportPublisherStep.class.getName());
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    
    public TeamTrackDefectReportPublisherStep(TeamTrackDefectReportIntegration integration) {
        super(integration);
    }
    
    //**************************************************************************
    // Protected Methods
    //**************************************************************************

    @Override
    protected String getBugId(Object bug) {
        // A bug of any other type yields a null id.
        String result = null;
        if (bug instanceof Bug) {
            Bug teamTrackBug = (Bug) bug;
            // strip off "prefixes" which are not used in TeamTrack queries
            result = teamTrackBug.getId();
            // Every occurrence of the listed tokens is removed, not only a leading one. For
            // example, "BUG1234" becomes "1234" and "TSK77" becomes "77".
            result = result.replaceAll("BUG|CHG|ENH|PRB|TSK", "");
        }
        return result;
    }

    @Override
    protected InputStream getTemplateStream() {
        // The name is relative to the package of TeamTrackDefectReportIntegration.
        // getResourceAsStream returns null when the template is not on the classpath.
        return TeamTrackDefectReportIntegration.class
                .getResourceAsStream("teamTrackDefectReport.vm");
    }

    @Override
    protected void populateIssue(Issue issue, Object bug) {
        // Copies name, type, status and description only. A non-Bug leaves the issue unchanged.
        if (bug instanceof Bug) {
            Bug teamTrackBug = (Bug) bug;   
            issue.setName(teamTrackBug.getName());
            issue.setType(teamTrackBug.getType());
            issue.setStatus(teamTrackBug.getStatus());            
            issue.setDescription(teamTrackBug.getDescription());
        }
    }
    
    @Override
    protected BugServerCommand createCommand() {
        // The secure property values are passed in when the command is constructed.
        TeamTrackDefectDetailsCommand bugReportCommand = new TeamTrackDefectDetailsCommand(
                ParameterResolver.getSecurePropertyValues());
        
        // Take the authentication mode from the TeamTrack 
        // Server Settings object stored in Database
        try {
            // Only PersistenceException is caught, and on it no command is returned and the step
            // stops.
            TeamTrackServer server = (TeamTrackServer) getBugServer();
            // The stored TeamTrack setting selects basic authentication or not. A null settings
            // object would throw NullPointerException here, because that is not caught.
            if (server.isBasicAuthentication()) {
                bugReportCommand.setBasicAuthentication(true);
            }
            else {
                bugReportCommand.setBasicAuthentication(false);
            }
        }
        catch (PersistenceException e) {
            if (log.isEnabledFor(Level.toLevel(40000))) {
                log.error("Error Restoring Server Settings", e);
            }
            // The checked PersistenceException is wrapped as an unchecked one, because
            // createCommand declares no checked exceptions.
            throw new IllegalStateException("Error Restoring Server Settings", e);
        }
        
        // The inherited command field is set as well as returned, so the parent step holds the
        // same instance.
        command = bugReportCommand;
        return command;
    }
    
    @Override
    protected BugServer getBugServer() throws PersistenceException {
        // Reads the global TeamTrack settings that createCommand uses for the authentication mode.
        TeamTrackServer result = TeamTrackServerFactory.getInstance().restore();
        return result;
    }
}
