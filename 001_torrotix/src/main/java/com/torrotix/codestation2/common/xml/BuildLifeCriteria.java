package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

/**
 * Selects the build life of a dependency: a fixed build life id, or the most recent life with
 * the given status, stamp and label.
 */
public class BuildLifeCriteria implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Long buildLifeId;
    protected String status;
    protected String stamp;
    protected String label;

    public Long getBuildLifeId() {
        return buildLifeId;
    }

    public void setBuildLifeId(Long value) {
        this.buildLifeId = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String value) {
        this.stamp = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }
}
