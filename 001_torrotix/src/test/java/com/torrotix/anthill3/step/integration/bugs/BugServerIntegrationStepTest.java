/*
 * Checks how issue keys are read from a change set property: commas split the keys, and a
 * backslash-escaped comma stays inside one key.
 */
package com.torrotix.anthill3.step.integration.bugs;

import static org.junit.Assert.assertArrayEquals;

import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.bugdriver3.BugServerCommand;

import org.junit.Test;

public class BugServerIntegrationStepTest {

    @Test
    public void escapedCommaStaysInsideOneIssueId() {
        // The abstract members are stubbed out, since only findIssueKeysUsingProperty runs and it
        // needs no server or command.
        BugServerIntegrationStep step = new BugServerIntegrationStep() {
            @Override
            protected BugServerCommand createCommand() {
                return null;
            }

            @Override
            protected BugServer getBugServer() {
                return null;
            }

            @Override
            public void perform() {
            }
        };
        RepositoryChangeSet changeSet = new RepositoryChangeSet(false) {
            private static final long serialVersionUID = 1L;

            @Override
            public String getProperty(String propName) {
                // The Java literal holds the text A\,B,C; any other property name gives null.
                return "issues".equals(propName) ? "A\\,B,C" : null;
            }
        };

        // The escaped comma is kept with its backslash removed, so the text yields the two keys
        // A,B and C.
        assertArrayEquals(new String[] {"A,B", "C"},
                step.findIssueKeysUsingProperty(changeSet, "issues"));
    }
}
