/*
 * Holds one package's name and Metrics as read by CloverReportGenerator.unmarshal; the constructor
 * is package-private, so only code in this package creates instances.
 */
package com.torrotix.anthill3.domain.report.clover;

import java.io.Serializable;

/**
 * A package of a Clover report with its metrics.
 */
public class CloverPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Metrics metrics;

    /**
     * Both values are stored as given, and a missing name attribute arrives as an empty string.
     */
    CloverPackage(String name, Metrics metrics) {
        this.name = name;
        this.metrics = metrics;
    }

    public String getName() {
        return name;
    }

    public Metrics getMetrics() {
        return metrics;
    }
}
