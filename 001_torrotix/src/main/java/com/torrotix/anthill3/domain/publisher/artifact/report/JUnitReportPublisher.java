/*
 * Supplies the JUnit kind of report publisher. It adds no settings, so duplicating it copies only
 * what the inherited copyCommonAttributes carries.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report;

import com.torrotix.anthill3.domain.publisher.Publisher;

/**
 * Publishes a report of JUnit XML result files.
 */
public class JUnitReportPublisher extends ReportPublisher {

    public JUnitReportPublisher() {
        super();
    }

    @Override
    public Publisher duplicate() {
        JUnitReportPublisher result = new JUnitReportPublisher();
        copyCommonAttributes(result);
        return result;
    }
}
