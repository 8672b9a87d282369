/*
 * Checks that an overridable workflow property keeps the workflow's default on the build request
 * when the step gives no value of its own.
 */
package com.torrotix.anthill3.step.workflow;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;

import org.junit.Test;

/**
 * The properties a run workflow step puts on the request of the workflow it starts.
 */
public class RunWorkflowStepTest {

    @Test
    public void overridablePropertyWithoutConfiguredValueKeepsItsDefault() {
        WorkflowProperty property = new WorkflowProperty("target");
        // The property may be overridden and has the default release, while the step itself sets
        // no value for target.
        property.setUserMayOverride(true);
        property.setValue("release");
        Workflow workflow = new Workflow();
        workflow.addProperty(property);
        RunWorkflowStep step = new RunWorkflowStep();
        step.setWorkflow(workflow);

        BuildRequest request = new BuildRequest(true);
        // After the step copies the workflow properties, the request must carry release under
        // target.
        step.addWorkflowPropertiesToBuildRequest(request);
        assertEquals("release", request.getPropertyValue("target").getValue());
    }
}
