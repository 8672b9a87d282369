/*
 * Carries the CoverageSummary that CoberturaReportGenerator builds and exposes it through
 * CoverageReport; the summary is stored and returned as given, not copied.
 */
package com.torrotix.anthill3.domain.report.cobertura;

import com.torrotix.anthill3.domain.report.coverage.CoverageReport;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummary;

/**
 * The coverage read from a Cobertura coverage XML file.
 */
public class CoberturaReport implements CoverageReport {

    private CoverageSummary coverageSummary = null;

    public CoberturaReport(CoverageSummary coverageSummary) {
        this.coverageSummary = coverageSummary;
    }

    public CoverageSummary getCoverageSummary() {
        return coverageSummary;
    }
}
