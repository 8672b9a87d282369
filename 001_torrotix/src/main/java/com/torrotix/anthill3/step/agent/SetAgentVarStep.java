/*
 * Sets or removes one property on the agent running this step. perform reads the variable name and
 * value from the step config, resolves the value, and checks that a name and an agent are present.
 * An empty resolved value removes the property. Any other value sets it, keeping the secure flag
 * of the property it replaces. The service registry and var service client factory are looked up
 * lazily and cached on the step, under the instance lock.
 */
package com.torrotix.anthill3.step.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.SetAgentVarStepConfig;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;

import org.apache.log4j.Logger;

public class SetAgentVarStep extends Step {
    private static Logger log = Logger.getLogger(SetAgentVarStep.class);

    /**
     * Set once by the constructor; perform reads the variable name and value from it on every run.
     */
    private SetAgentVarStepConfig stepConfig = null;
    
    /**
     * Both fields stay null until first use; the setters replace the cached instance, so while a
     * non-null value is set the registry lookup is skipped.
     */
    private ServiceRegistry serviceRegistry;
    private VarServiceClientFactory varServiceClientFactory;


    /**
     * Creates a SetAgentVarStep
     * @param config
     */
    public SetAgentVarStep(SetAgentVarStepConfig config) {
        this.setStepConfig(config);
    }


    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    public void perform() throws CommandException {
        Agent agent = getAgent();
    	
        String name = getStepConfig().getVarName();
        // The value is resolved before the name and agent checks, so resolution runs even when the
        // step then fails on a missing name or agent.
        String value = ParameterResolver.resolve(getStepConfig().getVarValue());
        
        if (name == null) {
            throw new CommandException("Property name must be specified");
        } 

        if (agent == null) {
            throw new CommandException("Step must be run with an Agent");
        }
        
        // An empty resolved value means removal, not an empty property. For example, a configured
        // value that resolves to "" deletes the named property from the agent.
        if (StringUtil.isEmpty(value)) {
        	log.info("Removed agent property " + name);
            agent.removePropertyValue(name);
        }
        else {
        	// A new property starts non-secure. Overwriting an existing property inherits its
        	// secure flag, so a masked property stays masked after the update.
        	boolean secure = false;
        	PropertyValue existingValue = agent.getPropertyValue(name);
        	if (existingValue != null) {
        		secure = existingValue.isSecure();
        	}
        	log.info("Set agent property " + name + " to " + (secure ? "****" : value));
            agent.setPropertyValue(name, value, secure);
        }
    }

    /**
     * Creates a new VarServiceClient for the given service endpoint
     * @param endpoint ServiceEndpoint for which you need a VarServiceClient
     * @return A new VarServiceClient for the given endpoint
     */
    protected VarServiceClient newVarServiceClient(ServiceEndpoint endpoint) {
        // The factory comes from getVarServiceClientFactory, which may trigger the registry lookup
        // on the first call.
        VarServiceClientFactory factory = getVarServiceClientFactory();

        return factory.newVarServiceClient(endpoint);
    }

    /**
     * @return the serviceRegistry
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            serviceRegistry = ServiceRegistry.getInstance();
        }

        return serviceRegistry;
    }

    /**
     * @param serviceRegistry the serviceRegistry to set
     */
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * @return the varServiceClientFactory
     */
    protected synchronized VarServiceClientFactory getVarServiceClientFactory() {
        // The factory is found in the registry under a fixed name and cast, so a differently typed
        // registration fails here with a ClassCastException. getServiceRegistry takes the same
        // instance lock, which Java allows because the lock is reentrant.
        if (varServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();

            String name = "VarServiceClientFactory";
            varServiceClientFactory = (VarServiceClientFactory) registry.getService(name);
        }

        return varServiceClientFactory;
    }

    /**
     * @param varServiceClientFactory the varServiceClientFactory to set
     */
    protected synchronized void setVarServiceClientFactory(VarServiceClientFactory varServiceClientFactory) {
        this.varServiceClientFactory = varServiceClientFactory;
    }


    /**
     * @param stepConfig the stepConfig to set
     */
    protected void setStepConfig(SetAgentVarStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }


    /**
     * @return the stepConfig
     */
    protected SetAgentVarStepConfig getStepConfig() {
        return stepConfig;
    }
}
