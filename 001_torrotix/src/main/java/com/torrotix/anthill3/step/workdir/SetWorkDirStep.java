package com.torrotix.anthill3.step.workdir;

import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.workdir.SetWorkDirStepConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.file.DeleteFileCommand;
import com.torrotix.command.path.Path;
import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Sets the job's working directory and, when the config asks for it, deletes an existing directory
 * at that path on the agent.
 */
public class SetWorkDirStep extends Step {

    private static Logger log = Logger.getLogger(SetWorkDirStep.class);
    private SetWorkDirStepConfig stepConfig = null;
    
    /**
     * Transient fields are not serialized, so after deserialization the registry and factory are
     * reloaded by their lazy getters and the client is rebuilt in perform.
     */
    private transient FileServiceClient fileServiceClient = null;
    private transient ServiceRegistry serviceRegistry;
    private transient FileServiceClientFactory fileServiceClientFactory;
    
    public SetWorkDirStep(SetWorkDirStepConfig config) {
        setStepConfig(config);
    }
    
    public void perform() throws CommandException {
        try {
            // Obtain the path
            WorkDirScript workDirConfig = getStepConfig().getWorkDirScript();
            Path workDirPath = PathBuilder.buildPath(workDirConfig);

            // Store the path
            WorkDirPath.setPath(workDirPath, false,
                    getStepConfig().isReleasingPriorLocks());
            // Abort is checked between remote steps, so an aborted job stops before the next agent
            // round trip and never reaches the delete.
            if (isAborted()) {
                // TODO: indicate as aborted
                return;
            }

            // Obtain the client
            setFileServiceClient(newFileServiceClient(getAgent().getEndpoint()));

            // Display the directory
            File rawWorkDir = new File(workDirPath.getPathStr());
            // Reads the directory from the agent's side; the existence check below uses this
            // result.
            FileInfo info = getFileServiceClient().getFileInfo(rawWorkDir);
            log.info("Set Job Work Dir to path '" + info.getPath() + "'.");
            if (isAborted()) {
                // TODO: indicate as aborted
                return;
            }
            
            // Short circuit work if the clean is not marked
            if (getStepConfig().getCleanWorkDir() == false) {
                // Without the clean flag the step only sets and logs the path.
                return;
            }

            // Report if the directory already existed
            if (info.exists() == false) {
                log.info("Directory does not exist. No action needed.");
                return;
            }
            log.info("Directory exists. Deleting directory '" + info.getPath() + "'.");
            
            if (isAborted()) {
                // TODO: indicate as aborted
                return;
            }

            // delete the working directory, if it already exists
            Set<String> secureValues = Collections.emptySet();
            DeleteFileCommand command = new DeleteFileCommand(secureValues, rawWorkDir);
            // A null result means the directory was gone by the time the delete ran, even though
            // it existed a moment earlier.
            FileDeletionResults results = (FileDeletionResults) getExecutor().execute(
                    command, "delete-file", getAgent());
            
            // DeleteFileCommand returns null if the file is not found
            if (results != null) {
                log.info("Cleanup of "+info.getPath()+" complete!");
                log.info("Successfully removed "+results.filesDeleted+" files/directories.");
                log.info("Failed to remove "+results.getFailedDeletionCount()+" files/directories.");

                // The counts are logged first, so the log shows how much was removed even when the
                // step fails.
                if (results.hasFailedDeletions()) {
                    throw new CommandException("Failed to clean the working directory");
                }
            } else {
                log.info("File not found: "+rawWorkDir);
            }
        } 
        catch (IOException e) {
            // Both agent I/O and service errors are turned into CommandException, the only checked
            // exception perform declares.
            throw new CommandException(e);
        }
        catch (InternalServiceException e) {
            throw new CommandException(e);
        }
    }

    /**
     * Obtains whether the step was aborted.
     * @return True if aborted.
     */
    protected boolean isAborted() {
        return getJob().isAborted(); 
    }
        
    protected void abort0() {
        super.abort0();
    }    
    
    /**
     * Obtain a new file service client.
     * 
     * @param endpoint The endpoint to use.
     * @return The file service client.
     */
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        FileServiceClientFactory factory = getFileServiceClientFactory();
        return factory.newFileServiceClient(endpoint);
    }
    
    /**
     * @return The service registry.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            serviceRegistry = ServiceRegistry.getInstance();
        }
        return serviceRegistry;
    }
    
    /**
     * @param serviceRegistry The service registry. 
     */
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * @return The file service client factory. 
     */
    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        // Looked up by name on first use and cached after that; a factory set beforehand skips the
        // registry.
        if (fileServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            String name = "FileServiceClientFactory";
            fileServiceClientFactory = (FileServiceClientFactory) registry.getService(name);
        }
        return fileServiceClientFactory;
    }
    
    /**
     * @param fileServiceClientFactory The file service client factory. 
     */
    protected synchronized void setFileServiceClientFactory(
            FileServiceClientFactory fileServiceClientFactory) {
        this.fileServiceClientFactory = fileServiceClientFactory;
    }
    
    /**
     * @param stepConfig The step config to set.
     */
    protected void setStepConfig(SetWorkDirStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    /**
     * Obtains the step config.
     * 
     * @return The step config.
     */
    protected SetWorkDirStepConfig getStepConfig() {
        return stepConfig;
    }

    /**
     * @param fileServiceClient The file service client to set.
     */
    protected void setFileServiceClient(FileServiceClient fileServiceClient) {
        this.fileServiceClient = fileServiceClient;
    }

    /**
     * @return The file service client.
     */
    protected FileServiceClient getFileServiceClient() {
        return fileServiceClient;
    }
}
