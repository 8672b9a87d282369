/*
 * Deletes the stored artifact files of the current build life. perform wraps the deletion in a
 * nested Command, runs it through the step executor, and then commits the current unit of work.
 * The command passes the current secure property values to its base class. Any failure during the
 * deletion comes back as a CommandException with a fixed message.
 */
package com.torrotix.anthill3.step.archive;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Build Life Archive Step for Deleting Artifacts 
 */
public class DeleteBuildLifeArtifactsStep extends Step {
    private static Logger log = Logger.getLogger(DeleteBuildLifeArtifactsStep.class.getName());
    
    /**
     * Command that deletes the build life's artifact files from the repository
     */
    public static class DeleteArtifactsCommand extends Command {
        private static final long serialVersionUID = 1925343910780176861L;
        
        /**
         * Set by the constructor; this is the build life whose files execute deletes.
         */
        private BuildLife buildLife = null;

        /**
         * Constructor
         *
         * @param secureValues The secure Values
         */
        DeleteArtifactsCommand(Set<String> secureValues, BuildLife buildLife) {
            super(secureValues);
            this.buildLife = buildLife;
        }


        /**
         * @see com.torrotix.command.Command#execute()
         */
        public Object execute() throws CommandException {
            log.debug("Removing artifacts for archival");
            try {
                // Every exception from the repository helper, checked or unchecked, is wrapped
                // below, so callers only see CommandException.
                CodestationRepositoryFileHelper.getInstance().deleteBuildLifeFiles(buildLife);

                return null;
            }
            catch (Exception e) {
                throw new CommandException("An error was encountered while deleting build life artifacts.", e);
            }
        }
    }


    /**
     * Constructor
     */
    public DeleteBuildLifeArtifactsStep() {
    }

    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    public void perform() throws CommandException {
        try {
            // The build life comes from the current lookup context, so perform depends on that
            // context being set when the step runs.
            BuildLife buildLife = BuildLifeLookup.getCurrent();

            Command command = new DeleteArtifactsCommand(ParameterResolver.getSecurePropertyValues(), buildLife);

            getExecutor().execute(command, "Delete BuildLife Artifacts: " + buildLife.getId());

            // The commit runs only after the delete command returns normally. A CommandException
            // from the command propagates before the commit, and only PersistenceException is
            // converted below.
            UnitOfWork.getCurrent().commit();

        }
        catch (PersistenceException e) {
            throw new CommandException(e);
        }

    }
    
}
