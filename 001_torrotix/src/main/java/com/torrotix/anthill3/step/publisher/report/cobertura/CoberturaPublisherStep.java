/*
 * Publishes Cobertura coverage in two phases. When the publisher has isPublishData set, every
 * coverage.xml under the data directory (or, failing that, the source directory) is fetched from
 * the agent into a per-step report data directory; each file is parsed and stored as a
 * CoverageReport with line and branch percentages and per-group figures. Then, in every case,
 * report files matching the publisher's resolved include and exclude patterns are copied from the
 * base source directory straight into the job's publish directory. Both transfers are held in the
 * getFilesCmd field in turn. Abort checks appear only in the first phase, and any failure other
 * than CommandException is logged and wrapped.
 */
package com.torrotix.anthill3.step.publisher.report.cobertura;

import com.torrotix.anthill3.domain.coverage.CoverageGroup;
import com.torrotix.anthill3.domain.coverage.CoverageReport;
import com.torrotix.anthill3.domain.publisher.artifact.report.cobertura.CoberturaReportPublisher;
import com.torrotix.anthill3.domain.report.cobertura.CoberturaReport;
import com.torrotix.anthill3.domain.report.cobertura.CoberturaReportGenerator;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummary;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummaryGroup;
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

/**
 * Publishes/stores a cobertura report
 */
public class CoberturaPublisherStep extends PublisherStep {

    private static final Logger log = 
            Logger.getLogger(CoberturaPublisherStep.class.getName());
    
    /**
     * Supplies directories, patterns, names and the isPublishData flag; set once by the
     * constructor.
     */
    private CoberturaReportPublisher publisher = null;

    /**
     * Holds the data transfer first and is then replaced by the report-file transfer.
     */
    private TransferFilesCommand getFilesCmd = null;
    
    public CoberturaPublisherStep(CoberturaReportPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * @see com.torrotix.anthill3.step.publisher.PublisherStep#perform()
     */
    @Override
    public void perform() throws CommandException {
        log.trace("Beginning report publish step");

        try {
            Job job = this.getJob();
            
            // source directory for the publisher
            Path remoteWorkDirPath = WorkDirPath.getPath();
            VarService vs = this.getVarService();
            
            // When isPublishData is false, no coverage figures are stored and only the report
            // files are copied.
            if (this.publisher.isPublishData()) {
                // get the results and report data if necessary
                String remoteSourcePath = 
                        remoteWorkDirPath.getPathStr() + "/";
                
                // we need to get at least the coverage.xml file
                if (this.publisher.getBaseDataDirectory() != null) {
                    // The data directory is resolved through ParameterResolver. The fallback below
                    // appends the base source directory unresolved. For example, work dir "/w"
                    // with data dir "cov" gives "/w/cov".
                    remoteSourcePath += 
                            ParameterResolver.resolve(
                                    this.publisher.getBaseDataDirectory());
                }
                else {
                    remoteSourcePath += this.publisher.getBaseSourceDirectory();
                }

                // Returns quietly before any transfer when the job has been aborted.
                if (job.isAborted()) {
                    return;
                }

                // get the report data location
                String rawReportsDataPath = 
                    ReportDataPathHelper.getInstance().
                            getReportDataPath(job.getJobTrace(), "cobertura-" + this.getSequence());
                // The data path is keyed by "cobertura-" plus the step sequence, so sequence 3
                // uses "cobertura-3".
                File reportDataDir = new File(vs.resolve(rawReportsDataPath));
                
                if (!reportDataDir.exists()) {
                    if (!reportDataDir.mkdirs()) {
                        throw new IOException("Unable to create report data directory '" + 
                                reportDataDir.getPath() + "'.");
                    }
                }

                // get the report files
                this.getFilesCmd = new TransferFilesCommand(ParameterResolver.getSecurePropertyValues());
                this.getFilesCmd.setFileSubmissionUrl(this.getFileSubmissionUrl());
                this.getFilesCmd.setTransferFromBaseDirectoryPath(remoteSourcePath);
                // Only coverage.xml files at any depth are fetched. No exclude set is given, and
                // the transfer runs verbose.
                Set<String> includePatterns = new HashSet<String>();
                includePatterns.add("**/coverage.xml");
                this.getFilesCmd.setIncludePatternStringSet(includePatterns);
                this.getFilesCmd.setTransferToBaseDirectoryPath(reportDataDir.getCanonicalPath());
                this.getFilesCmd.setVerbose(true);

                this.getExecutor().execute(this.getFilesCmd, 
                        "get-cobertura-data-files", 
                        this.getAgent());
                
                if (job.isAborted()) {
                    return;
                }
                
                // Rescans the local copy with the same pattern, so each coverage.xml now in
                // reportDataDir becomes one stored report.
                DirectoryFileFilter reportFilter = DirectoryFileFilter.getFilter(reportDataDir);
                reportFilter.addInclude("**/coverage.xml");
                Iterator<File> reportFileItr = FileUtils.getDirectoryFiles(reportDataDir, reportFilter);
                
                while (reportFileItr.hasNext()) {
                    File reportFile = reportFileItr.next();
                    // The path relative to reportDataDir, such as "module/coverage.xml", is the
                    // fallback report name.
                    String relativePath = FileUtils.getRelativeFileName(reportDataDir, reportFile);
                    
                    CoberturaReportGenerator gen = new CoberturaReportGenerator();
                    gen.setReportFile(reportFile);
                    CoberturaReport report = (CoberturaReport)gen.generate();

                    // store the coverage report
                    CoverageReport coverageReport = new CoverageReport();
                    coverageReport.setJobTrace(this.getStepTrace().getJobTrace());
                    
                    String reportName = ParameterResolver.resolve(this.publisher.getReportName());
                    // When the resolved configured name is non-null, every file found gets that
                    // same name; otherwise each report is named by its own relative path.
                    reportName = (reportName != null) ? reportName : relativePath;
                    coverageReport.setName(reportName);
                    coverageReport.setCoverageType("cobertura");
                    
                    CoverageSummary summary = report.getCoverageSummary();
                    // A null summary leaves the report with no percentages or groups, but it is
                    // still stored. Groups receive line, branch and complexity values, and no
                    // method percentage is set.
                    if (summary != null) {
                        coverageReport.setLinePercentage(new Double(summary.getLinePercentage()));
                        coverageReport.setBranchPercentage(new Double(summary.getBranchPercentage()));
                        CoverageSummaryGroup[] groupArray = summary.getGroupArray();
                        for (int g = 0; g < groupArray.length; g++) {
                            CoverageGroup group = coverageReport.createCoverageGroup(groupArray[g].getGroupName());
                            group.setLinePercentage(new Double(groupArray[g].getLinePercentage()));
                            group.setBranchPercentage(new Double(groupArray[g].getBranchPercentage()));
                            group.setComplexity(new Double(groupArray[g].getComplexity()));
                        }
                    }
                    
                    // Stored only after all of its figures and groups have been filled in.
                    coverageReport.store();
                }
            }
            
            // get the report files

            String remoteSourcePath = 
                    remoteWorkDirPath.getPathStr() + "/" +
                    ParameterResolver.resolve(this.publisher.getBaseSourceDirectory());
            
            String reportName = this.publisher.getSafeName();

            // The name logic matches the other steps: getSafeName by default, or the configured
            // name resolved and made safe by PathHelper.
            if (this.publisher.getReportName() != null) {
                reportName = 
                        PathHelper.makeSafe(ParameterResolver.resolve(this.publisher.getReportName()));
            }
            
            Set<String> includeSet = new HashSet<String>();
            String[] includes = this.publisher.getIncludePatternStringArray();
            // The patterns pass through ParameterResolver.resolveMultiLine and go into sets, so
            // duplicate patterns collapse.
            Collections.addAll(includeSet, ParameterResolver.resolveMultiLine(includes));
            
            Set<String> excludeSet = new HashSet<String>();
            String[] excludes = this.publisher.getExcludePatternStringArray();
            Collections.addAll(excludeSet, ParameterResolver.resolveMultiLine(excludes));
            
            String artifactPubDirPath = 
                    this.getPublishPathHelper().getPublishPath(
                            this.getStepTrace().getJobTrace(), 
                            reportName);
            File artifactPubDir = new File(vs.resolve(artifactPubDirPath));
            // The publish directory is checked with FileUtils.assertDirectory before the transfer
            // targets it.
            FileUtils.assertDirectory(artifactPubDir);

            // This new command replaces the data-phase command in getFilesCmd.
            this.getFilesCmd = new TransferFilesCommand(ParameterResolver.getSecurePropertyValues());
            this.getFilesCmd.setFileSubmissionUrl(this.getFileSubmissionUrl());
            this.getFilesCmd.setTransferFromBaseDirectoryPath(remoteSourcePath);
            this.getFilesCmd.setIncludePatternStringSet(includeSet);
            this.getFilesCmd.setExcludePatternStringSet(excludeSet);
            this.getFilesCmd.setTransferToBaseDirectoryPath(artifactPubDir.getCanonicalPath());
            
            // No abort check follows this transfer, so its completion leads straight to the final
            // log line.
            this.getExecutor().execute(this.getFilesCmd, 
                    "get-cobertura-report-files", 
                    this.getAgent());
        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            // Unlike a CommandException, which is rethrown without logging, other failures are
            // logged here before being wrapped.
            log.error(t.getMessage(), t);
            throw new CommandException(t.getMessage(), t);
        }
        
        log.trace("Report publish step complete");
    }
}
