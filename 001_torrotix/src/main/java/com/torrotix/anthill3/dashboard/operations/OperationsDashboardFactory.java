/*
 * Singleton facade that returns workflow case summaries for the operations dashboard. Every method
 * packs its arguments into a GenericNonPersistentDelegate that names an OperationsDashboard method
 * by string, with an explicit parameter-type array. It runs the delegate through the current
 * UnitOfWork and casts the result to an array, an Integer or a QueryResult. The two convenience
 * methods pass a null start and take the row count from UserProfileFactory.getNumDashRows.
 */
package com.torrotix.anthill3.dashboard.operations;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.userprofile.UserProfileFactory;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.query.QueryResult;

import java.util.Date;

public class OperationsDashboardFactory {
    //fields------------------------------------------------------------
    private static final OperationsDashboardFactory instance = new OperationsDashboardFactory();

    //accessors---------------------------------------------------------
    public static OperationsDashboardFactory getInstance() {
        return instance;
    }

    //constructors------------------------------------------------------
    /**
     * Private constructor to enforce Singleton  If somebody instantiates a factory object, it is
     * a bug in the code.
     */
    private OperationsDashboardFactory() {
    }

    /**
     * Covers all projects: null project id, null start, and a count taken from the user's
     * dashboard row setting.
     */
    public WorkflowCaseSummary[] getWorkflowSummaries() 
    throws PersistenceException {
        return getWorkflowSummaries(
            null, 
            null, 
            Integer.valueOf(UserProfileFactory.getNumDashRows()));
    }

    /**
     * Same as getWorkflowSummaries() but limited to one project id.
     */
    public WorkflowCaseSummary[] getWorkflowSummariesForProject(Long projectId) 
    throws PersistenceException {
        return getWorkflowSummaries(projectId, null, Integer.valueOf(UserProfileFactory.getNumDashRows()));
    }

    /**
     * This overload and the Date overload below share the delegate name "getWorkflowSummaries".
     * Only the Class array, Integer versus Date, tells the two targets apart, so that array must
     * not be changed carelessly.
     */
    public WorkflowCaseSummary[] getWorkflowSummaries(Long projectId, Integer start, Integer count) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate =
                new GenericNonPersistentDelegate(OperationsDashboard.class, "getWorkflowSummaries",
                                                 new Class[] { Long.class, Integer.class, Integer.class }, projectId, start, count);
        WorkflowCaseSummary[] result = (WorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * Date-range form of the query; it reuses the same delegate name and is distinguished only by
     * the Date.class parameter types.
     */
    public WorkflowCaseSummary[] getWorkflowSummaries(Long projectId, Date startDate, Date endDate)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate =
                new GenericNonPersistentDelegate(OperationsDashboard.class, "getWorkflowSummaries",
                                                 new Class[] { Long.class, Date.class, Date.class }, projectId, startDate, endDate);
        WorkflowCaseSummary[] result = (WorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * Pages through summaries of a single workflow instead of a project, using the same start and
     * count pair.
     */
    public WorkflowCaseSummary[] getWorkflowSummariesByWorkflow(Long workflowId, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                OperationsDashboard.class, "getWorkflowSummariesByWorkflow",
                new Class[] { Long.class, Integer.class, Integer.class },
                workflowId, start, count);
        WorkflowCaseSummary[] result = (WorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    public Integer getWorkflowSummaryCount(Long projectId) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // The delegate name "getWorkflowSummariesCount" differs from this Java method's name, so a
        // rename on either side must be mirrored by hand.
        GenericNonPersistentDelegate delegate =
                new GenericNonPersistentDelegate(OperationsDashboard.class, "getWorkflowSummariesCount",
                                                 new Class[] { Long.class }, projectId);
        Integer result = (Integer) uow.executeDelegate(delegate);

        return result;
    }

    public QueryResult<WorkflowCaseSummary> getAllWorkflowSummariesByFilter(OperationsWorkflowCaseSummaryFilter filter)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // The delegate targets "getAllBuildLifeWorkflowSummariesByFilter", not a name matching
        // this method, and passes the filter object whole.
        GenericNonPersistentDelegate delegate =
                new GenericNonPersistentDelegate(OperationsDashboard.class,
                                                 "getAllBuildLifeWorkflowSummariesByFilter",
                                                 new Class[] {OperationsWorkflowCaseSummaryFilter.class},
                                                 filter);

        // The cast cannot check the element type at runtime because of erasure, hence the
        // suppressed warning.
        @SuppressWarnings("unchecked")
        QueryResult<WorkflowCaseSummary> result =
                (QueryResult<WorkflowCaseSummary>)uow.executeDelegate(delegate);
        
        return result;
    }

}
