package com.torrotix.anthill3.domain.report;

/**
 * Checked exception for a report that could not be built from its data files.
 */
public class ReportGenerationException
extends Exception {

    private static final long serialVersionUID = -5094526383212906637L;

    public ReportGenerationException() {
        super();
    }

    public ReportGenerationException(String message) {
        super(message);
    }

    public ReportGenerationException(Throwable cause) {
        super(cause);
    }

    public ReportGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
