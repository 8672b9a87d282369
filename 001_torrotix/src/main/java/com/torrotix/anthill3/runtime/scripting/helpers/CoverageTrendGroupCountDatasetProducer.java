/*
 * Charts how many coverage groups each report in a coverage trend view has, for cewolf.
 * produceDataset and generateToolTip both walk the report list held by the base class, which is in
 * reverse order of the view. Because the base class reports the data as always expired, the
 * dataset is rebuilt on each request. processChart only adjusts the domain axis after the chart is
 * built.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.coverage.CoverageReport;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

class CoverageTrendGroupCountDatasetProducer extends CoverageTrendDatasetProducer 
        implements DatasetProducer, CategoryToolTipGenerator, ChartPostProcessor {
    /**
     * Version identifier for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param view The coverage trend view whose reports are charted.
     */
    public CoverageTrendGroupCountDatasetProducer(CoverageTrendView view) {
        super(view);
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.DatasetProducer#produceDataset(java.util.Map)
     */
    public Object produceDataset(Map params) throws DatasetProduceException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        for (CoverageReport report : getCoverageReports()) {
            // Every report adds a column and there is no null check, so with distinct report ids
            // the column index equals the report's position in the list. The count is the length
            // of the report's coverage group array.
            dataset.addValue(
                    report.getCoverageGroupArray().length, 
                    "Number of Coverage Groups", 
                    report.getId());
        }
        
        return dataset;
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.tooltips.CategoryToolTipGenerator#generateToolTip(org.jfree.data.category.CategoryDataset, int, int)
     */
    public String generateToolTip(CategoryDataset dataset, int series, int index) {
        
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        // This relies on that alignment: the column index is used directly as a list index rather
        // than being looked up by key.
        CoverageReport report = getCoverageReports().get(index);
        BuildLife buildLife = getBuildLifeForReport(report);
        String stamp = buildLife.getLatestStampValue();
        StringBuilder sb = new StringBuilder();
        // The text is the group count, then the stamp or the build life id, then the start date as
        // yyyy-MM-dd. A report with 12 groups gives text starting with "12 for ".
        sb.append(report.getCoverageGroupArray().length);
        if (stamp != null && stamp.length() > 0) {
            sb.append(" for ").append(buildLife.getLatestStampValue());
        }
        else {
            sb.append(" for ").append(buildLife.getId());
        }
        sb.append(" on ").append(df.format(buildLife.getStartDate()));
        
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.ChartPostProcessor#processChart(java.lang.Object, java.util.Map)
     */
    public void processChart(Object o, Map map) {
        JFreeChart chart = (JFreeChart) o;
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        // Unlike the percentage charts, the range axis is left to fit the counts, which have no
        // fixed upper bound. Only the domain ticks and labels, which would show report ids, are
        // hidden.
        plot.getDomainAxis().setTickMarksVisible(false);
        plot.getDomainAxis().setTickLabelsVisible(false);
    }
}
