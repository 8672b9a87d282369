/*
 * Imports and exports VersionOne bug report integrations as XML entirely through the bug report
 * importer/exporter superclass.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLImporterExporter;

public class VersionOneBugReportIntegrationXMLImporterExporter extends BugReportIntegrationXMLImporterExporter {
    
    public VersionOneBugReportIntegrationXMLImporterExporter() {
        super();
    }
    
}
