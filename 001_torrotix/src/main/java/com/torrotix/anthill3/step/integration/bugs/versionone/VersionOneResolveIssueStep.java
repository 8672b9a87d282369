/*
 * Supplies the VersionOne-specific command and server lookup for the resolve-issue step.
 * createCommand builds a VersionOneResolveDefectCommand from the secure property values. It fills
 * the command from the integration's status, resolution details, resolution reason and closing
 * flag, and keeps it in the inherited command field. getBugServer restores the VersionOne settings
 * and lets a PersistenceException propagate.
 */
package com.torrotix.anthill3.step.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.versionone.VersionOneResolveIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.versionone.VersionOneServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.ResolveIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.versionone.VersionOneResolveDefectCommand;
import com.torrotix.command.CommandException;

public class VersionOneResolveIssueStep extends ResolveIssueStep {
    public VersionOneResolveIssueStep(VersionOneResolveIssueIntegration integration) {
        super(integration);
    }

    protected BugServerCommand createCommand() {
        VersionOneResolveDefectCommand command = 
            new VersionOneResolveDefectCommand(
            ParameterResolver.getSecurePropertyValues());
        VersionOneResolveIssueIntegration resolveIssueIntegration = 
            (VersionOneResolveIssueIntegration) integration;
        // The status is copied as stored, while the details and reason below go through
        // ParameterResolver.resolve first.
        command.setStoryStatus(resolveIssueIntegration.getStatus());
        String resolutionDetails = ParameterResolver
            .resolve(resolveIssueIntegration.getResolutionDetails());
        command.setResolutionDetails(resolutionDetails);
        String resolutionReason = ParameterResolver
            .resolve(resolveIssueIntegration.getResolutionReason());
        command.setResolutionReason(resolutionReason);
        command.setClosing(resolveIssueIntegration.isClosingDefect());
        this.command = command;
        
        return this.command;
    }
    
    protected BugServer getBugServer() throws PersistenceException {
        BugServer result = VersionOneServerFactory.getInstance().restore();
        return result;
    }

    protected void validateReadyForExecution() 
        throws CommandException, PersistenceException {
        
        // Unlike the TFS resolve step, which requires a state and a reason, this adds no readiness
        // checks; only the inherited validation runs.
        super.validateReadyForExecution();
    }
}
