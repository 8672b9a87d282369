package com.torrotix.anthill3.domain.report.qtp;

/**
 * The result read from one QuickTest Pro results file: its report tree.
 */
public class QuickTestProResult {

    private Report report = null;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }
}
