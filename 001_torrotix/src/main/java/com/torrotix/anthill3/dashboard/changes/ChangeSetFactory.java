/*
 * Runs the dashboard's paged queries for builds and change sets. Each query method checks the
 * page, then wraps the name of a query method on ChangeSet, its parameter types and the arguments
 * in a GenericNonPersistentDelegate. It hands that delegate to the current UnitOfWork and casts
 * the result to PageQueryResult. The shorter overloads only fill in defaults,
 * ignoreBuildsWithNoChanges true and includeInactive false, and the single shared instance holds
 * no state of its own.
 */
package com.torrotix.anthill3.dashboard.changes;

import com.torrotix.anthill3.dashboard.Page;
import com.torrotix.anthill3.dashboard.PageQueryResult;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Factory for ChangeSets.
 */
public class ChangeSetFactory {
    
    /**
     * Created eagerly once; the private constructor keeps it the only instance.
     */
    private static final ChangeSetFactory instance = new ChangeSetFactory();
    
    
    
    /**
     * Returns the one instance built when the class loads.
     */
    public static ChangeSetFactory getInstance() {
        return instance;
    }
    
    
    
    private ChangeSetFactory() {
    }
    
    
    
    /**
     * Same as getBuilds(page, true, false).
     */
    public PageQueryResult getBuilds(Page page)
            throws PersistenceException {
        return getBuilds(page, true);
    }
    
    
    
    /**
     * Leaves includeInactive false.
     */
    public PageQueryResult getBuilds(Page page,
            boolean ignoreBuildsWithNoChanges) throws PersistenceException {
        return getBuilds(page, ignoreBuildsWithNoChanges, false);
    }
    
    
    
    public PageQueryResult getBuilds(Page page,
            boolean ignoreBuildsWithNoChanges, boolean includeInactive)
            throws PersistenceException {
        // Fails before any unit of work is touched, so a null page never reaches the delegate.
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        PageQueryResult result = null;
        
        // The query runs in the caller's current unit of work; this factory opens none of its own.
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The Class array describes the parameters by type, using the primitive boolean.class
        // rather than Boolean.class. It must stay in step with the arguments that follow it in
        // count and order.
        GenericNonPersistentDelegate delegate =
                new GenericNonPersistentDelegate(ChangeSet.class,
                        "getBuilds", //$NON-NLS-1$
                        new Class[] { Page.class, boolean.class, boolean.class },
                        page, ignoreBuildsWithNoChanges, includeInactive);
        
        // The cast assumes the named ChangeSet query returns a PageQueryResult; any other result
        // type fails here with ClassCastException.
        result = (PageQueryResult) uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    
    /**
     * Same as getBuildsForProject(projectId, page, true, false).
     */
    public PageQueryResult getBuildsForProject(long projectId, Page page)
        throws PersistenceException {
        return getBuildsForProject(projectId, page, true);
    }
    
    
    
    /**
     * Leaves includeInactive false.
     */
    public PageQueryResult getBuildsForProject(long projectId, Page page,
            boolean ignoreBuildsWithNoChanges)
        throws PersistenceException {
        return getBuildsForProject(projectId, page, ignoreBuildsWithNoChanges, false);
    }
    
    
    
    /**
     * Same steps as the unfiltered getBuilds, except that the project id goes first in both the
     * argument list and the parameter types, as long.class.
     */
    public PageQueryResult getBuildsForProject(long projectId, Page page,
            boolean ignoreBuildsWithNoChanges, boolean includeInactive)
        throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        PageQueryResult result = null;
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The method name is passed as text, not as a reference, so renaming the query on
        // ChangeSet also needs this string changed.
        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(ChangeSet.class,
                                             "getBuildsForProject", //$NON-NLS-1$
                                             new Class[] { long.class, Page.class, boolean.class, boolean.class },
                                             projectId, page,
                                             ignoreBuildsWithNoChanges, includeInactive);
        
        result = (PageQueryResult) uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    
    /**
     * Same as getBuildsForWorkflow(workflowId, page, true, false).
     */
    public PageQueryResult getBuildsForWorkflow(long workflowId, Page page)
        throws PersistenceException {
        return getBuildsForWorkflow(workflowId, page, true);
    }
    
    
    
    /**
     * Leaves includeInactive false.
     */
    public PageQueryResult getBuildsForWorkflow(long workflowId, Page page,
            boolean ignoreBuildsWithNoChanges)
        throws PersistenceException {
        return getBuildsForWorkflow(workflowId, page, ignoreBuildsWithNoChanges, false);
    }
    
    
    
    /**
     * Mirrors getBuildsForProject, with the workflow id in place of the project id.
     */
    public PageQueryResult getBuildsForWorkflow(long workflowId, Page page,
            boolean ignoreBuildsWithNoChanges, boolean includeInactive)
        throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        PageQueryResult result = null;
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(ChangeSet.class,
                                             "getBuildsForWorkflow", //$NON-NLS-1$
                                             new Class[] { long.class, Page.class, boolean.class, boolean.class },
                                             workflowId, page,
                                             ignoreBuildsWithNoChanges, includeInactive);
        
        result = (PageQueryResult) uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    
    /**
     * Change queries take no flags and have no shorter overloads; only the page is passed.
     */
    public PageQueryResult getChanges(Page page)
        throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        PageQueryResult result = null;
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(ChangeSet.class,
                                             "getChanges", //$NON-NLS-1$
                                             new Class[] { Page.class },
                                             page);
        
        result = (PageQueryResult) uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    
    /**
     * Like getChanges, with the project id added in front as a long.
     */
    public PageQueryResult getChangesForProject(long projectId, Page page)
        throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        PageQueryResult result = null;
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(ChangeSet.class,
                                             "getChangesForProject", //$NON-NLS-1$
                                             new Class[] { long.class, Page.class },
                                             projectId, page);
        
        result = (PageQueryResult) uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    
    /**
     * Like getChangesForProject, but passes the workflow id to getChangesForWorkflow instead.
     */
    public PageQueryResult getChangesForWorkflow(long workflowId, Page page)
        throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        PageQueryResult result = null;
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(ChangeSet.class,
                                             "getChangesForWorkflow", //$NON-NLS-1$
                                             new Class[] { long.class, Page.class },
                                             workflowId, page);
        
        result = (PageQueryResult) uow.executeDelegate(delegate);
        
        return result;
    }
}
