/*
 * Builds cewolf chart definitions backed by JFreeChart and turns them into image URLs for a web
 * page. The createChart methods set title, axis labels, type and data producer, and they add a
 * color post processor when colors are given. The pie helpers wrap ready-made pie datasets in a
 * pass-through producer and add post processors that change the labels. getChartUrlString then
 * stores a finished definition in session chart storage and returns a link carrying the storage
 * key and size. Post processors and their params maps are always added in pairs.
 */
package com.torrotix.anthill3.domain.reporting.graphing;

import de.laures.cewolf.CewolfException;
import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.Configuration;
import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.taglib.AbstractChartDefinition;
import de.laures.cewolf.taglib.ChartImageDefinition;
import de.laures.cewolf.taglib.SimpleChartDefinition;
import de.laures.cewolf.taglib.util.MIMEExtensionHelper;

import java.awt.Color;
import java.text.AttributedString;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * a few helper methods for cewolf chart creation.
 */
public class GraphicsHelper {
    public static String getChartUrlString(
            HttpServletRequest request, HttpServletResponse response,
            AbstractChartDefinition chart,
            int width, int height) throws CewolfException {
        
        // Starts from the context path, which response.encodeURL may extend with a session id when
        // cookies are not in use.
        String targetUrl = request.getContextPath();

        // The cast requires cewolf to be configured with TransientSessionOnlyStorage, and any
        // other storage type throws ClassCastException here.
        TransientSessionOnlyStorage storage = (TransientSessionOnlyStorage) Configuration
            .getInstance(request.getSession().getServletContext())
            .getStorage();
        
        String mime = "image/png";
        ChartImageDefinition chartImageDefinition = new ChartImageDefinition(
                chart, width, height, 0, mime, 5);

        // The returned key is what the img parameter carries back to the servlet, and the image is
        // stored against this request's session.
        String sessionKey = storage.storeChartImage(
            chartImageDefinition, request.getSession());

        StringBuilder url = new StringBuilder(response.encodeURL(targetUrl));
        url.append("/cewolf");
        // The parameters are joined with the escaped &amp; form, so the result is meant to be
        // written into HTML, not requested as it stands.
        url.append("?img=" + sessionKey);
        url.append("&amp;width=" + width);
        url.append("&amp;height=" + height);
        url.append("&amp;removeAfterRendering=true");
        // The iehack parameter carries the file extension for image/png, taken from cewolf's MIME
        // helper.
        url.append("&amp;iehack="
            + MIMEExtensionHelper.getExtensionForMimeType(mime));

        return url.toString();
    }

    /**
     * Same as the full overload with no colors, so no LineColorsPostProcessor is attached.
     */
    public static AbstractChartDefinition createChart(
            DatasetProducer producer, String type, String title, 
            String xAxisLabel, String yAxisLabel,
            HashMap dataproducerParams) {
        return createChart(producer, type, title, 
                xAxisLabel, yAxisLabel, dataproducerParams, null);
    }

    public static AbstractChartDefinition createChart(
            DatasetProducer producer, String type, String title, 
            String xAxisLabel, String yAxisLabel,
            HashMap dataproducerParams, Color[] colors) {
        SimpleChartDefinition chartDef = new SimpleChartDefinition();
        chartDef.setTitle(title);
        chartDef.setXAxisLabel(xAxisLabel);
        chartDef.setYAxisLabel(yAxisLabel);
        chartDef.setType(type);

        // The params map stays with the definition and is handed to the producer's produceDataset
        // and hasExpired. This is how the pie helpers' producers reach their "data" entry.
        chartDef.setDataProductionConfig(producer, dataproducerParams, false);

        // A null or empty array skips coloring entirely. The colors reach LineColorsPostProcessor
        // under the "colors" key, which is the key it reads.
        if (colors != null && colors.length > 0) {
            HashMap map = new HashMap();
            map.put("colors", colors);
            chartDef.addPostProcessor(new LineColorsPostProcessor());
            chartDef.addPostProcessorParams(map);
        }

        return chartDef;
    }

    //**************************************************************************
    // Public Widget Methods
    //**************************************************************************
    public static AbstractChartDefinition createSuccessFailPieChart2d(
            int success, int failure, int other) {
        return createSuccessFailPieChart(success, failure, other, false);
    }

    //--------------------------------------------------------------------------
    public static AbstractChartDefinition createSuccessFailPieChart3d(
            int success, int failure, int other) {
        return createSuccessFailPieChart(success, failure, other, true);
    }

    //--------------------------------------------------------------------------
    protected static AbstractChartDefinition createSuccessFailPieChart(
            int success, int failure, int other, boolean is3d) {
        // Sections go in as Successes, Failures and Other, and the colors passed below match that
        // order: green, red, light gray. With three sections and three colors,
        // LineColorsPostProcessor keeps light gray for the last section because it is not the
        // first color.
        DefaultPieDataset pieData = new DefaultPieDataset();
        pieData.setValue("Successes", success);
        pieData.setValue("Failures", failure);
        pieData.setValue("Other", other);

        HashMap map = new HashMap();
        map.put("data", pieData);

        DatasetProducer producer = new DatasetProducer() {

            private static final long serialVersionUID = 5729579902575886638L;

            public String getProducerId() {
                return "Passthrough DatasetProducer";
            }

            public boolean hasExpired(Map params, Date since) {
                // Counts the dataset as expired once more than 10000 ms have passed since the
                // given time. For example, 12 seconds later it returns true and 8 seconds later it
                // returns false.
                return (System.currentTimeMillis() - since.getTime()) > 10000;
            }

            public Object produceDataset(Map params)
                    throws DatasetProduceException {
                // Returns the same dataset object put into the params map above rather than
                // building a new one, so every production yields the counts fixed when the chart
                // was created.
                Dataset data = (Dataset) params.get("data");
                return data;
            }
        };

        AbstractChartDefinition chart = createChart(
                producer, is3d ? "pie3d" : "pie", "", "Result", "",
                map, new Color[] {Color.GREEN, Color.RED, Color.LIGHT_GRAY});

        // Set up post processor (remove the bleeding labels)
        chart.addPostProcessor(new ChartPostProcessor() {

            public void processChart(Object chart, Map params) {

                JFreeChart jfreechart = (JFreeChart) chart;
                Plot plot = jfreechart.getPlot();
                PiePlot pplot = (PiePlot) plot;
                // A null label generator turns section labels off. The cast to PiePlot holds
                // because the chart type is pie or pie3d.
                pplot.setLabelGenerator(null);
            }
        });
        // An empty params map keeps this post processor paired with its own params entry, just as
        // the color processor was.
        chart.addPostProcessorParams(new HashMap());

        chart.setShowLegend(false);

        return chart;
    }


    //**************************************************************************
    // Public Methods
    //**************************************************************************
    /**
     * Returns a pie chart whose sections are labelled with their key and value.
     * @param dataMap section key to value
     * @param title the chart title
     * @param is3d whether to draw the chart in 3D
     * @return a pie chart for the given data
     */
    public static AbstractChartDefinition createPieChart(
            Map<String, Double> dataMap, String title, boolean is3d) {
        // dataMap must be non-null, and an empty map gives a pie with no sections. Entries are
        // added in the map's iteration order.
        DefaultPieDataset pieData = new DefaultPieDataset();

        for (Map.Entry<String, Double> entry : dataMap.entrySet()) {
            pieData.setValue(entry.getKey(), entry.getValue());
        }

        HashMap map = new HashMap();
        map.put("data", pieData);

        DatasetProducer producer = new DatasetProducer() {
            private static final long serialVersionUID = 1L;

            public String getProducerId() {
                return "Passthrough DatasetProducer";
            }

            public boolean hasExpired(Map params, Date since) {
                return (System.currentTimeMillis() - since.getTime()) > 10000;
            }

            public Object produceDataset(Map params)
                    throws DatasetProduceException {
                Dataset data = (Dataset) params.get("data");
                return data;
            }
        };

        // Passing null colors means no LineColorsPostProcessor is attached, so section colors are
        // left to the plot's defaults.
        AbstractChartDefinition chart = createChart(
                producer, is3d ? "pie3d" : "pie", title, null, null,
                map, null);

        // Set up post processor (label each section with its value, clear background)
        chart.addPostProcessor(new ChartPostProcessor() {

            public void processChart(Object chart, Map params) {

                JFreeChart jfreechart = (JFreeChart) chart;
                Plot plot = jfreechart.getPlot();
                PiePlot pplot = (PiePlot) plot;
                PieSectionLabelGenerator labelgen = new PieSectionLabelGenerator() {

                    public String generateSectionLabel(PieDataset dataset, Comparable key) {
                        // A key "Build" with value 3.0 is labelled "Build (3.0)", with the value
                        // printed by the Number's own toString.
                        return key.toString() + " (" + dataset.getValue(key) + ")";
                    }

                    public AttributedString generateAttributedSectionLabel(
                            PieDataset pieDataset, Comparable key) {
                        return null;
                    }
                };
                pplot.setLabelGenerator(labelgen);
                // An alpha of 0 makes the plot background fully transparent.
                pplot.setBackgroundAlpha(0);
            }

        });
        chart.addPostProcessorParams(new HashMap());

        chart.setShowLegend(false);

        return chart;
    }
}
