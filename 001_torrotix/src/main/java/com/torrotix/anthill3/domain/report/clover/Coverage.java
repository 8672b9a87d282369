package com.torrotix.anthill3.domain.report.clover;

import java.io.Serializable;

/**
 * The root "coverage" element of a Clover XML report.
 */
public class Coverage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Project project;

    Coverage(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
