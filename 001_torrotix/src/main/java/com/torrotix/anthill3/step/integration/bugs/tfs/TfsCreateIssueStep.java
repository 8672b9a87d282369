/*
 * Supplies the TFS-specific command and server lookup for the create-issue step. createCommand
 * builds a TfsCreateDefectCommand from the secure property values. It then fills in the work-item
 * type taken from the step's integration and the TFS version taken from the server configuration
 * that getBugServer restores.
 */
package com.torrotix.anthill3.step.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.tfs.TfsCreateIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServer;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.CreateIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.tfs.TfsCreateDefectCommand;

public class TfsCreateIssueStep extends CreateIssueStep {
    public TfsCreateIssueStep(TfsCreateIssueIntegration createIssue) {
        super(createIssue);
    }

    protected BugServerCommand createCommand() {
        TfsCreateDefectCommand command = new TfsCreateDefectCommand(ParameterResolver
                .getSecurePropertyValues());
        // Casts the inherited integration field to the TFS type to reach getType; the constructor
        // accepts only a TfsCreateIssueIntegration.
        TfsCreateIssueIntegration createIssue = (TfsCreateIssueIntegration) integration;
        command.setType(createIssue.getType());
        command.setTfsVersion(getBugServer().getTfsVersion());
        return command;
    }

    protected TfsServer getBugServer() {
        TfsServer server = null;
        try {
            // Restores the stored TFS settings on every call; a PersistenceException becomes an
            // unchecked PersistenceRuntimeException with a fixed message.
            server = TfsServerFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Unable to retrieve the TFS configuration for this step");
        }
        return server;
    }
}
