/*
 * Takes all add-comments XML import and export from its superclass, overriding neither doImport
 * nor doExport.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLImporterExporter;

public class JiraAddCommentsIntegrationXMLImporterExporter
    extends AddCommentsIntegrationXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
}
