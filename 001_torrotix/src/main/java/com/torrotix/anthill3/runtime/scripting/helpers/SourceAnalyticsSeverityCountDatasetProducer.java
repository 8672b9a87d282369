/*
 * Builds a chart dataset with one series per severity and one column per report, holding how many
 * findings of that severity each report has. produceDataset first collects the union of severities
 * across all reports into severityList, then fills every report-severity pair. generateToolTip
 * reads that same list by row index, so produceDataset must run before any tooltip is requested.
 * Counts come from the severity views kept by the SourceAnalyticsTrend given to the constructor.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReport;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

class SourceAnalyticsSeverityCountDatasetProducer
    extends SourceAnalyticsDatasetProducer
    implements DatasetProducer, CategoryToolTipGenerator, ChartPostProcessor {

    private static final long serialVersionUID = 1L;

    /**
     * Row order of the last produced dataset; it is replaced on each produceDataset call.
     */
    private ArrayList<String> severityList = new ArrayList<String>();

    public SourceAnalyticsSeverityCountDatasetProducer(SourceAnalyticsTrend view) {
        super(view);
    }

    public Object produceDataset(Map params) throws DatasetProduceException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        SourceAnalyticsTrend trend = getSourceAnalyticsTrend();

        // Seeds the order from the last report of the trend, whose severities come sorted by
        // ascending count.
        SourceAnalyticsSeverityView firstView = trend.getSeverityViewForReport(trend.getReport());

        severityList = new ArrayList<String>();
        if (firstView != null) {
            Collections.addAll(severityList, firstView.getSeverities());
        }

        // First go through every report so that the severities of
        // all reports are in the list
        for (SourceAnalyticsReport report : getSourceAnalyticsReports()) {
            SourceAnalyticsSeverityView view = trend.getSeverityViewForReport(report);

            for (String severity : view.getSeverities()) {
                if (!severityList.contains(severity)) {
                    severityList.add(severity);
                }
            }
        }

        // Then reverse the order
        Collections.reverse(severityList);

        // Add the count of each severity for each report, missing ones as 0
        for (SourceAnalyticsReport report : getSourceAnalyticsReports()) {
            SourceAnalyticsSeverityView view = trend.getSeverityViewForReport(report);

            for (String severity : severityList) {
                Integer severityCount = view.getSeverityCount(severity);

                // Every report gets a value for every severity, so the first report adds all row
                // keys in severityList order and row indexes line up with the list.
                if (severityCount == null) {
                    severityCount = new Integer(0);
                }

                dataset.addValue(severityCount, severity, report.getId());
            }
        }

        return dataset;
    }

    ///////////////////////////////////////////////////
    // CategoryToolTipGenerator
    ///////////////////////////////////////////////////
    public String generateToolTip(CategoryDataset dataset, int row, int column) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        SourceAnalyticsReport report = getSourceAnalyticsReports()[column];
        BuildLife buildLife = getBuildLifeForReport(report);
        String stamp = buildLife.getLatestStampValue();

        StringBuilder sb = new StringBuilder();

        // The text is the count, the severity, then the stamp or build life id, and the start
        // date; a missing count shows as 0.
        String severity = severityList.get(row);
        SourceAnalyticsSeverityView view =
            getSourceAnalyticsTrend().getSeverityViewForReport(getSourceAnalyticsReports()[column]);
        
        Integer severityCount = view.getSeverityCount(severity);
        sb.append(severityCount == null ? Integer.valueOf(0) : severityCount).append(" ")
            .append(severity).append(" for ");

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

        plot.getDomainAxis().setTickMarksVisible(false);
        plot.getDomainAxis().setTickLabelsVisible(false);
    }
}
