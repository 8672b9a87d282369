/*
 * Holds the run-mode flags and text read from a RunType element; every flag is false until set,
 * and value holds the element's full text content.
 */
package com.torrotix.anthill3.domain.report.qtp;

public class RunType {
    
    private boolean fmStep;
    private boolean batch;
    private boolean upDesc;
    private boolean upChk;
    private boolean upAS;
    private String value = null;

    
    public boolean isBatch() {
        return this.batch;
    }
    public void setBatch(boolean batch) {
        this.batch = batch;
    }
    
    public boolean isFmStep() {
        return this.fmStep;
    }
    public void setFmStep(boolean fmStep) {
        this.fmStep = fmStep;
    }
    
    public boolean isUpAS() {
        return this.upAS;
    }
    public void setUpAS(boolean upAS) {
        this.upAS = upAS;
    }
    
    public boolean isUpChk() {
        return this.upChk;
    }
    public void setUpChk(boolean upChk) {
        this.upChk = upChk;
    }
    
    public boolean isUpDesc() {
        return this.upDesc;
    }
    public void setUpDesc(boolean upDesc) {
        this.upDesc = upDesc;
    }
    
    public String getValue() {
        return this.value;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
