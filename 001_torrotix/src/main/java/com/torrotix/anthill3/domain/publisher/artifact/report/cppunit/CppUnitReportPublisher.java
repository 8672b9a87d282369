/*
 * Supplies the CppUnit kind of report publisher, with no settings beyond the inherited ones.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.cppunit;

import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisher;

/**
 * Publishes a report of CppUnit XML result files.
 */
public class CppUnitReportPublisher extends ReportPublisher {

    public CppUnitReportPublisher() {
        super();
    }

    @Override
    public Publisher duplicate() {
        // Creating the copy with new keeps its CppUnit type before the shared settings are copied
        // onto it.
        CppUnitReportPublisher result = new CppUnitReportPublisher();
        copyCommonAttributes(result);
        return result;
    }
}
