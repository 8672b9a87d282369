/*
 * Supplies the Clover kind of report publisher, with no settings of its own.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.clover;

import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisher;

/**
 * Publishes a report of Clover XML result files.
 */
public class CloverReportPublisher extends ReportPublisher {

    public CloverReportPublisher() {
        super();
    }

    @Override
    public Publisher duplicate() {
        // A new instance keeps the copy's Clover type; copyCommonAttributes then copies the
        // inherited settings onto it.
        CloverReportPublisher result = new CloverReportPublisher();
        copyCommonAttributes(result);
        return result;
    }
}
