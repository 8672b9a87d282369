package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.jobs.JobAbortedRuntimeException;
import com.torrotix.anthill3.services.jobs.JobDelegate;
import com.torrotix.anthill3.services.jobs.JobSuspendedRuntimeException;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.shell.ShellExitCodeException;

import org.apache.log4j.Logger;

/**
 * Base for jobs that run every who/when of one notification scheme inside the current unit of
 * work. Subclasses decide what each who/when does.
 */
public abstract class NotificationJobDelegate
extends JobDelegate {
    
    private static Logger log = Logger.getLogger(NotificationJobDelegate.class);
    
    private final NotificationScheme scheme;
    
    protected NotificationJobDelegate(NotificationScheme scheme) {
        this.scheme = scheme;
    }

    /**
     * @see com.torrotix.anthill3.services.jobs.JobDelegate#perform()
     */
    public void perform()
    throws Throwable {
        // Taken before the try so that the catch and finally blocks can both reach it.
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        try {
            NotificationSchemeWhoWhen[] whowhenArray = scheme.getWhoWhenArray();
            
            // make sure a notification context exists while the who/whens run
            NotificationContext.getContext();
            
            // Who/whens run in array order, and the first one that throws stops the rest.
            for (int i = 0; i < whowhenArray.length; i++) {
                performWhoWhen(whowhenArray[i]);
            }
        }
        catch (Throwable t) {
            // On failure the unit of work is cancelled and the original throwable is rethrown. If
            // the cancel itself fails, the original is logged and the cancel failure is thrown
            // instead.
            try {
                uow.cancel();
            }
            catch (Throwable tt) {
                log.error("Error running notification: " + t, t);
                throw tt;
            }
            
            throw t;
        }
        finally {
            // Runs on success and failure alike, so no notification context outlives this run.
            NotificationContext.removeContext();
            uow.commit();
        }
    }
    
    /**
     * Gets the notification scheme.
     * @return NotificationScheme
     */
    protected NotificationScheme getNotificationScheme() {
        return scheme;
    }
    
    abstract protected void performWhoWhen(NotificationSchemeWhoWhen whoWhen) throws Throwable;

    /**
     * This method is used by those subclasses whose intended behavior
     * allows for "failures" that would normally cause a step to take some
     * execution path other than SUCCESS.
     */
    protected void ignoreFailuresExecuteStep(Step step, String header) throws Throwable {
        // The abort and suspend catches must stay ahead of Exception, or they would be swallowed
        // like ordinary step failures. Errors are not caught and still propagate.
        try {
            getExecutor().execute(step, header);
        } catch (JobAbortedRuntimeException e) {
            // rethrow: not expected behavior
            log.info(e.toString());
            log.debug(e, e);
            throw e;
        } catch (JobSuspendedRuntimeException e) {
            // rethrow: not expected behavior
            log.info(e.toString());
            log.debug(e, e);
            throw e;
        } catch (ShellExitCodeException sece) {
            // warn, and continue with the message
            log.info("Step failed with exit code: " + sece.getExitCode());
            log.debug(sece, sece);
        } catch (Exception e) {
            // warn, but continue with the message execution
            log.error("Caught unexpected exception - " + e.toString());
            log.debug(e, e);
        }
    }
}
