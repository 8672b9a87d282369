/*
 * Base for Cewolf producers that build a category chart from a SourceAnalyticsTrend. Subclasses
 * supply produceDataset and generateToolTip and read the trend's reports through the protected
 * helpers. hasExpired always returns true, so Cewolf treats any cached dataset as stale and asks
 * for a new one on each render.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReport;

import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.util.Date;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;

abstract class SourceAnalyticsDatasetProducer
        implements DatasetProducer, CategoryToolTipGenerator {
    
    //--------------------------------------------------------------------------
    // Static members
    //--------------------------------------------------------------------------
    
    private static final long serialVersionUID = 1L;

    
    //--------------------------------------------------------------------------
    // Instance members
    //--------------------------------------------------------------------------
    
    private final SourceAnalyticsTrend trend;
    
    
    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------
    
    public SourceAnalyticsDatasetProducer(SourceAnalyticsTrend trend) {
        // The trend is fixed for the producer's lifetime. The helpers below read it, and
        // getSourceAnalyticsReports dereferences it.
        this.trend = trend;
    }
    
    
    //--------------------------------------------------------------------------
    // Methods implementing Cewolf interfaces
    //--------------------------------------------------------------------------
    
    public String getProducerId() {
        // Uses the runtime class name, so each subclass gets its own id, while two instances of
        // the same subclass share one.
        return this.getClass().getName();
    }
    
    
    public boolean hasExpired(Map params, Date since) {
        return true;
    }
    
    
    public abstract Object produceDataset(Map params) throws DatasetProduceException;
    
    
    /**
     * Returns the tooltip text for the cell at row and column of the dataset that produceDataset
     * built.
     */
    public abstract String generateToolTip(CategoryDataset dataset, int row, int column);
    
    
    //--------------------------------------------------------------------------
    // Helper methods
    //--------------------------------------------------------------------------
    
    protected BuildLife getBuildLifeForReport(SourceAnalyticsReport report) {
        return report.getBuildLife();
    }
    
    
    protected SourceAnalyticsTrend getSourceAnalyticsTrend() {
        return trend;
    }
    
    
    protected SourceAnalyticsReport[] getSourceAnalyticsReports() {
        // Goes through getSourceAnalyticsTrend rather than the field, so a subclass that overrides
        // that method also changes which reports are returned.
        return getSourceAnalyticsTrend().getReports();
    }
}
