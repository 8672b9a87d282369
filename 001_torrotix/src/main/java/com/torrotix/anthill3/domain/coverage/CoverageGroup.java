package com.torrotix.anthill3.domain.coverage;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;

/**
 * The coverage of one named part of a coverage report, such as a package. A null percentage or
 * complexity means no value.
 */
public class CoverageGroup extends AbstractPersistentDependent {

    private static final long serialVersionUID = 1L;

    private String name;
    Double linePercentage = null;
    Double branchPercentage = null;
    Double methodPercentage = null;
    Double complexity = null;

    /**
     * @param report the report owning the group, or null for a group restored on its own
     * @param name the name of the group, unique within the report
     */
    CoverageGroup(CoverageReport report, String name) {
        this.name = name;
        if (report != null) {
            setOwner(report);
        }
    }

    public String getName() {
        return name;
    }

    public Double getLinePercentage() {
        return linePercentage;
    }

    public void setLinePercentage(Double linePercentage) {
        setDirty();
        this.linePercentage = linePercentage;
    }

    public Double getBranchPercentage() {
        return branchPercentage;
    }

    public void setBranchPercentage(Double branchPercentage) {
        setDirty();
        this.branchPercentage = branchPercentage;
    }

    public Double getMethodPercentage() {
        return methodPercentage;
    }

    public void setMethodPercentage(Double methodPercentage) {
        setDirty();
        this.methodPercentage = methodPercentage;
    }

    public Double getComplexity() {
        return complexity;
    }

    public void setComplexity(Double complexity) {
        setDirty();
        this.complexity = complexity;
    }

    /**
     * Removes the group from the report that owns it.
     */
    public void delete() {
        CoverageReport report = (CoverageReport) getOwner();
        if (report != null && report.groupList != null) {
            report.groupList.remove(this);
        }
        setOwner(null);
    }
}
