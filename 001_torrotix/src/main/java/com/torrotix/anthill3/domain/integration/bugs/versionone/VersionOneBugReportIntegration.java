package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration;

/**
 * VersionOneBugReportIntegration The integration point that holds configuration information for version one integration.
 */
public class VersionOneBugReportIntegration<T extends VersionOneBugReportIntegration> extends BugReportIntegration<T> {

    /**
     * Constructor.
     */
    public VersionOneBugReportIntegration() {
        // Adds no fields. All configuration lives in BugReportIntegration.
        super();
    }

    
}
