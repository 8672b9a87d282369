/*
 * Charts the method coverage of each report in a coverage trend view as percentages, for cewolf.
 * The reports come from the base class in reverse order of the view, and because the base class
 * marks the data as always expired, each request builds a new dataset. Columns are keyed by report
 * id, which generateToolTip uses to get back to the report and its build life. processChart then
 * bounds the range axis and hides the domain labels.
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

class CoverageTrendMethodCoverageDatasetProducer extends CoverageTrendDatasetProducer implements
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
    public CoverageTrendMethodCoverageDatasetProducer(CoverageTrendView view) {
        super(view);
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.DatasetProducer#produceDataset(java.util.Map)
     */
    public Object produceDataset(Map params) throws DatasetProduceException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        for (CoverageReport report : getCoverageReports()) {
            // A report whose method percentage is null is skipped and leaves no column.
            Double methodCoverage = report.getMethodPercentage();
            if (methodCoverage != null) {
                // The fraction is multiplied by 100 to match the 0 to 100 range axis, so 0.25 is
                // plotted as 25.
                dataset.addValue(
                        methodCoverage * 100, 
                        "Method Coverage", 
                        report.getId());
            }
        }
        
        return dataset;
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.tooltips.CategoryToolTipGenerator#generateToolTip(org.jfree.data.category.CategoryDataset, int, int)
     */
    public String generateToolTip(CategoryDataset dataset, int series, int index) {
        // The formatter takes the raw fraction and applies the percent scaling itself, so 0.25
        // prints as 25.0%. Both formatters are created on each call, so no formatter state is
        // shared between calls.
        DecimalFormat percentFormatter = new DecimalFormat("0.0%");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        // The index counts dataset columns, whose keys are report ids.
        CoverageReport report = getReportForColumn(dataset, index);
        BuildLife buildLife = getBuildLifeForReport(report);
        String stamp = buildLife.getLatestStampValue();
        Double methodCoverage = report.getMethodPercentage();
        if (methodCoverage != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(percentFormatter.format(methodCoverage));
            // The label prefers the latest stamp value and falls back to the build life id when
            // the stamp is null or empty. The start date follows in yyyy-MM-dd form.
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
        // Fixing the range at 0 to 100 shows method coverage on a full percent scale. The tick
        // marks and labels for report-id categories are suppressed.
        plot.getRangeAxis().setRange(0.0, 100.0);
        plot.getDomainAxis().setTickMarksVisible(false);
        plot.getDomainAxis().setTickLabelsVisible(false);
    }
}
