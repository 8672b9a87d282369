/*
 * Declares a self-typed subclass of BugReportIntegration that adds nothing beyond its own
 * serialVersionUID.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration;

public class RallyBugReportIntegration<T extends RallyBugReportIntegration>
extends BugReportIntegration<T> {
    private static final long serialVersionUID = -7602219936716049790L;

} // end class RallyBugReportIntegration
