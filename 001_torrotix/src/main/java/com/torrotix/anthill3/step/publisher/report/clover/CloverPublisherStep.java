/*
 * Copies Clover coverage data files from the agent's work directory into a report data directory
 * for the job. It then builds a report from those files, renders it into the job's publish
 * directory, and stores coverage percentages for each project and package. perform runs these
 * stages in order and returns early if the job has been aborted at any of its checkpoints. The
 * volatile getFilesCmd field is shared with abort0, which uses it to cancel the transfer that
 * perform started. Any failure other than CommandException is wrapped in a CommandException.
 */
package com.torrotix.anthill3.step.publisher.report.clover;

import com.torrotix.anthill3.domain.coverage.CoverageGroup;
import com.torrotix.anthill3.domain.coverage.CoverageReport;
import com.torrotix.anthill3.domain.publisher.artifact.report.clover.CloverReportPublisher;
import com.torrotix.anthill3.domain.report.clover.CloverPackage;
import com.torrotix.anthill3.domain.report.clover.CloverReport;
import com.torrotix.anthill3.domain.report.clover.CloverReportGenerator;
import com.torrotix.anthill3.domain.report.clover.CloverResult;
import com.torrotix.anthill3.domain.report.clover.CloverViewGenerator;
import com.torrotix.anthill3.domain.report.clover.Coverage;
import com.torrotix.anthill3.domain.report.clover.Metrics;
import com.torrotix.anthill3.domain.report.clover.Project;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.paths.ReportDataPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.drivers.file.TransferFilesCommand;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Publishes a Clover report
 */
public class CloverPublisherStep extends PublisherStep implements Serializable {
    
    private static final Logger log = Logger.getLogger(CloverPublisherStep.class.getName());
    
    /**
     * Fixed so serialized instances stay compatible across compatible changes to the class.
     */
    private static final long serialVersionUID = 4081832374776407718L;

    /**
     * Supplies the source directory, include and exclude patterns, and names used by perform; set
     * once by the constructor.
     */
    private CloverReportPublisher publisher = null;

    /**
     * Null until perform builds the transfer, which is why abort0 checks for null. It is volatile
     * so that abort0, even when run on another thread, sees the command perform assigned.
     */
    private volatile TransferFilesCommand getFilesCmd = null;
    
    public CloverPublisherStep(CloverReportPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * @see com.torrotix.anthill3.step.publisher.PublisherStep#perform()
     */
    @Override
    public void perform() throws CommandException {
        log.info("Beginning report publish step");

        try {
            Job job = this.getJob();
            
            // source directory for the publisher
            Path remoteWorkDirPath = WorkDirPath.getPath();
            VarService vs = this.getVarService();
            
            // Agent work directory joined to the resolved base source directory with '/', which
            // agents on every system take as a separator.
            String remoteSourcePath = 
                    remoteWorkDirPath.getPathStr() + "/" +
                    ParameterResolver.resolve(this.publisher.getBaseSourceDirectory());
            
            // Each abort checkpoint returns quietly with no exception, so nothing further is
            // published and the completion log line is skipped.
            if (job.isAborted()) {
                return;
            }
            
            // get the report data location
            String rawReportsDataPath = 
                    ReportDataPathHelper.getInstance().getReportDataPath(
                            job.getJobTrace(),
                            "clover");
            
            // The raw path from ReportDataPathHelper is passed through the VarService before it
            // becomes a File.
            File reportDataDir = new File(vs.resolve(rawReportsDataPath));
            if (!reportDataDir.exists()) {
                // A false result from mkdirs means the directory is still missing; the IOException
                // thrown here reaches the Throwable catch and becomes a CommandException.
                if (!reportDataDir.mkdirs()) {
                    throw new IOException("Unable to create report data directory '" + 
                            reportDataDir.getPath() + "'.");
                }
            }
            
            // get the report files
            this.getFilesCmd = new TransferFilesCommand(ParameterResolver.getSecurePropertyValues());
            this.getFilesCmd.setFileSubmissionUrl(this.getFileSubmissionUrl());
            this.getFilesCmd.setTransferFromBaseDirectoryPath(remoteSourcePath);
            this.getFilesCmd.setIncludePatternStringSet(this.publisher.getIncludePatternStrings());
            this.getFilesCmd.setExcludePatternStringSet(this.publisher.getExcludePatternStrings());
            // The canonical path gives the transfer an absolute local destination, so the report
            // generator later reads from the same directory.
            this.getFilesCmd.setTransferToBaseDirectoryPath(reportDataDir.getCanonicalPath());
            if (job.isAborted()) {
                return;
            }
            
            // Runs the transfer on the step's agent under the name "get-clover-data-files"; this
            // is the command abort0 cancels through getFilesCmd.
            this.getExecutor().execute(this.getFilesCmd, "get-clover-data-files", this.getAgent());
            
            if (job.isAborted()) {
                return;
            }
            
            // get the published report dir
            String reportName = this.publisher.getSafeName();

            // getSafeName is the default. A configured report name is first resolved, then passed
            // through PathHelper.makeSafe before it is used to build the publish path.
            if (this.publisher.getReportName() != null) {
                reportName = 
                        PathHelper.makeSafe(ParameterResolver.resolve(this.publisher.getReportName()));
            }
                
            String artifactPubDirPath = 
                    PublishPathHelper.getInstance().getPublishPath(this.getStepTrace().getJobTrace(), reportName);
            File artifactPubDir = new File(vs.resolve(artifactPubDirPath));
            
            // generate the report
            CloverReportGenerator gen = new CloverReportGenerator(this.publisher);
            gen.setDirectoryContainingReportFiles(reportDataDir);
            CloverReport report = gen.generate();
            
            // render the report
            CloverViewGenerator viewGen = new CloverViewGenerator();
            // Writes the rendered view under artifactPubDir. Unlike reportDataDir, this directory
            // is not created or checked here.
            viewGen.generateView(artifactPubDir, report);

            // record the coverage results
            ParameterResolver.resolve(this.publisher.getReportName());
            // Each Clover result yields one stored CoverageReport, named after its project and
            // typed "Clover".
            CloverResult[] results = report.getCloverResultArray();
            
            for(CloverResult result : results)
            {
               Coverage coverage = result.getCoverage();
               Project project = coverage.getProject();
               Metrics metrics = project.getMetrics();
               
               CoverageReport coverageReport = new CoverageReport();
               coverageReport.setJobTrace(this.getStepTrace().getJobTrace());
               coverageReport.setName(project.getName());
               coverageReport.setCoverageType("Clover");
               // store() runs here, before any package group or project percentage is set on this
               // report.
               coverageReport.store();
               
               CloverPackage[] pkgs = project.getPackages();
               
               // One coverage group per Clover package, named after the package. Conditional
               // coverage maps to branch, statement coverage to line, and method coverage to
               // method.
               for(CloverPackage pkg : pkgs)
               {
                  Metrics pkgMetrics = pkg.getMetrics();
                  CoverageGroup coverageGroup = coverageReport.createCoverageGroup(pkg.getName());
                  coverageGroup.setBranchPercentage(pkgMetrics.getConditionalCoverage());
                  coverageGroup.setLinePercentage(pkgMetrics.getStatementCoverage());
                  coverageGroup.setMethodPercentage(pkgMetrics.getMethodCoverage());
               }
               
               // The project totals are mapped onto the report the same way as the package
               // figures.
               coverageReport.setBranchPercentage(metrics.getConditionalCoverage());
               coverageReport.setLinePercentage(metrics.getStatementCoverage());
               coverageReport.setMethodPercentage(metrics.getMethodCoverage());
            }
        } 
        catch (CommandException e) {
            // A CommandException is rethrown unchanged so it is not wrapped twice. Every other
            // Throwable, Errors included, becomes a CommandException with the same message and
            // cause.
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
        
        // Reached only when no abort checkpoint returned early and no exception was thrown.
        log.info("Reports publish step complete");
    }

    /**
     * Synchronized, so calls to abort0 on this step run one at a time. It calls the superclass
     * abort first, then cancels any transfer perform has created.
     */
    @Override
    protected synchronized void abort0() {
        try {
            super.abort0();

            if (this.getFilesCmd != null) {
                this.getFilesCmd.abort();
            }
        }
        catch (CommandException e) {
            // A CommandException raised while aborting is logged and not propagated, so abort0
            // never throws it.
            log.error("Failure during abort", e);
        }
    }
}
