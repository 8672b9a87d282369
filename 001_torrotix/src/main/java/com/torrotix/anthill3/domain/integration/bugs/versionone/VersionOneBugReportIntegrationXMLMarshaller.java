/*
 * Marshals VersionOne bug report integrations to and from XML entirely through the bug report
 * marshaller, with nothing added here.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLMarshaller;

/**
 * The XML Marshaller for the VersionOneBugReport Integration.
 */
public class VersionOneBugReportIntegrationXMLMarshaller extends BugReportIntegrationXMLMarshaller {

    /**
     * Constructor.
     */
    public VersionOneBugReportIntegrationXMLMarshaller() {
        super();
    }


}
