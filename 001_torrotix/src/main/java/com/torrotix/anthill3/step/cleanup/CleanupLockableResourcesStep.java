/*
 * Removes working-directory lockable resources last used or created before the safe date,
 * committing each deletion separately through the current UnitOfWork. A failed delete or commit is
 * logged, cancelled and remembered, and the loop carries on with the remaining resources. Only
 * after every resource has been tried does perform report the failures as a single
 * CommandException. There is no abort support, so a run always walks the whole array.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.lock.ResourceTypes;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.helpers.DateHelper;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class CleanupLockableResourcesStep extends Step {
    private static Logger log = Logger.getLogger(CleanupLockableResourcesStep.class);

    /**
     * Cut-off: resources whose last use or creation is strictly earlier are deleted; perform calls
     * methods on it, so it must not be null.
     */
    private Date safeDate;

    /**
     * CTOR
     */
    public CleanupLockableResourcesStep(Date safeDate) {
        this.safeDate = safeDate;
    }

    /**
     * Perform cleanup.
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {

        try {
            // One unit of work is reused for every resource, with a commit or a cancel after each.
            UnitOfWork uow = UnitOfWork.getCurrent();
            boolean hadFailures = false;

            boolean debugEnabled = log.isDebugEnabled();
            if (debugEnabled) {
                DateFormat formatter = DateHelper.getInstance().getLongDateTimeFormat();
                log.debug("Cleaning up Lockable Resources last used before " + formatter.format(safeDate));
            }

            LockableResource[] resources = LockableResourceFactory.getInstance().restoreAllLastUsedBeforeForType(safeDate, ResourceTypes.WORK_DIR);
            log.info("Found " + resources.length + " working directory lockable resources to clean up.");

            for (LockableResource resource : resources) {
                // Strictly earlier only: a resource last used exactly at safeDate is kept.
                if (safeDate.after(resource.getLastUsedOrCreated())) {
                    log.info("Deleting working directory lockable resource " + resource.getName());

                    try {
                        resource.delete();
                        // Committing per resource keeps earlier deletions in place even if a later
                        // one fails.
                        uow.commit();
                    }
                    catch (PersistenceException e) {
                        hadFailures = true;
                        log.error("Unable to delete working directory lockable resource " + resource.getName() + ": " + e.getMessage());
                        try {
                            // Cancelling discards the failed change so the shared unit of work is
                            // clear for the next resource.
                            uow.cancel();
                        }
                        catch (PersistenceException e1) {
                            // ignored, the delete failure is already recorded
                        }
                    }
                }
            }

            if (hadFailures) {
                // Not a PersistenceException, so it passes the outer catch unchanged.
                throw new CommandException("Errors occurred cleaning up unused working directory lockable resources.");
            }
        }
        catch (PersistenceException e) {
            throw new CommandException(e);
        }
    }

}
