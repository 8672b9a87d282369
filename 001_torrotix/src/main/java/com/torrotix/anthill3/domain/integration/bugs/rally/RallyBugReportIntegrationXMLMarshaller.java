/*
 * Reuses BugReportIntegrationXMLMarshaller without adding any members.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLMarshaller;

public class RallyBugReportIntegrationXMLMarshaller extends BugReportIntegrationXMLMarshaller {

} // end class RallyBugReportIntegrationXMLMarshaller
