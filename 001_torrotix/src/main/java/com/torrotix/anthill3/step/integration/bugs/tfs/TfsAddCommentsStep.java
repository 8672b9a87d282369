/*
 * Supplies the TFS-specific parts of the add-comments step: the command it runs and the server
 * configuration it reads. createCommand builds a TfsAddCommentCommand from the secure property
 * values. It then copies onto the command the TFS version from the stored server settings, which
 * getBugServer restores through the singleton factory on each call.
 */
package com.torrotix.anthill3.step.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.tfs.TfsAddCommentsIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServer;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.AddCommentsStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.tfs.TfsAddCommentCommand;

public class TfsAddCommentsStep extends AddCommentsStep {
    public TfsAddCommentsStep(TfsAddCommentsIntegration addComments) {
        super(addComments);
    }

    protected BugServerCommand createCommand() {
        TfsAddCommentCommand command = new TfsAddCommentCommand(ParameterResolver
                .getSecurePropertyValues());
        command.setTfsVersion(getBugServer().getTfsVersion());

        return command;
    }

    protected TfsServer getBugServer() {
        TfsServer server = null;
        try {
            // A checked PersistenceException from the restore is rethrown as an unchecked
            // PersistenceRuntimeException with a fixed message, so callers such as createCommand
            // need no throws clause.
            server = TfsServerFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Unable to retrieve the TFS configuration for this step");
        }
        return server;
    }
}
