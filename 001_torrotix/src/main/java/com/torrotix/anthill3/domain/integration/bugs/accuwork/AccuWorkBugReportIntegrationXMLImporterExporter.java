/*
 * Delegates all import and export to BugReportIntegrationXMLImporterExporter; the class itself
 * only declares a private static CURRENT_VERSION of 1.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLImporterExporter;

/**
 * Importer/exporter for the <code>AccuWorkBugReportIntegration</code>.
 */
public class AccuWorkBugReportIntegrationXMLImporterExporter
	extends BugReportIntegrationXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
}
