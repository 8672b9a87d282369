/*
 * Runs a profile's quiet period on a worker thread: it opens a unit of work, adds the profile's
 * project and workflow name to the thread name, calls doQuietPeriod on the shared state, then
 * closes the unit of work.
 */
package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.persistence.UnitOfWork;

class QuietPeriodRunner extends BuildServiceRunner {

    QuietPeriodRunner(ProcessState processState) {
        super(processState);
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        try {
            UnitOfWork uow = null;
            try {
                uow = state.getPersistenceHelper().createUnitOfWork();
                
                // Set thread name based on profile
                BuildProfile buildProfile = state.getProfile();
                thread.setName(threadName + ": " + buildProfile.getProjectAndWorkflowName());
                
                state.doQuietPeriod();            
            } finally {
                if (uow != null) {
                    uow.close();
                }
            }
        } finally {
            // The outer finally restores the original name even if opening the unit of work or the
            // quiet period throws.
            thread.setName(threadName);
        }
    }

}
