/*
 * A singleton that finds and restores OperationsJobTrace records in the UnitOfWork that is current
 * when each method is called. Restore by id and restore-all go straight to the unit of work. The
 * other queries wrap a GenericDelegate or a RestoreArrayForProjectDelegate and run it there,
 * casting the result to the trace type. The overloads that take a domain object read its id, or
 * wrap it in a Handle, and forward to the id or handle form, so each query is defined in one
 * place.
 */
package com.torrotix.anthill3.domain.jobtrace.operations;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.RestoreArrayForProjectDelegate;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;

public class OperationsJobTraceFactory extends JobTraceFactory {

    /**
     * Static var holding the TraceFactory instance
     */
    private static OperationsJobTraceFactory instance = new OperationsJobTraceFactory();

    /**
     * Static method to get the one instance
     */
    public static OperationsJobTraceFactory getInstance() {
        return instance;
    }

    /**
     * Does nothing
     */
    private OperationsJobTraceFactory() {
    }

    /**
     * @see com.torrotix.anthill3.domain.jobtrace.JobTraceFactory#restore(java.lang.Long)
     */
    @Override
    public JobTrace restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The unit of work restores by class and id, so the result is already typed and needs no
        // cast.
        OperationsJobTrace result = scope.restore(OperationsJobTrace.class, id);

        return result;
    }


    public OperationsJobTrace[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        OperationsJobTrace[] result = null;

        // The unit of work returns Persistent[]. Copying element by element gives a true
        // OperationsJobTrace[] whatever the runtime type of that array. An empty result gives an
        // empty array rather than null.
        Persistent[] temp = scope.restoreAll(OperationsJobTrace.class);
        OperationsJobTrace trace = null;

        // Cast objects to OperationsJobTrace instances
        result = new OperationsJobTrace[temp.length];
        for (int i = 0; i < temp.length; i++) {
            trace = (OperationsJobTrace)temp[i];
            result[i] = trace;
        }

        return result;
    }


    public OperationsJobTrace[] restoreAllForStatus(JobStatusEnum status)
            throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();
        // The query method name and its Class[] parameter types are passed as plain data. They
        // must stay in step with the arguments that follow, in both order and type, or the named
        // query cannot be matched.
        GenericDelegate delegate = new GenericDelegate(
                OperationsJobTrace.class,
                "restoreAllForStatus",
                new Class[] { JobStatusEnum.class },
                status);
        return (OperationsJobTrace[])uow.executeDelegate(delegate);
    }


    public OperationsJobTrace[] restoreArrayForProject(
            Project project,
            int start,
            int count) throws PersistenceException {

        // The project is wrapped in a new Handle so that the handle overload does the actual work.
        return restoreArrayForProject(new Handle(project), start, count);
    }


    public OperationsJobTrace[] restoreArrayForProject(
            Handle projectHandle,
            int start,
            int count) throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        OperationsJobTrace[] result = null;

        // The start and count values are passed through to the delegate unchanged, without any
        // check here.
        RestoreArrayForProjectDelegate delegate =
            new RestoreArrayForProjectDelegate(OperationsJobTrace.class, projectHandle, start, count);

        result = (OperationsJobTrace[])scope.executeDelegate(delegate);

        return result;

    }


    public OperationsJobTrace[] restoreAllForWorkflowCaseAndJobConfig(
            WorkflowCase workflowCase,
            JobConfig jobConfig) throws PersistenceException {

        // The ids are read from both arguments before forwarding, so passing null for either
        // object throws a NullPointerException at this point.
        return restoreAllForWorkflowCaseAndJobConfig(workflowCase.getId(), jobConfig.getId());
    }


    public OperationsJobTrace[] restoreAllForWorkflowCaseAndJobConfig(
            Long workflowCaseId,
            Long jobConfigId) throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                OperationsJobTrace.class,
                "restoreAllForWorkflowCaseAndJobConfig",
                new Class[] { Long.class, Long.class },
                workflowCaseId, jobConfigId);
        return (OperationsJobTrace[])uow.executeDelegate(delegate);

    }


    public OperationsJobTrace[] restoreAllForWorkflowCase(
            WorkflowCase workflowCase) throws PersistenceException {

        // The workflow case's id is read here and the id overload is called; null is not checked.
        return restoreAllForWorkflowCase(workflowCase.getId());
    }


    public OperationsJobTrace[] restoreAllForWorkflowCase(Long workflowCaseId)
            throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                OperationsJobTrace.class,
                "restoreAllForWorkflowCase",
                new Class[] { Long.class },
                workflowCaseId);
        return (OperationsJobTrace[])uow.executeDelegate(delegate);
    }


    public OperationsJobTrace restoreLatestForJobAndAgent(
            JobConfig job,
            Agent agent) throws PersistenceException {

        return restoreLatestForJobAndAgent(job.getId(), agent.getId());
    }


    /**
     * Unlike the other queries, this one casts to a single trace rather than an array.
     */
    public OperationsJobTrace restoreLatestForJobAndAgent(
            Long jobId,
            Long agentId) throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                OperationsJobTrace.class,
                "restoreLatestForJobAndAgent",
                new Class[] { Long.class, Long.class },
                jobId, agentId);
        return (OperationsJobTrace)uow.executeDelegate(delegate);
    }
}
