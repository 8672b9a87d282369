/*
 * Wraps a coverage summary as a coverage report. The summary is set once in the constructor and
 * returned as the same object, not a copy, so the report and its callers share it.
 */
package com.torrotix.anthill3.domain.report.emma;

import com.torrotix.anthill3.domain.report.coverage.CoverageReport;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummary;

public class EmmaReport implements CoverageReport {
    
    //**************************************************************************
    // Fields
    //**************************************************************************
    
    private CoverageSummary coverageSummary = null;
    
    
    //**************************************************************************
    // Public Methods
    //**************************************************************************
    
    /**
     * Constructor
     */
    public EmmaReport(CoverageSummary coverageSummary) {
        // Stores the given reference without a check, so a null summary is kept and later returned
        // as null.
        this.coverageSummary = coverageSummary;
    }
    
    public CoverageSummary getCoverageSummary() {
        return coverageSummary;
    }
}
