/*
 * Marks a ClearQuest defect resolved through a ClearQuestResolveDefectCommand, for the
 * ResolveIssueStep base to run. createCommand takes the database name and schema from the stored
 * ClearQuest settings restored by getBugServer, and the resolution from this step's
 * ClearQuestResolveDefectIntegration. Each value is resolved through ParameterResolver.
 * validateReadyForExecution checks beforehand that the settings exist and include a user name.
 */
package com.torrotix.anthill3.step.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.clearquest.ClearQuestResolveDefectIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuest;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuestFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.ResolveIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.clearquest.ClearQuestResolveDefectCommand;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

public class ClearQuestResolveDefectStep extends ResolveIssueStep {

    // //////////////
    // Constants

    private static final Logger log = Logger.getLogger(ClearQuestResolveDefectStep.class.getName());
    
    /**
     * Constructor
     */
    public ClearQuestResolveDefectStep(
            ClearQuestResolveDefectIntegration integration) {
        super(integration);
    }
    
    /**
     * A new command is built, the settings restored and every value resolved on each call. The
     * inherited integration field is cast to the type the constructor accepts.
     */
    @Override
    protected BugServerCommand createCommand() {
        ClearQuestResolveDefectCommand resolveDefectCommand = new ClearQuestResolveDefectCommand(ParameterResolver.getSecurePropertyValues());
        
        ClearQuest clearquest = (ClearQuest)getBugServer();
        String databaseName = ParameterResolver.resolve(clearquest.getDatabaseName());
        String databaseSchema = ParameterResolver.resolve(clearquest.getDatabaseSchema());
        
        ClearQuestResolveDefectIntegration resolveIssueIntegration = 
            (ClearQuestResolveDefectIntegration)integration;
        
        // Only the resolution comes from the step's own configuration. Database and schema come
        // from the restored ClearQuest settings, the same source the other ClearQuest steps here
        // read.
        String resolution = ParameterResolver.resolve(resolveIssueIntegration.getResolution());
        resolveDefectCommand.setResolution(resolution);
        resolveDefectCommand.setDatabase(databaseName);
        resolveDefectCommand.setSchema(databaseSchema);
        // The command is kept in the inherited command field as well as returned.
        command = resolveDefectCommand;
        return command;
    }
    
    /**
     * A PersistenceException is wrapped with its cause in an unchecked
     * PersistenceRuntimeException, since this override declares no checked exceptions.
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
     * The server must be checked for null before its user name is read. A user name resolving to
     * null fails with a message naming UserName.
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
