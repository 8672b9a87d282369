/*
 * Creates a new ClearQuest defect through a ClearQuestLogDefectCommand, for the CreateIssueStep
 * base to run. createCommand combines two sources, each value passed through
 * ParameterResolver.resolve. The database name and schema come from the stored ClearQuest settings
 * restored by getBugServer. The priority and severity come from this step's
 * ClearQuestLogDefectIntegration. validateReadyForExecution checks beforehand that the settings
 * exist and carry a user name.
 */
package com.torrotix.anthill3.step.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.clearquest.ClearQuestLogDefectIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuest;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuestFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.CreateIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.clearquest.ClearQuestLogDefectCommand;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

public class ClearQuestLogDefectStep extends CreateIssueStep {
    
    // /////////////
    // Constants
    private static final Logger log = 
        Logger.getLogger(ClearQuestLogDefectStep.class.getName());
    
    
    public ClearQuestLogDefectStep(
            ClearQuestLogDefectIntegration integration) {
        super(integration);
    }

    /**
     * Values are resolved when the command is built, so each is whatever ParameterResolver yields
     * at that moment. The cast of the inherited integration field matches the type this step's
     * constructor accepts.
     */
    @Override
    protected BugServerCommand createCommand() {
        ClearQuestLogDefectCommand logDefectCommand = new ClearQuestLogDefectCommand(ParameterResolver.getSecurePropertyValues());
        
        ClearQuest clearquest = (ClearQuest)getBugServer();
        String databaseName = ParameterResolver.resolve(clearquest.getDatabaseName());
        String databaseSchema = ParameterResolver.resolve(clearquest.getDatabaseSchema());
        logDefectCommand.setDatabase(databaseName);
        logDefectCommand.setSchema(databaseSchema);
        
        ClearQuestLogDefectIntegration logDefectIntegration = 
            (ClearQuestLogDefectIntegration)integration;
        
        // Priority and severity are read from the step's own configuration, unlike database and
        // schema, which come from the shared settings.
        String priority = ParameterResolver.resolve(logDefectIntegration.getPriority());
        logDefectCommand.setPriority(priority);
        
        String severity = ParameterResolver.resolve(logDefectIntegration.getSeverity());
        logDefectCommand.setSeverity(severity);
        
        // The built command is stored in the inherited command field and also returned.
        command = logDefectCommand;
        return command;
    }

    /**
     * Each call restores the settings anew. A PersistenceException is rethrown, with its cause, as
     * an unchecked PersistenceRuntimeException, since this override declares no checked
     * exceptions.
     */
    @Override
    protected BugServer getBugServer() {
        BugServer result = null;
        
        try {
            result = ClearQuestFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                "Error occurred retrieving the ClearQuest configuration", e);
        }
        
        return result;
    }
    
    /**
     * The server is checked for null before its user name is read. A user name that resolves to
     * null also fails, with a message naming UserName.
     */
    @Override
    protected void validateReadyForExecution() throws CommandException {
        BugServer bugServer = getBugServer();
        if (bugServer == null) {
            throw new CommandException("Server Settings have not been configured");
        }
        String username = ParameterResolver.resolve(bugServer.getUsername());
        if (username == null) {
            throw new CommandException(
                    "The following aspects of the Server Settings are not configured: UserName");
        }
        
    }
    
}
