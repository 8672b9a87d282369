package com.torrotix.bugdriver3.accuwork;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AccuWork issue: its field values by field name (issueNum, shortDescription, type, status,
 * description, ...).
 */
public class AccuWorkIssue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public Map<String, Object> getFields() {
        return fields;
    }
}
