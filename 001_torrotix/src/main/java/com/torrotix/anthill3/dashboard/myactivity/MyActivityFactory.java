/*
 * Singleton facade that fetches activity rows for the dashboard. Each method builds a
 * GenericNonPersistentDelegate that names a method on MyActivity as a string, with an explicit
 * parameter-type array and matching arguments. It then runs that delegate through
 * UnitOfWork.getCurrent() and casts the returned Object. The preflight variants reuse their plain
 * counterpart's delegate method name and differ only in passing Boolean.TRUE instead of
 * Boolean.FALSE as the trailing boolean. Every call dereferences whatever UnitOfWork.getCurrent
 * returns, so a unit of work must be current on the calling thread.
 */
package com.torrotix.anthill3.dashboard.myactivity;

import com.torrotix.anthill3.dashboard.Page;
import com.torrotix.anthill3.dashboard.PageQueryResult;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;

public class MyActivityFactory {
    
    //fields------------------------------------------------------------
    private static final MyActivityFactory instance = new MyActivityFactory();

    //accessors---------------------------------------------------------
    public static MyActivityFactory getInstance() {
        return instance;
    }

    //constructors------------------------------------------------------
    private MyActivityFactory() {
    }

    //actions-----------------------------------------------------------
    public PageQueryResult getMyActivity(Page page) throws PersistenceException {

        // Fails fast with a NullPointerException naming "page" before any unit of work is looked
        // up.
        if (page == null)
            throw new NullPointerException("page");

        UnitOfWork uow = UnitOfWork.getCurrent();

        // The type array declares primitive boolean.class while the argument is a boxed Boolean;
        // the array, the argument order and the target name must stay in step with the method the
        // delegate names.
        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(MyActivity.class, "getMyActivity", new Class[] {Page.class, boolean.class}, page, Boolean.FALSE);
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * Unlike the page-based methods, this one does no null check: filter and workflowId are
     * forwarded as given, null included.
     */
    @SuppressWarnings("unchecked")
	public QueryResult<MyActivity> getMyActivityWithFilter(QueryFilter filter, Long workflowId) throws PersistenceException {
    	
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(MyActivity.class, "getMyActivityWithFilter", new Class[] {QueryFilter.class, Long.class}, filter, workflowId);

        // The result is cast to QueryResult of MyActivity without a runtime element check, because
        // generic types are erased.
        QueryResult<MyActivity> result = (QueryResult<MyActivity>)UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
        
    }

    /**
     * Targets the same "getMyActivity" delegate as getMyActivity, with TRUE selecting preflight
     * activity.
     */
    public PageQueryResult getMyPreflightActivity(Page page) throws PersistenceException {

        if (page == null)
            throw new NullPointerException("page");

        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(MyActivity.class, "getMyActivity", new Class[] {Page.class, boolean.class}, page, Boolean.TRUE);
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * The primitive projectId is boxed to a Long so it can travel as an argument object, while the
     * type array still declares long.class.
     */
    public PageQueryResult getMyActivityForProject(Page page, long projectId) 
    throws PersistenceException {

        if (page == null)
            throw new NullPointerException("page");
        
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(
                        MyActivity.class, 
                        "getMyActivityForProject", 
                        new Class[] {Page.class, long.class, boolean.class}, 
                        page, 
                        new Long(projectId), 
                        Boolean.FALSE
                        );
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * Identical to getMyActivityForProject except for the trailing Boolean.TRUE preflight flag.
     */
    public PageQueryResult getMyPreflightActivityForProject(Page page, long projectId) 
    throws PersistenceException {

        if (page == null)
            throw new NullPointerException("page");
        
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(
                        MyActivity.class, 
                        "getMyActivityForProject", 
                        new Class[] {Page.class, long.class, boolean.class}, 
                        page, 
                        new Long(projectId), 
                        Boolean.TRUE
                        );
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * Same pattern as the project variant, keyed by workflow id through the
     * "getMyActivityForWorkflow" delegate.
     */
    public PageQueryResult getMyActivityForWorkflow(Page page, long workflowId) 
    throws PersistenceException {

        if (page == null)
            throw new NullPointerException("page");
        
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(
                        MyActivity.class, 
                        "getMyActivityForWorkflow", 
                        new Class[] {Page.class, long.class, boolean.class}, 
                        page, 
                        new Long(workflowId), 
                        Boolean.FALSE
                        );
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * Preflight twin of getMyActivityForWorkflow; only the trailing flag differs.
     */
    public PageQueryResult getMyPreflightActivityForWorkflow(Page page, long workflowId) 
    throws PersistenceException {

        if (page == null)
            throw new NullPointerException("page");
        
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(
                        MyActivity.class, 
                        "getMyActivityForWorkflow", 
                        new Class[] {Page.class, long.class, boolean.class}, 
                        page, 
                        new Long(workflowId), 
                        Boolean.TRUE
                        );
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

}
