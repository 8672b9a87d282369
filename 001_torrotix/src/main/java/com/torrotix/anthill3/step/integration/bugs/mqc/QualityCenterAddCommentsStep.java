/*
 * Adapts the inherited add-comments step to Quality Center. getBugServer restores the Quality
 * Center server settings, and createCommand builds an add-comment command from the secure property
 * values and this step's integration. The project and domain names are resolved through
 * ParameterResolver and wrapped in VString before being set on the command.
 */
package com.torrotix.anthill3.step.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.mqc.QualityCenterAddCommentsIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.mqc.QualityCenterServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.AddCommentsStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.mqc.QualityCenterAddCommentCommand;
import com.torrotix.command.var.VString;

public class QualityCenterAddCommentsStep extends AddCommentsStep {

    /**
     *  AddCommentsStep constructor
     *
     *  @param  integration
     */
    public QualityCenterAddCommentsStep(
            QualityCenterAddCommentsIntegration integration) {
        super(integration);
    }

    @Override
    protected BugServer getBugServer() throws PersistenceException {
        BugServer result = QualityCenterServerFactory.getInstance().restore();

        return result;
    }

    /**
     * Factory method for creating a Quality Center add comment command
     */
    @Override
    protected BugServerCommand createCommand() {
        QualityCenterAddCommentCommand qualityCenterAddCommentCommand =
                new QualityCenterAddCommentCommand(
                        ParameterResolver.getSecurePropertyValues());
        QualityCenterAddCommentsIntegration addCommentsIntegration = 
                                    (QualityCenterAddCommentsIntegration) integration;
        
        // Both names are resolved on each call, so a name holding a property expression takes the
        // value current when the command is built.
        String projectName = ParameterResolver.resolve(addCommentsIntegration.getProjectName());
        qualityCenterAddCommentCommand.setProject(new VString(projectName));

        String domainName = ParameterResolver.resolve(addCommentsIntegration.getDomainName());
        qualityCenterAddCommentCommand.setDomain(new VString(domainName));

        // The new command is also stored in the inherited command field, so the field and the
        // return value refer to the same instance.
        command = qualityCenterAddCommentCommand;
        return command;
    }
}
