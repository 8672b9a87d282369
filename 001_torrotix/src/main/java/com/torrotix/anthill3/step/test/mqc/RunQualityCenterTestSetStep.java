/*
 * Runs a Quality Center test set on the step's agent. The step first validates the stored server
 * settings and the step's own fields. It then builds a RunQualityCenterCommand from the server
 * URL, username and password plus the folder, test set, optional remote agent, domain and project.
 * Server settings are restored from the factory on each call of getQualityCenterServer, so a
 * single perform reads them twice: once while validating and once while building the command. The
 * stored password is the only value not parameter-resolved.
 */
package com.torrotix.anthill3.step.test.mqc;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.mqc.QualityCenterServer;
import com.torrotix.anthill3.domain.singleton.bugs.mqc.QualityCenterServerFactory;
import com.torrotix.anthill3.domain.test.mqc.RunQualityCenterTestSetStepConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.test.mqc.RunQualityCenterCommand;

import org.apache.commons.lang3.StringUtils;

public class RunQualityCenterTestSetStep extends Step {

    private RunQualityCenterTestSetStepConfig stepConfig = null;

    public RunQualityCenterTestSetStep(RunQualityCenterTestSetStepConfig config) {
        this.stepConfig = config;
    }

    /**
     * Gets the configured quality center server.
     * 
     * @return null if none configured
     * @throws PersistenceException
     *             bad data
     */
    protected QualityCenterServer getQualityCenterServer() throws PersistenceException {
        QualityCenterServer result = null;

        // Each call restores afresh; nothing is cached in this step.
        result = QualityCenterServerFactory.getInstance().restore();

        return result;
    }


    
    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {
        
        try {
            // Validation throws when no server is configured, which lets the code below
            // dereference qcs without a null check.
            validateReadyForExecution();
    
            QualityCenterServer qcs = getQualityCenterServer();
            
            RunQualityCenterCommand command = new RunQualityCenterCommand(
                    ParameterResolver.getSecurePropertyValues());
            
            String baseUrl = ParameterResolver.resolve(qcs.getServerUrl());
            String username = ParameterResolver.resolve(qcs.getUsername());
            // A non-empty stored password takes precedence; the password script is resolved only
            // when the password is null or empty.
            String password = qcs.getPassword();
            // if password is empty and we have the script, let it go
            if (qcs.getPasswordScript() != null && (password == null || password.length() == 0)) {
                password = ParameterResolver.resolve(qcs.getPasswordScript());
            }
            String folder = ParameterResolver.resolve(stepConfig.getFolder());
            String testSet = ParameterResolver.resolve(stepConfig.getTestSet());
            String remoteAgent = ParameterResolver.resolve(stepConfig.getRemoteAgent());
            String domainName = ParameterResolver.resolve(stepConfig.getDomainName());
            String projectName = ParameterResolver.resolve(stepConfig.getProjectName());
    
            command.setServerUrl(baseUrl);
            command.setUserName(username);
            command.setPassword(password);
            command.setFolder(folder);
            command.setTestSet(testSet);
            // Blank or whitespace-only remote agent values are never passed to the command, so it
            // keeps its own setting.
            if (StringUtils.isNotBlank(remoteAgent)) {
                command.setRemoteAgent(remoteAgent);
            }
            command.setDomain(domainName);
            command.setProject(projectName);
    
            getExecutor().execute(command, "run-quality-center", getAgent());
        }
        catch (CommandException e) {
            // CommandExceptions, including the validation messages, pass through unchanged instead
            // of being wrapped a second time.
            throw e;
        }
        catch (Throwable t) {
            // Any other Throwable is wrapped, so callers only ever see CommandException.
            throw new CommandException(t.getMessage(), t);
        }
    }

    /**
     * Verifies that the step is configured correctly to successfully execute Throws exceptions if the step requirements are not satisfied.
     * 
     * @throws CommandException
     *             bad config data
     * @throws PersistenceException
     *             bad data
     */
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        QualityCenterServer qcs = getQualityCenterServer();
        if (qcs == null) {
            throw new CommandException("Server Settings have not been configured");
        }
        String baseUrl = ParameterResolver.resolve(qcs.getServerUrl());
        String username = ParameterResolver.resolve(qcs.getUsername());
        String password = qcs.getPassword();
        // if password is empty and we have the script, let it go
        if (qcs.getPasswordScript() != null && (password == null || password.length() == 0)) {
            password = ParameterResolver.resolve(qcs.getPasswordScript());
        }

        // Server settings are checked only for null, so an empty URL or username passes this
        // point.
        if (baseUrl == null || username == null || password == null) {
            StringBuilder errorMsg = new StringBuilder();
            if (baseUrl == null) {
                errorMsg.append("Server URL");
            }
            if (username == null) {
                // A separator is added only after an earlier item, so a missing URL and password
                // produce "Server URL, Password".
                errorMsg.append((errorMsg.length() > 0) ? ", " : "").append("UserName");
            }
            if (password == null) {
                errorMsg.append((errorMsg.length() > 0) ? ", " : "").append("Password");
            }
            throw new CommandException("The following aspects of the Server Settings are not configured:" + errorMsg.toString());
        }

        String folder = ParameterResolver.resolve(stepConfig.getFolder());
        String testSet = ParameterResolver.resolve(stepConfig.getTestSet());
        String domainName = ParameterResolver.resolve(stepConfig.getDomainName());
        String projectName = ParameterResolver.resolve(stepConfig.getProjectName());

        // Step fields use isBlank, so empty or whitespace-only values fail as well; for example, a
        // blank folder and test set produce "Folder, TestSet".
        if (StringUtils.isBlank(folder) || StringUtils.isBlank(testSet) || StringUtils.isBlank(domainName) || StringUtils.isBlank(projectName)) {
            StringBuilder errorMsg = new StringBuilder();
            if (StringUtils.isBlank(folder)) {
                errorMsg.append("Folder");
            }
            if (StringUtils.isBlank(testSet)) {
                errorMsg.append((errorMsg.length() > 0) ? ", " : "").append("TestSet");
            }
            if (StringUtils.isBlank(domainName)) {
                errorMsg.append((errorMsg.length() > 0) ? ", " : "").append("DomainName");
            }
            if (StringUtils.isBlank(projectName)) {
                errorMsg.append((errorMsg.length() > 0) ? ", " : "").append("ProjetName");
            }
            throw new CommandException("The following aspects of the Step Config are not configured:" + errorMsg.toString());
        }
    }
}
