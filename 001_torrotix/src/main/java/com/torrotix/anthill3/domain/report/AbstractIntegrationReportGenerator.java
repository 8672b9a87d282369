package com.torrotix.anthill3.domain.report;

import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisher;

import java.io.File;

/**
 * Base for generators that read the result files a report publisher selects (by its include and
 * exclude patterns) from a directory.
 *
 * @param <P> the kind of report publisher
 */
public abstract class AbstractIntegrationReportGenerator<P extends ReportPublisher>
implements IntegrationReportGenerator {

    private P reportPublisher = null;
    private File directoryContainingReportFiles = null;

    public P getReportPublisher() {
        return reportPublisher;
    }

    public void setReportPublisher(P reportPublisher) {
        this.reportPublisher = reportPublisher;
    }

    /**
     * @return the directory the result files are read from
     */
    public File getDirectoryContainingReportFiles() {
        return directoryContainingReportFiles;
    }

    public void setDirectoryContainingReportFiles(File directoryContainingReportFiles) {
        this.directoryContainingReportFiles = directoryContainingReportFiles;
    }
}
