/*
 * A mutable bean for one coverage group, filled through its setters. CoberturaReportGenerator
 * makes one per package element, sets its name, line rate, branch rate and complexity, and then
 * adds it to a CoverageSummary.
 */
package com.torrotix.anthill3.domain.report.coverage;

import java.io.Serializable;

/**
 * The coverage of one group of a coverage summary, such as a package. Percentages are ratios from
 * 0 to 1.
 */
public class CoverageSummaryGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setGroupName is called; Cobertura input sets it from the package's name
     * attribute, which is "" when absent.
     */
    private String groupName = null;
    private double linePercentage = 0.0;
    /**
     * The Cobertura generator never sets this, so there it stays 0.0.
     */
    private double methodPercentage = 0.0;
    private double branchPercentage = 0.0;
    /**
     * Not a 0-to-1 ratio like the percentages: it is the complexity value as read, with 0.0 when
     * the attribute is missing or "NaN".
     */
    private double complexity = 0.0;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public double getLinePercentage() {
        return linePercentage;
    }

    public void setLinePercentage(double linePercentage) {
        this.linePercentage = linePercentage;
    }

    public double getMethodPercentage() {
        return methodPercentage;
    }

    public void setMethodPercentage(double methodPercentage) {
        this.methodPercentage = methodPercentage;
    }

    public double getBranchPercentage() {
        return branchPercentage;
    }

    public void setBranchPercentage(double branchPercentage) {
        this.branchPercentage = branchPercentage;
    }

    public double getComplexity() {
        return complexity;
    }

    public void setComplexity(double complexity) {
        this.complexity = complexity;
    }
}
