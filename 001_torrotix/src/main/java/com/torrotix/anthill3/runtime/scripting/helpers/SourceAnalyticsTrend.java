/*
 * Loads the named report of each given build life and precomputes what scripts and chart producers
 * ask for. This covers the ordered report list, a severity view per report, file deltas between
 * each report and the one before it, and per-user views built from change sets. setBuildLives must
 * run first; most query methods check this and throw IllegalStateException. The chart producers
 * returned at the end are handed this object. Order throughout follows the build life array passed
 * in.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeChangeSet;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReport;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReportFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a helper class to look at a series of SourceAnalyticsReports in a trend.
 * This makes it easier to provide metrics and create charts in scripts
 */
public class SourceAnalyticsTrend {

    private static final long serialVersionUID = 1L;

    // --------------------------------------------------
    // HELPER DATA: initialized by setBuildLives and saved for subsequent queries

    private List<BuildLife> buildLives;

    /** All the SourceAnalyticsReports found in the build lives */
    private List<SourceAnalyticsReport> reports;

    /** Look up of SourceAnalyticsReports by build life  */
    private Map<BuildLife, SourceAnalyticsReport> bl2reportMap;
    private Map<SourceAnalyticsReport, SourceAnalyticsSeverityView> report2severityViewMap;
    private Map<String, SourceAnalyticsUserView> user2userViewMap;
    private Map<SourceAnalyticsReport, SourceAnalyticsFileDeltaView[]> report2fileDeltaViewsMap;

    /** Initializes this object with the reports for all the build lives given based on name */
    public void setBuildLives(BuildLife[] buildLifeArray, String reportName)
    throws PersistenceException {

        // Every call rebuilds all lists and maps from scratch, discarding earlier results.
        buildLives = new ArrayList<BuildLife>();

        reports = new ArrayList<SourceAnalyticsReport>();
        bl2reportMap = new HashMap<BuildLife, SourceAnalyticsReport>();
        report2severityViewMap = new HashMap<SourceAnalyticsReport, SourceAnalyticsSeverityView>();

        // Build lives without a report of that name are skipped, so buildLives and reports stay
        // parallel lists with matching indexes.
        for (BuildLife buildLife : buildLifeArray) {

            SourceAnalyticsReport report =
                SourceAnalyticsReportFactory.getInstance().getReportForBuildLifeByName(buildLife, reportName);

            if (report != null) {

                reports.add(report);

                bl2reportMap.put(buildLife, report);

                SourceAnalyticsSeverityView severityView = new SourceAnalyticsSeverityView();
                severityView.setReport(report);
                report2severityViewMap.put(report, severityView);

                buildLives.add(buildLife);
            }
         }

        report2fileDeltaViewsMap = new HashMap<SourceAnalyticsReport, SourceAnalyticsFileDeltaView[]>();
        // Runs down to index 1, so each report except the first is keyed to its delta from the
        // report just before it; with a single report the map stays empty.
        for (int i = reports.size() - 1; i > 0; i--) {
            SourceAnalyticsReport report = reports.get(i);
            SourceAnalyticsReport previousReport = reports.get(i - 1);
            report2fileDeltaViewsMap.put(report,
                                         SourceAnalyticsFileDeltaView.getDeltas(previousReport, report));
        }

        user2userViewMap = new HashMap<String, SourceAnalyticsUserView>();
        for (int i = reports.size() - 1; i > 0; i--) {
            SourceAnalyticsReport report = reports.get(i);
            SourceAnalyticsReport previousReport = reports.get(i - 1);
    
            // Only reports after the first are visited, and each one's change sets are passed
            // along with that report, the report before it and their deltas.
            BuildLife buildLife = report.getBuildLife();
            BuildLifeChangeSet[] changeSets =
                buildLife.getChangeSetArray();

            for (BuildLifeChangeSet changeSet : changeSets) {
                String username = changeSet.getChangeSet().getUsername();
                // One view per username, created on first sight and reused for every later change
                // set by the same user across all reports.
                SourceAnalyticsUserView userView = user2userViewMap.get(username);
                if (userView == null) {
                    userView = new SourceAnalyticsUserView(username);
                    user2userViewMap.put(username, userView);
                }
                userView.addChangeSet(changeSet, previousReport, report, 
                                      report2fileDeltaViewsMap.get(report));
            }
        }
    }

    /**
     * Returns true for an empty array or when each username equals the one before it. A null name
     * is never compared with the next one, since the check needs a remembered non-null name.
     */
    private boolean isSingleUserChanges(BuildLifeChangeSet[] changeSets) {
        boolean isSingleUser = true;
        String username = null;
        for (BuildLifeChangeSet changeSet : changeSets) {
            String tmpUsername = changeSet.getChangeSet().getUsername();
            if (username != null && !username.equals(tmpUsername)) {
                isSingleUser = false;
                break;
            }

            username = tmpUsername;
        }

        return isSingleUser;
    }


    // --------------------------------------------------
    // QUERY METHODS

    /** @return SourceAnalyticsReports found in trend */
    public SourceAnalyticsReport[] getReports() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }

        // Returns a new array, so callers cannot reorder the trend's own list through it.
        return reports.toArray(new SourceAnalyticsReport[reports.size()]);
    }
    
    /** @return Initialized build lives  */
    public BuildLife[] getBuildLives() {
        if (buildLives == null) {
            throw new IllegalStateException("Build lives must be set");
        }

        return buildLives.toArray(new BuildLife[buildLives.size()]);
    }

    /** @return Found report for build life */
    public SourceAnalyticsReport getReportForBuildLife(BuildLife buildLife) {
        if (bl2reportMap == null) {
            throw new IllegalStateException("Build lives must be set");
        }

        // Null for a build life that was skipped for having no report.
        return bl2reportMap.get(buildLife);
    }

    /** @return The view for a report */
    public SourceAnalyticsSeverityView getSeverityViewForReport(SourceAnalyticsReport report) {
        if (report2severityViewMap == null) {
            throw new IllegalStateException("Build lives must be set");
        }

        // Null for a report not loaded by setBuildLives.
        return report2severityViewMap.get(report);
    }

    /** @return The last report in the trend */
    public SourceAnalyticsReport getReport() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }

        // Null rather than an exception when no build life had the named report.
        if (reports.size() > 0) {
            return reports.get(reports.size() - 1);
        }

        return null;
    }

    /** @return The first report in the trend */
    public SourceAnalyticsReport getSinceReport() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }

        if (reports.size() > 0) {
            return reports.get(0);
        }

        return null;
    }

    /** @return Number of reports found in the trend */
    public int getReportCount() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }

        return reports.size();
    }

    /** @return Average number of findings per report in the trend */
    public double getAverageFindingsPerReport() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }

        double findingCount = 0;
        double reportCount = 0;

        for (SourceAnalyticsReport report :  reports) {
            findingCount += report.getFindingCount();
            reportCount++;
        }

        // Uses double division, so an empty trend yields NaN instead of throwing; reports with 10
        // and 20 findings give 15.0.
        return findingCount / reportCount;
    }

    /**
     * Relies on setBuildLives having run, because the user map is only created there. Returns a
     * new list sorted by ascending getFilesChangedCausingAnalyticsChanges, so the user with the
     * fewest such files comes first.
     */
    public List<SourceAnalyticsUserView> getUserRatings() {
        ArrayList<SourceAnalyticsUserView> userViewList =
            new ArrayList<SourceAnalyticsUserView>();

        userViewList.addAll(user2userViewMap.values());

        Collections.sort(userViewList, new Comparator<SourceAnalyticsUserView>() {
                public int compare(SourceAnalyticsUserView o1,
                                   SourceAnalyticsUserView o2) {
                    return o1.getFilesChangedCausingAnalyticsChanges() -
                        o2.getFilesChangedCausingAnalyticsChanges();
                }
            });

        return userViewList;
    }

    // -----------------------------------
    // Cewolf chart producers
    
    /** @return cewolf DatasetProducer that produces the finding count of each report */
    public SourceAnalyticsFindingCountDatasetProducer getFindingCountDatasetProducer() {
        // Each call creates a new producer that is given this trend.
        return new SourceAnalyticsFindingCountDatasetProducer(this);
    }

    /** @return cewolf DatasetProducer that produces the count of each severity in each report */
    public SourceAnalyticsSeverityCountDatasetProducer getSeverityCountDatasetProducer() {
        return new SourceAnalyticsSeverityCountDatasetProducer(this);
    }
}
