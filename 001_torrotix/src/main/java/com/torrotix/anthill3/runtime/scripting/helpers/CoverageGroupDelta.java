/*
 * Pairs two coverage results for one group and computes each metric's change as the after value
 * minus the before value. For example, line coverage going from 80.0 to 72.5 gives -7.5. A delta
 * is null when either side lacks that metric. Both groups must be non-null, because the
 * constructor reads them directly. The name is taken from the after group.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.coverage.CoverageGroup;

public class CoverageGroupDelta {
    
    private final CoverageGroup before;
    private final CoverageGroup after;
    private final Double linePercentageDelta;
    private final Double methodPercentageDelta;
    private final Double branchPercentageDelta;
    private final Double complexityDelta;
    
    public CoverageGroupDelta(CoverageGroup before, CoverageGroup after) {
        this.before = before;
        this.after = after;

        // Each metric is checked separately, so one missing metric leaves only its own delta null.
        if (after.getLinePercentage() != null && before.getLinePercentage() != null) {
            linePercentageDelta = after.getLinePercentage() - before.getLinePercentage();
        }
        else {
            linePercentageDelta = null;
        }
        
        if (after.getComplexity() != null && before.getComplexity() != null) {
            complexityDelta = after.getComplexity() - before.getComplexity();
        }
        else {
            complexityDelta = null;
        }
        
        if (after.getMethodPercentage() != null && before.getMethodPercentage() != null) {
            methodPercentageDelta = after.getMethodPercentage() - before.getMethodPercentage();
        }
        else {
            methodPercentageDelta = null;
        }
        
        if (after.getBranchPercentage() != null && before.getBranchPercentage() != null) {
            branchPercentageDelta = after.getBranchPercentage() - before.getBranchPercentage();
        }
        else {
            branchPercentageDelta = null;
        }
    }
    
    public String getName() {
        return getAfter().getName();
    }
    
    public CoverageGroup getBefore() {
        return before;
    }

    public CoverageGroup getAfter() {
        return after;
    }
    
    public Double getComplexityDelta() {
        return complexityDelta;
    }
    
    public Double getLinePercentageDelta() {
        return linePercentageDelta;
    }
    
    public Double getMethodPercentageDelta() {
        return methodPercentageDelta;
    }
    
    public Double getBranchPercentageDelta() {
        return branchPercentageDelta;
    }
}
