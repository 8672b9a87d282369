/*
 * Declares an empty subclass, so this marshaller inherits all behavior from
 * BugReportIntegrationXMLMarshaller.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLMarshaller;

public class TeamTrackDefectReportIntegrationXMLMarshaller extends BugReportIntegrationXMLMarshaller {

}
