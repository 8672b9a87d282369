/*
 * Charts the branch coverage of each report in a coverage trend view as percentages, for cewolf.
 * The base class holds the view's reports in reverse order and marks the data as always expired,
 * so produceDataset builds a new dataset on each request. It adds one column per report that has a
 * branch percentage, keyed by the report id. generateToolTip maps a hovered column back to its
 * report through that key, and processChart fixes the axes once the chart exists.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.coverage.CoverageReport;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

class CoverageTrendBranchCoverageDatasetProducer extends CoverageTrendDatasetProducer implements 
        DatasetProducer, CategoryToolTipGenerator, ChartPostProcessor {
    /**
     * Version identifier for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param view The coverage trend view whose reports are charted.
     */
    public CoverageTrendBranchCoverageDatasetProducer(CoverageTrendView view) {
        super(view);
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.DatasetProducer#produceDataset(java.util.Map)
     */
    public Object produceDataset(Map params) throws DatasetProduceException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        for (CoverageReport report : getCoverageReports()) {
            // A report with no branch percentage gets no column, so a column index can differ from
            // the report's position in the list.
            Double branchCoverage = report.getBranchPercentage();
            if (branchCoverage != null) {
                // The stored fraction is scaled by 100, so 0.456 is plotted as 45.6, which keeps
                // it inside the 0 to 100 range set in processChart.
                dataset.addValue(
                        branchCoverage * 100, 
                        "Branch Coverage", 
                        report.getId());
            }
        }
        
        return dataset;
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.tooltips.CategoryToolTipGenerator#generateToolTip(org.jfree.data.category.CategoryDataset, int, int)
     */
    public String generateToolTip(CategoryDataset dataset, int series, int index) {
        // The percent pattern does its own multiplication by 100, so the raw fraction is formatted
        // here: 0.456 becomes 45.6%.
        DecimalFormat percentFormatter = new DecimalFormat("0.0%");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        // The index is a column of the dataset, whose key is the id of the report it charts.
        CoverageReport report = getReportForColumn(dataset, index);
        BuildLife buildLife = getBuildLifeForReport(report);
        String stamp = buildLife.getLatestStampValue();
        Double branchCoverage = report.getBranchPercentage();
        if (branchCoverage != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(percentFormatter.format(branchCoverage));
            // A null or empty stamp falls back to the build life id, so the label always names the
            // build life.
            if (stamp != null && stamp.length() > 0) {
                sb.append(" for ").append(buildLife.getLatestStampValue());
            }
            else {
                sb.append(" for ").append(buildLife.getId());
            }
            sb.append(" on ").append(df.format(buildLife.getStartDate()));
            return sb.toString();
        }
        
        return null;
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.ChartPostProcessor#processChart(java.lang.Object, java.util.Map)
     */
    public void processChart(Object o, Map map) {
        JFreeChart chart = (JFreeChart) o;
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        // Pinning the range keeps the full percent scale instead of fitting the axis to the
        // plotted values. The domain ticks and labels are hidden because the categories are report
        // ids.
        plot.getRangeAxis().setRange(0.0, 100.0);
        plot.getDomainAxis().setTickMarksVisible(false);
        plot.getDomainAxis().setTickLabelsVisible(false);
    }
}
