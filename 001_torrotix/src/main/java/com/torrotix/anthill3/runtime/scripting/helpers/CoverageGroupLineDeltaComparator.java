package com.torrotix.anthill3.runtime.scripting.helpers;

import java.util.Comparator;

/**
 * Comparator for comparing the line percentage delta of 2 coverage group deltas.
 */
class CoverageGroupLineDeltaComparator implements Comparator<CoverageGroupDelta> {

    @Override
    public int compare(CoverageGroupDelta delta1, CoverageGroupDelta delta2) {
        // Sorts in ascending order of line percentage delta. Double.compare puts NaN after every
        // number and -0.0 before 0.0.
        return Double.compare(delta1.getLinePercentageDelta(), 
                              delta2.getLinePercentageDelta());
    }
}
