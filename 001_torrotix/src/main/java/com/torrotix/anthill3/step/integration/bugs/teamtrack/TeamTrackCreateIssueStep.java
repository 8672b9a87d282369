package com.torrotix.anthill3.step.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.teamtrack.TeamTrackCreateIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.teamtrack.TeamTrackServer;
import com.torrotix.anthill3.domain.singleton.bugs.teamtrack.TeamTrackServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.CreateIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.teamtrack.TeamTrackCreateDefectCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is an Anthill Step that creates a TeamTrack Issue on a TeamTrack Server
 * using the TeamTrackCreateDefectCommand object.
 */
public class TeamTrackCreateIssueStep extends CreateIssueStep {
    private static final Logger log = Logger.getLogger(TeamTrackCreateIssueStep.class.getName());
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    
    public TeamTrackCreateIssueStep(TeamTrackCreateIssueIntegration integration) {
        super(integration);
    }
    
    //**************************************************************************
    // Protected Methods
    //**************************************************************************
    
    /**
     * Returns the TeamTrack specific create issue command which
     * creates an issue to be run 
     */
    @Override
    protected BugServerCommand createCommand() {
        TeamTrackCreateDefectCommand createDefectCommand = new TeamTrackCreateDefectCommand(
                ParameterResolver.getSecurePropertyValues());
        
        TeamTrackCreateIssueIntegration createIssueIntegration 
                = (TeamTrackCreateIssueIntegration) integration;
        
        // Integration Specific items
        String detectedBy = ParameterResolver.resolve(createIssueIntegration
                .getDetectedBy());
        // Resolved values are passed untrimmed.
        createDefectCommand.setDetectedBy(detectedBy);
        
        String fullyQualifiedProjectName = ParameterResolver
                .resolve(createIssueIntegration.getFullyQualifiedProjectName());
        createDefectCommand.setFullyQualifiedName(fullyQualifiedProjectName);
        
        String howFound = ParameterResolver.resolve(createIssueIntegration
                .getHowFound());
        createDefectCommand.setHowFound(howFound);
        
        String severity = ParameterResolver.resolve(createIssueIntegration
                .getSeverity());
        createDefectCommand.setSeverity(severity);
        
        String state = ParameterResolver.resolve(createIssueIntegration
                .getDefectState());
        createDefectCommand.setState(state);
        
        // The issue type is the only field here passed without parameter resolution.
        createDefectCommand.setIssueType(createIssueIntegration.getIssueType());
        
        // Take the authentication mode from the TeamTrack 
        // Server Settings object stored in Database
        try {
            // Only PersistenceException is caught. On that error no command is returned and the
            // step stops, while a null settings object throws NullPointerException.
            TeamTrackServer server = (TeamTrackServer) getBugServer();
            if (server.isBasicAuthentication()) {
                createDefectCommand.setBasicAuthentication(true);
            }
            else {
                createDefectCommand.setBasicAuthentication(false);
            }
        }
        catch (PersistenceException e) {
            log.error("Error Restoring Server Settings", e);
            throw new IllegalStateException("Error Restoring Server Settings", e);
        }
        // Kept in the inherited command field as well as returned.
        command = createDefectCommand;
        return command;
    }
    
    @Override
    protected BugServer getBugServer() throws PersistenceException {
        TeamTrackServer result = TeamTrackServerFactory.getInstance().restore();
        return result;
    }

    /**
     * The command files the issue under the fully qualified project name, and under the project
     * key only when no such name is set.
     */
    @Override
    protected boolean isProjectKeyUsed() {
        return StringUtils.isBlank(
                ((TeamTrackCreateIssueIntegration) integration).getFullyQualifiedProjectName());
    }
}
