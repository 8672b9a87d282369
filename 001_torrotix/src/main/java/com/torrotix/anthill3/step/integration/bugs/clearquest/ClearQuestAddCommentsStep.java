/*
 * Builds the ClearQuest command that adds comments to defects, for the AddCommentsStep base to
 * run. getBugServer restores the stored ClearQuest settings. validateReadyForExecution checks that
 * those settings exist and carry a user name. createCommand reads the database name and schema
 * from the same settings, resolves each through ParameterResolver, and hands them to a new
 * ClearQuestAddCommentCommand built with the secure property values.
 */
package com.torrotix.anthill3.step.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.clearquest.ClearQuestAddCommentsIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuest;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuestFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.AddCommentsStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.clearquest.ClearQuestAddCommentCommand;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

public class ClearQuestAddCommentsStep extends AddCommentsStep {

    // //////////////
    // Constants

    private static final Logger log = Logger.getLogger(ClearQuestAddCommentsStep.class.getName());

    /**
     * Constructor
     */
    public ClearQuestAddCommentsStep(ClearQuestAddCommentsIntegration integration) {
        super(integration);
    }
    
    /**
     * Each call restores the settings afresh through getBugServer. A PersistenceException is
     * turned into an unchecked PersistenceRuntimeException because this override declares no
     * checked exceptions and so cannot let it through.
     */
    @Override
    protected BugServerCommand createCommand() {
        ClearQuest clearquest = null;
        try {
            clearquest = (ClearQuest)getBugServer();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Unable to retrieve the ClearQuest configuration for this step");
        }
        // Both values pass through ParameterResolver.resolve, and the command receives the
        // resolved strings rather than the stored ones.
        String databaseName = ParameterResolver.resolve(clearquest.getDatabaseName());
        String databaseSchema = ParameterResolver.resolve(clearquest.getDatabaseSchema());
        ClearQuestAddCommentCommand addCommentCommand = new ClearQuestAddCommentCommand(
                ParameterResolver.getSecurePropertyValues());
        addCommentCommand.setDatabase(databaseName);
        addCommentCommand.setSchema(databaseSchema);
        return addCommentCommand;
    }
    
    @Override
    protected BugServer getBugServer() throws PersistenceException {
        ClearQuest clearquest = ClearQuestFactory.getInstance().restore();
        return clearquest;
    }
    
    /**
     * The null check has to come before the user name is read, since the user name is taken from
     * the server object. A user name whose resolved value is null also fails, with a message
     * naming UserName.
     */
    @Override
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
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
