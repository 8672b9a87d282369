/*
 * Looks up Task objects and announces when they are stored. Each query method takes the current
 * UnitOfWork and either asks it to restore tasks by class or wraps a named query (method name,
 * parameter types, arguments) in a delegate that the unit of work executes, so every call must run
 * inside an active unit of work. The class is a singleton reached through getInstance. When a task
 * is stored, firePersistentStored turns the store into a created or completed event on the
 * EventService and then notifies the factory's own registered listeners.
 */
package com.torrotix.anthill3.domain.task;

import com.torrotix.anthill3.dashboard.Page;
import com.torrotix.anthill3.dashboard.PageQueryResult;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.anthill3.domain.userprofile.UserProfileFactory;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.event.EventService;

/**
 * <code>TaskFactory</code> manages all instances of <code>Task</code>.
 */
public class TaskFactory extends Factory implements PersistentFactoryEventSource {
    /**
     * Single shared instance; because the constructor is protected, only subclasses can create
     * other instances.
     */
    private static TaskFactory instance = new TaskFactory();
    /**
     * Built once and reused for every restoreAllOpenTasks call, unlike the other queries, which
     * build a fresh delegate holding their arguments.
     */
    private static Delegate openTaskDelegate = new RestoreAllOpenTasksDelegate();

    public static TaskFactory getInstance() {
        return instance;
    }
    
    /**
     * Holds the listeners added through addPersistentFactoryEventListener, with this factory as
     * their event source.
     */
    protected PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);
    
    protected TaskFactory() {}

    /**
     * Restore a task.
     * @param id the task id
     * @return the task if found, otherwise null.
     * @throws PersistenceException
     */
    public Task restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Task result = scope.restore(Task.class, id);
        
        return result;
    }
    
    /**
     * @return all the tasks
     * @throws PersistenceException
     */
    public Task[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Task[] result = null;

        result = (Task[]) scope.restoreAll(Task.class);
        
        return result;
    }
    
    /**
     * @return all the open tasks
     * @throws PersistenceException
     */
    public Task[] restoreAllOpenTasks() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Task[] result = null;

        // The cast assumes the delegate yields a Task array; any other result type fails here with
        // a ClassCastException.
        result = (Task[]) scope.executeDelegate(openTaskDelegate);
        
        return result;
    }
    
    /**
     * @return all the open tasks for the given project
     * @throws PersistenceException
     */
    public Task[] restoreAllOpenTasksForProject(Long projectId) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Task[] result = null;

        // The string names the query the delegate invokes and the Class array gives its signature;
        // both must stay in step with that query's declaration, since nothing here checks them at
        // compile time.
        GenericDelegate delegate = new GenericDelegate(
                Task.class, "restoreAllOpenForProject", 
                new Class[] {Long.class}, projectId);
        result = (Task[]) scope.executeDelegate(delegate);
        
        return result;
    }

    /**
     * @return a list of recent open tasks
     */
    public Task[] restoreRecentOpenTasks() throws PersistenceException {
        return restoreRecentOpenTasks(null);
    }

    /**
     * @return a list of recent open tasks for the given project
     */
    public Task[] restoreRecentOpenTasks(Long projectId) throws PersistenceException {
        // Recent open tasks means completed is FALSE, start is null and count is the dashboard row
        // count from UserProfileFactory; the no-argument overload passes a null project.
        return restoreAllTasks(projectId, Boolean.FALSE, null, UserProfileFactory.getNumDashRows());
    }

    /**
     * @return a list of all tasks for the given project
     */
    public Task[] restoreAllTasksForProject(Long projectId) throws PersistenceException {
        // Null completion state, start and count are passed unchanged to restoreTasks; the
        // delegate decides what each null means.
        return restoreAllTasks(projectId, null, null, null);
    }

    /**
     * @return a list of tasks for the given project, completion state and range
     */
    public Task[] restoreAllTasks(Long projectId, Boolean completed, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Task[] result = null;

        // The parameter types are boxed classes so that any of the four arguments may be null,
        // which the overloads above rely on.
        GenericDelegate delegate = new GenericDelegate(
                Task.class, "restoreTasks", 
                new Class[] {Long.class, Boolean.class, Integer.class, Integer.class},
                projectId, completed, start, count);
        result = (Task[]) scope.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Counts tasks using the same project and completion filters as restoreAllTasks, but the
     * result is a plain Integer and it goes through the non-persistent delegate.
     */
    public Integer getTaskCount(Long projectId, Boolean completed)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Integer result = null;

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Task.class, "getTaskCount", 
                new Class[] {Long.class, Boolean.class},
                projectId, completed);
        result = (Integer) scope.executeDelegate(delegate);

        return result;
    }

    /**
     * Restore all tasks for the given job trace.
     * @param jobTraceId the job trace
     * @return all tasks for the job trace
     * @throws PersistenceException
     */
    public Task[] restoreForJobTrace(JobTrace jobTraceId) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Task[] result = null;

        // The JobTrace object itself, not an id, is the argument handed to
        // restoreTasksForJobTrace.
        GenericDelegate delegate = new GenericDelegate(
                Task.class, "restoreTasksForJobTrace", 
                new Class[] {JobTrace.class}, jobTraceId);
        result = (Task[]) scope.executeDelegate(delegate);
        
        return result;
    }

    public PageQueryResult<Task> getOpenTasksForCurrentUser(Page page)
    throws PersistenceException {
        // A null page is rejected before the unit of work is touched, with the parameter name as
        // the message.
        if (page == null) {
            throw new NullPointerException("page");
        }
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(Task.class,
                    "getOpenTasksForCurrentUser",
                    new Class[] {Page.class}, page);
        // Unchecked cast: the element type is not checked at run time, so a wrong type would
        // surface only when a caller reads an element.
        return (PageQueryResult<Task>) uow.executeDelegate(delegate);
    }
    
    public PageQueryResult<Task> getOpenTasksForCurrentUserAndProject(
            long projectId, Page page) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The id is autoboxed to pass through the argument list, while long.class declares the
        // primitive parameter type the query expects.
        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(Task.class,
                    "getOpenTasksForCurrentUserAndProject",
                    new Class[] {long.class, Page.class},
                    projectId, page);
        return (PageQueryResult<Task>) uow.executeDelegate(delegate);
    }

    public PageQueryResult<Task> getOpenTasksForCurrentUserAndWorkflow(
            long workflowId, Page page) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(Task.class,
                    "getOpenTasksForCurrentUserAndWorkflow",
                    new Class[] {long.class, Page.class},
                    workflowId, page);
        return (PageQueryResult<Task>) uow.executeDelegate(delegate);
    }

    private PersistentFactoryEventSupport getEventSupport() {
        return eventSupport;
    }

    /**
     * @return the service used for sending events
     */
    private EventService getEventService() {
        return EventService.getInstance();
    }
    
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        getEventSupport().addPersistentFactoryEventListener(listener);
    }

    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        getEventSupport().removePersistentFactoryEventListener(listener);
    }

    /**
     * Deletions go only to the registered listeners; no EventService event is sent for them.
     */
    public void firePersistentDeleted(Persistent persistent) {
        getEventSupport().firePersistentDeleted(persistent);
    }

    public void firePersistentStored(Persistent persistent) {
        Task task = (Task) persistent;
        // Checked first, so a task that is both new and completed is announced only as created.
        if (task.isNew()) {
            TaskCreatedEvent event = new TaskCreatedEvent(task);
            getEventService().sendEvent(event);
        }
        else if (task.isCompleted()) {
            TaskCompletedEvent event = new TaskCompletedEvent(task);
            getEventService().sendEvent(event);
        }

        // Listeners hear about every store, after any service event has been sent.
        getEventSupport().firePersistentStored(persistent);
    }
}
