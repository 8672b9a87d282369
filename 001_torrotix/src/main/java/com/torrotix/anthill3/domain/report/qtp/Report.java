/*
 * Holds the root of a parsed report: general run information, the top document, optional version
 * and time zone strings, and a growable list of batch tests.
 */
package com.torrotix.anthill3.domain.report.qtp;

import java.util.ArrayList;
import java.util.List;

public class Report {

    private String version = null;
    private String timeZone = null;
    private General general = null;
    private List batchTestList = new ArrayList();
    private Doc doc = null;
    
    public Report() {
        
    }

    /**
     * Returns a new array each call, so changing the array does not change the stored list; with
     * no batch tests it is empty, never null.
     */
    public BatchTest [] getBatchTests() {
        BatchTest [] result = new BatchTest[batchTestList.size()];
        batchTestList.toArray(result);
        return result;
    }
    
    public void addBatchTest(BatchTest batchTest) {
        batchTestList.add(batchTest);
    }
    
    public Doc getDoc() {
        return this.doc;
    }
    public void setDoc(Doc doc) {
        this.doc = doc;
    }
    
    public General getGeneral() {
        return this.general;
    }
    public void setGeneral(General general) {
        this.general = general;
    }
    
    public String getTimeZone() {
        return this.timeZone;
    }
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getVersion() {
        return this.version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
}
