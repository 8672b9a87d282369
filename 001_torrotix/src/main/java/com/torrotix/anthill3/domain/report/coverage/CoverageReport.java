package com.torrotix.anthill3.domain.report.coverage;

import com.torrotix.anthill3.domain.report.IntegrationReport;

/**
 * A report of a coverage tool, summarised as overall and per-group coverage.
 */
public interface CoverageReport extends IntegrationReport {

    /**
     * @return the coverage summary, or null if the report had no coverage data
     */
    public CoverageSummary getCoverageSummary();
}
