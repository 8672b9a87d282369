package com.torrotix.codestation2.maven.repository;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.server.CodestationServer;

import org.apache.log4j.Logger;

/**
 * Resolves a build life id or a Maven group/artifact/version triple to Codestation project info.
 */
public class CodestationMavenRepositoryServer implements MavenConstants {

    protected static final Logger log = Logger.getLogger(
        CodestationMavenRepositoryServer.class.getName());
    
    ///////////////////////////////////////////
    // Singleton access

    private static CodestationMavenRepositoryServer server = null;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls all receive the
     * same object.
     */
    public static synchronized CodestationMavenRepositoryServer getInstance() {
        if (server == null) {
            server = new CodestationMavenRepositoryServer();
        }

        return server;
    }

    // Public API methods

    protected CodestationMavenRepositoryServer() {
        // Makes sure the helper singleton exists before this server handles any lookup.
        MavenRepositoryHelper.getInstance();
    }

    /**
     * Returns null when no build life has this id. Persistence failures surface unchecked as
     * IllegalStateException; any other failure becomes a MavenRepositoryException carrying only
     * the original message.
     */
    public ProjectInfo getProjectInfo(Long buildLifeId) 
            throws MavenRepositoryException {

        ProjectInfo result = null;
        
        try {
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
            if (buildLife != null) {
                result = CodestationServer.getInstance().getProjectInfo(buildLife);
            }
            
            return result;
            
        }
        catch (PersistenceException e) {
            throw new IllegalStateException(e.getMessage());
        }
        catch (Exception e) {
            throw new MavenRepositoryException(e.getMessage());
        }
    }
    
    /**
     * Returns null when no originating workflow matches the triple. AmbiguousLookupException
     * passes through unchanged so callers can tell it apart from other failures.
     */
    public ProjectInfo getProjectInfo(
            String groupId, 
            String artifactId,
            String versionId) 
        throws MavenRepositoryException, AmbiguousLookupException {

        ProjectInfo result = null;
        
        try {
            Workflow workflow = getOriginatingWorkflow(groupId, artifactId, versionId);
            if (workflow != null) {
                // Project info is built from the matched workflow's build profile, not from the
                // workflow itself.
                result = CodestationServer.getInstance().getProjectInfo(
                    new AnthillProject(workflow.getBuildProfile()));
            }
            
            return result;
        }
        catch (PersistenceException e) {
            throw new IllegalStateException(e.getMessage());
        }
        catch (AmbiguousLookupException e) {
            // This clause must stay ahead of the generic Exception clause, or the ambiguity would
            // be wrapped as a MavenRepositoryException.
            throw e;
        }
        catch (Exception e) {
            // Unlike the build-life overload, this keeps the whole cause rather than just its
            // message.
            throw new MavenRepositoryException(e);
        }
    }
    
    
    /**
     * Four precedence tiers, each of which must yield at most one workflow. A second match within
     * one of the first two tiers throws at once; a second match within one of the last two throws
     * only when no stronger tier has a candidate. Returns null when no tier matches.
     */
    private Workflow getOriginatingWorkflow(
            String groupId,
            String artifactId,
            String versionId) 
            throws MavenRepositoryException, AmbiguousLookupException {
        
        Workflow result = null;
        // Used only in log and exception text.
        String ERROR_MSG_IDENTIFIERS = 
            "groupId " + groupId + " " +
            "artifactId" + " " + artifactId + " " +
            "versionId" + " " + versionId;
            
        try {
            
            ///////////////////////////////////////////////////////////////////////////////////
            // Grab all workflows with the same group id
            //
            // Then try to find Originating workflows with the artifactId and the versionId
            // If more than 1 such workflow is found, throw an exception
            //
            // If we don't find a matching workflow, then do this lookup again only that this
            // time grab all projects with that group id
            //
            // 1. If we find an originating workflow inside a project that has the correct
            //      artifact and version take it
            // 2. Else look for a project with the artifact id and an originating workflow
            //      in it with the version id
            // 3. Else look for a project with the artifact id and version id that has
            //      a single originating workflow
            //
            // If multiple candidates are found at the same level, throw an exception
            ///////////////////////////////////////////////////////////////////////////////////
            
            Workflow[] workflows = 
                WorkflowFactory.getInstance().restoreForWorkflowProperty(
                    GROUP_ID, groupId);
            
            log.debug("Found " + workflows.length + " workflows with groupId " + groupId);
            
            // Look for originating workflows
            for (int i = 0; i < workflows.length; i++) {
                Workflow workflow = workflows[i];
                log.debug("workflow:" + workflow.getId() + " " + 
                    "ArtifactId " + (workflow.hasProperty(ARTIFACT_ID) ?
                        workflow.getProperty(ARTIFACT_ID).getValue() : null) + " " +
                    "versionId: " + (workflow.hasProperty(VERSION_ID) ?
                        workflow.getProperty(VERSION_ID).getValue() : null));
                // First tier is an exact match on the workflow's own properties. The hasProperty
                // checks come before getValue, so a workflow that lacks a property is skipped
                // rather than dereferenced.
                if (workflow.isOriginating() &&
                    workflow.hasProperty(ARTIFACT_ID) && 
                        workflow.getProperty(ARTIFACT_ID).getValue().equals(artifactId) &&
                    workflow.hasProperty(VERSION_ID) && 
                        workflow.getProperty(VERSION_ID).getValue().equals(versionId)) {
                    // A second exact match ends the whole lookup, even if other matches would
                    // follow.
                    if (result != null) {
                        log.error("Two workflows were resolved for " + ERROR_MSG_IDENTIFIERS +
                            " " + "workflow " + workflow.getId() + "and " + result.getId());
                        throw new AmbiguousLookupException(
                            "Two Originating Workflows were found for " + ERROR_MSG_IDENTIFIERS + 
                            " " + "workflow " + workflow.getName() + " and " + result.getName());
                    }
                    
                    result = workflow;
                }
            }
            
            
            // Unable to identify a workflow with same group, artifact, and version
            // Try to look through the projects in the group
            if (result == null) {
                // Fallback runs only when no workflow carries all three ids. The three lower tiers
                // are collected together in a single pass over the projects; precedence is applied
                // only after the loop, and so is an ambiguity found in the strong or weak tier.
                Workflow strongestCandidate = null;
                Workflow strongCandidate = null;
                Workflow weakCandidate = null;
                AmbiguousLookupException strongAmbiguity = null;
                AmbiguousLookupException weakAmbiguity = null;

                // Projects are selected by their own groupId property, independently of any
                // groupId set on their workflows.
                Project[] projects = ProjectFactory.getInstance().restoreForProjectProperty(
                        GROUP_ID, groupId);

                log.debug("Found " + projects.length + " projects with groupId " + groupId);

                for (int i = 0; i < projects.length; i++) {
                    Project project = projects[i];
                    
                    //Look for originating workflows with the artifactId and versionId
                    for (int j = 0; j < project.getOriginatingWorkflowArray().length; j++) {
                        Workflow workflow = project.getOriginatingWorkflowArray()[j];
                        // Strongest tier: the originating workflow itself holds both artifactId
                        // and versionId. The project's artifactId is not consulted here.
                        if (workflow.hasProperty(ARTIFACT_ID) &&
                                workflow.getProperty(ARTIFACT_ID).getValue().equals(artifactId) &&
                                workflow.hasProperty(VERSION_ID) &&
                                workflow.getProperty(VERSION_ID).getValue().equals(versionId)) {
                            if (strongestCandidate != null) {
                                log.error("Two workflows were resolved for " 
                                        + ERROR_MSG_IDENTIFIERS + " " + "workflow " 
                                        + workflow.getId() + "and " + strongestCandidate.getId());
                                throw new AmbiguousLookupException(
                                        "Two Originating Workflows were found for "
                                        + ERROR_MSG_IDENTIFIERS + " " + "workflow " 
                                        + workflow.getName() + " and " + strongestCandidate.getName());
                            }

                            strongestCandidate = workflow;
                        }
                    }
                    
                    log.debug("StrongestCandidate " + strongestCandidate);
                    //Look for a project with the artifact id and an originating workflow with the version id
                    if (strongestCandidate == null &&
                        project.hasProperty(ARTIFACT_ID) &&
                            project.getProperty(ARTIFACT_ID).getValue().equals(artifactId)) {
                        for (int j = 0; j < project.getOriginatingWorkflowArray().length; j++) {
                            Workflow workflow = project.getOriginatingWorkflowArray()[j];
                            // Check the versionId
                            if ( workflow.hasProperty(VERSION_ID) &&
                                    workflow.getProperty(VERSION_ID).getValue().equals(versionId)) {
                                if (strongCandidate != null) {
                                    log.error("Two workflows were resolved for " 
                                            + ERROR_MSG_IDENTIFIERS + " " + "workflow " 
                                            + workflow.getId() + "and " + strongCandidate.getId());
                                    strongAmbiguity = new AmbiguousLookupException(
                                            "Two Originating Workflows were found for "
                                            + ERROR_MSG_IDENTIFIERS + " " + "workflow " 
                                            + workflow.getName() + " and " + strongCandidate.getName());
                                }

                                strongCandidate = workflow;
                            }
                        }
                    }
                    
                    log.debug("StrongCandidate " + strongCandidate);
                    // Look for any project that has artifact and versionIds 
                    // and a single originating workflow
                    if (strongestCandidate == null &&
                            strongCandidate == null &&
                            project.hasProperty(ARTIFACT_ID) &&
                                project.getProperty(ARTIFACT_ID).getValue().equals(artifactId) &&
                            project.hasProperty(VERSION_ID) &&
                                project.getProperty(VERSION_ID).getValue().equals(versionId)) {

                        // The first matching project must have exactly one originating workflow,
                        // and that workflow becomes the weak candidate. A second matching project
                        // is ambiguous, and so is a first matching project with zero or several
                        // originating workflows.
                        if (weakCandidate == null && project.getOriginatingWorkflowArray().length == 1) {
                            weakCandidate = project.getOriginatingWorkflowArray()[0];
                        }
                        else if (weakCandidate != null) {
                            log.error("Resolved " + ERROR_MSG_IDENTIFIERS + " " 
                                    + "to project " + project.getId() + " " 
                                    + "workflow " + (project.getOriginatingWorkflowArray().length > 0 ?
                                        project.getOriginatingWorkflowArray()[0].getId() : null) + " "
                                    + "and project " + weakCandidate.getProject().getId() + " " 
                                    + "and worlfow " + weakCandidate.getId());
                            weakAmbiguity = new AmbiguousLookupException(
                                ERROR_MSG_IDENTIFIERS + " " + "resolved to project " 
                                + project.getName() + " " 
                                + "workflow " + (project.getOriginatingWorkflowArray().length > 0 ?
                                    project.getOriginatingWorkflowArray()[0].getName() : null) + " "
                                + "and project " + weakCandidate.getProject().getName() + " " 
                                + "workflow " + weakCandidate.getName());
                        }
                        else {
                            log.error("Resolved the identifiers " + ERROR_MSG_IDENTIFIERS + " " 
                                    + "to project " + project.getId() + " " 
                                    + "but that project contains multiple Originating Workflows");
                            weakAmbiguity = new AmbiguousLookupException(
                                ERROR_MSG_IDENTIFIERS + " " + "resolved to project " 
                                + project.getName() + " but the project " +
                                "contains multiple Originating Workflows");
                        }
                    }
                    
                    log.debug("WeakCandidate " + weakCandidate);
                }

                // Precedence order is strongest, then strong, then weak; lower tiers count only
                // when the higher ones are empty.
                if (strongestCandidate != null) {
                    result = strongestCandidate;
                }
                else if (strongAmbiguity != null) {
                    throw strongAmbiguity;
                }
                else if (strongCandidate != null) {
                    result = strongCandidate;
                }
                else if (weakAmbiguity != null) {
                    throw weakAmbiguity;
                }
                else if (weakCandidate != null) {
                    result = weakCandidate;
                }
            }
            
            return result;
        }
        catch (PersistenceException e) {
            // Logged here, then rethrown unchecked with only the exception's toString text.
            log.error("PersistenceException", e);
            throw new IllegalStateException(e.toString());
        }
        catch (AmbiguousLookupException e) {
            // Rethrown unchanged so the generic handler below does not wrap it.
            log.error("AmbiguousLookupException", e);
            throw e;
        }
        catch (Exception e) {
            log.error("Exception", e);
            throw new MavenRepositoryException(e);
        }
    }      
}
