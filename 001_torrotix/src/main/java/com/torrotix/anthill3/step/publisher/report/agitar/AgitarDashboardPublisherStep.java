/*
 * Publishes an Agitar dashboard report for a job. If configured to, it first runs the dashboard
 * command on the agent. It then copies the dashboard output from the work directory into a publish
 * directory named after the report, and creates a "qtp" report-data directory. Finally it runs a
 * nested JUnitPublisherStep over the Agitar test results, sharing this step's job, agent, executor
 * and step trace. Any exception other than CommandException is wrapped in one whose message is the
 * original's toString().
 */
package com.torrotix.anthill3.step.publisher.report.agitar;

import com.torrotix.anthill3.command.test.agitar.AgitarCommandBuilder;
import com.torrotix.anthill3.domain.publisher.artifact.report.JUnitReportPublisher;
import com.torrotix.anthill3.domain.publisher.artifact.report.agitar.AgitarDashboardReportPublisher;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.paths.ReportDataPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.anthill3.step.publisher.report.JUnitPublisherStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.test.agitar.DashboardCommand;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.drivers.file.TransferFilesCommand;

import java.io.File;
import java.io.IOException;

/**
 * This class is responsible for perform a Agitar Dashboard report build step
 * 
 */
public class AgitarDashboardPublisherStep extends PublisherStep {

    ///////////////////////////////////////////////////////////////////////////
    // Instance variables
    ///////////////////////////////////////////////////////////////////////////

    private AgitarDashboardReportPublisher publisher = null;
    
    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////
    
    
    /**
     * The AgitarDashboardPublisherStep constructer
     * 
     * @param publisher The agitar dashboard report publisher
     */
    public AgitarDashboardPublisherStep(AgitarDashboardReportPublisher publisher) {
        this.publisher = publisher;
    }
    
    /**
     * @see com.torrotix.anthill3.step.publisher.PublisherStep#perform()
     */
    @Override
    public void perform() throws CommandException {
        try {
            Job job = getJob();
            VarService vs = getVarService();
            Path workDirPath = WorkDirPath.getPath();
            // Defaults to the publisher's safe name. When a report name is configured, it is
            // resolved and passed through makeSafe instead.
            String reportName = publisher.getSafeName();
            if (publisher.getReportName() != null) {
                reportName = PathHelper.makeSafe(ParameterResolver.resolve(
                        publisher.getReportName()));
            }

            // The source is the work dir plus "/" plus the resolved output dir, or plus
            // "agitar\\reports\\latest" exactly as written when no output dir is set.
            StringBuilder remoteSourcePath = new StringBuilder(workDirPath.getPathStr());
            remoteSourcePath.append("/");
            
            if (publisher.getReportsOutputDir() != null) {
                remoteSourcePath.append(ParameterResolver.resolve(publisher.getReportsOutputDir()));
            }
            else {
                remoteSourcePath.append("agitar\\reports\\latest");
            }
            
            // The dashboard is generated only when enabled; otherwise the copy below picks up
            // whatever output already exists at the source path.
            if (publisher.isGenerateDashboard()) {
                AgitarCommandBuilder commandBuilder = new AgitarCommandBuilder();
                DashboardCommand command = commandBuilder.buildAgitarDashboardCommand(
                        publisher, workDirPath);
                
                getExecutor().execute(command, "dashboard", getAgent());
            }
            
            // The publish directory is named by reportName, so two publishers that resolve to the
            // same name share a directory.
            String dashboardReportPath = PublishPathHelper.getInstance().getPublishPath(
                    job.getJobTrace(), reportName);
            File dashboardReportDir = new File(vs.resolve(dashboardReportPath));
            if (!dashboardReportDir.exists()) {
                if (!dashboardReportDir.mkdirs()) {
                    throw new CommandException(new IOException("Unable to create report data directory '"
                            + dashboardReportDir.getPath() + "'."));
                }
            }
            
            // The transfer command is a local variable, not a field.
            TransferFilesCommand getFilesCmd = new TransferFilesCommand(ParameterResolver.getSecurePropertyValues());
            getFilesCmd.setFileSubmissionUrl(getFileSubmissionUrl());
            getFilesCmd.setTransferFromBaseDirectoryPath(remoteSourcePath.toString());
            getFilesCmd.setIncludePatternStringSet(publisher.getIncludePatternStrings());
            getFilesCmd.setExcludePatternStringSet(publisher.getExcludePatternStrings());
            getFilesCmd.setTransferToBaseDirectoryPath(dashboardReportDir.getCanonicalPath());
            getExecutor().execute(getFilesCmd, "retrieve-agitar-dashboard", getAgent());
            
            // The data directory is keyed by the fixed string "qtp".
            String rawReportsDataPath = ReportDataPathHelper.getInstance().
                getReportDataPath(job.getJobTrace(), "qtp");
            File reportDataDir = new File(vs.resolve(rawReportsDataPath));
            if (!reportDataDir.exists()) {
                if (!reportDataDir.mkdirs()) {
                    throw new CommandException(
                        "Unable to create report data directory '" 
                            + reportDataDir.getPath() + "'.");
                }
            }
            
            //Now copy/publish junit file from dashboard output
            JUnitReportPublisher junitReportPublisher = new JUnitReportPublisher();
            // Defaults to "agitar/.junitresults". The nested step prefixes this with the work dir
            // path, so it is relative to the work directory.
            junitReportPublisher.setBaseSourceDirectory(publisher.getTestResultsDir() != null ? 
                    publisher.getTestResultsDir() : "agitar/.junitresults");
            junitReportPublisher.setName("junit");
            // For example, report name "nightly" gives "nightly-junit", which the nested step also
            // uses for its publish directory after makeSafe.
            junitReportPublisher.setReportName(reportName + "-junit");
    
    
            JUnitPublisherStep junitReportPublisherStep = 
                    new JUnitPublisherStep(junitReportPublisher);
            // The nested step's perform calls getJob, getAgent, getExecutor and getStepTrace, so
            // all four must be set before perform.
            junitReportPublisherStep.setJob(getJob());
            junitReportPublisherStep.setAgent(getAgent());
            junitReportPublisherStep.setExecutor(getExecutor());
            junitReportPublisherStep.setStepTrace(getStepTrace());
            junitReportPublisherStep.perform();
        }
        catch (CommandException e) {
            // A CommandException passes through unchanged, including one thrown by the nested
            // step.
            throw e;
        }
        catch (Exception e) {
            CommandException ex = new CommandException(e.toString(), e);
            throw ex;
        }
    }
}
