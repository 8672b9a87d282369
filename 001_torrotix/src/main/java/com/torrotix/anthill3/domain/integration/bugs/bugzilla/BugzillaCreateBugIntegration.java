/*
 * Holds the fields of a new Bugzilla bug, each a plain string, and copies them onto another
 * integration of the same kind. Every setter follows one rule: it compares the new value with the
 * current one through ObjectUtil.isEqual, and only marks the integration dirty and stores the
 * value when they differ, so setting an unchanged value leaves a clean integration clean.
 * duplicateCommonAttributes lets the base class copy its attributes first, then copies these nine
 * fields through the target's setters.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.commons.util.ObjectUtil;

/**
 * Bugzilla integration that files a new bug with the values it holds.
 */
public class BugzillaCreateBugIntegration<T extends BugzillaCreateBugIntegration>
    extends BugzillaIntegration<T> {

    private static final long serialVersionUID = 1L;

    private String bugFileLocation;
    private String comment;
    private String component;
    private String priority;
    private String product;
    private String severity;
    private String shortDescription;
    private String version;
    private String assignedTo;

    public BugzillaCreateBugIntegration() {
        super();
    }

    public String getBugFileLocation() {
        return bugFileLocation;
    }

    /**
     * Same pattern as every setter below: a repeated value, such as the current one passed again,
     * changes nothing and raises no dirty flag.
     */
    public void setBugFileLocation(String bugFileLocation) {
        if (!ObjectUtil.isEqual(getBugFileLocation(), bugFileLocation)) {
            setDirty();
            this.bugFileLocation = bugFileLocation;
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        if (!ObjectUtil.isEqual(getComment(), comment)) {
            setDirty();
            this.comment = comment;
        }
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        if (!ObjectUtil.isEqual(getComponent(), component)) {
            setDirty();
            this.component = component;
        }
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        if (!ObjectUtil.isEqual(getPriority(), priority)) {
            setDirty();
            this.priority = priority;
        }
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        if (!ObjectUtil.isEqual(getProduct(), product)) {
            setDirty();
            this.product = product;
        }
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        if (!ObjectUtil.isEqual(getSeverity(), severity)) {
            setDirty();
            this.severity = severity;
        }
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        if (!ObjectUtil.isEqual(getShortDescription(), shortDescription)) {
            setDirty();
            this.shortDescription = shortDescription;
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        if (!ObjectUtil.isEqual(getVersion(), version)) {
            setDirty();
            this.version = version;
        }
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        if (!ObjectUtil.isEqual(getAssignedTo(), assignedTo)) {
            setDirty();
            this.assignedTo = assignedTo;
        }
    }

    /**
     * Fills the given integration rather than creating one and returns it, so a caller can chain
     * on the result.
     */
    @Override
    protected T duplicateCommonAttributes(T integration) {
        // The base class's attributes are copied before this class's own fields.
        super.duplicateCommonAttributes(integration);

        // Going through the setters means the target is marked dirty only for fields whose value
        // differs from what it already holds; a target whose fields are still null stays clean for
        // every field that is null here as well.
        integration.setBugFileLocation(getBugFileLocation());
        integration.setComment(getComment());
        integration.setComponent(getComponent());
        integration.setPriority(getPriority());
        integration.setProduct(getProduct());
        integration.setSeverity(getSeverity());
        integration.setShortDescription(getShortDescription());
        integration.setVersion(getVersion());
        integration.setAssignedTo(getAssignedTo());

        return integration;
    }
}
