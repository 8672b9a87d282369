/*
 * Turns change-log XML files into HTML with XSLT and puts the HTML into the publish directory of
 * the current job's report. perform starts with the current job trace: it lists the agent's
 * change-log directory through a file service client, transforms each XML file on the agent, and
 * transfers each result to the server. When the config aggregates dependents, processDependents
 * then walks the dependency build lives recursively. For each job trace with changes, it
 * transforms the server-side change-log files and copies the HTML into the root job's publish
 * directory, adding a prefix made from the project name. The report name and the set of processed
 * build life ids are instance state shared by these calls.
 */
package com.torrotix.anthill3.step.publisher.changelog;

import com.torrotix.anthill3.command.publishers.changelog.XsltCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.publisher.changelog.ChangeLogPublisherStepConfig;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeLogHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.drivers.file.TransferFileCommand;
import com.torrotix.drivers.util.xslt.XsltCommand;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ChangeLogPublisherStep 
    extends PublisherStep {
    
    //**********************************************************************************************
    // Class
    //**********************************************************************************************
    private static final long serialVersionUID = 359178429614429712L;
    private static Logger log = Logger.getLogger(ChangeLogPublisherStep.class);
    
    //**********************************************************************************************
    // Instance
    //**********************************************************************************************
    private ChangeLogPublisherStepConfig config = null;
    /**
     * Set at the start of perform and read by both changelog methods; it is null until perform
     * runs.
     */
    private String reportName = null;
    /**
     * Holds the ids of dependency build lives already handled. When add returns false, a build
     * life reached a second time is skipped, so it is published once and the recursion does not
     * enter it again.
     */
    private Set<Long> procesedBuildLifeIdSet = new HashSet<Long>();
    
    /**
     * Both fields are looked up lazily on first use and can be replaced through the setters. Every
     * access is synchronized.
     */
    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;
    
    //**********************************************************************************************
    // Construtor
    //**********************************************************************************************
    public ChangeLogPublisherStep(ChangeLogPublisherStepConfig config) {
        this.config = config;
    }

    //**********************************************************************************************
    // Perform
    //**********************************************************************************************
    @Override
    public void perform()
        throws CommandException {
        
        try {
            Job job = getJob();
            JobTrace jobTrace = job.getJobTrace();
            
            // The report name defaults to the config name. A report name set on the publisher
            // overrides it after parameter resolution and makeSafe.
            reportName = config.getName();
            if (config.getChangeLogPublisher().getReportName() != null) {
                reportName = PathHelper.makeSafe(ParameterResolver.resolve(
                        config.getChangeLogPublisher().getReportName()));
            }
            
            processJobChangelog(jobTrace);
            
            if (config.isAggregatingDependents()) {
                // The current trace is passed as both the starting trace and the root, so all
                // dependent HTML lands in the current job's publish directory.
                processDependents(jobTrace, jobTrace);
            }
        }
        catch (Throwable t) {
            // Any failure, including a CommandException already thrown by the helpers, is logged
            // and wrapped in a new CommandException.
            log.error(t.getMessage(), t);
            throw new CommandException(t);
        }
    }
    
    //**********************************************************************************************
    // Process Dependents
    //**********************************************************************************************
    protected void processDependents(JobTrace jobTrace,
                                     JobTrace rootJobTrace)
            throws CommandException {

        try {
            // The job trace must be a BuildLifeJobTrace. Any other type fails the cast inside
            // getBuildLifeForJobTrace, and the catch block below wraps that failure.
            BuildLife buildLife = getBuildLifeForJobTrace(jobTrace);
    
            CodestationCompatableBuildLife[] dependencyBuildLifeArray = 
                    buildLife.getDependencyBuildLifeArray();
                        
            // process changelogs for the dependencies' originating buildlives
            for (CodestationCompatableBuildLife element : dependencyBuildLifeArray) {
                // Only dependencies that are BuildLife instances are followed. Other
                // implementations of the dependency type are skipped.
                if (element instanceof BuildLife) {
                    if (procesedBuildLifeIdSet.add(element.getId())) {
                        BuildLife dependentBuildLife = (BuildLife) element;
                        
                        WorkflowCase dependentWorkflow = dependentBuildLife.getOriginatingWorkflow();
                         
                        JobTrace[] dependentJobTraces = dependentWorkflow.getJobTraceArray();
                        
                        for (JobTrace dependentJobTrace : dependentJobTraces) {
                            // Change logs are transformed only for traces that have changes, but
                            // the recursion below follows every dependent trace, with or without
                            // changes.
                            if (ChangeLogHelper.hasChanges(dependentJobTrace)) {
                                // Example: if the safe project name is "core", the prefix is
                                // "core-" and "changelog.html" is published as
                                // "core-changelog.html". This keeps files with the same name from
                                // different projects apart.
                                String filePrefix = PathHelper.makeSafe(dependentJobTrace.getBuildProfile().
                                        getProject().getName()) + "-";
                                processDependentJobChangelog(dependentJobTrace, rootJobTrace, filePrefix);
                            }
            
                            // perform only calls this method when aggregation is on, so on that
                            // path this check always passes and the walk goes the full depth.
                            if (config.isAggregatingDependents()) {
                                processDependents(dependentJobTrace, rootJobTrace);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new CommandException(t);
        }
    }
    
    /**
     * Returns the build life of the workflow case the given build life job trace belongs to.
     */
    protected BuildLife getBuildLifeForJobTrace(JobTrace jobTrace) {
        // Any other trace type throws ClassCastException here, and the calling method turns it
        // into a CommandException.
        BuildLifeJobTrace buildLifeJobTrace = (BuildLifeJobTrace) jobTrace;
        return buildLifeJobTrace.getWorkflowCase().getBuildLife();
    }
    
    //**********************************************************************************************
    // Process Dependent Jobs Changelog
    //**********************************************************************************************
    protected void processDependentJobChangelog(JobTrace jobTrace, JobTrace publishTrace, String filePrefix)
        throws CommandException {
        
        try {
            Job currentJob = getJob();
            	
            log.info("Processing changelog for job trace " + jobTrace.getId());
            
            // process the changelog.xml to html files
            List<FileInfo> htmlFileList = new LinkedList<FileInfo>();
            
            // The abort flag only gates the two phases. An abort during the transform loop is
            // first noticed before the copy phase.
            if (!currentJob.isAborted()) {
                // Reads the server-side copies of the change logs, not the agent's files.
                File[] changeLogFiles = getPublishedChangeLogFiles(jobTrace);
                
                for (int i = 0; (changeLogFiles != null) && (i < changeLogFiles.length); i++) {
                    Path curChangeLogPath = new WorkDirImplVar(
                            changeLogFiles[i].getAbsolutePath(), false);
                    
                    XsltCommand xsltCommand = XsltCommandBuilder.buildXsltCommand(
                            curChangeLogPath);
                    
                    // Run with no agent, unlike processJobChangelog, which runs its XSLT on the
                    // agent. The result is cast to the FileInfo of the HTML output.
                    FileInfo htmlFile = (FileInfo) getExecutor().execute(
                            xsltCommand, "xsltCommand-" + i);
                    
                    htmlFileList.add(htmlFile);
                }
            }
            
            // move the changelog html files to the artifact publish directory
            if (!currentJob.isAborted()) {
                VarService vs = VarService.getInstance();
                // The publish path comes from publishTrace, the root, not from jobTrace. So a
                // dependent's HTML is published into the root job's report directory.
                String publishPathStr = PublishPathHelper.getInstance().getPublishPath(publishTrace, reportName);
                String artifactsPathStr = vs.resolve(publishPathStr);
                
                for (FileInfo element : htmlFileList) {
                    // Built with File.separator because the path is on the local file system. The
                    // copy creates or overwrites the prefixed file.
                    Path pubPath = new WorkDirImplVar(
                            artifactsPathStr + File.separator + filePrefix + element.getName(), false);
                    
                    File pubFile = pubPath.getPathFile();
                    
                    // put the files into place
                    FileUtils.copyFile(new File(element.getAbsolutePath()), pubFile);
                }
            }
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new CommandException(t);
        }
    }
    
    /**
     * Returns the server-side change-log directory for the trace. It is protected, so subclasses
     * can point elsewhere.
     */
    protected String getChangeLogDirPath(JobTrace jobTrace) {
        return ChangeLogPathHelper.getInstance().getServerChangeLogDirPath(jobTrace);
    }

    protected File[] getPublishedChangeLogFiles(JobTrace jobTrace) {
        List<File> changeLogFileList = new ArrayList<File>();
        
        String changelogPathStr = getChangeLogDirPath(jobTrace);
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);
        File changeLogDir = new File(changelogPath.getPathStr());

        File[] changeLogDirFiles = changeLogDir.listFiles(); 
        
        // a missing or unreadable directory yields no files
        if (changeLogDirFiles != null) {
            for (File changeLogDirFile : changeLogDirFiles) {                
                // Only names ending in ".xml" are kept, and the check is case-sensitive. The
                // returned array is never null; it is empty when nothing matches.
                if (changeLogDirFile.getName().endsWith(".xml")) {
                    changeLogFileList.add(changeLogDirFile);
                }
            }
        }
        
        return changeLogFileList.toArray(new File[changeLogFileList.size()]);
    }
    
    protected void processJobChangelog(JobTrace jobTrace)
        throws CommandException {
        
        try {
            Job currentJob = getJob();
        	
            log.info("Processing changelog for job trace " + jobTrace.getId());
            
            // process the changelog.xml to html files
            List<FileInfo> htmlFileList = new LinkedList<FileInfo>();
            
            if (!currentJob.isAborted()) {
                
                // The client talks to the endpoint of the trace's agent, so the directory listing
                // below happens on the agent.
                FileServiceClient fsClient = newFileServiceClient(jobTrace.getAgent().getEndpoint());
                
                String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
                File changeLogDir = new File(changelogPathStr);
                FileInfo changeLogDirInfo = fsClient.getFileInfo(changeLogDir);
                
                FileInfo[] changeLogFileInfos = changeLogDirInfo.listFiles();
                
                for (int i = 0; i < changeLogFileInfos.length; i++) {
                    // The index i in the command name counts every entry, not just XML ones.
                    // Example: for entries [a.txt, b.xml], only one command runs, named
                    // "xsltCommand-1".
                    Path curChangeLogPath = new WorkDirImplVar(changeLogFileInfos[i].getPath(), false);
                    
                    if (curChangeLogPath.getPathStr().endsWith(".xml")) {
                        XsltCommand xsltCommand = XsltCommandBuilder.buildXsltCommand(
                                curChangeLogPath);
                        FileInfo htmlFile = (FileInfo) getExecutor().execute(
                                xsltCommand, "xsltCommand-" + i, getAgent());
                        htmlFileList.add(htmlFile);
                    }
                }
            }
            
            // move the changelog html files to the artifact publish directory
            if (!currentJob.isAborted()) {
                VarService vs = VarService.getInstance();
                String publishPathStr = PublishPathHelper.getInstance().getPublishPath(jobTrace, reportName);
                String artifactsPathStr = vs.resolve(publishPathStr);
                
                for (FileInfo htmlFileInfo : htmlFileList) {
                    Path pubPath = new WorkDirImplVar(
                        artifactsPathStr + File.separator + htmlFileInfo.getName(), false);
                    
                    File pubFile = pubPath.getPathFile();
                    
                    // put the files into place
                    if (!pubFile.exists() && !pubFile.createNewFile()) {
                        throw new IOException("Unable to create file '" + pubFile.getPath() + "'.");
                    }
                    
                    // Pulls the HTML from the agent through the file submission URL into the
                    // destination directory, under the destination file name.
                    TransferFileCommand getFileCmd = new TransferFileCommand(ParameterResolver.getSecurePropertyValues());
                    getFileCmd.setVerbose(true);
                    getFileCmd.setFileSubmissionUrl(getFileSubmissionUrl());
                    getFileCmd.setSourcePath(htmlFileInfo.getAbsolutePath());
                    getFileCmd.setDestinationDirectory(pubFile.getParentFile().getAbsolutePath());
                    getFileCmd.setDestinationName(pubFile.getName());
                    
                    getExecutor().execute(getFileCmd, "transfer-file", getAgent());
                }
            }
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new CommandException(t);
        }
    }

    //**********************************************************************************************
    // UTILITY
    //**********************************************************************************************
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        // Each call returns a new client from the lazily looked-up factory.
        FileServiceClientFactory factory = getFileServiceClientFactory();
        return factory.newFileServiceClient(endpoint);
    }

    protected synchronized ServiceRegistry getServiceRegistry() {
        // Falls back to the global ServiceRegistry instance the first time, unless a registry was
        // set earlier.
        if (serviceRegistry == null) {
            serviceRegistry = ServiceRegistry.getInstance();
        }
        
        return serviceRegistry;
    }
    
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        if (fileServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            // Looked up under this fixed name and cast. A service of another type registered under
            // the name would throw ClassCastException.
            String name = "FileServiceClientFactory";
            fileServiceClientFactory = (FileServiceClientFactory) 
                    registry.getService(name);
        }
        
        return fileServiceClientFactory;
    }
    
    protected synchronized void setFileServiceClientFactory(
            FileServiceClientFactory fileServiceClientFactory) {
        // A factory set here, when not null, means the registry is never looked up.
        this.fileServiceClientFactory = fileServiceClientFactory;
    }
}
