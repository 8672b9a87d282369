package com.torrotix.anthill3.domain.reporting.graphing;

import de.laures.cewolf.ChartPostProcessor;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;

/**
 * A cewolf post processor for a chart. It sets the colors of pie sections
 * or category series.
 * 
 */
public class LineColorsPostProcessor implements ChartPostProcessor {

    /**
     * 
     * @param chart the chart to be processed.
     * @param params contains colors that should be used for the sections or series.
     */
    public void processChart(Object chart, Map params) {
        JFreeChart jfchart = (JFreeChart) chart;
        // Expects a Color[] under "colors". Without one, the chart is left unchanged.
        Color[] colorArray = (Color[]) params.get("colors");
        
        Plot plot = jfchart.getPlot();
        if (colorArray != null && colorArray.length != 0) {
            if (plot instanceof PiePlot) {
                PiePlot pplot = (PiePlot) plot;
                List keys = pplot.getDataset().getKeys();
    
                // Colors repeat by index. With 3 colors, sections 0 to 4 get colors 0, 1, 2, 0 and
                // 1.
                for (int i = 0; i < keys.size(); i++) {
                    Comparable key = (Comparable) keys.get(i);
                    // loop colors if too many sections
                    Color color = colorArray[i % colorArray.length];
    
                    // don't use the first format color for the remainder section
                    // unless there's nothing else available
                    if (i == keys.size() - 1 && color == colorArray[0]
                            && colorArray.length > 1) {
                        // A pie's last section touches its first one. With 4 sections and 3
                        // colors, the last section would reuse color 0, so it takes color 1
                        // instead. The test compares references, not equals().
                        color = colorArray[1];
                    }
    
                    pplot.setSectionPaint(i, color);
                }
            }
            else if (plot instanceof CategoryPlot) {
                CategoryPlot cplot = (CategoryPlot) plot;
                CategoryItemRenderer renderer = cplot.getRenderer();
                // Series i gets colorArray[i]. Series beyond the end of the array keep the
                // renderer's own colors.
                for (int i = 0; i < colorArray.length; i++) {
                    renderer.setSeriesPaint(i, colorArray[i]);
                }
            }
        }
    }

}
