/*
 * Clones a Lab Manager configuration as one job step. If the job is not aborted, perform validates
 * the source and clone names and the shared server settings, then builds a clone command from the
 * resolved names and the server connection settings. It then hands that command to the executor
 * under a label naming both configurations. The command is kept in a field so abort0 can abort it,
 * and abort0 does nothing until perform has built it.
 */
package com.torrotix.anthill3.step.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager.CloneConfigurationIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.command.CommandException;
import com.torrotix.infrastructuredriver3.labmanager.VMWareLabManagerCloneConfigurationCommand;

import org.apache.log4j.Logger;

public class LabManagerCloneConfigurationStep extends LabManagerIntegrationStep {

    private static final Logger log = 
        Logger.getLogger(LabManagerCloneConfigurationStep.class.getName());
    
    private static final long serialVersionUID = 359178429614429712L;

    private CloneConfigurationIntegration publisher = null;
    /**
     * Stays null until buildCloneConfigurationCommand runs; both buildCommandName and abort0 read
     * it.
     */
    VMWareLabManagerCloneConfigurationCommand command = null;
        
    public LabManagerCloneConfigurationStep(CloneConfigurationIntegration pub) {
        this.publisher = pub;
    }

    public VMWareLabManagerCloneConfigurationCommand getCommand() {
        return command;
    }

    public void setCommand(VMWareLabManagerCloneConfigurationCommand command) {
        this.command = command;
    }

    public void perform() throws CommandException {
        try {
            Job job = getJob();
            if (!job.isAborted()) {
                // Validation runs before anything is built, so a missing name fails with a
                // CommandException before any command is created or initialized.
                validateReadyForExecution();
                buildCloneConfigurationCommand();
                // The label is read back from the built command, so this must come after
                // buildCloneConfigurationCommand or getCommand() would still be null.
                String commandName = buildCommandName();      
                getExecutor().execute(command, commandName);
            }
            else {
                log.debug("Job was aborted!");
            }
        }
        catch (CommandException ce) {
            throw ce;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }
 
    /**
     * Uses the resolved names held by the command, for example "Base" and "Copy" give "Clone
     * Configuration: Base to Copy".
     */
    protected String buildCommandName() {
        final String CMD_NAME_PREFIX = "Clone Configuration: "; 
        final String CMD_FIX = " to ";
        String result = null; 
        
        result = CMD_NAME_PREFIX + getCommand().getConfigurationName() + CMD_FIX + getCommand().getCloneConfigurationName();      
        
        return result;
    }

    /**
     * Aborts whatever command is currently set; a failure is logged and not passed on, so aborting
     * the step itself does not throw.
     */
    protected synchronized void abort0() {
        try {
            if (getCommand() != null) {
                getCommand().abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }
    
    /**
     * addCommonSettings ends by calling init on the command, so the two names are set on it only
     * after init has run.
     */
    protected void buildCloneConfigurationCommand() throws Exception {
        String configName = resolve(publisher.getConfigurationName());
        String cloneConfigName = resolve(publisher.getCloneConfigurationName());
        
        setCommand(new VMWareLabManagerCloneConfigurationCommand(getSecurePropertyValues()));
        addCommonSettings(getCommand());
        getCommand().setConfigurationName(configName);
        getCommand().setCloneConfigurationName(cloneConfigName);
    }

    /**
     * Checks the raw, unresolved values; a clone name that is only whitespace is rejected the same
     * as null.
     */
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        validateConfigurationName(publisher.getConfigurationName());
        
        String cloneConfigurationName = publisher.getCloneConfigurationName();
        if (cloneConfigurationName == null || cloneConfigurationName.trim().length() == 0) {
            throw new CommandException("Cloned Configuration Name was not set for the "
                + "Clone Configuration Integration");
        }

        super.validateCommonConfiguration();
    }

}
