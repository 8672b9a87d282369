package com.torrotix.anthill3.runtime.jobdelegates.cleanup;

import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.step.cleanup.CleanupOperationalWorkflowsStep;
import com.torrotix.anthill3.step.cleanup.CleanupRequestsStep;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Cleans up operational workflows and their unused requests for a single non-life-cycle project.
 */
public class OperationalProjectCleanupWorkflowsJobDelegate extends BaseCleanupJobDelegate {
    /*
     * Fields
     */
    /** Logger. */
    private static final Logger log = Logger.getLogger(OperationalProjectCleanupWorkflowsJobDelegate.class);
    /* Members. */
    private Project project;
    private Date dateLimit;

    /*
     * Constructors
     */
    public OperationalProjectCleanupWorkflowsJobDelegate(Project project, Date dateLimit) {
        // Only non-life-cycle projects are accepted. The check runs at construction so misuse
        // fails before the job is scheduled.
        if (project.isLifeCycleBased()) {
            throw new IllegalArgumentException(
                    getClass().getSimpleName() + " requires a non-life-cycle model "
                        + "project. Project '" + project.getName() + "' is not.");
        }

        this.project = project;
        this.dateLimit = dateLimit;
    }

    /*
     * Properties
     */
    @Override
    public void perform() throws Throwable {
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            CleanupOperationalWorkflowsStep cleanupWorkflowsStep = new CleanupOperationalWorkflowsStep(getProject(), getDateLimit());
            // Each step is wrapped on its own, so a failure cleaning workflows still lets the
            // request cleanup below run.
            ignoreFailuresExecuteStep(log, cleanupWorkflowsStep, "Delete Operational Workflows");

            CleanupRequestsStep cleanupRequestsStep = new CleanupRequestsStep(getProject(), dateLimit);
            ignoreFailuresExecuteStep(log, cleanupRequestsStep, "Delete Unused Operational Workflow Requests");
        } catch (Throwable t) {
            // mark this unit of work for rollback only
            uow.cancel();

            // also let the exception service do its thing.
            ExceptionService.getInstance().handleSystemException(t);

            // ensure that this job crashes in the case of unexpected exceptions.
            throw t;
        } finally {
            //
            // Commit all changes
            // (all caught exceptions were handled in his throwt/finally block,
            //  therefore, it is safe to commit)
            //
            uow.commit();
        }
    }

    public Project getProject() {
        return project;
    }

    public Date getDateLimit() {
        // Returns a copy so callers cannot change the stored date; null stays null.
        return ObjectUtils.clone(dateLimit);
    }
}
