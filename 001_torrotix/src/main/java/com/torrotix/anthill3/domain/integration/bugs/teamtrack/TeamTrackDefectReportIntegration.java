/*
 * A TeamTrack bug-report integration that only presets the issue id pattern: one of five prefixes
 * followed by digits.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration;

public class TeamTrackDefectReportIntegration<T extends TeamTrackDefectReportIntegration>
    extends BugReportIntegration<T> {

    public TeamTrackDefectReportIntegration() {
        super();

        this.setIssueIdPattern("(?:BUG|CHG|ENH|PRB|TSK)([0-9]+)");
    }

}
