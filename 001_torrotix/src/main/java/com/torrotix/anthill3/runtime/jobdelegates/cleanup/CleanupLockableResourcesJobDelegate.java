package com.torrotix.anthill3.runtime.jobdelegates.cleanup;

import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.step.cleanup.CleanupLockableResourcesStep;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * This job delegate deletes all unused/deleted lockable resources.
 */
public class CleanupLockableResourcesJobDelegate extends BaseCleanupJobDelegate {
    /** Logger. */
    private static final Logger log = Logger.getLogger(CleanupLockableResourcesJobDelegate.class);
    /** Members. */
    private Date dateLimit;
    
    public CleanupLockableResourcesJobDelegate(Date dateLimit) {
        // The date is stored as given; getDateLimit hands out copies.
        this.dateLimit = dateLimit;
    }
    
    @Override
    public void perform() throws Throwable {
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            CleanupLockableResourcesStep cleanupStep = new CleanupLockableResourcesStep(getDateLimit());
            // Failures inside the step are logged by the base class, so the job does not crash for
            // them.
            ignoreFailuresExecuteStep(log, cleanupStep, "Delete Unused Lockable Resources");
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
        // Returns a copy so the stored date cannot be changed through it. A null date gives null.
        return ObjectUtils.clone(dateLimit);
    }
}
