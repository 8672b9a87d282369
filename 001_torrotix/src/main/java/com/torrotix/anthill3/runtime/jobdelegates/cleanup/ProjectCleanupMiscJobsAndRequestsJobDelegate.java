/*
 * Deletes old miscellaneous jobs and unused build requests for one life-cycle-based project, each
 * against its own day-count cutoff from the life-cycle model's cleanup config. perform takes one
 * current time, derives a cutoff date for each kind, and hands a step built from the project and
 * that date to ignoreFailuresExecuteStep with a label. A day count of Integer.MAX_VALUE skips that
 * kind. All work runs inside the current unit of work, which is committed when perform ends.
 */
package com.torrotix.anthill3.runtime.jobdelegates.cleanup;

import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.step.cleanup.CleanupMiscJobsStep;
import com.torrotix.anthill3.step.cleanup.CleanupRequestsStep;

import java.util.Date;

import org.apache.log4j.Logger;

public class ProjectCleanupMiscJobsAndRequestsJobDelegate  extends BaseCleanupJobDelegate {

    private static final Logger log = Logger.getLogger(ProjectCleanupMiscJobsAndRequestsJobDelegate.class);
    
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000); because it is a long, the day-count products
     * below are computed in long arithmetic.
     */
    private static final long MS_PER_DAY = 86400000;

    private Project project;
    
    public ProjectCleanupMiscJobsAndRequestsJobDelegate(Project project) {
        // Checked up front because perform reads the cleanup config through getLifeCycleModel(); a
        // null project fails here with NullPointerException.
        if (!project.isLifeCycleBased()) {
            throw new IllegalArgumentException(this.getClass().getSimpleName() 
                + " requires a life-cycle model project. "
                + "Project '" + project.getName() + "' is not.");
        }
        this.project = project;
    }

    @Override
    public void perform() throws Throwable {
        UnitOfWork uow = UnitOfWork.getCurrent();

        try {
            CleanupConfig cleanupConfig = getProject().getLifeCycleModel().getCleanupConfig();
            // Read once so that both cutoffs are measured from the same instant.
            long nowMillis = System.currentTimeMillis();
            
            // MISC JOBS
            if (cleanupConfig.getMiscExpire() == Integer.MAX_VALUE) {
                log.info("Skipping Misc Job Cleanup: never cleanup");
            }
            else {
                // For example, an expiry of 30 days gives nowMillis − 30 × 86,400,000 = nowMillis
                // − 2,592,000,000 ms.
                long safeDateMillis = nowMillis - (cleanupConfig.getMiscExpire() * MS_PER_DAY);
                Date safeDate = new Date(safeDateMillis); 
            
                CleanupMiscJobsStep cleanupMiscJobsStep = new CleanupMiscJobsStep(getProject(), safeDate);
                ignoreFailuresExecuteStep(log, cleanupMiscJobsStep, "Delete Miscellaneous Jobs");
            }

            // UNUSED BUILD REQUESTS
            if (cleanupConfig.getBuildRequestExpire() == Integer.MAX_VALUE) {
                log.info("Skipping Build Request Cleanup: never cleanup");
            }
            else {
                long safeDateMillis = nowMillis - (cleanupConfig.getBuildRequestExpire() * MS_PER_DAY);
                Date safeDate = new Date(safeDateMillis); 
                
                CleanupRequestsStep cleanupRequestsStep = new CleanupRequestsStep(getProject(), safeDate);
                ignoreFailuresExecuteStep(log, cleanupRequestsStep, "Delete Unused Build Requests");
            }
            
        } catch (Throwable t) {
            // On failure the unit of work is cancelled and the error is reported, then rethrown;
            // the finally block still calls commit on every exit path.
            uow.cancel();
            ExceptionService.getInstance().handleSystemException(t);
            throw t;
        } finally {
            uow.commit();
        }
    }
    
    public Project getProject() {
        return project;
    }
}
