package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.RestoreAllForProjectDelegate;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Map;

/**
 * Singleton factory for BuildProfile lookups. Every query runs through the current UnitOfWork, so
 * each must be called where UnitOfWork.getCurrent() returns a scope.
 */
public class BuildProfileFactory extends Factory {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static BuildProfileFactory instance = new BuildProfileFactory();

    /**
     * Returns the one instance created when the class loads. The constructor is protected, so
     * other code does not create further instances in the normal way.
     */
    public static BuildProfileFactory getInstance() {
        return instance;
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    protected BuildProfileFactory() {
    }

    /**
     * 
     * Get a BuildProfile according to its id.
     * 
     * @param id a Long representing the id of the BuildProfile to restore.
     * @return a BuildProfile identified by the given id. Null if none found.
     * 
     * @throws PersistenceException
     *             if the database connect fails
     */
    public BuildProfile restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The javadoc promises null when no profile has this id, so callers must check before use.
        BuildProfile result = scope.restore(BuildProfile.class, id);
        return result;
    }

    /**
     * 
     * Gets all the BuildProfile instances in the database.
     * 
     * @return an array of all BuildProfile instances.
     * 
     * @throws PersistenceException
     *             if the database connect fails
     */
    public BuildProfile[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return (BuildProfile[]) scope.restoreAll(BuildProfile.class);
    }
    
    /**
     * 
     * Gets all the active BuildProfile instances in the database.
     * 
     * @return an array of all active BuildProfile instances.
     * 
     * @throws PersistenceException
     *             if the database connect fails
     */
    public BuildProfile[] restoreAllActive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The delegate is chosen by method name and parameter types. The Class[] must match the
        // number and types of the trailing arguments; here both are empty.
        GenericDelegate delegate = new GenericDelegate(BuildProfile.class, 
                "restoreAllActive", new Class[]{});
        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Gets all the BuildProfile instances attached to the given 
     * Project.
     * 
     * @param project the Project to find all BuildProfiles for.
     * @return an array of all BuildProfiles for the given Project.
     * 
     * @throws PersistenceException if the database connect fails
     */
    public BuildProfile[] restoreAllForProject(Project project)
            throws PersistenceException {

        BuildProfile[] result = null;
        
        // A null or unsaved Project (no id) has nothing to query by. It gets an empty array
        // without touching the unit of work, so this overload never returns null.
        if ( (project != null) && (project.getId() != null) ) {
            result = this.restoreAllForProject(Handle.valueOf(project));
        }
        else {
            result = new BuildProfile[0];
        }
        
        return result;
    }

    /**
     * Gets all the BuildProfile instances attached to the given 
     * Project handle.
     * 
     * @param handle the Handle of the Project to find all BuildProfiles for.
     * @return an array of all BuildProfiles for the given Project.
     * 
     * @throws PersistenceException if the database connect fails
     */
    public BuildProfile[] restoreAllForProject(Handle handle)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Uses the project-scoped delegate shared with other types, parameterised by
        // BuildProfile.class, rather than a named GenericDelegate query.
        RestoreAllForProjectDelegate delegate 
                = new RestoreAllForProjectDelegate(handle, BuildProfile.class);
        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Gets all the active BuildProfile instances attached to the given 
     * Project.
     * 
     * @param project the Project to find all active BuildProfiles for.
     * @return an array of all active BuildProfiles for the given Project.
     * 
     * @throws PersistenceException if the database connect fails
     */
    public BuildProfile[] restoreAllActiveForProject(Project project)
            throws PersistenceException {

        BuildProfile[] result = null;
        
        // As with restoreAllForProject, a null or unsaved project yields an empty array, never
        // null.
        if ( (project != null) && (project.getId() != null) ) {
            result = restoreAllActiveForProject(Handle.valueOf(project));
        }
        else {
            result = new BuildProfile[0];
        }
        
        return result;
    }
    
    /**
     * Gets all the active BuildProfile instances attached to the given 
     * Project handle.
     * 
     * @param handle the Handle of the Project to find all active 
     *          BuildProfiles for.
     * @return an array of all active BuildProfiles for the given Project.
     * 
     * @throws PersistenceException if the database connect fails
     */
    public BuildProfile[] restoreAllActiveForProject(Handle handle)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Declared parameter type is Handle.class, so the handle argument must be passed as a
        // Handle, not a Project.
        GenericDelegate delegate = new GenericDelegate(BuildProfile.class, 
                "restoreAllActiveForProject", new Class[]{ Handle.class }, handle);
        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Gets all the executable BuildProfile instances attached to the given 
     * Project.
     * 
     * @param project the Project to find all active/executable BuildProfiles for.
     * @return an array of all active/executable BuildProfiles for the given Project.
     * 
     * @throws PersistenceException if the database connect fails
     */
    public BuildProfile[] restoreAllExecutableForProject(Project project)
            throws PersistenceException {

        BuildProfile[] result = null;
        
        // A null or unsaved project yields an empty array, never null.
        if ( (project != null) && (project.getId() != null) ) {
            result = restoreAllExecutableForProject(Handle.valueOf(project));
        }
        else {
            result = new BuildProfile[0];
        }
        
        return result;
    }
    
    /**
     * Gets all the executable BuildProfile instances attached to the given 
     * Project Handle.
     * 
     * @param handle the Handle of the Project to find all active/executable 
     *          BuildProfiles for.
     * @return an array of all active/executable BuildProfiles for the given Project Handle.
     * 
     * @throws PersistenceException if the database connect fails
     */
    public BuildProfile[] restoreAllExecutableForProject(Handle handle)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(BuildProfile.class, 
                "restoreAllExecutableForProject", new Class[]{ Handle.class }, handle);
        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Get the BuildProfile that is associated with the
     * given Workflow.
     * 
     * @param workflow the Workflow to use when checking for attached BuildProfiles
     * @return a BuildProfile that is associated with the given Workflow
     * 
     * @throws PersistenceException
     *             if the database connection fails
     */
    public BuildProfile restoreForWorkflow(Workflow workflow) 
            throws PersistenceException {
        
        BuildProfile result = null;
        
        // Unlike the project overloads, a null or unsaved workflow yields null rather than an
        // empty value, so callers must null-check.
        if ( (workflow != null) && (workflow.getId() != null) ) {
            result = restoreForWorkflow(Handle.valueOf(workflow));
        }
        
        return result;
    }
    
    /**
     * Get the BuildProfile that is associated with the
     * given Workflow Handle.
     * 
     * @param workflow the Workflow Handle to use when checking for attached BuildProfiles
     * @return a BuildProfile that is associated with the given Workflow
     * 
     * @throws PersistenceException
     *             if the database connection fails
     */
    public BuildProfile restoreForWorkflow(Handle workflow) 
            throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Returns a single profile, not an array; the cast assumes the delegate yields one
        // BuildProfile or null.
        RestoreForWorkflowDelegate del = new RestoreForWorkflowDelegate(workflow);
        
        return (BuildProfile) scope.executeDelegate(del);
    }
    
    /**
     * Gets all the BuildProfile instances attached to the given 
     * SourceConfig.
     * 
     * @param config the SourceConfig to find all BuildProfiles for.
     * @return an array of all BuildProfiles for the given SourceConfig.
     * 
     * @throws PersistenceException if the database connect fails
     */
    public BuildProfile[] restoreAllForSourceConfig(SourceConfig config)
            throws PersistenceException {
        BuildProfile[] result = null;
        
        // A null or unsaved SourceConfig returns null here, not an empty array as the project
        // overloads do; callers must handle both cases.
        if ( (config != null) && (config.getId() != null) ) {
            result = restoreAllForSourceConfig(Handle.valueOf(config));
        }
        
        return result;
    }
    
    /**
     * Gets all the BuildProfile instances attached to the given 
     * SourceConfig Handle.
     * 
     * @param configHandle the Handle of the SourceConfig to find all BuildProfiles for.
     * @return an array of all BuildProfiles for the given SourceConfig Handle.
     * 
     * @throws PersistenceException if the database connect fails
     */
    public BuildProfile[] restoreAllForSourceConfig(Handle configHandle)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(BuildProfile.class, 
                "restoreAllForSourceConfig", new Class[]{ Handle.class }, 
                configHandle);

        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Get a BuildProfile that is attached to the given project name
     * and attached to a Workflow with the given name.
     *
     * @param projectName the name of the project to find the BuildProfile for.
     * @param workflowName the name of the Workflow attached to the BuildProfile
     *              that will be returned.
     *              
     * @return a BuildProfile attached to a Project with the given name and a 
     *              Workflow with the given name; null if none found.
     * 
     * @throws PersistenceException if the database connection fails.
     */
    public BuildProfile restoreForProjectAndWorkflow(
            String projectName, String workflowName) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Matches on names, not ids. Both String arguments are passed through as given; the
        // javadoc says the result is null when nothing matches.
        GenericDelegate delegate = new GenericDelegate(BuildProfile.class, 
                "restoreForProjectAndWorkflow", 
                new Class[]{ String.class, String.class }, 
                projectName, workflowName);

        BuildProfile result = (BuildProfile) scope.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a BuildProfile that is attached to the project id
     * and attached to a Workflow with the id.
     *
     * @param projectId the id of the project to find the BuildProfile for.
     * @param workflowId the id of the Workflow attached to the BuildProfile
     *              that will be returned.
     *              
     * @return a BuildProfile attached to a Project with the id and a 
     *              Workflow with the id; null if none found.
     * 
     * @throws PersistenceException if the database connection fails.
     */
    public BuildProfile restoreForProjectAndWorkflowIds(Long projectId, Long workflowId) 
            throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        // Same lookup as restoreForProjectAndWorkflow but by ids. Both Long arguments are passed
        // through unchanged, and the result is null when nothing matches.
        GenericDelegate delegate = new GenericDelegate(BuildProfile.class, 
                "restoreForProjectAndWorkflowIds", 
                new Class[]{ Long.class, Long.class }, projectId, workflowId);

        BuildProfile result = (BuildProfile) scope.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Gets all the profiles that are part of the given lifecycle model
     * 
     * @param lcm the LifeCycleModel to find all the BuildProfiles for.
     * @return an array of all BuildProfiles for the given LifeCycleModel.
     * 
     * @throws PersistenceException if the database connect fails
     */
    public BuildProfile[] restoreAllForLifeCycleModel(LifeCycleModel lcm)
            throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The model is converted to a Handle before the delegate is built, matching the declared
        // Handle.class parameter.
        GenericDelegate delegate = new GenericDelegate(BuildProfile.class,
        		"restoreAllForLifeCycleModel", new Class[]{ Handle.class },
        		Handle.valueOf(lcm));
        
        return (BuildProfile[])scope.executeDelegate(delegate);
    }

    /**
     * Package-private. Returns the profile's stamp generators keyed by stamp style Handle. The
     * cast is unchecked, so a delegate result of another map type would only fail when entries are
     * read.
     */
    Map<Handle, NewStampGenerator> lazyRestoreAllStampGeneratorForProfile(BuildProfile buildProfile) 
    		throws PersistenceException {
    	
    	UnitOfWork scope = UnitOfWork.getCurrent();
        // Built with the non-persistent delegate type and the profile object itself (not a Handle)
        // as the argument, matching the BuildProfile.class parameter.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildProfile.class,
        		"restoreAllStampGeneratorForProfile", new Class[] { BuildProfile.class} , buildProfile);
        
        return (Map<Handle, NewStampGenerator>)scope.executeDelegate(delegate);
    }

    /**
     * Test if any BuildProfiles are using the given ArtifactSet.
     */
    public boolean isArtifactSetInUseByBuildProfile(ArtifactSet artifactSet) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericNonPersistentDelegate(
        		BuildProfile.class, 
                "isArtifactSetInUseByBuildProfile", 
                new Class[] { Handle.class },
                Handle.valueOf(artifactSet));
        // The result is unboxed to boolean, so a null result from the delegate would throw
        // NullPointerException here.
        return (Boolean) scope.executeDelegate(delegate);
    }
}
