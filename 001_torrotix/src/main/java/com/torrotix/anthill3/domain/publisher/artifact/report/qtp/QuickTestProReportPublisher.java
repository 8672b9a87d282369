/*
 * Supplies the QuickTest Professional kind of report publisher, adding no settings of its own.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.qtp;

import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisher;

/**
 * Publishes a report of QuickTest Professional XML result files.
 */
public class QuickTestProReportPublisher extends ReportPublisher {

    public QuickTestProReportPublisher() {
        super();
    }

    @Override
    public Publisher duplicate() {
        // Built as the same subclass so the copy keeps its report type; copyCommonAttributes
        // copies the rest.
        QuickTestProReportPublisher result = new QuickTestProReportPublisher();
        copyCommonAttributes(result);
        return result;
    }
}
