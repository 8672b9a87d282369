/*
 * A concrete BugReportIntegration subtype with no state of its own, created and cast to by the
 * bug-report step config.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration;

public class JiraBugReportIntegration<T extends JiraBugReportIntegration>
    extends BugReportIntegration<T> {
    
    private static final long serialVersionUID = -7602219936716049790L;


    public JiraBugReportIntegration() {
        super();
    }

}
