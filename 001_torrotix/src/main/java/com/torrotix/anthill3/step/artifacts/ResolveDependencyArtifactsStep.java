/*
 * Resolves dependency artifacts of the current build life onto the agent running the job. perform
 * reads the agent external URL, then loads or creates the persisted dependency plan and checks it
 * for conflicts. It then takes one of two paths: a single resolve-dependencies command for the
 * whole build life, or one transfer per dependency build life and artifact set. On the per-set
 * path, the plan's resolves are grouped by build life and set name and filtered by the artifact
 * set globs. In transfer-only-changed mode, a digest of each target dir is generated on the agent
 * and compared with the stored digest so unchanged files are excluded. The commands in flight are
 * kept in fields so abort0 can stop them, and transferIds remembers which set transfers this step
 * instance has already run.
 */
package com.torrotix.anthill3.step.artifacts;

import com.torrotix.anthill3.command.codestation2.AgentCodestationArtifactsCommandHelper;
import com.torrotix.anthill3.command.codestation2.CodestationArtifactsCommand;
import com.torrotix.anthill3.command.codestation2.GetCodestationArtifactsCommand;
import com.torrotix.anthill3.command.codestation2.GetCodestationDependenciesCommand;
import com.torrotix.anthill3.command.crypto.GenerateDigestCommand;
import com.torrotix.anthill3.command.crypto.VerifyDigestCommand;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.artifacts.ResolveDependencyArtifactsStepConfig;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.PersistentDependencyPlan;
import com.torrotix.anthill3.domain.buildlife.PersistentDependencyPlanArtifactResolve;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ServerSettingsLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.Step;
import com.torrotix.codestation2.common.DependencyPlan;
import com.torrotix.codestation2.common.artifactsetfilter.ArtifactSetFilter;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLifeProjectNameComparator;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.codestation2.server.CodestationServer;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.command.var.VString;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.temp.TempFileService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ResolveDependencyArtifactsStep
    extends Step {
    private static final Logger log = Logger.getLogger(ResolveDependencyArtifactsStep.class);
    /**
     * Holds the include/exclude patterns, the override permission flags and the
     * transfer-only-changed switch that both resolve paths read.
     */
    private ResolveDependencyArtifactsStepConfig stepConfig = null;
    /**
     * Set just before each generate-digest run and read by abort0; unlike the two get commands
     * below, it is not reset after the command returns.
     */
    private GenerateDigestCommand digestCmd = null;
    private VerifyDigestCommand verifyDigestCmd = null;
    /**
     * Reset to null right after its execute call returns, so abort0 only aborts a transfer that is
     * still running.
     */
    private GetCodestationArtifactsCommand getArtifactsCmd = null;
    private GetCodestationDependenciesCommand getDependenciesCmd = null;
    /**
     * Agent external URL from the server settings. It is the command's server address, or its
     * backup address when the agent has an active preferred server.
     */
    private String serverUrl = null;
    
    /**
     * Keys built by getTransferId. A key already present makes Set.add return false, and the
     * transfer is skipped for the rest of this step's life.
     */
    private Set<String> transferIds = new HashSet<String>();
    
    public ResolveDependencyArtifactsStep(ResolveDependencyArtifactsStepConfig stepConfig) {
        super();
        this.stepConfig = stepConfig;
    }

    /**
     * @return the stepConfig
     */
    public ResolveDependencyArtifactsStepConfig getStepConfig() {
        return stepConfig;
    }
    
    @Override
    public void perform() 
        throws CommandException {
        
        // Read before either path runs, because both build command addresses from getServerUrl.
        setServerUrl(ServerSettingsLookup.getCurrent().getAgentExternalUrl());
        
        BuildLife buildLife = BuildLifeLookup.getCurrent();

        PersistentDependencyPlan pplan = getOrCreateBuildLifeDependencyPlan(buildLife);
        // Runs before any transfer, so a plan marked to fail stops the step before anything is
        // copied to the agent.
        checkForConflicts(pplan);

        ServerSettings settings;
        try {
            settings = ServerSettingsFactory.getInstance().restore();
        } 
        catch (PersistenceException e) {
            log.error(e);
            // The original PersistenceException is only logged; the thrown exception carries just
            // this message.
            throw new CommandException("Unable to query server settings for the explicit artifact set download setting.");
        }
        // The digest comparison exists only in the per-set path, so transfer-only-changed mode
        // forces that path even when explicit set resolves are off.
        if (settings.isExplicitArtifactSetResolves() || stepConfig.isTransferOnlyChangedFiles()) {
            performArtifactSetResolves(pplan);
        }
        else {
            performSingleResolve(buildLife);
        }
    }
    
    /**
     * A plan can be both warn and fail: the warning is logged and the job marked first, then the
     * failure is thrown.
     */
    protected void checkForConflicts(PersistentDependencyPlan pplan) 
        throws CommandException {
        if (pplan.isWarn()) {
            // The step still goes on, but the job is flagged to end as a warning rather than a
            // clean success.
            StepExecutor.getCurrent().setMarkJobWarnOnSuccess(true);
            String conflictMessage = pplan.getConflictMessage();
            if (!StringUtil.isEmpty(conflictMessage)) {
                log.warn("Conflicts of dependencies caused warning:\n" + conflictMessage);
            }
            else {
                // Used when the plan gives no conflict text, so the log still records why the job
                // was flagged.
                log.warn("Conflicts of dependencies caused warning:\n [unknown]");
            }
        }
        if (pplan.isFail()) {
            String conflictMessage = pplan.getConflictMessage();

            log.error(conflictMessage);

            throw new CommandException(
                    "Conflicts of dependencies caused failure:\n"
                    + conflictMessage);
        }
    }

    /**
     * Sends one command carrying the build life id plus project and workflow names, so the
     * dependency resolution is done by that command rather than by this class.
     */
    protected void performSingleResolve(BuildLife buildLife)
        throws CommandException {
        ServerSettings settings;
        try {
            settings = ServerSettingsFactory.getInstance().restore();
        } 
        catch (PersistenceException e) {
            throw new CommandException(e.getMessage(), e);
        }
        
        String projectName = buildLife.getProfile().getProjectNamedHandle().getName();
        String workflowName = buildLife.getProfile().getWorkflowNamedHandle().getName();
        
        try {
            getDependenciesCmd = new GetCodestationDependenciesCommand(
                ParameterResolver.getSecurePropertyValues());
            
            // Timestamps and dirs/symlinks always come from the server settings. Only permissions,
            // owner and group can be overridden by the step config.
            getDependenciesCmd.setPreserveTimeStamps(settings.isPreserveArtifactTimeStamps());
            getDependenciesCmd.setIncludeDirsAndSymlinks(settings.isIncludeDirsAndSymlinks());
            if (getStepConfig().isOverride()) {
                getDependenciesCmd.setIncludePermissions(getStepConfig().isIncludePermissions());
                getDependenciesCmd.setIncludeOwner(getStepConfig().isIncludeOwner());
                getDependenciesCmd.setIncludeGroup(getStepConfig().isIncludeGroup());                
            }
            else {
                getDependenciesCmd.setIncludePermissions(settings.isIncludePermissions());
                getDependenciesCmd.setIncludeOwner(settings.isIncludeOwner());
                getDependenciesCmd.setIncludeGroup(settings.isIncludeGroup());
            }
            // Must follow the permission setters, because it reads those flags and may switch
            // permissions on for an old agent.
            checkOldAgent(getAgent(), getDependenciesCmd);

            getDependenciesCmd.setBuildLifeId(buildLife.getId());
            getDependenciesCmd.setProjectName(projectName);
            getDependenciesCmd.setWorkflowName(workflowName);
            // With an active preferred server, that server is tried first and the agent external
            // URL serves as the backup.
            if (getAgent().getPreferredServer() != null && getAgent().getPreferredServer().isActive() ){
                getDependenciesCmd.setServerAddress(getAgent().getPreferredServer().getAddress());
                getDependenciesCmd.setBackupServerAddress(getServerUrl());
            }
            else {
                getDependenciesCmd.setServerAddress(getServerUrl());
            }
            
            getDependenciesCmd.setWorkDir(WorkDirPath.getPath());
            
            // resolve the include/exclude patterns
            List<String> artifactSetIncludePatterns = resolve(getStepConfig().getArtifactSetIncludePatterns());
            // Each pattern goes through ParameterResolver. A null pattern list becomes an empty
            // list, not null.
            List<String> artifactSetExcludePatterns = resolve(getStepConfig().getArtifactSetExcludePatterns());
            List<String> fileIncludePatterns = resolve(getStepConfig().getFileIncludePatterns());
            List<String> fileExcludePatterns = resolve(getStepConfig().getFileExcludePatterns());
            
            // set on command
            getDependenciesCmd.setArtifactSetIncludePatterns(artifactSetIncludePatterns);
            getDependenciesCmd.setArtifactSetExcludePatterns(artifactSetExcludePatterns);
            getDependenciesCmd.setFileIncludePatterns(fileIncludePatterns);
            getDependenciesCmd.setFileExcludePatterns(fileExcludePatterns);

            AgentCodestationArtifactsCommandHelper csCmdHelper = new AgentCodestationArtifactsCommandHelper();
            // Copies agent-specific Codestation properties onto the command before it runs.
            csCmdHelper.setCodestationAgentPropertiesOnCommand(getAgent(), getDependenciesCmd);

            getExecutor().execute(getDependenciesCmd, "resolve-dependencies", getAgent());
            // Cleared once execute returns, so a later abort does not touch a finished command.
            getDependenciesCmd = null;
            
        } catch (Throwable e) {
            throw e;
        }
    }
    
    protected void performArtifactSetResolves(PersistentDependencyPlan pplan)
        throws CommandException {
        
        // Keyed by dependency build life, then artifact set, with the target directories of each
        // set as values.
        Map<CodestationCompatableBuildLife, Map<ArtifactSet, Set<String>>> resolves = consolodateAndSortTransfers(pplan);
        
        ServerSettings serverSettings = ServerSettingsLookup.getCurrent();
        
        boolean preserveTimestamps = serverSettings.isPreserveArtifactTimeStamps();
        boolean includeDirsAndSymlinks = serverSettings.isIncludeDirsAndSymlinks();
        // Placeholders only; both branches below assign all three flags.
        boolean includePermissions = false;
        boolean includeOwner = false;
        boolean includeGroup = false;
        if (getStepConfig().isOverride()) {
            includePermissions = getStepConfig().isIncludePermissions();
            includeOwner = getStepConfig().isIncludeOwner();
            includeGroup = getStepConfig().isIncludeGroup();                
        }
        else {
            includePermissions = serverSettings.isIncludePermissions();
            includeOwner = serverSettings.isIncludeOwner();
            includeGroup = serverSettings.isIncludeGroup();
        }
        Set<String> secureValues = ParameterResolver.getSecurePropertyValues();
        
        // The artifact set globs are used as configured, without ParameterResolver, while the file
        // patterns are resolved later for each transfer.
        ArtifactSetFilter artifactSetFilter = ArtifactSetFilter.getGlobFilter(
                getStepConfig().getArtifactSetIncludePatterns(), getStepConfig().getArtifactSetExcludePatterns());

        for (Map.Entry<CodestationCompatableBuildLife,Map<ArtifactSet,Set<String>>> entry: resolves.entrySet()) {
            CodestationCompatableBuildLife depLife = entry.getKey();
            for (Map.Entry<ArtifactSet,Set<String>> setEntry: entry.getValue().entrySet()) {
                String setName = setEntry.getKey().getName();
                if (artifactSetFilter.matches(setName)) {
                    // One transfer per set covers every target directory collected for it, so a
                    // set listed for two dirs is fetched once.
                    String[] targetDirs = setEntry.getValue().toArray(new String[0]);
                    transferLifeConfigToRemoteDirs(depLife, setName, targetDirs, 
                            preserveTimestamps, includeDirsAndSymlinks,
                            includePermissions, includeOwner, includeGroup,
                            secureValues);                   
                }
            }
        }
    }

    /**
     * Double-checked creation: the plan is first read without a lock. If it is absent, the build
     * life is locked and reloaded and the plan is checked again, since another job may have stored
     * it meanwhile.
     */
    PersistentDependencyPlan getOrCreateBuildLifeDependencyPlan(BuildLife buildLife)
        throws CommandException {
        PersistentDependencyPlan pplan = buildLife.getDependencyPlan();
        if (pplan == null) {
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                buildLife = uow.lockAndReload(buildLife);
                pplan = buildLife.getDependencyPlan();
                if (pplan == null) {
                    // Only here is the Codestation server asked to compute a plan; the result is
                    // wrapped, attached to the build life and stored.
                    DependencyPlan plan = getCodestationServer().getDependencyPlan(buildLife);
                    pplan = new PersistentDependencyPlan(plan, true);
                    buildLife.setDependencyPlan(pplan);
                    
                    pplan.store();
                }
                // Commits whether or not a plan was created after the reload, so the work opened
                // by lockAndReload is closed in both cases.
                uow.commit(); 
            }
            catch (PersistenceException e) {
                throw new CommandException(e);
            }
        }

        return pplan;
    }

    /**
     * Groups the resolves of the plan by build life and artifact set, collecting the target dirs of each set.
     * @param pplan
     * @return the target dirs per artifact set per build life
     */
    Map<CodestationCompatableBuildLife, Map<ArtifactSet, Set<String>>> consolodateAndSortTransfers(
            PersistentDependencyPlan pplan) {
    
        CodestationCompatableBuildLifeProjectNameComparator comparator = 
            new CodestationCompatableBuildLifeProjectNameComparator();

        Collection<PersistentDependencyPlanArtifactResolve> resolves = pplan.getResolvesToTransfer();
        
        // Build lives that the comparator treats as equal share one entry, and transfers run in
        // the comparator's order.
        Map<CodestationCompatableBuildLife, Map<ArtifactSet, Set<String>>> settings = new TreeMap<CodestationCompatableBuildLife, Map<ArtifactSet,Set<String>>>(comparator);
        
        for (PersistentDependencyPlanArtifactResolve resolve: resolves) {
            CodestationCompatableBuildLife depLife = resolve.getLife();
            Map<ArtifactSet, Set<String>> set2dirs = settings.get(depLife);
            if (set2dirs == null) {
                // Sets are merged by name, so two resolve entries with equally named sets collect
                // their dirs together.
                set2dirs = new TreeMap<ArtifactSet, Set<String>>(new Named.NameComparator());
                settings.put(depLife, set2dirs);
            }
            ArtifactSet set = resolve.getSet();
            Set<String> dirs = set2dirs.get(set);
            if (dirs == null) {
                // A HashSet drops repeated dirs. For example, resolves (L1, lib, "a"), (L1, lib,
                // "a"), (L1, lib, "b") yield {L1: {lib: {"a", "b"}}}.
                dirs = new HashSet<String>();
                set2dirs.put(set, dirs);
            }
            dirs.add(resolve.getDirectory());
        }
    
        return settings;
    }

    /**
     * Transfers one artifact set of one build life into every target dir. It returns early when
     * the set was already transferred, is missing or empty, or the job is aborted. Otherwise it
     * optionally excludes unchanged files using digests and then runs one get-artifacts command.
     */
    private void transferLifeConfigToRemoteDirs(CodestationCompatableBuildLife life,
        String setName, String[] targetDirs, boolean preserveTimeStamps, boolean includeDirsAndSymlinks, 
        boolean includePermissions, boolean includeOwner, boolean includeGroup,
        Set<String> secureValues) 
            throws CommandException {

        try {
            String lifeProjectName = life.getCodestationProject().getName();
            
            File tempFileDir = null;
            // Files whose remote digest matched in a target dir go into the first set, and changed
            // or missing files go into the second. With several target dirs, one file can land in
            // both sets.
            Set<String> digestExcludeSet = new HashSet<String>();
            Set<String> digestDoNotExcludeSet = new HashSet<String>();
    
            String transferId = getTransferId(life, setName);
            // The key is recorded before the set is looked up, so a set found missing or empty
            // here is also not retried later in this step.
            if (!transferIds.add(transferId)) {
                log.info("Already transfered " + transferId);
                return; // We've already transfered!
            }
            
            // Retrieve the artifact set
            CodestationCompatableArtifactSet set = life.getCodestationProject().getArtifactSet(setName);
            if (set == null) {
                log.info(lifeProjectName 
                        + " - BuildLife " + life.getId() 
                        + " - " + setName + " was empty");
                return;
            }
            else {
                try {
                    FileInfo[] setFiles = CodestationRepositoryFileHelper.getInstance()
                            .getBuildLifeArtifactSetArtifactFiles(life, set);
                    // An empty set ends the transfer quietly. If listing the files throws, the
                    // error is only logged and the transfer still goes ahead.
                    if (setFiles == null || setFiles.length == 0) {
                        log.info(lifeProjectName 
                                + " - BuildLife " + life.getId() 
                                + " - " + setName + " was empty");
                        return;
                    }
                }
                catch (Exception e) {
                    log.error("Error while checking artifact set " + setName + " for files", e);
                }
            }
    
            try {
                // Target dirs are resolved once into VStrings for the get command. The digest loop
                // below resolves them again from the raw strings.
                VString[] dirs = new VString[targetDirs.length];
                for (int i = 0; i < targetDirs.length; i++) {
                    dirs[i] = new VString(ParameterResolver.resolve(targetDirs[i]));
                }
                
                DigestProperties authoritativeDigest = null;
                // Get the digest for the artifact set
                if (getStepConfig().isTransferOnlyChangedFiles()) {
                    try {
                        authoritativeDigest = CodestationRepositoryFileHelper.getInstance()
                                .getBuildLifeArtifactSetDigestProperties(life, set);
                    } 
                    catch (Exception e) {
                        throw new CommandException("Error restoring digest for artifact set!", e);
                    }
                    
                    // In changed-files mode a stored digest is required, and its absence fails the
                    // step instead of falling back to a full transfer.
                    if (authoritativeDigest == null) {
                        throw new CommandException("The artifact set does not have a digest file!");
                    }
                }
                
                ServerSettings settings = ServerSettingsLookup.getCurrent();
                // Refreshes the shared server URL from the current settings before the command
                // addresses are chosen.
                serverUrl = settings.getAgentExternalUrl();
                
                File remoteDigestFile = null;
                if (getStepConfig().isTransferOnlyChangedFiles()) {
                    for (String targetDir : targetDirs) {
                        // Checked before each target dir. An abort returns at once, and the
                        // finally block below still removes the temp dir.
                        if (!getExecutor().getJob().isAborted()) {
                            try {
                                Path targetPath = new WorkDirImplVar(
                                    WorkDirPath.getPath(), 
                                        ParameterResolver.resolve(targetDir), true);
                                // Only one temp dir exists at a time: the one from the previous
                                // target dir is removed before a new one is made, and the finally
                                // block removes the last.
                                if (tempFileDir != null && tempFileDir.exists()) {
                                    FileUtils.deleteFile(tempFileDir);
                                }
                                tempFileDir = TempFileService.getInstance().createTempDir(
                                        "digest", 
                                        String.valueOf(getExecutor().getJobTrace().getId()));
                                digestCmd = new GenerateDigestCommand(secureValues);
                                digestCmd.setDigestSubmissionUrl(getFileSubmissionUrl());
                                digestCmd.setArtifactStorageDirectory(tempFileDir.getCanonicalPath());
                                digestCmd.setDigestAlgorithm(settings.getDigestAlgorithm());
                                digestCmd.setBaseDirPath(targetPath);
                                digestCmd.setIncludePatterns(getStepConfig().getFileIncludePatterns());
                                digestCmd.setExcludePatterns(getStepConfig().getFileExcludePatterns());
                                // Symlinks are followed only when dirs and symlinks are not
                                // transferred as entries of their own.
                                digestCmd.setFollowSymlinks(!includeDirsAndSymlinks);
    
                                // Only whether the result is non-null is used; the digest file
                                // itself is read again from tempFileDir below.
                                remoteDigestFile = (File) getExecutor().execute(digestCmd, "     generate-digest", getAgent());
                            } 
                            catch (CommandException ce) {
                                throw ce;
                            } 
                            catch (Exception e) {
                                throw new CommandException(e.getMessage(), e);
                            }
        
                            // If an authoritative digest was created, perform comparison
                            if (authoritativeDigest != null) {
        
                                // Check to see if we were able to obtain a remote digest file
                                if (remoteDigestFile != null) {
                                    // The digest is expected in the temp storage dir under
                                    // DigestUtil's file name. A non-null result without that file
                                    // fails the step.
                                    remoteDigestFile = new File(tempFileDir, DigestUtil.getDigestFileName());
        
                                    if (!remoteDigestFile.exists()) {
                                        throw new CommandException("The remote digest file was not retrieved!");
                                    }
                                    
                                    DigestProperties remoteDigest = new DigestProperties(remoteDigestFile);

                                    // Only files named in the stored digest are compared, so extra
                                    // files present in the target dir never reach either set.
                                    for (String fileName : authoritativeDigest.getFileNameArray()) {
        
                                        // Digest strings are compared without regard to case, and
                                        // any mismatch counts the file as changed.
                                        if (authoritativeDigest.getDigestInfo(fileName).equalsIgnoreCase(remoteDigest.getDigestInfo(fileName))) {
        
                                            // The file details matched, exclude the file!
                                            digestExcludeSet.add(fileName);
                                            log.debug(fileName + " has not changed!!!");
                                        } 
                                        else {
                                            // The file details did not match, include
                                            digestDoNotExcludeSet.add(fileName);
                                            log.debug(fileName + " has changed!!!");
                                        }
                                    }
        
                                } else {
        
                                    // Since a digest file does not exist, we assume that all files need to be resolved
                                    for (String fileName : authoritativeDigest.getFileNameArray()) {
                                        digestDoNotExcludeSet.add(fileName);
                                        log.debug(fileName + " is missing!!!");
                                    }
                                }
        
                            }
                        }
                        else {
                            return;
                        }
                    }
                } // End of the digest comparison
            
                // A file needed in any target dir stays in the transfer. For example, a.jar
                // unchanged in dir1 but changed in dir2 sits in both sets and is removed from the
                // exclusions here.
                digestExcludeSet.removeAll(digestDoNotExcludeSet);
                getArtifactsCmd = new GetCodestationArtifactsCommand(secureValues);
                getArtifactsCmd.setPreserveTimeStamps(preserveTimeStamps);
                getArtifactsCmd.setIncludeDirsAndSymlinks(includeDirsAndSymlinks);
                getArtifactsCmd.setIncludePermissions(includePermissions);
                getArtifactsCmd.setIncludeOwner(includeOwner);
                getArtifactsCmd.setIncludeGroup(includeGroup);
                checkOldAgent(getAgent(), getArtifactsCmd);
                getArtifactsCmd.setBuildLife(life.getId());
                getArtifactsCmd.setProjectName(lifeProjectName);
                // The preferred server is read from the job trace's agent, while execute and
                // checkOldAgent use getAgent().
                Agent agent = getExecutor().getJobTrace().getAgent();
                if (agent.getPreferredServer() != null && agent.getPreferredServer().isActive() ){
                    getArtifactsCmd.setServerAddress(agent.getPreferredServer().getAddress());
                    getArtifactsCmd.setBackupServerAddress(getServerUrl());
                }
                else {
                    getArtifactsCmd.setServerAddress(getServerUrl());
                }
                getArtifactsCmd.setSetName(set.getName());
                getArtifactsCmd.setWorkDir(WorkDirPath.getPath());
                getArtifactsCmd.setTargetDirs(dirs);
                
                // If we are just transfering changed files,
                // explicitly exclude all files that have not changed.
                if (getStepConfig().isTransferOnlyChangedFiles()) {      
                    // Exclusions are applied only in changed-files mode; otherwise the full set is
                    // transferred, subject only to the file patterns.
                    getArtifactsCmd.setExplicitExcludeArray(digestExcludeSet.toArray(new String[digestExcludeSet.size()]));
                }
                
                getArtifactsCmd.setResolvedIncludePatterns(resolve(getStepConfig().getFileIncludePatterns()));
                getArtifactsCmd.setResolvedExcludePatterns(resolve(getStepConfig().getFileExcludePatterns()));
                
                // Which id reaches the command depends on the project type: a profile id for
                // Anthill projects, the Codestation project id otherwise.
                if (life.getCodestationProject() instanceof AnthillProject) {
                    // Anthill projects are identified by their build profile
                    AnthillProject project = (AnthillProject) life.getCodestationProject();
                    getArtifactsCmd.setProfileId(project.getBuildProfile().getId());
                }
                else {
                    getArtifactsCmd.setCodestationProjectId(life.getCodestationProject().getId());
                }
                
                AgentCodestationArtifactsCommandHelper csCmdHelper = new AgentCodestationArtifactsCommandHelper();
                csCmdHelper.setCodestationAgentPropertiesOnCommand(agent, getArtifactsCmd);
                
                StringBuilder transferCmdName = new StringBuilder();
                // The label reads, for example, "resolve-artifacts: web - BuildLife 42 - dist".
                transferCmdName.append("resolve-artifacts: ")
                    .append(lifeProjectName)
                    .append(" - BuildLife ").append(life.getId())
                    .append(" - ").append(setName);
                
                getExecutor().execute(getArtifactsCmd, transferCmdName.toString(), getAgent());
                getArtifactsCmd = null;
                
                // An abort during the transfer ends the method; the finally block still cleans up.
                if (getJob().isAborted()) {
                    return;
                }
            } finally {
    
                // clean up
                if (tempFileDir != null && tempFileDir.exists()) {
                    FileUtils.deleteFile(tempFileDir);
                }
            }
        } 
        catch (CommandException e) {
            // CommandExceptions pass through unchanged; every other Throwable is wrapped with its
            // message.
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }

    /**
     * Builds the key identifying the transfer of an artifact set of a build life.
     * @param life
     * @param setName
     */
    private String getTransferId(CodestationCompatableBuildLife life, String setName) {
        // For example, set "dist" of build life 42 in project "web" gives "Set dist of BuildLife
        // 42 of Project web".
        return "Set " + setName + " of BuildLife " + life.getId() + " of Project "
                + life.getCodestationProject().getName();
    }
    
    @Override
    public void abort0() {
        // Aborts whichever commands are still referenced. A failure here is only logged, so the
        // abort call itself never throws.
        try {
            if (getDependenciesCmd != null) {
                getDependenciesCmd.abort();
            }
            if (getArtifactsCmd != null) {
                getArtifactsCmd.abort();
            }
            if (verifyDigestCmd != null) {
                verifyDigestCmd.abort();
            }
    
            if (digestCmd != null) {
                digestCmd.abort();
            }
        } catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }
    
    protected String getServerUrl() {
        return serverUrl;
    }
    
    protected void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    protected CodestationServer getCodestationServer() {
        // Casts the shared instance to CodestationServer.
        return (CodestationServer) CodestationServer.getInstance();
    }
    
    /**
     * Returns a new list of the elements resolved through ParameterResolver, in the same order. A
     * null input gives an empty list.
     */
    private List<String> resolve(List<String> list) {
        List<String> result = new ArrayList<String>();
        
        if (list != null) {
            for (String el: list) {
                result.add(ParameterResolver.resolve(el));
            }
        }
        
        return result;
    }
    
    /**
     * Checks if the current agent runs a version below 6.
     * On such an agent, including owner or group also turns on file permissions,
     * and a warning is logged when file permissions are set.
     * 
     * @param agent the agent of the command.
     * @param cmd the command whose settings are checked.
     */
    private void checkOldAgent(Agent agent, CodestationArtifactsCommand cmd) {
        boolean oldAgent = false;
        
        AgentManager manager = AgentManager.getInstance();
        AgentStatus status = manager.getAgentStatus(getAgent());
        try {
            // A version that is not a plain integer, or a null version, throws
            // NumberFormatException and the agent is treated as not old. For example, "5" counts
            // as old, while "5.1" does not.
            if (Integer.valueOf(status.getVersion()) < 6) {
                oldAgent = true;
            }
        }
        catch (NumberFormatException nfe) {
        }
        
        // On an old agent with owner or group set, permissions are forced on as well. The warning
        // below then always follows.
        if (oldAgent && (cmd.isIncludeOwner() || cmd.isIncludeGroup())) {
            cmd.setIncludePermissions(true);
        }
        
        if (cmd.isIncludePermissions() && oldAgent) {
            log.warn("Executing command: " + cmd.getClass().getName() 
                    + " on an old agent version: " + status.getVersion()
                    + " , file permissions for mode owner group will all be set.");
        }
    }
    
}
