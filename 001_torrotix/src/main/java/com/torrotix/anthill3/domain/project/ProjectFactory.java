package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.persistent.RestoreNamedHandleDelegate;
import com.torrotix.anthill3.domain.project.prop.ProjectProperty;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 *  Factory for accessing projects 
 */
public class ProjectFactory extends Factory {

    /**
     * The single instance is created eagerly when the class loads, and getInstance always returns
     * this same object.
     */
    private static ProjectFactory instance = new ProjectFactory();

    /**
     * @return singleton instance
     */
    public static ProjectFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor.
     */
    protected ProjectFactory() {
        super();
    }

    /**
     * Restore a Project object from the database given its id.
     *
     * @param id          id of the object we want to restore
     *
     * @return instance of Project that represents the persistent object
     *
     * @throws PersistenceException if there is a problem communicating with the
     *                              persistent store.
     */
    public Project restore(Long id) throws PersistenceException {
        // Every lookup runs in the UnitOfWork bound to the current context, so a current unit must
        // exist before any of these methods is called.
        UnitOfWork uow = UnitOfWork.getCurrent();

        return uow.restore(Project.class, id);
    }
    
    /**
     * Restore a NamedHandle object from the database given its id.
     *
     * @param id          id of the object we want to restore
     *
     * @return instance of NamedHandle that represents the persistent object
     *
     * @throws PersistenceException if there is a problem communicating with the
     *                              persistent store.
     */
    public NamedHandle restoreNamedHandle(Long id) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Only a NamedHandle is built here, not a full Project.
        RestoreNamedHandleDelegate delegate = 
            new RestoreNamedHandleDelegate(Project.class, id);

        return (NamedHandle) uow.executeDelegate(delegate);
    }

    
    public Project[] restoreAll() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Restore all objects in the table.
        Project[] result = null;
        
        Persistent[] temp = uow.restoreAll(Project.class);
        
        result = new Project[temp.length];
        
        // Arrays.sort works in place, so the sort has to run on this copy. The restored array's
        // runtime type is Persistent[], and casting it straight to Project[] would throw
        // ClassCastException. If three rows come back, all three are copied into a new Project[3]
        // before sorting.
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    
    public QueryResult<Project> restoreAllWithFilter(QueryFilter filter) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        @SuppressWarnings("unchecked")
        Delegate delegate = 
                new GenericDelegate(Project.class, "restoreAllWithFilter", new Class[] {QueryFilter.class}, filter);

        // No sorting is done here. The QueryResult is returned as the delegate built it, and the
        // cast is unchecked.
        @SuppressWarnings("unchecked")
        QueryResult<Project> result = 
                (QueryResult<Project>)UnitOfWork.getCurrent().executeDelegate(delegate);

        return result;
    }
    
    
    public NamedHandle[] restoreAllNamedHandles() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = 
                new GenericNonPersistentDelegate(Project.class, "restoreAllNamedHandles");
        
        // These handles are returned in delegate order, without a name sort.
        @SuppressWarnings("unchecked")
        NamedHandle[] result = (NamedHandle[])uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    public Project[] restoreAllLifeCycleBased() 
    throws PersistenceException {
        UnitOfWork uow =  UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllLifeCycleBased");

        Project[] result = (Project[]) uow.executeDelegate(delegate);
        // Arrays.sort on an object array is stable, so projects with equal names keep the order
        // the delegate returned. A null result from the delegate would throw NullPointerException
        // here.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    public Project[] restoreAllNonLifeCycleBased() 
    throws PersistenceException {
        UnitOfWork uow =  UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllNonLifeCycleBased");

        Project[] result = (Project[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    public Project[] restoreAllActive() 
    throws PersistenceException {
        UnitOfWork uow =  UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllActive");

        Project[] result = (Project[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    /**
     * Restore all Project objects that are in the given StatusGroup.
     * @param statusGroup the StatusGroup
     * @return an array of Project objects
     * @throws PersistenceException
     */
    public Project[] restoreAllForStatusGroup(
            StatusGroup statusGroup) throws PersistenceException {
        Project[] result = null;
        // A StatusGroup with no id has never been stored, so it is answered with an empty array
        // without calling the persistent store. A null statusGroup throws NullPointerException
        // here.
        if (statusGroup.getId() == null) {
            result = new Project[0];
        }
        else {
            result = restoreAllForStatusGroup(new Handle(statusGroup));
        }
        return result;
    }

    /**
     * Restore all Project objects for a StatusGroup by its handle.
     * @param statusGroupHandle the StatusGroup handle
     * @return an array of Project objects
     * @throws PersistenceException
     */
    public Project[] restoreAllForStatusGroup(
            Handle statusGroupHandle) throws PersistenceException {

        UnitOfWork uow =  UnitOfWork.getCurrent();

        // The method name and the Class[] are plain values, so the compiler does not check them
        // against any method. The argument list must stay in step with the Class[] entries.
        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllForStatusGroup",
                new Class[] { Handle.class },
                statusGroupHandle);

        Project[] result = (Project[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    /**
     * Restore all Project objects that are in the given CleanupConfig.
     * @param cleanup the Cleanup config
     * @return an array of Project objects
     * @throws PersistenceException
     */
    public Project[] restoreAllForCleanupPolicy(
                CleanupConfig cleanup) throws PersistenceException {
            Project[] result = null;
            // A CleanupConfig with no id has never been stored, so an empty array is returned
            // without a delegate call. A null cleanup throws NullPointerException here.
            if (cleanup.getId() == null) {
                result = new Project[0];
            }
            else {
                result = restoreAllForCleanupPolicy(new Handle(cleanup));
            }
            return result;
        }
    
    /**
     * Restore all Project objects for a Cleanup by its handle.
     * @param cleanupPolicyHandle the Cleanup handle
     * @return an array of Project objects
     * @throws PersistenceException
     */
    public Project[] restoreAllForCleanupPolicy(Handle cleanupPolicyHandle)
            throws PersistenceException {

        UnitOfWork uow =  UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllForCleanupPolicy",
                new Class[] { Handle.class },
                cleanupPolicyHandle);

        Project[] result = (Project[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }


    /**
     * Restore all Project objects that are in the given ArtifactSetGroup.
     * @param artifactsetgroup the ArtifactSetGroup
     * @return an array of Project objects
     * @throws PersistenceException
     */
    public Project[] restoreAllForArtifactSetGroup(
                ArtifactSetGroup artifactsetgroup) throws PersistenceException {
            Project[] result = null;
            // An ArtifactSetGroup with no id has never been stored, so an empty array is returned
            // without a delegate call. A null group throws NullPointerException here.
            if (artifactsetgroup.getId() == null) {
                result = new Project[0];
            }
            else {
                result = restoreAllForArtifactSetGroup(new Handle(artifactsetgroup));
            }
            return result;
        }
    
    /**
     * Restore all Project objects for ArtifactSetGroup by its handle.
     * @param artifactSetGroupHandle the ArtifactSetGroup handle
     * @return an array of Project objects
     * @throws PersistenceException
     */
    public Project[] restoreAllForArtifactSetGroup(Handle artifactSetGroupHandle)
            throws PersistenceException {

        UnitOfWork uow =  UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllForArtifactSetGroup",
                new Class[] { Handle.class },
                artifactSetGroupHandle);

        Project[] result = (Project[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Get all projects with the given property
     *
     * @param name The name of the property
     *
     * @param value The value of the property
     * 
     * @return an array of projects matching the given property
     * 
     * @throws PersistenceException
     */
    public Project[] restoreForProjectProperty(String name, String value)
                        throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();

        // Both name and value are passed as String parameters in this order, matching the Class[]
        // entries.
        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreForProjectProperty",
                new Class[] { String.class, String.class },
                name, value);
        
        Project[] result = (Project[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    public Project[] restoreAllForStampStyleGroup(StampStyleGroup group) throws PersistenceException {
        // No id check is made here, unlike the StatusGroup and CleanupConfig overloads. An unsaved
        // group is wrapped in a Handle and sent to the delegate as is.
        return restoreAllForStampStyleGroup(new Handle(group));
    }

    public Project[] restoreAllForStampStyleGroup(Handle handle)
        throws PersistenceException {

        UnitOfWork uow =  UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllForStampStyleGroup",
                new Class[] { Handle.class },
                handle);

        Project[] result = (Project[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    /**
     * Find all Projects that are inside the given folder.
     *
     * @param folder The folder to search for child Projects
     * @return The array of Projects
     */
    public Project[] restoreAllForFolder(Folder folder) throws PersistenceException {
        // The folder is wrapped in a Handle without an id check, and the Handle overload does the
        // lookup and sorting.
        return restoreAllForFolder(new Handle(folder));
    }

    public Project[] restoreAllForFolder(Handle handle)
    throws PersistenceException {
        UnitOfWork uow =  UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(Project.class, "restoreAllForFolder", 
                new Class[] { Handle.class },
                handle);
                
        Project[] result = (Project[]) uow.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    /**
     * Find all active Projects that are inside the given folder.
     *
     * @param folder The folder to search for child Projects
     * @return The array of Projects
     */
    public Project[] restoreAllActiveForFolder(Folder folder) throws PersistenceException {
        // The folder is wrapped in a Handle without an id check, and the Handle overload does the
        // lookup and sorting.
        return restoreAllActiveForFolder(new Handle(folder));
    }

    public Project[] restoreAllActiveForFolder(Handle handle)
    throws PersistenceException {
        UnitOfWork uow =  UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(Project.class, "restoreAllActiveForFolder", 
                new Class[] { Handle.class },
                handle);
                
        Project[] result = (Project[]) uow.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    /**
     * Find all Projects that are part of the given environmentGroup.
     *
     * @param environmentGroup the EnvironmentGroup object to search for 
     *     associated Projects.
     * @return The array of Projects
     */
    public Project[] restoreAllForEnvironmentGroup(EnvironmentGroup environmentGroup) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(Project.class, "restoreAllForEnvironmentGroup", 
                    new Class[] { Handle.class }, Handle.valueOf(environmentGroup));
        
        Project[] result = (Project[])uow.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    public Project[] restoreAllForLifeCycleModel(LifeCycleModel lcm)
    throws PersistenceException {
        // Handle.valueOf wraps the model for the Handle overload, which does the lookup and
        // sorting.
        return restoreAllForLifeCycleModel(Handle.valueOf(lcm));
    }

    public Project[] restoreAllForLifeCycleModel(Handle lcm)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllForLifeCycleModel", 
                new Class[] { Handle.class }, lcm);
        
        Project[] result = (Project[])uow.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Get the object that corresponds to the given name. 
     * 
     * @param name the project name
     * @return the matching project
     * @throws PersistenceException
     * @throws IllegalArgumentException If the given name is blank
     */
    public Project restoreForName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // StringUtils.isNotBlank is false for null, empty and whitespace-only input. Such input
        // fails with IllegalArgumentException, and name.trim() below never sees null.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        RestoreForNameDelegate delegate = 
            new RestoreForNameDelegate(Project.class, name.trim());
        
        return (Project) uow.executeDelegate(delegate);
    }
    
    public Project[] restoreAllForName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The same blank check and trimming as restoreForName apply, but this returns every
        // project with the name rather than a single one.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");

        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllForName", 
                new Class[] {String.class}, name.trim());
        
        Project[] result = (Project[])uow.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public Project[] restoreAllLikeName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Null, empty or whitespace-only input is rejected with IllegalArgumentException, and the
        // trimmed value is what the delegate receives.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllLikeName", 
                new Class[] {String.class}, name.trim());
        
        Project[] result = (Project[])uow.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public Project[] restoreAllForPlugin(Handle pluginHandle) throws PersistenceException {
        
        UnitOfWork uow =  UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllForPlugin",
                new Class[] { Handle.class },
                pluginHandle);
        
        // This result is not sorted by name, unlike the other array lookups here. It keeps
        // whatever order the delegate returns.
        Project[] result = (Project[]) uow.executeDelegate(delegate);
        
        return result;
    }

    /**
     * Get a list of all properties associated with the given project.
     *
     * @param project  The project to get the properties for.
     * 
     * @return the properties of the project
     * @throws PersistenceException
     */
    protected List<ProjectProperty> restoreAllPropertiesForProject(Project project) 
    throws PersistenceException {
        List<ProjectProperty> result = null;
        
        // An unsaved project gets a new, empty ArrayList instead of a delegate call. Callers
        // therefore never get null from this branch.
        if (project.getId() == null) {
            result = new ArrayList<ProjectProperty>();
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            
            Delegate delegate = new GenericNonPersistentDelegate(
                    Project.class, "restoreAllPropertiesForProject", 
                    new Class[] { Project.class }, project);
            
            // The cast is unchecked, so element types are only checked when entries are read as
            // ProjectProperty.
            result = (List<ProjectProperty>) scope.executeDelegate(delegate);
        }
            
        return result;
    }
}
