/*
 * Checks that a RunMultipleWorkflowsCommand with an empty request list returns null from execute
 * within 30 seconds.
 */
package com.torrotix.anthill3.command.workflow;

import static org.junit.Assert.assertNull;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;

import java.util.ArrayList;

import org.junit.Test;

public class RunMultipleWorkflowsCommandTest {

    @Test(timeout = 30000)
    public void noWorkflowsToRunEndsAtOnce() throws Exception {
        assertNull(new RunMultipleWorkflowsCommand(null, new ArrayList<BuildRequest>()).execute());
    }
}
