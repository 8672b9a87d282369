/*
 * Publishes Emma coverage in two phases, run in a fixed order by perform. First, if data
 * publishing is enabled, it copies every coverage.xml file from the agent into a per-step report
 * data directory. Each copied file is parsed into an EmmaReport, and a CoverageReport is stored
 * for it with its overall and per-group line and method percentages. Second, it copies the files
 * that match the configured include and exclude patterns into the publish directory for the report
 * name. Both phases put their transfer command in one shared field, so abort0 can stop whichever
 * transfer was created last.
 */
package com.torrotix.anthill3.step.publisher.report.emma;

import com.torrotix.anthill3.domain.coverage.CoverageGroup;
import com.torrotix.anthill3.domain.coverage.CoverageReport;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.publisher.artifact.report.emma.EmmaReportPublisher;
import com.torrotix.anthill3.domain.report.ReportGenerationException;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummary;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummaryGroup;
import com.torrotix.anthill3.domain.report.emma.EmmaReport;
import com.torrotix.anthill3.domain.report.emma.EmmaReportGenerator;
import com.torrotix.anthill3.runtime.paths.ReportDataPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.drivers.file.TransferFilesCommand;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class EmmaPublisherStep
        extends PublisherStep {
    /** Logger. */
    private static final Logger log = Logger.getLogger(EmmaPublisherStep.class.getName());

    /**
     * Supplies the directories, the patterns, the report names and the publish-data flag for both
     * phases.
     */
    private EmmaReportPublisher publisher = null;

    /**the object that gets files from the agent's work directory*/
    private volatile TransferFilesCommand getFilesCmd = null;

    public EmmaPublisherStep(EmmaReportPublisher publisher) {
        this.publisher = publisher;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.anthill3.step.publisher.PublisherStep#perform()
     */
    @Override
    public void perform() throws CommandException {

        log.trace("Emma report publish step executing....");

        try {

            publishData();
            // If the job aborts inside publishData, that phase returns normally, and publishReport
            // then checks for the abort itself before doing any work.
            publishReport();

        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new CommandException(t.getMessage(), t);
        }
        finally {
            // Runs on success and on failure alike.
            log.trace("Emma report publish step complete.");
        }

    }

    /**
     * @throws IOException
     * @throws PersistenceException
     * @throws CommandException
     */
    protected void publishReport()
            throws CommandException,
                IOException,
                PersistenceException {
        Job job = getJob();

        Path remoteWorkDirPath = WorkDirPath.getPath();
        VarService vs = getVarService();

        if (job.isAborted()) {
            return;
        }

        // Joins the agent work directory and the resolved base source directory, so "/w" and
        // "site" give "/w/site".
        String remoteSourcePath =
                remoteWorkDirPath.getPathStr() + "/"
                        + ParameterResolver.resolve(getPublisher().getBaseSourceDirectory());

        // The safe name or the made-safe configured name chooses the publish directory that the
        // files are copied into.
        String reportName = getPublisher().getSafeName();
        if (getPublisher().getReportName() != null) {
            reportName = PathHelper.makeSafe(ParameterResolver.resolve(getPublisher().getReportName()));
        }


        // Each pattern array goes through resolveMultiLine, and the sets drop any duplicate
        // patterns before they reach the transfer.
        Set<String> includeSet = new HashSet<>();
        String[] includes = getPublisher().getIncludePatternStringArray();
        Collections.addAll(includeSet, ParameterResolver.resolveMultiLine(includes));

        Set<String> excludeSet = new HashSet<>();
        String[] excludes = getPublisher().getExcludePatternStringArray();
        Collections.addAll(excludeSet, ParameterResolver.resolveMultiLine(excludes));


        // copy the report for posterity
        String artifactPubDirPath =
                getPublishPathHelper().getPublishPath(getStepTrace().getJobTrace(), reportName);
        File artifactPubDir = new File(vs.resolve(artifactPubDirPath));
        FileUtils.assertDirectory(artifactPubDir);

        setGetFilesCmd(new TransferFilesCommand(ParameterResolver.getSecurePropertyValues()));
        getGetFilesCmd().setFileSubmissionUrl(getFileSubmissionUrl());
        getGetFilesCmd().setTransferFromBaseDirectoryPath(remoteSourcePath);
        getGetFilesCmd().setIncludePatternStringSet(includeSet);
        getGetFilesCmd().setExcludePatternStringSet(excludeSet);
        // Files go straight into the publish directory rather than the report data directory, and
        // this phase stores no report object.
        getGetFilesCmd().setTransferToBaseDirectoryPath(artifactPubDir.getCanonicalPath());
        // The command is already in the shared field at this point, so an abort0 call can reach a
        // command that has not been executed yet.
        if (job.isAborted()) {
            return;
        }

        getExecutor().execute(getGetFilesCmd(), "get-emma-report-files", getAgent());
    }

    /**
     * @throws IOException
     * @throws PersistenceException
     * @throws ReportGenerationException
     * @throws CommandException
     */
    protected void publishData()
            throws CommandException,
                IOException,
                PersistenceException,
                ReportGenerationException {
        // When this flag is off, no CoverageReport is stored; only the file copy in publishReport
        // takes place.
        if (!getPublisher().isPublishData()) return;

        Job job = getJob();
        Path remoteWorkDirPath = WorkDirPath.getPath();
        VarService vs = getVarService();

        if (job.isAborted()) {
            return;
        }

        // The base data directory is preferred; the base source directory is used only when the
        // data directory is null, so "/w/" plus "cov" gives "/w/cov".
        String remoteSourcePath = remoteWorkDirPath.getPathStr() + "/";
        if (getPublisher().getBaseDataDirectory() != null) {
            remoteSourcePath +=
                    ParameterResolver.resolve(getPublisher().getBaseDataDirectory());
        }
        else {
            remoteSourcePath += ParameterResolver.resolve(getPublisher().getBaseSourceDirectory());
        }

        if (job.isAborted()) {
            return;
        }

        // payload transfer
        // need to make directory for the data files first
        String rawReportsDataPath =
                ReportDataPathHelper.getInstance()
                        .getReportDataPath(job.getJobTrace(), "emma-" + getSequence());
        File reportDataDir = new File(vs.resolve(rawReportsDataPath));
        // Here the failure is thrown as a CommandException directly, and perform rethrows it
        // without wrapping it.
        if (!reportDataDir.exists() && !reportDataDir.mkdirs()) {
            throw new CommandException("Unable to create report data directory: "
                    + reportDataDir.getPath());
        }

        setGetFilesCmd(new TransferFilesCommand(ParameterResolver.getSecurePropertyValues()));
        getGetFilesCmd().setFileSubmissionUrl(getFileSubmissionUrl());
        getGetFilesCmd().setTransferFromBaseDirectoryPath(remoteSourcePath);

        Set<String> includePatterns = new HashSet<>();
        // Only files named coverage.xml, at any depth, are fetched; the configured include and
        // exclude patterns are not used in this phase.
        includePatterns.add("**" + "/coverage.xml"); //$NON-NLS-1$
        getGetFilesCmd().setIncludePatternStringSet(includePatterns);

        getGetFilesCmd().setTransferToBaseDirectoryPath(reportDataDir.getCanonicalPath());
        getGetFilesCmd().setVerbose(true);
        if (job.isAborted()) {
            return;
        }

        getExecutor().execute(getGetFilesCmd(), "get-emma-data-files", getAgent());

        if (job.isAborted()) {
            return;
        }

        // loop through the report files found, make a report for each one
        DirectoryFileFilter reportFilter = DirectoryFileFilter.getFilter(reportDataDir);
        // Repeats the transfer's include pattern, so only the copied coverage.xml files are
        // parsed.
        reportFilter.addInclude("**" + "/coverage.xml"); //$NON-NLS-1$
        Iterator<File> reportFileItr = FileUtils.getDirectoryFiles(reportDataDir, reportFilter);
        while (reportFileItr.hasNext()) {
            File reportFile = reportFileItr.next();
            // The path relative to the data directory, such as "moduleA/coverage.xml", names the
            // report when no report name is set.
            String relativePath = FileUtils.getRelativeFileName(reportDataDir, reportFile);

            // generate a report
            EmmaReportGenerator gen = new EmmaReportGenerator();
            gen.setReportFile(reportFile);

            EmmaReport report = (EmmaReport) gen.generate();

            // store summary report
            CoverageReport coverageReport = new CoverageReport();
            coverageReport.setJobTrace(getStepTrace().getJobTrace());
            // The name is resolved again for each file; when it is set, every coverage file's
            // report gets that same name.
            String reportName = ParameterResolver.resolve(publisher.getReportName());
            reportName = reportName != null ? reportName : relativePath;
            coverageReport.setName(reportName);
            coverageReport.setCoverageType("emma");

            CoverageSummary summary = report.getCoverageSummary();
            // With no summary, the report is stored without any percentages or groups.
            if (summary != null) {
                coverageReport.setLinePercentage(new Double(summary.getLinePercentage()));
                coverageReport.setMethodPercentage(new Double(summary.getMethodPercentage()));

                CoverageSummaryGroup[] groupArray = summary.getGroupArray();
                for (int g = 0; g < groupArray.length; g++) {
                    // Creates one coverage group per summary group, keyed by its group name, and
                    // gives it that group's percentages.
                    CoverageGroup group = coverageReport.createCoverageGroup(groupArray[g].getGroupName());
                    group.setLinePercentage(new Double(groupArray[g].getLinePercentage()));
                    group.setMethodPercentage(new Double(groupArray[g].getMethodPercentage()));
                }
            }

            coverageReport.store();
        }
    }

    @Override
    protected void abort0() {
        // Before either phase has created a command there is nothing to abort; a failed abort is
        // only logged and never propagated.
        if (getGetFilesCmd() != null) {
            try {
                getGetFilesCmd().abort();
            }
            catch (CommandException e) {
                log.warn("Unable to abort Emma Report Publisher step: " + e.getMessage());
            }
        }
    }

    /**
     * @return the publisher
     */
    protected EmmaReportPublisher getPublisher() {
        return this.publisher;
    }

    /**
     * @return the getFilesCmd
     */
    protected TransferFilesCommand getGetFilesCmd() {
        return this.getFilesCmd;
    }

    /**
     * @param getFilesCmd the getFilesCmd to set
     */
    protected void setGetFilesCmd(TransferFilesCommand getFilesCmd) {
        this.getFilesCmd = getFilesCmd;
    }
}
