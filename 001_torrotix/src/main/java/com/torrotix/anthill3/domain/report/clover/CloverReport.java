package com.torrotix.anthill3.domain.report.clover;

import com.torrotix.anthill3.domain.report.IntegrationReport;

/**
 * The results of all the Clover XML report files of a publish step.
 */
public class CloverReport implements IntegrationReport {

    private final CloverResult[] cloverResults;

    public CloverReport(CloverResult[] cloverResults) {
        this.cloverResults = cloverResults;
    }

    public CloverResult[] getCloverResultArray() {
        return cloverResults.clone();
    }
}
