/*
 * Sorts coverage deltas by branch-percentage change, smallest first, so the largest drops lead.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import java.util.Comparator;

class CoverageGroupBranchDeltaComparator implements Comparator<CoverageGroupDelta> {
    @Override
    public int compare(CoverageGroupDelta arg0, CoverageGroupDelta arg1) {
        return Double.compare(arg0.getBranchPercentageDelta(), arg1.getBranchPercentageDelta());
    }
}
