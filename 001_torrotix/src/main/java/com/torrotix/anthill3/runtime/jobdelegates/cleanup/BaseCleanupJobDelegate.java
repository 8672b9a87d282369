package com.torrotix.anthill3.runtime.jobdelegates.cleanup;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.services.jobs.JobAbortedRuntimeException;
import com.torrotix.anthill3.services.jobs.JobDelegate;
import com.torrotix.anthill3.services.jobs.JobSuspendedRuntimeException;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.shell.ShellExitCodeException;

import org.apache.log4j.Logger;

/**
 * This is the base cleanup class from which all other cleanup jobs should extend.
 * It is responsible for catching all type of exceptions so that one cleanup step
 * failure does not fail an entire cleanup job. It is also responsible for providing
 * a centralized location anyone can easily update when they want to add more exceptions.
 *
 */
/* package */ abstract class BaseCleanupJobDelegate extends JobDelegate {

    /**
     * Executes the cleanup step while encapsulating all expected types of exceptions so that
     * a failure in one step does not completely fail the rest of the cleanup job.
     * 
     * ex. If build life cleanup for project 1's profiles fail, then by encapsulating the 
     *     failure here, we make sure the cleanup operation of misc jobs and requests still execute.  
     * 
     * @param log logger already available to step to include the failure context
     * @param step that to execute while ignoring certain exceptions allowing the surrounding context to deal with logging per the descriptions given by the context 
     * @param stepName name of step to include in log entries
     * @throws Throwable to allow probably useful exceptions a fatal crash of the system
     */
    protected void ignoreFailuresExecuteStep(Logger log, Step step, String stepName) throws Throwable {
        // Abort and suspend exceptions are rethrown so the job really stops or suspends. Every
        // other Exception is logged and swallowed so later steps still run. Errors are not caught
        // and propagate.
        try {
            getExecutor().execute(step, stepName);
        } catch (JobAbortedRuntimeException e) {
            log.info(e.toString());
            log.debug(e,e);
            throw e;
        } catch (JobSuspendedRuntimeException e) {
            log.info(e.toString());
            log.debug(e,e);
            throw e;
        } catch (ShellExitCodeException sece) {
            // Only the exit code is logged at error level; the stack trace appears only at debug
            // level.
            log.error("Step failed with exit code: "+ sece.getExitCode());
            log.debug(sece,sece);
        } catch (PersistenceException e) {
            log.error("Caught persistence exception - "+e.toString());
            log.debug(e,e);
        } catch (Exception e) {
            log.error("Caught unexpected exception - "+e.toString());
            log.debug(e,e);
        }
    }
}
