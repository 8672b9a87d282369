/*
 * Creates a QualityCenterTestSetReport for the test set given at construction. generate does no
 * work beyond wrapping the set, so each call returns a new report that computes its own summary on
 * first use.
 */
package com.torrotix.anthill3.domain.report.mqc;

import com.torrotix.anthill3.domain.report.IntegrationReportGenerator;
import com.torrotix.anthill3.domain.report.ReportGenerationException;
import com.torrotix.command.test.mqc.TestSet;

/**
 * An report generator for QC test set results.
 */
public class QualityCenterTestSetReportGenerator implements IntegrationReportGenerator {

    /**
     * Every report made by generate reads this same TestSet instance.
     */
    private TestSet testSet = null;
    
    /**
     * Constructor
     * @param testSet the test set
     */
    public QualityCenterTestSetReportGenerator(TestSet testSet) {
        this.testSet = testSet;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.report.IntegrationReportGenerator#generate()
     */
    @Override
    public QualityCenterTestSetReport generate() throws ReportGenerationException {
        QualityCenterTestSetReport result = null;
        result = new QualityCenterTestSetReport(testSet);
        return result;
    }
    
}
