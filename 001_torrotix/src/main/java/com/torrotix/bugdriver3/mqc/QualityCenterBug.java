/*
 * Holds an unchangeable snapshot of one Quality Center defect: id, summary, priority, status and
 * description, as the details command fills them from the defect's fields.
 */
package com.torrotix.bugdriver3.mqc;

import java.io.Serializable;

/**
 * A Quality Center defect; its description is HTML.
 */
public class QualityCenterBug implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String summary;
    private final String priority;
    private final String status;
    /**
     * Kept as the server's HTML, not converted to text. The details command stores an empty string
     * here rather than null when the field is missing.
     */
    private final String description;

    public QualityCenterBug(String id, String summary, String priority, String status, String description) {
        this.id = id;
        this.summary = summary;
        this.priority = priority;
        this.status = status;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getSummary() {
        return summary;
    }

    public String getPriority() {
        return priority;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
