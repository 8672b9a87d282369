/*
 * Inherits all bug-report integration XML import and export behaviour, adding just a private
 * CURRENT_VERSION set to 1.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLImporterExporter;

public class RallyBugReportIntegrationXMLImporterExporter
extends BugReportIntegrationXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

} // end class RallyBugReportIntegrationXMLImporterExporter
