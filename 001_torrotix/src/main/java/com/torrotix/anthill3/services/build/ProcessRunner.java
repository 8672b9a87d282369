package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Processes a state inside its own unit of work, naming the thread after
 * the profile's project and workflow while it runs.
 */
class ProcessRunner extends BuildServiceRunner {
    
    ProcessRunner(ProcessState state) {
        super(state);
    }

    public void run() {
        Thread thread = Thread.currentThread();
        // The original name is saved so the outer finally can restore it, even if creating the
        // unit of work or doProcess throws.
        String name = thread.getName();

        try {
            UnitOfWork uow = null;
            try {
                uow = state.getPersistenceHelper().createUnitOfWork();

                BuildProfile profile = state.getProfile();
                // The thread is renamed only after the unit of work exists, so a failed create
                // leaves the name unchanged.
                thread.setName(name + ": " + profile.getProjectAndWorkflowName());

                state.doProcess();
            } finally {
                // uow is null when createUnitOfWork threw, and then there is nothing to close.
                if (uow != null) {
                    uow.close();
                }
            }
        } finally {
            thread.setName(name);
        }
    }
}
