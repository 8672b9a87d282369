/*
 * Relies entirely on the bug-report XML importer and exporter, overriding none of its methods.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLImporterExporter;

public class JiraBugReportIntegrationXMLImporterExporter
    extends BugReportIntegrationXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
}
