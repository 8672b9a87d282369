/*
 * Singleton entry point for loading workflows and related data from persistence. The query methods
 * fetch the current UnitOfWork and give it a delegate that names a method, its parameter types and
 * its arguments, then cast the returned object to the expected array, list or QueryResult.
 * Overloads taking a Project return an empty array when the project has no id yet; otherwise they
 * wrap it in a Handle and call the Handle overload. Many array results are sorted in place with
 * Persistent.NameComparator, while the environment-group and filter queries keep the order the
 * delegate produced.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.dashboard.OriginatingWorkflowSummary;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Workflow factory <br>
 *  
 */
public class WorkflowFactory extends Factory {

    // staticly hold the only instance of this class
    private static WorkflowFactory instance = new WorkflowFactory();

    /**
     * Singleton accessor
     * 
     * @return the single instance of this factory
     */
    public static WorkflowFactory getInstance() {
        // Returns the instance created in the static field initializer when the class loads;
        // nothing in this class reassigns it.
        return instance;
    }

    /**
     * Protected constructor; use getInstance()
     */
    protected WorkflowFactory() {
    }

    /**
     * Loads a single workflow by id directly through UnitOfWork.restore rather than through a
     * delegate.
     */
    public Workflow restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(Workflow.class, id);
    }
    
    public Workflow[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // restoreAll yields a Persistent[], so the elements are copied into a Workflow[] of the
        // same length. System.arraycopy would throw ArrayStoreException if any element were not a
        // Workflow.
        Persistent[] temp = scope.restoreAll(Workflow.class);
        Workflow[] result = new Workflow[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }

    public Workflow[] restoreAllActive() throws PersistenceException {
        // The two-argument constructor names the delegate method restoreAllActive and supplies no
        // parameter types or arguments.
        GenericDelegate delegate 
                = new GenericDelegate(Workflow.class, "restoreAllActive");
        Workflow[] result = (Workflow[])
                UnitOfWork.getCurrent().executeDelegate(delegate);
        
        // Sorts the delegate's array in place with Persistent.NameComparator before handing it to
        // the caller.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public Workflow restoreForProjectAndWorkflowName(Project project, String workflowName) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The Class[] lists the parameter types of the two arguments that follow, in the same
        // order. The single result is cast to Workflow without a null check.
        GenericDelegate delegate = new GenericDelegate(Workflow.class, 
                "restoreForProjectAndWorkflowName", 
                new Class[] {Project.class, String.class},
                project,
                workflowName);
        
        return (Workflow) scope.executeDelegate(delegate);
    }
    
    public QueryResult<OriginatingWorkflowSummary> restoreForOriginatingWorkflowFilterAndProject(Project project, QueryFilter filter) 
            throws PersistenceException {
        UnitOfWork.getCurrent();
        
        // Uses GenericNonPersistentDelegate, and the result is a QueryResult of
        // OriginatingWorkflowSummary rather than of Workflow. This method passes the Project
        // object itself, not a Handle.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Workflow.class, 
                "restoreForOriginatingWorkflowFilterAndProject",
                new Class[]{Project.class, QueryFilter.class},
                project,
                filter);
        
        QueryResult<OriginatingWorkflowSummary> result = (QueryResult<OriginatingWorkflowSummary>)UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    public Workflow[] restoreForWorkflowProperty(String name, String value) 
        throws PersistenceException {
        
        UnitOfWork.getCurrent();
        
        GenericDelegate delegate
            = new GenericDelegate(Workflow.class, "restoreForWorkflowProperty",
                new Class[]{String.class, String.class},
                name, value);
        
        Workflow[] result = (Workflow[])UnitOfWork.getCurrent().executeDelegate(delegate);
        // Workflows matching the property name and value are sorted by name before being returned.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * The four environment-group queries that start here pass the same five arguments: server
     * group, environment-group list and the name, project and description filters. They differ
     * only in the delegate method name they invoke, and their results are returned without
     * re-sorting.
     */
    public Workflow[] restoreAllNonOriginatingWorkflowsForEnvGroupsNotInEnvironment(ServerGroup serverGroup, List<EnvironmentGroup> environmentGroups,
            String nameFilter, String projectFilter, String descriptionFilter)
            throws PersistenceException {
        
        UnitOfWork.getCurrent();
        
        GenericDelegate delegate
            = new GenericDelegate(Workflow.class,
                    "restoreAllNonOriginatingWorkflowsForEnvGroupsNotInEnvironment",
                    new Class[]{ServerGroup.class, List.class, String.class, String.class, String.class},
                    serverGroup, environmentGroups, nameFilter, projectFilter, descriptionFilter);
        
        Workflow[] result = (Workflow[])UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    public Workflow[] restoreAllOriginatingWorkflowsForEnvGroupsNotInEnvironment(ServerGroup serverGroup, List<EnvironmentGroup> environmentGroups,
            String nameFilter, String projectFilter, String descriptionFilter)
            throws PersistenceException {
        
        UnitOfWork.getCurrent();
        
        GenericDelegate delegate
            = new GenericDelegate(Workflow.class,
                    "restoreAllOriginatingWorkflowsForEnvGroupsNotInEnvironment",
                    new Class[]{ServerGroup.class, List.class, String.class, String.class, String.class},
                    serverGroup, environmentGroups, nameFilter, projectFilter, descriptionFilter);
        
        Workflow[] result = (Workflow[])UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    public Workflow[] restoreAllNonOriginatingWorkflowsForEnvGroupsInEnvironment(ServerGroup serverGroup, List<EnvironmentGroup> environmentGroups,
            String nameFilter, String projectFilter, String descriptionFilter)
            throws PersistenceException {
        
        UnitOfWork.getCurrent();
        
        GenericDelegate delegate
            = new GenericDelegate(Workflow.class,
                    "restoreAllNonOriginatingWorkflowsForEnvGroupsInEnvironment",
                    new Class[]{ServerGroup.class, List.class, String.class, String.class, String.class},
                    serverGroup, environmentGroups, nameFilter, projectFilter, descriptionFilter);
        
        Workflow[] result = (Workflow[])UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    public Workflow[] restoreAllOriginatingWorkflowsForEnvGroupsInEnvironment(ServerGroup serverGroup, List<EnvironmentGroup> environmentGroups,
            String nameFilter, String projectFilter, String descriptionFilter)
            throws PersistenceException {
        
        UnitOfWork.getCurrent();
        
        GenericDelegate delegate
            = new GenericDelegate(Workflow.class,
                    "restoreAllOriginatingWorkflowsForEnvGroupsInEnvironment",
                    new Class[]{ServerGroup.class, List.class, String.class, String.class, String.class},
                    serverGroup, environmentGroups, nameFilter, projectFilter, descriptionFilter);
        
        Workflow[] result = (Workflow[])UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    
    /**
     * For a project with a null id, this returns an empty array without running a query. Otherwise
     * it wraps the project in a new Handle and calls the Handle overload.
     */
    public Workflow[] restoreAllForProject(Project project) 
            throws PersistenceException {
                
        Workflow[] result = null;
        if (project.getId() == null) {
            result = new Workflow[0];
        }
        else {
            result = restoreAllForProject(new Handle(project));
        }
        
        return result;
    }
    
    public Workflow[] restoreAllForProject(Handle handle) 
            throws PersistenceException {
                
        UnitOfWork.getCurrent();
        // Uses the dedicated WorkflowRestoreAllForProjectDelegate instead of a GenericDelegate.
        // Its result is then cast and name-sorted like the other array queries.
        WorkflowRestoreAllForProjectDelegate delegate =
                new WorkflowRestoreAllForProjectDelegate(handle);
        
        Workflow[] result = (Workflow[])UnitOfWork.getCurrent().executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public QueryResult<Workflow> restoreAllOriginatingForProjectWithFilter(Project project, QueryFilter filter) 
            throws PersistenceException {
        // Unlike the array overloads, this wraps the project in a Handle without first checking
        // for a null id.
        return restoreAllOriginatingForProjectWithFilter(new Handle(project), filter);
    }
    
    /**
     * Returns the delegate's QueryResult unchanged; nothing here sorts or trims it.
     */
    public QueryResult<Workflow> restoreAllOriginatingForProjectWithFilter(Handle projectHandle, QueryFilter filter) 
            throws PersistenceException {
                
        UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate =
                new GenericNonPersistentDelegate(Workflow.class, "restoreAllOriginatingForProjectWithFilter",
                        new Class[]{Handle.class, QueryFilter.class}, projectHandle, filter);
        
        return (QueryResult<Workflow>)UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    public QueryResult<Workflow> restoreForProjectWithFilter(Project project, WorkflowQueryFilter filter) 
            throws PersistenceException {
        UnitOfWork.getCurrent();
        
        // Validate.notNull throws NullPointerException with the given message, so a null project
        // or filter fails before any delegate is built. The current unit of work is still fetched
        // before these checks.
        Validate.notNull(project, "Project can not be null");
        Validate.notNull(filter, "Filter can not be null");
        
        // Handle.valueOf is used here, whereas the other Project overloads construct new
        // Handle(project).
        Handle projectHandle = Handle.valueOf(project);
        
        GenericDelegate delegate =
                new GenericDelegate(Workflow.class, "restoreForProjectWithFilter",
                        new Class[]{Handle.class, WorkflowQueryFilter.class}, projectHandle, filter);
        
        return (QueryResult<Workflow>)UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    public QueryResult<Workflow> restoreWithFilter(WorkflowQueryFilter filter) 
            throws PersistenceException {
        UnitOfWork.getCurrent();
        
        Validate.notNull(filter, "Filter can not be null");
        
        // Reuses the restoreForProjectWithFilter delegate method but passes null in the Handle
        // position, so only the filter argument is supplied.
        GenericDelegate delegate =
                new GenericDelegate(Workflow.class, "restoreForProjectWithFilter",
                        new Class[]{Handle.class, WorkflowQueryFilter.class}, null, filter);
        
        return (QueryResult<Workflow>)UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    /**
     * Uses the same null-id guard as restoreAllForProject: an unsaved project yields an empty
     * array, and a saved one is looked up by Handle.
     */
    public Workflow[] restoreAllActiveForProject(Project project) 
            throws PersistenceException {
                
        Workflow[] result = null;
        if (project.getId() == null) {
            result = new Workflow[0];
        }
        else {
            result = restoreAllActiveForProject(new Handle(project));
        }
        
        return result;
    }
    
    /**
     * Uses the same null-id guard, routed to the originating-and-active Handle overload.
     */
    public Workflow[] restoreAllOriginatingActiveForProject(Project project) 
            throws PersistenceException {
        
        Workflow[] result = null;
        if (project.getId() == null) {
            result = new Workflow[0];
        }
        else {
            result = restoreAllOriginatingActiveForProject(new Handle(project));
        }
        
        return result;
    }
    
    /**
     * Invokes restoreAllActiveForProject with a single Handle argument, then sorts the returned
     * array by name in place.
     */
    public Workflow[] restoreAllActiveForProject(Handle handle) 
            throws PersistenceException {
                
        UnitOfWork.getCurrent();
        GenericDelegate delegate =
                new GenericDelegate(Workflow.class, 
                        "restoreAllActiveForProject",
                        new Class[] {Handle.class}, 
                        handle);
        
        Workflow[] result = (Workflow[])UnitOfWork.getCurrent().executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Works the same way as the active query, but names the restoreAllOriginatingActiveForProject
     * delegate method.
     */
    public Workflow[] restoreAllOriginatingActiveForProject(Handle handle) 
            throws PersistenceException {
                
        UnitOfWork.getCurrent();
        GenericDelegate delegate =
                new GenericDelegate(Workflow.class, 
                        "restoreAllOriginatingActiveForProject",
                        new Class[] {Handle.class}, 
                        handle);
        
        Workflow[] result = (Workflow[])UnitOfWork.getCurrent().executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Uses the same null-id guard, routed to the executable-workflow Handle overload.
     */
    public Workflow[] restoreAllExecutableForProject(Project project) 
            throws PersistenceException {
        
        Workflow[] result = null;
        if (project.getId() == null) {
            result = new Workflow[0];
        }
        else {
            result = restoreAllExecutableForProject(new Handle(project));
        }
        
        return result;            
    }
    
    /**
     * Invokes restoreAllExecutableForProject with the handle, then sorts the result by name.
     */
    public Workflow[] restoreAllExecutableForProject(Handle handle) 
            throws PersistenceException {
                
        UnitOfWork.getCurrent();
        GenericDelegate delegate =
                new GenericDelegate(Workflow.class, 
                        "restoreAllExecutableForProject",
                        new Class[] {Handle.class}, 
                        handle);
        
        Workflow[] result = (Workflow[])UnitOfWork.getCurrent().executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * For a workflow without an id, this returns a new empty, mutable ArrayList without contacting
     * persistence. Otherwise it returns the delegate's list as produced.
     */
    protected List<WorkflowProperty> restoreAllPropertiesForWorkflow(Workflow workflow) 
            throws PersistenceException {
        
        List<WorkflowProperty> result = null;
        if (workflow.getId() == null) { 
            // if this is a new object, no need to go to the db, just return an empty list
            result = new ArrayList<WorkflowProperty>();
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            Delegate delegate = new GenericNonPersistentDelegate(
                    Workflow.class, "restoreAllPropertiesForWorkflow",
                    new Class[] {Workflow.class}, workflow);
            result = (List<WorkflowProperty>) scope.executeDelegate(delegate);
        }
        
        return result;
    }
    
    
    /**
     * Follows the same pattern as the property lookup: a workflow with no id gets a fresh empty
     * list, and a saved one gets the delegate's list.
     */
    protected List<LockableResourceRef> restoreAllLockResRefsForWorkflow(Workflow workflow) 
            throws PersistenceException {
        
        List<LockableResourceRef> result = null;
        if (workflow.getId() == null) { 
            // if this is a new object, no need to go to the db, just return an empty list
            result = new ArrayList<LockableResourceRef>();
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            Delegate delegate = new GenericNonPersistentDelegate(
                    Workflow.class, "restoreAllLockResRefsForWorkflow",
                    new Class[] {Workflow.class}, workflow);
            result = (List<LockableResourceRef>) scope.executeDelegate(delegate);
        }
        
        return result;
    }
    
    /**
     * Package-private. It tests workflow.isNew() rather than the id, and calls
     * restoreAllForWorkflow on ServerGroup rather than on Workflow.
     */
    ServerGroup[] restoreAllEnvironmentsForWorkflow(Workflow workflow) 
            throws PersistenceException {
        
        Persistent[] temp = new Persistent[0];
        if (!workflow.isNew()) {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate = new GenericDelegate(
                    ServerGroup.class, "restoreAllForWorkflow",
                    new Class[] {Workflow.class}, workflow);
            temp = (Persistent[]) scope.executeDelegate(delegate);
        }
        // Because temp starts as an empty array, a new workflow yields an empty ServerGroup[]
        // without a query. The copy converts Persistent[] to ServerGroup[] so the result can be
        // sorted by name.
        ServerGroup[] result = new ServerGroup[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public NamedHandle[] restoreExecutablePreflightOriginalWorkflowNamedHandles()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // A GenericNonPersistentDelegate is assigned to a GenericDelegate variable, so it is a
        // subclass of it. The empty Class[] passes no parameter types and no arguments, and the
        // result is cast to NamedHandle[].
        GenericDelegate delegate = new GenericNonPersistentDelegate(Workflow.class, 
                "restoreExecutablePreflightOriginalWorkflowNamedHandles",
                new Class[]{});
        
        return (NamedHandle[]) scope.executeDelegate(delegate);
    }
}
