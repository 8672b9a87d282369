/*
 * Adapts the inherited resolve-issue step to Quality Center by building an update-status command
 * from this step's integration. The target status is taken as stored, while the project and domain
 * names are resolved through ParameterResolver and wrapped in VString. The command is kept in the
 * inherited command field as well as returned. Validation demands a non-blank status before the
 * parent's checks run.
 */
package com.torrotix.anthill3.step.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.mqc.QualityCenterResolveIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.mqc.QualityCenterServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.ResolveIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.mqc.QualityCenterUpdateStatusCommand;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;

import org.apache.commons.lang3.StringUtils;

public class QualityCenterResolveIssueStep extends ResolveIssueStep {

    /**
     *  ResolveIssueStep constructor
     *
     *  @param integration
     */
    public QualityCenterResolveIssueStep(
            QualityCenterResolveIssueIntegration integration) {
        super(integration);
    }

    @Override
    protected BugServerCommand createCommand() {
    
        QualityCenterUpdateStatusCommand updateStatusCommand = 
            new QualityCenterUpdateStatusCommand(
                    ParameterResolver.getSecurePropertyValues());
        
        // GET INFORMATION FROM THE INTEGRATION
        QualityCenterResolveIssueIntegration resolveIssueIntegration = 
                                    (QualityCenterResolveIssueIntegration) integration;
        // Unlike the project and domain, the status is not resolved, so any expression in it
        // reaches the command as literal text.
        updateStatusCommand.setStatus(resolveIssueIntegration.getStatus());
        
        String projectName = ParameterResolver.resolve(resolveIssueIntegration.getProjectName());
        updateStatusCommand.setProject(new VString(projectName));

        String domainName = ParameterResolver.resolve(resolveIssueIntegration.getDomainName());
        updateStatusCommand.setDomain(new VString(domainName));

        // The field and the return value refer to the same command instance.
        command = updateStatusCommand;
        
        return command;
    }

    @Override
    protected BugServer getBugServer() throws PersistenceException {
        BugServer result = QualityCenterServerFactory.getInstance().restore();

        return result;
    }
    
    @Override
    protected void validateReadyForExecution() throws CommandException, PersistenceException { 
        QualityCenterResolveIssueIntegration resolveIssueIntegration = 
                                    (QualityCenterResolveIssueIntegration) integration;
        
        // StringUtils.isBlank treats a null, empty or whitespace-only status alike, so a status of
        // "  " fails here before ResolveIssueStep runs its own checks.
        String status = resolveIssueIntegration.getStatus();
        if (StringUtils.isBlank(status)) {
            throw new CommandException("Step requires a status to run"); 
        }
        
        super.validateReadyForExecution();
    }
    
}
