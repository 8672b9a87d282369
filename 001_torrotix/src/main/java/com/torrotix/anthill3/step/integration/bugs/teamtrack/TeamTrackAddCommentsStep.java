package com.torrotix.anthill3.step.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.teamtrack.TeamTrackAddCommentsIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.teamtrack.TeamTrackServer;
import com.torrotix.anthill3.domain.singleton.bugs.teamtrack.TeamTrackServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.AddCommentsStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.teamtrack.TeamTrackAddDefectCommentCommand;

import org.apache.log4j.Logger;

/**
 * This is an Anthill Step that creates a comment on a TeamTrack issue on a 
 * TeamTrack Server using TeamTrackAddDefectCommentCommand class.
 */
public class TeamTrackAddCommentsStep extends AddCommentsStep {
    private static final Logger log = Logger.getLogger(TeamTrackAddCommentsStep.class.getName());
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    
    public TeamTrackAddCommentsStep(TeamTrackAddCommentsIntegration integration) {
        super(integration);
    }
    
    //**************************************************************************
    // Protected Methods
    //**************************************************************************
    
    /**
     * Returns the TeamTrack specific comments add command which
     * adds a comment on a TeamTrack defect to be run 
     */
    @Override
    protected BugServerCommand createCommand() {
        TeamTrackAddDefectCommentCommand result = new TeamTrackAddDefectCommentCommand(
                ParameterResolver.getSecurePropertyValues());
        
        TeamTrackAddCommentsIntegration teamTrackAddCommentsIntegration 
                = (TeamTrackAddCommentsIntegration) integration;

        // Integration Specific items
        String title = ParameterResolver.resolve(teamTrackAddCommentsIntegration.getTitle());
        // The title is passed with its parameters resolved.
        result.setTitle(title);
        
        // Take the authentication mode from the TeamTrack 
        // Server Settings object stored in Database
        try {
            // Only PersistenceException is caught. On that error no command is returned and the
            // step stops, while a null settings object throws NullPointerException instead.
            TeamTrackServer server = (TeamTrackServer) getBugServer();
            if (server.isBasicAuthentication()) {
                result.setBasicAuthentication(true);
            }
            else {
                result.setBasicAuthentication(false);
            }
        }
        catch (PersistenceException e) {
            log.error("Error Restoring Server Settings", e);
            throw new IllegalStateException("Error Restoring Server Settings", e);
        }
        // Kept in the inherited command field as well as returned.
        command = result;
        return result;
    }

    @Override
    protected BugServer getBugServer() throws PersistenceException {
        TeamTrackServer result = TeamTrackServerFactory.getInstance().restore();
        return result;
    }
}
