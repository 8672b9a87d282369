/*
 * Reuses the add-comments integration XML import and export logic unchanged, declaring only a
 * private CURRENT_VERSION of 1.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLImporterExporter;

public class RallyAddCommentsIntegrationXMLImporterExporter
extends AddCommentsIntegrationXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

} // end class RallyAddCommentsIntegrationXMLImporterExporter
