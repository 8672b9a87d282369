/*
 * Checks that validateReadyForExecution rejects a TFS create-issue step whose summary was never
 * set. The exception message must name that missing field.
 */
package com.torrotix.anthill3.step.integration.bugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.integration.bugs.tfs.TfsCreateIssueIntegration;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.tfs.TfsServer;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.command.CommandException;

import org.junit.Test;

public class CreateIssueStepTest {

    @Test
    public void blankSummaryStopsTheStepBeforeAnIssueIsCreated() throws Exception {
        // Project key and description are filled in and the summary is left unset, so Summary is
        // the only field the message may name.
        TfsCreateIssueIntegration integration = new TfsCreateIssueIntegration();
        integration.setProjectKey("PRJ");
        integration.setIssueDescription("The nightly build failed.");
        // The server has a URL, and getBugServer hands it to the step; createCommand is stubbed as
        // null since validation must stop the step before any issue is created.
        final TfsServer server = new TfsServer();
        server.setServerUrl("http://localhost:8080/tfs");
        CreateIssueStep step = new CreateIssueStep(integration) {
            @Override
            protected BugServerCommand createCommand() {
                return null;
            }

            @Override
            protected BugServer getBugServer() {
                return server;
            }
        };

        try {
            step.validateReadyForExecution();
            fail("A blank summary passed validation");
        }
        catch (CommandException e) {
            // The message must match exactly, so it must not also list fields that were set, such
            // as the project or the description.
            assertEquals("Required fields are missing: Summary", e.getMessage());
        }
    }
}
