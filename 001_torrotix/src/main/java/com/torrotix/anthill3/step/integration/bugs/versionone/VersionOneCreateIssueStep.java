/*
 * Supplies the VersionOne-specific command and server lookup for the create-issue step.
 * createCommand builds a VersionOneCreateDefectCommand from the secure property values. It then
 * sets four fields, team, theme, timebox and fixed-in-build, each read from the integration and
 * passed through ParameterResolver.resolve, and keeps the command in the inherited command field.
 * getBugServer restores the VersionOne settings and lets a PersistenceException propagate.
 */
package com.torrotix.anthill3.step.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.versionone.VersionOneCreateIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.versionone.VersionOneServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.CreateIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.versionone.VersionOneCreateDefectCommand;
import com.torrotix.command.CommandException;

public class VersionOneCreateIssueStep extends CreateIssueStep {
    public VersionOneCreateIssueStep(VersionOneCreateIssueIntegration createIssue) {
        super(createIssue);
    }

    protected BugServerCommand createCommand() {
        VersionOneCreateDefectCommand command = 
            new VersionOneCreateDefectCommand(
            ParameterResolver.getSecurePropertyValues());
        // Casting the inherited integration field reaches the VersionOne getters; the constructor
        // accepts only a VersionOneCreateIssueIntegration.
        VersionOneCreateIssueIntegration createIssue = 
            (VersionOneCreateIssueIntegration) integration;
        String team = ParameterResolver.resolve(createIssue.getTeam());
        command.setTeam(team);
        String theme = ParameterResolver.resolve(createIssue.getTheme());
        command.setTheme(theme);
        String timebox = ParameterResolver.resolve(createIssue.getTimebox());
        command.setTimebox(timebox);
        String fixedInBuild = ParameterResolver.resolve(createIssue.getFixedInBuild());
        command.setFixedInBuild(fixedInBuild);
        
        this.command = command;
        
        return this.command;
    }
    
    protected BugServer getBugServer() throws PersistenceException {
        BugServer result = VersionOneServerFactory.getInstance().restore();
        return result;
    }

    protected void validateReadyForExecution() 
        throws CommandException, PersistenceException {
        
        // Adds no checks of its own, so readiness is decided entirely by the inherited validation.
        super.validateReadyForExecution();
    }
}
