package com.torrotix.anthill3.domain.buildlife;

import com.google.inject.Inject;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.label.Label;
import com.torrotix.anthill3.domain.label.LabelFactory;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.RestoreAllForProjectDelegate;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.logging.LoggerInterface;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.query.QueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.Validate;

/**
 * Factory for build lives
 *
 */
public class BuildLifeFactory extends Factory {
    
    
    @Inject
    private static BuildLifeFactory instance = new BuildLifeFactory();  
    
    
    public static BuildLifeFactory getInstance() { return instance; }
    
    
    /**
     * Constructor
     */
    protected BuildLifeFactory() {
        // Protected so subclasses can be created; other code obtains the shared instance through
        // getInstance.
        super();
    }


    /**
     * Gets an existing build life
     * 
     * @param id id of an existing build life
     * @exception PersistenceException
     */
    public BuildLife restore(Long id) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Restores through the current unit of work, so the result belongs to that scope.
        return scope.restore(BuildLife.class, id);
    }
    
    
    /**
     * Gets all the build lives that are associated with the given repo change set
     * 
     * @param revision RepoChangeSet to get build lives for
     * @return              Array of matching build lives
     * @exception PersistenceException
     */
    public BuildLife[] restoreForChangeSet(RepositoryChangeSet revision) 
    throws PersistenceException {
        return restoreForChangeSet(Handle.valueOf(revision));
    }
    
    /**
     * Gets all the build lives that are associated with the given repo change set
     * 
     * @param revision RepoChangeSet Handle to get build lives for
     * @return              Array of matching build lives
     * @exception PersistenceException
     */
    public BuildLife[] restoreForChangeSet(Handle revision) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Arguments follow the order of the Class[] entries. Every delegate call in this class
        // uses that pattern, so adding a parameter means changing both lists together.
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreForChangeSet", new Class[] {Handle.class}, revision);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Finds all the buildlives associated with a given Issue
     * 
     * @param issue     Issue to match
     * @return          Array of matching BuildLife objects
     * @exception PersistenceException
     */
    public BuildLife[] restoreAllForIssue(Issue issue) 
    throws PersistenceException {
        return restoreAllForIssue(Handle.valueOf(issue));
    }
    
    /**
     * Finds all the buildlives associated with a given Issue
     * 
     * @param issueHandle     Handle of the Issue to match
     * @return          Array of matching BuildLife objects
     * @exception PersistenceException
     */
    public BuildLife[] restoreAllForIssue(Handle issueHandle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllForIssue", new Class[] {Handle.class}, issueHandle);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Finds all the build lifes associated with a given Issue and Project
     * 
     * @param issue     Issue to match
     * @param project   Project to match
     * @return          Array of matching BuildLife objects
     * @exception PersistenceException
     */
    public BuildLife[] restoreAllForIssueAndProject(Issue issue, Project project) 
    throws PersistenceException {
        return restoreAllForIssueAndProject(Handle.valueOf(issue), Handle.valueOf(project));
    }
    
    /**
     * Finds all the build lifes associated with a given Issue and Project
     * 
     * @param issueHandle     Handle of the Issue to match
     * @param projectHandle   Project Handle to match
     * @return          Array of matching BuildLife objects
     * @exception PersistenceException
     */
    public BuildLife[] restoreAllForIssueAndProject(Handle issueHandle, Handle projectHandle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllForIssueAndProject", new Class[] {Handle.class, Handle.class}, issueHandle, projectHandle);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Finds all the build lifes associated with a given Issue and Process
     * 
     * @param issue     Issue to match
     * @param workflow   Process to match
     * @return          Array of matching BuildLife objects
     * @exception PersistenceException
     */
    public BuildLife[] restoreAllForIssueAndWorkflow(Issue issue, Workflow workflow) 
    throws PersistenceException {
        return restoreAllForIssueAndWorkflow(Handle.valueOf(issue), Handle.valueOf(workflow));
    }
    
    /**
     * Finds all the build lifes associated with a given Issue and Process
     * 
     * @param issueHandle     Handle of the Issue to match
     * @param workflowHandle   Process Handle to match
     * @return          Array of matching BuildLife objects
     * @exception PersistenceException
     */
    public BuildLife[] restoreAllForIssueAndWorkflow(Handle issueHandle, Handle workflowHandle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllForIssueAndWorkflow", new Class[] {Handle.class, Handle.class}, issueHandle, workflowHandle);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Counts all build lives.
     * 
     * @return number of build lives
     * @exception PersistenceException
     */
    public Integer getCount() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, "getCount", new Class[0]);
        return (Integer) scope.executeDelegate(delegate);
    }
    
    /**
     * Retrieve all the build lives.
     * 
     * @return Collection of build lives
     * @throws PersistenceException
     */
    public BuildLife[] restoreAll() throws PersistenceException {
        // scope.restoreAll returns Persistent[], and that array cannot be cast to BuildLife[]. The
        // elements are therefore copied into a new array of the right type; an empty result gives
        // an empty array.
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(BuildLife.class);
        BuildLife[] result = new BuildLife[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;                                                  
    }
    
    
    /**
     * Retrieve all the current pre-flight build lives.
     * 
     * @return Collection of build life
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllPreflight() throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllPreflight", new Class[0]);
        BuildLife[] result = (BuildLife[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    
    /**
     * Retrieve all the current pre-flight build lives for the workflow
     * 
     * @param workflow   The workflow
     * @return Collection of build life
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllPreflightForWorkflow(Workflow workflow) throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllPreflightForWorkflow", new Class[] {Handle.class}, new Handle(workflow));
        
        BuildLife[] result = (BuildLife[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    
    /**
     * Retrieve all the current pre-flight build lives for the project
     * 
     * @param project  The project
     * @return Collection of build life
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllPreflightForProject(Project project) throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllPreflightForProject", new Class[] {Handle.class}, new Handle(project));
        BuildLife[] result = (BuildLife[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    
    /**
     * Retrieve all build life objects for the project.
     * 
     * @param project               The project
     * 
     * @return All the build lives for the project.  Includes the pre-flight ones.
     * 
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllForProject(Project project) throws PersistenceException {
        return restoreAllForProject(Handle.valueOf(project));
    }
    
    /**
     * Retrieve all build life objects for the project.
     * 
     * @param projectHandle         Handle of the project
     * 
     * @return All the build lives for the project.  Includes the pre-flight ones.
     * 
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllForProject(Handle projectHandle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreAllForProjectDelegate delegate =
            new RestoreAllForProjectDelegate(projectHandle, BuildLife.class);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * @param name
     * @param value
     * 
     * @return All the build life objects associated with the name and matching the value
     * 
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllForBuildLifeProperty(String name, String value) 
    throws PersistenceException {
        // Validate.notEmpty throws NullPointerException for a null name and
        // IllegalArgumentException for an empty one. The value is not checked and may be null.
        Validate.notEmpty(name, "A name must be specified");

        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllForBuildLifeProperty", new Class[] {String.class, String.class}, name, value);
        BuildLife[] result = (BuildLife[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    
    /**
     * Restore all of the build lives for a given Label object
     * 
     * @param label The label
     * 
     * @return All the build lives with the label.
     * 
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllForLabel(Label label) throws PersistenceException {
        // The label is looked up by its handle, so it must exist and already have an id. Both
        // cases fail with IllegalArgumentException before any query runs.
        if (label == null) {
            throw new IllegalArgumentException("Label must not be null.");
        }
        
        if (label.getId() == null) {
            throw new IllegalArgumentException("Label must be persisted first.");
        }

        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllForLabel", new Class[] {Handle.class}, Handle.valueOf(label));
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Get builds with labels for the workflow.
     * 
     * @param workflow
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllWithLabelsForWorkflow(Workflow workflow) throws PersistenceException {
        // Same preconditions as restoreAllForLabel: the workflow must be non-null and already
        // persisted.
        if (workflow == null) {
            throw new IllegalArgumentException("Workflow must not be null.");
        }
        
        if (workflow.getId() == null) {
            throw new IllegalArgumentException("Workflow must be persisted first.");
        }

        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllWithLabelsForWorkflow", new Class[] {Handle.class}, Handle.valueOf(workflow));
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Gets all build life ids for a workflow except for pre-flights
     * 
     * @param workflow The workflow  
     * @throws PersistenceException
     */
    public long[] getNonPreflightIdsForWorkflow(Workflow workflow) throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        // Returns raw ids, not BuildLife objects, through the non-persistent delegate.
        GenericDelegate delegate = 
            new GenericNonPersistentDelegate(
            BuildLife.class, "getNonPreflightIdsForWorkflow", new Class[] {Handle.class}, new Handle(workflow));
        return (long[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Gets all build life ids for a project except for pre-flights
     * 
     * @param project The project  
     * @throws PersistenceException
     */
    public long[] getNonPreflightIdsForProject(Project project) throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        // Returns raw ids, not BuildLife objects, through the non-persistent delegate.
        GenericDelegate delegate = 
            new GenericNonPersistentDelegate(
            BuildLife.class, "getNonPreflightIdsForProject", new Class[] {Handle.class}, new Handle(project));
        return (long[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Gets all the build lives
     * 
     * @param profile profile to match
     * @return list of build lives
     */
    public BuildLife[] restoreAllForProfile(BuildProfile profile)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllForProfile", new Class[] {Handle.class}, new Handle(profile));
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Gets all the active build lives
     * 
     * @param profile profile to match
     * @return list of build lives
     */
    public BuildLife[] restoreAllActiveForProfile(BuildProfile profile)
    throws PersistenceException {
        // Filtering happens in memory after restoring every build life of the profile. The list
        // capacity is set to the full count because that is the largest possible size. A profile
        // with no build lives, or only inactive ones, yields an empty array.
        ArrayList<BuildLife> resultList = new ArrayList<BuildLife>();
        BuildLife[] result = restoreAllForProfile(profile);
        resultList.ensureCapacity(result.length);
    
        for (BuildLife element : result) {
            if (element.isActive()) {
                resultList.add(element);
            }
        }

        result = new BuildLife[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    /**
     * Gets the most recent build lives for a profile and status
     * 
     * @param profile The profile  
     * @return list of build lives
     */
    public BuildLife[] restoreAllRecentForProfileAndStatus(BuildProfile profile, Status status, Integer max)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllRecentForProfileAndStatus", new Class[] {Long.class, Long.class, Integer.class}, profile.getId(), (status == null) ? null : status.getId(), max);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Gets the most recent build lives for a profile and status
     * sorted by date assigned
     * 
     * @param profile The profile
     * @return list of build lives
     */
    public BuildLife[] restoreAllRecentForProfileAndStatusByDateAssigned(BuildProfile profile, Status status, Integer max)
    throws PersistenceException {
        // Unlike restoreAllRecentForProfileAndStatus, this variant requires all three arguments.
        // Validate.notNull throws NullPointerException before the unit of work is touched.
        Validate.notNull(profile, "BuildProfile can not be null");
        Validate.notNull(status, "Status can not be null");
        Validate.notNull(max, "Maximum can not be null");
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, "restoreAllRecentForProfileAndStatusByDateAssigned", 
            new Class[] {Long.class, Long.class, Integer.class}, profile.getId(), status.getId(), max);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Gets the parents for a specified buildLife.
     * 
     * @param live   BuildLife to evaluate
     * @return      Array of handles for the parents of the buildlife
     * @exception PersistenceException
     */
    public Handle[] restoreAllParentsForBuildLife(BuildLife live)
    throws PersistenceException {
        return restoreAllParentsForBuildLife(Handle.valueOf(live));
    }
    
    
    public Handle[] restoreAllParentsForBuildLife(Handle liveHandle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Returns handles, not restored BuildLife objects.
        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(
                BuildLife.class, "restoreParentsForBuildLife", 
                new Class[] { Handle.class }, liveHandle);
        
        return (Handle[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Gets the active parents for a specified buildLife.
     *
     * @param live   BuildLife to evaluate
     * @return      Array of handles for the parents of the buildlife
     * @exception PersistenceException
     */
    public Handle[] restoreAllActiveParentsForBuildLife(BuildLife live)
    throws PersistenceException {
        return restoreAllActiveParentsForBuildLife(Handle.valueOf(live));
    }
    
    
    /**
     * Checks whether the build life has active parents.
     */
    public boolean hasActiveParentsForBuildLife(BuildLife live) 
    throws PersistenceException {
        return hasActiveParentsForBuildLife(Handle.valueOf(live));
    }
    
    
    public Handle[] restoreAllActiveParentsForBuildLife(Handle liveHandle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
            BuildLife.class, "restoreActiveParentsForBuildLife", 
            new Class[] { Handle.class }, liveHandle);
        
        return (Handle[]) scope.executeDelegate(delegate);
    }
    
    
    public boolean hasActiveParentsForBuildLife(Handle liveHandle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
            BuildLife.class, "hasActiveParentsForBuildLife", 
            new Class[] { Handle.class }, liveHandle);
        
        // The delegate result is unboxed from Boolean, so a null result would throw
        // NullPointerException here.
        return (Boolean) scope.executeDelegate(delegate);
    }

    /**
     * Gets the inactive parents for a specified buildLife.
     * 
     * @param live   BuildLife to evaluate
     * @return      Array of handles for the parents of the buildlife
     * @exception PersistenceException
     */
    public Handle[] restoreAllInactiveParentsForBuildLife(BuildLife live)
    throws PersistenceException {
        return restoreAllInactiveParentsForBuildLife(Handle.valueOf(live));
    }
    
    
    public Handle[] restoreAllInactiveParentsForBuildLife(Handle liveHandle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(
                BuildLife.class, "restoreInactiveParentsForBuildLife", 
                new Class[] { Handle.class }, liveHandle);
        
        return (Handle[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Restore the previous build life that is active and for the same profile as this build life
     * 
     * @param buildLife   BuildLife 
     * @return      A build life
     * @exception PersistenceException
     */
    public BuildLife restorePreviousActiveBuildLifeForProfile(BuildLife buildLife) 
    throws PersistenceException {
        BuildLife previous = null;
        
        
        // Asks for at most one build life. A null or empty array means there is no earlier active
        // build life, and null is returned.
        BuildLife[] buildLives = restorePreviousActiveBuildLivesForProfile(buildLife, 1);
        
        if (buildLives != null && buildLives.length > 0) {
            previous = buildLives[0];
        }
        
        return previous;
    }
    
    
    /**
     * Restore the previous build life that is active and for the same profile as this build life
     * 
     * @param buildLife     BuildLife 
     * @return              A list of build lives
     * @exception PersistenceException
     */
    public BuildLife[] restorePreviousActiveBuildLivesForProfile(BuildLife buildLife, int amount) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restorePreviousActiveBuildLivesForProfile", 
            new Class[] {BuildLife.class, Integer.class}, buildLife, amount);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    
    /**
     * Restore the next build life that is active and for the same profile as this build life
     * 
     * @param buildLife     BuildLife 
     * @return              A build life
     * @exception PersistenceException
     */
    public BuildLife restoreNextActiveBuildLifeForProfile(BuildLife buildLife) 
    throws PersistenceException {
        BuildLife previous = null;
        
        
        // Follows the same single-result pattern as restorePreviousActiveBuildLifeForProfile, but
        // looks forward instead of back.
        BuildLife[] buildLives = restoreNextActiveBuildLivesForProfile(buildLife, 1);
        
        if (buildLives != null && buildLives.length > 0) {
            previous = buildLives[0];
        }
        
        return previous;
    }
    
    
    /**
     * Restore the next build life that is active and for the same profile as this build life
     * 
     * @param buildLife     BuildLife 
     * @return              A list of build lives
     * @exception PersistenceException
     */
    public BuildLife[] restoreNextActiveBuildLivesForProfile(BuildLife buildLife, int amount) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreNextActiveBuildLivesForProfile", 
            new Class[] {BuildLife.class, Integer.class}, buildLife, amount);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    
    /**
     * Get the prior most recent successful buildlife.
     * 
     * @param current  The current buildlife in question.
     * 
     * @param profile           Profile of the buildlives.
     * 
     * @return The most recent build life, or null.
     * 
     * @exception PersistenceException
     */
    public BuildLife restorePriorMostRecentSuccessForProfile(BuildLife current, BuildProfile profile)  throws PersistenceException {
        
        BuildLife result = null;
        
        // With no project or no status group there is no success status to search for, so null is
        // returned without a query. A null profile throws NullPointerException.
        if (profile.getProject() != null && profile.getProject().getStatusGroup() != null) {
            result = restorePriorMostRecentForProfileAndStatus(current, profile, profile.getProject().getStatusGroup().getSuccessStatus());
        }
        
        return result;
    }


    /**
     * Get the prior most recent unsuccessful buildlife.
     * 
     * @param current  The current buildlife in question.
     * 
     * @param profile           Profile of the buildlives.
     * 
     * @return The most recent build life, or null.
     * 
     * @exception PersistenceException
     */
    public BuildLife restorePriorMostRecentFailureForProfile(BuildLife current, BuildProfile profile)  throws PersistenceException {
        
        BuildLife result = null;
        
        // With no project or no status group there is no failure status, so null is returned
        // without a query. A null profile throws NullPointerException.
        if (profile.getProject() != null && profile.getProject().getStatusGroup() != null) {
            result = restorePriorMostRecentForProfileAndStatus(current, profile, profile.getProject().getStatusGroup().getFailureStatus());
        }
        
        return result;
    }


    /**
     * @param current
     * @param profile
     * @param status
     * @return The most recent build life for the profile and status.
     * @throws PersistenceException
     */
    public BuildLife restorePriorMostRecentForProfileAndStatus(BuildLife current, BuildProfile profile, Status status) 
    throws PersistenceException {
        return restorePriorMostRecentForProfileAndStatus(Handle.valueOf(current), Handle.valueOf(profile), Handle.valueOf(status));
    }
    
    
    /**
     * @param currentBuildLifeHandle Optional current build life.
     * @param profileHandle
     * @param statusHandle
     * @return The most recent build life for the profile and status.
     * @throws PersistenceException
     */
    public BuildLife restorePriorMostRecentForProfileAndStatus(Handle currentBuildLifeHandle, Handle profileHandle, Handle statusHandle) 
    throws PersistenceException {
        return restorePriorMostRecentForProfileAndStatusAndStamp(
                currentBuildLifeHandle, profileHandle, statusHandle, null);
    }
    
    
    /**
     * @param current
     * @param profile
     * @param status
     * @param stampPattern
     * @return The most recent build life for the profile and status and stamp.
     * @throws PersistenceException
     */
    public BuildLife restorePriorMostRecentForProfileAndStatusAndStamp(
            BuildLife current, BuildProfile profile, Status status, String stampPattern) 
    throws PersistenceException {
        return restorePriorMostRecentForProfileAndStatusAndStamp(
                Handle.valueOf(current), Handle.valueOf(profile), Handle.valueOf(status), stampPattern);
    }
    
    
    /**
     * @param currentBuildLifeHandle Optional current build life.
     * @param profileHandle
     * @param statusHandle
     * @param stampPattern
     * @return The most recent build life for the profile and status and stamp.
     * @throws PersistenceException
     */
    public BuildLife restorePriorMostRecentForProfileAndStatusAndStamp(
            Handle currentBuildLifeHandle, Handle profileHandle, Handle statusHandle, String stampPattern) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildLife buildLife = null;
        
        // Without a current build life there is nothing to be prior to. The search then falls back
        // to the plain most recent build life for the profile, status and stamp pattern.
        if (currentBuildLifeHandle == null) {
            buildLife = restoreMostRecentForProfileAndStatusAndStampValue(
                    profileHandle, statusHandle, stampPattern);
        }
        else {
            GenericDelegate delegate = new GenericDelegate(BuildLife.class,
                "restorePriorMostRecentForProfileAndStatusAndStamp",
                new Class[] {Handle.class, Handle.class, Handle.class, String.class},
                currentBuildLifeHandle, profileHandle, statusHandle, stampPattern);
            
            buildLife = (BuildLife) scope.executeDelegate(delegate);
        }
        
        return buildLife;
    }
    
    /**
     * Restore the most recent for the profile.
     * 
     * @param profile
     * @return The most recent build life.
     * @throws PersistenceException
     */
    public BuildLife restoreMostRecentForProfile(BuildProfile profile) 
    throws PersistenceException {
        return restoreMostRecentForProfile(new Handle(profile));
    }
    
    
    /**
     * Restore the most recent for the profile.
     * 
     * @param profileHandle
     * @return The most recent build life.
     * @throws PersistenceException
     */
    public BuildLife restoreMostRecentForProfile(Handle profileHandle) 
    throws PersistenceException {
        // Passing null for both status and stamp leaves the profile as the only search condition.
        return restoreMostRecentForProfileAndStatusAndStampValue(profileHandle, null, null);
    }
    
    
    /** 
     * Restore the most recent build life for the profile and stamp.
     * 
     * @param profile the profile to search
     * @param stampValue Can be a globbing pattern
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentForProfileAndStampValue(BuildProfile profile, String stampValue)  
    throws PersistenceException {
        return this.restoreMostRecentForProfileAndStatusAndStampValue(profile, null, stampValue);
    }
    
    
    /** 
     * Restore the most recent build life for the profile and stamp.
     * 
     * @param profileHandle the profile to search
     * @param stampValue Can be a globbing pattern
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentForProfileAndStampValue(Handle profileHandle, String stampValue)  
    throws PersistenceException {
        return this.restoreMostRecentForProfileAndStatusAndStampValue(profileHandle, null, stampValue);
    }
    
    
    /** 
     * Restore the most recent build life for the profile and status.
     * 
     * @param profile
     * @param status
     * @param stampValue Can be a globbing pattern
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentForProfileAndStatusAndStampValue(BuildProfile profile, Status status, String stampValue) 
    throws PersistenceException {
        return restoreMostRecentForProfileAndStatusAndStampValue(
                Handle.valueOf(profile), Handle.valueOf(status), stampValue);
    }
    
    
    /** 
     * Restore the most recent build life for the profile and status.
     * 
     * @param profileHandle
     * @param statusHandle
     * @param stampValue Can be a globbing pattern
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentForProfileAndStatusAndStampValue(Handle profileHandle, Handle statusHandle, String stampValue) 
    throws PersistenceException {
        // Only the profile is required; status and stamp may be null.
        if (profileHandle == null) {
            throw new IllegalArgumentException("BuildProfile is required.");
        }
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Null status and stamp values are passed through unchanged. restoreMostRecentForProfile
        // and the stamp-only overloads rely on this to search without those conditions. The false
        // flag and the null Properties set this call apart from the other calls that share the
        // delegate name.
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, 
                "restoreMostRecentForProfileAndStatusAndStampValue", 
                new Class[] {Handle.class, Handle.class, String.class, Properties.class, boolean.class}, 
                profileHandle, statusHandle, stampValue, null, false);

        return (BuildLife) scope.executeDelegate(delegate);
    }
    
    
    
    /** 
     * Restore the most recent build life for the profile and status by status date.
     * 
     * @param profile
     * @param status
     * @param stampValue Can be a globbing pattern
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentForProfileAndStatusAndStampValueByStatusDate(BuildProfile profile, Status status, String stampValue) 
    throws PersistenceException {
        if (profile == null) {
            throw new IllegalArgumentException("BuildProfile is required.");
        }
        
        if (status == null) {
            throw new IllegalArgumentException("Status is required.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Uses the same delegate as restoreMostRecentForProfileAndStatusAndStampValue. The only
        // difference in the call is the final flag set to true, which this method's name ties to
        // ordering by status date. Unlike that method, a null status is rejected here.
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, 
                "restoreMostRecentForProfileAndStatusAndStampValue", 
                new Class[] {Handle.class, Handle.class, String.class, Properties.class, boolean.class}, 
                Handle.valueOf(profile), Handle.valueOf(status), stampValue, null, true);

        return (BuildLife) scope.executeDelegate(delegate);
    }
    
    
    /** 
     * Restore the most recent build life for the profile and properties regardless of the status.
     * 
     * @param profile
     * @param searchProps
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentForProfileAndProperties(BuildProfile profile, Properties searchProps) 
    throws PersistenceException {
        Handle profileHandle = Handle.valueOf(profile);
        
        return restoreMostRecentForProfileAndProperties(profileHandle, searchProps);
    }
    
    
    /** 
     * Restore the most recent build life for the profile and properties regardless of the status.
     * 
     * @param profileHandle
     * @param searchProps
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentForProfileAndProperties(Handle profileHandle, Properties searchProps) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Reuses the status-and-stamp delegate with status and stamp left null, so only the
        // profile and searchProps narrow the result.
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, 
                "restoreMostRecentForProfileAndStatusAndStampValue", 
                new Class[] {Handle.class, Handle.class, String.class, Properties.class, boolean.class}, 
                profileHandle, null, null, searchProps, false);

        return (BuildLife) scope.executeDelegate(delegate);
    }
    
    
    /** 
     * Restore the most recent completed build life for the profile regardless of the status.
     * 
     * @param profile
     * @param searchProps
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentCompletedForProfileAndProperties(BuildProfile profile, Properties searchProps) 
    throws PersistenceException {
        Handle profileHandle = Handle.valueOf(profile);
        
        return restoreMostRecentCompletedForProfileAndProperties(profileHandle, searchProps);
    }
    
    
    /** 
     * Restore the most recent completed build life for the profile regardless of the status.
     * 
     * @param profileHandle
     * @param searchProps
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentCompletedForProfileAndProperties(Handle profileHandle, Properties searchProps) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // This delegate takes four arguments and has no ordering flag, unlike the one used by
        // restoreMostRecentForProfileAndProperties.
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, 
                "restoreMostRecentCompletedForProfileAndStatusAndStampValue", 
                new Class[] {Handle.class, Handle.class, String.class, Properties.class}, 
                profileHandle, null, null, searchProps);

        return (BuildLife) scope.executeDelegate(delegate);
    }
    
    
    /** 
     * Restore the most recent completed build life for the profile and status.
     * 
     * @param profile
     * @param status
     * @param stampValue Can be a globbing pattern
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentCompletedForProfileAndStatusAndStampValue(BuildProfile profile, Status status, String stampValue) 
    throws PersistenceException {
        return this.restoreMostRecentCompletedForProfileAndStatusAndStampValueAndLabel(profile, status, stampValue, null);
    }
    
    
    /** 
     * Restore the most recent completed build life for the profile and status.
     * 
     * @param profile
     * @param status
     * @param stampValue Can be a globbing pattern
     * @param labelValue
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentCompletedForProfileAndStatusAndStampValueAndLabel(
            BuildProfile profile, Status status, String stampValue, String labelValue) 
    throws PersistenceException {
        BuildLife buildLife = null;
        UnitOfWork scope = UnitOfWork.getCurrent();
        Label label = null;
        
        // The label name is resolved to a Label first. If a non-empty name matches no label, the
        // query below is skipped and null is returned, so an unknown label name never widens the
        // search to one without a label condition.
        if (!StringUtil.isEmpty(labelValue)) {
            label = LabelFactory.getInstance().restoreForName(labelValue);
        }
        
        if (StringUtil.isEmpty(labelValue) || label != null) {
            GenericDelegate delegate = new GenericDelegate(BuildLife.class, 
                    "restoreMostRecentCompleted", 
                    new Class[] {Handle.class, Handle.class, String.class, Handle.class, Properties.class}, 
                    Handle.valueOf(profile), Handle.valueOf(status), stampValue, Handle.valueOf(label), null);

            buildLife = (BuildLife) scope.executeDelegate(delegate);
        }
        
        return buildLife;
    }
    
    
    /** 
     * Restore the most recent build life for the profile and status.
     * 
     * @param profile
     * @param status
     * @param stampValue Can be a globbing pattern
     * @param labelValue
     * 
     * @return The most recent or null.
     */
    public BuildLife restoreMostRecentForProfileAndStatusAndStampValueAndLabel(BuildProfile profile, Status status, String stampValue, String labelValue) 
    throws PersistenceException {
        BuildLife buildLife = null;
        UnitOfWork scope = UnitOfWork.getCurrent();
        Label label = null;
        
        // An unknown non-empty label name yields null without a query, as in the completed variant
        // above.
        if (!StringUtil.isEmpty(labelValue)) {
            label = LabelFactory.getInstance().restoreForName(labelValue);
        }
        
        if (StringUtil.isEmpty(labelValue) || label != null) {
            GenericDelegate delegate = new GenericDelegate(BuildLife.class, 
                    "restoreMostRecent", 
                    new Class[] {Handle.class, Handle.class, String.class, Handle.class, Properties.class}, 
                    Handle.valueOf(profile), Handle.valueOf(status), stampValue, Handle.valueOf(label), null);

            buildLife = (BuildLife) scope.executeDelegate(delegate);
        }
        
        return buildLife;
    }


    /**
     * Finds the most recent completed build life based on the dependency. 
     * 
     * @param dep  Dependency instance
     * @param respLogger can be null
     * @return     Build life or null if not found
     * @throws PersistenceException
     */
    public BuildLife restoreMostRecentCompletedForDependency(Dependency dep, LoggerInterface respLogger) 
    throws PersistenceException {

        BuildLife buildLife = null;
        // The dependency target must be an AnthillProject; any other type throws
        // ClassCastException here.
        AnthillProject depProject = (AnthillProject)dep.getDependency();
        BuildProfile depProfile = depProject.getBuildProfile();
        
        // A fixed build life id in the dependency takes precedence over status, stamps and labels.
        // The restored build life is used only if it belongs to the dependency project's profile.
        // Otherwise a message is logged when a logger is given, and null is returned.
        if (dep.getBuildLifeId() != null) {
            
            // fetch the specific buildLife and see if it belongs to the dependency's profile.
            BuildLife ahBuildLife = restore(dep.getBuildLifeId());    
            
            if (!depProfile.equals(ahBuildLife.getProfile())) {
                if (respLogger != null) {
                    respLogger.logMessage(
                        "Build life defined in the dependency configuration is not from the project specified as the dependency.");
                }
            } else {
                buildLife = ahBuildLife;
            }   
            
        } else {

            // Without a fixed id, the status and the resolved stamp and label lists drive a
            // prioritized search. Null or empty lists impose no condition.
            Status status = dep.getStatus();
            String[] stamps = dep.getResolvedStampValues();
            String[] labels = dep.getResolvedLabelValues();
            buildLife = restoreMostRecentCompletedForStatusStampsAndLabels(depProfile, status, stamps, labels, respLogger);
        }
        
        return buildLife;
    }
    
    /**
     * Finds the most recent completed build life for a dependency and collects running build lives.
     * @param dep
     * @param respLogger
     * @throws PersistenceException
     */
    public DependencyResolution resolveDependency(Dependency dep, LoggerInterface respLogger) 
    throws PersistenceException {
        BuildLife buildLife = restoreMostRecentCompletedForDependency(dep, respLogger);
        List<Long> runningBuildLifeIds = new ArrayList<Long>();
        
        // Running build lives are gathered only when the dependency is not pinned to an id. If a
        // completed build life was found, only running ones later than it are listed. If none was
        // found, every running build life of the profile is listed. A pinned dependency always
        // gets an empty id list.
        if (dep.getBuildLifeId() == null) {
            BuildLife[] runningBuildLives = null;
            
            if (buildLife != null) {
                runningBuildLives = restoreRunningBuildsForProfileLaterThanBuildLife(buildLife);
            }
            else {
                AnthillProject project = (AnthillProject)dep.getDependency();
                // Reached only when no completed build life matched. The profile comes from the
                // dependency project, the same one used for the completed search.
                runningBuildLives = restoreRunningBuildsForProfile(project.getBuildProfile());
            }
            
            if (runningBuildLives != null) {
                for (BuildLife runningBuildLife : runningBuildLives) {
                    runningBuildLifeIds.add(runningBuildLife.getId());
                }
            }
        }
        
        // The resolution always carries the dependency, the build life found (possibly null) and
        // the running id list (possibly empty).
        DependencyResolution resolution = new DependencyResolution(dep, buildLife, runningBuildLifeIds);
        
        return resolution;
    }
    
    /**
     * Get most recent completed buildlife for any of the given stamp-label combinations.
     * 
     * @param buildProfile Profile
     * @param status Status; can be null.
     * @param stamps Stamp lines; null or empty means no stamp requirement; use prioritized in order.
     * @param labels Label lines; null or empty means no label requirement; use prioritized in order.
     * @param respLogger
     */
    public BuildLife restoreMostRecentCompletedForStatusStampsAndLabels(BuildProfile buildProfile,
            Status status, String[] stamps, String[] labels, LoggerInterface respLogger) 
    throws PersistenceException {    
        BuildLife buildLife = null;
        
        // A null or empty stamp list becomes a single null entry so the loops below still run
        // once, with no stamp condition. Labels get the same treatment. With stamps {A, B} and
        // labels {x, y}, the queries run as (A,x), (A,y), (B,x), (B,y), and the first non-null hit
        // is returned. Stamp order therefore outranks label order.
        if (stamps == null || stamps.length == 0) {
            stamps = new String[] {null};
        }
        if (labels == null || labels.length == 0) {
            labels = new String[] {null};
        }
        
        // The labeled break leaves both loops at once on the first match. When every combination
        // misses, buildLife ends as null from the last query.
        search:
        for (String stamp : stamps) {
            for (String label: labels) {
                buildLife = restoreMostRecentCompletedForProfileAndStatusAndStampValueAndLabel(
                        buildProfile, status, stamp, label); 
                if (buildLife != null) {
                    break search;
                }
            }
            
            if (buildLife != null) {
                break search;
            }
        }
        
        return buildLife;
    }
    
    /**
     * Get most recent buildlife (completed or not) for any of the given stamp-label combinations.
     * 
     * @param buildProfile Profile
     * @param status Status; can be null.
     * @param stamps Stamp lines; null or empty means no stamp requirement; use prioritized in order.
     * @param labels Label lines; null or empty means no label requirement; use prioritized in order.
     * @param respLogger
     */
    public BuildLife restoreMostRecentForStatusStampsAndLabels(BuildProfile buildProfile,
            Status status, String[] stamps, String[] labels, LoggerInterface respLogger) 
    throws PersistenceException {    
        BuildLife buildLife = null;
        
        // Uses the same normalization and search order as
        // restoreMostRecentCompletedForStatusStampsAndLabels. Each attempt here considers build
        // lives whether or not they have completed.
        if (stamps == null || stamps.length == 0) {
            stamps = new String[] {null};
        }
        if (labels == null || labels.length == 0) {
            labels = new String[] {null};
        }
        
        search:
        for (String stamp : stamps) {
            for (String label: labels) {
                buildLife = restoreMostRecentForProfileAndStatusAndStampValueAndLabel(
                        buildProfile, status, stamp, label); 
                if (buildLife != null) {
                    break search;
                }
            }
            
            if (buildLife != null) {
                break search;
            }
        }
        
        return buildLife;
    }
    
    
    /**
     * Gets the running build lives of the same profile that are later than the given one.
     * 
     * @param laterThanBuildLife    Base buildlife
     * @return                      Collection of results
     * @throws PersistenceException
     */
    public BuildLife[] restoreRunningBuildsForProfileLaterThanBuildLife(BuildLife laterThanBuildLife) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, 
            "restoreRunningBuildsForProfileLaterThanBuildLife", 
            new Class[] { BuildLife.class }, 
            laterThanBuildLife);
        
        // The given build life supplies both the profile and the lower bound for the running
        // builds returned.
        return (BuildLife[]) uow.executeDelegate(delegate);
    }
    
    
    public BuildLife[] restoreRunningBuildsForProfile(BuildProfile buildProfile)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, 
            "restoreRunningBuildsForProfile", 
            new Class[] {BuildProfile.class}, 
            buildProfile);
        
        return (BuildLife[]) uow.executeDelegate(delegate);
    }
    
    
    /**
     * @param buildLife The build life to look before
     * @return List of buildlives which are before the given one
     * @throws PersistenceException - Inactive will be excluded by default.
     */
    public BuildLife[] restoreAllBefore(BuildLife buildLife) 
    throws PersistenceException {
        // Inactive build lives are excluded unless the two-argument overload is called with true.
        return restoreAllBefore(buildLife, false);
    }
    
    
    /**
     * @param buildLife The build life to look before
     * @param includeInactive            If false, do NOT include inactive build lives.
     * @return List of buildlives which are before the given one
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllBefore(BuildLife buildLife, boolean includeInactive) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllBefore", new Class[] {BuildLife.class, boolean.class}, buildLife, includeInactive);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * @param buildLife The build life to look before
     * @param reportName
     * @param stampPattern
     * @return List of buildlives which are before the given one
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllBeforeWithCoverageReport(BuildLife buildLife, String reportName, String stampPattern) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllBeforeWithCoverageReport", 
            new Class[] {BuildLife.class, String.class, String.class}, 
            buildLife, reportName, stampPattern);
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * @param buildLife The build life to look before
     * @param reportName
     * @param stampPattern
     * @return List of buildlives which are before the given one
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllBeforeWithSourceAnalyticsReport(BuildLife buildLife, String reportName, String stampPattern) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllBeforeWithSourceAnalyticsReport", 
            new Class[] {BuildLife.class, String.class, String.class}, 
            buildLife, reportName, stampPattern);
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * @param buildLife The build life to look before
     * @param reportName 
     * @param stampPattern
     * @return List of buildlives which are before the given one
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllBeforeWithTestReport(BuildLife buildLife, String reportName, String stampPattern) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreAllBeforeWithTestReport", 
            new Class[] {BuildLife.class, String.class, String.class}, 
            buildLife, reportName, stampPattern);

        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * 
     * @param buildLife The build life to look before
     * @return The oldest buildlife before the given one
     * @throws PersistenceException - Inactive will be excluded by default.
     */
    public BuildLife restoreOldestBefore(BuildLife buildLife) 
    throws PersistenceException {
        // Inactive build lives are excluded unless the two-argument overload is called with true.
        return restoreOldestBefore(buildLife, false);
    }
    
    
    /**
     * 
     * @param buildLife The build life to look before
     * @param includeInactive
     * @return The oldest buildlife before the given one
     * @throws PersistenceException
     */
    public BuildLife restoreOldestBefore(BuildLife buildLife, boolean includeInactive) 
    throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
            BuildLife.class, "restoreOldestBefore", new Class[] {BuildLife.class, boolean.class}, buildLife, includeInactive);
        return (BuildLife) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
      

    /**
     * @param buildLife One bound of the range.
     * @param since      The other bound of the range.
     * @return Resulting buildlives.
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllBetween(BuildLife buildLife, BuildLife since) 
    throws PersistenceException {
        // Inactive build lives are excluded unless the three-argument overload is called with
        // true.
        return restoreAllBetween(buildLife, since, false);
    }
    
    
    /**
     * @param buildLife             One bound of the range.
     * @param since                 The other bound of the range.
     * @param includeInactive       Set true to include inactive build lives.
     * @return Resulting buildlives.
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllBetween(BuildLife buildLife, BuildLife since, boolean includeInactive) 
    throws PersistenceException {
        return restoreAllBetweenWithStamp(buildLife, since, null, includeInactive);
    }
    
    
    /**
     * @param buildLife
     * @param since
     * @param stampPattern
     * @return Resulting buildlives.
     */
    public BuildLife[] restoreAllBetweenWithStamp(BuildLife buildLife, BuildLife since, String stampPattern) 
    throws PersistenceException {
        // Inactive build lives are excluded by default.
        return restoreAllBetweenWithStamp(buildLife, since, stampPattern, false);
        
    }
    
    
    /**
     * @param buildLife
     * @param since
     * @param stampPattern
     * @param includeInactive
     * @return Resulting buildlives.
     */
    public BuildLife[] restoreAllBetweenWithStamp(BuildLife buildLife, BuildLife since, String stampPattern, boolean includeInactive)
    throws PersistenceException {
        // Both build lives must share a profile; a mismatch throws IllegalArgumentException before
        // any query. Neither argument, nor either profile, may be null.
        if (!buildLife.getProfile().equals(since.getProfile())) {
            throw new IllegalArgumentException("You can only restore build lives between two build lives that were created from the same originating workflow.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllBetweenWithStamp", new Class[] {BuildLife.class, BuildLife.class, String.class, boolean.class}, 
                buildLife, since, stampPattern, includeInactive);
            
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Gets the parents for a specified buildLife.
     * 
     * @param live   BuildLife to evaluate
     * @return      Array of handles for the parents of the buildlife
     * @exception PersistenceException
     * 
     * @deprecated use restoreAllParentsForBuildLife instead
     */
    @Deprecated
    public Handle[] lazyRestoreParentsForBuildLife(BuildLife live)
    throws PersistenceException {
        return lazyRestoreParentsForBuildLife(Handle.valueOf(live));
    }
    
    /**
     * Gets the parents for a specified buildLife.
     * 
     * @param liveHandle   Handle of the BuildLife to evaluate
     * @return      Array of handles for the parents of the buildlife
     * @exception PersistenceException
     * 
     * @deprecated use restoreAllParentsForBuildLife instead
     */
    @Deprecated
    public Handle[] lazyRestoreParentsForBuildLife(Handle liveHandle)
    throws PersistenceException {
        // Runs the same delegate as restoreAllParentsForBuildLife(Handle), so both return the same
        // handles.
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(
                BuildLife.class, "restoreParentsForBuildLife", 
                new Class[] { Handle.class }, liveHandle);
        
        return (Handle[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Restores the build lives matching the filter.
     *  
     * @param filter
     * @return Result of the query for the build lives that match the filter.
     * @throws PersistenceException
     */
    public QueryResult<BuildLife> restoreWithFilter(BuildLifeQueryFilter filter) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = 
                new GenericNonPersistentDelegate(BuildLife.class, "restoreWithFilter", new Class[] {BuildLifeQueryFilter.class}, filter);
        // Unchecked cast; the delegate result is taken to be a QueryResult of BuildLife.
        return (QueryResult<BuildLife>) scope.executeDelegate(delegate);
    }

}
