/*
 * Undeploys a Lab Manager configuration as one job step. If the job is not aborted, perform
 * validates the configuration name and the shared server settings. It then builds an undeploy
 * command from the resolved name and the server connection settings and runs it through the
 * executor under a label naming the configuration. The command is kept in a field so abort0 can
 * abort it.
 */
package com.torrotix.anthill3.step.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager.UndeployConfigurationIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.command.CommandException;
import com.torrotix.infrastructuredriver3.labmanager.VMWareLabManagerUndeployConfigurationCommand;

import org.apache.log4j.Logger;

public class LabManagerUndeployConfigurationStep extends LabManagerIntegrationStep {

    private static final Logger log = 
        Logger.getLogger(LabManagerUndeployConfigurationStep.class.getName());
    
    private static final long serialVersionUID = 359178429614429712L;

    private UndeployConfigurationIntegration publisher = null;
    /**
     * Null until buildUndeployConfigurationCommand runs; buildCommandName and abort0 both read it.
     */
    private VMWareLabManagerUndeployConfigurationCommand undeployCommand = null;
    
    public LabManagerUndeployConfigurationStep(UndeployConfigurationIntegration pub) {
        this.publisher = pub;
    }

    public VMWareLabManagerUndeployConfigurationCommand getUndeployCommand() {
        return undeployCommand;
    }

    public void setUndeployCommand(VMWareLabManagerUndeployConfigurationCommand undeployCommand) {
        this.undeployCommand = undeployCommand;
    }
    
    public void perform() throws CommandException {
        try {
            Job job = getJob();
            if (!job.isAborted()) {
                validateReadyForExecution();
                buildUndeployConfigurationCommand();
                // Must follow the build step, because the label is read from the built command.
                String commandName = buildCommandName();      
                getExecutor().execute(getUndeployCommand(), commandName);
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
     * For example, the resolved name "WebLab" gives "Undeploy Configuration: WebLab".
     */
    protected String buildCommandName() {
        final String CMD_NAME_PREFIX = "Undeploy Configuration: "; 
        String result = null; 
        
        result = CMD_NAME_PREFIX + getUndeployCommand().getConfigurationName();
        
        return result;
    }

    /**
     * The name is set after addCommonSettings has already run init on the command.
     */
    protected void buildUndeployConfigurationCommand() throws Exception {
        String configName = resolve(publisher.getConfigurationName());
        
        setUndeployCommand(new VMWareLabManagerUndeployConfigurationCommand(getSecurePropertyValues()));
        addCommonSettings(getUndeployCommand());
        getUndeployCommand().setConfigurationName(configName);
    }

    @Override
    protected synchronized void abort0() {
        try {
            if (undeployCommand != null) {
                undeployCommand.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }

    /**
     * Only the configuration name and server settings are checked; undeploy has no other inputs.
     */
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        validateConfigurationName(publisher.getConfigurationName());
        
        super.validateCommonConfiguration();
    }

}
