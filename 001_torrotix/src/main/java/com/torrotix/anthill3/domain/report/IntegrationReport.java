package com.torrotix.anthill3.domain.report;

/**
 * A report built from the result files of a tool run during a build, such as a test or coverage
 * tool.
 */
public interface IntegrationReport {
}
