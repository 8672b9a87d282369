/*
 * Marshals AccuWork bug report integrations entirely through the inherited
 * BugReportIntegrationXMLMarshaller; the body is empty.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLMarshaller;

public class AccuWorkBugReportIntegrationXMLMarshaller
	extends BugReportIntegrationXMLMarshaller {
}
