/*
 * Holds a publisher's report name and a flag for aggregating dependents, on top of what Publisher
 * holds. Each setter calls setDirty so that the change is recorded. duplicate builds a fresh
 * instance through those same setters, so the copy starts out dirty wherever a value was set.
 */
package com.torrotix.anthill3.domain.publisher.changelog;

import com.torrotix.anthill3.domain.publisher.Publisher;

public class ChangeLogPublisher extends Publisher {

    private static final long serialVersionUID = -7602219936716049790L;

    private String reportName = null;

    /**
     * Protected rather than private, so the XML marshaller in this package can assign it directly
     * during unmarshalling without going through the setter.
     */
    protected boolean aggregatingDependents = false;

    /**
     * Constructor 
     */
    public ChangeLogPublisher() {
        super();
    }

    /**
     * @return the report name
     */
    public String getReportName() {
        return reportName;
    }
    
    /**
     * Sets the report name of the publisher.
     */
    public void setReportName(String reportName) {
        // Null-safe comparison: the publisher is marked dirty and updated only when the value
        // really changes. For example, null to null or "a" to "a" leaves it untouched, while null
        // to "a" marks it dirty.
        if (this.reportName == null ? reportName != null : !this.reportName
            .equals(reportName)) {
            setDirty();
            this.reportName = reportName;
        }
    }
    
    /**
     * @return whether dependents are aggregated
     */
    public boolean isAggregatingDependents() {
        return aggregatingDependents;
    }
    
    public void setAggregatingDependents(boolean aggregatingDependents) {
        // Unlike setReportName, this marks the publisher dirty even when the flag is set to the
        // value it already has.
        this.setDirty();
        this.aggregatingDependents = aggregatingDependents;
    }

    /**
     * The copy carries the name, report name and aggregating flag.
     */
    @Override
    public Publisher duplicate() {
        ChangeLogPublisher result = new ChangeLogPublisher();
        result.setName(getName());
        result.setReportName(getReportName());
        result.setAggregatingDependents(isAggregatingDependents());
        return result;
    }
}
