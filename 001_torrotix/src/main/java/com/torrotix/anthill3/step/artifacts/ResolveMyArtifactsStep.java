/*
 * Resolves a build life's artifact set into a target directory on the agent, optionally skipping
 * files that have not changed. In changed-files mode it loads the stored digest for the set and
 * has the agent generate a digest of its target directory, written into a temp directory. It then
 * compares the two digests per file, and files whose digests match become explicit excludes. It
 * then builds a fetch command with server addresses, permission flags and include/exclude
 * patterns, and runs it on the agent. The temp directory is deleted on the handled failure paths,
 * on abort, and in a finally block after the fetch, while the command fields let abort0 stop a
 * running command.
 */
package com.torrotix.anthill3.step.artifacts;

import com.torrotix.anthill3.command.codestation2.AgentCodestationArtifactsCommandHelper;
import com.torrotix.anthill3.command.codestation2.CodestationArtifactsCommand;
import com.torrotix.anthill3.command.codestation2.GetCodestationArtifactsCommand;
import com.torrotix.anthill3.command.crypto.GenerateDigestCommand;
import com.torrotix.anthill3.command.crypto.VerifyDigestCommand;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.artifacts.ArtifactModule;
import com.torrotix.anthill3.domain.artifacts.ResolveMyArtifactsStepConfig;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ServerSettingsLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.Step;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.command.var.VString;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.devilfish.services.temp.TempFileService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Job step that the executor runs on the job's agent; perform is the entry point and abort0 may be
 * called from another thread while it runs.
 */
public class ResolveMyArtifactsStep extends Step {

    private static final Logger log = Logger.getLogger(ResolveMyArtifactsStep.class.getName());
    
    private ResolveMyArtifactsStepConfig stepConfig = null;
    
    /**
     * Command fields are kept on the instance only so abort0 can reach them; verifyDigestCmd is
     * only ever read by abort0.
     */
    private GenerateDigestCommand digestCmd = null;
    private VerifyDigestCommand verifyDigestCmd;
    private GetCodestationArtifactsCommand getArtifactsCmd;

    /**
     * Set from the server settings in perform; used either as the fetch address or as the backup
     * when the agent has an active preferred server.
     */
    private String serverUrl;
    
    /**
     * Creates the step for the given configuration.
     */
    public ResolveMyArtifactsStep(ResolveMyArtifactsStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    /**
     * @return the {@link ArtifactModule} for this step
     */
    public ArtifactModule getArtifactModule() {
        return stepConfig.getArtifactModule();
    }
    

    public void perform()
        throws CommandException {
        Job job = getJob();
        BuildLifeJobTrace bljt = ((BuildLifeJobTrace) job.getJobTrace());
        BuildLife buildLife = bljt.getBuildLife();
        String lifeProjectName = buildLife.getCodestationProject().getName();
        File tempFileDir = null;
                
        CodestationCompatableArtifactSet set = getArtifactModule().getArtifactSet();
        
        // The artifact set is checked before any agent work starts, so a missing selection fails
        // without creating a temp directory.
        if (set == null) {
            throw new CommandException("Artifact Set is a required attribute for this step, Please make sure one is selected");
        }
        
        // Get authoritative digest
        DigestProperties authoritativeDigest = null;
        // The stored digest is needed only in changed-files mode, where it supplies both the file
        // names to digest and the values to compare against.
        if (stepConfig.isTransferOnlyChangedFiles()) {
            try {
                authoritativeDigest = CodestationRepositoryFileHelper.getInstance().getBuildLifeArtifactSetDigestProperties(buildLife, set);
            }
            catch (Exception e) {
                throw new CommandException("Error restoring digest for artifact set!", e);
            }

            // A null digest would fail later when its file-name array is read, so it is rejected
            // here with a clear message.
            if (authoritativeDigest == null) {
                throw new CommandException("The artifact set does not have a digest file!");
            }
        }
        
        ServerSettings settings = ServerSettingsLookup.getCurrent();
        
        serverUrl = settings.getAgentExternalUrl();

        File remoteDigestFile = null;
        // If we are only transferring changed files
        // Generate the working digest
        if (stepConfig.isTransferOnlyChangedFiles()) {
            try {
                Path targetPath = new WorkDirImplVar(
                    WorkDirPath.getPath(), ParameterResolver.resolve(this.getArtifactModule().getTargetDirectory()), true);
                
                // The temp directory name includes the job trace id; the directory becomes the
                // digest command's storage directory, where the agent's digest is expected to
                // land.
                tempFileDir = TempFileService.getInstance().createTempDir("digest",
                    String.valueOf(getExecutor().getJobTrace().getId()));
    
                digestCmd = new GenerateDigestCommand(ParameterResolver.getSecurePropertyValues());
                
                digestCmd.setDigestSubmissionUrl(getFileSubmissionUrl());
                digestCmd.setArtifactStorageDirectory(tempFileDir.getCanonicalPath());
                digestCmd.setDigestAlgorithm(settings.getDigestAlgorithm());
                digestCmd.setBaseDirPath(targetPath);
                // Only files named in the stored digest are digested on the agent, so the
                // comparison below covers the same names.
                digestCmd.setIncludePatternArray(authoritativeDigest.getFileNameArray());
                // Symlinks are followed only when directories and symlinks are not transferred as
                // such, so the digest matches how the fetch will treat them.
                digestCmd.setFollowSymlinks(!settings.isIncludeDirsAndSymlinks());
                
                // The returned file is used only as a non-null marker; the digest is read from the
                // temp directory below.
                remoteDigestFile = (File) getExecutor().execute(digestCmd, "     generate-digest", this.getAgent());
            }
            catch (CommandException ce) {
                deleteTempDir(tempFileDir);
                throw ce;
            }
            catch (Exception e) {
                deleteTempDir(tempFileDir);
                throw new CommandException(e.getMessage(), e);
            }
        }

        // On abort the step stops after the digest stage and fetches nothing; the temp directory
        // is removed first because the finally block below is not reached.
        if (job.isAborted()) {
            deleteTempDir(tempFileDir);
            return;
        }

        // Compare digests from anthill database and digest from the agent's working area
        
        // If during this job were are only transferring changed files 
        // we will compare the digests and discover which files have
        // changed.
        // Those files that have changed will be retrieved.

        List<String> digestExcludeList = new ArrayList<String>();
        if (stepConfig.isTransferOnlyChangedFiles() && remoteDigestFile != null) {
            // The digest is looked up in the temp directory under the standard digest file name,
            // and its absence is an error.
            remoteDigestFile = new File(tempFileDir, DigestUtil.getDigestFileName());
            
            if (!remoteDigestFile.exists()) {
                deleteTempDir(tempFileDir);
                throw new CommandException("The remote digest file was not retrieved!");
            }
            
            DigestProperties remoteDigest;
            try {
                remoteDigest = new DigestProperties(remoteDigestFile);
            }
            catch (IOException e) {
                deleteTempDir(tempFileDir);
                throw new CommandException("Error reading the remote digest file!", e);
            }
            
            for (String fileName : authoritativeDigest.getFileNameArray()) {
                // Digest strings are compared ignoring case, so stored "AB12" and agent "ab12"
                // count as unchanged and the file is excluded; any difference leaves the file in
                // the fetch.
                if (authoritativeDigest.getDigestInfo(fileName).equalsIgnoreCase(remoteDigest.getDigestInfo(fileName))) {
                    digestExcludeList.add(fileName);
                    log.debug(fileName + " has not changed!!!");
                }
            }
        }

        try {
            VString targetDir = new VString(ParameterResolver.resolve(this.getArtifactModule().getTargetDirectory()));
    
            getArtifactsCmd = new GetCodestationArtifactsCommand(ParameterResolver.getSecurePropertyValues());
            
            getArtifactsCmd.setPreserveTimeStamps(settings.isPreserveArtifactTimeStamps());
            getArtifactsCmd.setIncludeDirsAndSymlinks(settings.isIncludeDirsAndSymlinks());
            
            // With override on, the step's own permission, owner and group flags replace the
            // server-wide ones.
            if (stepConfig.isOverride()) {
                getArtifactsCmd.setIncludePermissions(stepConfig.isIncludePermissions());
                getArtifactsCmd.setIncludeOwner(stepConfig.isIncludeOwner());
                getArtifactsCmd.setIncludeGroup(stepConfig.isIncludeGroup());
            }
            else {
                getArtifactsCmd.setIncludePermissions(settings.isIncludePermissions());
                getArtifactsCmd.setIncludeOwner(settings.isIncludeOwner());
                getArtifactsCmd.setIncludeGroup(settings.isIncludeGroup());
            }
            // Must run after the flags are set, because it reads them and may turn permissions on.
            checkOldAgent(getAgent(), getArtifactsCmd);

            getArtifactsCmd.setBuildLife(buildLife.getId());
            getArtifactsCmd.setProjectName(lifeProjectName);
            
            // Tell the agent which server to retrieve the artifacts from
            Agent agent = getExecutor().getJobTrace().getAgent();
            // A preferred server is used only while active; the server URL then acts as backup,
            // otherwise it is the only address.
            if (agent.getPreferredServer() != null && agent.getPreferredServer().isActive()) {
                // Agent has a preferred server
                getArtifactsCmd.setServerAddress(agent.getPreferredServer().getAddress());
                getArtifactsCmd.setBackupServerAddress(this.serverUrl);
            }
            else {
                // No preferred server, use default
                getArtifactsCmd.setServerAddress(this.serverUrl);
            }

            getArtifactsCmd.setSetName(set.getName());
            getArtifactsCmd.setWorkDir(WorkDirPath.getPath());
            getArtifactsCmd.setTargetDir(targetDir);
            getArtifactsCmd.setProfileId(buildLife.getProfile().getId());
            
            VString[] resolvedIncludes = null;
            // A null resolved array leaves the command's pattern array null; otherwise each
            // resolved line becomes one VString.
            String[] includes = ParameterResolver.resolveMultiLine(stepConfig.getIncludePatternArray());
            if (includes != null) {
                resolvedIncludes = new VString[includes.length];
                for (int i = 0; i < includes.length; i++) {
                    resolvedIncludes[i] = new VString(includes[i]);
                }
            }
            
            
            VString[] resolvedExcludes = null;
            String[] excludes = ParameterResolver.resolveMultiLine(stepConfig.getExcludePatternArray());
            if (excludes != null) {
                resolvedExcludes = new VString[excludes.length];
                for (int i = 0; i < excludes.length; i++) {
                    resolvedExcludes[i] = new VString(excludes[i]);
                }
            }
            
            getArtifactsCmd.setIncludePatternArray(resolvedIncludes);
            getArtifactsCmd.setExcludePatternArray(resolvedExcludes);
    
            // Explicit excludes are set only in changed-files mode; an empty list means every file
            // is fetched.
            if (stepConfig.isTransferOnlyChangedFiles()) {
                getArtifactsCmd.setExplicitExcludeArray(digestExcludeList.toArray(new String[digestExcludeList.size()]));
            }
            
            AgentCodestationArtifactsCommandHelper csCmdHelper = new AgentCodestationArtifactsCommandHelper();
            csCmdHelper.setCodestationAgentPropertiesOnCommand(agent, getArtifactsCmd);

            getExecutor().execute(getArtifactsCmd, "     resolve-artifacts", getAgent());
            // Cleared after a normal finish so a later abort0 does not abort a command that has
            // already completed.
            getArtifactsCmd = null;
        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            // Any other throwable is wrapped so callers only see CommandException.
            throw new CommandException(t.getMessage(), t);
        }
        finally {
            // Removes the digest temp directory whether the fetch succeeded or failed.
            if (tempFileDir != null && tempFileDir.exists()) {
                FileUtils.deleteFile(tempFileDir);
            }
        }
    }

    
    /**
     * Null-safe removal of the temp directory, used on the early-exit paths before the final
     * cleanup.
     */
    private void deleteTempDir(File dir) {
        if (dir != null && dir.exists()) {
            FileUtils.deleteFile(dir);
        }
    }

    /**
     * @see com.torrotix.anthill3.step.Step#abort0()
     */
    public synchronized void abort0() {
        try {
            if (getArtifactsCmd != null) {
                getArtifactsCmd.abort();
            }
            
            if (verifyDigestCmd != null) {
                verifyDigestCmd.abort();
            }
            
            if (digestCmd != null) {
                digestCmd.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort",e);
        }
    }
    
    /**
     * Check the version of the agent. On an old agent, owner or group
     * settings turn on permissions as well, and a warning is logged.
     * @param agent
     * @param cmd
     */
    private void checkOldAgent(Agent agent, CodestationArtifactsCommand cmd) {
        // Agent versions are parsed as whole integers: "5" counts as old, "6" does not, and a
        // value such as "6.1" throws NumberFormatException and is treated as not old.
        boolean oldAgent = false;
        
        AgentManager manager = AgentManager.getInstance();
        AgentStatus status = manager.getAgentStatus(this.getAgent());
        try {
            if(Integer.valueOf(status.getVersion()).intValue() < 6) {
                oldAgent = true;    
            }                
        } catch (NumberFormatException nfe) {
            // a version that is not a number is not treated as old
        }        
        
        // On an old agent, asking for owner or group forces permissions on as well, even when
        // permissions were set off.
        if (oldAgent && (cmd.isIncludeOwner() || cmd.isIncludeGroup())) {
            cmd.setIncludePermissions(true);
        }
        
        // Logged only for old agents when permissions end up on, whether set directly or forced
        // above.
        if (cmd.isIncludePermissions() && oldAgent) {
            log.warn("Executing command: " + cmd.getClass().getName() + " on an old agent version: " 
                     + status.getVersion() + " , file permissions for mode owner group will all be set.");
        }
    }
}
