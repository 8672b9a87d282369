/*
 * Loads WorkflowDefinition objects through the current UnitOfWork, behind one shared factory
 * instance. Plain restores use the unit of work's restore and restoreAll. Library, folder,
 * life-cycle-model, project and name lookups build a GenericDelegate that names a
 * WorkflowDefinition method and its argument types. Two queries use GenericNonPersistentDelegate,
 * which sends the definition itself as the first argument. Every array-returning method here
 * except getProjectNamesUsingWorkflowDefinition sorts its result with Persistent.NameComparator
 * before returning it.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.dag.TableDisplayableGraph;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class WorkflowDefinitionFactory extends Factory {

    /**
     * The shared instance that getInstance returns; it is created eagerly when the class loads.
     */
    private static WorkflowDefinitionFactory instance = new WorkflowDefinitionFactory();
    
    private static final Long WORKFLOW_DEF_RESOURCE_TYPE_ID = 8L;

    public static WorkflowDefinitionFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor
     */
    protected WorkflowDefinitionFactory() {
        super();
    }
    
    public WorkflowDefinition restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(WorkflowDefinition.class, id);
    }
    
    public WorkflowDefinition[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(WorkflowDefinition.class);

        WorkflowDefinition[] result = new WorkflowDefinition[temp.length];
        // System.arraycopy checks each element at run time, so a restored element that is not a
        // WorkflowDefinition throws ArrayStoreException instead of being copied.
        System.arraycopy(temp, 0, result, 0, temp.length);
        // Sorting by name gives callers a stable display order that does not depend on the order
        // the unit of work returns.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    public WorkflowDefinition[] restoreAllLibrary() throws PersistenceException {
        // The empty Class array declares that restoreAllLibrary takes no arguments.
        Delegate delegate = new GenericDelegate(WorkflowDefinition.class, "restoreAllLibrary", 
                                                new Class[] {});
        WorkflowDefinition[] result = (WorkflowDefinition[])
            UnitOfWork.getCurrent().executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public WorkflowDefinition[] restoreAllLibraryForFolder(Folder folder) throws PersistenceException {
        Delegate delegate = new GenericDelegate(WorkflowDefinition.class, "restoreAllLibraryForFolder", 
                                                new Class[] {Handle.class}, new Handle(folder));
        WorkflowDefinition[] result = (WorkflowDefinition[])
            UnitOfWork.getCurrent().executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public WorkflowDefinition[] restoreAllLibraryForLifeCycleModel(LifeCycleModel lcm) throws PersistenceException {
        Delegate delegate = new GenericDelegate(WorkflowDefinition.class, "restoreAllLibraryForLifeCycleModel",
                                                new Class[] {Handle.class}, Handle.valueOf(lcm));
        WorkflowDefinition[] result = (WorkflowDefinition[])
            UnitOfWork.getCurrent().executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public WorkflowDefinition[] restoreAllRunnableLibraryForProject(Project project) throws PersistenceException {

        // Wraps the project in a new Handle and forwards to the Handle overload.
        return restoreAllRunnableLibraryForProject(new Handle(project));
    }
    
    public WorkflowDefinition[] restoreAllRunnableLibraryForProject(Handle projectHandle) throws PersistenceException {
        
        Delegate delegate = 
            new GenericDelegate(WorkflowDefinition.class, "restoreAllRunnableLibraryForProject", 
                                new Class[] {Handle.class}, projectHandle);
        
        WorkflowDefinition[] result = (WorkflowDefinition[])
            UnitOfWork.getCurrent().executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public WorkflowDefinition restoreLibraryForName(String name) throws PersistenceException {

        // A null, empty or whitespace-only name fails here with IllegalArgumentException, before
        // any query runs.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        // Leading and trailing whitespace is stripped before the lookup, so " Build " is queried
        // as "Build".
        Delegate delegate = new GenericDelegate(WorkflowDefinition.class, "restoreLibraryForName",
            new Class[] {String.class}, name.trim());
        
        return (WorkflowDefinition)UnitOfWork.getCurrent().executeDelegate(delegate);
        
    }
    
    /**
     * Get the names of the projects using this workflow.
     * 
     * @param wfdef the workflow definition
     * @return an array of the names of all projects using this workflow
     */
    public String[] getProjectNamesUsingWorkflowDefinition(WorkflowDefinition wfdef) throws PersistenceException {
    UnitOfWork scope = UnitOfWork.getCurrent();
    
    // These work like GenericDelegate except that the target object
    // is sent as the first parameter
    GenericDelegate delegate = new GenericNonPersistentDelegate(WorkflowDefinition.class,
                                                                "getProjectNamesUsingWorkflowDefintion",
                                                                new Class[] {WorkflowDefinition.class},
                                                                wfdef);
    
    return (String[])scope.executeDelegate(delegate);
    }

    /**
     * Restore the workflow definition's job config graph and the job config dependency
     * graph.
     * 
     * @param workflowDef the workflow definition that dependency graph belongs to
     * @return the job config dependency graph
     * @throws PersistenceException
     */
    public TableDisplayableGraph<WorkflowDefinitionJobConfig> lazyRestoreWorkflowDefinitionJobConfigGraph(WorkflowDefinition workflowDef) 
    throws PersistenceException {
        TableDisplayableGraph<WorkflowDefinitionJobConfig> result = null;
        
        // A definition without an id gets an empty graph, and no delegate is executed for it.
        if (workflowDef.getId() == null) {
            result = new TableDisplayableGraph<WorkflowDefinitionJobConfig>();
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            
            // These work like GenericDelegate except that the target object
            // is sent as the first parameter
            Delegate delegate = new GenericNonPersistentDelegate(WorkflowDefinition.class,
                                                                 "lazyRestoreWorkflowDefinitionJobConfigGraph",
                                                                 new Class[] {WorkflowDefinition.class},
                                                                 workflowDef);
            // The cast to a generic graph type is unchecked; it relies on the target method
            // returning a graph of WorkflowDefinitionJobConfig.
            result = (TableDisplayableGraph<WorkflowDefinitionJobConfig>)scope.executeDelegate(delegate);
        }
        
        return result;
    }
    
}
