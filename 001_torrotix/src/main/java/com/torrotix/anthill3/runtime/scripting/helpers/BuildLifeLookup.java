package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class BuildLifeLookup
{
    private static final Logger log = Logger.getLogger(BuildLifeLookup.class);

    /**
     * The single instance behind the static methods that delegate to private instance methods.
     */
    private static BuildLifeLookup instance = new BuildLifeLookup();

    /**
     * JobTrace Property key for context.buildLifeId
     */
    public static final String BUILD_LIFE_CONTEXT_PROPERTY = "context.buildLifeId";
    
    /**
     * A build life from the lookup context wins. The current job trace is only consulted when the
     * context is absent or holds none. The result may still be null.
     */
    public static BuildLife getCurrent()
    {
        BuildLife result = null;
        LookupContext context = LookupContext.getCurrent();
        if (context != null) 
        {
            result = context.getBuildLife();
        }
        if (result == null)
        {
            result = getBuildLifeFromCurrentJob();
        }

        return result;
    }

    private static BuildLife getBuildLifeFromCurrentJob()
    {
        BuildLife buildLife = null;
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        // isInstance is false for a null trace, so that case skips straight to the property
        // fallback.
        if (BuildLifeJobTrace.class.isInstance(jobTrace))
        {
            BuildLifeJobTrace buildLifeJobTrace = (BuildLifeJobTrace) jobTrace;
            buildLife = buildLifeJobTrace.getBuildLife();
            // A build life that is not dirty is evicted from the current unit of work and fetched
            // again through its handle, so this method does not return the instance cached there.
            // A dirty one is returned as it is and keeps its unsaved state.
            if (buildLife != null && !buildLife.isDirty())
            {
                Handle handle = Handle.valueOf(buildLife);
                UnitOfWork.getCurrent().evict(handle);
                buildLife = (BuildLife) handle.dereference();
            }
        }
        // The fallback applies when the trace is not a build-life trace or gave no build life. It
        // reads the id stored under context.buildLifeId.
        if (buildLife == null && jobTrace != null) {
            String buildLifeIdStr = jobTrace.getProperty(BUILD_LIFE_CONTEXT_PROPERTY);

            // isNumeric accepts digits only, so values such as "-5" or "12a" are ignored and the
            // result stays null.
            if (!StringUtils.isEmpty(buildLifeIdStr) && StringUtils.isNumeric(buildLifeIdStr)) {
                try {
                    // A digit string beyond the long range, such as "99999999999999999999", makes
                    // valueOf throw. That exception is caught below and logged, like a failed
                    // restore.
                    Long buildLifeId = Long.valueOf(buildLifeIdStr);
                    buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
                }
                catch (Exception e) {
                    log.warn("Error loading build life from propety " + BUILD_LIFE_CONTEXT_PROPERTY + " where the value was " + buildLifeIdStr, e);
                }
            }
        }

        return buildLife;
    }

    /**
     * Returns null when there is no current project. Otherwise it uses the success status of that
     * project's status group.
     */
    public static BuildLife mostRecentSuccess()
    {
        BuildLife result = null;
        Project project = ProjectLookup.getCurrent();
        if (project != null)
        {
            Status status = project.getStatusGroup().getSuccessStatus();
            result = mostRecentByStatus(status);
        }
        return result;
    }
   
    /**
     * Returns null when there is no current project. Otherwise it uses the failure status of that
     * project's status group.
     */
    public static BuildLife mostRecentFailure()
    {
        BuildLife result = null;
        Project project = ProjectLookup.getCurrent();
        if (project != null)
        {
            Status status = project.getStatusGroup().getFailureStatus();
            result = mostRecentByStatus(status);
        }
        return result;
    }
    
    public static BuildLife mostRecentByStatus(Status status)
    {
        return mostRecentByStatusAndStamp(status, null);
    }

    /**
     * The name is resolved through StatusLookup before the search.
     */
    public static BuildLife mostRecentByStatus(String statusName)
    {
        return mostRecentByStatus(StatusLookup.getStatusByName(statusName));
    }

    public static BuildLife mostRecentByStatusAndStamp(Status status, String stampPattern)
    {
        // With a current build life, the search is limited to build lives before it in its
        // profile. Without one, the profile of the current job trace is searched.
        BuildLife result = instance.getMostRecentByStatusAndStamp(status, stampPattern);
        return result;
    }

    public static BuildLife mostRecentByStatusAndStamp(String statusName, String stampPattern)
    {
        return mostRecentByStatusAndStamp(StatusLookup.getStatusByName(statusName), stampPattern);
    }

    /**
     * Get the most recent successful BuildLife for the Project and Originating Workflow with Name
     * 
     * @param project the project
     * @param workflowName name of the originating workflow
     * @return BuildLife
     */
    public static BuildLife mostRecentSuccessForProjectAndWorkflowName(Project project, String workflowName) 
    {
        // The workflow name is resolved within the given project.
        Workflow workflow = WorkflowLookup.getForProjectAndName(project, workflowName);
        return mostRecentSuccessForWorkflow(workflow);
    }

    /**
     * Get the most recent successful BuildLife for the Originating Workflow.  The Originating Workflow is a 
     * BuildProfile's primary Workflow.  The current BuildLife is not used as the priorBuildLife.
     * @param workflow - the workflow
     * 
     * @throws IllegalArgumentException - if the workflow is not an Originating Workflow.
     * 
     * @return Most Recent BuildLife for Originating Workflow, or null if none is found.
     */
    public static BuildLife mostRecentSuccessForWorkflow(Workflow workflow)
    {
        return instance.getMostRecentSuccessForWorkflow(workflow);
    }
    
    /**
     * Get the most recent BuildLife with the named status for the Project and named Originating
     * Workflow.  The Originating Workflow is a BuildProfile's primary Workflow.  The current
     * BuildLife is not used as the priorBuildLife.
     * 
     * @param project - The Project
     * @param workflowName - name of the Originating Workflow
     * @param statusName - name of the Status
     * @return Most Recent Originating Workflow BuildLife 
     */
    public static BuildLife mostRecentForProjectWorkflowAndStatus(Project project, String workflowName, String statusName)
    {
        Workflow workflow = WorkflowLookup.getForProjectAndName(project, workflowName);
        // Both names are resolved within the given project, so a status of the same name in
        // another project is not used.
        Status status = StatusLookup.getStatusForProjectByName(project, statusName);
        return mostRecentForWorkflowAndStatus(workflow, status);
    }
    
    /**
     * Get the most recent BuildLife with the given status for the Originating Workflow.  The
     * Originating Workflow is a BuildProfile's primary Workflow.  The current BuildLife is not
     * used as the priorBuildLife.
     * 
     * @param workflow - The Workflow
     * @param status - The Status
     * @throws IllegalArgumentException - if the workflow is not an Originating Workflow.
     * @return Most Recent Originating Workflow BuildLife 
     */
    public static BuildLife mostRecentForWorkflowAndStatus(Workflow workflow, Status status)
    {
        return instance.getMostRecentForWorkflowAndStatus(workflow, status);
    }
    
    /**
     * Tells whether the secondary workflow has been executed at some point in time for the BuildLife.
     * 
     * @param buildLife the BuildLife
     * @param workflow the workflow
     * @return true if the workflow ever executed previously for this BuildLife, otherwise false.
     */
    public static boolean hasExecutedSecondaryWorkflow(BuildLife buildLife, Workflow workflow)
    {
        boolean hasExecuted = false;
        WorkflowCase[] workflowCases;
        try
        {
            workflowCases = WorkflowCaseFactory.getInstance().restoreArrayForBuildLife(buildLife);
            // Any case of the workflow counts, whatever its status. See
            // hasExecutedSecondaryWorkflowWithSuccess for the success-only check.
            for (WorkflowCase workflowCase : workflowCases)
            {
                if (workflow.equals(workflowCase.getWorkflow()))
                {
                    hasExecuted = true;
                    break;
                }
            }
        }
        catch (PersistenceException e)
        {
            // Wraps the checked exception in an unchecked one so callers need not declare it.
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        
        return hasExecuted;
    }

    /**
     * Tells whether the secondary workflow has been successfully executed at some point in time for
     * the BuildLife.
     *
     * @param buildLife the BuildLife
     * @param workflow the workflow
     * @return true if the workflow ever completed successfully for this BuildLife, otherwise false.
     */
    public static boolean hasExecutedSecondaryWorkflowWithSuccess(BuildLife buildLife, Workflow workflow)
    {
        boolean hasExecuted = false;
        WorkflowCase[] workflowCases;
        try
        {
            workflowCases = WorkflowCaseFactory.getInstance().restoreArrayForBuildLife(buildLife);
            for (WorkflowCase workflowCase : workflowCases)
            {
                // Only COMPLETE and COMPLETE_WARN count as success. Failed, running or other cases
                // of the same workflow are ignored.
                if (workflow.equals(workflowCase.getWorkflow())
                    && (WorkflowStatusEnum.COMPLETE.equals(workflowCase.getStatus()) || WorkflowStatusEnum.COMPLETE_WARN.equals(workflowCase.getStatus())))
                {
                    hasExecuted = true;
                    break;
                }
            }
        }
        catch (PersistenceException e)
        {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }

        return hasExecuted;
    }

    /**
     * Note:  The buildLife passed in must occur after the 'since' buildLife.  An IllegalArgumentException
     * will be thrown if otherwise.  
     *  
     * A PersistenceRuntimeException is thrown if the build lives in between cannot be loaded.
     * 
     * @param buildLife the last BuildLife
     * @param since the earlier BuildLife
     * @return all the BuildLives between 'buildLife' to 'since' including 'buildLife'.
     */
    public static BuildLife[] getBuildLivesSince(BuildLife buildLife, BuildLife since)
    {
        return getBuildLivesSinceWithStamp(buildLife, since, null);
    }

    /**
     * Note:  The buildLife passed in must occur after the 'since' buildLife.  An IllegalArgumentException
     * will be thrown if otherwise.
     *
     * A PersistenceRuntimeException is thrown if the build lives in between cannot be loaded.
     *
     * @param buildLife the last BuildLife
     * @param since the earlier BuildLife
     * @param stampPattern The pattern to match the BuildLife stamp.
     * @return all the BuildLives between 'buildLife' to 'since' including 'buildLife'.
     */
    public static BuildLife[] getBuildLivesSinceWithStamp(BuildLife buildLife, BuildLife since, String stampPattern)
    {
        List<BuildLife> buildLifeList = new ArrayList<BuildLife>();
        // Equal start dates pass this check. Only a buildLife that started strictly earlier than
        // since is rejected.
        if (buildLife.getStartDate().before(since.getStartDate()))
        {
            throw new IllegalArgumentException("The range of build life activity is not correct. The previous build life occurred after the end build life.");
        }

        // When both arguments are the same build life, the result is an empty array.
        if (!buildLife.equals(since))
        {
            try
            {
                Collections.addAll(buildLifeList, BuildLifeFactory.getInstance().restoreAllBetweenWithStamp(buildLife, since, stampPattern));
            }
            catch (PersistenceException e)
            {
                throw new PersistenceRuntimeException(e);
            }

            // buildLife always comes last, after the build lives the factory returns. since is not
            // added.
            buildLifeList.add(buildLife);
        }
        return buildLifeList.toArray(new BuildLife[0]);
    }

    /**
     * Note:  The buildLife passed in must occur after the 'since' buildLife.  An IllegalArgumentException
     * will be thrown if otherwise.  
     * 
     * A PersistenceRuntimeException is thrown if the build lives in between cannot be loaded.
     * 
     * @param buildLife the last BuildLife
     * @param since the earlier BuildLife
     * @return all the BuildLives between 'buildLife' to 'since' including both 'buildLife' and 'since'
     */
    public static BuildLife[] getBuildLivesSinceInclusive(BuildLife buildLife, BuildLife since)
    {
        return getBuildLivesSinceInclusiveWithStamp(buildLife, since, null);
    }

    /**
     * Note:  The buildLife passed in must occur after the 'since' buildLife.  An IllegalArgumentException
     * will be thrown if otherwise.
     *
     * A PersistenceRuntimeException is thrown if the build lives in between cannot be loaded.
     *
     * @param buildLife the last BuildLife
     * @param since the earlier BuildLife
     * @param stampPattern The pattern to match the BuildLife stamp.
     * @return all the BuildLives between 'buildLife' to 'since' including both 'buildLife' and 'since'
     */
    public static BuildLife[] getBuildLivesSinceInclusiveWithStamp(BuildLife buildLife, BuildLife since, String stampPattern)
    {
        List<BuildLife> buildLifeList = new ArrayList<BuildLife>();
        if (buildLife.getStartDate().before(since.getStartDate()))
        {
            throw new IllegalArgumentException("The range of build life activity is not correct. The previous build life occurred after the end build life.");
        }

        // Even in this inclusive variant, equal arguments give an empty array rather than one
        // holding since.
        if (!buildLife.equals(since)) {
            // Order of the result: since first, then the factory's build lives, then buildLife.
            buildLifeList.add(since);
            try {
                Collections.addAll(buildLifeList, BuildLifeFactory.getInstance().restoreAllBetweenWithStamp(buildLife, since, stampPattern));
            }
            catch (PersistenceException e)
            {
                throw new PersistenceRuntimeException(e);
            }

            buildLifeList.add(buildLife);
        }
        return buildLifeList.toArray(new BuildLife[0]);
    }

    /**
     * Collected in a set, so build lives reached through several dependency paths appear once. The
     * array therefore has no defined order.
     */
    public static BuildLife[] getBuildLivesSinceWithDependencies(BuildLife buildLife, BuildLife since)
    {
        Set<BuildLife> blSet = new HashSet<BuildLife>();
        getBuildLivesSinceWithDependencies(buildLife, since, blSet);

        BuildLife[] blArray = new BuildLife[blSet.size()];
        blSet.toArray(blArray);
        return blArray;
    }

    /**
     * Gathers the chain from since to buildLife. For each dependency profile of buildLife, it also
     * gathers that dependency's chain back to the dependency that since, or a later build life,
     * used for the same profile.
     */
    private static void getBuildLivesSinceWithDependencies(BuildLife buildLife, BuildLife since, Set<BuildLife> blSet)
    {
        if (!buildLife.equals(since))
        {
            // Add this build life and the ones since 'since' directly to our return list
            Collections.addAll(blSet, getBuildLivesSince(buildLife, since));

            // Get the profiles and the dependency for this build life
            Map<BuildProfile, BuildLife> profile2dependency =
                getBuildLifeDependenciesByProfile(buildLife);

            // Get the profiles and dependency for the 'since' build life
            Map<BuildProfile, BuildLife> prevProfile2dependency =
                getBuildLifeDependenciesByProfile(since);

            // Iterate over the dependencies for the current build life
            for (Map.Entry<BuildProfile, BuildLife> entry : profile2dependency.entrySet())
            {
                BuildProfile profile = entry.getKey();
                BuildLife dependency = entry.getValue();

                // Lookup if the 'since' build life has a dependency on this profile
                BuildLife prevDependency = prevProfile2dependency.get(profile);

                // If 'since' didn't directly depend on this profile then walk the build life
                // chain forward until we hit the current build life
                if (prevDependency == null) {
                    boolean prevDepFound = false;

                    // Walks forward from the build life after since and stops before reaching
                    // buildLife. The first build life found with a dependency on the profile
                    // supplies prevDependency.
                    BuildLife tmpSince = since.getNextBuildLife();
                    // stop if we hit our original current build life or found the prev dependency
                    while (tmpSince != null && !buildLife.equals(tmpSince) && !prevDepFound) {
                        Map<BuildProfile, BuildLife> tmpProfile2dependency =
                            getBuildLifeDependenciesByProfile(tmpSince);

                        prevDependency = tmpProfile2dependency.get(profile);
                        if (prevDependency != null) {
                            prevDepFound = true;
                        }
                        tmpSince = tmpSince.getNextBuildLife();
                    }
                }
                
                // getBuildLivesSince throws IllegalArgumentException if this dependency started
                // before the earlier dependency.
                if (prevDependency != null) {
                    // add the build lives of the dependency since the previous dependency
                    Collections.addAll(blSet, getBuildLivesSince(dependency, prevDependency));
                }
                else {
                    // just add the dependency to be safe
                    blSet.add(dependency);
                }
            }
        }
    }
    
    /**
     * A null build life yields an empty map.
     */
    private static Map<BuildProfile, BuildLife> getBuildLifeDependenciesByProfile(
        CodestationCompatableBuildLife buildLife)
    {
        Map<BuildProfile, BuildLife> result = new HashMap<BuildProfile, BuildLife>();
        if (buildLife != null)
        {
            getBuildLifeDependenciesByProfile(result, buildLife);
        }

        return result;
    }

    /**
     * Depth-first walk over all transitive dependencies. The first build life found for a profile
     * is kept, and the containsKey check also stops the walk from descending into a profile twice.
     * Dependencies that are not BuildLife instances are skipped.
     */
    private static void getBuildLifeDependenciesByProfile(Map<BuildProfile, BuildLife> result,
                                                          CodestationCompatableBuildLife buildLife)
    {
        for (CodestationCompatableBuildLife dependency : buildLife.getDependencyBuildLifeArray())
        {
            if (dependency instanceof BuildLife)
            {
                BuildLife depBuildLife = (BuildLife) dependency;
                BuildProfile profile = depBuildLife.getProfile();

                // Only keep the first dependency found for each profile.
                if (!result.containsKey(profile))
                {
                    result.put(profile, depBuildLife);

                    // Depth-first search
                    getBuildLifeDependenciesByProfile(result, depBuildLife);
                }
            }
        }
    }
    
    /**
     * No instances outside this class. The static methods use the single shared instance.
     */
    private BuildLifeLookup()
    {
    }
   

    private BuildLife getMostRecentByStatus(Status status)
    {
        BuildLife result = null;
        BuildLife current = BuildLifeLookup.getCurrent();
        if (current == null)
        {
            throw new AnthillRuntimeException("No current build life found"); 
        }
        
        BuildProfile profile = current.getProfile();
        try
        {
            BuildLifeFactory factory = BuildLifeFactory.getInstance();
            result = factory.restorePriorMostRecentForProfileAndStatus(current, profile, status);
        }
        catch (PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
        
        return result;
    }

    private BuildLife getMostRecentByStatusAndStamp(Status status, String stampPattern)
    {
        BuildLife result = null;
        BuildLifeFactory factory = BuildLifeFactory.getInstance();

        BuildLife current = BuildLifeLookup.getCurrent();
        try
        {
            if (current != null)
            {
                BuildProfile profile = current.getProfile();
                result = factory.restorePriorMostRecentForProfileAndStatusAndStamp(current, profile, status, stampPattern);
            }
            else
            {
                // Reached only when there is no current build life. The profile then comes from
                // the current job trace, and there is no prior build life to search before.
                JobTrace jobTrace = JobTraceLookup.getCurrent();
                if (jobTrace == null)
                {
                    throw new AnthillRuntimeException("No current build life or job trace found");
                }
                BuildProfile profile = jobTrace.getBuildProfile();
                result = factory.restoreMostRecentForProfileAndStatusAndStampValue(profile, status, stampPattern);
            }
        }
        catch (PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }

        return result;
    }

    private BuildLife getMostRecentSuccessForWorkflow(Workflow workflow)
    {
        BuildLife result = null;
        
        // Only a workflow with a build profile is accepted as originating.
        if (workflow.getBuildProfile() == null) 
        {
            throw new IllegalArgumentException("Workflow must be an Originating-Workflow");
        }

        try
        {
            BuildLifeFactory blFactory = BuildLifeFactory.getInstance();
            result = blFactory.restorePriorMostRecentSuccessForProfile(null, workflow.getBuildProfile());
        } 
        catch (PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
        
        return result;
    }


    private BuildLife getMostRecentForWorkflowAndStatus(Workflow workflow, Status status)
    {
        BuildLife result = null;

        // Same originating-workflow rule as getMostRecentSuccessForWorkflow.
        if (workflow.getBuildProfile() == null)
        {
            throw new IllegalArgumentException("Workflow must be an Originating-Workflow");
        }

        try
        {
            BuildLifeFactory blFactory = BuildLifeFactory.getInstance();
            result = blFactory.restorePriorMostRecentForProfileAndStatus(null, workflow.getBuildProfile(), status);
        }
        catch (PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }

        return result;
    }
}
