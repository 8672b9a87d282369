/*
 * Turns metric rows into cewolf chart definitions backed by JFreeChart time series. Each graph
 * method fetches rows from MetricsFactory or TestReportFactory and groups them into one TimeSeries
 * per workflow or report name. It wraps the series in a TimeSeriesCollection stored under the key
 * data in a parameter map. A PassthroughProducer returns that entry as the dataset, and an
 * anonymous post-processor adjusts the y axis once the chart is built. The factory keeps no state
 * beyond its single instance.
 */
package com.torrotix.anthill3.metrics;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.test.TestReport;
import com.torrotix.anthill3.domain.test.TestReportFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.commons.util.DurationFormat;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.taglib.AbstractChartDefinition;
import de.laures.cewolf.taglib.SimpleChartDefinition;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Contains utility methods for rendering charts for builds.
 */
public class MetricsChartFactory {

    /**
     * The one shared instance; the private constructor below keeps others from being made.
     */
    private final static MetricsChartFactory instance = new MetricsChartFactory();

    public static MetricsChartFactory getInstance() {
        return instance;
    }

    /**
     * Produces no data of its own. The dataset is whatever the params map holds under data, so
     * each chart definition carries its dataset in the map it was configured with.
     */
    private static class PassthroughProducer implements DatasetProducer, Serializable {
        private static final long serialVersionUID = 5729579902575886638L;

        public String getProducerId() {
            return "Passthrough DatasetProducer";
        }

        public boolean hasExpired(Map params, Date since) {
            // Treats a dataset as expired ten seconds after it was produced. For example, when
            // checked 12000 ms later it returns true and produceDataset runs again, which returns
            // the same stored collection.
            return (System.currentTimeMillis() - since.getTime() > 10000);
        }

        public Object produceDataset(Map params) {
            // A missing key gives null, and an entry that is not a Dataset fails this cast.
            return (Dataset) params.get("data");
        }
    }

    private MetricsChartFactory() {
    }

    /**
     * Graph recent build times for the workflows of the specified project,
     * one series per workflow.
     * 
     * @param project - The project to query for.
     */
    public AbstractChartDefinition graphRecentBuildTimesForProject(Project project) 
            throws PersistenceException {

        WorkflowRunTime buildtimes[] = 
            MetricsFactory.getInstance().getBuildTimesForProject(Handle.valueOf(project));

        // Keys series by workflow name, so runs of the same workflow land in one series.
        HashMap data = new HashMap();
        for (int i = 0; i < buildtimes.length; i++) {
            WorkflowRunTime buildtime = buildtimes[i];
            
            String seriesName = buildtime.getWorkflowName();
            TimeSeries ts = (TimeSeries) data.get(seriesName);
            if (ts == null) {
                ts = new TimeSeries(seriesName, Millisecond.class);
                data.put(seriesName, ts);
            }

            // Plots each run's date to the millisecond against its duration in seconds.
            // TimeSeries.add throws SeriesException if one workflow has two runs in the same
            // millisecond.
            ts.add(new Millisecond(buildtime.getDate()), buildtime.getDurationSeconds().longValue());
        }

        TimeSeriesCollection tsc = new TimeSeriesCollection();
        // HashMap iteration has no fixed order, so the order of the series may differ between
        // calls.
        for (Iterator itr = data.values().iterator(); itr.hasNext();) {
            TimeSeries ts = (TimeSeries) itr.next();
            tsc.addSeries(ts);
        }

        HashMap map = new HashMap();
        map.put("data", tsc);
        
        SimpleChartDefinition chartDef = new SimpleChartDefinition();
        chartDef.setTitle("Build Time");
        chartDef.setXAxisLabel("Date");
        chartDef.setYAxisLabel("Duration");
        chartDef.setType("timeseries");
        chartDef.setDataProductionConfig(new PassthroughProducer(), map, false);
        // Runs after the chart is built. It keeps the zero line visible, starts the y axis at zero
        // and formats the second values through DurationFormat; the cast assumes the range axis is
        // a NumberAxis.
        chartDef.addPostProcessor(new ChartPostProcessor() {
            public void processChart(Object chart, Map params) {
                JFreeChart jfchart = (JFreeChart) chart;
                XYPlot plot = (XYPlot) jfchart.getPlot();
                plot.setRangeZeroBaselineVisible(true);
                
                ValueAxis yAxis = plot.getRangeAxis();
                yAxis.setLowerBound(0);

                NumberAxis nya = (NumberAxis) yAxis;
                nya.setNumberFormatOverride(new DurationFormat());
            }
        });
        // Supplies an empty parameter map to go with the post-processor added above.
        chartDef.addPostProcessorParams(new HashMap());
        return chartDef;
    }
    
    /**
     * Graph the recent test results for the specified workflow, one series
     * per test report name.
     * 
     * @param workflow - The workflow to query for.
     */
    public AbstractChartDefinition graphRecentTestResultsForWorkflow(Workflow workflow) 
            throws PersistenceException {

        TestReport reports[] = 
            TestReportFactory.getInstance().restoreRecentForWorkflow(workflow);

        HashMap data = new HashMap();
        for (int i = 0; i < reports.length; i++) {
            TestReport report = reports[i];

            String seriesName = report.getName();
            TimeSeries ts = (TimeSeries) data.get(seriesName);
            if (ts == null) {
                ts = new TimeSeries(seriesName, Millisecond.class);
                data.put(seriesName, ts);
            }

            // Expects every report to come from a build life job trace; any other trace type fails
            // this cast with ClassCastException.
            BuildLifeJobTrace bljt = (BuildLifeJobTrace) report.getJobTrace();
            BuildLife bl = bljt.getBuildLife();

            // Plots the share of tests passed at the build life's start date. For example, 45
            // successes out of 50 tests gives 0.9, which the percent axis shows as 90%. With zero
            // tests the double division gives NaN or infinity rather than throwing.
            ts.add(new Millisecond(bl.getStartDate()), 
                    (double)report.getNumberOfSuccesses() / report.getNumberOfTests());
        }

        TimeSeriesCollection tsc = new TimeSeriesCollection();
        for (Iterator itr = data.values().iterator(); itr.hasNext();) {
            TimeSeries ts = (TimeSeries) itr.next();
            tsc.addSeries(ts);
        }

        HashMap map = new HashMap();
        map.put("data", tsc);
        
        SimpleChartDefinition chartDef = new SimpleChartDefinition();
        chartDef.setTitle("Test Results");
        chartDef.setXAxisLabel("Date");
        chartDef.setYAxisLabel("% Success");
        chartDef.setType("timeseries");
        chartDef.setDataProductionConfig(new PassthroughProducer(), map, false);
        chartDef.addPostProcessor(new ChartPostProcessor() {
            public void processChart(Object chart, Map params) {
                JFreeChart jfchart = (JFreeChart) chart;
                XYPlot plot = (XYPlot) jfchart.getPlot();
                plot.setRangeZeroBaselineVisible(true);
                
                ValueAxis yAxis = plot.getRangeAxis();
                yAxis.setLowerBound(0);
                // Caps the axis at 1 because every y value here is a fraction.
                yAxis.setUpperBound(1);
                
                NumberAxis nya = (NumberAxis) yAxis;
                nya.setNumberFormatOverride(NumberFormat.getPercentInstance());
            }
        });
        chartDef.addPostProcessorParams(new HashMap());
        return chartDef;
    }
    
    public AbstractChartDefinition graphChangesPerDayForWorkflow(Workflow workflow) 
            throws PersistenceException {

        ChangesPerDay changesPerDay[] = MetricsFactory.getInstance()
                .getChangesPerDayForWorkflow(Handle.valueOf(workflow));

        // Puts all days in one series keyed by Day, so each day may appear only once; a second row
        // for the same day makes TimeSeries.add throw SeriesException.
        TimeSeries ts = new TimeSeries("changes", Day.class);

        for (int i = 0; i < changesPerDay.length; i++) {
            ChangesPerDay report = changesPerDay[i];
            
            // Day(Date) places the date into a calendar day using the JVM's default time zone.
            ts.add(new Day(report.getDay()), 
                    report.getChanges());
        }

        TimeSeriesCollection tsc = new TimeSeriesCollection();
        tsc.addSeries(ts);

        HashMap map = new HashMap();
        map.put("data", tsc);
        
        SimpleChartDefinition chartDef = new SimpleChartDefinition();
        chartDef.setTitle("Changes Per Day");
        chartDef.setXAxisLabel("Date");
        chartDef.setYAxisLabel("# Changes");
        chartDef.setType("timeseries");
        chartDef.setDataProductionConfig(new PassthroughProducer(), map, false);
        chartDef.addPostProcessor(new ChartPostProcessor() {
            public void processChart(Object chart, Map params) {
                JFreeChart jfchart = (JFreeChart) chart;
                XYPlot plot = (XYPlot) jfchart.getPlot();
                plot.setRangeZeroBaselineVisible(true);
                
                ValueAxis yAxis = plot.getRangeAxis();
                yAxis.setLowerBound(0);
            }
        });
        chartDef.addPostProcessorParams(new HashMap());
        // Hides the legend because this chart has only one series.
        chartDef.setShowLegend(false);
        return chartDef;
    }
    
    /**
     * Builds the same per-day chart as for a workflow, but with one series per workflow name, and
     * the legend is not turned off here.
     */
    public AbstractChartDefinition graphChangesPerDayForProject(Project project) 
            throws PersistenceException {

        ChangesPerDay changesPerDay[] = MetricsFactory.getInstance()
                .getChangesPerDayForProject(Handle.valueOf(project));

        HashMap data = new HashMap();
        for (int i = 0; i < changesPerDay.length; i++) {
            ChangesPerDay report = changesPerDay[i];
            
            String seriesName = report.getWorkflowName();
            TimeSeries ts = (TimeSeries) data.get(seriesName);
            if (ts == null) {
                ts = new TimeSeries(seriesName, Day.class);
                data.put(seriesName, ts);
            }

            // Within one workflow each day must appear only once, or TimeSeries.add throws
            // SeriesException.
            ts.add(new Day(report.getDay()), 
                    report.getChanges());
        }

        TimeSeriesCollection tsc = new TimeSeriesCollection();
        for (Iterator itr = data.values().iterator(); itr.hasNext();) {
            TimeSeries ts = (TimeSeries) itr.next();
            tsc.addSeries(ts);
        }

        HashMap map = new HashMap();
        map.put("data", tsc);
        
        SimpleChartDefinition chartDef = new SimpleChartDefinition();
        chartDef.setTitle("Changes Per Day");
        chartDef.setXAxisLabel("Date");
        chartDef.setYAxisLabel("# Changes");
        chartDef.setType("timeseries");
        chartDef.setDataProductionConfig(new PassthroughProducer(), map, false);
        chartDef.addPostProcessor(new ChartPostProcessor() {
            public void processChart(Object chart, Map params) {
                JFreeChart jfchart = (JFreeChart) chart;
                XYPlot plot = (XYPlot) jfchart.getPlot();
                plot.setRangeZeroBaselineVisible(true);
                
                ValueAxis yAxis = plot.getRangeAxis();
                yAxis.setLowerBound(0);
            }
        });
        chartDef.addPostProcessorParams(new HashMap());
        return chartDef;
    }
}
