/*
 * Supplies the NUnit kind of report publisher; its only behavior of its own is duplicate.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.nunit;

import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisher;

/**
 * Publishes a report of NUnit XML result files.
 */
public class NUnitReportPublisher extends ReportPublisher {

    public NUnitReportPublisher() {
        super();
    }

    @Override
    public Publisher duplicate() {
        // The copy is a separate NUnitReportPublisher carrying the inherited settings copied by
        // copyCommonAttributes.
        NUnitReportPublisher result = new NUnitReportPublisher();
        copyCommonAttributes(result);
        return result;
    }
}
