/*
 * Holds the name, total Metrics and packages of one Clover project, in the order
 * CloverReportGenerator.unmarshal read them.
 */
package com.torrotix.anthill3.domain.report.clover;

import java.io.Serializable;

/**
 * The project of a Clover report: its overall metrics and its packages.
 */
public class Project implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Metrics metrics;
    private final CloverPackage[] packages;

    Project(String name, Metrics metrics, CloverPackage[] packages) {
        this.name = name;
        this.metrics = metrics;
        this.packages = packages;
    }

    public String getName() {
        return name;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    /**
     * Returns a shallow copy, so callers cannot replace or reorder the stored array, though they
     * share the CloverPackage objects.
     */
    public CloverPackage[] getPackages() {
        return packages.clone();
    }
}
