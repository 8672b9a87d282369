/*
 * Publishes one artifact set from the agent's working directory to the artifact repository.
 * perform finds every artifact config in the build profile that belongs to the step's set and
 * processes each one in order. For each config it resolves the base directory and patterns,
 * optionally generates a digest on the agent, and runs a publish command. The step keeps the
 * in-flight digest and publish commands in fields so abort0 can abort them. It checks the job's
 * abort flag between phases and deletes any generated digest file in a finally block. File access
 * on the agent goes through a file service client from a lazily looked-up factory.
 */
package com.torrotix.anthill3.step.artifacts;

import com.torrotix.anthill3.command.codestation2.CodestationArtifactsCommand;
import com.torrotix.anthill3.command.codestation2.PublishCodestationArtifactsCommand;
import com.torrotix.anthill3.command.crypto.GenerateDigestCommand;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.profile.ArtifactDeliverPatterns;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ServerSettingsLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class ArtifactDeliverStep extends PublisherStep {
    private static final Logger log = Logger.getLogger(ArtifactDeliverStep.class.getName());
    
    private static final long serialVersionUID = 359178429614429712L;
    /**
     * Required. perform throws if it is null, but only after the agent client and build life have
     * been obtained.
     */
    private ArtifactSet artifactSet = null;
    /** 
     * Whether this step's owner, group and permission settings are used instead of
     * the server's default settings.
     */
    private boolean override = false;    
    /** Whether or not to specify file owner */
    private boolean includeOwner = false;
    /** Whether or not to specify file group owner */
    private boolean includeGroup = false;
    /** Whether or not to specify file permissions */
    private boolean includePermissions = false;
    /**
     * The command currently executing, or null. Each is assigned just before its execute call and
     * cleared right after, so abort0 can only reach a command that is running.
     */
    private GenerateDigestCommand digestCmd = null;
    private PublishCodestationArtifactsCommand publishCmd = null;
    /**
     * Both are resolved lazily through synchronized accessors and can be replaced by the setters.
     */
    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;

    /**
     * Constructor.
     *
     * @param artifactSet The artifact set whose config should be used for this deliver step
     */
    public ArtifactDeliverStep(ArtifactSet artifactSet, boolean override,
            boolean includeOwner, boolean includeGroup, boolean includePermissions) {
        super();
        this.artifactSet = artifactSet;
        this.override = override;
        this.includeOwner = includeOwner;
        this.includeGroup = includeGroup;
        this.includePermissions = includePermissions;
    }

    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    public void perform() throws CommandException {


        // The client talks to the agent's endpoint, so getAgent() must be non-null here or this
        // line throws.
        FileServiceClient fileServiceClient = newFileServiceClient(getAgent().getEndpoint());

        // The cast assumes the job trace is a BuildLifeJobTrace; any other trace type fails with
        // ClassCastException.
        BuildLifeJobTrace bljt = (BuildLifeJobTrace) getJob().getJobTrace();
        BuildLife buildLife = bljt.getBuildLife();
        String lifeProjectName = buildLife.getCodestationProject().getName();

        BuildProfile profile = buildLife.getProfile();

        Job job = getJob();

        ArtifactDeliverPatterns[] artifactConfigs = null;
        if (artifactSet == null) {
            throw new CommandException("No Artifact Set was specified for this step");
        }

        //find the artifact configurations for the artifact sets
        List<ArtifactDeliverPatterns> resultList = new LinkedList<ArtifactDeliverPatterns>();
        ArtifactDeliverPatterns[] artifactConfigList = profile.getArtifactConfigArray();
        for (ArtifactDeliverPatterns artifactConfig : artifactConfigList) {
            // Every matching config is kept in profile order, so one set can be published from
            // several base directories in a single run.
            if (artifactConfig.getArtifactSet().equals(artifactSet)) {
                resultList.add(artifactConfig);
            }
        }

        artifactConfigs = new ArtifactDeliverPatterns[resultList.size()];
        resultList.toArray(artifactConfigs);

        // A set with no config in this profile is not an error: the step logs a warning and
        // succeeds without publishing.
        if (artifactConfigs.length == 0) {
            log.warn("No Artifact Config found for " + artifactSet.getName() + " in " + lifeProjectName);
            return;
        }

        log.info("Beginning artifact deliver step for set " + this.artifactSet.getName());

        // The abort flag is checked here between configs and again inside the body between phases,
        // so an abort stops at the next phase boundary.
        for (int i = 0; i < artifactConfigs.length && !job.isAborted(); i++) {
            ArtifactDeliverPatterns artifactConfig = artifactConfigs[i];

            File remoteDigestFile = null;
            ServerSettings settings = ServerSettingsLookup.getCurrent();
            String serverUrl = settings.getAgentExternalUrl();
            try {
                // check for Abort
                if (job.isAborted()) {
                    return;
                }
                boolean digestCompleted;

                // A digest is generated only when the server settings name a digest algorithm.
                boolean digestRequired = settings.getDigestAlgorithm() != null; 

                Path remoteBaseDirPath = WorkDirPath.getPath();
                // Without a base directory the work dir itself is used. Otherwise the resolved
                // base directory is combined with the work dir by PathBuilder.buildDirPath.
                if (artifactConfig.getBaseDirectory() != null) {
                    remoteBaseDirPath =
                        PathBuilder.buildDirPath(
                                       WorkDirPath.getPath(),
                                       ParameterResolver
                                           .resolve(artifactConfig.getBaseDirectory()));
                }

                File remoteBaseDir = new File(remoteBaseDirPath.getPathStr());
                FileInfo remoteBaseDirInfo = fileServiceClient.getFileInfo(remoteBaseDir);
                // The existence check runs on the agent through the file service, and the error
                // reports both the unresolved and the resolved path.
                if (!remoteBaseDirInfo.exists()) {
                    throw new CommandException("Base directory " + remoteBaseDirInfo.getUnresolvedPath()
                            + " does not exist (" + remoteBaseDirInfo.getPath() + ")");
                }
                VString targetDir = new VString(ParameterResolver.resolve(remoteBaseDirPath.getPathStr()));

                String[] artifactPatternArray = artifactConfig.getArtifactPatternArray();
                artifactPatternArray = ParameterResolver.resolveMultiLine(artifactPatternArray);
                if (ArrayUtils.isEmpty(artifactPatternArray)) {
                    artifactPatternArray = new String[] { "**/*" };
                }

                String[] excludePatternArray = artifactConfig.getArtifactExcludePatternArray();
                excludePatternArray = ParameterResolver.resolveMultiLine(excludePatternArray);

                if (digestRequired) {
                    // generate a digest file for the matching artifacts on the agent
                    digestCmd = new GenerateDigestCommand(ParameterResolver.getSecurePropertyValues());
                    digestCmd.setBaseDirPath(remoteBaseDirPath);
                    digestCmd.setExcludePatternArray(excludePatternArray);
                    digestCmd.setIncludePatternArray(artifactPatternArray);
                    digestCmd.setDigestAlgorithm(settings.getDigestAlgorithm());
                    // Symlinks are followed only when directories and symlinks are not published
                    // as entries of their own.
                    digestCmd.setFollowSymlinks(!settings.isIncludeDirsAndSymlinks());

                    // The digest command runs on the agent, and the returned File is the
                    // agent-side digest, which the finally block deletes.
                    remoteDigestFile = 
                        (File)getExecutor().execute(digestCmd, "generate-digest", getAgent());

                    digestCmd = null;
                    
                    if (remoteDigestFile == null) {
                        digestCompleted = false;
                        log.info("Digest file was not produced");
                    }
                    else {
                        digestCompleted = true;
                    }
                }
                else {
                    digestCompleted = false;
                }
                
                if (!digestCompleted) {
                    // remove any existing digest if we didn't regenerate it
                    FileInfo remoteDigFile = null;
                    // Only the immediate entries of the base directory are scanned. If several
                    // names match, the last one listed wins.
                    for (FileInfo info : remoteBaseDirInfo.listFiles()) {
                        if (DigestUtil.getDigestFileName().equals(info.getName())) {
                            remoteDigFile = info;
                        }
                    }
                    if (remoteDigFile != null && remoteDigFile.exists()) {
                        fileServiceClient.deleteFile(new File(remoteDigFile.getCanonicalPath()));
                    }
                }
                
                // check for Abort
                if (job.isAborted()) {
                    return;
                }
                publishCmd = new PublishCodestationArtifactsCommand(ParameterResolver.getSecurePropertyValues());

                publishCmd.setPreserveTimeStamps(settings.isPreserveArtifactTimeStamps());
                publishCmd.setIncludeDirsAndSymlinks(settings.isIncludeDirsAndSymlinks());
                
                // only set the 'override' attributes if we are in override mode
                if (override) {
                    publishCmd.setIncludePermissions(includePermissions);
                    publishCmd.setIncludeOwner(includeOwner);
                    publishCmd.setIncludeGroup(includeGroup);
                }
                // otherwise use the server's default values
                else {
                    publishCmd.setIncludePermissions(settings.isIncludePermissions());
                    publishCmd.setIncludeOwner(settings.isIncludeOwner());
                    publishCmd.setIncludeGroup(settings.isIncludeGroup());
                }
                
    			// Check permission on old agent version.
                this.checkOldAgent(getAgent(), publishCmd);

                publishCmd.setBuildLife(buildLife.getId());
                publishCmd.setProjectName(lifeProjectName);

                Agent agent = getAgent();
                // An active preferred server becomes the primary address, with the agent external
                // URL as backup. Otherwise the external URL is used for both.
                if (agent.getPreferredServer() != null && agent.getPreferredServer().isActive()) {
                    publishCmd.setServerAddress(agent.getPreferredServer().getAddress());
                    publishCmd.setBackupServerAddress(serverUrl);
                }
                else {
                    publishCmd.setServerAddress(serverUrl);
                    publishCmd.setBackupServerAddress(serverUrl);
                }
                
                publishCmd.setSetName(artifactSet.getName());
                publishCmd.setWorkDir(WorkDirPath.getPath());
                publishCmd.setTargetDir(targetDir);
                
                publishCmd.setProfileId(buildLife.getProfile().getId());

                VString[] resolvedIncludes = null;
                // The include array is never null here because of the default above. Each pattern
                // goes through ParameterResolver.resolve again after resolveMultiLine and is then
                // wrapped in a VString.
                if (artifactPatternArray != null) {
                    resolvedIncludes = new VString[artifactPatternArray.length];
                    for (int j = 0; j < artifactPatternArray.length; ++j) {
                        resolvedIncludes[j] = new VString(ParameterResolver.resolve(artifactPatternArray[j]));
                    }
                }
                VString[] resolvedExcludes = null;

                // A null exclude array is passed on to the command as null, not as an empty array.
                if (excludePatternArray != null) {
                    resolvedExcludes = new VString[excludePatternArray.length];
                    for (int j = 0; j < excludePatternArray.length; ++j) {
                        resolvedExcludes[j] = new VString(ParameterResolver.resolve(excludePatternArray[j]));
                    }
                }

                publishCmd.setIncludePatternArray(resolvedIncludes);
                publishCmd.setExcludePatternArray(resolvedExcludes);

                getExecutor().execute(publishCmd, "publish-artifacts", getAgent());
                
                publishCmd = null;

                // check for Abort
                if (job.isAborted()) {
                    return;
                }
            }
            catch (CommandException e) {
                throw e;
            }
            catch (Throwable e) {
                throw new CommandException(e.getMessage(), e);
            }
            finally {
                // Cleanup also runs on the early abort returns. Its failures are only logged, so
                // they never replace the step's result or exception.
                if (remoteDigestFile != null) {
                    try {
                        FileInfo remoteDigestFileInfo = fileServiceClient.getFileInfo(remoteDigestFile);
                        if (remoteDigestFileInfo.exists() && remoteDigestFileInfo.isFile()) {
                            fileServiceClient.deleteFile(remoteDigestFile);
                        }
                    }
                    catch (Exception e) {
                        log.error(e);
                    }
                }
            }

        }
    }


    /**
     * Aborts the step and any running digest or publish command.
     */
    @Override
    protected synchronized void abort0() {
        try {
            // The base abort runs first, then any in-flight digest or publish command is aborted.
            // All exceptions are logged and not rethrown, so aborting never fails.
            super.abort0();

            if (digestCmd != null) {
                digestCmd.abort();
            }

            if (publishCmd != null) {
                publishCmd.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }
    
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        FileServiceClientFactory factory = getFileServiceClientFactory();

        return factory.newFileServiceClient(endpoint);
    }


    /**
     * @return the serviceRegistry
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            this.serviceRegistry = ServiceRegistry.getInstance();
        }

        return serviceRegistry;
    }


    /**
     * @param serviceRegistry the serviceRegistry to set
     */
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }


    /**
     * @return the fileServiceClientFactory
     */
    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        // The factory is found in the registry under a fixed name and cast. The nested
        // getServiceRegistry call takes the same reentrant instance lock.
        if (fileServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();

            String name = "FileServiceClientFactory";
            fileServiceClientFactory = (FileServiceClientFactory) registry.getService(name);
        }

        return fileServiceClientFactory;
    }


    /**
     * @param fileServiceClientFactory the fileServiceClientFactory to set
     */
    protected synchronized void setFileServiceClientFactory(FileServiceClientFactory fileServiceClientFactory) {
        this.fileServiceClientFactory = fileServiceClientFactory;
    }
    
    /**
     * Agents whose version parses as an integer below 6 count as old. For example, version "5"
     * with includeOwner true forces includePermissions to true and logs a warning. A version like
     * "6.1", or a null version, throws NumberFormatException, so that agent is treated as current.
     */
    private void checkOldAgent(Agent agent, CodestationArtifactsCommand cmd) {
    	
    	boolean oldAgent = false;

    	AgentManager manager = AgentManager.getInstance();
    	// The status is looked up for getAgent(), not for the agent parameter.
    	AgentStatus status = manager.getAgentStatus(getAgent());
    	
    	// a non-numeric version is not treated as an old agent
    	try {
    		if (Integer.valueOf(status.getVersion()) < 6) {
    			oldAgent = true;
    		}
    	} catch (NumberFormatException nfe) {

    	}
    	
    	if (oldAgent && (cmd.isIncludeOwner() || cmd.isIncludeGroup())) {
    		cmd.setIncludePermissions(true);
    	}
    	
		// Check permission on old agent version.
		if (cmd.isIncludePermissions() && oldAgent) {
			log.warn("Executing command: " + cmd.getClass().getName() + " on an old agent version: "
							+ status.getVersion() + " , file permissions for mode owner group will all be set.");
		}
    }
}
