package com.torrotix.anthill3.domain.publisher.artifact.report;

import com.torrotix.anthill3.domain.publisher.artifact.ArtifactPublisher;

/**
 * Publisher that collects the result files of a tool (selected by include and exclude patterns
 * under the base source directory) and publishes a report built from them.
 */
public abstract class ReportPublisher extends ArtifactPublisher {

    public ReportPublisher() {
        super();
    }
}
