/*
 * Feeds a chart with one value per report: the finding count of each report supplied by the parent
 * producer, under a single series named Findings and keyed by report id. Tooltips index the same
 * report array by column, and processChart hides the category axis ticks and labels.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReport;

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

class SourceAnalyticsFindingCountDatasetProducer 
    extends SourceAnalyticsDatasetProducer
    implements DatasetProducer, CategoryToolTipGenerator, ChartPostProcessor {

    private static final long serialVersionUID = 1L;

    public SourceAnalyticsFindingCountDatasetProducer(SourceAnalyticsTrend view) {
        super(view);
    }

    public Object produceDataset(Map params) throws DatasetProduceException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        for (SourceAnalyticsReport report : getSourceAnalyticsReports()) {
            dataset.addValue(report.getFindingCount(), "Findings", report.getId()); 
        }

        return dataset;
    }

    ///////////////////////////////////////////////////
    // CategoryToolTipGenerator
    ///////////////////////////////////////////////////
    public String generateToolTip(CategoryDataset dataset, int series, int column) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // The report is looked up by column index, which matches the dataset because
        // produceDataset added one column per report in this same array order.
        SourceAnalyticsReport report = getSourceAnalyticsReports()[column];
        BuildLife buildLife = getBuildLifeForReport(report);
        String stamp = buildLife.getLatestStampValue();

        StringBuilder sb = new StringBuilder();
        sb.append(report.getFindingCount()).append(" findings for ");
        // Uses the build life's latest stamp when it is present and non-empty, otherwise the build
        // life id, then appends the start date as year-month-day.
        if (stamp != null && stamp.length() > 0) {
            sb.append(buildLife.getLatestStampValue());
        } else {
            sb.append(buildLife.getId());
        }
        sb.append(" on ").append(df.format(buildLife.getStartDate()));

        return sb.toString();
    }

    public void processChart(Object o, Map map) {
        JFreeChart chart = (JFreeChart) o;
        CategoryPlot plot = (CategoryPlot) chart.getPlot();

        // Column keys are raw report ids, so the category axis tick marks and labels are switched
        // off.
        plot.getDomainAxis().setTickMarksVisible(false);
        plot.getDomainAxis().setTickLabelsVisible(false);
    }
    

}
