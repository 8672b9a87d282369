package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.coverage.CoverageReport;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;

import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;

/**
 * Base for the coverage trend chart producers. It holds the view's reports in reverse order so
 * every subclass charts and labels the same sequence.
 */
public abstract class CoverageTrendDatasetProducer implements DatasetProducer, 
        CategoryToolTipGenerator {
    /**
     * Version identifier for serialization.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Internal list of coverage reports for the producer classes to use when 
     * producing dataset values and generating tooltips.
     */
    final List<CoverageReport> reportList = new ArrayList<CoverageReport>();

    /**
     * Constructor. Copies the reports of the view in reverse order.
     * 
     * @param view The coverage trend view whose reports are charted.
     */
    public CoverageTrendDatasetProducer(CoverageTrendView view) {
        // For a view built by CoverageTrendHelper, the 'since' report comes last, so reversing
        // puts it first, if it exists.
        Collections.addAll(reportList, view.getReports());
        Collections.reverse(reportList);
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.DatasetProducer#getProducerId()
     */
    public String getProducerId() {
        // The class name serves as the producer id, so each chart type has its own id.
        return getClass().getName();
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.DatasetProducer#hasExpired(java.util.Map, java.util.Date)
     */
    public boolean hasExpired(Map params, Date since) {
        // Always treated as expired
        return true;
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.DatasetProducer#produceDataset(java.util.Map)
     */
    public abstract Object produceDataset(
            final Map params) 
            throws DatasetProduceException;

    /* (non-Javadoc)
     * @see de.laures.cewolf.tooltips.CategoryToolTipGenerator#generateToolTip(org.jfree.data.category.CategoryDataset, int, int)
     */
    public abstract String generateToolTip(
            final CategoryDataset dataset, 
            final int series, 
            final int index);
    
    /**
     * Helper to obtain a build life for a report.
     * 
     * @param report The report.
     * @return The build life of the coverage report.
     */
    protected BuildLife getBuildLifeForReport(final CoverageReport report) {
        // This assumes the report came from a build life job trace. Any other job trace type
        // throws ClassCastException here.
        BuildLifeJobTrace jobTrace = (BuildLifeJobTrace) report.getJobTrace();
        return jobTrace.getBuildLife();
    }

    /**
     * The report charted in a dataset column, whose key is the report's id.
     * 
     * @param dataset The dataset the producer made.
     * @param index The column.
     * @return The report of that column, or null if none has its id.
     */
    protected CoverageReport getReportForColumn(CategoryDataset dataset, int index) {
        Comparable key = dataset.getColumnKey(index);
        for (CoverageReport candidate : getCoverageReports()) {
            if (key.equals(candidate.getId())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Helper to get the list of coverage reports for the view.
     * 
     * @return Coverage reports in reverse order of the view.
     */
    protected List<CoverageReport> getCoverageReports() {
        // This is the live internal list, not a copy, so any change to it shows up in every later
        // dataset and tooltip.
        return reportList;
    }
}
