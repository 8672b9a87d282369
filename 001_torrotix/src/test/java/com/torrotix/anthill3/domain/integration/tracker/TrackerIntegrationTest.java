package com.torrotix.anthill3.domain.integration.tracker;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackerIntegrationTest {

    /**
     * A changed project name alone must mark the integration changed, so that it is stored.
     */
    @Test
    public void changingOnlyTheProjectNameMarksTheIntegrationChanged() {
        TrackerIssueReportIntegration integration = new TrackerIssueReportIntegration();
        integration.setProjectName("Payroll");
        assertTrue(integration.isDirty());
    }
}
