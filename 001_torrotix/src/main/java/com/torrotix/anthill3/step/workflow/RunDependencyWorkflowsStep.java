/*
 * Starts a named workflow on the build lives the current build life depends on: either its direct
 * dependencies or, when configured, every build life reachable through them. The constructor
 * resolves the workflow name, environment name and properties once. perform then finds the
 * workflow in each dependency's project, failing early on an originating workflow or, if
 * configured, a missing one. Next it builds one non-originating request per match. Finally it runs
 * them all through one parallel command, or through one command each in list order.
 */
package com.torrotix.anthill3.step.workflow;

import com.torrotix.anthill3.command.workflow.RunMultipleWorkflowsCommand;
import com.torrotix.anthill3.command.workflow.RunWorkflowCommand;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroupFactory;
import com.torrotix.anthill3.domain.workflow.RunDependencyWorkflowsStepConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.EnvironmentLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This step will trigger all dependency workflows with the given name in the given environment.
 *  
 */
public class RunDependencyWorkflowsStep extends Step {
    private static final Logger log =
        Logger.getLogger(RunDependencyWorkflowsStep.class.getName());

    /**
     * Looked up in each dependency's own project, not in the current project.
     */
    private final String workflowName;
    /**
     * When null, every sub-request uses the current environment instead of a named one.
     */
    private final String environmentName;
    /**
     * Only the sequential path reads this; the parallel command is not given it.
     */
    private final boolean waitForWorkflow;
    private final boolean failIfNotFound;
    /**
     * Selects between direct dependencies and the whole dependency tree in buildBuildLifeArray.
     */
    private final boolean runOnDepHierarchy;
    private final boolean runInParallel;
    /**
     * Resolved property names mapped to resolved values, copied onto every sub-request in perform.
     * If two configured names resolve to the same string, the map keeps only the value put last.
     */
    private Map<String, String> propertyName2Value = new HashMap<String, String>();
    
    public RunDependencyWorkflowsStep(RunDependencyWorkflowsStepConfig stepconfig) {
        log.debug("Constructing RunDependencyWorkflowsStep");
        workflowName = resolve(stepconfig.getWorkflowName());
        environmentName = resolve(stepconfig.getEnvironmentName());
        
        final String[] names = stepconfig.getPropertyNames();
        for (String name : names) {
            // The value is read with the raw configured name before the name itself is resolved,
            // so this lookup has to come first.
            final String value = resolve(stepconfig.getProperty(name));
            
            name = resolve(name);
            this.propertyName2Value.put(name, value);
        }
        
        this.waitForWorkflow = stepconfig.isWaitForWorkflows();
        this.failIfNotFound = stepconfig.isFailIfNotFound();
        this.runOnDepHierarchy = stepconfig.isRunOnDepHierarchy();
        this.runInParallel = stepconfig.isParallelWait();
    }
    
    /**
     * Relies on a current environment, build life, workflow and workflow case from the lookup
     * helpers, so it runs only inside a workflow case.
     */
    public void perform() throws CommandException {
        log.debug("Performing Step");

        ServerGroup currentServerGroup = EnvironmentLookup.getCurrent();
        BuildLife currentBuildLife = BuildLifeLookup.getCurrent();
        Workflow currentWorkflow = WorkflowLookup.getCurrent();
        BuildRequest currentRequest = WorkflowLookup.getCurrentCase().getRequest();
        Project currentProject = currentBuildLife.getProfile().getProject();
        
        log.debug("Collecting dependency build lives...");
        CodestationCompatableBuildLife[] dependencyBuildLifeArray = null;
        dependencyBuildLifeArray = buildBuildLifeArray(currentBuildLife);
        log.debug("Found "+dependencyBuildLifeArray.length
                + " dependency build lives.");
        
        // Kept in step with dependencyBuildLifeArray by index. An entry stays null for a
        // dependency that is not a BuildLife, or whose workflow was not found, and the second loop
        // skips those indexes.
        Workflow[] workflowArray = new Workflow[dependencyBuildLifeArray.length];
        for (int i = 0; i < dependencyBuildLifeArray.length; i++) {
            // Dependencies that are not BuildLife instances are ignored in both loops and get no
            // request.
            if (BuildLife.class.isInstance(dependencyBuildLifeArray[i])) {
                BuildLife targetLife = (BuildLife) dependencyBuildLifeArray[i];
                Project targetProject = targetLife.getProfile().getProject();
                String targetProjectName = targetProject.getName();

                Workflow workflow = null;
                // grab the workflow
                try {
                    workflow = WorkflowFactory.getInstance().restoreForProjectAndWorkflowName(
                        targetLife.getProfile().getProject(), workflowName);
                }
                catch (PersistenceException e) {
                    log.error(e.getMessage());
                    throw new CommandException(e.getMessage(), e);
                }
                
                // This whole pass ends before any request is built, so a missing or originating
                // workflow fails the step before any dependency workflow has been started.
                if (workflow == null && this.failIfNotFound) {
                    throw new CommandException("Could not find a workflow named " + workflowName
                            + " in project " + targetProjectName);
                }
                else if (workflow == null) {
                    log.warn("Could not find a workflow named " + workflowName
                            + " in project " + targetProjectName);
                }
                else if (workflow.getBuildProfile() != null) {
                    throw new CommandException("Workflow named " + workflowName + 
                            " in project " + targetProjectName + " was an originating workflow.");
                }
                
                workflowArray[i] = workflow;
            }
            
        }
        
        List<BuildRequest> subRequestList = new ArrayList<BuildRequest>();
        for (int i = 0; i < dependencyBuildLifeArray.length; i++) {
            if (BuildLife.class.isInstance(dependencyBuildLifeArray[i])) {
                BuildLife targetLife = (BuildLife) dependencyBuildLifeArray[i];
                Workflow workflow = workflowArray[i];
                
                if (workflow == null) {
                    continue;
                }
                
                ServerGroup serverGroup = null;
                // grab the environment
                if (this.environmentName != null) {
                    try {
                        serverGroup = ServerGroupFactory.getInstance().restoreForName(
                                environmentName);
                    }
                    catch (PersistenceException e) {
                        log.error("Unable to restore the Environment", e);
                        throw new CommandException("Unable to restore the Environment", e);
                    }
    
                }
                else {
                    serverGroup = currentServerGroup;
                }
                
                // Each sub-request runs under the current request's user, has DEPENDENCY as its
                // source and is given the current request itself.
                BuildRequest subrequest = BuildRequest.createNonOriginatingRequest(
                        targetLife,
                        workflow,
                        serverGroup,
                        currentRequest.getUser(),
                        RequestSourceEnum.DEPENDENCY,
                        currentRequest);
                
                // Sub-requests carry the same batch id as the request that triggered them.
                subrequest.setRequestBatchId(currentRequest.getRequestBatchId());
                
                // only overwrite priority if the current Request is of a high priority
                if (currentRequest.getPriority().isHigh()) {
                    // Otherwise the sub-request keeps whatever priority
                    // createNonOriginatingRequest gave it.
                    subrequest.setPriority(currentRequest.getPriority());
                }

                // assign the properties to the request
                for(Map.Entry<String,String> entry : this.propertyName2Value.entrySet()) {
                    final String name = entry.getKey();
                    final String value = entry.getValue();
                    
                    // If the target workflow defines the property, the value is applied only when
                    // the user may override it; otherwise it is dropped without a message. The
                    // applied value is built by withValue from the workflow's own PropertyValue.
                    final WorkflowProperty property = workflow.getProperty(name);
                    if (property != null) {
                        if (property.isUserMayOverride()) {
                            PropertyValue pv = property.getPropertyValue().withValue(value);
                            subrequest.setPropertyValue(name, pv);
                        }
                    }
                    else {
                        // A property the target workflow does not define is still passed on as a
                        // plain string value.
                        subrequest.setPropertyValue(name, value, false);
                    }
                }
                
                subRequestList.add(subrequest);
            }
        }
        
        // Parallel mode hands all sub-requests to one command; an empty list still reaches the
        // executor.
        if (runInParallel) {
            RunMultipleWorkflowsCommand command =
                new RunMultipleWorkflowsCommand(getSecurePropertyValues(), subRequestList);
            
            getExecutor().execute(command, "Running Multiple Workflows In Parallel");
        }
        else {
            // Sequential mode runs one command per sub-request, in the order of the dependency
            // array. With runOnDepHierarchy that order comes from a HashSet and so is not defined.
            ListIterator<BuildRequest> subRequestItr = subRequestList.listIterator();
            while (subRequestItr.hasNext()) {
                BuildRequest subRequest = subRequestItr.next();                    
                Workflow workflow = subRequest.getWorkflow();
                BuildLife targetLife = subRequest.getBuildLife();
                Project targetProject = subRequest.getProject();
                String targetProjectName = subRequest.getProject().getName();
                // For example, with waitForWorkflow false, workflow Deploy on build life 42 of
                // project Core with id 7 gives "Request Workflow Deploy on BuildLife 42 of Project
                // Core (7)".
                String commandName = (waitForWorkflow ? "Run " : "Request ") + "Workflow "
                    + workflow.getName() + " on BuildLife " + targetLife.getId() + " of Project "
                    + targetProjectName + " (" + targetProject.getId() + ")";

                // Records on the sub-request which build life, project and workflow asked for it.
                subRequest.logMessage("Requested by Buildlife " + currentBuildLife.getId()
                        + " of Project " + currentProject.getName() + " ("
                        + currentProject.getId() + "), " + "Workflow " + currentWorkflow.getName()
                        + " (" + currentWorkflow.getId() + ")");
                
                RunWorkflowCommand command =
                    new RunWorkflowCommand(getSecurePropertyValues(), subRequest, waitForWorkflow);
                
                getExecutor().execute(command, commandName);
            }
        }
    }
    
    
    /**
     * Returns the direct dependencies as stored on the build life or, with runOnDepHierarchy,
     * every BuildLife reachable from it. Either way, the build life passed in is not part of the
     * result.
     */
    protected CodestationCompatableBuildLife[] buildBuildLifeArray(BuildLife buildLife) {
        CodestationCompatableBuildLife[] result = null;
        
        if (!this.runOnDepHierarchy) {
            result = buildLife.getDependencyBuildLifeArray();
        }
        else {
            result = getBuildLifeHeirarchy(buildLife);
        }
        return result;
    }

    /**
     * Flattens the tree into an array through a HashSet, so a dependency reached through several
     * paths appears once and the array order is not defined. For A depending on B and C, and B
     * depending on C, the result for A holds B and C only.
     */
    private CodestationCompatableBuildLife[] getBuildLifeHeirarchy(BuildLife buildLife) {
        CodestationCompatableBuildLife[] result = null;
        
        Set<CodestationCompatableBuildLife> buildLifeSet = 
            new HashSet<CodestationCompatableBuildLife>();
        getBuildLifeHierarchySet(buildLife, buildLifeSet);
        
        result = new CodestationCompatableBuildLife[buildLifeSet.size()];
        buildLifeSet.toArray(result);
        
        return result;
    }
    
    /**
     * Depth-first walk that adds each BuildLife dependency to the set and then recurses into it.
     * Dependencies of other types are neither added nor descended into.
     */
    private void getBuildLifeHierarchySet(BuildLife buildLife,
            Set<CodestationCompatableBuildLife> buildLifeSet) {
        if (buildLife == null) {
            throw new IllegalArgumentException("The parameter buildLife must be non-null.");
        }
        if (buildLifeSet == null) {
            throw new IllegalArgumentException("The parameter buildLifeSet must be non-null");
        }
        
        CodestationCompatableBuildLife[] dependencyBuildLives = buildLife.getDependencyBuildLifeArray();
        // The debug line is written only when there is a profile to name and a non-null array to
        // count.
        if (log.isDebugEnabled() && buildLife.getProfile() != null
                && dependencyBuildLives != null) {
            log.debug(buildLife.getProfile().getProjectAndWorkflowName() + " has "
                    + dependencyBuildLives.length + " dependencies");
        }
        // A null or empty dependency array ends this branch of the recursion.
        if ((dependencyBuildLives != null) && (dependencyBuildLives.length > 0)) {
            for (CodestationCompatableBuildLife dependencyBuildLife : dependencyBuildLives) {
                if (BuildLife.class.isInstance(dependencyBuildLife)) {
                    final BuildLife depBuildLife = (BuildLife) dependencyBuildLife;
                    // The result of add is not checked, so a dependency already in the set is
                    // walked again on each path that reaches it; the set still keeps one entry for
                    // it.
                    buildLifeSet.add(dependencyBuildLife);
                    getBuildLifeHierarchySet(depBuildLife, buildLifeSet);
                }
            }
        }
    }
}
