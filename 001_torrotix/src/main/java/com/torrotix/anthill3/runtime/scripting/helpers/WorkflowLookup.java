/*
 * Static helpers that find the workflow or workflow case a script is running for by falling back
 * through several sources in a fixed order, plus a lookup by project and name and deprecated ones
 * that derive dependency workflows from a workflow's build profile. The current-case and
 * current-workflow lookups read the current state through LookupContext, JobTraceLookup and
 * BuildRequestLookup, and return null when none yields a value. The direct-only dependency lookup
 * drops repeated and indirect dependencies by walking the dependency graph recursively.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.codestation2.domain.project.AnthillProject;

import java.util.HashSet;

public final class WorkflowLookup {

    ////////////////////////////////////////
    // Lookup Methods
    ////////////////////////////////////////

    public static WorkflowCase getCurrentCase() {
        WorkflowCase result = null;

        // The script's LookupContext wins when it holds a case; the current job trace is consulted
        // only when it yields none.
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            result = context.getWorkflowCase();
        }

        if (result == null) {
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            // isInstance is false for a null trace, so no separate null check is needed.
            if (WorkflowDefinitionJobTrace.class.isInstance(jobTrace)) {
                WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace)jobTrace;
                result = wdJobTrace.getWorkflowCase();
                // A clean case is evicted from the current unit of work and dereferenced again
                // through its handle, so the caller gets it as the unit of work supplies it now,
                // not the instance held by the job trace; a dirty case is returned as is so its
                // pending changes are kept.
                if (result != null && !result.isDirty()) {
                    Handle handle = Handle.valueOf(result);
                    UnitOfWork.getCurrent().evict(handle);
                    result = (WorkflowCase)handle.dereference();
                }
            }
        }

        return result;
    }

    public static Workflow getCurrent() {
        Workflow result = null;

        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            result = context.getWorkflow();
        }

        if (result == null) {
            WorkflowCase workflowCase = WorkflowLookup.getCurrentCase();
            if (workflowCase != null) {
                result = workflowCase.getWorkflow();
            }
        }

        if (result == null) {
            // Last source is the current build request's workflow; if that is absent too, the
            // method returns null.
            BuildRequest request = BuildRequestLookup.getCurrent();
            if (request != null) {
                result = request.getWorkflow();
            }
        }

        return result;
    }

    @Deprecated
    public static Workflow getRequested() {
        return getCurrent();
    }

    /**
     * Gets the workflow for the given project and workflow name.
     */
    public static Workflow getForProjectAndName(Project project, String workflowName) {
        Workflow result = null;

        try {
            WorkflowFactory wFactory = WorkflowFactory.getInstance();
            result = wFactory.restoreForProjectAndWorkflowName(project, workflowName);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        return result;
    }

    @Deprecated
    public static Workflow[] getDependencyWorkflowsFor(Workflow workflow) {
        // Only direct dependencies on an AnthillProject are followed, one level deep; the set
        // removes duplicates when dependencies share a workflow, and the array's order is
        // unspecified.
        HashSet workflowSet = new HashSet();

        if (workflow.getBuildProfile() != null) {
            Dependency[] dependencyArray = workflow.getBuildProfile().getDependencyArray();
            for (int i = 0; i < dependencyArray.length; i++) {
                if (dependencyArray[i].getDependency() instanceof AnthillProject) {
                    AnthillProject project = (AnthillProject)dependencyArray[i].getDependency();
                    workflowSet.add(project.getBuildProfile().getWorkflow());
                }
            }
        }

        Workflow[] result = new Workflow[workflowSet.size()];
        workflowSet.toArray(result);
        return result;
    }

    @Deprecated
    public static Workflow[] getDirectOnlyDependencyWorkflowsFor(Workflow workflow) {
        // workflowSet holds the candidates; eliminatedSet remembers removed workflows so a later
        // occurrence is not added back.
        HashSet workflowSet = new HashSet();
        HashSet eliminatedSet = new HashSet(); // Workflows eliminated must be tracked so not to reincorporate

        if (workflow.getBuildProfile() != null) {
            Dependency[] dependencyArray = workflow.getBuildProfile().getDependencyArray();

            for (int i = 0; i < dependencyArray.length; i++) {
                if (dependencyArray[i].getDependency() instanceof AnthillProject) {
                    AnthillProject project = (AnthillProject)dependencyArray[i].getDependency();
                    Workflow depWorkflow = project.getBuildProfile().getWorkflow();
                    // A workflow seen a second time is dropped for good: with dependencies A, B,
                    // A, the first A and then B are added, the second A removes A and records it,
                    // so only B survives this pass and a third A would be ignored.
                    if (workflowSet.contains(depWorkflow)) {
                        workflowSet.remove(depWorkflow);
                        eliminatedSet.add(depWorkflow);
                    }
                    else if (!eliminatedSet.contains(depWorkflow)) {
                        workflowSet.add(depWorkflow);
                    }
                }
            }

            // Eliminate any workflows down the dependency chain that have dependencies on members in
            // workflowSet or eliminatedSet from above
            for (int i = 0; i < dependencyArray.length; i++) {
                if (dependencyArray[i].getDependency() instanceof AnthillProject) {
                    AnthillProject project = (AnthillProject)dependencyArray[i].getDependency();
                    // Second pass: any candidate reachable through a direct dependency's own
                    // dependencies is removed. With direct dependencies W1 and W2, where W1's
                    // profile depends on W2, W2 is removed and the result is just W1.
                    eliminateIndirectDependencies(project.getBuildProfile(), workflowSet, eliminatedSet);
                }
            }
        }

        Workflow[] result = new Workflow[workflowSet.size()];
        workflowSet.toArray(result);
        return result;
    }

    /**
     * Depth-first walk over the AnthillProject dependencies below profile, moving each reached
     * candidate from workflowSet to eliminatedSet; both sets are changed in place.
     */
    private static void eliminateIndirectDependencies(BuildProfile profile, HashSet workflowSet,
                                               HashSet eliminatedSet) {
        // Eliminate any workflows down the dependency chain that have dependencies on members in
        // workflowSet or eliminatedSet from above
        Dependency[] dependencyArray = profile.getDependencyArray();
        for (int i = 0; i < dependencyArray.length; i++) {
            if (dependencyArray[i].getDependency() instanceof AnthillProject) {
                AnthillProject project = (AnthillProject)dependencyArray[i].getDependency();
                BuildProfile depProfile = project.getBuildProfile();
                Workflow depWorkflow = depProfile.getWorkflow();

                if (workflowSet.contains(depWorkflow)) {
                    workflowSet.remove(depWorkflow);
                    eliminatedSet.add(depWorkflow);
                }

                // Recurses even when the workflow was not a candidate, so candidates reachable
                // only at deeper levels are also removed.
                eliminateIndirectDependencies(depProfile, workflowSet, eliminatedSet);
            }
        }
    }

    ////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////

    private WorkflowLookup() {
    }
}
