/*
 * Uses the bug-report integration XML marshaller unchanged under a class name of its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLMarshaller;

public class JiraBugReportIntegrationXMLMarshaller extends BugReportIntegrationXMLMarshaller{

}
