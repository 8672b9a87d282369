/*
 * Supplies the VersionOne-specific command and server lookup for the add-comments step.
 * createCommand builds a VersionOneAddDefectNoteCommand from the secure property values. It sets
 * the command's title after passing the integration's title through ParameterResolver.resolve, and
 * stores the command in the inherited command field before returning it.
 */
package com.torrotix.anthill3.step.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.versionone.VersionOneAddCommentsIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.versionone.VersionOneServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.AddCommentsStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.versionone.VersionOneAddDefectNoteCommand;

public class VersionOneAddCommentsStep extends AddCommentsStep {
    public VersionOneAddCommentsStep(VersionOneAddCommentsIntegration addComments) {
        super(addComments);
    }

    protected BugServerCommand createCommand() {
        VersionOneAddDefectNoteCommand command =
            new VersionOneAddDefectNoteCommand(ParameterResolver
                .getSecurePropertyValues());
        VersionOneAddCommentsIntegration addCommentsIntegration = 
            (VersionOneAddCommentsIntegration) integration;
        String title = ParameterResolver.resolve(addCommentsIntegration.getTitle());
        command.setTitle(title);
        this.command = command;
        
        return command;
    }
    
    protected BugServer getBugServer() throws PersistenceException {
        // Any PersistenceException from the restore propagates unchanged, as the throws clause
        // declares, rather than being wrapped as in the TFS steps.
        BugServer result = VersionOneServerFactory.getInstance().restore();
        return result;
    }
}
