package com.torrotix.anthill3.runtime.jobdelegates.cleanup;

import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.step.cleanup.CleanupMiscJobsStep;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This job delegate deletes all the misc jobs for the given operational project.
 */
public class OperationalProjectCleanupMiscJobsJobDelegate extends BaseCleanupJobDelegate {
    /*
     * Fields
     */
    /** Logger. */
    private static final Logger log = Logger.getLogger(OperationalProjectCleanupMiscJobsJobDelegate.class);
    /* Members. */
    private Project project;
    private Date dateLimit;
    
    /*
     * Constructors
     */
    public OperationalProjectCleanupMiscJobsJobDelegate(Project project, Date dateLimit) {
        // Life-cycle projects are rejected when the job is built rather than when it runs. A null
        // project fails here with NullPointerException.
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
        // Obtained before the try so the catch and the finally can both reach it.
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            CleanupMiscJobsStep cleanupMiscJobsStep =
                    new CleanupMiscJobsStep(getProject(), dateLimit);
                // Ordinary exceptions from the step are logged and absorbed, so the finally
                // commits whatever the step did.
                ignoreFailuresExecuteStep(log, cleanupMiscJobsStep, "Delete Miscellaneous Jobs");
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
}
