/*
 * Acts as a single, shared entry point for dashboard queries such as status summaries, build-life
 * request and workflow-case summaries, active jobs, stamps, artifacts and issues. Almost every
 * public method builds a GenericNonPersistentDelegate that names an operation on Dashboard,
 * supplies its parameter types and arguments, runs it through the unit of work returned by
 * UnitOfWork.getCurrent(), and casts the returned object to the expected type. The convenience
 * overloads fill in defaults, such as null filters or the row count from
 * UserProfileFactory.getNumDashRows(), and then call a fuller overload. Little work happens
 * locally: date-range checks and a project/workflow exclusivity check run before any delegate is
 * built, and getActiveJobsByStatus filters its rows through JobService afterwards. The class keeps
 * no state except its one shared instance.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.userprofile.UserProfileFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.jobs.JobService;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Get dashboard information.
 */
public class DashboardFactory {
    /**
     * Created eagerly when the class is initialised, and the constructor is private, so this is
     * the only instance. It holds no fields, so callers on different threads share no mutable
     * state through it.
     */
    private static final DashboardFactory instance = new DashboardFactory();
    
    /**
     * Returns the same instance on every call.
     */
    public static DashboardFactory getInstance() {
        return instance;
    }
    
    //--------------------------------------------------------------------------
    
    private DashboardFactory() {
    }
    
    /**
     * Get the most recent summary information for each BuildLife with the specified Status.
     */
    public StatusSummary[] getRecentStatusSummaryHistory(Project project, Status status)
    throws PersistenceException {
        // Passes a null start and a count taken from the user profile's dashboard-row setting, so
        // the number of rows follows that setting while the starting row is left to however the
        // Dashboard operation treats null.
        return getStatusSummaryHistory(project, status, null, UserProfileFactory.getNumDashRows());
    }
    
    /**
     * Get summary information for each BuildLife with the specified Status.
     */
    public StatusSummary[] getStatusSummaryHistory(Project project, Status status)
    throws PersistenceException {
        // Both start and count are null, so this call sets no paging window of its own and leaves
        // that to the Dashboard operation.
        return getStatusSummaryHistory(project, status, null, null);
    }
    
    /**
     *  Get summary information for each BuildLife with the specified Status
     */
    public StatusSummary[] getStatusSummaryHistory(Project project, Status status, Integer start, Integer count)
    throws PersistenceException {
        // The unit of work is fetched first because it is what runs the delegate. The delegate is
        // given the target class, an operation name, a Class array with one entry per argument in
        // the same order, and the argument values. Overloads elsewhere in this file reuse the same
        // operation name with different type arrays, so any change to the arguments here must
        // change the type array with it.
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class,
                "getStatusSummaryHistory",
                new Class[] {Project.class, Status.class, Integer.class, Integer.class},
                project, status, start, count);
        // The cast assumes the Dashboard operation returns a StatusSummary array; any other type
        // raises ClassCastException here, while a null result passes through the cast unchanged.
        StatusSummary[] result = (StatusSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     *  Get a count of the number of BuildLife instances in the project whose status
     *  matches the given status
     */
    public Integer getStatusSummaryHistoryCount(Long projectId, Long statusId) 
    throws PersistenceException {
        // Takes raw ids rather than domain objects, so a caller that holds only ids can get a
        // count without loading a Project or Status first.
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getStatusSummaryHistoryCount", 
                new Class[] {Long.class, Long.class}, 
                projectId, statusId);
        // A null result stays null after the cast, and the boxed Integer is returned without being
        // unboxed, so this method cannot fail with a NullPointerException of its own.
        Integer result = (Integer) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the most recent summary information for each status in the project for BuildLife instances.
     */
    public StatusSummary[] getMostRecentSummaryForEachStatus(Project project)
    throws PersistenceException {
        // Project-scoped variant; the Workflow overload below calls an operation with the same
        // name and differs from this one only in its Class array.
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class,
                "getMostRecentSummaryForEachStatus",
                new Class[] {Project.class},
                project);
        StatusSummary[] result = (StatusSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the most recent summary information for each status in the project for BuildLife instances
     * that have an active workflow.
     */
    public StatusSummary[] getMostRecentSummaryWithActiveWorkflowForEachStatus(Project project)
    throws PersistenceException {
        // Identical in shape to the project overload above; only the operation name differs,
        // selecting the variant limited to build lives with an active workflow.
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class,
                "getMostRecentSummaryWithActiveWorkflowForEachStatus",
                new Class[] {Project.class},
                project);
        StatusSummary[] result = (StatusSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the most recent summary information for each status for BuildLife instances that have
     * progressed through the specified workflow.
     */
    public StatusSummary[] getMostRecentSummaryForEachStatus(Workflow workflow)
    throws PersistenceException {
        // The type array holding Workflow.class is what separates this call from the Project
        // version, which shares the operation name "getMostRecentSummaryForEachStatus".
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class,
                "getMostRecentSummaryForEachStatus",
                new Class[] {Workflow.class},
                workflow);
        StatusSummary[] result = (StatusSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * For a given query filter and project.
     */
    public QueryResult<BuildLifeWorkflowCaseSummary> restoreForBuildLifeFilterAndProject(Project project, QueryFilter filter) 
    throws PersistenceException {
        UnitOfWork.getCurrent();
        
        // Passes the project and the QueryFilter through unchanged; any paging or sorting carried
        // by the filter is applied by the Dashboard operation, not here.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "restoreForBuildLifeFilterAndProject", 
                new Class[] {Project.class, QueryFilter.class}, 
                project, filter);
        
        // The cast to QueryResult of BuildLifeWorkflowCaseSummary is unchecked, because generic
        // element types are erased at run time; a result holding other element types fails only
        // when its items are read.
        QueryResult<BuildLifeWorkflowCaseSummary> result = (QueryResult<BuildLifeWorkflowCaseSummary>) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }

    /**
     * For a given query filter and workflow.
     */
    public QueryResult<BuildLifeWorkflowCaseSummary> restoreForBuildLifeFilterAndWorkflow(Workflow workflow, QueryFilter filter) 
    throws PersistenceException {
        UnitOfWork.getCurrent();
        
        // Workflow counterpart of the project filter query above, with the same unchecked cast on
        // the returned QueryResult.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "restoreForBuildLifeFilterAndWorkflow", 
                new Class[] {Workflow.class, QueryFilter.class}, 
                workflow, filter);
        
        QueryResult<BuildLifeWorkflowCaseSummary> result = (QueryResult<BuildLifeWorkflowCaseSummary>) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get active jobs with the specified status.
     */
    public ActiveJobDetail[] getActiveJobsByStatus(JobStatusEnum status, Integer maxResults) 
    throws PersistenceException {
        // Wraps the single status in a one-element array so that both overloads go through the
        // same delegate and the same JobService filtering. A null status becomes an array that
        // holds one null.
        return getActiveJobsByStatus(new JobStatusEnum[] {status}, maxResults);
    }
    
    /**
     * Get active jobs with a status in the list
     */
    public ActiveJobDetail[] getActiveJobsByStatus(JobStatusEnum[] status, Integer maxResults) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // maxResults goes to the query, and the JobService filtering happens only afterwards, so
        // the array returned can be shorter than maxResults. For example, with maxResults 10 the
        // query may return 10 rows, and if 3 of those jobs are no longer active the caller gets 7.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getActiveJobsByStatus", 
                new Class[] {JobStatusEnum[].class, Integer.class}, 
                status, maxResults);
        ActiveJobDetail[] result = (ActiveJobDetail[]) uow.executeDelegate(delegate);
        
        // A null or empty result is returned as it came back, which avoids building a list and
        // making any JobService calls.
        if (result != null && result.length > 0) {
            List<ActiveJobDetail> activeJobList = new ArrayList<ActiveJobDetail>();
            
            for (ActiveJobDetail jobDetail : result) {
                // Checks each row on its own against JobService using the row's job trace id, and
                // keeps only the rows still reported as active. This covers jobs whose state
                // changed after the query read them. Each row costs one isActiveJob call.
                if (JobService.getInstance().isActiveJob(jobDetail.getJobTraceId())) {
                    activeJobList.add(jobDetail);
                }
            }
            
            // Passing a correctly sized ActiveJobDetail array to toArray keeps the runtime type
            // ActiveJobDetail[], which callers of this method rely on. The array is empty if no
            // job survived the filter.
            result = activeJobList.toArray(new ActiveJobDetail[activeJobList.size()]);
        }
        
        return result;
    }
    
    /**
     * Get a recent summary of a buildlife request and the status of a buildlife built in it.
     */
    public BuildLifeRequestSummary[] getRecentBuildLifeRequestSummaries()
    throws PersistenceException {
        // Unlike the status-summary shortcut, this one passes start 0 rather than null. Project,
        // status and requester are all null, so no filter is applied, and the row count comes from
        // the dashboard-row setting.
        return getBuildLifeRequestSummaries(null, null, null, 0, UserProfileFactory.getNumDashRows());
    }
        
    /**
     * Get a recent summary of a buildlife request and the status of a buildlife built in it.
     */
    public BuildLifeRequestSummary[] getRecentBuildLifeRequestSummariesForProject(Long projectId)
    throws PersistenceException {
        // Same as the unfiltered shortcut except that the project id is set.
        return getBuildLifeRequestSummaries(projectId, null, null, 0, UserProfileFactory.getNumDashRows());
    }
    
    /**
     * Get a summary of a buildlife request and the status of a buildlife built in it.
     */
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(Long projectId, String status,
            Integer start, Integer count)
    throws PersistenceException {
        // Fills in a null requester and calls the five-argument overload, which is the one that
        // builds the delegate.
        return getBuildLifeRequestSummaries(projectId, status, null, start, count);
    }
    
    /**
     * Get a summary of a buildlife request and the status of a buildlife built in it.
     */
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(Long projectId, String status, Handle requester, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The five-entry type array, which includes Handle.class for the requester, must match the
        // five arguments below in the same order.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeRequestSummaries",
                new Class[]{Long.class, String.class, Handle.class, Integer.class, Integer.class},
                projectId, status, requester, start, count);
        
        BuildLifeRequestSummary[] result = (BuildLifeRequestSummary[]) 
                uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Counts with every filter null, so the total covers all requests and is not limited by the
     * dashboard-row setting used by the "recent" shortcuts.
     */
    public Integer getBuildLifeRequestSummariesCount()
    throws PersistenceException {
        return getBuildLifeRequestSummariesCount(null, null, null);
    }
    
    /**
     * Fills in a null requester and calls the three-argument count.
     */
    public Integer getBuildLifeRequestSummariesCount(Long projectId, String status)
    throws PersistenceException {
        return getBuildLifeRequestSummariesCount(projectId, status, null);
    }
    
    public Integer getBuildLifeRequestSummariesCount(Long projectId, String status, Handle requester)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Mirrors the filters of getBuildLifeRequestSummaries but has no start or count, so a
        // caller can compute page totals that line up with that query.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeRequestSummariesCount",
                new Class[]{Long.class, String.class, Handle.class},
                projectId, status, requester);
        
        Integer result = (Integer) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a summary of a buildlife request and the status of a buildlife built in it.
     */
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(Long projectId, Long workflowId, String statusName,
            Handle requester, String stamp, Date beforeDate, Date afterDate, Map<String, String> properties, Integer start, Integer count)
    throws PersistenceException {
        // Runs before the unit of work is fetched, so a bad range fails with
        // IllegalArgumentException without reaching persistence. beforeDate is passed as the early
        // endpoint, so the call throws when afterDate is earlier than beforeDate; if either date
        // is null, nothing is checked.
        validateDateRange(beforeDate, afterDate);

        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // This ten-type signature shares the name "getBuildLifeRequestSummaries" with the
        // five-type one above, and the two are told apart only by their type arrays. Map.class
        // stands for the properties map whatever its generic types.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeRequestSummaries",
                new Class[] {Long.class, Long.class, String.class, Handle.class, String.class, Date.class, Date.class, Map.class, Integer.class, Integer.class},
                projectId, workflowId, statusName, requester, stamp, beforeDate, afterDate, properties, start, count);
        
        return (BuildLifeRequestSummary[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Get a buildlife summary.
     */
    public BuildLifeSummary getBuildLifeSummary(Long buildLifeId)
    throws PersistenceException {
        // Unlike the other build-life queries, this returns a single summary rather than an array.
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeSummary",
                new Class[] {Long.class},
                buildLifeId);
        
        BuildLifeSummary result = (BuildLifeSummary) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get an array of build life summary objects for the parameters
     */
    public BuildLifeSummary[] getBuildLifeSummariesForProjectWithStamp(Project project, Workflow workflow, String stampName, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The operation name "getBuildLifeSummaries" is shared by three methods in this file, with
        // five, six and seven parameter types; this one is the five-type form without a Status.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeSummaries",
                new Class[] {Project.class, Workflow.class, String.class, Integer.class, Integer.class},
                project, workflow, stampName, start, count);
        
        BuildLifeSummary[] result = (BuildLifeSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get an array of build life summary objects for the parameters
     */
    public BuildLifeSummary[] getBuildLifeSummariesForProjectWithStampAndStatus(
            Project project, Workflow workflow, String stamp, Status status,
            Integer start, Integer count) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The six-type form inserts Status.class between the stamp and start, so the value order
        // must match that.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeSummaries",
                new Class[] {Project.class, Workflow.class, String.class, Status.class, Integer.class, Integer.class},
                project, workflow, stamp, status, start, count);
        
        BuildLifeSummary[] result = (BuildLifeSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get an array of active build life summary objects for the parameters
     */
    public BuildLifeSummary[] getActiveBuildLifeSummariesForProjectWithStamp(Project project, Workflow workflow, String stampName, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Active counterpart of getBuildLifeSummariesForProjectWithStamp; it calls
        // "getActiveBuildLifeSummaries" with the same five parameter types.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getActiveBuildLifeSummaries",
                new Class[] {Project.class, Workflow.class, String.class, Integer.class, Integer.class},
                project, workflow, stampName, start, count);
        
        BuildLifeSummary[] result = (BuildLifeSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get an array of active build life summary objects for the parameters
     */
    public BuildLifeSummary[] getActiveBuildLifeSummariesForProjectWithStampAndStatus(Project project, Workflow workflow, String stampName, 
            Status status, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Six-type active form, with Status placed between the stamp and start, as in the
        // non-active version.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getActiveBuildLifeSummaries",
                new Class[] {Project.class, Workflow.class, String.class, Status.class, Integer.class, Integer.class},
                project, workflow, stampName, status, start, count);
        
        BuildLifeSummary[] result = (BuildLifeSummary[]) uow.executeDelegate(delegate);
        return result;
    }

    /**
     * Get an array of active build life summary objects for the parameters
     */
    public BuildLifeSummary[] getActiveBuildLifeSummariesWithDates(Project project,
            Workflow workflow, Date workspaceAfterDate, Date workspaceBeforeDate,
            String stampName, String statusName, Map<String, String> properties,
            Integer start, Integer count) throws PersistenceException {

        // workspaceAfterDate is the early endpoint, so the call throws only when
        // workspaceBeforeDate is strictly earlier; equal dates pass, since the check uses
        // before().
        validateDateRange(workspaceAfterDate, workspaceBeforeDate);
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The operation name ends in "ByDates" and is not the same as this method's name. The two
        // dates go in after-then-before order, the same order the range check used.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class,
                "getActiveBuildLifeSummariesByDates",
                new Class[] {Project.class, Workflow.class, Date.class, Date.class,
                        String.class, String.class, Map.class, Integer.class, Integer.class},
                project, workflow, workspaceAfterDate, workspaceBeforeDate, stampName,
                statusName, properties, start, count);
        
        BuildLifeSummary[] result = (BuildLifeSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get an array of build life summary objects for the parameters
     */
    public BuildLifeSummary[] getBuildLifeSummariesWithDates(Project project,
            Workflow workflow, Date workspaceAfterDate, Date workspaceBeforeDate,
            String stampName, String status, Map<String, String> properties,
            Integer start, Integer count)
    throws PersistenceException {
        // Same range rule as the active version: workspaceAfterDate must not come after
        // workspaceBeforeDate.
        validateDateRange(workspaceAfterDate, workspaceBeforeDate);

        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Non-active counterpart of getActiveBuildLifeSummariesWithDates, with the same nine
        // parameter types in the same order.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeSummariesByDates",
                new Class[] {Project.class, Workflow.class, Date.class, Date.class, 
                        String.class, String.class, Map.class, Integer.class, Integer.class},
                project, workflow, workspaceAfterDate, workspaceBeforeDate, stampName, 
                status, properties, start, count);
        
        BuildLifeSummary[] result = (BuildLifeSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a array of build life summary objects for the parameters
     */
    public BuildLifeSummary[] getPreflightBuildLifeSummariesWithDates(Project project,
            Workflow workflow, Status status, String feedStampName, Date beforeDate,
            Date afterDate) throws PersistenceException {
        // The dates go to the check in the reverse of their parameter order, so afterDate is the
        // early endpoint and the call throws when beforeDate is earlier than afterDate.
        validateDateRange(afterDate, beforeDate);
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The delegate receives beforeDate before afterDate, which is the parameter order and not
        // the order used in the range check.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getPreflightBuildLifeSummariesWithDates",
                new Class[] {Project.class, Workflow.class, Status.class, String.class, Date.class, Date.class},
                project, workflow, status, feedStampName, beforeDate, afterDate);
        
        BuildLifeSummary[] result = (BuildLifeSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a array of build life summary objects for the parameters
     */
    public BuildLifeSummary[] getBuildLifeSummariesWithProperties(Project project, Workflow workflow, 
            String stampName, Status status, Map<String, String> properties, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The seven-type form of "getBuildLifeSummaries" adds the properties map between status
        // and start.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeSummaries",
                new Class[] {Project.class, Workflow.class, String.class, Status.class, Map.class, Integer.class, Integer.class},
                project, workflow, stampName, status, properties, start, count);
        
        BuildLifeSummary[] result = (BuildLifeSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get an array of active build life summary objects for the parameters
     */
    public BuildLifeSummary[] getActiveBuildLifeSummariesWithProperties(Project project, Workflow workflow, 
            String stampName, Status status, Map<String, String> properties, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Active seven-type form; same argument order as getBuildLifeSummariesWithProperties.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getActiveBuildLifeSummaries",
                new Class[] {Project.class, Workflow.class, String.class, Status.class, Map.class, Integer.class, Integer.class},
                project, workflow, stampName, status, properties, start, count);
        
        BuildLifeSummary[] result = (BuildLifeSummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the number of build life summaries for the parameters
     */
    public Integer getBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The three count overloads of "getBuildLifeSummariesCount" take the same ids and stamp
        // and add statusId and then properties, so each count matches one of the list queries'
        // filter sets.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeSummariesCount",
                new Class[] {Long.class, Long.class, String.class},
                projectId, workflowId, stamp);
        
        Integer result = (Integer) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the number of build life summaries for the parameters
     */
    public Integer getBuildLifeSummariesCount(Long projectId, Long workflowId, String stampName, Long statusId)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Adds statusId as a Long id, whereas the matching list query takes a Status object.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeSummariesCount",
                new Class[] {Long.class, Long.class, String.class, Long.class},
                projectId, workflowId, stampName, statusId);
        
        Integer result = (Integer) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the number of build life summaries for the parameters
     */
    public Integer getBuildLifeSummariesCount(Long projectId, Long workflowId, 
            String stampName, Long statusId, Map<String, String> properties)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The five-type count form, which includes the properties map.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeSummariesCount",
                new Class[] {Long.class, Long.class, String.class, Long.class, Map.class},
                projectId, workflowId, stampName, statusId, properties);
        
        Integer result = (Integer) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the number of active build life summaries for the parameters
     */
    public Integer getActiveBuildLifeSummariesCount(Long projectId, Long workflowId, String stampName)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The active counts follow the same three-step overload pattern as the non-active counts,
        // under the operation name "getActiveBuildLifeSummariesCount".
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getActiveBuildLifeSummariesCount",
                new Class[] {Long.class, Long.class, String.class},
                projectId, workflowId, stampName);
        
        Integer result = (Integer) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the number of active build life summaries for the parameters
     */
    public Integer getActiveBuildLifeSummariesCount(Long projectId, Long workflowId, String stampName, Long activeStatusId)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Four-type form with activeStatusId as the last entry.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getActiveBuildLifeSummariesCount",
                new Class[] {Long.class, Long.class, String.class, Long.class},
                projectId, workflowId, stampName, activeStatusId);
        
        Integer result = (Integer) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the number of active build life summaries for the parameters
     */
    public Integer getActiveBuildLifeSummariesCount(Long projectId, Long workflowId, 
            String stampName, Long activeStatusId, Map<String, String> properties) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Five-type form, which adds the properties map after activeStatusId.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getActiveBuildLifeSummariesCount",
                new Class[] {Long.class, Long.class, String.class, Long.class, Map.class},
                projectId, workflowId, stampName, activeStatusId, properties);
        
        Integer result = (Integer) uow.executeDelegate(delegate);
        return result;
    }

    /**
     * @deprecated see {@link #getActiveBuildLifeActivitySummaries()}
     * Get a list of the running build lives and their activities.
     */
    @Deprecated
    public BuildLifeActivitySummary[] restoreRunningBuildLifeActivitySummaries() 
    throws PersistenceException {
        // Calls restoreActiveBuildLifeActivitySummaries, which in turn calls
        // getActiveBuildLifeActivitySummaries, so what this returns is the active list, not the
        // result of getRunningBuildLifeActivitySummaries.
        return restoreActiveBuildLifeActivitySummaries();
    }
    
    /**
     * @deprecated see {@link #getActiveBuildLifeActivitySummaries()}
     * Get a list of the active build lives and their activities.
     */
    @Deprecated
    public BuildLifeActivitySummary[] restoreActiveBuildLifeActivitySummaries() 
    throws PersistenceException {
        // Hands off directly to the non-deprecated method, which builds the delegate.
        return getActiveBuildLifeActivitySummaries();
    }
    
    /**
     * Get a list of the running build lives and their activities.
     */
    public BuildLifeActivitySummary[] getRunningBuildLifeActivitySummaries() 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // An empty Class array and no arguments select the no-parameter form of the operation.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getRunningBuildLifeActivitySummaries",
                new Class[0]);
        
        BuildLifeActivitySummary[] result = (BuildLifeActivitySummary[]) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a list of the active build lives and their activities.
     */
    public BuildLifeActivitySummary[] getActiveBuildLifeActivitySummaries()
        throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();

        // Same no-argument pattern as the running query; only the operation name differs.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Dashboard.class,
                "getActiveBuildLifeActivitySummaries", new Class[0]);

        BuildLifeActivitySummary[] result = (BuildLifeActivitySummary[]) uow
            .executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a list of recent workflow case summary entries for buildlives.
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries()
    throws PersistenceException {
        // Null project and start, with the row count taken from the dashboard-row setting.
        return getBuildLifeWorkflowSummaries(null, null, UserProfileFactory.getNumDashRows());
    }
    
    /**
     * Get a list of recent workflow case summary entries for buildlives for the specified project.
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesForProject(Long projectId)
    throws PersistenceException {
        // Same as the unfiltered shortcut but limited to one project id.
        return getBuildLifeWorkflowSummaries(projectId, null, UserProfileFactory.getNumDashRows());
    }
    
    /**
     * Get a list of workflow case summary entries for buildlives.
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries(Long projectId, Integer startRow, 
            Integer numRows) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // boolean.class lists the parameter as a primitive while Boolean.FALSE supplies the boxed
        // value. The getAll variants call the same operation with Boolean.TRUE, so this flag is
        // the only difference between the two families.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummaries",
                new Class[]{Long.class, Integer.class, Integer.class, boolean.class},
                projectId, startRow, numRows, Boolean.FALSE);
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[])uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a list of workflow case summary entries for buildlives.
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries(Long projectId, 
            Date startDate, Date endDate) throws PersistenceException {
        // startDate is the early endpoint; if either date is null the check is skipped.
        validateDateRange(startDate, endDate);
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The date form of the operation, chosen by Date.class in place of Integer.class, and
        // still carrying the false flag.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummaries",
                new Class[]{Long.class, Date.class, Date.class, boolean.class},
                projectId, startDate, endDate, Boolean.FALSE);
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[])uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a list of workflow case summary entries for buildlives which have progressed through the specified workflow.
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesByWorkflow(Long workflowId, 
            Integer startRow, Integer numRows) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Workflow-scoped paging form with the false flag; the getAll counterpart passes true.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummariesByWorkflow",
                new Class[]{Long.class, Integer.class, Integer.class, boolean.class},
                workflowId, startRow, numRows, Boolean.FALSE);
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[])uow.executeDelegate(delegate);
        return result;
    }

    /**
     * Get a list of workflow case summary entries for buildlives which originated in the specified workflow.
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesByOriginatingWorkflow(Long workflowId, 
            Integer startRow, Integer numRows) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Selects build lives by the workflow they originated in, rather than any workflow they
        // passed through; the flag is false, as in the other non-"All" queries.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummariesByOriginatingWorkflow",
                new Class[]{Long.class, Integer.class, Integer.class, boolean.class},
                workflowId, startRow, numRows, Boolean.FALSE);
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[])uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the number of workflow case summary entries for buildlives.
     */
    public Integer getBuildLifeWorkflowSummaryCount(Long projectId)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The two-type count form; getAllBuildLifeWorkflowSummaryCount calls the same operation
        // with the flag set to true.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummariesCount",
                new Class[]{Long.class, boolean.class},
                projectId, Boolean.FALSE);
        
        Integer result = (Integer) uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a list of workflow case entries for buildlives.
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummaries()
    throws PersistenceException {
        // Mirrors getBuildLifeWorkflowSummaries but goes through the overload that sets the flag
        // to true.
        return getAllBuildLifeWorkflowSummaries(null, null, UserProfileFactory.getNumDashRows());
    }
    
    /**
     * Get a list of workflow case entries for buildlives for the specified project.
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummariesForProject(Long projectId)
    throws PersistenceException {
        // Project-limited shortcut for the flag-true family.
        return getAllBuildLifeWorkflowSummaries(projectId, null, UserProfileFactory.getNumDashRows());
    }
    
    /**
     * Get a list of workflow case entries for buildlives.
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummaries(Long projectId, Integer startRow, 
            Integer numRows) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Same operation and types as getBuildLifeWorkflowSummaries(Long, Integer, Integer); only
        // Boolean.TRUE differs.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummaries",
                new Class[]{Long.class, Integer.class, Integer.class,boolean.class},
                projectId, startRow, numRows, Boolean.TRUE);
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[])uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a list of workflow case summary entries for buildlives.
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummaries(Long projectId, 
            Date startDate, Date endDate) throws PersistenceException {
        // Same range rule as the flag-false date query: startDate must not come after endDate.
        validateDateRange(startDate, endDate);
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Date form of the operation with the flag set to true.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummaries",
                new Class[]{Long.class, Date.class, Date.class, boolean.class},
                projectId, startDate, endDate, Boolean.TRUE);
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[])uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get a list of workflow case entries for buildlives which have progressed through the specified workflow.
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummariesByWorkflow(Long workflowId, 
            Integer startRow, Integer numRows) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Workflow-scoped form with the flag set to true.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummariesByWorkflow",
                new Class[]{Long.class, Integer.class, Integer.class, boolean.class},
                workflowId, startRow, numRows, Boolean.TRUE);
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[])uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * A general query interface for retrieving Workflow Case Summaries
     */
    public QueryResult<BuildLifeWorkflowCaseSummary> getAllBuildLifeWorkflowSummariesByFilter(
            BuildLifeWorkflowCaseSummaryFilter filter) 
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The whole filter object is passed as the single argument, so any criteria or paging it
        // holds are read by the Dashboard operation.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
        		Dashboard.class,
        		"getAllBuildLifeWorkflowSummariesByFilter",
        		new Class[]{BuildLifeWorkflowCaseSummaryFilter.class},
        		filter);
        
        // Unchecked cast to the generic QueryResult; its element type is not verified here.
        QueryResult<BuildLifeWorkflowCaseSummary> result = (QueryResult<BuildLifeWorkflowCaseSummary>)uow.executeDelegate(delegate);
        return result;
    	
    }

    
    /**
     * Get a list of workflow case entries for buildlives which originated in the specified workflow.
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummariesByOriginatingWorkflow(Long workflowId, 
            Integer startRow, Integer numRows) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Originating-workflow form with the flag set to true.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummariesByOriginatingWorkflow",
                new Class[]{Long.class, Integer.class, Integer.class, boolean.class},
                workflowId, startRow, numRows, Boolean.TRUE);
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[])uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the number of workflow case entries for buildlives.
     */
    public Integer getAllBuildLifeWorkflowSummaryCount(Long projectId)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Flag-true count, the counterpart of getBuildLifeWorkflowSummaryCount.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeWorkflowSummariesCount",
                new Class[]{Long.class, boolean.class},
                projectId, Boolean.TRUE);
        
        Integer result = (Integer)uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the list of stamp summaries for a buildlife.
     */
    public StampSummary[] getStampSummariesForBuildLife(Long buildLifeId) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // One argument, the build-life id.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getStampSummariesForBuildLife",
                new Class[]{Long.class},
                buildLifeId);
        
        StampSummary[] result = (StampSummary[])uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get the list of artifact summaries for a jobtrace.
     */
    public ReportSummary[] getArtifactSummariesForJobTrace(JobTrace jobTrace) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Passes the JobTrace object itself, not its id, unlike most of the id-based queries here.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getArtifactSummariesForJobTrace",
                new Class[]{JobTrace.class},
                jobTrace);
        
        ReportSummary[] result = (ReportSummary[])uow.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Get workflow buildlife summaries associated with the specified project.
     */
    public BuildLifeWorkflowCaseSummary[] restoreProjectWorkflowBuildLifeSummary(Project project)
    throws PersistenceException {
        // Calls project.getId() before any unit of work is used, so a null project throws
        // NullPointerException here.
        return restoreProjectWorkflowBuildLifeSummary(project.getId());
    }
    
    public BuildLifeWorkflowCaseSummary[] restoreProjectWorkflowBuildLifeSummary(Long projectId)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The Long overload is the only one that builds the delegate; the Project overload only
        // extracts the id.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "restoreProjectWorkflowBuildLifeSummary",
                new Class[]{Long.class},
                projectId);
        
        return (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Get workflow buildlife summaries associated with the specified folder.
     */
    public BuildLifeWorkflowCaseSummary[] restoreFolderWorkflowBuildLifeSummary(Folder folder)
    throws PersistenceException {
        // A null folder throws NullPointerException on getId() before any query runs.
        return restoreFolderWorkflowBuildLifeSummary(folder.getId());
    }
    
    public BuildLifeWorkflowCaseSummary[] restoreFolderWorkflowBuildLifeSummary(Long folderId)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Builds the folder-scoped delegate from the id alone.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "restoreFolderWorkflowBuildLifeSummary",
                new Class[]{Long.class},
                folderId);
        
        return (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Get recent issues associated with the specified project.
     */
    public IssueSummary[] restoreRecentProjectIssueSummary(Project project, Integer start, Integer count)
    throws PersistenceException {
        // Unwraps the project id and forwards the paging values unchanged.
        return restoreRecentProjectIssueSummary(project.getId(), start, count);
    }
    
    public IssueSummary[] restoreRecentProjectIssueSummary(Long projectId, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Start and count are passed through as they are; their meaning when null is left to the
        // Dashboard operation.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "restoreRecentProjectIssueSummary",
                new Class[]{Long.class, Integer.class, Integer.class},
                projectId, start, count);
        
        return (IssueSummary[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Get recent issues associated with the specified workflow.
     */
    public IssueSummary[] restoreRecentWorkflowIssueSummary(Workflow workflow, Integer start, Integer count)
    throws PersistenceException {
        // A null workflow throws NullPointerException here before any query runs.
        return restoreRecentWorkflowIssueSummary(workflow.getId(), start, count);
    }
    
    public IssueSummary[] restoreRecentWorkflowIssueSummary(Long workflowId, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Workflow-scoped issue query, with the same three-type signature as the project version.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "restoreRecentWorkflowIssueSummary",
                new Class[]{Long.class, Integer.class, Integer.class},
                workflowId, start, count);
        
        return (IssueSummary[]) uow.executeDelegate(delegate);
    }

    /**
     * Get the latest workflow case summary for each of the specified workflows.
     */
    public BuildLifeWorkflowCaseSummary[] getLatestBuildLifeWorkflowSummaryByWorkflows(
            Long[] workflowIds) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The Long array is wrapped in its own Object array so that it reaches the delegate as one
        // argument; passed alone, a Long[] would be taken as the whole argument array and spread
        // into separate arguments.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getLatestBuildLifeWorkflowSummaryByWorkflows",
                new Class[] {Long[].class},
                new Object[]{workflowIds});
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[]) 
                uow.executeDelegate(delegate);
        return result;
    }

    /**
    * Get all originating build life workflow summaries for the
    * specified project or workflow and with builds with preflight.
    */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeOriginatingWorkflowSummariesWithPreflight(Long projectId, Long workflowId, Date startDate, Date endDate) 
    throws PersistenceException {
        // projectId and workflowId are mutually exclusive: if both are set the call throws, but
        // both null is accepted. For example, (5, null) and (null, null) pass, while (5, 7) throws
        // IllegalArgumentException before the dates are checked.
        if (projectId != null && workflowId != null) {
            throw new IllegalArgumentException("both projectId and workflowId not null");
        }
        
        // startDate is the early endpoint; this runs only after the id check has passed.
        validateDateRange(startDate, endDate);
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Both ids are passed even though at most one is non-null, so the Dashboard operation
        // receives a null for the unused scope.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, 
                "getBuildLifeOriginatingWorkflowSummariesWithPreflight",
                new Class[] {Long.class, Long.class, Date.class, Date.class},
                projectId, workflowId, startDate, endDate);
        
        BuildLifeWorkflowCaseSummary[] result = (BuildLifeWorkflowCaseSummary[]) 
                uow.executeDelegate(delegate);
        return result;
    }

    /**
     * Shared range check: it does nothing unless both dates are non-null, so open-ended ranges are
     * allowed.
     */
    private void validateDateRange(Date earlyDate, Date laterDate) {
        if (earlyDate != null && laterDate != null) {
            // Validate.isTrue throws IllegalArgumentException with this message when the condition
            // is false. Because the test is !laterDate.before(earlyDate), equal dates pass. For
            // example, an early date of the 10th and a later date of the 9th throws, while the
            // 10th with the 10th passes.
            Validate.isTrue(!laterDate.before(earlyDate), 
                    "Invalid date range, date endpoints are likely reveresed");
        }
    }

}
