/*
 * Supplies the TFS-specific parts of the resolve-issue step, which moves a work item to a new
 * state. createCommand builds a TfsUpdateStateCommand carrying the target state and reason from
 * the integration, plus the TFS version from the restored server settings. It keeps the command in
 * the inherited command field as well as returning it. validateReadyForExecution rejects a blank
 * state or reason before the inherited checks run.
 */
package com.torrotix.anthill3.step.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.tfs.TfsResolveIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServer;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.ResolveIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.tfs.TfsUpdateStateCommand;
import com.torrotix.command.CommandException;

import org.apache.commons.lang3.StringUtils;

public class TfsResolveIssueStep extends ResolveIssueStep {
    public TfsResolveIssueStep(TfsResolveIssueIntegration integration) {
        super(integration);
    }

    protected BugServerCommand createCommand() {
        TfsUpdateStateCommand command = new TfsUpdateStateCommand(ParameterResolver
                .getSecurePropertyValues());
        TfsResolveIssueIntegration resolveIssueIntegration = (TfsResolveIssueIntegration) integration;
        // State and reason are copied as stored, without being passed through
        // ParameterResolver.resolve.
        command.setState(resolveIssueIntegration.getWorkItemState());
        command.setReason(resolveIssueIntegration.getReason());
        command.setTfsVersion(getBugServer().getTfsVersion());
        this.command = command;
        return this.command;
    }

    protected TfsServer getBugServer() {
        TfsServer server = null;
        try {
            server = TfsServerFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Unable to retrieve the TFS configuration for this step");
        }
        return server;
    }

    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        TfsResolveIssueIntegration resolveIssueIntegration = (TfsResolveIssueIntegration) integration;
        String state = resolveIssueIntegration.getWorkItemState();
        String reason = resolveIssueIntegration.getReason();
        // StringUtils.isBlank treats null, empty and whitespace-only text alike, so a state of "
        // " fails here; state is tested first, so when both are blank only the state message is
        // reported.
        if (StringUtils.isBlank(state)) {
            throw new CommandException("Step requires a state to run");
        }

        if (StringUtils.isBlank(reason)) {
            throw new CommandException("Step requires a reason to run");
        }

        // The inherited checks run only after both TFS fields pass.
        super.validateReadyForExecution();
    }
}
