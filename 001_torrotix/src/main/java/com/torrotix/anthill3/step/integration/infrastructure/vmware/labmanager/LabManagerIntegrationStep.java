/*
 * Holds the logic the Lab Manager steps share: checking the configuration name and server
 * settings, filling a command with connection settings from the stored server record, and
 * resolving values through ParameterResolver. Subclasses call validateCommonConfiguration first,
 * and only then call addCommonSettings. addCommonSettings ends with init, so each command is
 * initialized after its URL, user, password and timeout are set. Subclass-specific fields are set
 * after that.
 */
package com.torrotix.anthill3.step.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.infrastructure.vmware.VMWareLabManagerServer;
import com.torrotix.anthill3.domain.singleton.infrastructure.vmware.VMWareLabManagerServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.IntegrationStep;
import com.torrotix.command.CommandException;
import com.torrotix.infrastructuredriver3.labmanager.VMWareLabManagerCommand;

import java.util.Set;

public abstract class LabManagerIntegrationStep extends IntegrationStep {
    
    /**
     * Rejects null, empty and whitespace-only names, checking the value before it is resolved.
     */
    protected void validateConfigurationName(
            String configurationName) 
    throws CommandException {
        if (configurationName == null || configurationName.trim().length() == 0) {
            throw new CommandException("Configuration Name was not set for the "
                + "Undeploy Configuration Integration");
        }
    }

    protected void addCommonSettings(VMWareLabManagerCommand command) 
    throws Exception {
        VMWareLabManagerServer server = getLabManagerServerConfig();
        String baseUrl = resolve(server.getBaseUrl());
        String username = resolve(server.getUserName());
        // The stored password is used without resolving it. The password script is resolved only
        // when a script exists and the stored password is null or empty; for example, a stored ""
        // with a script set uses the script's result.
        String password = server.getPassword();
        if (server.getPasswordScript() != null && (password == null || password.length() == 0)) {
            password = resolve(server.getPasswordScript());
        }

        command.setBaseUrl(baseUrl);
        command.setUsername(username);
        command.setPassword(password);
        command.setTimeout(server.getHttpConnectionTimeout());
        // init comes last so the command sees all the connection settings; it goes through the
        // overridable init method.
        init(command);
    }

    protected void init(VMWareLabManagerCommand command) throws Exception {
        command.init();
    }

    protected void validateCommonConfiguration() throws CommandException, PersistenceException {
        VMWareLabManagerServer server = getLabManagerServerConfig();
        // Checked first because every later line reads fields of the server record.
        if (server == null) {
            throw new CommandException("VMWare Lab Manager Server Settings have not been configured");
        }
        
        String baseUrl = resolve(server.getBaseUrl());
        String username = resolve(server.getUserName());
        String password = server.getPassword();
        if (server.getPasswordScript() != null && (password == null || password.length() == 0)) {
            password = resolve(server.getPasswordScript());
        }

        // Lists every missing value, not just the first; for example, a null base URL and null
        // password give "Lab Manager Base URL, Password". Only null counts as missing here, so
        // empty strings pass.
        if (baseUrl == null || username == null || password == null) {
            StringBuilder errorMsg = new StringBuilder();
            if (baseUrl == null) {
                errorMsg.append("Lab Manager Base URL");
            }
            if (username == null) {
                if (errorMsg.length() > 0) {
                    errorMsg.append(", ");
                }
                errorMsg.append("UserName");
            }
            if (password == null) {
                if (errorMsg.length() > 0) {
                    errorMsg.append(", ");
                }
                errorMsg.append("Password");
            }

            throw new CommandException("The following aspects of the VMWare Lab Manager "
                + "Server Settings are not configured:" + errorMsg.toString());
        }
    }
    
    /**
     * Delegates to the static ParameterResolver, so any value a step sends to a command passes
     * through it.
     */
    protected String resolve(String value) {
        String result = null;
        
        result = ParameterResolver.resolve(value);
        
        return result;
    }

    /**
     * Each step passes this set to the constructor of every command it builds.
     */
    protected Set<String> getSecurePropertyValues() {
        Set<String> result = null;
        
        result = ParameterResolver.getSecurePropertyValues();
        
        return result;
    }
    
    /**
     * Restores the server record on each call. It can return null, which
     * validateCommonConfiguration checks, while addCommonSettings relies on that check having run
     * first.
     */
    protected VMWareLabManagerServer getLabManagerServerConfig() throws PersistenceException {
        VMWareLabManagerServer result = null;
        
        result = VMWareLabManagerServerFactory.getInstance().restore();
        
        return result;
    }
}
