package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.coverage.CoverageGroup;
import com.torrotix.anthill3.domain.coverage.CoverageReport;
import com.torrotix.commons.util.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Defines a generic view for representing coverage data as results over a period of time.
 */
public class CoverageTrendView
implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<CoverageReport> reports = new ArrayList<CoverageReport>();
    private final Set<CoverageGroup> addedGroups = new HashSet<CoverageGroup>();
    private final Set<CoverageGroup> removedGroups = new HashSet<CoverageGroup>();
    private final Set<CoverageGroupDelta> commonGroupDelta =
                        new HashSet<CoverageGroupDelta>();

    private final List<CoverageGroupDelta> mostIncreasedLineDelta = new ArrayList<CoverageGroupDelta>();
    private final List<CoverageGroupDelta> mostDecreasedLineDelta = new ArrayList<CoverageGroupDelta>();

    private final List<CoverageGroupDelta> mostIncreasedMethodDelta = new ArrayList<CoverageGroupDelta>();
    private final List<CoverageGroupDelta> mostDecreasedMethodDelta = new ArrayList<CoverageGroupDelta>();

    private final List<CoverageGroupDelta> mostIncreasedBranchDelta = new ArrayList<CoverageGroupDelta>();
    private final List<CoverageGroupDelta> mostDecreasedBranchDelta = new ArrayList<CoverageGroupDelta>();

    private final List<CoverageGroupDelta> mostIncreasedComplexityDelta = new ArrayList<CoverageGroupDelta>();
    private final List<CoverageGroupDelta> mostDecreasedComplexityDelta = new ArrayList<CoverageGroupDelta>();

    /**
     * Constructor.
     *
     * @param  report  the report from which the history data is gathered.
     * @param  since   a report to which data will be compared.
     */
    CoverageTrendView(CoverageReport report, CoverageReport since) {
        // The report under view becomes the first element and the baseline the last. That is where
        // the array constructor, getReport and getReportSince look for them.
        this(new CoverageReport[]{report, since});
    }

    /**
     * Constructor.
     *
     * Note: This code will only consider groups with the same name and will not traverse the
     * coverage group hierarchy for these results.
     *
     * @param  reports  the array of reports to use in the initialization of this view.
     */
    CoverageTrendView(CoverageReport[] reports) {
        // Only the first and last reports are compared, and any in between are kept only for
        // getReports. An empty array fails below with IndexOutOfBoundsException. A single report
        // is compared with itself, so nothing is added or removed and every group is common.
        this.reports.addAll(Arrays.asList(reports));

        // create a set of coverage reports for comparison
        List<Map<String, CoverageGroup>> reportMaps = new ArrayList<Map<String, CoverageGroup>>();
        for (CoverageReport r : reports) {
            Map<String, CoverageGroup> map = new HashMap<String, CoverageGroup>();
            for (CoverageGroup group : r.getCoverageGroupArray()) {
                // Groups are matched across reports by name alone. If one report holds two groups
                // with the same name, the later one in its array replaces the earlier, and only
                // that one takes part in the comparison.
                map.put(group.getName(), group);
            }
            reportMaps.add(map);
        }
        // Index 0 is the current report and the last index is the baseline, matching getReport and
        // getReportSince.
        Map<String, CoverageGroup> reportMap = reportMaps.get(0);
        Map<String, CoverageGroup> sinceMap = reportMaps.get(reportMaps.size() - 1);

        // newly added groups
        Set<String> addedGroupNames = new HashSet<String>(reportMap.keySet());
        // Added means present in the current report but absent from the baseline, so the current
        // report's group object is the one kept.
        addedGroupNames.removeAll(sinceMap.keySet());
        for (String groupName : addedGroupNames) {
            addedGroups.add(reportMap.get(groupName));
        }

        // removed groups
        Set<String> removedGroupNames = new HashSet<String>(sinceMap.keySet());
        // Removed means present only in the baseline, so the baseline's group object is kept
        // because the current report has none.
        removedGroupNames.removeAll(reportMap.keySet());
        for (String groupName : removedGroupNames) {
            removedGroups.add(sinceMap.get(groupName));
        }

        // get group name set
        Set<String> commonGroupNames = new HashSet<String>();
        commonGroupNames.addAll(reportMap.keySet());
        commonGroupNames.retainAll(sinceMap.keySet());

        // add coverage groups in common because we can only compare these
        for (String groupName : commonGroupNames) {
            // The baseline group is passed first and the current group second. Swapping them would
            // change the direction of every delta and move entries between the increase and
            // decrease lists.
            CoverageGroup before = sinceMap.get(groupName);
            CoverageGroup after = reportMap.get(groupName);
            CoverageGroupDelta change =
                new CoverageGroupDelta(before, after);
            commonGroupDelta.add(change);
        }

        // These must run after commonGroupDelta is filled, since each one copies it. If no group
        // names are shared, every list stays empty.
        initTopLineIncrease();
        initTopLineDecrease();
        initTopBranchIncrease();
        initTopBranchDecrease();
        initTopMethodIncrease();
        initTopMethodDecrease();
        initTopComplexityIncrease();
        initTopComplexityDecrease();
    }

    protected void initTopLineIncrease() {
        // Each list is filled once from the constructor. A later call on a non-empty list throws
        // rather than appending a second copy of the common deltas.
        if (!mostIncreasedLineDelta.isEmpty()) {
            throw new IllegalStateException(
                    "Can not call init methods more than once");
        }

        // compute line coverage changes
        mostIncreasedLineDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostIncreasedLineDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getLinePercentageDelta();
            // Null means no line delta is available. Zero is dropped here and in the decrease
            // filter, so unchanged groups appear in neither list.
            if (value == null || value <= 0) itr.remove();
        }
        // retainTopTen sorts by the reverse of the comparator it is given. Passing the comparator
        // reversed here and unreversed in initTopLineDecrease ranks the two lists in opposite
        // directions.
        retainTopTen(mostIncreasedLineDelta, Collections.reverseOrder(new CoverageGroupLineDeltaComparator()));
    }

    protected void initTopLineDecrease() {
        if (!mostDecreasedLineDelta.isEmpty()) {
            throw new IllegalStateException(
                    "Can not call init methods more than once"
                    );
        }

        // compute line coverage changes
        mostDecreasedLineDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostDecreasedLineDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getLinePercentageDelta();
            // Mirror of the increase filter: only strictly negative deltas remain.
            if (value == null || value >= 0) itr.remove();
        }
        retainTopTen(mostDecreasedLineDelta, new CoverageGroupLineDeltaComparator());
    }

    protected void initTopBranchIncrease() {
        if (!mostIncreasedBranchDelta.isEmpty()) {
            throw new IllegalStateException(
                    "Can not call init methods more than once"
                    );
        }

        // compute branch coverage changes
        mostIncreasedBranchDelta.addAll(getCommonGroupChanges());

        // remove all null and non-positive branch deltas
        ListIterator<CoverageGroupDelta> itr = mostIncreasedBranchDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getBranchPercentageDelta();
            if (value == null || value <= 0) itr.remove();
        }
        retainTopTen(mostIncreasedBranchDelta,
                Collections.reverseOrder(new CoverageGroupBranchDeltaComparator()));
    }

    protected void initTopBranchDecrease() {
        if (!mostDecreasedBranchDelta.isEmpty()) {
            throw new IllegalStateException(
                    "Can not call init methods more than once"
                    );
        }

        // compute branch coverage changes
        mostDecreasedBranchDelta.addAll(getCommonGroupChanges());

        // remove all null and non-negative branch deltas
        ListIterator<CoverageGroupDelta> itr = mostDecreasedBranchDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getBranchPercentageDelta();
            if (value == null || value >= 0) itr.remove();
        }
        retainTopTen(mostDecreasedBranchDelta, new CoverageGroupBranchDeltaComparator());
    }

    protected void initTopMethodIncrease() {
        if (!mostIncreasedMethodDelta.isEmpty()) {
            throw new IllegalStateException(
                    "Can not call init methods more than once"
                    );
        }

        // compute method coverage changes
        mostIncreasedMethodDelta.addAll(getCommonGroupChanges());

        // remove all null and non-positive method deltas
        ListIterator<CoverageGroupDelta> itr = mostIncreasedMethodDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getMethodPercentageDelta();
            if (value == null || value <= 0) itr.remove();
        }
        retainTopTen(mostIncreasedMethodDelta,
                Collections.reverseOrder(new CoverageGroupMethodDeltaComparator()));
    }

    protected void initTopMethodDecrease() {
        if (!mostDecreasedMethodDelta.isEmpty()) {
            throw new IllegalStateException(
                    "Can not call init methods more than once"
                    );
        }

        // compute method coverage changes
        mostDecreasedMethodDelta.addAll(getCommonGroupChanges());

        // remove all null and non-negative method deltas
        ListIterator<CoverageGroupDelta> itr = mostDecreasedMethodDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getMethodPercentageDelta();
            if (value == null || value >= 0) itr.remove();
        }
        retainTopTen(mostDecreasedMethodDelta, new CoverageGroupMethodDeltaComparator());
    }

    protected void initTopComplexityIncrease() {
        if (!mostIncreasedComplexityDelta.isEmpty()) {
            throw new IllegalStateException(
                    "Can not call init methods more than once"
                    );
        }

        // compute complexity changes
        mostIncreasedComplexityDelta.addAll(getCommonGroupChanges());

        // remove all null and non-positive complexity deltas
        ListIterator<CoverageGroupDelta> itr = mostIncreasedComplexityDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getComplexityDelta();
            if (value == null || value <= 0) itr.remove();
        }
        retainTopTen(mostIncreasedComplexityDelta,
                Collections.reverseOrder(new CoverageGroupComplexityDeltaComparator()));
    }

    protected void initTopComplexityDecrease() {
        if (!mostDecreasedComplexityDelta.isEmpty()) {
            throw new IllegalStateException(
                    "Can not call init methods more than once"
                    );
        }

        // compute complexity changes
        mostDecreasedComplexityDelta.addAll(getCommonGroupChanges());

        // remove all null and non-negative complexity deltas
        ListIterator<CoverageGroupDelta> itr = mostDecreasedComplexityDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getComplexityDelta();
            if (value == null || value >= 0) itr.remove();
        }
        retainTopTen(mostDecreasedComplexityDelta, new CoverageGroupComplexityDeltaComparator());
    }

    /**
     * Returns the report that is the basis for this view.
     *
     * @return  a report that is the basis for this view.
     */
    public CoverageReport getReport() {
        return reports.get(0);
    }

    /**
     * Returns the report to which changes are tracked.
     *
     * @return  the last report to which changes are tracked for this view.
     */
    public CoverageReport getReportSince() {
        return reports.get(reports.size() - 1);
    }

    /**
     * Returns the reports upon which this view is based.
     *
     * @return the reports upon which this view is based.
     */
    public CoverageReport[] getReports() {
        // A new array is built on every call, so changes to it do not reach this view.
        return reports.toArray(new CoverageReport[0]);
    }

    /**
     * Returns a set of coverage group changes. The changes represent coverage groups that occur
     * in both the latest version report and this generation of report.
     *
     * @return  a set of coverage group changes.
     */
    public Set<CoverageGroupDelta> getCommonGroupChanges() {
        // This is a read-only view of the live set, not a copy.
        return Collections.unmodifiableSet(commonGroupDelta);
    }

    /**
     * Returns the added coverage group set. These are the groups that exist in the latest
     * report but not the named report.
     *
     * @return  the added coverage group set.
     */
    public Set<CoverageGroup> getAddedGroups() {
        return Collections.unmodifiableSet(addedGroups);
    }

    /**
     * Returns the removed coverage group set. These are the groups that exist in the named
     * report but not the latest report.
     *
     * @return  the removed coverage group set.
     */
    public Set<CoverageGroup> getRemovedGroups() {
        return Collections.unmodifiableSet(removedGroups);
    }

    /**
     * Returns the the change in line coverage percentage.
     *
     * @return  the the change in line coverage percentage.
     */
    public Double getLinePercentageChange() {
        // Null when either report has no line percentage. The result is current minus baseline, so
        // a rise from 80.0 to 82.5 gives 2.5 and a fall gives a negative value.
        if (getReport().getLinePercentage() != null &&
                getReportSince().getLinePercentage() != null) {
            return getReport().getLinePercentage() -
                    getReportSince().getLinePercentage();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the the change in method coverage percentage.
     *
     * @return  the the change in method coverage percentage.
     */
    public Double getMethodPercentageChange() {
        if (getReport().getMethodPercentage() != null &&
                getReportSince().getMethodPercentage() != null) {
            return getReport().getMethodPercentage() -
                    getReportSince().getMethodPercentage();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the the change in branch coverage percentage.
     *
     * @return  the the change in branch coverage percentage.
     */
    public Double getBranchPercentageChange() {
        if (getReport().getBranchPercentage() != null &&
                getReportSince().getBranchPercentage() != null) {
            return getReport().getBranchPercentage() -
                    getReportSince().getBranchPercentage();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the most improved line coverage changes.
     *
     * @return  the most improved line coverage changes
     */
    public List<CoverageGroupDelta> getMostIncreasedLineCoverage() {
        // This returns the internal list itself, with no copy or read-only wrapper, so a caller
        // that modifies it changes this view.
        return mostIncreasedLineDelta;
    }

    /**
     * Returns the least improved line coverage changes.
     *
     * @return  the least improved line coverage changes
     */
    public List<CoverageGroupDelta> getMostDecreasedLineCoverage() {
        return mostDecreasedLineDelta;
    }

    /**
     * Returns the most improved method coverage changes.
     *
     * @return  the most improved method coverage changes
     */
    public List<CoverageGroupDelta> getMostIncreasedMethodCoverage() {
        return mostIncreasedMethodDelta;
    }

    /**
     * Returns the least improved method coverage changes.
     *
     * @return  the least improved method coverage changes
     */
    public List<CoverageGroupDelta> getMostDecreasedMethodCoverage() {
        return mostDecreasedMethodDelta;
    }

    /**
     * Returns the most improved branch coverage changes.
     *
     * @return  the most improved branch coverage changes
     */
    public List<CoverageGroupDelta> getMostIncreasedBranchCoverage() {
        return mostIncreasedBranchDelta;
    }

    /**
     * Returns the least improved branch coverage changes.
     *
     * @return  the least improved branch coverage changes
     */
    public List<CoverageGroupDelta> getMostDecreasedBranchCoverage() {
        return mostDecreasedBranchDelta;
    }

    /**
     * Returns the most increased complexity changes.
     *
     * @return  the most increased complexity changes
     */
    public List<CoverageGroupDelta> getMostIncreasedComplexity() {
        return mostIncreasedComplexityDelta;
    }

    /**
     * Returns the most decreased complexity changes.
     *
     * @return  the most decreased complexity changes
     */
    public List<CoverageGroupDelta> getMostDecreasedComplexity() {
        return mostDecreasedComplexityDelta;
    }

    public CoverageTrendLineCoverageDatasetProducer getLineCoverageDatasetProducer() {
        // A new producer is built on every call, and each one reads from this view.
        return new CoverageTrendLineCoverageDatasetProducer(this);
    }

    public CoverageTrendMethodCoverageDatasetProducer getMethodCoverageDatasetProducer() {
        return new CoverageTrendMethodCoverageDatasetProducer(this);
    }

    public CoverageTrendBranchCoverageDatasetProducer getBranchCoverageDatasetProducer() {
        return new CoverageTrendBranchCoverageDatasetProducer(this);
    }

    public CoverageTrendGroupCountDatasetProducer getGroupCountDatasetProducer() {
        return new CoverageTrendGroupCountDatasetProducer(this);
    }

    // UTILITY
    //----------------------------------------------------------------------------------------//

    /**
     * Sorts the given list using the given comparator and retains only the top ten items based
     * on their comparison.
     *
     * @param <T>   the type to compare with the comparator.
     * @param list  the list which to sort and retain only most significant data.
     * @param comp  the comparator used to order the list of items.
     */
    protected <T> void retainTopTen(List<T> list, Comparator<? super T> comp) {
        // Sorting by the reversed comparator puts first the items the comparator ranks highest.
        // After this, index 9 holds the lowest-ranked item of the top ten.
        Collections.sort(list, Collections.reverseOrder(comp));

        // Lists of ten or fewer are only sorted. Longer lists pass the tenth item as the cut-off
        // to CollectionUtil.retainAllGreaterOrEqual, so items that tie with it are handled by that
        // method, not by position.
        if (list.size() > 10) {
            CollectionUtil.retainAllGreaterOrEqual(list, comp, list.get(9));
        }
    }
}
