package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.coverage.CoverageReport;
import com.torrotix.anthill3.domain.coverage.CoverageReportFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This provides an abstraction for accessing coverage reports in scripts to show trends
 * from one build life to another.
 */
public final class CoverageTrendHelper {

    
    /**
     * Finds coverage reports for the specified report name between the current build life and
     * its previous build life. Returns null if there is no previous build life.
     * 
     * @param coverageReportName  The report name to search for.
     * 
     * @return The coverage trends for the reports, or null.
     */
    public static CoverageTrendView getCoverageTrends(String coverageReportName) {
        // Starts from the current build life, with no stamp filter, back to its previous build
        // life.
        return getCoverageTrends(BuildLifeLookup.getCurrent(), coverageReportName);
    }
    
    /**
     * Finds coverage reports for the specified report name between the given build life and
     * its previous build life. Returns null if there is no previous build life.
     * 
     * @param buildLife           The build life to start from. 
     * @param coverageReportName  The report name to search for.
     * 
     * @return The coverage trends for the reports, or null.
     */
    public static CoverageTrendView getCoverageTrends(
            final BuildLife buildLife, 
            final String coverageReportName) {
        
        // Default result
        CoverageTrendView view = null;
        
        // Find the previous build life
        BuildLife since = buildLife.getPrevBuildLife();
        // When there is no previous build life, the result is null rather than an exception.
        if (since != null) {
            // A null stamp filter is passed, so the lookup is not narrowed by stamp.
            view = getCoverageTrends(buildLife, since, coverageReportName, null);
        }
        
        return view;
    }
    
    /**
     * Finds coverage reports for the specified report name on the build lives between the
     * 'since' build life and the given build life. An optional stamp filter can be supplied
     * to limit the build lives that are looked up.
     * 
     * @param buildLife           The build life to start from. 
     * @param since               The build life to use as the origin of the search.
     * @param coverageReportName  The report name to search for.
     * @param stampFilter         The stamp filter.
     * 
     * @return The coverage trends for the reports.
     * 
     * @throws IllegalArgumentException  If the given build life has no report with that name, or
     *                                   if fewer than two reports with that name are found.
     */
    public static CoverageTrendView getCoverageTrends(
            final BuildLife buildLife, 
            final BuildLife since,
            final String coverageReportName,
            String stampFilter) {
        
        // Default result
        CoverageTrendView view = null;
        
        // The starting build life must have the coverage report by the given name.
        if (getReportForName(buildLife, coverageReportName) == null) {
            // This is checked first, so a missing report on the starting build life fails with a
            // clear message before any range lookup.
            throw new IllegalArgumentException("Report with name '"
                                               + coverageReportName 
                                               + "' does not "
                                               + "exist on build life "
                                               + buildLife.getId());
        }
        
        // Find the build lives since the 'since' build life, including the 'since' build life.
        BuildLife[] buildLives = getBuildLivesSince(buildLife, since, stampFilter);
        
        // Locate the coverage report for each build life and put them in a list.
        List<CoverageReport> reportList = new ArrayList<CoverageReport>();
        // Build lives without a report of that name are skipped silently. They leave no gap in the
        // list.
        for (int b = 0; b < buildLives.length; b++) {
            CoverageReport report = getReportForName(buildLives[b], coverageReportName);
            if (report != null) {
                reportList.add(report);
            }
        }
        
        // A trend needs at least two points. Zero or one matching report throws instead of
        // returning a view.
        if (reportList.size() > 1) {
            
            // Convert the list to an array
            CoverageReport[] reports = new CoverageReport[reportList.size()];
            reportList.toArray(reports);
            
            // Create the view on the list of reports
            view = new CoverageTrendView(reports);
        }
        else {
            throw new IllegalArgumentException("Not enough coverage reports were found with name '"
                    + coverageReportName 
                    + "' between build life "
                    + buildLife.getId()
                    + " and "
                    + since.getId());
        }
        
        return view;
    }

    /**
     * Returns the coverage report from within the specified build life that has the given name.
     *
     * @param buildLife           Build life to get the coverage report for.
     * @param coverageReportName  The report name to search for.
     * 
     * @return The report, if found, otherwise null is returned.
     */
    private static CoverageReport getReportForName(
            final BuildLife buildLife, 
            final String coverageReportName) {
        
        CoverageReport report = null;
        
        try {
            // This restores all reports of the build life on each call. The trend lookup makes one
            // call per build life in the range, plus one for the starting build life.
            CoverageReport[] reports = CoverageReportFactory.getInstance().restoreAllForBuildLife(buildLife);
            for (int r = 0; r < reports.length; r++) {
                // A null name matches only reports whose name is also null, never the first
                // report.
                if (coverageReportName == null) {
                    // Look for a report with a null name
                    if (reports[r].getName() == null) {
                        report = reports[r];
                        break;
                    }
                }
                else {
                    // Match case-insensitive with the specified coverage report name
                    if (coverageReportName.equalsIgnoreCase(reports[r].getName())) {
                        report = reports[r];
                        break;
                    }
                }
            }
        }
        catch (PersistenceException e) {
            // Rethrown unchecked with the original message and cause kept.
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        
        return report;
    }

    /**
     * Returns the build lives found by the stamp lookup between buildLife and since, together
     * with the 'since' build life, in reverse order of the lookup with 'since' placed last.
     * 
     * @param buildLife   The current build life to start at.
     * @param since       The previous build life to stop at, included in result.
     * @param stampFilter The stamp filter to use to get a subset of the build lives between the 
     *                    buildLife and since parameters.
     * 
     * @return The array of build lives.
     */
    private static BuildLife[] getBuildLivesSince(
            final BuildLife buildLife,
            final BuildLife since,
            String stampFilter) {
        
        // A mutable list is needed because the next steps insert at the front and reverse.
        List<BuildLife> buildLifeList = new ArrayList<BuildLife>();
        
        // Find all the build lives in between given the filter
        Collections.addAll(buildLifeList, 
                BuildLifeLookup.getBuildLivesSinceWithStamp(buildLife, since, stampFilter));
        
        // Add the 'since' above the first build life in the return list in prep for Collections#reverse()
        buildLifeList.add(0, since);
        // For example, a lookup of [X, Y] becomes [S, X, Y] after the insert and [Y, X, S] after
        // the reverse, so 'since' always ends up last.
        Collections.reverse(buildLifeList);
        
        // Convert back to an array of build lives
        BuildLife[] result = new BuildLife[buildLifeList.size()];
        // The order is kept as reversed. The trend producers reverse it again when charting.
        buildLifeList.toArray(result);
        
        return result;
    }

    /**
     * Constructor.
     */
    private CoverageTrendHelper() {
        // not used
    }

}
