/*
 * Deploys a Lab Manager configuration and can then wait for agents to come up. perform validates
 * the configuration name, the fence mode and the server settings, then builds and runs the deploy
 * command. When the integration asks to wait, it builds a WaitForAgentStartupCommand that watches
 * the property "lab.manager." plus the resolved configuration name. It registers that command with
 * the AgentManager as a status listener before running it. Both commands are held in fields so
 * abort0 can stop whichever of them exists.
 */
package com.torrotix.anthill3.step.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.command.agent.WaitForAgentStartupCommand;
import com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager.DeployConfigurationIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatusChangeListener;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.command.CommandException;
import com.torrotix.infrastructuredriver3.labmanager.VMWareLabManagerDeployConfigurationCommand;

import org.apache.log4j.Logger;

public class LabManagerDeployConfigurationStep extends LabManagerIntegrationStep {

    private static final Logger log = 
        Logger.getLogger(LabManagerDeployConfigurationStep.class.getName());
    
    private static final long serialVersionUID = 359178429614429712L;
    
    /**
     * Joined with the resolved configuration name to form the property name the agent wait command
     * watches.
     */
    protected static final String LAB_MANAGER_CONFIG_PREFIX = "lab.manager.";
    protected static final String DEPLOY_CONFIGURATION_PREFIX = "Deploy Configuration: ";
    protected static final String WAIT_FOR_AGENTS_STR = "Wait for Agents to become available";

    private DeployConfigurationIntegration publisher = null;
    private VMWareLabManagerDeployConfigurationCommand deployCommand = null;
    private WaitForAgentStartupCommand agentStartupCommand = null;
        
    public LabManagerDeployConfigurationStep(DeployConfigurationIntegration pub) {
        this.publisher = pub;
    }

    public VMWareLabManagerDeployConfigurationCommand getDeployCommand() {
        return deployCommand;
    }

    public void setDeployCommand(VMWareLabManagerDeployConfigurationCommand deployCommand) {
        this.deployCommand = deployCommand;
    }

    public WaitForAgentStartupCommand getAgentStartupCommand() {
        return agentStartupCommand;
    }

    public void setAgentStartupCommand(WaitForAgentStartupCommand agentStartupCommand) {
        this.agentStartupCommand = agentStartupCommand;
    }

    public void perform() throws CommandException {
        try {
            Job job = getJob();
            if (!job.isAborted()) {
                validateReadyForExecution();
                buildDeployConfigurationCommand();
                getExecutor().execute(getDeployCommand(), DEPLOY_CONFIGURATION_PREFIX + getDeployCommand().getConfigurationName());
                // The wait runs only after the deploy command returns normally; if deploy throws,
                // no wait command is built.
                if (publisher.isWaitForAgents()) {
                    buildWaitForAgentStartupCommand();
                    // Registered before execution, so the command is already listening when it
                    // starts waiting.
                    addAgentStatusChangeListener(getAgentStartupCommand());
                    getExecutor().execute(getAgentStartupCommand(), WAIT_FOR_AGENTS_STR);
                }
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
     * Registers the agentStartupCommand field with the AgentManager that getAgentManager supplies,
     * which by default is the singleton.
     */
    protected void addAgentStatusChangeListener(AgentStatusChangeListener listener) {
        getAgentManager().addAgentStatusChangeListener(agentStartupCommand);
    }

    protected AgentManager getAgentManager() {
        return AgentManager.getInstance();
    }

    /**
     * For example, configuration name "WebLab" gives the property "lab.manager.WebLab", and the
     * minimum agent count comes from the integration.
     */
    protected void buildWaitForAgentStartupCommand() {
        this.setAgentStartupCommand(new WaitForAgentStartupCommand(getSecurePropertyValues()));
        getAgentStartupCommand().setPropertyName(
            buildConfigAgentPropertyName(resolve(publisher.getConfigurationName())));
        getAgentStartupCommand().setMinAgentCount(publisher.getWaitAgentCount());
    }

    protected String buildConfigAgentPropertyName(String configurationName) {
        String result = null;
        
        result = LAB_MANAGER_CONFIG_PREFIX + configurationName;
        
        return result;
    }

    /**
     * The fence mode is passed on unchanged; validateReadyForExecution has already limited it to 1
     * through 4.
     */
    protected void buildDeployConfigurationCommand() throws Exception {
        String configName = resolve(publisher.getConfigurationName());
        
        this.setDeployCommand(new VMWareLabManagerDeployConfigurationCommand(getSecurePropertyValues()));
        addCommonSettings(getDeployCommand());
        getDeployCommand().setConfigurationName(configName);
        getDeployCommand().setFenceMode(publisher.getFenceMode());
    }
    
    @Override
    protected synchronized void abort0() {
        try {
            if (deployCommand != null) {
                deployCommand.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
        try {
            if (agentStartupCommand != null) {
                agentStartupCommand.abort();
            }
        }
        catch (Exception e) {
            log.error("Failure during abort", e);
        }
    }

    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        validateConfigurationName(publisher.getConfigurationName());
        
        int fenceMode = publisher.getFenceMode();
        // Accepts fence modes 1 through 4 inclusive; 0 or 5, for example, are rejected with the
        // value shown in the message.
        if (fenceMode > 4 || fenceMode < 1) {
            throw new CommandException("Invalid Fence Mode ("
                + fenceMode + ") was set for the "
                + "Deploy Configuration Integration");
        }

        super.validateCommonConfiguration();
    }
}
