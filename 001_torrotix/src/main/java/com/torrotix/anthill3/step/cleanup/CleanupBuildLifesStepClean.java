/*
 * Carries out the cleanup decisions made by the collect phase. run inactivates, then deletes, then
 * archives the build lives in the shared lists, in that order. Inactivation and deletion go
 * through commands run by the step executor. Archiving calls archive on the build life and commits
 * the current unit of work. A failure on one build life is logged and the loop moves on, and the
 * shared aborted flag is checked before starting and after every item.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.command.buildlife.DeleteBuildLifeCommand;
import com.torrotix.anthill3.command.buildlife.InactivateBuildLifeCommand;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

//**************************************************************************************************
class CleanupBuildLifesStepClean implements Runnable {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static Logger log = CleanupBuildLifesStep.log;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private final CleanupBuildLifesStepSharedState state;
    
    //----------------------------------------------------------------------------------------------
    CleanupBuildLifesStepClean(CleanupBuildLifesStepSharedState theState) {
        super();
        this.state = theState;
    }
    
    //----------------------------------------------------------------------------------------------
    public void run() {
        // at this point, we have three lists: archive, inactivate, and delete.
        // set up the commands and run them...
        boolean logInfoEnabled = log.isInfoEnabled();

        // Init may already have set aborted to mark a never-clean-up policy, in which case nothing
        // is run at all.
        if (this.state.aborted) {
            return;
        }
        
        if (logInfoEnabled) {
            log.info("Inactivating " + this.state.toInactivateList.size() + " build lives.");
        }
        for (BuildLife buildLife : this.state.toInactivateList) {
            try {
                InactivateBuildLifeCommand command = 
                    new InactivateBuildLifeCommand(ParameterResolver.getSecurePropertyValues(), buildLife);
                // Each build life gets its own command, so one failed inactivation does not stop
                // the rest of the list.
                state.stepExecutor.execute(command, command.getSuggestedCommandName());
            }
            catch (CommandException e) {
                // CommandException is logged, not rethrown; the step still completes normally for
                // this build life.
                log.error("Error inactivating build life " + buildLife.getId() + " during cleanup.", e);
            }
            // The abort check follows each item, so at most one more command runs after abort0 is
            // called.
            if (this.state.aborted) {
                return;
            }
        }
        
        if (logInfoEnabled){
            log.info("Deleting " + this.state.toDeleteList.size() + " build lives.");
        }
        for (BuildLife buildLife : this.state.toDeleteList) {
            try {
                DeleteBuildLifeCommand command = 
                    new DeleteBuildLifeCommand(ParameterResolver.getSecurePropertyValues(), buildLife);
                // Deletion also runs one command per build life through the step executor, with
                // the command's suggested name.
                state.stepExecutor.execute(command, command.getSuggestedCommandName());
            }
            catch (CommandException e) {
                log.error("Error deleting build life " + buildLife.getId() + " during cleanup.", e);
            }
            if (this.state.aborted) {
                return;
            }
        }
        
        if (logInfoEnabled) {
            log.info("Archiving " + this.state.toArchiveList.size() + " build lives.");
        }
        // Archiving is done directly on the domain object, not via a command, and needs the commit
        // on the next line to be persisted.
        for (BuildLife buildLife : this.state.toArchiveList) {
            try {
                buildLife.archive();
                // Committing per build life means each archive that succeeds stays committed even
                // when a later one fails.
                UnitOfWork.getCurrent().commit();
            }
            catch (Exception e) {
                // Any Exception is caught here, including runtime errors from archive or commit,
                // and only logged.
                log.error("Error archiving build life " + buildLife.getId() + " during cleanup.", e);
            }
            if (this.state.aborted) {
                return;
            }
        }
    }
}
