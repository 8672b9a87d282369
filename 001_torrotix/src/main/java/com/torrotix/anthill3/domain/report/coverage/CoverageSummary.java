package com.torrotix.anthill3.domain.report.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Overall coverage of a report with the coverage of each group (such as a package). Percentages
 * are ratios from 0 to 1.
 */
public class CoverageSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private double linePercentage = 0.0;
    private double methodPercentage = 0.0;
    private double branchPercentage = 0.0;
    private List<CoverageSummaryGroup> groupList = new ArrayList<CoverageSummaryGroup>();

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

    /**
     * Adds a group; groups keep the order they were added in.
     */
    public void addGroup(CoverageSummaryGroup group) {
        groupList.add(group);
    }

    public CoverageSummaryGroup[] getGroupArray() {
        return groupList.toArray(new CoverageSummaryGroup[groupList.size()]);
    }
}
