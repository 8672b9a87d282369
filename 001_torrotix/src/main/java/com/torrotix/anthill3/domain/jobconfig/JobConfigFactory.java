/*
 * Serves JobConfig lookups from the persistence layer through one shared factory instance. Every
 * query takes the current UnitOfWork and either restores directly or hands it a delegate that
 * names a query method by string, along with its parameter types and a Handle argument. Several
 * overloads that take a domain object check for a missing id and return an empty array instead of
 * querying; otherwise they wrap the object in a Handle and call the Handle form. Most list results
 * are sorted with Persistent.NameComparator, while the plugin and whole-library queries return the
 * delegate's order.
 */
package com.torrotix.anthill3.domain.jobconfig;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.RestoreAllForProjectDelegate;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * JobConfig factory
 */
public class JobConfigFactory extends Factory {
    /**
     * Eagerly created shared instance returned by getInstance; the constructor is protected, so
     * only this package and subclasses can build another.
     */
    private static JobConfigFactory instance = new JobConfigFactory();
    
    
    public static JobConfigFactory getInstance() {
        return instance;
    }
    
    
    protected JobConfigFactory() {
    }
    
    
    /**
     * Restores one JobConfig by id straight through the current UnitOfWork, with no delegate and
     * no sorting.
     */
    public JobConfig restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        JobConfig result;
        result = scope.restore(JobConfig.class, id);
        return result;
    }
    
    
    /**
     * Restores every JobConfig through the unit of work's generic restoreAll and returns them
     * sorted by name.
     */
    public JobConfig[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        JobConfig[] result = null;
        
        Persistent[] temp = scope.restoreAll(JobConfig.class);
        
        // scope.restoreAll returns a Persistent[], so the elements are
        // copied into a JobConfig[] instead of casting the array.
        result = new JobConfig[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    
    /**
     * Runs the delegate query named restoreAllLibrary with no arguments; the result is cast to
     * JobConfig[] and kept in the delegate's order, unlike the folder and life-cycle-model
     * variants, which sort it.
     */
    public JobConfig[] restoreAllLibrary() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(JobConfig.class, "restoreAllLibrary");
        return (JobConfig[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Looks up a single library JobConfig by name; the Class array tells the delegate to find a
     * query method taking one String.
     */
    public JobConfig restoreLibraryForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(JobConfig.class, "restoreLibraryForName", 
            new Class[] {String.class}, name);
        return (JobConfig) scope.executeDelegate(delegate);
    }
    
    
    public JobConfig[] restoreAllLibraryForFolder(Folder folder) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The folder is wrapped in a new Handle so the argument matches the declared Handle.class
        // parameter type.
        GenericDelegate delegate = new GenericDelegate(JobConfig.class, "restoreAllLibraryForFolder",
            new Class[] {Handle.class}, new Handle(folder));
        JobConfig[] result = (JobConfig[])scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public JobConfig[] restoreAllLibraryForLifeCycleModel(LifeCycleModel lcm)
        throws PersistenceException 
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Wraps the model with Handle.valueOf rather than the Handle constructor; the result is
        // then sorted by name like the folder variant.
        GenericDelegate delegate = new GenericDelegate(JobConfig.class, "restoreAllLibraryForLifeCycleModel",
                new Class[] {Handle.class}, Handle.valueOf(lcm));
        JobConfig[] result = (JobConfig[])scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public JobConfig[] restoreAllForProject(Project project)
        throws PersistenceException 
    {
        JobConfig[] result = null;
        // An unsaved project, one whose getId() is null, yields a length-0 array without touching
        // the unit of work. A null project throws NullPointerException here.
        if (project.getId() == null) {
            result = new JobConfig[0];
        }
        else {
            result = restoreAllForProject(new Handle(project));
        }
        return result;
    }
    
    public JobConfig[] restoreAllForProject(Handle handle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Uses RestoreAllForProjectDelegate, built from the handle and JobConfig.class, instead of
        // a GenericDelegate that names a method; the array is then sorted by name.
        RestoreAllForProjectDelegate delegate = new RestoreAllForProjectDelegate(
            handle, JobConfig.class);
        JobConfig[] result = (JobConfig[])scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public JobConfig[] restoreInactiveForProject(Project project)
        throws PersistenceException 
    {
        JobConfig[] result = null;
        // Same unsaved-project guard as restoreAllForProject: a null id returns an empty array
        // before any query runs.
        if (project.getId() == null) {
            result = new JobConfig[0];
        }
        else {
            result = restoreInactiveForProject(new Handle(project));
        }
        return result;
    }
    
    public JobConfig[] restoreInactiveForProject(Handle handle) 
        throws PersistenceException 
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(JobConfig.class, 
                "restoreInactiveForProject",
                new Class[] {Handle.class}, handle);
        JobConfig[] result = (JobConfig[])scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public JobConfig[] restoreAllForWorkdirScript(WorkDirScript workdirscript) 
        throws PersistenceException 
    {
        JobConfig[] result = null;
        // Same guard for work directory scripts: a script with a null id gives an empty array, and
        // otherwise the Handle overload runs the query.
        if (workdirscript.getId() == null) {
            result = new JobConfig[0];
        }
        else {
            result = restoreAllForWorkdirScript(new Handle(workdirscript));
        }
        return result;
    }
    
    public JobConfig[] restoreAllForWorkdirScript(Handle handle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(JobConfig.class, "restoreAllForWorkdirScript",
                new Class[] {Handle.class}, handle);
        JobConfig[] result = (JobConfig[])scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    
    public String[] getProjectNamesUsingJobConfig(JobConfig jc) throws PersistenceException {
        // Starts from an empty array and queries only when the config has an id, so an unsaved
        // config reports no projects.
        String[] result = new String[0];
        if (jc.getId() != null) {
            result = getProjectNamesUsingJobConfig(new Handle(jc));
        }
        
        return result;
    }
    
    
    public String[] getProjectNamesUsingJobConfig(Handle handle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Runs through GenericNonPersistentDelegate, and the result is cast to a String[] of names
        // rather than to persistent objects.
        GenericDelegate delegate = new GenericNonPersistentDelegate(JobConfig.class,
            "getProjectNamesUsingJobConfig", new Class[] {Handle.class}, handle);
        return (String[])scope.executeDelegate(delegate);
    }
    
    
    public String[] getLibraryWorkflowDefinitionNamesUsingJobConfig(JobConfig jc)
        throws PersistenceException 
    {
        // No id check here; a new Handle is always built, and the Handle overload decides whether
        // to query.
        return getLibraryWorkflowDefinitionNamesUsingJobConfig(new Handle(jc));
    }
    
    
    public String[] getLibraryWorkflowDefinitionNamesUsingJobConfig(Handle handle)
        throws PersistenceException 
    {
        // A null handle or a handle without an id returns an empty array, so this one guard covers
        // both overloads.
        if (handle != null && handle.getId() != null) {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate = new GenericNonPersistentDelegate(JobConfig.class,
                "getLibraryWorkflowDefinitionNamesUsingJobConfig",
                new Class[] {Handle.class}, handle);
            return (String[])scope.executeDelegate(delegate);
        }
        else {
            return new String[0];
        }
    }

    /**
     * Library configs tied to the plugin handle, returned unsorted; restoreAllForPlugin below
     * differs only in the query name.
     */
    public JobConfig[] restoreAllLibraryForPlugin(Handle handle)
        throws PersistenceException
    {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(JobConfig.class,  
                "restoreAllLibraryForPlugin", new Class[] {Handle.class}, handle);
        return (JobConfig[])uow.executeDelegate(delegate);
    }

    public JobConfig[] restoreAllForPlugin(Handle handle)
        throws PersistenceException
    {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(JobConfig.class,  
                "restoreAllForPlugin", new Class[] {Handle.class}, handle);
        return (JobConfig[])uow.executeDelegate(delegate);
    }
    
    public JobConfig[] restoreAllRunnableByProject(Project project) 
        throws PersistenceException 
    {
        return restoreAllRunnableByProject(Handle.valueOf(project));
    }
    
    public JobConfig[] restoreAllRunnableByProject(Handle projectHandle) 
        throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(JobConfig.class,  
                "restoreAllRunnableByProject", new Class[] {Handle.class}, projectHandle);
        // Sorted by name like the other project queries.
        JobConfig[] result = (JobConfig[])scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    public JobConfig[] restoreAllRunnableByWorkflowDefiniton(WorkflowDefinition workflow) 
        throws PersistenceException 
    {
        return restoreAllRunnableByWorkflowDefiniton(Handle.valueOf(workflow));
    }
    
    public JobConfig[] restoreAllRunnableByWorkflowDefiniton(Handle workflowDefinitionHandle) 
        throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(JobConfig.class,  
                "restoreAllRunnableByWorkflowDefinition", 
                new Class[] {Handle.class}, workflowDefinitionHandle);
        JobConfig[] result = (JobConfig[])scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Package-private check that runs a GenericNonPersistentDelegate named isInUse and unboxes its
     * Boolean result.
     */
    boolean isInUse(JobConfig jc) throws PersistenceException {
        Handle h = Handle.valueOf(jc);
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericNonPersistentDelegate(JobConfig.class,
                "isInUse",
                new Class[] {Handle.class}, h);
        return  (Boolean) scope.executeDelegate(delegate);
    }
}
