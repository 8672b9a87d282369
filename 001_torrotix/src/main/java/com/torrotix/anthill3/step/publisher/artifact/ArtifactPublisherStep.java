/*
 * Copies files from the agent's work directory into the report's publish directory on the server.
 * When the publisher asks for it, the step first makes a digest of those files on the agent and
 * afterwards checks the copied files against it. perform resolves the source directory, the
 * include and exclude patterns and the publish directory, then runs up to three commands through
 * the executor in a fixed order: generate-digest on the agent, publish-files on the agent, then
 * verify-files with no agent given. Each command is stored in a volatile field as it is built, so
 * abort0 can abort whichever ones exist. The job's abort flag is checked between steps, and a set
 * flag makes perform return without error.
 */
package com.torrotix.anthill3.step.publisher.artifact;

import com.torrotix.anthill3.command.crypto.GenerateDigestCommand;
import com.torrotix.anthill3.command.crypto.VerifyDigestCommand;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.publisher.artifact.ArtifactPublisher;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.SimplePath;
import com.torrotix.command.var.VString;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.drivers.file.TransferFilesCommand;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A perform-able Step for performing artifact publishing.
 */
public class ArtifactPublisherStep
    extends PublisherStep {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static final long serialVersionUID = 359178429614429712L;
    private static final Logger log = Logger.getLogger(ArtifactPublisherStep.class.getName());
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private ArtifactPublisher artifactPublisher = null;
    /**
     * These three fields stay null until perform builds each command, and abortCommand skips a
     * null one. Because they are volatile, a command assigned in perform is visible to a thread
     * that calls abort0.
     */
    private volatile GenerateDigestCommand digestCmd = null;
    private volatile TransferFilesCommand getFilesCmd = null;
    private volatile VerifyDigestCommand verifyDigestCmd = null;
    
    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    public ArtifactPublisherStep(ArtifactPublisher artifactPublisher) {
        setArtifactPublisher(artifactPublisher);
    }    

    //**********************************************************************************************
    // PERFORM
    //**********************************************************************************************
    @Override
    public void perform() throws CommandException {
        log.info("Beginning artifact publish step");
        // The remote source path is the agent work dir joined with the resolved base source
        // directory, joined with '/', which agents on every system take as a separator.
        Path remoteWorkDirPath = WorkDirPath.getPath();
        Job job = getJob();
        VarService vs = getVarService();
        String reportName = getReportName();
        
        // the local publish path
        String artifactPubDirPath = PublishPathHelper.getInstance().getPublishPath(getStepTrace().getJobTrace(), reportName);
        // The publish path may hold variables, so the VarService resolves it before it becomes a
        // File. getArtifactStorageDirectory builds the same directory in the same way.
        File artifactPubDir = new File(vs.resolve(artifactPubDirPath));
        String remoteSourcePath = remoteWorkDirPath.getPathStr() +
                "/" + 
                ParameterResolver.resolve(getArtifactPublisher().getBaseSourceDirectory());
        File localDigestFile = null;
        File remoteDigestFile = null;
        // Becomes true only when the agent returns a digest file, and it alone decides whether the
        // verify step runs.
        boolean digestCompleted = false;
        
        try {
            // An abort before any command is built returns normally, and the finally block still
            // logs that the step is complete.
            if (job.isAborted()) {
                return;
            }
            
            String[] includePatterns;
            String[] excludePatterns;
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            
            // filter the base source directory to client stating patterns
            includePatterns = ParameterResolver.resolveMultiLine(getArtifactPublisher().getIncludePatternStringArray());
            if (ArrayUtils.isEmpty(includePatterns)) {
                includePatterns = new String[] {"**/*"};
            }
            excludePatterns = ParameterResolver.resolveMultiLine(getArtifactPublisher().getExcludePatternStringArray());
            
            // need to generate digest in remote workdir
            if (getArtifactPublisher().isPerformingDigest()) {
                // no digest algorithm selected
                String digestAlg = settings.getDigestAlgorithm();
                // A missing digest algorithm only gives a warning: digestCompleted stays false, so
                // files are still published, just without verification.
                if (StringUtils.isEmpty(digestAlg)) {
                    log.warn("No digest algorigm selected in server settings, skipping digest");
                }
                
                else {
                    // Points at the same directory as remoteSourcePath, but built as a Path
                    // object, which is the form the digest command needs.
                    Path remotePath = PathBuilder.buildDirPath(WorkDirPath.getPath(),
                        ParameterResolver.resolve(getArtifactPublisher().getBaseSourceDirectory()));
                    
                    digestCmd = new GenerateDigestCommand(ParameterResolver.getSecurePropertyValues());
                    digestCmd.setDigestSubmissionUrl(getFileSubmissionUrl());
                    // The digest goes back through the file submission URL and is stored in the
                    // parent of getDigestFile(), which is the report's publish directory.
                    digestCmd.setArtifactStorageDirectory(getDigestFile().getParentFile().getCanonicalPath());
                    digestCmd.setDigestAlgorithm(settings.getDigestAlgorithm());
                    digestCmd.setBaseDirPath(remotePath);
                    digestCmd.setIncludePatternArray(includePatterns);
                    digestCmd.setExcludePatternArray(excludePatterns);
                    // invert symlink choice
                    digestCmd.setFollowSymlinks(!settings.isIncludeDirsAndSymlinks());
                    if (job.isAborted()) {
                        return;
                    }

                    // Runs on the agent. The result is cast to File, and a null result means no
                    // digest file came back.
                    remoteDigestFile = (File) getExecutor().execute(digestCmd, "generate-digest", getAgent());
                    
                    if (remoteDigestFile == null) {
                        digestCompleted = false;
                        log.info("Digest file was not produced");
                    }
                    else {
                        digestCompleted = true;
                    }
                }
            }
            
            if (job.isAborted()) {
                return;
            }
            
            // create the artifact publish directory if it doesn't exist
            if (!artifactPubDir.exists() && !artifactPubDir.mkdirs()) {
                throw new IOException("Unable to create artifact publish directory '" +
                        artifactPubDir.getPath() + "'.");
            }
            
            // The pattern arrays are copied into sets, which removes duplicate patterns, because
            // the transfer command takes sets.
            Set<String> includeSet = new HashSet<String>();
            Collections.addAll(includeSet, includePatterns);
            Set<String> excludeSet = new HashSet<String>();
            Collections.addAll(excludeSet, excludePatterns);
            
            getFilesCmd = new TransferFilesCommand(ParameterResolver.getSecurePropertyValues());
            getFilesCmd.setFileSubmissionUrl(getFileSubmissionUrl());
            getFilesCmd.setTransferFromBaseDirectoryPath(remoteSourcePath);
            getFilesCmd.setIncludePatternStringSet(includeSet);
            getFilesCmd.setExcludePatternStringSet(excludeSet);
            // The canonical local path is the target, so files arrive under it at the same
            // relative paths they had under remoteSourcePath.
            getFilesCmd.setTransferToBaseDirectoryPath(artifactPubDir.getCanonicalPath());
            if (job.isAborted()) {
                return;
            }
            
            getExecutor().execute(getFilesCmd, "publish-files", getAgent());
            
            if (job.isAborted()) {
                return;
            }
    
            if (digestCompleted) {
                // The verify command gets no agent, so it runs against the local publish
                // directory, using "." as the base inside that work directory.
                verifyDigestCmd = new VerifyDigestCommand(ParameterResolver.getSecurePropertyValues());
                verifyDigestCmd.setWorkDir(new SimplePath(artifactPubDir.getCanonicalPath()));
                verifyDigestCmd.setBaseDirectory(new VString("."));
                verifyDigestCmd.setDigestFile(localDigestFile);
                if (job.isAborted()) {
                    return;
                }
                
                getExecutor().execute(verifyDigestCmd, "verify-files");
            }
        }
        catch (CommandException e) {
            // A CommandException is rethrown as it is, so it is not wrapped twice. Any other
            // Throwable is logged and then wrapped.
            throw e;
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new CommandException(t.getMessage(), t);
        }
        finally {
            log.info("Artifact publish step complete");
        }
    }
    
    //**********************************************************************************************
    // INTERRUPTABLE INTERFACE
    //**********************************************************************************************
    @Override
    protected synchronized void abort0() {
        // The digest, transfer and verify commands are aborted here. A failure to abort is logged
        // and not propagated.
        abortCommand(digestCmd);
        abortCommand(getFilesCmd);
        abortCommand(verifyDigestCmd);
    }

    private void abortCommand(Command command) {
        // A null command has not been built yet by perform, so there is nothing to abort.
        if (command != null) {
            try {
                command.abort();
            } 
            catch (CommandException e) {
                log.error("Failure during abort: " + e.getMessage(), e);
            }
        }
    }

    //**********************************************************************************************
    // UTILITY
    //**********************************************************************************************
    protected ArtifactPublisher getArtifactPublisher() {
        return artifactPublisher;
    }
    protected void setArtifactPublisher(ArtifactPublisher artifactPublisher) {
        this.artifactPublisher = artifactPublisher;
    }
    
    /**
     * Only builds the File object, inside the artifact storage directory and named by DigestUtil.
     * It does not create the file or check that it exists.
     */
    protected File getDigestFile() {
        return new File(getArtifactStorageDirectory(), DigestUtil.getDigestFileName());
    }
    
    /**
     * Works the publish directory out again from the job trace and the report name on each call.
     * No value is cached.
     */
    protected File getArtifactStorageDirectory() {
        VarService varService = getVarService();
        PublishPathHelper publishPathHelper = getPublishPathHelper();
        String reportName = getReportName();
        String artifactPubDirPath = publishPathHelper.getPublishPath(
                getStepTrace().getJobTrace(), reportName);
        File file = new File(varService.resolve(artifactPubDirPath));
        return file;
    }
    
    /**
     * A configured report name is resolved for parameters and made path-safe; without one, the
     * publisher's safe name is used. perform and getArtifactStorageDirectory both call this, so
     * they always agree on the directory.
     */
    protected String getReportName() {
        if (getArtifactPublisher().getReportName() != null) {
            String reportName = getArtifactPublisher().getReportName();
            String resolvedReportName = ParameterResolver.resolve(reportName);
            String safeReportName = PathHelper.makeSafe(resolvedReportName);
            return  safeReportName;
        }
        else {
            return getArtifactPublisher().getSafeName();
        }
    }
}
