/*
 * Sorts coverage deltas by complexity change, smallest first.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import java.util.Comparator;

class CoverageGroupComplexityDeltaComparator implements Comparator<CoverageGroupDelta> {
    @Override
    public int compare(CoverageGroupDelta arg0, CoverageGroupDelta arg1) {
        return Double.compare(arg0.getComplexityDelta(), arg1.getComplexityDelta());
    }
}
