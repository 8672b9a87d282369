package com.torrotix.codestation2.server;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildlife.PersistentDependencyPlan;
import com.torrotix.anthill3.domain.buildlife.PersistentDependencyPlanArtifactResolve;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.ArtifactDeliverPatterns;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.codestation2.common.ArtifactSetConfig;
import com.torrotix.codestation2.common.DependencyConfig;
import com.torrotix.codestation2.common.DependencyPlan;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.common.xml.AnthillProjectInfo;
import com.torrotix.codestation2.common.xml.ArtifactDelivery;
import com.torrotix.codestation2.common.xml.BuildLifeCriteria;
import com.torrotix.codestation2.common.xml.CodestationProjectInfo;
import com.torrotix.codestation2.common.xml.Deliverables;
import com.torrotix.codestation2.common.xml.DependencyConflictStrategy;
import com.torrotix.codestation2.common.xml.DependencyDelivery;
import com.torrotix.codestation2.common.xml.Project;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.codestation2.domain.project.WithAnthillDependencies;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.logging.PerfLogger;
import com.torrotix.commons.util.logging.PerfLoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The class has no instance fields besides static loggers. Every request therefore works only
 * through locals, factory singletons, server settings and the current UnitOfWork, so concurrent
 * calls share no per-instance state.
 */
public class CodestationServer
implements CodestationServerInterface {

    protected static final Logger log =
            Logger.getLogger(CodestationServer.class);

    /**
     * Each getProjectInfo variant starts a PerfLogger from this factory and logs checkpoints
     * through it. The last checkpoint is logged in a finally block, so it is written even when the
     * method throws.
     */
    protected static final PerfLoggerFactory perfLogger =
            PerfLoggerFactory.getLoggerFactory(CodestationServer.class);


    /**
     * Returns the bean registered as "codestation-service" instead of constructing one. The
     * constructor below is private, so other classes obtain the service through this method rather
     * than with new.
     */
    public static CodestationServerInterface getInstance() {
        SpringSupport spring = SpringSupport.getInstance();
        return (CodestationServerInterface) spring.getBean("codestation-service");
    }


    private CodestationServer() { }


    /**
     * Locate a record of a build for a specified project, workflow, and stamp values
     * @param request
     * @return
     * @throws CodestationServerException for Codestation server errors
     */
    @Override
    public BuildLifeInfoResult getBuildLifeInfo(BuildLifeInfoRequest request)
    throws CodestationServerException {
        // Both lookup branches below assign this. If it is still null at the end of the try block,
        // the request fails with 422 and the request's debug string.
        CodestationCompatableBuildLife life = null;

        String projectName = request.getProjectName();
        String workflowName = request.getWorkflowName();
        String codestationName = request.getCodestationName();
        Long profileId = request.getProfileId();
        Long codestationProjectId = request.getCodestationProjectId();
        // A request that names a codestation project by id or name takes the CodestationProject
        // path. Otherwise the profile id, or the project and workflow names, select a build
        // profile. When both kinds of field are present, the codestation path wins and the profile
        // fields are ignored.
        boolean isCodestationLife = codestationProjectId != null || codestationName != null;
        Long lifeId = request.getLifeId();
        String stampPattern = request.getStampPattern();
        String statusName = request.getStatusName();

        try {
            CodestationProjectFactory csProjectFactory = getCodestationProjectFactory();
            if (isCodestationLife) {
                CodestationBuildLifeFactory csBuildFactory = getCodestationBuildLifeFactory();

                // An explicit life id bypasses every project, status and stamp filter. If restore
                // yields nothing, life stays null and the shared check after both branches reports
                // 422.
                if (lifeId != null) {
                    life = this.getCodestationBuildLifeFactory().restore(lifeId);
                }
                else {
                    if (codestationProjectId == null && codestationName == null) {
                        throw new CodestationServerException(
                            423,
                            "A codestation project id or codestation project name is required");
                    }
    
                    // The id takes precedence over the name; when both are given, only the id is
                    // used.
                    CodestationProject project = null;
                    if (codestationProjectId != null) {
                        project = csProjectFactory.restore(codestationProjectId);
                    }
                    else {
                        project = csProjectFactory.restoreForName(codestationName);
                    }
    
                    if (project == null) {
                        throw new CodestationServerException(
                            423,
                            "Codestation Project not found");
                    }
    
                    // Without a status name, null is passed as the status, so the factory is not
                    // asked to filter by status.
                    Status status = null;
                    if (statusName != null) {
                        status = project.getStatusGroup().getStatus(statusName);
                    }
        
                    // Takes the most recent build life of the project, narrowed by the status and
                    // stamp pattern where they are given; the result is null when nothing matches.
                    life = csBuildFactory.restoreMostRecentForProjectAndStatusAndStampValue(
                            project, status, stampPattern);
                }
            }
            else {
                BuildLifeFactory blFactory = getBuildLifeFactory();
                BuildProfileFactory profileFactory = getBuildProfileFactory();

                // Unlike the codestation branch, a missing life here fails at once, with a message
                // that names the id.
                if (lifeId != null) {
                    life = blFactory.restore(lifeId);
                    if (life == null) {
                        throw new CodestationServerException(
                                422,
                                "Could not find a build life to match the request with id " + lifeId);
                    }
                }
                else if (profileId != null || projectName != null || workflowName != null) {
                    // A profile id alone is enough; otherwise both names are needed. For example,
                    // projectName "core" with a null workflowName and no profile id fails here
                    // with 423.
                    if (profileId == null && (projectName == null || workflowName == null)) {
                        throw new CodestationServerException(
                            423,
                            "A profile id or project name and workflow name is required");
                    }
        
                    BuildProfile profile = null;
                    if (profileId != null) {
                        profile = profileFactory.restore(profileId);
                    }
                    else {
                        // Looks the profile up by project and workflow name. The result is cast to
                        // AnthillProject so its build profile can be read, and a null result
                        // reports both names in the message.
                        AnthillProject project = (AnthillProject)
                            csProjectFactory.restoreAnthillForName(projectName, workflowName);
                        if (project == null) {
                            throw new CodestationServerException(
                                423,
                                "Profile not found for project name '" + projectName +
                                "' and workflow name '" + workflowName + "'");
                        }
                        profile = project.getBuildProfile();
                    }
        
                    if (profile == null) {
                        throw new CodestationServerException(
                            423,
                            "Profile not found");
                    }
        
                    Status status = null;
                    if (statusName != null) {
                        // Statuses belong to the status group of the profile's project, not to the
                        // profile itself.
                        status = profile.getProject().getStatusGroup().getStatus(statusName);
                    }
        
                    life = blFactory.restoreMostRecentForProfileAndStatusAndStampValue(
                            profile, status, stampPattern);
                }
            }

            if (life == null) {
                throw new CodestationServerException(
                        422,
                        "Could not find a build life to match the request with attributes {" +
                        request.toDebugString() + "}");
            }
        }
        catch (PersistenceException e) {
            // Any persistence failure in the lookups above becomes status 500 carrying the
            // exception text.
            throw new CodestationServerException(500,
                    e.toString());
        }
        
        // Reached only with a non-null life. The flag records whether the id belongs to a
        // CodestationBuildLife or to a profile BuildLife; the two kinds are restored through
        // different factories above.
        BuildLifeInfoResult result = new BuildLifeInfoResult();
        result.setBuildLifeId(life.getId());
        result.setCodestationBuild(life instanceof CodestationBuildLife);
        return result;
    }


    /**
     * Locate an Artifact Set for a specified build life and Artifact Set name
     * @param request
     * @return
     * @throws CodestationServerException for Codestation server errors
     */
    @Override
    public BuildLifeArtifactSetInfoResult getBuildLifeArtifactSetInfo(BuildLifeArtifactSetInfoRequest request)
    throws CodestationServerException {
        // The build life is located with exactly the same rules and status codes as in
        // getBuildLifeInfo. After that, the named artifact set is checked and, when sets are
        // secured, read permission on it.
        CodestationCompatableBuildLife life = null;
        CodestationCompatableArtifactSet set = null;

        String projectName = request.getProjectName();
        String workflowName = request.getWorkflowName();
        String codestationName = request.getCodestationName();
        Long profileId = request.getProfileId();
        Long codestationProjectId = request.getCodestationProjectId();
        boolean isCodestationLife = codestationProjectId != null || codestationName != null;
        Long lifeId = request.getLifeId();
        String stampPattern = request.getStampPattern();
        String statusName = request.getStatusName();

        try {
            CodestationProjectFactory csProjectFactory = getCodestationProjectFactory();
            if (isCodestationLife) {
                CodestationBuildLifeFactory csBuildFactory = getCodestationBuildLifeFactory();

                if (lifeId != null) {
                    life = this.getCodestationBuildLifeFactory().restore(lifeId);
                }
                else {
                    if (codestationProjectId == null && codestationName == null) {
                        throw new CodestationServerException(
                            423,
                            "A codestation project id or codestation project name is required");
                    }
    
                    CodestationProject project = null;
                    if (codestationProjectId != null) {
                        project = csProjectFactory.restore(codestationProjectId);
                    }
                    else {
                        project = csProjectFactory.restoreForName(codestationName);
                    }
    
                    if (project == null) {
                        throw new CodestationServerException(
                            423,
                            "Codestation Project not found");
                    }
    
                    Status status = null;
                    if (statusName != null) {
                        status = project.getStatusGroup().getStatus(statusName);
                    }
        
                    life = csBuildFactory.restoreMostRecentForProjectAndStatusAndStampValue(
                            project, status, stampPattern);
                }
            }
            else {
                BuildLifeFactory blFactory = getBuildLifeFactory();
                BuildProfileFactory profileFactory = getBuildProfileFactory();

                if (lifeId != null) {
                    life = blFactory.restore(lifeId);
                    if (life == null) {
                        throw new CodestationServerException(
                                422,
                                "Could not find a build life to match the request with id " + lifeId);
                    }
                }
                else if (profileId != null || projectName != null || workflowName != null) {
                    if (profileId == null && (projectName == null || workflowName == null)) {
                        throw new CodestationServerException(
                            423,
                            "A profile id or project name and workflow name is required");
                    }
        
                    BuildProfile profile = null;
                    if (profileId != null) {
                        profile = profileFactory.restore(profileId);
                    }
                    else {
                        AnthillProject project = (AnthillProject)
                            csProjectFactory.restoreAnthillForName(projectName, workflowName);
                        if (project == null) {
                            throw new CodestationServerException(
                                423,
                                "Profile not found for project name '" + projectName +
                                "' and workflow name '" + workflowName + "'");
                        }
                        profile = project.getBuildProfile();
                    }
        
                    if (profile == null) {
                        throw new CodestationServerException(
                            423,
                            "Profile not found");
                    }
        
                    Status status = null;
                    if (statusName != null) {
                        status = profile.getProject().getStatusGroup().getStatus(statusName);
                    }
        
                    life = blFactory.restoreMostRecentForProfileAndStatusAndStampValue(
                            profile, status, stampPattern);
                }
            }

            if (life == null) {
                throw new CodestationServerException(
                        422,
                        "Could not find a build life to match the request with attributes {" +
                        request.toDebugString() + "}");
            }

            // The set name is checked only after the build life has been found. A request with an
            // unknown life and no set name therefore reports the life error first.
            String setName = request.getSetName();
            if (setName == null) {
                String reason = "Artifact Set Name is required";
                throw new CodestationServerException(
                        428,
                        reason);
            }
    
            // The set is looked up on the project of the build life, not on the build life itself,
            // so any set defined on the project is accepted for any of its build lives.
            set = life.getCodestationProject().getArtifactSet(setName);
            // A set the project does not define is logged as a warning and reported with status
            // 204.
            if (set == null) {
                String message = "Unknown artifact set '" + setName + "' for build life " +
                        life.getId();
                log.warn(message);
                throw new CodestationServerException(
                        204,
                        message);
            }

            ServerSettings serverSettings = getServerSettings();
            // Permission is checked only when the server setting secures artifact sets and the set
            // is a persistent ArtifactSet. Other implementations of the set interface pass without
            // a check.
            if (serverSettings.isSecureArtifactSets() && set instanceof ArtifactSet) {
                ArtifactSet artifactSet = (ArtifactSet) set;

                // Authority checks the "read" permission for the current user; a missing
                // permission is logged and yields 403.
                if (!Authority.getInstance().hasPermission(artifactSet, "read")) {
                    String message = "User does not have read permission to artifact set " +
                            artifactSet.getName() + " for build life " + life.getId() +
                            " of project " + life.getCodestationProject().getName();
                    log.warn(message);
                    throw new CodestationServerException(
                            403,
                            message);
                }
            }
        }
        catch (PersistenceException e) {
            throw new CodestationServerException(500,
                    e.toString());
        }

        BuildLifeArtifactSetInfoResult result = new BuildLifeArtifactSetInfoResult();
        result.setArtifactSetId(set.getId());
        result.setBuildLifeId(life.getId());
        result.setCodestationBuild(life instanceof CodestationBuildLife);
        return result;
    }


    /**
     * Resolves a project, and optionally one of its build lives, from the request, then delegates
     * to the getProjectInfo overload for a build life or for a project.
     */
    @Override
    public ProjectInfo getProjectInfo(ProjectInfoRequest infoRequest)
    throws Exception {
        //
        // Extract Required Data
        //
        String projectName = infoRequest.getProjectName();
        Long projectId = infoRequest.getProjectId();
        String workflowName = infoRequest.getWorkflowName();
        Long workflowId = infoRequest.getWorkflowId();
        Long lifeId = infoRequest.getLifeId();
        String stampPattern = infoRequest.getStampPattern();
        
        //
        // Locate the Project
        //
        boolean existingLifeLookup = (lifeId != null || stampPattern != null);
        CodestationCompatableProject project = null;
        CodestationCompatableBuildLife buildLife = null;
        // When both workflow name and workflow id are absent, a CodestationProject is selected;
        // either workflow field selects a build profile wrapped as AnthillProject.
        if (workflowName == null && workflowId == null) {
            // Codestation project
            if (log.isDebugEnabled()) {
                log.debug("Looking up codestation project");
            }
            CodestationProjectFactory projectFactory = 
                    CodestationProjectFactory.getInstance();
            
            // The project id takes precedence over the project name.
            if (projectId != null) {
                project = projectFactory.restore(projectId);
            }
            else {
                project = projectFactory.restoreForName(projectName);
            }

            if (log.isDebugEnabled()) {
                log.debug("Codestation buildlife lookup condition:");
                log.debug("project=" + project);
                log.debug("existingLifeLookup=" + existingLifeLookup);
            }

            // Only a found project with a requested life leads to a build life lookup. A life id
            // takes precedence over a stamp pattern.
            if (project != null && existingLifeLookup) {
                // Get specified or latest build life
                CodestationBuildLifeFactory buildLifeFactory =
                        this.getCodestationBuildLifeFactory();
                
                if (lifeId != null) {
                    buildLife = buildLifeFactory.restore(lifeId);
                }
                else if (stampPattern != null) {
                    buildLife = buildLifeFactory.restoreMostRecentForProjectAndStampValue(
                            (CodestationProject) project, stampPattern);
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("No attempt to restore build life");
                    }
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("No attempt to restore build life");
                }
            }
        }
        else {
            // Anthill project profile
            if  (log.isDebugEnabled()) {
                log.debug("Looking up anthill project");
            }
            BuildProfileFactory profileFactory = 
                    BuildProfileFactory.getInstance();
            
            BuildProfile profile;
            // The id lookup uses the project and workflow ids, and the name lookup uses the two
            // names; the choice depends only on whether a project id was given.
            if (projectId != null) {
                profile = profileFactory.restoreForProjectAndWorkflowIds(
                        projectId, workflowId);
            }
            else {
                profile = profileFactory.restoreForProjectAndWorkflow(
                        projectName, workflowName);
            }
            // Wrapping the profile lets both kinds of project share the
            // CodestationCompatableProject interface from here on. A missing profile leaves
            // project null, which is reported below.
            project = (profile == null) ? null : new AnthillProject(profile);

            if (log.isDebugEnabled()) {
                log.debug("Anthill buildlife lookup condition:");
                log.debug("  project=" + project);
                log.debug("  existingLifeLookup=" + existingLifeLookup);
            }

            if (project != null && existingLifeLookup) {
                // Get specified or latest build life
                BuildLifeFactory buildLifeFactory = BuildLifeFactory.getInstance();
                
                if (lifeId != null) {
                    buildLife = buildLifeFactory.restore(lifeId);
                }
                else if (stampPattern != null) {
                    buildLife = buildLifeFactory.restoreMostRecentForProfileAndStampValue(
                            profile, stampPattern);
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("No attempt to restore build life");
                    }
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("No attempt to restore build life");
                }
            }
        }

        // A requested life that was not found fails with 422 before the project check. So when a
        // life was requested and the project itself is missing, the client sees 422 rather than
        // 421.
        if (existingLifeLookup && buildLife == null) {
            String reason = "Could not locate a build life matching: ";
            // When both an id and a stamp were given, the reason names the id, matching the lookup
            // precedence above.
            if (lifeId != null) {
                reason += "Id " + lifeId;
            }
            else if (stampPattern != null) {
                reason += "Stamp " + stampPattern;
            }
            throw new CodestationServerException(
                    422,
                    reason);
        }
        
        // The wording depends only on the workflow name. A request with only a workflow id that
        // finds no profile is reported in the codestation-project wording.
        if (project == null) {
            String reason;
            if (workflowName == null) {
                reason = "Codestation Project \"" + projectName + "\" not found"; 
            }
            else {
                reason = "Originating workflow \"" + projectName + 
                        " - " + workflowName + "\" not found";
            }
            throw new CodestationServerException(
                    421,
                    reason);
        }
        
        //
        // Get Needed Information
        //
        ProjectInfo info;
        // A found build life is preferred. Its overload replays a stored dependency plan or the
        // recorded dependency build lives, while the project overload resolves dependencies
        // against the builds that match now.
        if (buildLife != null) {
            info = getProjectInfo(buildLife);
        }
        else {
            info = getProjectInfo(project);
        }
        
        return info;
    }


    /**
     * Helper function to populate a ProjectInfo instance with artifact set
     * and dependency information for a CodestationCompatableProject.
     * 
     * @param project The CodestationCompatableProject concerned.
     * @throws Exception Thrown if a persistence or other error is encountered
     */
    public ProjectInfo getProjectInfo(CodestationCompatableProject project) throws Exception {
        // Describes the project without any build life. Artifact set configs come from its
        // profile, and dependency configs are resolved against the builds that currently satisfy
        // each configured dependency.
        ProjectInfo result = new ProjectInfo();
        PerfLogger perf = perfLogger.start("#getProjectInfo(CodestationCompatableProject)");
        
        try {
            log.debug("Getting dependencies for " + project.getClass().getSimpleName() + " " + project.getName());
            
            result.setProjectName(project.getName());
            result.setArtifactSetConfigs(getArtifactConfigs(project));
            
            perf.debug("finished through getArtifactConfigs");
            
            List<DependencyConfig> dependencyConfigList = new LinkedList<DependencyConfig>();
            DependencyConfig[] dependencyConfigs = getDependencyConfigs(project);
            for (DependencyConfig depConfig : dependencyConfigs) {
                // Only dependencies that deliver to at least one directory and are still marked to
                // resolve reach the client. Configs kept only to track alignment conflicts are
                // dropped here.
                if (depConfig.hasDirsConfigured() && depConfig.isShouldResolve()) {
                    dependencyConfigList.add(depConfig);
                }
            }
            // Copies the filtered list into an exactly sized array; for example, five configs of
            // which two pass the filter give an array of length two.
            dependencyConfigs = new DependencyConfig[dependencyConfigList.size()]; 
            dependencyConfigList.toArray(dependencyConfigs);
            result.setDependencyConfigs(dependencyConfigs);
            
            perf.debug("finished through getDependencyConfigs");
            log.debug("Determined " + dependencyConfigs.length + " dependencies for " + 
                    project.getClass().getSimpleName() + " " + project.getName());
            
            // Profile projects report profile, project and workflow ids from their build profile.
            // Codestation projects report only their own id, as the project id.
            if (project instanceof AnthillProject) {
                AnthillProject aproj = ((AnthillProject) project);
                // Logged at warn level, so it appears even when debug logging is off.
                log.warn("Found build profile: " + aproj.getBuildProfile().getProjectAndWorkflowName());
                result.setProfileId(aproj.getBuildProfile().getId());
                result.setProjectId(aproj.getBuildProfile().getProjectNamedHandle().getId());
                result.setWorkflowId(aproj.getBuildProfile().getWorkflowNamedHandle().getId());
            }
            else if (project instanceof CodestationProject) {
                result.setProjectId(project.getId());
            }
            else {
                // Any other implementation of the interface is rejected with an exception rather
                // than returned with its ids unset.
                throw new IllegalStateException("Unknown type of CodestationCompatableProject " + project.getClass().getName());
            }
            
            // Runs last, so parameter expansion sees the complete list of artifact set configs.
            resolveProjectInfo(project, result);
        }
        finally {
            perf.debug("method complete");
        }
        
        return result;
    }
    

    /**
     * Helper function to populate a ProjectInfo instance with artifact set
     * and dependency information for a CodestationCompatableBuildLife.
     * 
     * @param life The CodestationCompatableBuildLife concerned.
     * @throws Exception Thrown if a persistence or other error is encountered
     */
    public ProjectInfo getProjectInfo(CodestationCompatableBuildLife life) throws Exception {
        // Describes the project of a build life, with dependency configs taken from what that
        // build recorded rather than from the newest matching builds.
        ProjectInfo result = new ProjectInfo();
        PerfLogger perf = perfLogger.start("#getProjectInfo(CodestationCompatableBuildLife)");
        
        try {
            CodestationCompatableProject project = life.getCodestationProject();
    
            result.setLifeId(life.getId());
            result.setProjectName(project.getName());
            result.setArtifactSetConfigs(getArtifactConfigs(project));
            
            perf.debug("finished through getArtifactConfigs");
    
            // use a pre-generated plan if it exists
            if (life instanceof BuildLife) {
                BuildLife buildlife = (BuildLife) life;
                PersistentDependencyPlan pplan = buildlife.getDependencyPlan();
                if (pplan != null) {
                    result.setDependencyConfigs(translatePersistentDependencyPlanToDependencyConfigs(pplan));
                }
                else {
                    result.setDependencyConfigs(getDependencyConfigs(life, false));
                }
            }
            else {
                result.setDependencyConfigs(getDependencyConfigs(life, false));
            }

            perf.debug("finished through getDependencyConfigs");
            
            // The same id reporting as the project overload: three ids for profile projects, only
            // the project id for codestation projects.
            if (project instanceof AnthillProject) {
                AnthillProject aproj = (AnthillProject) project; 
                result.setProfileId(aproj.getBuildProfile().getId());
                result.setProjectId(aproj.getBuildProfile().getProjectNamedHandle().getId());
                result.setWorkflowId(aproj.getBuildProfile().getWorkflowNamedHandle().getId());
            }
            else if (project instanceof CodestationProject) {
                result.setProjectId(project.getId());
            }
            else {
                throw new IllegalStateException("Unknown type of CodestationCompatableProject " + project.getClass().getName());
            }
            
            // Uses the project of the build life, the same one read at the top of the method.
            resolveProjectInfo(life.getCodestationProject(), result);
        }
        finally {
            perf.debug("method complete");
        }
        
        return result;
    }
    

    /**
     * Helper function to populate a ProjectInfo instance with artifact set
     * and dependency information for a common.xml.Project.
     * 
     * @param projectXml The Codestation2 Project XML file model.
     * @throws Exception Thrown if a persistence or other error is encountered
     */
    public ProjectInfo getProjectInfo(Project projectXml) throws Exception {
        // Without a build life, the dependency plan is computed but nothing is stored and no
        // profile dependencies are synced.
        return getProjectInfo(projectXml, (CodestationCompatableBuildLife) null);
    }
    

    /**
     * Helper function to populate a ProjectInfo instance with artifact set
     * and dependency information for a common.xml.Project. When an Anthill
     * BuildLife is provided, the dependency plan is stored persistently for it.
     * 
     * @param projectXml The Codestation2 Project XML file model.
     * @param buildLife The meta build information, if any, for the project.
     * @throws Exception Thrown if a persistence or other error is encountered
     */
    public ProjectInfo getProjectInfo(Project projectXml, CodestationCompatableBuildLife buildLife)
    throws Exception {
        // Builds the info from a Project XML file rather than from stored configuration. Artifact
        // sets and dependencies come from the XML, and the stored project is used only for ids and
        // parameter expansion.
        ProjectInfo result = new ProjectInfo();
        PerfLogger perf = perfLogger.start("#getProjectInfo(...common.xml.Project)");
        
        try {
            CodestationCompatableProject project = null;
            // With a build life, its project is used and the XML's project fields play no part in
            // locating the project.
            if (buildLife != null) {
                project = buildLife.getCodestationProject();
            }
            else {
                // Parameters
                Long projectId = projectXml.getProjectId();
                String projectName = projectXml.getName();
                Long workflowId = projectXml.getWorkflowId();
                String workflowName = projectXml.getWorkflow();
                
                //
                // Locate the Project
                //
                if (workflowName == null && workflowId == null) {
                    // Codestation project
                    if (log.isDebugEnabled()) {
                        log.debug("Looking up codestation project");
                    }
                    CodestationProjectFactory projectFactory = 
                            CodestationProjectFactory.getInstance();
                    
                    if (projectId != null) {
                        project = projectFactory.restore(projectId);
                    }
                    else {
                        project = projectFactory.restoreForName(projectName);
                    }
        
                    if (log.isDebugEnabled()) {
                        log.debug("Codestation buildlife lookup condition:");
                        log.debug("project=" + project);
                    }
                }
                else {
                    // Anthill project profile
                    if  (log.isDebugEnabled()) {
                        log.debug("Looking up anthill project");
                    }
                    BuildProfileFactory profileFactory = 
                            BuildProfileFactory.getInstance();
                    
                    BuildProfile profile;
                    if (projectId != null) {
                        profile = profileFactory.restoreForProjectAndWorkflowIds(
                                projectId, workflowId);
                    }
                    else {
                        profile = profileFactory.restoreForProjectAndWorkflow(
                                projectName, workflowName);
                    }
                    project = (profile == null) ? null : new AnthillProject(profile);
        
                    if (log.isDebugEnabled()) {
                        log.debug("Anthill buildlife lookup condition:");
                        log.debug("  project=" + project);
                    }
                }
            }
    
    
            // Artifact sets come from the XML deliverables, not from the stored profile. The
            // located project only supplies the id set on each config.
            result.setArtifactSetConfigs(translateXmlToArtifactSetConfigs(projectXml, project));
            
            perf.debug("finished through getArtifactConfigs");
            
            DependencyPlan depPlan;
            // With a build life, the two-argument getDependencyPlan locks that build life and may
            // record dependencies and store the plan; it rejects anything that is not a profile
            // BuildLife. Without a build life, the plan is only computed.
            if (buildLife != null) {
                depPlan = getDependencyPlan(projectXml, buildLife);
            }
            else {
                depPlan = getDependencyPlan(projectXml);
            }
    
            perf.debug("finished through getDependencyPlan(common.xml.Project)");
    
            // A failed plan aborts the whole request with its conflict message; a warned plan
            // still returns its transfer list.
            if (depPlan.isFail()) {
                throw new Exception(depPlan.getConflictMessage());
            }
            else {
                result.setDependencyConfigs(depPlan.getDependenciesToTransfer());
            }
            
            // The project name comes from the XML. The ids are copied only when present, so absent
            // ones keep the ProjectInfo defaults.
            result.setProjectName(projectXml.getName());
            
            if (projectXml.getProfileId() != null) {
                result.setProfileId(projectXml.getProfileId());
            }
            if (projectXml.getProjectId() != null) {
                result.setProjectId(projectXml.getProjectId());
            }
            if (projectXml.getWorkflowId() != null) {
                result.setWorkflowId(projectXml.getWorkflowId());
            }
    
            // Dependencies are synced to the profile only for a profile BuildLife. instanceof is
            // false for null, so the XML-only path skips the sync.
            if (buildLife instanceof BuildLife) {
                BuildProfile profile = ((BuildLife) buildLife).getProfile();
                createTriggerDependenciesFromFile(profile, projectXml, depPlan);
                
                perf.debug("finished through createTriggerDependenciesFromFile(BuildProfile,ProjectXml,DependencyPlan)");
            }
            
            // project can be null if the XML named no existing project; resolveProjectInfo then
            // leaves the configs unchanged.
            resolveProjectInfo(project, result);
        }
        finally {
            perf.debug("method complete");
        }
        
        return result;
    }


    /**
     * Makes the profile's stored Dependency records match the plan built from the XML.
     * Dependencies in the plan's transfer list are created or updated, the remaining stored ones
     * are deleted, and the current unit of work is committed.
     */
    private void createTriggerDependenciesFromFile(BuildProfile profile,
                                                   Project projectXml,
                                                   DependencyPlan depPlan)
    throws Exception {
        UnitOfWork uow = UnitOfWork.getCurrent();
        User user = uow.getUser();

        // Runs only for profiles set to trigger-only dependencies, and only when the current
        // user's isAnthill() is true. In every other case the profile is left untouched and
        // nothing is committed.
        if (!profile.isTriggerOnlyDependencies()) {
            log.debug("Workflow is not set to trigger-only-dependencies, skipping dependency sync");
        }
        else if (!user.isAnthill()) {
            log.debug("Dependencies can only be synced by builds executed by anthill");
        }
        else {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            // Every synced dependency gets this server-wide build condition, which replaces any
            // per-dependency value it had.
            int fileDepTriggerType = settings.getFileDependencyTriggerType();
    
            // gather the current dependencies of the profile
            Dependency[] currentDeps = profile.getDependencyArray();
            
            // Indexes the stored dependencies by their project. If two stored dependencies point
            // at the same project, the later one replaces the earlier one in the map.
            Map<CodestationCompatableProject, Dependency> existingDepLookup = newHashMap();
            for (Dependency currentDep : currentDeps) {
                CodestationCompatableProject depProject = currentDep.getDependency();
                existingDepLookup.put(depProject, currentDep);
            }
            
            // gather the dependencies in the file, keyed by their project
            Map<CodestationCompatableProject, com.torrotix.codestation2.common.xml.Dependency> depXmlLookup = newHashMap();
            
            // Maps each XML dependency to its project so that status and stamp criteria can be
            // matched to plan entries below. Entries with neither project element throw from
            // getProjectForDependencyXml.
            for (com.torrotix.codestation2.common.xml.Dependency depXml : projectXml.getDependencies().getDependency()) {
                CodestationCompatableProject depProject = getProjectForDependencyXml(depXml);
                if (depProject != null) {
                    depXmlLookup.put(depProject, depXml);
                }
            }
            
            // for all of the deps in the depPlan add or update them to the configured dependencies
            // for each dependency keep it in the profile's list
            // update AH settings
            AnthillProject thisProject = new AnthillProject(profile);
    
            // Only the plan's transfer entries drive the sync. A stored dependency that the plan
            // skips or leaves out stays in existingDepLookup and is removed below.
            for (DependencyConfig depConfig : depPlan.getDependenciesToTransfer()) {
                CodestationCompatableBuildLife depBuildLife = depConfig.getBuildLife();
                CodestationCompatableProject depProject = depBuildLife.getCodestationProject();
                
                // find an existing dependency, if it exists keep it, else create it
                Dependency dependency = existingDepLookup.remove(depProject);
                
                // A new dependency is stored at once so that the status, stamp and set changes
                // below apply to a persisted record.
                if (dependency == null) {
                    dependency = Dependency.createDependency(thisProject, depProject);
                    dependency.store();
                    log.debug("Adding Dependency " + depProject.getName() + " for profile dependencies.");
                }

                // set the dependency trigger condition from the server settings
                
                dependency.setBuildCondition(fileDepTriggerType);

                // set the dependency status and stamp patterns as specified in the file
                String statusName = null;
                String stampValue = null;
                com.torrotix.codestation2.common.xml.Dependency depXml = depXmlLookup.get(depProject);
                if (depXml != null) {
                    BuildLifeCriteria crit = depXml.getCriteria();
                    if (crit != null) {
                        statusName = crit.getStatus();
                        stampValue = crit.getStamp();
                    }
                }
                
                // Status and stamps are reset on every run. An XML dependency without criteria
                // clears the status to null and the stamps to an empty array; an empty string
                // counts as absent.
                Status status = null;
                if (!StringUtils.isEmpty(statusName)) {
                    status = getStatusByName(depProject, statusName);
                }
                dependency.setStatus(status);

                if (!StringUtils.isEmpty(stampValue)) {
                    dependency.setStampValues(new String[] { stampValue });
                }
                else {
                    dependency.setStampValues(new String[0]);
                }
                
                // remove any sets that are no longer configured for delivery
                for (CodestationCompatableArtifactSet set : dependency.getArtifactSets()) {
                    if (depConfig.getEntryForArtifactSet(set.getName()) == null) {
                        dependency.removeSet2Dir(set);
                    }
                }
                
                // update the artifact set deliver locations
                for (DependencyConfig.DependencyMapEntry entry : depConfig.getEntries()) {
                    boolean transSet = depConfig.isArtifactSetTransitive(entry.getArtifactSetName());
                    dependency.addSet2Dirs(entry.getArtifactSet(), entry.getDirs(), transSet);
                }
                
                log.debug("Keeping Dependency " + dependency.getDependency().getName() + " for profile dependencies.");
            }
            
            // remove dependencies that were not updated
            for (Dependency dependencyToRemove : existingDepLookup.values()) {
                log.debug("Removing Dependency " + dependencyToRemove.getDependency().getName() + " for profile dependencies.");
                profile.removeDependency(dependencyToRemove);
                profile.setDirty();
                dependencyToRemove.delete();
            }
            
            // One commit persists the additions, updates and deletions together.
            UnitOfWork.getCurrent().commit();
        }
    }
    
    
    /**
     * Resolves the status name in the project's own status group. Any other project type yields
     * null, which the caller stores as no status.
     */
    private Status getStatusByName(CodestationCompatableProject proj, String statusName) {
        Status status;
        if (proj instanceof CodestationProject) {
            status = ((CodestationProject) proj).getStatusGroup().getStatus(statusName);
        }
        else if (proj instanceof AnthillProject) {
            status = ((AnthillProject) proj).getStatusGroup().getStatus(statusName);
        }
        else {
            status = null;
        }
        return status;
    }


    /**
     * Reads whether conflict detection is ALL (true) or REQUIRED (false). If the setting cannot be
     * read, the error is logged and true is used, so a settings failure widens conflict checking
     * rather than narrowing it.
     */
    private boolean isDependencyConflictDetectionAll() {
        //check the conflict detection setting of ALL(true) or REQUIRED(false)
        boolean includeAlignmentConflicts = true;
        try {
            includeAlignmentConflicts = getServerSettings().isDependencyConflictDetectionAll();
        }
        catch (Exception e) {
            // if this value can not be obtained for some reason, just assume ALL(true)
            log.error("Error retrieving dependency conflict server setting: " + e.getMessage());
        }
        return includeAlignmentConflicts;
    }


    /**
     * Generate the dependency plan for a BuildLife.
     * @param buildLife
     * @throws CommandException in case of failure to gather the dependencies
     */
    public DependencyPlan getDependencyPlan(CodestationCompatableBuildLife buildLife)
    throws CommandException {
        // The conflict mode comes from server settings; generateDependencyPlan takes the strategy
        // from the build life's profile.
        return generateDependencyPlan(buildLife, isDependencyConflictDetectionAll());
    }


    /**
     * Generate the dependency plan based on a Project XML.
     * @param projectXml
     * @throws Exception in case of invalid dependencies or failure to gather them
     */
    public DependencyPlan getDependencyPlan(Project projectXml)
    throws Exception {
        log.isTraceEnabled();
        
        // Builds the plan from the XML alone, choosing for each dependency the build that matches
        // its criteria now. The plan is never stored, and no lock is taken.
        boolean includeConflicts = isDependencyConflictDetectionAll();
        
        if (projectXml == null) {
            throw new IllegalArgumentException("Project XML not found");
        }
    
        //
        // Parse parameters to determine project and life 
        //
        BuildProfile.ConflictStratEnum conflictStrategy =
                BuildProfile.ConflictStratEnum.FAIL;
        
        // FAIL is the default. Only FAVOR_NEW or FAVOR_OLD in the XML change it; an absent or
        // other value keeps FAIL.
        DependencyConflictStrategy conflictStrategyXml =
                projectXml.getDependencies().getConflictStrategy();
        if (conflictStrategyXml != null  &&
            DependencyConflictStrategy.FAVOR_NEW.equals(conflictStrategyXml)
        ) {
            conflictStrategy = BuildProfile.ConflictStratEnum.FAVOR_NEW;
        }
        else if (conflictStrategyXml != null &&
                 DependencyConflictStrategy.FAVOR_OLD.equals(conflictStrategyXml)
        ) {
            conflictStrategy = BuildProfile.ConflictStratEnum.FAVOR_OLD;
        }
    
        // Each entry is {dependency BuildLife, ArtifactSet, DependencyDelivery}. Entries are
        // queued so that transitive sets are expanded only after every direct dependency has its
        // config.
        List<Object[]> transitiveDeps =
                new ArrayList<Object[]>();
            
        // Holds one config per build life. A second XML entry that resolves to the same build life
        // reuses that config and adds its deliveries to it.
        Map<CodestationCompatableBuildLife, DependencyConfig> life2Config =
                new HashMap<CodestationCompatableBuildLife, DependencyConfig>();
    
        for (com.torrotix.codestation2.common.xml.Dependency depXml :
                projectXml.getDependencies().getDependency()
        ) {
            CodestationCompatableBuildLife depBuildLife;
            DependencyConfig depConfig;
            if (depXml.getAhProject() != null) {
                // The profile lookup throws when the <ah-project> element cannot be resolved. The
                // build life is then chosen by the criteria: a fixed id, or the newest matching
                // build.
                BuildProfile profile = getProfileForAnthillProjectInfo(depXml.getAhProject());
                depBuildLife = getAnthillBuildLifeForProfileAndCriteria(profile, depXml.getCriteria());
                
                if (depBuildLife == null) {
                    String projectName = (profile == null) ? "unknown <ah-project>" :
                            profile.getProjectAndWorkflowName();
                    throw new Exception("Build Life not found for dependency on " + projectName);
                }

                // Direct dependencies get depth 1 and always resolve. Transitive ones added later
                // get depth 2 unless already present.
                depConfig = getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
            }
            else if (depXml.getCsProject() != null) {
                CodestationProject csProject = getCodestationProjectForCodestationProjectInfo(depXml.getCsProject());
                depBuildLife = getCodestationBuildLifeForProjectAndCriteria(csProject, depXml.getCriteria());
                
                if (depBuildLife == null) {
                    String name = (csProject != null) ? csProject.getName() : "unknown <cs-project>";
                    throw new Exception("Build Life not found for dependency on " + name);
                }
                
                depConfig = getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
            }
            else {
                // An entry with neither project element is rejected; an entry with both uses the
                // <ah-project> one.
                throw new Exception("A <dependency> does not contains either a <ah-project> or a <cs-project>");
            }
    
            for (DependencyDelivery deliveryXml : depXml.getDelivery()) {
                String artifactSetName = deliveryXml.getArtifactSet();
                // The set is looked up by name on the dependency's project and cast to a
                // persistent ArtifactSet. An unknown name aborts the whole plan.
                ArtifactSet artifactSet = (ArtifactSet) depBuildLife.getCodestationProject().getArtifactSet(artifactSetName); 
                if (artifactSet == null) {
                    throw new Exception("Artifact set " + artifactSetName + " not found");
                }
                
                // save whether we will pull it transitively
                boolean isTransitive = (deliveryXml.isTransitive() != null) && deliveryXml.isTransitive();
                depConfig.setArtifactSetTransitive(artifactSetName, isTransitive);
                
                // configure the deliver locations of this dependency for its config
                DependencyConfig.DependencyMapEntry depMapEntry =
                        getOrCreateDependencyMapEntry(depConfig, depBuildLife, artifactSet);
                // Directories, includes and excludes accumulate on the entry. Two deliveries of
                // the same set from one build life therefore merge into one entry.
                for (String directory : deliveryXml.getDirectory()) {
                    depMapEntry.addDir(directory);
                }
                for (String inc : deliveryXml.getInclude()) {
                    depMapEntry.addInclude(inc);
                }
                for (String exc : deliveryXml.getExclude()) {
                    depMapEntry.addExclude(exc);
                }
    
                // Only profile dependencies are queued for transitive expansion; the expansion
                // method casts the first element to BuildLife.
                if (isTransitive && (depXml.getAhProject() != null)) {
                    transitiveDeps.add(new Object[] { depBuildLife, artifactSet, deliveryXml });
                }
            }
        }
    
        // generate any DependencyConfig information for any transitive dependencies
        // note that we will temporarily have DependencyConfig's with no deliver locations
        // for any 'disabled' transitive dependencies if not using mode 'all' above
        createDependencyMapEntriesFromTransitiveDependencies(transitiveDeps, life2Config, includeConflicts);
        
        // generate the plan
        DependencyConfig[] depConfigs = life2Config.values().toArray(new DependencyConfig[0]);
        // Conflicts are resolved before planning, so the plan sees one config per project with the
        // overridden life ids recorded on it.
        depConfigs = resolveDependencyConflicts(conflictStrategy, depConfigs);
        DependencyPlan depPlan = generateDependencyPlan(depConfigs, conflictStrategy, includeConflicts);
        return depPlan;
    }
    

    /**
     * For each queued transitive delivery, adds configs for the build lives that the dependency
     * itself pulls in for the same set name. Those lives deliver to the same directories with the
     * same include and exclude patterns as the direct set.
     */
    private void createDependencyMapEntriesFromTransitiveDependencies(List<Object[]> transitiveDeps,
            Map<CodestationCompatableBuildLife, DependencyConfig> life2Config, boolean includeConflicts)
            throws Exception {
        boolean traceEnabled = log.isTraceEnabled();
        // Cache per dependency build life, so several transitive sets of one dependency walk its
        // dependencies only once.
        Map<BuildLife, DependencyConfig[]> buildLifeDepCache = new HashMap<BuildLife, DependencyConfig[]>();
        
        for (Object[] transitiveDep : transitiveDeps) {
            BuildLife depBuildLife = (BuildLife) transitiveDep[0];
            String setName = ((ArtifactSet) transitiveDep[1]).getName();
            
            if (traceEnabled) {
                log.trace("Processing transitive dependency of build life " + depBuildLife.getId() +
                        ", set " + setName);
            }
            
            // transitiveDep[2] == DependencyDelivery from XML
            DependencyDelivery deliveryXml = (DependencyDelivery) transitiveDep[2];
            
            // Looks up the dependency's own stored plan. It may be computed and stored here, which
            // commits the current unit of work.
            PersistentDependencyPlan transitiveDepPlan = getOrCreateBuildLifePersistentDependencyPlan(depBuildLife);

            // A stored plan with transitive data is used as is. Only its resolves that are
            // transitive and for the same set name are copied, and a resolve marked to skip
            // becomes a config with shouldResolve false.
            if (transitiveDepPlan.isTransitiveEnabled()) {
                if (traceEnabled) {
                    log.trace("Dependency has a transitive dependency plan stored, using it...");
                }
                
                for (PersistentDependencyPlanArtifactResolve depResolve : transitiveDepPlan.getResolvesToTransfer()) {
                    if (traceEnabled) {
                        log.trace("Examining resolve " + depResolve);
                    }
                    
                    if (depResolve.isTransitive() && setName.equals(depResolve.getSet().getName())) {
                        if (traceEnabled) {
                            log.trace("Adding resolve as transitive dependency config...");
                        }
                        
                        CodestationCompatableBuildLife transitiveBuildLife = depResolve.getLife();
                        // The set is looked up by name on the transitive build life's project.
                        ArtifactSet artifactSet = (ArtifactSet)transitiveBuildLife.getCodestationProject().getArtifactSet(setName);
                        // Depth 2 and the resolve flag apply only when the config is new. An
                        // existing config keeps its depth; for example, a direct dependency at
                        // depth 1 that also appears transitively stays at 1 and is not marked
                        // transitive.
                        DependencyConfig transitiveDepConfig = getOrCreateDependencyConfig(life2Config, transitiveBuildLife, 2, !depResolve.isDoSkip());

                        if (transitiveDepConfig.getDepth() > 1) {
                            transitiveDepConfig.setTransitive(true);
                        }

                        transitiveDepConfig.setArtifactSetTransitive(setName, true);
                        
                        DependencyConfig.DependencyMapEntry depMapEntry =
                                getOrCreateDependencyMapEntry(transitiveDepConfig, transitiveBuildLife, artifactSet);

                        for (String directory : deliveryXml.getDirectory()) {
                            depMapEntry.addDir(directory);
                        }
                        
                        for (String inc : deliveryXml.getInclude()) {
                            depMapEntry.addInclude(inc);
                        }
                        
                        for (String exc : deliveryXml.getExclude()) {
                            depMapEntry.addExclude(exc);
                        }
                    }
                }
            }
            else {
                if (traceEnabled) {
                    log.trace("Dependency does not have a transitive dependency plan stored, using configuration...");
                }
                
                // a stored transitive dependency plan is used as is above, ignoring the
                // per artifact set resolve definitions of the dependency project
                
                DependencyConfig[] depDepConfigs = buildLifeDepCache.get(depBuildLife);
                // Without a stored transitive plan, the dependency's recorded dependency build
                // lives are walked with the given conflict mode, and the result is cached per
                // build life.
                if (depDepConfigs == null) {
                    depDepConfigs = getDependencyConfigs(
                            depBuildLife.getCodestationProject(), depBuildLife,
                            depBuildLife.getDependencyBuildLifeArray(), includeConflicts);
                    buildLifeDepCache.put(depBuildLife, depDepConfigs);
                }
                
                if (traceEnabled) {
                    log.trace("Dependency has " + depDepConfigs.length + " dependency configs");
                }
                
                for (DependencyConfig depDepConfig : depDepConfigs) {
                    // Only configs whose set is marked transitive in the dependency's own setup
                    // are copied.
                    if (depDepConfig.isArtifactSetTransitive(setName)) {
                        CodestationCompatableBuildLife transitiveBuildLife = depDepConfig.getBuildLife();
                        ArtifactSet artifactSet = (ArtifactSet)transitiveBuildLife.getCodestationProject().getArtifactSet(setName);
                        // The resolve flag carries over from the dependency's config, so entries
                        // the dependency kept only for alignment stay unresolved here as well.
                        DependencyConfig transitiveDepConfig = getOrCreateDependencyConfig(life2Config, transitiveBuildLife, 2, depDepConfig.isShouldResolve());
                        transitiveDepConfig.setArtifactSetTransitive(setName, true);
                        
                        DependencyConfig.DependencyMapEntry depMapEntry =
                                getOrCreateDependencyMapEntry(transitiveDepConfig, transitiveBuildLife, artifactSet);

                        for (String directory : deliveryXml.getDirectory()) {
                            depMapEntry.addDir(directory);
                        }
                        
                        for (String inc : deliveryXml.getInclude()) {
                            depMapEntry.addInclude(inc);
                        }
                        
                        for (String exc : deliveryXml.getExclude()) {
                            depMapEntry.addExclude(exc);
                        }
                    }
                }
            }
        }
    }


    /**
     * Generate the dependency plan based on a Project XML for an Anthill build life,
     * storing it as the build life's persistent dependency plan if it has none.
     * @param projectXml
     * @param ccbl
     * @throws Exception in case of invalid dependencies, locking or persistence failures
     */
    @Override
    public DependencyPlan getDependencyPlan(Project projectXml,
                                            CodestationCompatableBuildLife ccbl)
    throws Exception {
        // Only a profile BuildLife can take an XML plan. Any other build life is rejected before
        // anything is locked or read.
        if (!(ccbl instanceof BuildLife)) {
            throw new IllegalArgumentException("Build life must be a Anthill project build life to use Project XML.");
        }
        BuildLife buildLife = (BuildLife) ccbl;

        // Conflict mode, the null check and strategy parsing follow the single-argument
        // getDependencyPlan.
        boolean includeConflicts = isDependencyConflictDetectionAll();
        
        if (projectXml == null) {
            throw new IllegalArgumentException("Project XML not found");
        }
    
        //
        // Parse parameters to determine project and life 
        //
        BuildProfile.ConflictStratEnum conflictStrategy =
                BuildProfile.ConflictStratEnum.FAIL;
        
        DependencyConflictStrategy conflictStrategyXml =
                projectXml.getDependencies().getConflictStrategy();
        if (conflictStrategyXml != null  &&
            DependencyConflictStrategy.FAVOR_NEW.equals(conflictStrategyXml)
        ) {
            conflictStrategy = BuildProfile.ConflictStratEnum.FAVOR_NEW;
        }
        else if (conflictStrategyXml != null &&
                 DependencyConflictStrategy.FAVOR_OLD.equals(conflictStrategyXml)
        ) {
            conflictStrategy = BuildProfile.ConflictStratEnum.FAVOR_OLD;
        }
        
        List<Object[]> transitiveDeps =
                new ArrayList<Object[]>();
            
        Map<CodestationCompatableBuildLife, DependencyConfig> life2Config =
                new HashMap<CodestationCompatableBuildLife, DependencyConfig>();

        // if operation is some sort of authoritative - get an exclusive write lock
        PersistentDependencyPlan depPlan = buildLife.getDependencyPlan();
        // A build life with no stored plan, or with a stored plan that has nothing to transfer, is
        // handled as authoritative: it takes an exclusive lock and may record dependency build
        // lives. With a non-empty stored plan the lock is shared.
        boolean obtainWriteLock  = 
                (depPlan == null) || (depPlan.getResolvesToTransfer().size() == 0);
        // An authoritative run requires the unit of work's user to equal the system user; any
        // other user gets an exception before a lock is taken.
        if (obtainWriteLock && (!UserFactory.getSystemUser().equals(UnitOfWork.getCurrent().getUser()))) {
            // we should only do a write against an abstract build life from within anthill
            throw new Exception("Authoritative dependency resolve can only be performed from within Anthill");
        }

        // coordinate use of a dependency via acquisition of the shared/exclusive lock for the build life
        CodestationRepositoryFileHelper fileHelper = getCodestationRepositoryFileHelper();
        // A new acquirer with a random UUID identifies this call's lock, and the finally block
        // releases the lock under the same acquirer.
        CodestationClientAcquirer acquirer = generateNewAcquirer();
        // A failed acquisition throws before the try block, so no release runs for it.
        if (!fileHelper.tryAcquireLock(acquirer, ccbl, obtainWriteLock)) {
            throw new Exception("Could not acquire a lock on the build life");
        }

        if (obtainWriteLock) {
            // Under the exclusive lock, the build life is reloaded so the checks below see state
            // committed by earlier holders.
            buildLife = UnitOfWork.getCurrent().reload(buildLife);
        }

        // The recorded dependency build lives decide the mode. If any exist, each XML dependency
        // must match one of them by project; if none exist, each XML dependency is looked up by
        // its criteria and recorded on the build life.
        boolean depsSaved = buildLife.getDependencyBuildLifeArray().length > 0;
        
        DependencyPlan plan;
        
        try {
            //
            // mark Builds as Dependencies if they have not already been 
            //
    
            // cache the depXml to life mappings for later
            Map<com.torrotix.codestation2.common.xml.Dependency, CodestationCompatableBuildLife> depXmlCache =
                    new HashMap<com.torrotix.codestation2.common.xml.Dependency, CodestationCompatableBuildLife>();
            
            if (depsSaved) {
                // build a hash of existing build life depenencies keyed by project
                Map<CodestationCompatableProject, CodestationCompatableBuildLife> project2depBuildLifeCache =
                        new HashMap<CodestationCompatableProject, CodestationCompatableBuildLife>();
                // Indexes the recorded dependency lives by project. The lookups below build a new
                // AnthillProject for each profile, so matching depends on project equality rather
                // than identity.
                for (CodestationCompatableBuildLife depBuildLife : buildLife.getDependencyBuildLifeArray()) {
                    project2depBuildLifeCache.put(depBuildLife.getCodestationProject(), depBuildLife);
                }
                
                // lookup each dependency of the XML file in the hash, the build lives must either exist or the file is invalid
                for (com.torrotix.codestation2.common.xml.Dependency depXml : projectXml.getDependencies().getDependency()) {
                    // On this path the XML criteria are ignored and the recorded build life of the
                    // named project is used. A project with no recorded build life makes the file
                    // invalid.
                    if (depXml.getAhProject() != null) {
                        BuildProfile profile = getProfileForAnthillProjectInfo(depXml.getAhProject());
                        AnthillProject project = new AnthillProject(profile);
                        CodestationCompatableBuildLife depBuildLife = project2depBuildLifeCache.get(project);
                        
                        if (depBuildLife == null) {
                            String projectName = (profile == null) ? "unknown <ah-project>" :
                                profile.getProjectAndWorkflowName();
                            throw new Exception("Build Life not found for dependency on " + projectName);
                        }

                        depXmlCache.put(depXml, depBuildLife);
                        getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
                    }
                    else if (depXml.getCsProject() != null) {
                        CodestationProject csProject = getCodestationProjectForCodestationProjectInfo(depXml.getCsProject());
                        CodestationCompatableBuildLife depBuildLife = project2depBuildLifeCache.get(csProject);
                        
                        if (depBuildLife == null) {
                            String name = (csProject != null) ? csProject.getName() : "unknown <cs-project>";
                            throw new Exception("Build Life not found for dependency on " + name);
                        }

                        depXmlCache.put(depXml, depBuildLife);
                        getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
                    }
                    else {
                        throw new Exception("A <dependency> does not contains either a <ah-project> or a <cs-project>");
                    }
                }
            }
            else {
                // inspect each dependency, locate the build life and record the association
                for (com.torrotix.codestation2.common.xml.Dependency depXml : projectXml.getDependencies().getDependency()) {
                    // First authoritative resolve: each dependency is chosen by its criteria, as
                    // in the XML-only getDependencyPlan.
                    CodestationCompatableBuildLife depBuildLife;
                    if (depXml.getAhProject() != null) {
                        BuildProfile profile = getProfileForAnthillProjectInfo(depXml.getAhProject());
                        depBuildLife = getAnthillBuildLifeForProfileAndCriteria(profile, depXml.getCriteria());

                        if (depBuildLife == null) {
                            String projectName = (profile == null) ? "unknown <ah-project>" :
                                profile.getProjectAndWorkflowName();
                            throw new Exception("Build Life not found for dependency on " + projectName);
                        }

                        depXmlCache.put(depXml, depBuildLife);
                        getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
                    }
                    else if (depXml.getCsProject() != null) {
                        CodestationProject csProject = getCodestationProjectForCodestationProjectInfo(depXml.getCsProject());
                        depBuildLife = getCodestationBuildLifeForProjectAndCriteria(csProject, depXml.getCriteria());

                        if (depBuildLife == null) {
                            String name = (csProject != null) ? csProject.getName() : "unknown <cs-project>";
                            throw new Exception("Build Life not found for dependency on " + name);
                        }

                        depXmlCache.put(depXml, depBuildLife);
                        getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
                    }
                    else {
                        throw new Exception("A <dependency> does not contains either a <ah-project> or a <cs-project>");
                    }

                    // Records the chosen build life on the build life being planned, so later
                    // calls take the recorded path above.
                    buildLife.addDependencyBuildLife(depBuildLife);
                }
            }
            
            //
            // generate dependency plan
            //
    
            for (com.torrotix.codestation2.common.xml.Dependency depXml :
                    projectXml.getDependencies().getDependency()
            ) {
                // Every XML dependency was mapped above, so both lookups find entries. Two XML
                // entries that resolve to one build life share its config.
                CodestationCompatableBuildLife depBuildLife = depXmlCache.get(depXml);
                DependencyConfig depConfig = life2Config.get(depBuildLife);
            
                for (DependencyDelivery deliveryXml : depXml.getDelivery()) {
                    String artifactSetName = deliveryXml.getArtifactSet();
                    ArtifactSet artifactSet = (ArtifactSet) depBuildLife.getCodestationProject().getArtifactSet(artifactSetName); 
                    if (artifactSet == null) {
                        throw new Exception("Artifact set " + artifactSetName + " not found");
                    }
                    
                    // save whether we will pull it transitively
                    boolean isTransitive = (deliveryXml.isTransitive() != null) && deliveryXml.isTransitive();
                    depConfig.setArtifactSetTransitive(artifactSetName, isTransitive);
                    
                    // configure the deliver locations of this dependency for its config
                    DependencyConfig.DependencyMapEntry depMapEntry =
                            getOrCreateDependencyMapEntry(depConfig, depBuildLife, artifactSet);
                    for (String directory : deliveryXml.getDirectory()) {
                        depMapEntry.addDir(directory);
                    }
                    for (String inc : deliveryXml.getInclude()) {
                        depMapEntry.addInclude(inc);
                    }
                    for (String exc : deliveryXml.getExclude()) {
                        depMapEntry.addExclude(exc);
                    }
        
                    // As in the XML-only variant, only <ah-project> deliveries marked transitive
                    // are queued for expansion.
                    if (isTransitive && (depXml.getAhProject() != null)) {
                        transitiveDeps.add(new Object[] { depBuildLife, artifactSet, deliveryXml });
                    }
                }
            }
        
            // generate any DependencyConfig information for any transitive dependencies
            // note that we will temporarily have DependencyConfig's with no deliver locations
            // for any 'disabled' transitive dependencies if not using mode 'all' above
            createDependencyMapEntriesFromTransitiveDependencies(transitiveDeps, life2Config, includeConflicts);
            
            // generate the plan
            DependencyConfig[] depConfigs = life2Config.values().toArray(new DependencyConfig[0]);
            depConfigs = resolveDependencyConflicts(conflictStrategy, depConfigs);
            // This plan is what the caller receives, whether or not it is stored below.
            plan = generateDependencyPlan(depConfigs, conflictStrategy, includeConflicts);

            //
            // save plan as persistent dependency plan if we don't already have one
            //
            
            depPlan = buildLife.getDependencyPlan();
            if (depPlan == null) {
                log.debug("No persistent dependency plan found for build life " + buildLife.getId());
                
                depPlan = new PersistentDependencyPlan(plan, true);
                log.debug("Created persistent dependency plan for build life " + buildLife.getId());
                
                depPlan.store();

                buildLife.setDependencyPlan(depPlan);
            }
            
            // Commits the recorded dependency build lives and any new plan while the lock is still
            // held.
            UnitOfWork.getCurrent().commit();
            
            log.debug("Returning persistent dependency plan " + depPlan.getId());
        }
        finally {
            // release our lock (read or write)
            fileHelper.releaseLock(acquirer, ccbl);
        }
        
        return plan;
    }


    /**
     * Obtain or create an empty DependencyMapEntry for a BuildLife and ArtifactSet from a given depConfig object.
     */
    private DependencyConfig.DependencyMapEntry getOrCreateDependencyMapEntry(
            DependencyConfig depConfig, CodestationCompatableBuildLife buildLife, CodestationCompatableArtifactSet artifactSet)
            throws Exception {
        // Entries are keyed by set name within the config. A new entry records the last-modified
        // value of the set's files for that build life; an existing entry is returned unchanged.
        CodestationRepositoryFileHelper crFileHelper = getCodestationRepositoryFileHelper();
        
        String setName = artifactSet.getName();
        DependencyConfig.DependencyMapEntry depMapEntry = depConfig.getEntryForArtifactSet(setName);
        if (depMapEntry == null) {
            depMapEntry = new DependencyConfig.DependencyMapEntry(artifactSet);
            depMapEntry.setLastModified(
                crFileHelper.getBuildLifeArtifactSetLastModified(buildLife, artifactSet));
            depConfig.addEntry(depMapEntry);
        }
        return depMapEntry;
    }


    /**
     * Obtain or create an empty DependencyConfig for a BuildLife from a given Cache. 
     * @param cache Cache of Build Life to DependencyConfig.
     * @param buildLife The BuildLife to test.
     * @param depth The level of dependency relationship to stored in the configuration.
     * @param shouldResolve
     */
    private DependencyConfig getOrCreateDependencyConfig(
            Map<CodestationCompatableBuildLife, DependencyConfig> cache,
            CodestationCompatableBuildLife buildLife, int depth, boolean shouldResolve) {
        // Only the first call for a build life sets depth and resolve flag; later calls return the
        // cached config unchanged, so first-seen values win. For example, a life added at depth 1
        // keeps depth 1 when it is met again at depth 2.
        DependencyConfig depConfig = cache.get(buildLife);
        
        if (depConfig == null) {
            depConfig = createEmptyDepConfigForLife(buildLife);
            
            // Profile builds are named by project and workflow, and codestation builds by project
            // name; these values replace the ones createEmptyDepConfigForLife set.
            if (buildLife instanceof BuildLife) {
                BuildProfile profile = ((BuildLife) buildLife).getProfile(); 
                depConfig.setProjectName(profile.getProjectAndWorkflowName());
                depConfig.setProfileId(profile.getId());
            }
            else if (buildLife instanceof CodestationBuildLife) {
                depConfig.setProjectName(buildLife.getCodestationProject().getName());
                depConfig.setCodestationProjectId(buildLife.getCodestationProject().getId());
            }
            
            // Depth, resolve flag, life id and creation time are set only here, on first creation.
            depConfig.setDepth(depth);
            depConfig.setShouldResolve(shouldResolve);
            depConfig.setLifeId(buildLife.getId());
            depConfig.setCreationTime(buildLife.getStartDate().getTime());
            cache.put(buildLife, depConfig);
        }
        
        return depConfig;
    }


    /**
     * Generate and persistently store a PersistentDependencyPlan for BuildLife.
     * @param buildLife
     * @return Existing or Persisted PersistentDependencyPlan for BuildLife
     * @throws CommandException in case of failure to generate or store the plan
     */
    private PersistentDependencyPlan getOrCreateBuildLifePersistentDependencyPlan(BuildLife buildLife)
    throws CommandException {
        // A plan already on the build life is returned at once, without locking or committing.
        PersistentDependencyPlan pplan = buildLife.getDependencyPlan();
        
        if (pplan == null) {
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                // Reloads the build life under a lock and re-reads the plan, so a plan stored by
                // another caller in the meantime is reused instead of being built again.
                buildLife = uow.lockAndReload(buildLife);
                pplan = buildLife.getDependencyPlan();
                
                // While there exists a potential race condition, recalculating the 
                // persistent dependency plan multiple times has no adverse or damaging
                // effects. The assumption in this implementation is that an extra
                // or repeated generation is less costly than lock contention.
                
                if (pplan == null) {
                    // Computes the plan from the build life's recorded dependency build lives and
                    // stores it with the same true flag used by getDependencyPlan(Project, ...).
                    DependencyPlan plan = getDependencyPlan(buildLife);
                    pplan = new PersistentDependencyPlan(plan, true);
                    buildLife.setDependencyPlan(pplan);
                    pplan.store();
                }
                
                // The commit runs whether or not a plan was created here.
                uow.commit();
            }
            catch (PersistenceException e) {
                // Persistence failures are wrapped so that callers handle only CommandException.
                throw new CommandException(e);
            }
        }
        
        return pplan;
    }
    

    /**
     * Returns the necessary dependency information for a BuildLife.
     * @param buildLife The BuildLife datastore object being evaluated.
     * @return The necessary dependency information for a BuildLife.
     * @throws CommandException In case of failure to gather the dependency information
     */
    private DependencyConfig[] getDependencyConfigs(
            CodestationCompatableBuildLife buildLife, boolean includeConflicts) 
    throws CommandException {
        // A null build life is rejected before any lookup.
        if (buildLife == null) {
            throw new IllegalArgumentException("BuildLife not found");
        }
       
        // Starts from the dependency build lives recorded on the build life, not from the newest
        // matching builds.
        CodestationCompatableBuildLife[] dependLives = buildLife.getDependencyBuildLifeArray();

        DependencyConfig[] result = null;
        
        try {
            result = getDependencyConfigs(
                    buildLife.getCodestationProject(),
                    buildLife,
                    dependLives, includeConflicts);
        }
        catch (IOException ioe) {
            // An IOException from the dependency walk is rethrown as CommandException.
            throw new CommandException(ioe);
        }
        // Only profile build lives have a strategy to apply. For codestation build lives the raw
        // configs are returned, which can hold several configs for one project.
        if (buildLife instanceof BuildLife) {
            BuildLife myLife = (BuildLife) buildLife;
            
            BuildProfile.ConflictStratEnum conflictStrat = myLife.getProfile().getDependencyConflictStrategy();
            result = resolveDependencyConflicts(conflictStrat, result);
        }
        
        return result;
    }


    /**
     * Returns all of the dependency information stored in a 
     * PersistentDependencyPlan. If the PersistentDependencyPlan
     * indicates a failure state then this method will raise a CommandException
     * with a message describing the failure conflict. If the PersistentDependencyPlan
     * is in warn state this method will still return normally.
     * 
     * @param pplan The PersistentDependencyPlan being evaluated.
     * @return The dependency information stored in the plan.
     * @throws CommandException In case of a failure conflict in the plan
     */
    private DependencyConfig[] translatePersistentDependencyPlanToDependencyConfigs(
            PersistentDependencyPlan pplan)
    throws Exception {
        // A null plan is rejected before any reading.
        if (pplan == null) {
            throw new IllegalArgumentException("Dependency Plan not found");
        }
        
        // A failed plan throws with its conflict message; a warned plan is translated normally.
        if (pplan.isFail()) {
            String conflictMessage = pplan.getConflictMessage();
            throw new CommandException("Conflicts of dependencies caused failure:\n" + conflictMessage);
        }
        
        CodestationRepositoryFileHelper crfh = getCodestationRepositoryFileHelper();
        
        Map<CodestationCompatableBuildLife, DependencyConfig> map =
                new HashMap<CodestationCompatableBuildLife, DependencyConfig>();

        for (PersistentDependencyPlanArtifactResolve resolve : pplan.getResolvesToTransfer()) {
            CodestationCompatableBuildLife depLife = resolve.getLife();  
            ArtifactSet artifactSet = resolve.getSet();
            String directory = resolve.getDirectory();
            // A null or empty directory means the working directory ".".
            if ((directory == null) || (directory.length() == 0)) {
                directory = ".";
            }
            boolean skip = resolve.isDoSkip();
            
            // Resolves are grouped by build life, and each resolve adds one directory to the entry
            // for its set.
            DependencyConfig config = map.get(depLife);
            
            if (config == null) {
                config = createEmptyDepConfigForLife(depLife);
                map.put(depLife, config);
            }
            
            // Each resolve overwrites the flag, so the last resolve of a build life decides
            // whether that life is resolved.
            config.setShouldResolve(!skip);
            
            DependencyConfig.DependencyMapEntry e = config.getEntryForArtifactSet(artifactSet.getName());
            if (e == null) {
                e = new DependencyConfig.DependencyMapEntry(artifactSet);
                e.setLastModified(crfh.getBuildLifeArtifactSetLastModified(depLife, artifactSet));
                config.addEntry(e);
            }
            
            e.addDir(directory);
        }

        DependencyConfig[] result = map.values().toArray(new DependencyConfig[0]);
        return result;
    }


    /**
     * Returns a specified Project XML in the ArtifactSetConfig data model.
     * @param projectXml A Project XML file in the common.xml data model.
     * @return The same data as a Project XML file but now in an ArtifactSetConfig array.
     */
    private ArtifactSetConfig[] translateXmlToArtifactSetConfigs(Project projectXml,
                                                                 CodestationCompatableProject project) {
        // Returns an empty array when the XML has no deliverables section.
        List<ArtifactSetConfig> configList = new ArrayList<ArtifactSetConfig>();
        Deliverables deliverablesXml = projectXml.getDeliverables();
        
        if (deliverablesXml != null) {
            for (ArtifactDelivery delivery : deliverablesXml.getDelivery()) {
                ArtifactSetConfig config = new ArtifactSetConfig();
                config.setBaseDirectory(delivery.getDirectory());
                config.setSetName(delivery.getArtifactSet());
                // The delivery offset becomes the target directory, and the delivery directory
                // becomes the base directory.
                config.setTargetDirectory(delivery.getOffset());
                
                config.setIncludes(delivery.getInclude().toArray(new String[0]));
                config.setExcludes(delivery.getExclude().toArray(new String[0]));
                // When a project was found, its id takes precedence over the profile id from the
                // XML.
                if (project != null) {
                    config.setBuildProfileId(project.getId());
                }
                else {
                    config.setBuildProfileId(projectXml.getProfileId());
                }
                configList.add(config);
            }
        }
        
        return configList.toArray(new ArtifactSetConfig[configList.size()]);
    }


    /**
     * Returns the necessary dependency information for a CodestationCompatableProject.
     * Used for builders, which therefore may not have an existing BuildLife. 
     * @param project A CodestationCompatableProject datastore object
     * @return The necessary dependency configurations
     * @throws Exception In case of ID request failures
     */
    private DependencyConfig[] getDependencyConfigs(CodestationCompatableProject project)
    throws Exception {
        DependencyConfig[] result = null;

        boolean debugEnabled = log.isDebugEnabled();
        
        // Only projects implementing WithAnthillDependencies carry dependencies; any other project
        // gives an empty array.
        if (project instanceof WithAnthillDependencies) {
            WithAnthillDependencies projectWithDependencies = (WithAnthillDependencies) project;

            BuildProfile.ConflictStratEnum conflictStrat = projectWithDependencies.getDependencyConflictStrategy();
            
            ArrayList<CodestationCompatableBuildLife> dependLivesList = new ArrayList<CodestationCompatableBuildLife>();
            Dependency[] dependArray = projectWithDependencies.getDependencyArray();
            
            LookupContext lookupContext = null;
            // For profile projects, a LookupContext for the profile's project and workflow is
            // bound when none is bound yet. An already bound context is left in place and is not
            // unbound afterwards.
            if (project instanceof AnthillProject) {
                AnthillProject anthillProject = ((AnthillProject) project);
                LookupContext previousLookupContext = LookupContext.getCurrent();
                if (previousLookupContext == null) {
                    lookupContext = new LookupContext(
                            anthillProject.getBuildProfile().getProject(),
                            anthillProject.getBuildProfile().getWorkflow());
                    LookupContext.bind(lookupContext);
                }
            }
            
            try {
                for (Dependency depend : dependArray) {
                    if (debugEnabled) {
                        log.debug("Resolving dependency on " + depend.getDependency().getClass().getSimpleName() +
                                " " + depend.getDependency().getName());
                    }
                    CodestationCompatableBuildLife buildLife = null;
                    // Profile dependencies take the most recent completed build the factory finds
                    // for the dependency. Codestation dependencies use a fixed build life id, or
                    // status and stamp matching.
                    if (depend.getDependency() instanceof AnthillProject) {
                        buildLife = findAnthillDependencyBuildLife(depend);
                    }
                    else {
                        buildLife = findExistingCodestationDependencyBuildLife(depend);
                    }
                     
                    // Any dependency without a matching build aborts the whole lookup with a
                    // CommandException naming the project.
                    if (buildLife == null) {
                        throw new CommandException("Did not find build life for Dependency Project: " +
                                depend.getDependency().getName());
                    }
                    else {
                        if (debugEnabled) {
                            log.debug("Found existing dependency build life [" + buildLife.getId() +
                                    "], stamp '" + buildLife.getLatestStampValue() + "'");
                        }
                        dependLivesList.add(buildLife);
                    }
                }
            }
            finally {
                if (lookupContext != null) {
                    LookupContext.unbind();
                }
            }
            
            CodestationCompatableBuildLife[] dependLives = new CodestationCompatableBuildLife[dependLivesList.size()];
            dependLivesList.toArray(dependLives);
            
            // With a null build life, createLookupContextIfNeeded falls back to the profile's
            // project and workflow. Passing true always includes alignment conflicts for this
            // project view.
            result = getDependencyConfigs(project, null, dependLives, true);
            
            // remove those that are not meant to be resolved
            List<DependencyConfig> resultList = new ArrayList<DependencyConfig>();
            // Unresolved configs are dropped before conflict resolution, so alignment-only entries
            // never compete with resolved ones here.
            for (DependencyConfig element : result) {
                if (element.isShouldResolve()) {
                    resultList.add(element);
                }
            }
            result = resultList.toArray(new DependencyConfig[resultList.size()]);
            
            result = resolveDependencyConflicts(conflictStrat, result);
        }
        else {
            result = new DependencyConfig[0];
        }
        
        return result;
    }
    
    
    /**
     * Find the most recent completed BuildLife satisfying an Anthill project dependency.
     * @param dep A Dependency object for which to find an existing BuildLife  
     * @return The most recent completed BuildLife for the dependency
     */
    private BuildLife findAnthillDependencyBuildLife(Dependency dep)
    throws PersistenceException {
        // The factory picks the most recent completed build for the dependency; the result is null
        // when none exists.
        BuildLife buildLife = BuildLifeFactory.getInstance().restoreMostRecentCompletedForDependency(dep, null);
        return buildLife;
    }
    
    
    /**
     * Find the existing latest valid BuildLife of a dependency.
     * @param dep The Dependency object being evaluated.
     * @return The existing latest valid BuildLife of a dependency.
     */
    private CodestationBuildLife findExistingCodestationDependencyBuildLife(Dependency dep)
    throws PersistenceException {
        CodestationBuildLife buildLife = null;
        CodestationProject depCSProj = (CodestationProject)dep.getDependency();
        
        CodestationBuildLifeFactory cblFactory = CodestationBuildLifeFactory.getInstance();

        // Without a fixed build life id, the resolved stamp values are tried in order and the
        // first match wins. For example, stamps {"1.2", "1.1"} try 1.2 first; no stamps at all
        // means one search with a null stamp.
        if (dep.getBuildLifeId() == null) {
            Status status = dep.getStatus();
            String[] stampValues = dep.getResolvedStampValues();
            if ( (stampValues == null) || (stampValues.length == 0) ) {
                stampValues = new String[] { null };
            }
            
            for (String stamp : stampValues) {
                buildLife = cblFactory.restoreMostRecentForProjectAndStatusAndStampValue(
                        depCSProj, status, stamp);
                if (buildLife != null) {
                    return buildLife;
                }
            }
        }
        else {
            CodestationBuildLife csBuildLife = cblFactory.restore(dep.getBuildLifeId());
            // A fixed id that belongs to another project is logged and yields null, which the
            // caller turns into a CommandException.
            if (!depCSProj.equals(csBuildLife.getProject())) {
                log.error("Build life defined in the dependency is not of the project specified in the dependency.");
            }
            else {
                buildLife = csBuildLife;
            }
        }

        return buildLife;
    }
    
    
    /**
     * Returns the necessary artifact set export information for a CodestationCompatableProject.
     * @param project A CodestationCompatableProject datastore object
     * @return The necessary artifact set export configurations.
     */
    private ArtifactSetConfig[] getArtifactConfigs(CodestationCompatableProject project) {
        ArtifactSetConfig[] result = null;
        List<ArtifactSetConfig> resultList = new LinkedList<ArtifactSetConfig>();

        // Only profile projects export artifact sets; a CodestationProject or null gives an empty
        // array.
        if (project != null && project instanceof AnthillProject) {
            BuildProfile profile = ((AnthillProject) project).getBuildProfile();
            ArtifactDeliverPatterns[] artifactArray = profile.getArtifactConfigArray();
            for (ArtifactDeliverPatterns element : artifactArray) {
                ArtifactSetConfig artifactConfig = new ArtifactSetConfig();
                
                artifactConfig.setBuildProfileId(profile.getId());
                artifactConfig.setSetName(element.getArtifactSet().getName());
                artifactConfig.setBaseDirectory(element.getBaseDirectory());
                // Include and exclude patterns are passed on as single strings from the profile.
                artifactConfig.setIncludePattern(element.getArtifactPatternsString());
                artifactConfig.setExcludePattern(element.getArtifactExcludePatternsString());
                
                resultList.add(artifactConfig);
            }
            result = new ArtifactSetConfig[resultList.size()];
            resultList.toArray(result);
        }
        else {
            result = new ArtifactSetConfig[0];
        }
        
        return result;
    }
    
    
    /**
     * Generate the dependency plan for a BuildLife.
     * @param buildLife
     * @throws CommandException in case of failure to gather the dependencies
     */
    private DependencyPlan generateDependencyPlan(
            CodestationCompatableBuildLife buildLife, boolean includeConflicts) 
    throws CommandException {
        // generate the plan
        
        DependencyConfig[] dependencyConfigs =
                getDependencyConfigs(buildLife, includeConflicts);
        
        // FAIL is the default, and it stays in place for codestation build lives.
        BuildProfile.ConflictStratEnum conflictStrategy = BuildProfile.ConflictStratEnum.FAIL;
        
        // for an anthill build, use the conflict strategy of its profile
        if (buildLife instanceof BuildLife) {
            conflictStrategy = ((BuildLife) buildLife).getProfile().getDependencyConflictStrategy();
        }
        
        return generateDependencyPlan(dependencyConfigs, conflictStrategy, includeConflicts);
    }
    
    
    /**
     * Builds a DependencyPlan from the given dependency configurations, marking it
     * as failed or warned when conflicts were recorded.
     * @param dependencyConfigs The dependency configurations to plan.
     * @param conflictStrategy The conflict strategy deciding between fail and warn.
     * @return The dependency plan.
     * @throws CommandException In case a dependency build life could not be retrieved
     */
    private DependencyPlan generateDependencyPlan(
            DependencyConfig[] dependencyConfigs, BuildProfile.ConflictStratEnum conflictStrategy, boolean includeConflicts)
    throws CommandException {
        // Conflicts are taken as already recorded on the configs by resolveDependencyConflicts;
        // this method only reports them and sorts configs into the plan.
        DependencyPlan plan = new DependencyPlan();
        StringBuilder conflictMessage = new StringBuilder();
        
        // create conflict message to go with result
        for (DependencyConfig dependencyConfig : dependencyConfigs) {
            String projectName = dependencyConfig.getProjectName();
            Long lifeId = dependencyConfig.getLifeId();
            
            // Each config that overrode others adds one message line starting " - conflict of
            // 'core' between build life 12 and build life(s) ", followed by the overridden ids.
            // Under FAIL the plan fails; under any other strategy it warns.
            if (dependencyConfig.hasConflictOverrode()) {
                conflictMessage.append(" - conflict of '").append(projectName)
                    .append("' between build life ").append(lifeId)
                    .append(" and build life(s) ").append(dependencyConfig.getConflictOverrodeIdsString())
                    .append("\n");
               
                if (BuildProfile.ConflictStratEnum.FAIL.equals(conflictStrategy)) {
                    plan.setFail();
                }
                else {
                    plan.setWarn();
                }
            }
        }
        
        if (plan.isFail() || plan.isWarn()) {
            plan.setConflictMessage(conflictMessage.toString());
        }
        
        // A failed plan carries no dependencies at all.
        if (!plan.isFail()) {
            for (DependencyConfig depConfig : dependencyConfigs) {
                if (log.isTraceEnabled()) {
                    log.trace("handling depConfig: " + depConfig);
                }

                try {
                    // Each build life is restored through the factory for its kind. A persistence
                    // failure then becomes a CommandException naming the life and project before
                    // anything is added to the plan.
                    if (depConfig.getCodestationProjectId() != null) {
                        getCodestationBuildLifeFactory().restore(depConfig.getLifeId());
                    }
                    else {
                        getBuildLifeFactory().restore(depConfig.getLifeId());
                    }
                }
                catch (PersistenceException e) {
                    throw new CommandException(
                        "An error was encountered while retrieving artifacts for build life " +
                        depConfig.getLifeId() + " of project " + depConfig.getProjectName());
                }

                // Configs without directories join neither list, so alignment-only entries
                // disappear from the plan. Configs with directories go to the skip or transfer
                // list according to their resolve flag.
                if (depConfig.hasDirsConfigured()) {
                    if (!depConfig.isShouldResolve()) {
                        plan.addDependencyToSkip(depConfig);
                    }
                    else {
                        plan.addDependencyToTransfer(depConfig);
                    }
                }
            }
        }
        
        return plan;
    }
    
    
    /**
     * Sort the order of DependencyConfig[]s based on BuildProfile conflict strategy
     * @param configs
     * @param conflictStrat
     */
    private void sortDependencyConfigs(DependencyConfig[] configs,
                                       BuildProfile.ConflictStratEnum conflictStrat) {
        // Sorts in place with a comparator built from the strategy. resolveDependencyConflicts
        // relies on this order, since the earlier config for a project is kept unless a later case
        // replaces it.
        Arrays.sort(configs, new DependencyConfigComparator(conflictStrat));
    }


    private DependencyConfig[] resolveDependencyConflicts(BuildProfile.ConflictStratEnum conflictStrat, DependencyConfig[] configs) {
        // order the configs by preference before checking for conflicts
        sortDependencyConfigs(configs, conflictStrat);

        if (log.isDebugEnabled()) {
            log.debug("===============================================================================");
            log.debug("Dependency / Depth / Build Life / Resolve");
            for (DependencyConfig config : configs) {
                log.debug(config.getProjectName() + " / " + config.getDepth() + " / " + config.getLifeId() + " / " + config.isShouldResolve());
            }
            log.debug("===============================================================================");
        }
        
        // Project key: codestation configs use their project id and profile configs use their
        // profile id, for example "projectId_7" or "profileId_7", so equal numbers of the two
        // kinds do not collide.
        Map<String, DependencyConfig> configMap = new HashMap<String, DependencyConfig>();
        
        for (DependencyConfig config : configs) {
            String key = null;
            if (config.getCodestationProjectId() != null) {
                key = "projectId_" + config.getCodestationProjectId();
            }
            else {
                key = "profileId_" + config.getProfileId();
            }
            
            // check for conflicts by searching for a previous occurrence of this project
            DependencyConfig existingConfig = configMap.get(key);
            // On a repeated project key there are three cases, checked in order. A resolved
            // depth-1 existing config keeps its place; otherwise a resolving newcomer replaces it;
            // otherwise the newcomer is only noted as overridden, when the existing config
            // resolves or detection mode is ALL. In every case exactly one config per key reaches
            // the result.
            if (existingConfig != null) {
                // this is a conflict causing override
                // we only keep one
                
                log.error("Detected a potential conflict for '" + config.getProjectName() + "' between build life " + config.getLifeId() + " and the existing build life " + existingConfig.getLifeId());

                // if there was already a dependency on this life, keep it
                // this logic is somewhat arbitrary, but generally the first one found is most likely best
                if ( (existingConfig.getDepth() == 1) && (existingConfig.isShouldResolve()) ) {
                    // A resolved direct dependency always wins. For example, existing life 12 at
                    // depth 1 against newcomer life 9 at depth 2 keeps 12 and records 9 as
                    // overridden; life 9 is dropped from the result.
                    existingConfig.addConflictOverrodeId(config.getLifeId());
                }

                // if this one still needs to be resolved and the other doesn't, keep this one
                else if (config.isShouldResolve()) {
                    // this life replaces the existing for resolving, keep the ids of the overrode
                    config.addConflictOverrodeId(existingConfig.getLifeId());
                    
                    // copy all of the committed override ids
                    for (Long overrideId : existingConfig.getConflictOverrodeIds()) {
                        // Overrides recorded on the replaced config move to the winner, so its
                        // conflict message lists every life displaced for this project.
                        config.addConflictOverrodeId(overrideId);
                    }
                    
                    // store this under the project key
                    configMap.put(key, config);
                    
                    // keep this one, but remove resolution
                    existingConfig.setShouldResolve(false);
                }

                // otherwise if it needs to be overridden...
                else if (existingConfig.isShouldResolve() || isDependencyConflictDetectionAll()) {
                    // this life only possible conflicts, kept the ids of the overrode in the existing
                    existingConfig.addConflictOverrodeId(config.getLifeId());
                }
            }
            
            // store this under the project key if it wasn't already
            else {
                // The first config seen for a project, the one preferred by the sort, holds the
                // key until a later case replaces it.
                configMap.put(key, config);
            }
        }
        
        // resort the configs now that some have been pushed out
        configs = configMap.values().toArray(new DependencyConfig[configMap.values().size()]);
        // The final array has one config per project, sorted again in strategy order.
        sortDependencyConfigs(configs, conflictStrat);
        
        return configs;
    }


    private LookupContext createLookupContextIfNeeded(
            CodestationCompatableProject project,
            CodestationCompatableBuildLife buildLife) {
        LookupContext lookupContext = null;
        // Binds a context only when none is bound and the project is a profile project. A profile
        // BuildLife gives a context for that build; otherwise the profile's project and workflow
        // are used. Callers unbind only when a non-null context is returned, which leaves an outer
        // context in place.
        if ((LookupContext.getCurrent() == null) && (project instanceof AnthillProject)) {
            AnthillProject anthillProject = ((AnthillProject) project);
            if ((buildLife != null) && (buildLife instanceof BuildLife)) {
                lookupContext = new LookupContext((BuildLife) buildLife);
            }
            else {
                BuildProfile profile = anthillProject.getBuildProfile();
                lookupContext = new LookupContext(profile.getProject(),
                        profile.getWorkflow());
            }
            LookupContext.bind(lookupContext);
        }
        return lookupContext;
    }



    /**
     * Returns the dependency information for a project from its top level dependency build lives.
     * @param project The CodestationCompatableProject
     * @param buildLife The build life of the project, if any
     * @param topLevelDepLives The build lives the project directly depends on
     * @return The necessary dependency information for a CodestationCompatableProject master
     *          project
     * @throws IOException Thrown if the dependency information could not be gathered
     */
    private DependencyConfig[] getDependencyConfigs(
            CodestationCompatableProject project, CodestationCompatableBuildLife buildLife,
            CodestationCompatableBuildLife[] topLevelDepLives, boolean includeAlignmentConflicts)
    throws IOException {
        // this map is used as a cache to store build lives and whether they have been
        // processed, it allows us to use a single map for both levels of the tree
        Map<CodestationCompatableBuildLife, DependencyConfig> life2Config =
                new HashMap<CodestationCompatableBuildLife, DependencyConfig>();
        
        // depth starts at 1 for the direct dependencies and becomes 2 for the second pass; each
        // recursion level adds one more.
        int depth = 1;
        
        LookupContext lookupContext = createLookupContextIfNeeded(project, buildLife);
        
        try {
            // First pass: each direct dependency life gets a depth-1 config holding, for each
            // configured artifact set, its directories, last-modified value and transitive flag.
            for (CodestationCompatableBuildLife depLife : topLevelDepLives) {
                DependencyConfig config = life2Config.get(depLife);
                
                if (config == null) {
                    config = createEmptyDepConfigForLife(depLife);
                    config.setDepth(depth);
                    life2Config.put(depLife, config);
                }
                
                CodestationCompatableProject depProject = depLife.getCodestationProject();
                // The project's own Dependency on the dependency's project supplies the sets,
                // directories and transitive flags.
                Dependency dep = getDependency(project, depProject);
                
                CodestationCompatableArtifactSet[] sets = dep.getArtifactSets();
                for (CodestationCompatableArtifactSet set : sets) {
                    String setName = set.getName();
                    String[] dirs = dep.getSetDirs(set);
                    // Directory values pass through ParameterResolver while the context bound
                    // above is active, before they are stored on the config.
                    dirs = ParameterResolver.resolveMultiLine(dirs);
                    CodestationRepositoryFileHelper crfh = getCodestationRepositoryFileHelper();
                    config.setLastModifiedForArtifactSet(setName,
                            crfh.getBuildLifeArtifactSetLastModified(depLife, set));
                    config.setArtifactSetTransitive(setName, dep.isSetTransitive(set));
                    config.addArtifactSetDirs(setName, dirs);
                }
            }
            
            // The second pass starts at depth 2, after all direct configs exist, so a direct life
            // met again during the walk reuses its depth-1 config.
            depth++;
            
            // un-resolved dependencies need to live in the map so that
            // their dependencies can be resolved and added to themselves
            for (CodestationCompatableBuildLife depLife : topLevelDepLives) {
                CodestationCompatableProject depProject = depLife.getCodestationProject();
                
                DependencyConfig config = life2Config.get(depLife);
                String[] setNames = config.getArtifactSetNames();
                for (String setName : setNames) {
                    // A set is walked when the dependency marks it transitive, or for every set
                    // when alignment conflicts are requested. In that case the non-transitive
                    // walks only record the lives they reach as unresolved.
                    boolean isTransEnabled = hasTransEnabledDependencyForSet(project,  depProject, setName);
                    
                    if (isTransEnabled || includeAlignmentConflicts) {
                        // The caches are fresh for each set, so visit tracking for one set does
                        // not suppress the walk of another.
                        Map<String, Boolean> depConfigCache =
                                new HashMap<String, Boolean>();
                        Map<CodestationCompatableBuildLife, CodestationCompatableBuildLife[]> life2DepBL =
                                new HashMap<CodestationCompatableBuildLife, CodestationCompatableBuildLife[]>();
                        String dirs[] = config.getDirsForArtifactSet(setName);
                        ParameterResolver.resolve(dirs);
                        // The top-level life is passed as its own parent and walked with
                        // shouldResolve true, which adds its directories again to its existing
                        // config.
                        addDependencyConfigs(depLife, depConfigCache, life2DepBL, life2Config,
                                depLife, setName, dirs, isTransEnabled, true, includeAlignmentConflicts, depth);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, including unchecked ones, is logged with its stack trace and rethrown
            // as IOException carrying only the message.
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        finally {
            if (lookupContext != null) {
                LookupContext.unbind();
            }
        }

        DependencyConfig[] result = new DependencyConfig[life2Config.size()];
        life2Config.values().toArray(result);

        return result;
    }


    private void addDependencyConfigs(CodestationCompatableBuildLife parentLife,
                                      Map<String, Boolean> depConfigCache,
                                      Map<CodestationCompatableBuildLife, CodestationCompatableBuildLife[]> life2DepBL,
                                      Map<CodestationCompatableBuildLife, DependencyConfig> life2Config,
                                      CodestationCompatableBuildLife life, String setName, String[] targetDirs,
                                      boolean isTransitive, boolean shouldResolve, boolean includeAlignmentConflicts, int depth)
    throws IOException {
        CodestationCompatableProject project = life.getCodestationProject();

        // A new config takes its depth, resolve and transitive flags and its parent from the first
        // visit. Later visits keep these, except for what the resolve branch below changes.
        DependencyConfig config = life2Config.get(life);
        if (config == null) {
            config = createEmptyDepConfigForLife(life);
            config.setShouldResolve(shouldResolve);
            config.setTransitive(isTransitive);
            config.setDepth(depth);
            
            if (parentLife != null) {
                config.setTransitiveParentId(parentLife.getId());
            }
            
            life2Config.put(life, config);
        }

        // A resolving visit upgrades the config to resolved and adds the target directories for
        // the set. This can turn an entry first met as alignment-only into a delivered one.
        if (shouldResolve) {
            config.setShouldResolve(true);
            config.setTransitive(isTransitive);
            config.setArtifactSetTransitive(setName, isTransitive);
            config.addArtifactSetDirs(setName, targetDirs);
        }
        else {
            // Unresolved visits are deduplicated by parent, life, set and flags, for example
            // "12_9_lib_false_false", so an unresolved subtree is walked once per parent.
            // Resolving visits are never cached and always walk.
            String cacheKey = parentLife.getId().toString() + "_" + life.getId().toString() + "_" + setName + "_" +
                    isTransitive + "_" + shouldResolve;
            if (depConfigCache.get(cacheKey) != null) {
                return;
            }
            depConfigCache.put(cacheKey, Boolean.TRUE);
        }
        
        // Each life's dependency list is read once per set walk and then reused from life2DepBL.
        CodestationCompatableBuildLife[] depLives = life2DepBL.get(life);
        if (depLives == null) {
            depLives = getBuildLifeDependencies(life);
            life2DepBL.put(life, depLives);
        }
        
        // Children are one level deeper; the increment affects only this call's copy of depth.
        depth++;
        
        for (CodestationCompatableBuildLife depLife : depLives) {
            CodestationCompatableProject depProject = depLife.getCodestationProject(); 
            
            // Transitivity continues only while every link is transitive. The path so far must be
            // transitive, and this project's dependency on the child's project must mark the set
            // transitive.
            boolean transEnabled = isTransitive && hasTransEnabledDependencyForSet(project, depProject, setName);
            
            // With alignment conflicts every child is visited, resolving only along transitive
            // links. Without them, only transitive children are visited, and those always resolve.
            if (includeAlignmentConflicts) {
                boolean depShouldResolve = shouldResolve;
                if (!transEnabled) {
                    depShouldResolve = false;
                }
                
                addDependencyConfigs(life, depConfigCache, life2DepBL, life2Config, depLife, setName, targetDirs,
                                     transEnabled, depShouldResolve, includeAlignmentConflicts, depth);
            }
            else if (transEnabled) {
                addDependencyConfigs(life, depConfigCache, life2DepBL, life2Config, depLife, setName, targetDirs,
                                     transEnabled, true, includeAlignmentConflicts, depth);
            }
        }
    }


    private CodestationCompatableBuildLife[] getBuildLifeDependencies(CodestationCompatableBuildLife life) {
        return life.getDependencyBuildLifeArray();
    }


    /**
     * Create an empty DependencyConfig instance for a given 
     * CodestationCompatableBuildLife. Does NOT cache the result.
     */
    private DependencyConfig createEmptyDepConfigForLife(CodestationCompatableBuildLife life) {
        // Fills identity fields only. Depth, resolve and transitive flags are left to the callers,
        // and the config is not put in any map.
        DependencyConfig config = new DependencyConfig();
        config.setBuildLife(life);
        // The project type decides the key used by resolveDependencyConflicts. Profile projects
        // store the profile id, which requires the life to be a BuildLife; all other projects
        // store the codestation project id.
        if (life.getCodestationProject() instanceof AnthillProject) {
            config.setProfileId(((BuildLife)life).getProfile().getId());
        }
        else {
            config.setCodestationProjectId(life.getCodestationProject().getId());
        }
        config.setProjectName(life.getCodestationProject().getName());
        config.setCreationTime(life.getStartDate().getTime());
        config.setLifeId(life.getId());
        return config;
    }


    private Dependency getDependency(CodestationCompatableProject project,
                                     CodestationCompatableProject depProject) {
        Dependency result = null;
        
        // Casts without a check, so the project must implement WithAnthillDependencies. Returns
        // the first dependency on the given project, or null if there is none.
        Dependency[] depArray = ((WithAnthillDependencies) project).getDependencyArray();
        
        for (Dependency dep : depArray) {
            if (depProject.equals(dep.getDependency())) {
                result = dep;
                break;
            }
        }

        return result;
    }
    

    /**
     * Search the dependencies for one matching the CodestationCompatableProject
     * with the transitive flag set for the ArtifactSet in the matching Dependency.
     *  
     * @param depProject The CodestationCompatableProject to search for
     * @param setName the ArtifactSet name to search for
     * @return true if there was a matching dependency and the ArtifactSet has transitive enabled
     *         false if there was no matching dependency
     */
    private boolean hasTransEnabledDependencyForSet(CodestationCompatableProject project,
                                                    CodestationCompatableProject depProject,
                                                    String setName) {
        boolean result = false;
        // Returns false when the project has no dependency on depProject, or when depProject has
        // no set of that name.
        Dependency dep = getDependency(project, depProject);
        
        if (dep != null) {
            CodestationCompatableArtifactSet artifactSet = depProject.getArtifactSet(setName);
            if (artifactSet != null) {
                result = dep.isSetTransitive(artifactSet);
            }
        }
        
        return result;
    }
    

    private CodestationCompatableProject getProjectForDependencyXml(com.torrotix.codestation2.common.xml.Dependency depXml)
    throws Exception {
        CodestationCompatableProject result;
        
        // <ah-project> is checked first, so an entry that has both elements uses it.
        if (depXml.getAhProject() != null) {
            BuildProfile profile = getProfileForAnthillProjectInfo(depXml.getAhProject());
            result = new AnthillProject(profile);
        }
        else if (depXml.getCsProject() != null) {
            CodestationProject csProject = getCodestationProjectForCodestationProjectInfo(depXml.getCsProject());
            result = csProject;
        }
        else {
            throw new Exception("A <dependency> does not contains either a <ah-project> or a <cs-project>");
        }
        
        return result;
    }

    
    private BuildProfile getProfileForAnthillProjectInfo(AnthillProjectInfo info)
    throws Exception {
        BuildProfile profile;
        
        // Lookup precedence is profile id, then workflow id, then project name together with
        // workflow name. A missing result or query error at the chosen step throws; later steps
        // are not tried.
        if (info.getProfileId() != null) {
            try {
                profile = getBuildProfileFactory().restore(info.getProfileId());
            }
            catch (PersistenceException e) {
                throw new Exception("Error querying profile for <dependency> <ah-project> <profile-id>: " + info.getProfileId());
            }
            if (profile == null) {
                throw new Exception("Anthill Project dependency was not found for profile id " + info.getProfileId());
            }
        }
        else if (info.getWorkflowId() != null) {
            try {
                profile = getBuildProfileFactory().restoreForWorkflow(new Handle(Workflow.class, info.getWorkflowId()));
            }
            catch (PersistenceException e) {
                throw new Exception("Error querying profile for <dependency> <ah-project> <workflow-id>: " + info.getWorkflowId());
            }
            if (profile == null) {
                throw new Exception("Anthill Project dependency was not found for workflow id " + info.getWorkflowId());
            }
        }
        else if (info.getName() != null && info.getWorkflow() != null) {
            try {
                profile = getBuildProfileFactory().restoreForProjectAndWorkflow(info.getName(), info.getWorkflow());
            }
            catch (PersistenceException e) {
                throw new Exception("Error querying profile for <dependency> <ah-project> <name>: " + info.getName() + " and <workflow>: " + info.getWorkflow());
            }
            if (profile == null) {
                throw new Exception("Anthill Project dependency was not found by name " + info.getName() + " - " + info.getWorkflow());
            }
        }
        else {
            throw new Exception("A <dependency> <ah-project> entry does not contains the required information to locate the Anthill Project");
        }
        
        return profile;
    }


    private BuildLife getAnthillBuildLifeForProfileAndCriteria(BuildProfile profile, BuildLifeCriteria criteria)
    throws PersistenceException {
        BuildLife buildLife;
        
        // No criteria means the most recent build of the profile, and a build life id ignores
        // status, stamp and label. Otherwise status, stamp and label filter for the most recent
        // completed build.
        if (criteria == null) {
            buildLife = getBuildLifeFactory().restoreMostRecentForProfile(profile);
        }
        else if (criteria.getBuildLifeId() != null) {
            buildLife = getBuildLifeFactory().restore(criteria.getBuildLifeId());
        }
        else {
            Status status = null;
            // An empty status string counts as no status. A named status the project lacks throws
            // instead of matching every build.
            if (!StringUtil.isEmpty(criteria.getStatus())) {
                com.torrotix.anthill3.domain.project.Project project = profile.getProject();
                // A null project is reported as a persistence error that mentions permissions.
                if (project == null) {
                    throw new PersistenceException("Project could not be restroed for profile. The user might not have permission to the project.");
                }
                
                StatusGroup statusGroup = project.getStatusGroup();
                status = statusGroup.getStatus(criteria.getStatus());
                
                if (status == null) {
                    throw new PersistenceException("Status for project '" + project.getName() + "' named '" + criteria.getStatus() +"' was not found.");
                }
            }
            
            buildLife = getBuildLifeFactory().restoreMostRecentCompletedForProfileAndStatusAndStampValueAndLabel(
                profile, status, criteria.getStamp(), criteria.getLabel());
        }
        
        return buildLife;
    }


    private CodestationProject getCodestationProjectForCodestationProjectInfo(CodestationProjectInfo info)
    throws Exception {
        CodestationProject project;
        
        // The id is checked first, then the name; a missing result at the chosen step throws.
        if (info.getProjectId() != null) {
            try {
                project =  getCodestationProjectFactory().restore(info.getProjectId());
            }
            catch (PersistenceException e) {
                throw new Exception("Error querying project for <dependency> <cs-project> <project-id>: " + info.getProjectId());
            }
            if (project == null) {
                throw new Exception("Codestation Project dependency was not found by id " + info.getProjectId());
            }
        }
        else if (info.getName() != null) {
            try {
                project = getCodestationProjectFactory().restoreForName(info.getName());
            }
            catch (PersistenceException e) {
                throw new Exception("Error querying project for <dependency> <cs-project> <name>: " + info.getName());
            }
            if (project == null) {
                throw new Exception("Codestation Project dependency was not found by name " + info.getName());
            }
        }
        else {
            throw new Exception("A <dependency> <cs-project> entry does not contains the required information to locate the Codestation Project");
        }
        
        return project;
    }


    private CodestationBuildLife getCodestationBuildLifeForProjectAndCriteria(CodestationProject project, BuildLifeCriteria criteria)
    throws PersistenceException {
        CodestationBuildLife buildLife;
        
        // No criteria means the newest build with no status or stamp filter. A build life id is
        // used as is.
        if (criteria == null) {
            buildLife = getCodestationBuildLifeFactory().restoreMostRecentForProjectAndStatusAndStampValue(project, null, null);
        }
        else if (criteria.getBuildLifeId() != null) {
            buildLife = getCodestationBuildLifeFactory().restore(criteria.getBuildLifeId());
        }
        else {
            // Unlike the profile variant, an empty status string is still looked up by name here.
            Status status = (criteria.getStatus() != null) ? project.getStatusGroup().getStatus(criteria.getStatus()) : null;
            
            buildLife = getCodestationBuildLifeFactory().restoreMostRecentForProjectAndStatusAndStampValue(project, status, criteria.getStamp());
        }
        
        return buildLife;
    }


    /**
     * Resolve parameter and properties in the ProjectInfo to the best of the server's ability.
     * Only variables from anthill workflow-project can be resolved.
     * <p>
     * Codestation only projects do not attempt resolution.
     * @param project 
     */
    protected void resolveProjectInfo(CodestationCompatableProject project,
                                      ProjectInfo projectInfo) {
        // For codestation projects only a warning is logged; nothing is expanded for them.
        if ((project != null) && (project instanceof CodestationProject)) {
            log.warn("Can not resolve attributes for codestation project " + project.getName());
        }
        
        if (project instanceof AnthillProject) {
            // create a lookup context for the workflow-project to try parameter resolving
            AnthillProject anthillProject = (AnthillProject) project;
            // The context is bound for the profile's project handle and workflow without checking
            // for an existing one, and the finally block always unbinds it.
            LookupContext context = new LookupContext(
                anthillProject.getBuildProfile().getProjectNamedHandle(),
                anthillProject.getBuildProfile().getWorkflow());


            LookupContext.bind(context);
            try {
                ArtifactSetConfig[] configs = projectInfo.getArtifactSetConfigs();
                for (ArtifactSetConfig config : configs) {
                    // Only the target directory and the two patterns are expanded; the base
                    // directory and the set name stay as given.
                    config.setTargetDirectory(ParameterResolver.resolve(config.getTargetDirectory()));
                    config.setIncludePattern(ParameterResolver.resolve(config.getIncludePattern()));
                    config.setExcludePattern(ParameterResolver.resolve(config.getExcludePattern()));
                }
            }
            finally {
                LookupContext.unbind();
            }
        }
    }
    
    
    /**
     * These helpers fetch the singletons on every call rather than caching them in fields.
     */
    private CodestationRepositoryFileHelper getCodestationRepositoryFileHelper() {
        return CodestationRepositoryFileHelper.getInstance();
    }
    
    
    private BuildProfileFactory getBuildProfileFactory() {
        return BuildProfileFactory.getInstance();
    }


    private CodestationProjectFactory getCodestationProjectFactory() {
        return CodestationProjectFactory.getInstance();
    }


    private BuildLifeFactory getBuildLifeFactory() {
        return BuildLifeFactory.getInstance();
    }


    private CodestationBuildLifeFactory getCodestationBuildLifeFactory() {
        return CodestationBuildLifeFactory.getInstance();
    }
    

    private ServerSettings getServerSettings()
    throws PersistenceException {
        // Settings are restored on every call, so each request reads their current values.
        return ServerSettingsFactory.getInstance().restore();
    }


    private CodestationClientAcquirer generateNewAcquirer() {
        // A random UUID gives each call its own acquirer for locking.
        CodestationClientAcquirer client = new CodestationClientAcquirer(UUID.randomUUID());
        return client;
    }


    /**
     * Lets the key and value types of the map be inferred where it is assigned.
     */
    private <K, V> Map<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
