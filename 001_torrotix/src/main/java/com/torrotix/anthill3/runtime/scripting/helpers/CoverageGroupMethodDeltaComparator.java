package com.torrotix.anthill3.runtime.scripting.helpers;

import java.util.Comparator;

/**
 * Comparator for comparing the method percentage delta of 2 coverage group deltas.
 */
class CoverageGroupMethodDeltaComparator implements Comparator<CoverageGroupDelta> {

    @Override
    public int compare(CoverageGroupDelta delta1, CoverageGroupDelta delta2) {
        // Sorts in ascending order of method percentage delta. Double.compare puts NaN after every
        // number and -0.0 before 0.0, so the order stays total.
        return Double.compare(delta1.getMethodPercentageDelta(), 
                              delta2.getMethodPercentageDelta());
    }
}
