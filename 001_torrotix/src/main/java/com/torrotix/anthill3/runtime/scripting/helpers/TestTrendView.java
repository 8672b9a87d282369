package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeChangeSet;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.test.TestCase;
import com.torrotix.anthill3.domain.test.TestReport;
import com.torrotix.anthill3.domain.test.TestSuite;
import com.torrotix.commons.util.Duration;

import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * TestTrendView is a facade object intended to make test reporting easier in
 * autoprocesses.
 */
public final class TestTrendView
    implements Serializable {

    /**
     * The version ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Results that match this, ignoring case, count as successes.
     */
    private static final String SUCCESS = "success";
    /**
     * One decimal place, at least one integer digit: 0.875 * 100 formats as "87.5", and 1.0 * 100
     * as "100.0".
     */
    private static final DecimalFormat percentFormat =
        new DecimalFormat("##0.0");

    /**
     * The provided test reports.
     */
    private TestReport[] reports;

    /**
     * Associated build lives.
     */
    private BuildLife[] buildLives;

    /**
     * Helper class to track how long tests take to run.
     */
    public static abstract class TestDuration
        implements Comparable {

        /**
         * The test name.
         */
        protected String name;

        /**
         * The number of tests.
         */
        protected int numOfTests = 0;

        /**
         * The number of successes for this.
         */
        protected int numOfSuccesses = 0;

        /**
         * The accumulated duration.
         */
        protected long duration = 0;

        /**
         * @return The test name.
         */
        public String getName() {
            return name;
        }

        /**
         * @return The number of tests.
         */
        public int getNumberOfTests() {
            return numOfTests;
        }

        /**
         * @return The number of successful test cases.
         */
        public int getNumberOfSuccesses() {
            return numOfSuccesses;
        }

        /**
         * @return The average duration.
         */
        public double getAverageDuration() {
            // Mean per accumulated test, e.g. three runs of 100, 200 and 300 give 200. With
            // numOfTests at 0 this is NaN (0/0) or Infinity.
            return (double)duration / (double)(this.numOfTests);
        }

        /**
         * @return The formatted average duration.
         */
        public String getFormattedAverageDuration() {
            // The cast drops the fraction, and a NaN average becomes 0.
            Duration duration = new Duration((long)getAverageDuration());
            return duration.getLeastUnit(true, true);
        }

        /**
         * @return The success rate as a fraction of the number of tests.
         */
        public double getSuccessRate() {
            // Fraction from 0 to 1, e.g. 3 successes of 4 tests gives 0.75.
            return (double)numOfSuccesses / (double)(this.numOfTests);
        }
    }

    /**
     * Helper class to track how long tests take to run.
     */
    public static class TestCaseDuration
        extends TestDuration {
        /**
         * Overwritten by every added case, so it ends up holding the suite of the last report
         * accumulated.
         */
        private String suiteName;
        private long successDuration = 0;

        /**
         * Constructor.
         */
        private TestCaseDuration() {
        }

        /**
         * Adds a test case to this duration accumulation object.
         *
         * @param test The test case to add.
         */
        private void addTest(TestCase test) {
            // Name and suite come from the last case added. Grouping uses only the suite name and
            // getName(), so the class name shown here is that of whichever case came last.
            this.name = test.getName();
            if (test.getClassName() != null) {
                this.name = test.getClassName() + " . " + this.name;
            }
            this.suiteName = test.getTestSuite().getName();

            numOfTests++;
            duration += (long)test.getTime();

            // Only successful runs feed successDuration, so failed run times never affect the
            // average success duration.
            if (SUCCESS.equalsIgnoreCase(test.getResult())) {
                numOfSuccesses++;
                successDuration += (long)test.getTime();
            }
        }

        /**
         * @return The suite name.
         */
        public String getSuiteName() {
            return suiteName;
        }

        /**
         * @return The average success duration.
         */
        public double getAverageSuccessDuration() {
            // With no successes this is 0/0, which is NaN; the formatted form then shows a zero
            // duration, because (long)NaN is 0.
            return (double)successDuration / (double)(numOfSuccesses);
        }

        /**
         * @return The formatted average success duration.
         */
        public String getFormattedAverageSuccessDuration() {
            Duration duration = new Duration((long)getAverageSuccessDuration());
            return duration.getLeastUnit(true, true);
        }

        /**
         * Compares this object to another, longest average duration first.
         *
         * @param o The object to compare to.
         *
         * @return -1 if this has a longer average duration than o, 1 if a
         * shorter one, 0 otherwise.
         */
        @Override
        public int compareTo(Object o) {
            int result = 0;
            // Longest average first. Objects of any other type, and NaN averages, compare as
            // equal.
            if (o instanceof TestCaseDuration) {
                TestCaseDuration duration = (TestCaseDuration)o;
                double myAvg = getAverageDuration();
                double compAvg = duration.getAverageDuration();
                if (myAvg > compAvg) {
                    result = -1;
                }
                else if (myAvg < compAvg) {
                    result = 1;
                }
            }
            return result;
        }
    }

    /**
     * Helper class to track how long test suites take to run.
     */
    public static class TestSuiteDuration
        extends TestDuration {

        /**
         * Counts how many reports held a suite of this name; tests, successes and duration are
         * summed across all of them.
         */
        private int numOfSuites = 0;

        /**
         * Constructor.
         */
        private TestSuiteDuration() {
        }

        /**
         * Adds a test suite to accumulate results for.
         *
         * @param suite The suite to add.
         */
        private void addSuite(TestSuite suite) {
            name = suite.getName();
            numOfSuites++;
            // If every added suite reports zero tests, the averages and the success rate become
            // NaN or Infinity.
            numOfTests += suite.getNumberOfTests();
            numOfSuccesses += suite.getNumberOfSuccesses();
            duration += suite.getTime();
        }

        /**
         * @return The number of suites accumulated.
         */
        public int getNumberOfSuites() {
            return numOfSuites;
        }

        /**
         * Compares this object to another, longest average duration first.
         *
         * @param o The object to compare to.
         *
         * @return -1 if this has a longer average duration than o, 1 if a
         * shorter one, 0 otherwise.
         */
        @Override
        public int compareTo(Object o) {
            int result = 0;
            if (o instanceof TestSuiteDuration) {
                TestSuiteDuration duration = (TestSuiteDuration)o;
                double myAvg = getAverageDuration();
                double compAvg = duration.getAverageDuration();
                if (myAvg > compAvg) {
                    result = -1;
                }
                else if (myAvg < compAvg) {
                    result = 1;
                }
            }
            return result;
        }
    }

    /**
     * JfreeChart dataset generation for success rate over time.
     */
    protected static class TestTrendSuccessRateDatasetProducer
        implements DatasetProducer,
                   CategoryToolTipGenerator {

        /**
         * The version ID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The test reports.
         * There may be 1 or more than 1.
         */
        private List<TestReport> reportList = new ArrayList<TestReport>();

        /**
         * Constructor.
         *
         * @param reports The test reports to use.
         */
        public TestTrendSuccessRateDatasetProducer(TestReport[] reports) {

            // Reports arrive newest first, so reversing puts the oldest on the left of the chart.
            // The caller's array stays in its order.
            Collections.addAll(reportList, reports);
            Collections.reverse(reportList);
        }

        /**
         * @see
         * de.laures.cewolf.DatasetProducer#getProducerId()
         */
        public String getProducerId() {
            // Every instance of this class reports the same id.
            return this.getClass().getName();
        }

        /**
         * @see
         * de.laures.cewolf.DatasetProducer#hasExpired(
         * Map, Date)
         */
        public boolean hasExpired(Map params, Date since) {
            // The producer is always produced fresh.
            return true;
        }

        /**
         * @see
         * de.laures.cewolf.DatasetProducer#produceDataset(
         * Map)
         */
        public Object produceDataset(Map params)
            throws DatasetProduceException {
            DefaultCategoryDataset dataset =
                new DefaultCategoryDataset();

            for (int r = 0; r < reportList.size(); r++) {
                TestReport report = reportList.get(r);
                // Plotted as 0 to 100. There is one category per report id, so ids must be
                // distinct: a repeated id replaces the earlier value, and list indexes then no
                // longer match categories.
                dataset.addValue(report.getSuccessPercentage() * 100,
                                 "success rate", report.getId());
            }

            return dataset;
        }

        /**
         * @see de.laures.cewolf.tooltips.CategoryToolTipGenerator#generateToolTip(
         * org.jfree.data.category.CategoryDataset, int, int)
         */
        @Override
        public String generateToolTip(CategoryDataset categoryDataset,
                                      int series,
                                      int index) {
            // List index mirrors the chart category.
            TestReport report = reportList.get(index);
            BuildLife buildLife = getBuildLifeForReport(report);
            // The stamp is preferred; a null or empty stamp falls back to the build life id.
            String stamp = buildLife.getLatestStampValue();
            // Dates use the JVM default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            StringBuilder sb = new StringBuilder();
            // Example: 7 successes of 8 tests gives "7/8 (87.5%) for ", then the stamp or id, " on
            // " and the start date.
            sb.append(report.getNumberOfSuccesses())
                .append("/").append(report.getNumberOfTests())
                .append(" (").append(percentFormat.format(
                                         report.getSuccessPercentage() * 100))
                .append("%) ");

            if (stamp != null && stamp.length() > 0) {
                sb.append("for ").append(buildLife.getLatestStampValue());
            }
            else {
                sb.append("for ").append(buildLife.getId());
            }

            sb.append(" on ").append(df.format(buildLife.getStartDate()));

            return sb.toString();
        }
    }

    /**
     * JfreeChart dataset generation for number of tests over time.
     */
    protected static class TestTrendNumOfTestsDatasetProducer
        implements DatasetProducer,
                   CategoryToolTipGenerator {

        /**
         * The version ID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The test reports.
         * There may be 1 or more than 1.
         */
        private List<TestReport> reportList = new ArrayList<TestReport>();

        /**
         * Constructor.
         *
         * @param reports The test reports to use.
         */
        public TestTrendNumOfTestsDatasetProducer(TestReport[] reports) {
            Collections.addAll(reportList, reports);
            Collections.reverse(reportList);
        }

        /**
         * @see
         * de.laures.cewolf.DatasetProducer#getProducerId()
         */
        public String getProducerId() {
            return this.getClass().getName();
        }

        /**
         * @see
         * de.laures.cewolf.DatasetProducer#hasExpired(
         * Map, Date)
         */
        public boolean hasExpired(Map params, Date since) {
            // The producer is always produced fresh.
            return true;
        }

        /**
         * @see
         * de.laures.cewolf.DatasetProducer#produceDataset(
         * Map)
         */
        public Object produceDataset(Map params)
            throws DatasetProduceException {
            DefaultCategoryDataset dataset =
                new DefaultCategoryDataset();

            for (int r = 0; r < reportList.size(); r++) {
                TestReport report = reportList.get(r);
                // Test count per report, oldest first.
                dataset.addValue(report.getNumberOfTests(),
                                 "num of tests",
                                 report.getId());
            }

            return dataset;
        }

        /**
         * @see de.laures.cewolf.tooltips.CategoryToolTipGenerator#generateToolTip(
         * org.jfree.data.category.CategoryDataset, int, int)
         */
        @Override
        public String generateToolTip(CategoryDataset categoryDataset,
                                      int series,
                                      int index) {
            // List index mirrors the chart category.
            TestReport report = reportList.get(index);
            // Same tooltip text as the success rate producer.
            BuildLife buildLife = getBuildLifeForReport(report);
            String stamp = buildLife.getLatestStampValue();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            StringBuilder sb = new StringBuilder();
            sb.append(report.getNumberOfSuccesses())
                .append("/").append(report.getNumberOfTests())
                .append(" (").append(percentFormat.format(
                                         report.getSuccessPercentage() * 100))
                .append("%) ");

            if (stamp != null && stamp.length() > 0) {
                sb.append("for ").append(buildLife.getLatestStampValue());
            }
            else {
                sb.append("for ").append(buildLife.getId());
            }

            sb.append(" on ").append(df.format(buildLife.getStartDate()));

            return sb.toString();
        }
    }

    /**
     * Internal comparator for TestSuiteDuration.
     */
    private static class TestSuiteDurationSuccessRateComparator
        implements Comparator {

        /**
         * @see java.util.Comparator#compare(Object o1, Object o2)
         */
        public int compare(Object o1, Object o2) {
            int result = 0;
            // Ascending, lowest success rate first, which is the reverse of the duration orders.
            // Any argument that is not a suite duration compares as equal.
            if (o1 instanceof TestSuiteDuration &&
                o2 instanceof TestSuiteDuration) {
                TestSuiteDuration d1 = (TestSuiteDuration)o1;
                TestSuiteDuration d2 = (TestSuiteDuration)o2;
                double myAvg = d1.getSuccessRate();
                double compAvg = d2.getSuccessRate();
                if (myAvg > compAvg) {
                    result = 1;
                }
                else if (myAvg < compAvg) {
                    result = -1;
                }
            }
            return result;
        }
    }

    /**
     * Helper method to get the build life for a report.
     *
     * @param report The report to get the associated build life with.
     *
     * @return The associated build life.
     */
    private static BuildLife getBuildLifeForReport(TestReport report) {
        // Throws ClassCastException unless the report's job trace is a BuildLifeJobTrace.
        BuildLifeJobTrace jobTrace = (BuildLifeJobTrace)report.getJobTrace();
        return jobTrace.getBuildLife();
    }

    /**
     * Filled only in the constructor. Getters return these lists, or views of them, so changes
     * made by callers show up here.
     */
    private List<TestCaseDuration> testDurationList =
        new ArrayList<TestCaseDuration>();
    private List<TestSuiteDuration> suiteDurationList =
        new ArrayList<TestSuiteDuration>();
    private List<TestCase> addedTests = new ArrayList<TestCase>();
    private List<TestCase> removedTests = new ArrayList<TestCase>();
    private List<TestCase> brokenTests = new ArrayList<TestCase>();
    private List<TestCase> fixedTests = new ArrayList<TestCase>();

    /**
     * Constructor.
     *
     * @param report The test report to compare the results against.
     * @param since The report to use as the baseline for comparison.
     */
    TestTrendView(TestReport report,
                  TestReport since) {
        // The newer report goes at index 0 and the baseline last, with nothing in between.
        this(new TestReport[] {report, since});
    }

    /**
     * Constructor.
     *
     * @param reports A list or array of test reports to compare, in order.
     */
    TestTrendView(TestReport[] reports) {

        // The array is kept rather than copied. It must have at least one element, because
        // reportMaps[0] is read below.
        this.reports = reports;
        this.buildLives = new BuildLife[reports.length];
        @SuppressWarnings("unchecked")
        Map<String, TestCase>[] reportMaps = new Map[reports.length];

        for (int r = 0; r < reports.length; r++) {
            // Every report must reach a build life through its job trace.
            buildLives[r] = getBuildLifeForReport(reports[r]);
            reportMaps[r] = reportToMap(reports[r]);
        }

        // Added and removed tests compare only the first and last reports, so a test that appears
        // and vanishes in between shows in neither.
        Map<String, TestCase> reportMap = reportMaps[0];
        Map<String, TestCase> sinceMap = reportMaps[reportMaps.length - 1];

        // With a single report both maps are the same, so nothing is added or removed and the
        // fixed/broken walk never runs.
        Set<Map.Entry<String, TestCase>> entrySet = reportMap.entrySet();
        for (Map.Entry<String, TestCase> entry : entrySet) {
            String key = entry.getKey();
            if (!sinceMap.containsKey(key)) {
                TestCase test = entry.getValue();
                addedTests.add(test);
            }
        }

        entrySet = sinceMap.entrySet();
        for (Map.Entry<String, TestCase> entry : entrySet) {
            String key = entry.getKey();
            if (!reportMap.containsKey(key)) {
                TestCase test = entry.getValue();
                removedTests.add(test);
            }
        }

        // For each test in the newest report, walk back through older reports while its result
        // stays the same. The first change decides the outcome.
        entrySet = reportMap.entrySet();
        for (Map.Entry<String, TestCase> entry : entrySet) {
            String key = entry.getKey();
            TestCase test = entry.getValue();

            // Determine if a test was fixed or broken.
            for (int r = 1; r < reports.length; r++) {
                sinceMap = reportMaps[r];
                TestCase prevTest = sinceMap.get(key);
                // A test missing from an older report ends the walk with no verdict.
                if (prevTest == null) {
                    break;
                }
                // Exact comparison here, while the success checks ignore case. getResult() must
                // not be null on the newer side.
                if (!test.getResult().equals(prevTest.getResult())) {
                    if (SUCCESS.equalsIgnoreCase(test.getResult())) {
                        // After the reassignment below, test can be a case from an older report,
                        // namely the one just newer than the change. For results success, success,
                        // failure (newest first), the case from reports[1] is recorded.
                        fixedTests.add(test);
                        break;
                    }
                    else if (SUCCESS.equalsIgnoreCase(prevTest.getResult())) {
                        brokenTests.add(test);
                    }
                    break;
                }
                // Keep comparing, using this older case as the newer side.
                test = prevTest;
            }
        }

        Map<String, TestCaseDuration> test2durationMap =
            new HashMap<String, TestCaseDuration>();
        Map<String, TestSuiteDuration> suite2durationMap =
            new HashMap<String, TestSuiteDuration>();
        // Durations sum over all reports, so averages cover the whole history rather than only the
        // newest run.
        for (int r = 0; r < reports.length; r++) {
            reportToDurationMaps(reports[r], suite2durationMap, test2durationMap);
        }

        testDurationList.addAll(test2durationMap.values());
        // Longest average first, per TestCaseDuration.compareTo.
        Collections.sort(testDurationList);

        suiteDurationList.addAll(suite2durationMap.values());
        Collections.sort(suiteDurationList);
    }

    /**
     * @return The first report.
     */
    public TestReport getReport() {
        return reports[0];
    }

    /**
     * @return The last report, used as the baseline.
     */
    public TestReport getReportSince() {
        return reports[reports.length - 1];
    }

    /**
     * @return The reports list.
     */
    public TestReport[] getReports() {
        // The caller gets a new array, but the report objects are shared.
        return ObjectUtils.clone(reports);
    }

    /**
     * The difference in success rate between the test suites.
     *
     * @return The change in success rate.
     */
    public double getSuccessRateChange() {
        // Fractions, not percentage points: 0.9 against a baseline of 0.8 gives 0.1. A positive
        // value means improvement.
        return getReport().getSuccessPercentage()
        - getReportSince().getSuccessPercentage();
    }

    /**
     * @return The number of tests added.
     */
    public int getNumberOfTestsAdded() {
        return addedTests.size();
    }

    /**
     * @return The list of tests added.
     */
    public List<TestCase> getTestsAdded() {
        return addedTests;
    }

    /**
     * @return The number of tests removed.
     */
    public int getNumberOfTestsRemoved() {
        return removedTests.size();
    }

    /**
     * @return The list of tests removed.
     */
    public List<TestCase> getTestsRemoved() {
        return removedTests;
    }

    /**
     * @return The number of tests broken.
     */
    public int getNumberOfTestsBroken() {
        return brokenTests.size();
    }

    /**
     * @return The list of tests broken.
     */
    public List<TestCase> getTestsBroken() {
        return brokenTests;
    }

    /**
     * @return The number of tests fixed.
     */
    public int getNumberOfTestsFixed() {
        return fixedTests.size();
    }

    /**
     * @return The list of tests fixed.
     */
    public List<TestCase> getTestsFixed() {
        return fixedTests;
    }

    /**
     * The difference in number of tests.
     *
     * @return The difference in number of tests.
     */
    public int getNumberOfTestsChange() {
        // Positive when the newest report has more tests than the baseline.
        return getReport().getNumberOfTests()
            - getReportSince().getNumberOfTests();
    }

    /**
     * @return The difference in number of suites.
     */
    public int getNumberOfSuitesChange() {
        return getReport().getNumberOfSuites()
            - getReportSince().getNumberOfSuites();
    }

    /**
     * @see #getLongestTests(int)
     */
    public List<TestCaseDuration> getLongestTests() {
        return getLongestTests(10);
    }

    /**
     * @param numOfTests The max number of tests to get.
     *
     * @return The top tests that take the longest.
     */
    public List<TestCaseDuration> getLongestTests(int numOfTests) {

        // Clamped to the list size; a negative count still makes subList throw. The result is a
        // view of the sorted internal list.
        if (numOfTests > testDurationList.size()) {
            numOfTests = testDurationList.size();
        }

        return testDurationList.subList(0, numOfTests);
    }

    /**
     * @see #getLongestSuites(int)
     */
    public List<TestSuiteDuration> getLongestSuites() {
        return getLongestSuites(5);
    }

    /**
     * @param numOfSuites The max number of suites to get.
     *
     * @return The top suites that take the longest.
     */
    public List<TestSuiteDuration> getLongestSuites(int numOfSuites) {

        if (numOfSuites > suiteDurationList.size()) {
            numOfSuites = suiteDurationList.size();
        }

        return suiteDurationList.subList(0, numOfSuites);
    }

    /**
     * @see #getLeastSuccessfulSuites(int)
     *
     * @return The suites that have the lowest success rate.
     */
    public List<TestSuiteDuration> getLeastSuccessfulSuites() {
        return getLeastSuccessfulSuites(5);
    }

    /**
     * @param numOfSuites The number of suites to get.
     *
     * @return List of at most numOfSuites not fully successful suites with
     * the lowest success rate.
     */
    public List<TestSuiteDuration> getLeastSuccessfulSuites(int numOfSuites) {
        List<TestSuiteDuration> tmpList = new ArrayList<TestSuiteDuration>();
        tmpList.addAll(suiteDurationList);

        // The sort is stable, so suites with equal success rates keep the longest-first order of
        // the copy.
        Collections.sort(tmpList, new TestSuiteDurationSuccessRateComparator());

        // Ascending order puts fully successful suites (rate 1) at the end. Trimming from the end
        // stops at the first suite that is not fully successful.
        for (int i = tmpList.size() - 1; i >= 0; i--) {
            TestSuiteDuration tsd = tmpList.get(i);
            if (tsd.getSuccessRate() >= 1) {
                tmpList.remove(i);
            }
            else {
                break;
            }
        }

        if (numOfSuites > tmpList.size()) {
            numOfSuites = tmpList.size();
        }

        return tmpList.subList(0, numOfSuites);
    }

    /**
     * Gets the change set array associated with the build life associated with
     * the provided test case.
     *
     * @param test The test case to get the change sets for.
     *
     * @return The BuildLife change set array.
     */
    public BuildLifeChangeSet[] getChangesForTestCase(TestCase test) {
        BuildLifeChangeSet[] changes = null;

        // Matched with equals against the report that owns the test's suite. If several match, the
        // last one wins; if none match, the result is null.
        for (int r = 0; r < reports.length; r++) {
            if (reports[r].equals(test.getTestSuite().getTestReport())) {
                changes = buildLives[r].getChangeSetArray();
            }
        }

        return changes;
    }

    /**
     * Creates a dataset producer that can be used as input to a chart script.
     * The dataset covers the reports this object was constructed with.
     *
     * @return The test change summary chart producer.
     */
    public DatasetProducer getSuccessRateProducer() {
        return new TestTrendSuccessRateDatasetProducer(reports);
    }

    /**
     * Creates a dataset producer that can be used as input to a chart script.
     * The dataset covers the reports this object was constructed with.
     *
     * @return The test change summary chart producer.
     */
    public DatasetProducer getNumberOfTestsProducer() {
        return new TestTrendNumOfTestsDatasetProducer(reports);
    }

    /**
     * Gets the key to use in a map for a test case.
     *
     * @param test The test to get the key from.
     *
     * @return The associated key.
     */
    private String getTestKey(TestCase test) {
        // The key ignores the class name, so same-named cases in one suite collide: reportToMap
        // keeps the last one, and the duration maps merge them.
        return test.getTestSuite().getName() + "::" + test.getName();
    }

    /**
     * Converts a test report into a map for easier looking up of tests.
     *
     * @param report The test report to transform.
     *
     * @return A map of keys to test cases.
     */
    private Map<String, TestCase> reportToMap(TestReport report) {
        Map<String, TestCase> map = new HashMap<String, TestCase>();
        TestSuite[] testSuites = report.getTestSuites();
        for (int s = 0; s < testSuites.length; s++) {
            TestCase[] testCases = testSuites[s].getTestCases();
            for (int t = 0; t < testCases.length; t++) {
                map.put(getTestKey(testCases[t]), testCases[t]);
            }
        }
        return map;
    }

    /**
     * Populates duration maps for suites and tests for the provided report.
     *
     * @param report The report to get the durations for.
     * @param suiteMap The map to populate with suite durations.
     * @param testMap The map to populate with test durations.
     */
    private void reportToDurationMaps(TestReport report,
                                      Map<String, TestSuiteDuration> suiteMap,
                                      Map<String, TestCaseDuration> testMap) {
        TestSuite[] testSuites = report.getTestSuites();

        for (int s = 0; s < testSuites.length; s++) {
            // Suites are grouped by name across reports, and a name repeated within one report is
            // merged too.
            TestSuiteDuration tsd = suiteMap.get(testSuites[s].getName());

            if (tsd == null) {
                tsd = new TestSuiteDuration();
                suiteMap.put(testSuites[s].getName(), tsd);
            }
            tsd.addSuite(testSuites[s]);

            TestCase[] testCases = testSuites[s].getTestCases();

            for (int t = 0; t < testCases.length; t++) {
                String key = getTestKey(testCases[t]);
                TestCaseDuration tcd = testMap.get(key);

                if (tcd == null) {
                    tcd = new TestCaseDuration();
                    testMap.put(key, tcd);
                }
                tcd.addTest(testCases[t]);
            }
        }
    }
}
