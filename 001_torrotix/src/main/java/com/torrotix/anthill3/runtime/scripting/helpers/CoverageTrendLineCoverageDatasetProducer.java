/*
 * Charts the line coverage of each report in a coverage trend view as percentages from 0 to 100,
 * for cewolf. Reports come from the base class in reverse order of the view, and because the base
 * class marks the data as always expired, the dataset is rebuilt on each request. produceDataset
 * keys each column by report id. generateToolTip uses that key to find the report and its build
 * life, and processChart sets the axes once the chart exists.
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

class CoverageTrendLineCoverageDatasetProducer extends CoverageTrendDatasetProducer implements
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
    public CoverageTrendLineCoverageDatasetProducer(CoverageTrendView view) {
        super(view);
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.DatasetProducer#produceDataset(java.util.Map)
     */
    public Object produceDataset(Map params) throws DatasetProduceException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        for (CoverageReport report : getCoverageReports()) {
            // A null line percentage means no column for that report. This is why the tooltip
            // cannot use the column index as a list index.
            Double lineCoverage = report.getLinePercentage();
            if (lineCoverage != null) {
                // The value is scaled by 100, so a fraction of 0.8 is plotted at 80 on the 0 to
                // 100 axis.
                dataset.addValue(
                        lineCoverage * 100, 
                        "Line Coverage", 
                        report.getId());
            }
        }
        
        return dataset;
    }

    /* (non-Javadoc)
     * @see de.laures.cewolf.tooltips.CategoryToolTipGenerator#generateToolTip(org.jfree.data.category.CategoryDataset, int, int)
     */
    public String generateToolTip(CategoryDataset dataset, int series, int index) {
        // The "0.0%" pattern multiplies by 100 itself, so the unscaled fraction is passed in: 0.8
        // prints as 80.0%.
        DecimalFormat percentFormatter = new DecimalFormat("0.0%");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        // reportList is the same list getCoverageReports returns. The report is found by its
        // category key, since reports with a null line percentage have no column.
        CoverageReport report = getReportForColumn(dataset, index);
        // The base class casts the report's job trace to a build life job trace, so the report
        // must come from a build life job.
        BuildLife buildLife = getBuildLifeForReport(report);
        String stamp = buildLife.getLatestStampValue();
        Double lineCoverage = report.getLinePercentage();
        if (lineCoverage != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(percentFormatter.format(lineCoverage));
            // When the stamp is null or empty, the build life id is used instead, giving text such
            // as "80.0% for " followed by the id.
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
        // The fixed 0 to 100 range matches the scaled values. The domain labels are hidden since
        // they would be report ids.
        plot.getRangeAxis().setRange(0.0, 100.0);
        plot.getDomainAxis().setTickMarksVisible(false);
        plot.getDomainAxis().setTickLabelsVisible(false);
    }
}
