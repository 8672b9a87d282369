package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.command.upgrade.GetUpgradeCommand;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.Command;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.command.CommandReceiptCallback;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.CommandResult;
import com.torrotix.devilfish.services.command.CommandServiceClient;
import com.torrotix.devilfish.services.command.CommandServiceClientFactory;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Support for accessing the command service on an agent.
 */
public class AgentRemoteControl {
    private static final Logger log = Logger.getLogger(AgentRemoteControl.class);
    
    private final Agent agent;
    
    /**
     * The request in flight, kept so abort can cancel it; null when no call is running. It is
     * written under the instance lock.
     */
    private CommandRequest currentRequest = null;
    /**
     * abort only ever sets this to true. After that every execute or recover call fails at once
     * with IOException.
     */
    private boolean aborted;
    
    /**
     * These are looked up from the registry on first use unless a setter supplied them first. They
     * are guarded by the instance lock.
     */
    private ServiceRegistry serviceRegistry;
    private VarServiceClientFactory varServiceClientFactory;
    private CommandServiceClientFactory commandServiceClientFactory;
    private FileServiceClientFactory fileServiceClientFactory;
    
    /**
     * Create a remote control for the given agent.
     * 
     * @param agent The Agent to control.
     * 
     * @exception IllegalArgumentException If no agent is given.
     */
    public AgentRemoteControl(Agent agent) {
        // Failing here means later endpoint lookups never meet a null agent.
        if (agent == null) {
            throw new IllegalArgumentException("No agent found for remote operations");
        }
        
        this.agent = agent;
    }
    
    /**
     * Create a CommandRequest for a Command. This request can be used in executeAndWait.
     * 
     * @param cmd The Command to execute.
     * 
     * @return A CommandRequest for the Command, with stdout and stderr combined.
     */
    public CommandRequest createCommandRequest(Command cmd) {
        CommandRequest request = new CommandRequest(cmd);
        // Requests built here return stdout and stderr as one stream.
        request.setCombineStdOutAndErr(true);
        
        return request;
    }
    
    /**
     * Execute a command and wait for it to finish.
     * 
     * @param request The CommandRequest to execute.
     * 
     * @return The resulting CommandInfo.
     * 
     * @throws IOException If there is an IO error during execution.
     * @throws InternalServiceException If there is an internal error with the service during
     *         execution.
     */
    public CommandInfo executeAndWait(CommandRequest request) throws IOException,
        InternalServiceException {
        if (isAborted()) {
            throw new IOException("Aborted");
        }
        
        // A new client is made for every call, so it targets the agent's endpoint as it is at call
        // time.
        CommandServiceClient client = newCommandServiceClient();
        
        // The request is recorded under the lock that abort holds, so abort sees either this
        // request or none. The remote call below runs outside the lock, so abort can run while
        // this thread waits.
        synchronized (this) {
            if (isAborted()) {
                throw new IOException("Aborted");
            }
            setCurrentRequest(request);
        }
        
        CommandInfo commandInfo = client.executeAndWait(request);
        
        synchronized (this) {
            setCurrentRequest(null);
        }
        
        return commandInfo;
    }
    
    /**
     * Execute a command and wait for it to finish.
     * 
     * @param request The CommandRequest to execute.
     * @param callback The CommandReceiptCallback.
     * 
     * @return The resulting CommandInfo.
     * 
     * @throws IOException If there is an IO error during execution.
     * @throws InternalServiceException If there is an internal error with the executing service.
     */
    public CommandInfo executeAndWait(CommandRequest request, CommandReceiptCallback callback)
        throws IOException, InternalServiceException {
        // Same abort check and current-request bookkeeping as the single-argument form, with the
        // callback passed to the client.
        if (isAborted()) {
            throw new IOException("Aborted");
        }
        
        CommandServiceClient client = newCommandServiceClient();
        
        synchronized (this) {
            if (isAborted()) {
                throw new IOException("Aborted");
            }
            setCurrentRequest(request);
        }
        
        CommandInfo commandInfo = client.executeAndWait(request, callback);
        
        synchronized (this) {
            setCurrentRequest(null);
        }
        
        return commandInfo;
    }

    /**
     * Transfer the upgrade to the agent. The upgrade is always named agent-upgrade.jar.
     */
    public void transferUpgrade() 
    throws IOException, InternalServiceException {
        // The command is given the secure property values.
        GetUpgradeCommand command = new GetUpgradeCommand(ParameterResolver.getSecurePropertyValues());
        
        command.setUpgradeUrl(getUpgradeUrl());
        // The file name is fixed, so the agent always receives the upgrade under
        // agent-upgrade.jar.
        command.setUpgradePath("agent-upgrade.jar");

        CommandRequest request = new CommandRequest(command);
        // This goes through executeAndWait, so the transfer honours the aborted flag and can be
        // cancelled by abort.
        CommandInfo info = executeAndWait(request);
        CommandResult result = info.getResult();
        // A failure inside the command comes back in the result rather than being thrown, so it is
        // rethrown here.
        if (result.hasException()) {
            throw new InternalServiceException(result.getException());
        }
    }
    
    /**
     * Recover an execution of a command.
     * 
     * @param request The CommandRequest to execute.
     * @param receipt The previous CommandReceipt.
     * 
     * @throws InternalServiceException If there is an internal error with the executing service.
     * @throws IOException If there is an IO error during execution.
     */
    public CommandInfo recoverExecution(CommandRequest request, CommandReceipt receipt)
        throws IOException, InternalServiceException {
        // The request is recorded only so abort can target it. The client resumes the command from
        // the receipt.
        if (isAborted()) {
            throw new IOException("Aborted");
        }
        
        CommandServiceClient client = newCommandServiceClient();
        
        synchronized (this) {
            if (isAborted()) {
                throw new IOException("Aborted");
            }
            setCurrentRequest(request);
        }
        
        CommandInfo commandInfo = client.recoverExecution(receipt);
        
        synchronized (this) {
            setCurrentRequest(null);
        }
        
        return commandInfo;
    }
    
    /**
     * Get the line count of a remote log file.
     * 
     * @param commandReceipt The CommandReceipt assigned to the Command.
     * @param logFileName The log file.
     * 
     * @return The line count of a remote log file.
     * 
     * @throws InternalServiceException If there is a problem looking for the line count.
     * @throws ClassNotFoundException If there is an exception during deserialization.
     * @throws IOException If there is an IO error during reading.
     */
    public Long getILogFileLineCount(CommandReceipt commandReceipt, File logFileName)
        throws IOException, InternalServiceException, ClassNotFoundException {
        // Log reads skip the aborted check and the current request, so they still work after
        // abort.
        CommandServiceClient client = newCommandServiceClient();
        return client.getILogFileLineCount(commandReceipt, logFileName);
    }
    
    /**
     * Get the lines from a remote log file.
     * 
     * @param commandReceipt The CommandReceipt assigned to the Command.
     * @param logFileName The log file.
     * @param min The start or minimum line to get.
     * @param max The end or maximum line to get.
     * 
     * @return The lines from a remote log file.
     * 
     * @throws InternalServiceException If there is a problem looking for the lines.
     * @throws ClassNotFoundException If there is an exception during deserialization.
     * @throws IOException If there is an IO error during reading.
     */
    public String getILogFileLines(CommandReceipt commandReceipt, File logFileName, 
        Long min, Long max)
        throws IOException, ClassNotFoundException, InternalServiceException {
        CommandServiceClient client = newCommandServiceClient();
        return client.getILogFileLines(commandReceipt, logFileName, min, max);
    }
    
    /**
     * Abort a command.
     */
    public synchronized void abort() {
        // The flag is set first so later calls fail even if cancelling the running request throws.
        // Such errors are only logged.
        setAborted(true);
        try {
            // Both reads of the current request happen under the instance lock, and
            // setCurrentRequest is only called under it, so the two reads return the same value.
            if (getCurrentRequest() != null) {
                newCommandServiceClient().abort(getCurrentRequest());
            }
        }
        catch (Exception e) {
            log.error("Unable to abort", e);
        }
    }
    
    /**
     * A new client is made on each call.
     */
    public FileServiceClient getFileServiceClient() {
        return getFileServiceClientFactory().newFileServiceClient(getAgentEndpoint());
    }
    
    public VarServiceClient getVarServiceClient() {
        ServiceEndpoint endpoint = getAgentEndpoint();
        return getVarServiceClientFactory().newVarServiceClient(endpoint);
    }
    
    /**
     * @return a CommandServiceClient configured to talk with the command service on this agent's
     *         ServiceEndpoint.
     */
    protected CommandServiceClient newCommandServiceClient() {
        // The endpoint is read from the agent on each call, not cached.
        return getCommandServiceClientFactory().newCommandServiceClient(getAgentEndpoint());
    }
    
    protected ServiceEndpoint getAgentEndpoint() {
        return getAgent().getEndpoint();
    }
    
    protected Agent getAgent() {
        return agent;
    }
    
    protected void setCurrentRequest(CommandRequest currentRequest) {
        this.currentRequest = currentRequest;
    }
    
    protected CommandRequest getCurrentRequest() {
        return this.currentRequest;
    }
    
    protected void setAborted(boolean aborted) {
        this.aborted = aborted;
    }
    
    protected boolean isAborted() {
        return this.aborted;
    }
    
    protected synchronized ServiceRegistry getServiceRegistry() {
        // The registry instance is fetched once and reused unless setServiceRegistry replaces it.
        if (serviceRegistry == null) {
            serviceRegistry = ServiceRegistry.getInstance();
        }
        
        return serviceRegistry;
    }
    
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    protected synchronized void setVarServiceClientFactory(VarServiceClientFactory varServiceClientFactory) {
        this.varServiceClientFactory = varServiceClientFactory;
    }
    
    protected synchronized VarServiceClientFactory getVarServiceClientFactory() {
        if (varServiceClientFactory == null) {
            // The factory is looked up by name, and the cast fails if the registry holds another
            // type under that name.
            ServiceRegistry registry = getServiceRegistry();
            String name = "VarServiceClientFactory";
            varServiceClientFactory = (VarServiceClientFactory)registry.getService(name);
        }

        return varServiceClientFactory;
    }
    
    protected synchronized void setCommandServiceClientFactory(CommandServiceClientFactory factory) {
        this.commandServiceClientFactory = factory;
    }
    
    protected synchronized CommandServiceClientFactory getCommandServiceClientFactory() {
        if (commandServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            String name = "CommandServiceClientFactory";
            commandServiceClientFactory = (CommandServiceClientFactory)registry.getService(name);
        }

        return commandServiceClientFactory;
    }
    
    protected synchronized void setFileServiceClientFactory(FileServiceClientFactory factory) {
        this.fileServiceClientFactory = factory;
    }
    
    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        if (fileServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            String name = "FileServiceClientFactory";
            fileServiceClientFactory = (FileServiceClientFactory)registry.getService(name);
        }

        return fileServiceClientFactory;
    }
    
    protected ServerSettings getServerSettings() throws PersistenceException {
        return ServerSettingsFactory.getInstance().restore();
    }
    
    protected String getUpgradeUrl() throws IOException {
        ServerSettings serverSettings;
        try {
            serverSettings = getServerSettings();
        }
        catch (PersistenceException e) {
            // The PersistenceException is wrapped as the cause, so callers only handle
            // IOException.
            IOException ioe = new IOException("Failed to get server settings");
            ioe.initCause(e);
            throw ioe;
        }
        
        return serverSettings.getAgentUpgradePackageUrl();
    }
}
