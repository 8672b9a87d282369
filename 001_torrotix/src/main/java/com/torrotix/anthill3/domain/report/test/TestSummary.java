/*
 * Holds a success fraction between 0.0 and 1.0, starting at 1.0, and the setter rejects any value
 * outside that range.
 */
package com.torrotix.anthill3.domain.report.test;

public class TestSummary {

    private double successPercentage = 1.0;
    
    public void setSuccessPercentage(double percent) {
        // Both bounds are inclusive, so 0.0 and 1.0 pass but 1.5 throws.
        if (percent < 0.0 || percent > 1.0) { 
            throw new IllegalArgumentException(
                    "Success percentage must be between 0 and 1. "
                    + percent + " is not allowed.");
        }
        
        successPercentage = percent;
    }
    
    public double getSuccessPercentage() {
        return successPercentage;
    }
}
