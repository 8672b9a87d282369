/*
 * Holds the parsed CppUnit results: an array of per-suite results and a totals summary that the
 * generator attaches after construction. The array is cloned on the way in and on the way out, but
 * the suite objects themselves are shared.
 */
package com.torrotix.anthill3.domain.report.cppunit;

import com.torrotix.anthill3.domain.report.test.TestReport;
import com.torrotix.anthill3.domain.report.test.TestSummary;

public class CppUnitReport 
implements TestReport { 

    
    private CppUnitTestSummary summary = null; 
    private CppUnitSuiteResult[] suiteResultsArray = null; 
    
    public CppUnitReport() { 
    } 
    
    public CppUnitReport(CppUnitSuiteResult[] suiteResultArray) { 
        suiteResultsArray = (suiteResultArray == null) ? 
            null : 
            suiteResultArray.clone(); 
    } 
    
    public CppUnitSuiteResult[] getSuiteResultArray() {
        return suiteResultsArray == null ? 
            null : 
            suiteResultsArray.clone(); 
    }
    
    
    /**
     * Returns null until setTestSummary is called; generate calls it before returning the report.
     */
    public TestSummary getTestSummary() {
        return summary;
    }
    
    
    public void setTestSummary(CppUnitTestSummary summary) {
        this.summary = summary; 
    }

}
