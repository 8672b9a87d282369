package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.test.TestReport;
import com.torrotix.anthill3.domain.test.TestReportFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @exclude
 */
public final class TestTrendHelper {  
    
    /**
     * Gets the test trend data view for the current build life and the previous build life.  
     * If there is no previous build life, then null is returned.<br>
     * The views returned by this method are considered immutable.
     * 
     * @param testReportName the name of the test report on which to base the trends.
     * 
     * @return 
     *  a populated view that provides data about the trends between the current and "since" 
     *  build life's specified test report, or null if the test trend could not be computed.
     * 
     * @see TestTrendView
     **/
    static public TestTrendView getTestTrends(String testReportName) {
        // Requires a current build life.
        return getTestTrends(BuildLifeLookup.getCurrent(), testReportName);
    }
    
    /**
     * Generates a test trend data view for the given build life and its previous build life that 
     * represents the differences in a given test report's data.  If there is no previous build life
     * or the given build life has no matching report, then null is returned.<br>
     * The views returned by this method are considered immutable.
     * 
     * @param buildLife 
     *  the current build to use for calculation of the trend.
     * @param testReportName the name of the test report on which to base the trends.
     *  
     * @return 
     *  a populated view that provides data about the trends between the current 
     *  and "since" build life's test data, or null if the test trend could not be computed.
     * 
     * @see TestTrendView
     **/
    static public TestTrendView getTestTrends(BuildLife buildLife, String testReportName) {
        TestTrendView view = null;
        
        // Returns null when there is no previous build life or the current one has no matching
        // report. A missing previous report is passed on as null.
        BuildLife since = buildLife.getPrevBuildLife();
        
        if (since != null) {
            TestReport report = getReportForName(buildLife, testReportName);
            TestReport sinceReport = getReportForName(since, testReportName);

            if (report != null) {
                view = new TestTrendView(report, sinceReport);
            }
        }
        
        return view;
    }
    
    /**
     * Generates a test trend data view for the given current and "since" build lives that 
     * represents the differences in the given test report's data.  <br>
     * The views returned by this method are considered immutable.<br> 
     * <br>
     * The view is calculated from the matching test report of every build life between
     * the current and "since" build life, so it may compare test data from multiple build lives.<br>
     * 
     * @param buildLife the current build to use for calculation of the trend.
     * @param since the last build to be considered for the calculation of the trend.
     * @param testReportName the name of the test report on which to base the trends.  
     *      If null, reports without a name are matched.
     *  
     * @return a populated view that provides data about the trends between the current 
     *  and "since" build life's test data.
     * 
     * @throws IllegalArgumentException if the current build life has no matching report or 
     *  fewer than two matching reports were found.
     * 
     * @see TestTrendView
     **/
    static public TestTrendView getTestTrends(BuildLife buildLife, BuildLife since, String testReportName) {
        return getTestTrends(buildLife, since, testReportName, null);
    }
    
    /**
     * Generates a test trend data view for the given current and "since" build lives that 
     * represents the differences in the given test report's data.  If the stampPattern is
     * provided, then a stamp must be assigned to the buildLife for it to be included.  This
     * can be used to compare release to release.<br>
     * The views returned by this method are considered immutable.<br>
     *  
     * @param buildLife the current build to use for calculation of the trend
     * @param since the last build to be considered for the calculation of the trend
     * @param testReportName the name of the test report on which to base the trends.  
     *      This can be null if a report existing under the name of the 
     *      given buildLife and since exists, but it will be found as "null" the same
     *      way getReportForName(BuildLife, String) finds no name.
     * @param stampPattern
     *      A pattern which can be matched against a list of the build life stamps with
     *      the pattern format being "style:stamp-value".  It should be noted that because
     *      this is a fully regex'd style, you should enclose the whole pattern:
     *      <code>([styleNameHere]:.+)</code>
     * 
     * @return a populated view that provides data about the trends between the current 
     *  and "since" build life's test data.
     * 
     * @throws IllegalArgumentException if the current build life has no matching report or 
     *  fewer than two matching reports were found.
     * 
     * @see TestTrendView
     **/
    static public TestTrendView getTestTrends(BuildLife buildLife, 
            BuildLife since, String testReportName, String stampPattern) {
        TestTrendView view = null;
        
        // Checked before the range lookup, so a missing current report fails fast.
        TestReport firstReport = getReportForName(buildLife, testReportName);
        if (firstReport == null) {
            throw new IllegalArgumentException("Report with name '" + testReportName 
                    + "' does not " + "exist on build life " + buildLife.getId());
        }
        
        // The result holds since last, with the remaining build lives in reverse of the lookup's
        // order.
        BuildLife[] buildLives = getBuildLivesSince(buildLife, since, stampPattern);
        
        List<TestReport> reportList = new ArrayList<TestReport>();
        
        // Build lives without a matching report are skipped silently, and the remaining reports
        // keep the array's order.
        for (int b = 0; b < buildLives.length; b++) {
            TestReport report = getReportForName(buildLives[b], testReportName);
            
            if (report != null) {
                reportList.add(report);
            }
        }
        
        // At least two reports are needed. For example, five build lives with only one matching
        // report throw. The message needs since to be non-null.
        if (reportList.size() > 1) {
            TestReport[] reports = new TestReport[reportList.size()];
            reportList.toArray(reports);
            view = new TestTrendView(reports);
        }
        else {
            throw new IllegalArgumentException("Not enough test reports were found with name '" + testReportName 
                    + "' between build life " + buildLife.getId() + " and " + since.getId());
        }
        
        return view;
    }
    
    /**
     * @param buildLife the buildLife in which a matching report should be found.
     * @param testReportName 
     *  The name of the report that represents its "type".  Certain projects have different
     *  types of test reports.  This is for differentiation between them.
     * 
     * @return the properly named test report or null if one is not found.
     */
    private static TestReport getReportForName(BuildLife buildLife, String testReportName) {
        TestReport report = null;

        try {
            // The first report that matches wins. Names compare without regard to case, and a null
            // name matches only unnamed reports.
            TestReport[] reports = TestReportFactory.getInstance().restoreAllForBuildLife(buildLife);

            for (int r = 0; r < reports.length; r++) {
                if (testReportName == null) {
                    if (reports[r].getName() == null) {
                        report = reports[r];
                        break;
                    }
                }
                else if (testReportName.equalsIgnoreCase(reports[r].getName())) {
                    report = reports[r];
                    break;
                }
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }

        return report;
    }
    
    /**
     * @param buildLife the current buildLife in question
     * @param since the last build to consider
     * 
     * @return
     *  a build life array from the list of builds fetched from {@link BuildLifeLookup#getBuildLivesSinceWithStamp(BuildLife, BuildLife, String)}
     *  with the requested since buildLife inserted into position 0 and the list
     *  reversed (last build in position 0).
     */
    private static BuildLife[] getBuildLivesSince(BuildLife buildLife, BuildLife since, String stampPattern) {
        List<BuildLife> buildLifeList = new ArrayList<BuildLife>();
        Collections.addAll(buildLifeList, BuildLifeLookup.getBuildLivesSinceWithStamp(buildLife, since, stampPattern));
        // since is always included, whether or not it matches stampPattern.
        buildLifeList.add(0, since);
        Collections.reverse(buildLifeList);
        
        BuildLife[] result = new BuildLife[buildLifeList.size()];
        buildLifeList.toArray(result);
        
        return result;
    }
    
    /**
     * Class constructor.
     */
    private TestTrendHelper() {
        // No external instantiation for this class.
    }

}
