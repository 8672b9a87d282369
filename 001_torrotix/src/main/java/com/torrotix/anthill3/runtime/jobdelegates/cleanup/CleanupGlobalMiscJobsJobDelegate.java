package com.torrotix.anthill3.runtime.jobdelegates.cleanup;

import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.step.cleanup.CleanupGlobalMiscJobsStep;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * This job delegate deletes all global build profile miscellaneous jobs.
 */
public class CleanupGlobalMiscJobsJobDelegate extends BaseCleanupJobDelegate {
    /** Logger. */
    private static final Logger log = Logger.getLogger(CleanupGlobalMiscJobsJobDelegate.class);
    /** Members. */
    private Date dateLimit;
    
    public CleanupGlobalMiscJobsJobDelegate(Date dateLimit) {
        // The date is stored as given; a copy is made only when it is read through getDateLimit.
        this.dateLimit = dateLimit;
    }

    @Override
    public void perform() throws Throwable {
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            CleanupGlobalMiscJobsStep cleanupStep = new CleanupGlobalMiscJobsStep(getDateLimit());
            // Failures inside the step are logged by the base class and do not reach the catch, so
            // the finally still commits.
            ignoreFailuresExecuteStep(log, cleanupStep, "Delete Global Misc Jobs");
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
            // (all caught exceptions were handled in this throwt/finally block,
            //  therefore, it is safe to commit)
            //
            uow.commit();
        }
    }
    
    public Date getDateLimit() {
        // Returns a copy so callers cannot change the stored date. ObjectUtils.clone returns null
        // for a null date.
        return ObjectUtils.clone(dateLimit);
    }
}
