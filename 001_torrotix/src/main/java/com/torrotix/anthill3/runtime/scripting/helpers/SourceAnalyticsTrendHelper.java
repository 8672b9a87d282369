package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;

/**
 * These tries to make it simple and clean to get at SourceAnalytics trends
 * when in script.
 *
 */
public class SourceAnalyticsTrendHelper {
    /** @see #getTrendSince(BuildLife, BuildLife, String) */
    public static SourceAnalyticsTrend
        trendSince(BuildLife buildLife, BuildLife since, String reportName) {
        return trendSince(buildLife, since, reportName, null);
    }

    /** @see #getTrendSince(BuildLife, BuildLife, String, String) */
    public static SourceAnalyticsTrend
        trendSince(BuildLife buildLife, BuildLife since, String reportName, String stampPattern) {
        return new SourceAnalyticsTrendHelper().getTrendSince(buildLife, since, reportName, stampPattern);
    }

    /** Gets the trend without a stamp pattern */
    public SourceAnalyticsTrend getTrendSince(BuildLife buildLife,
                                              BuildLife since,
                                              String reportName) {
        return getTrendSince(buildLife, since, reportName, null);
    } 

    /**
     * Creates a trend with the reports for all the build lives found from
     * buildLife back to since based on report name
     */
    public SourceAnalyticsTrend getTrendSince(BuildLife buildLife,
                                              BuildLife since,
                                              String reportName,
                                              String stampPattern) {
        // A null stampPattern is passed through as-is to the build life lookup. The range from
        // buildLife back to since includes both ends.
        BuildLife[] buildLifeArray = BuildLifeLookup.getBuildLivesSinceInclusiveWithStamp(buildLife, since, stampPattern);  
        SourceAnalyticsTrend trend = new SourceAnalyticsTrend();

        // The trend is fully populated before it is returned. Callers never receive one that would
        // throw IllegalStateException on query.
        try {
            trend.setBuildLives(buildLifeArray, reportName);
            return trend;
        } catch (PersistenceException e) {
            // Wrapped in an unchecked exception so scripts need not declare PersistenceException.
            throw new PersistenceRuntimeException(e);
        }
    }
}
