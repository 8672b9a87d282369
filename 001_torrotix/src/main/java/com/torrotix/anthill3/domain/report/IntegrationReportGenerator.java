package com.torrotix.anthill3.domain.report;

/**
 * Builds an IntegrationReport from the result files of a tool.
 */
public interface IntegrationReportGenerator {

    /**
     * @return the report built from the result files
     * @throws ReportGenerationException if the files cannot be read or parsed
     */
    public IntegrationReport generate() throws ReportGenerationException;
}
