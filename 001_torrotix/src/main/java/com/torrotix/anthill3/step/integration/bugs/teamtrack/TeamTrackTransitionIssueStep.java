/*
 * Moves a TeamTrack defect through a named workflow transition as one build step, filling in the
 * hooks of the inherited resolve-issue step. createCommand resolves the transition name and parses
 * the integration's "name=value" option strings into pairs. It then copies the authentication mode
 * from the stored TeamTrack settings that getBugServer restores. The command is stored in the
 * inherited command field and also returned.
 */
package com.torrotix.anthill3.step.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.teamtrack.TeamTrackTransitionIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.teamtrack.TeamTrackServer;
import com.torrotix.anthill3.domain.singleton.bugs.teamtrack.TeamTrackServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.ResolveIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.teamtrack.TeamTrackTransitionDefectCommand;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is an Anthill Step that transitions a TeamTrack Issue on a TeamTrack 
 * Server using the TeamTrackTransitionDefectCommand object.
 */
public class TeamTrackTransitionIssueStep extends ResolveIssueStep {
    /**
     * Records a failure to restore the server settings before it is rethrown.
     */
    private static final Logger log = Logger.getLogger(TeamTrackTransitionIssueStep.class.getName());
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    
    public TeamTrackTransitionIssueStep(TeamTrackTransitionIssueIntegration integration) {
        // The integration must be a TeamTrackTransitionIssueIntegration, because createCommand
        // casts it to that type.
        super(integration);
    }
    
    //**************************************************************************
    // Protected Methods
    //**************************************************************************
    
    /**
     * Returns the TeamTrack specific command which
     * transitions a defect to be run 
     */
    @Override
    protected BugServerCommand createCommand() {
        // The secure property values are handed to the command when it is constructed.
        TeamTrackTransitionDefectCommand result = new TeamTrackTransitionDefectCommand(
                ParameterResolver.getSecurePropertyValues());
                
        // Any other integration type fails here with ClassCastException.
        TeamTrackTransitionIssueIntegration transitionIssueIntegration 
                = (TeamTrackTransitionIssueIntegration) integration;
        
        // Integration Specific items
        String transitionName = ParameterResolver
                .resolve(transitionIssueIntegration.getTransitionName());
        result.setTransitionName(transitionName);

        // Each option is a "name=value" pair
        List<String> options = transitionIssueIntegration.getOptions();
        // There is one row per option string. Each row holds the name in slot 0 and the value in
        // slot 1, and a list with no options gives an empty array.
        String[][] optionsArray = new String[options.size()][2];
        for (int i = 0; i < options.size(); i++) {
            String optionStr = options.get(i);
            // split drops trailing empty parts. So "a=b" gives 2 parts, "a=b=c" gives 3, and "a="
            // gives 1; only the first passes.
            String[] optionArray = optionStr.split("=");
            if (optionArray.length == 2) {
                // The name and value are resolved separately, so an expression in either side is
                // expanded after splitting.
                optionsArray[i][0] = ParameterResolver.resolve(optionArray[0]);
                optionsArray[i][1] = ParameterResolver.resolve(optionArray[1]);
            }
            else {
                // A string with no "=", an empty value, or more than one "=" aborts command
                // creation.
                throw new IllegalStateException("Option String can only contain one =");
            }
        }
        // The options are passed in the same order as the integration's list.
        result.setOptions(optionsArray);
        
        // Take the authentication mode from the TeamTrack 
        // Server Settings object stored in Database
        try {
            // Only PersistenceException is caught. On that error no command is returned and the
            // step stops.
            TeamTrackServer server = (TeamTrackServer) getBugServer();
            // Copies the stored basic-authentication flag. A null settings object would throw
            // NullPointerException, because that is not caught.
            if (server.isBasicAuthentication()) {
                result.setBasicAuthentication(true);
            }
            else {
                result.setBasicAuthentication(false);
            }
        }
        catch (PersistenceException e) {
            log.error("Error Restoring Server Settings", e);
            // The PersistenceException is wrapped unchecked, because createCommand cannot declare
            // checked exceptions.
            throw new IllegalStateException("Error Restoring Server Settings", e);
        }
        
        // Stores the command in the inherited field so the parent step can work with the same
        // instance.
        command = result;
        return result;
    }
    
    @Override
    protected BugServer getBugServer() throws PersistenceException {
        // Restores the global TeamTrack settings each time it is called.
        TeamTrackServer result = TeamTrackServerFactory.getInstance().restore();
        return result;
    }
}
