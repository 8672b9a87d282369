package com.torrotix.anthill3.domain.report.test;

import com.torrotix.anthill3.domain.report.IntegrationReport;

/**
 * A report that carries test results and exposes their summary.
 */
public interface TestReport extends IntegrationReport {
    /**
     * @return the test summary object for this report's summary information.
     */
    public TestSummary getTestSummary();
}
