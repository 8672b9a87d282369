package com.torrotix.anthill3.domain.report.clover;

import java.io.Serializable;

/**
 * The content of one Clover XML report file.
 */
public class CloverResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fileName;
    private final Coverage coverage;

    CloverResult(String fileName, Coverage coverage) {
        this.fileName = fileName;
        this.coverage = coverage;
    }

    /**
     * @return the name of the report file, relative to the report directory
     */
    public String getFileName() {
        return fileName;
    }

    public Coverage getCoverage() {
        return coverage;
    }
}
