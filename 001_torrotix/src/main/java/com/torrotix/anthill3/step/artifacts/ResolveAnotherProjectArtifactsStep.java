/*
 * Fetches an artifact set of another Anthill or Codestation project's build life into the agent's
 * working directory. perform first picks the build life. That is either an explicit id, resolved
 * as a parameter and parsed as a number, or the most recent build life matching a required status
 * and stamp. The status may come from a selection script evaluated against the project's
 * life-cycle model. It then checks that the artifact set exists and builds a
 * GetCodestationArtifactsCommand whose copy options come from the step or from server settings.
 * Those options are adjusted for agents reporting a version below 6, and the command runs on the
 * agent through the executor, kept in a field meanwhile so abort0 can stop it.
 */
package com.torrotix.anthill3.step.artifacts;

import com.torrotix.anthill3.command.codestation2.AgentCodestationArtifactsCommandHelper;
import com.torrotix.anthill3.command.codestation2.CodestationArtifactsCommand;
import com.torrotix.anthill3.command.codestation2.GetCodestationArtifactsCommand;
import com.torrotix.anthill3.command.crypto.VerifyDigestCommand;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.artifacts.ResolveAnotherProjectArtifactsStepConfig;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ServerSettingsLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.StatusLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.step.Step;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;

import org.apache.log4j.Logger;

public class ResolveAnotherProjectArtifactsStep extends Step {
    private static final Logger log =
            Logger.getLogger(ResolveAnotherProjectArtifactsStep.class.getName());


    /**
     * Supplies project, build life, status, stamp, set and copy options; it is set once in the
     * constructor and read throughout perform.
     */
    private ResolveAnotherProjectArtifactsStepConfig stepConfig = null;
    private VerifyDigestCommand verifyDigestCmd;
    /**
     * Holds the command from its creation until execute returns normally, which is the window in
     * which abort0 can cancel it.
     */
    private GetCodestationArtifactsCommand getArtifactsCmd;

    /**
     * Constructor
     */
    public ResolveAnotherProjectArtifactsStep(ResolveAnotherProjectArtifactsStepConfig stepConfig) {
        super();
        this.stepConfig = stepConfig;
    }

    public ResolveAnotherProjectArtifactsStepConfig getStepConfig() {
        return this.stepConfig;
    }

    private LifeCycleModel getTargetLifeCycleModel()
    throws PersistenceException {
        LifeCycleModel lcm = null;
        // An Anthill project id takes precedence over a Codestation project id; with neither set
        // the method returns null.
        if (getStepConfig().getAnthillProjectId() != null) {
        AnthillProject project =
                        (AnthillProject)getStepConfig().getCodestationCompatableProject();
        lcm = project.getLifeCycleModel();
        }
        else if (getStepConfig().getCodestationProjectId() != null) {
            CodestationProject project =
                    (CodestationProject)getStepConfig().getCodestationCompatableProject();
            lcm = project.getLifeCycleModel();
        }
        return lcm;
    }

    private Status getRequiredStatus()
    throws PersistenceException {
        Status status = getStepConfig().getRequiredStatus();

        // An explicitly configured status always wins. The selection script runs only when no
        // status is configured, and its result may still be null.
        if ((status == null) && (getStepConfig().getStatusSelectionScript() != null)) {

            status = StatusLookup.getStatusFromScript(getTargetLifeCycleModel(),
                                                      getStepConfig().getStatusSelectionScript(),
                                                      null);

        }

        return status;
    }

    private CodestationCompatableBuildLife getBuildLife()
    throws PersistenceException, CommandException {
        CodestationCompatableBuildLife buildLife = null;

        if (getStepConfig().getBuildLifeId() != null) {
            // The id may contain properties, so it is resolved before parsing. For example, a
            // resolved "1234" becomes 1234, while "abc" fails with a CommandException.
            String buildLifeIdString = ParameterResolver.resolve(getStepConfig().getBuildLifeId());

            Long buildLifeId = null;
            try {
                buildLifeId = Long.valueOf(buildLifeIdString);
            }
            catch (NumberFormatException e) {
                throw new CommandException(
                        "Unable to resolve buildLifeId ='" + buildLifeIdString + "' into a valid Long.");
            }

            if (buildLifeId != null) {
                // The id is restored with the factory that matches the project kind, Anthill
                // first. If neither project id is set, nothing is restored and the not-found check
                // below throws.
                if (getStepConfig().getAnthillProjectId() != null) {
                    buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
                }
                else if (getStepConfig().getCodestationProjectId() != null) {
                    buildLife = CodestationBuildLifeFactory.
                            getInstance().restore(buildLifeId);
                }
            }

            if (buildLife == null) {
                throw new CommandException(
                        "Build Life not found to resolve for id " + buildLifeIdString);
            }
        }
        else {
            Status status = getRequiredStatus();
            String stampValue = ParameterResolver.resolve(getStepConfig().getRequiredStamp());

            if (getStepConfig().getAnthillProjectId() != null) {
                AnthillProject project =
                        (AnthillProject)getStepConfig().getCodestationCompatableProject();
                BuildProfile profile = project.getBuildProfile();
                buildLife = BuildLifeFactory.getInstance().restoreMostRecentForProfileAndStatusAndStampValue(
                        profile, status, stampValue);
            }
            else if (getStepConfig().getCodestationProjectId() != null) {
                CodestationProject project =
                        (CodestationProject) getStepConfig().getCodestationCompatableProject();
                buildLife = CodestationBuildLifeFactory.getInstance().restoreMostRecentForProjectAndStatusAndStampValue(
                        project, status, stampValue);
            }

            if (buildLife == null) {
                throw new CommandException(
                        "Build Life not found to resolve for status " + (status == null ? "<none>" : status.getName()) +
                        " and stamp " + (stampValue == null ? "<none>" : stampValue));
            }
        }

        return buildLife;
    }

    ////
    //// Step
    ////

    @Override
    public void perform()
    throws CommandException {

        CodestationCompatableProject project = null;
        CodestationCompatableBuildLife life = null;

        try {
            project = getStepConfig().getCodestationCompatableProject();
            life = getBuildLife();
        }
        catch (PersistenceException e) {
            // Persistence failures are rethrown unchecked rather than as CommandException, and
            // they occur before the try block that wraps other failures.
            throw new PersistenceRuntimeException(e);
        }
        // The set is looked up on the configured project, not on the selected build life, so a
        // missing set fails before any command is built.
        CodestationCompatableArtifactSet set = project.getArtifactSet(getStepConfig().getArtifactSetId());
        if (set  == null) {
            throw new CommandException(project.getName() + " - BuildLife " + life.getId() + " - " + 
                    " artifact set not found: " + getStepConfig().getArtifactSetId());
        }

        ServerSettings settings = ServerSettingsLookup.getCurrent();
        String serverUrl = settings.getAgentExternalUrl();

        try {
            VString targetDir = null;

            // With no target directory configured the command gets "."; a configured directory is
            // resolved for properties first.
            if (getStepConfig().getTargetDirectory() == null) {
                targetDir = new VString(".");
            }
            else {
                targetDir = new VString(ParameterResolver.resolve(getStepConfig().getTargetDirectory()));
            }

            getArtifactsCmd = new GetCodestationArtifactsCommand(ParameterResolver.getSecurePropertyValues());
            getArtifactsCmd.setPreserveTimeStamps(settings.isPreserveArtifactTimeStamps());
            getArtifactsCmd.setIncludeDirsAndSymlinks(settings.isIncludeDirsAndSymlinks());

            // When the step overrides, permission, owner and group copying come from the step
            // config; otherwise they come from server settings. Timestamps and dirs/symlinks
            // always follow server settings.
            if (getStepConfig().isOverride()) {
                getArtifactsCmd.setIncludePermissions(getStepConfig().isIncludePermissions());
                getArtifactsCmd.setIncludeOwner(getStepConfig().isIncludeOwner());
                getArtifactsCmd.setIncludeGroup(getStepConfig().isIncludeGroup());
            }
            else {
                getArtifactsCmd.setIncludePermissions(settings.isIncludePermissions());
                getArtifactsCmd.setIncludeOwner(settings.isIncludeOwner());
                getArtifactsCmd.setIncludeGroup(settings.isIncludeGroup());
            }

            // Must run after the include flags are set, since it reads them and may switch
            // permissions on.
            checkOldAgent(getAgent(), getArtifactsCmd);

            getArtifactsCmd.setBuildLife(life.getId());
            // An Anthill project is identified to the command by the configured Anthill project
            // id, set as the profile id; any other project is identified by the Codestation
            // project id.
            if (project instanceof AnthillProject) {
                getArtifactsCmd.setProfileId(getStepConfig().getAnthillProjectId());
            } else {
                getArtifactsCmd.setCodestationProjectId(getStepConfig().getCodestationProjectId());
            }
            getArtifactsCmd.setProjectName(project.getName());

            Agent agent = getExecutor().getJobTrace().getAgent();
            // An active preferred server is tried first, with the server's agent URL as backup;
            // otherwise only the agent URL is used.
            if (agent.getPreferredServer() != null &&
                agent.getPreferredServer().isActive()) {
                getArtifactsCmd.setServerAddress(
                        agent.getPreferredServer().getAddress());
                getArtifactsCmd.setBackupServerAddress(serverUrl);
            }
            else {
                getArtifactsCmd.setServerAddress(serverUrl);
            }
            getArtifactsCmd.setSetName(set.getName());
            getArtifactsCmd.setWorkDir(WorkDirPath.getPath());
            getArtifactsCmd.setTargetDir(targetDir);
            
            AgentCodestationArtifactsCommandHelper csCmdHelper =
                    new AgentCodestationArtifactsCommandHelper();
            
            csCmdHelper.setCodestationAgentPropertiesOnCommand(agent, getArtifactsCmd);
            
            getExecutor().execute(getArtifactsCmd, "     resolve-artifacts", getAgent());

            // Cleared only after a normal return, so a later abort0 does not target a finished
            // command; if execute throws, the field keeps the command.
            getArtifactsCmd = null;
        }
        catch (CommandException e) {
            // CommandExceptions pass through unchanged; every other Throwable, Errors included, is
            // wrapped with its message.
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }

    @Override
    public synchronized void abort0() {
        // Synchronized and guarded by null checks, so it aborts only a command still held in the
        // fields. Abort failures are logged and never rethrown.
        try {
            if (getArtifactsCmd != null) {
                getArtifactsCmd.abort();
            }

            if (verifyDigestCmd != null) {
                verifyDigestCmd.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }
    
    private void checkOldAgent(Agent agent, CodestationArtifactsCommand cmd) {
        boolean oldAgent = false;
        AgentManager manager = AgentManager.getInstance();

        // The version is read from the status of the step's own agent, not from the agent
        // argument.
        AgentStatus status = manager.getAgentStatus(getAgent());
        try {
            // Only a plain integer version is judged. For example, "5" marks the agent old, while
            // a non-integer string such as "6.1" throws NumberFormatException and the agent is
            // treated as current.
            if ( Integer.valueOf(status.getVersion()).intValue() < 6)
                oldAgent = true;
        }
        catch (NumberFormatException nfe) {}

        //old agent, permissions field should be set if include permissions or owner/group were 
        // originally set to true
        if ( oldAgent && (cmd.isIncludeOwner() || cmd.isIncludeGroup()) )
            cmd.setIncludePermissions(true);

        // For example, with version "5", owner on and permissions off, the block above turns
        // permissions on and this warning is logged.
        if (cmd.isIncludePermissions() && (oldAgent))
        {
            log.warn("Executing command: " + cmd.getClass().getName() + " on an old agent version: " + status.getVersion() + " , file permissions for mode owner group will all be set.");
        }

    }
}
