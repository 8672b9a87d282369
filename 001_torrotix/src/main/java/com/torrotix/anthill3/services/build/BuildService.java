/*
 * Abstract entry point for running, aborting and restarting build requests and workflows, with one
 * instance fetched lazily from Spring under the bean name "build-service". The one-argument
 * restart methods supply WorkflowRestartConfig.createDefaultConfig() and delegate to the abstract
 * two-argument forms, and the two merging flags are read from the stored server settings on every
 * call.
 */
package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.spring.SpringSupport;

import java.util.Collection;

/**
 * A Build Service manages the execution of Workflows. 
 */
public abstract class BuildService {
    private static BuildService instance = null;
    
    /**
     * Synchronized so concurrent first calls share one lookup; afterwards the cached instance is
     * returned. The Spring bean must be a BuildService or the cast throws ClassCastException.
     */
    public static synchronized BuildService getInstance() {
        if (instance == null) {
            instance = (BuildService) SpringSupport.getInstance().getBean("build-service");
        }
        
        return instance;
    }
    
    /**
     * Empty by default, so subclasses need not override it.
     */
    public void init() {
    }
    
    public abstract void shutdown();
    
    public abstract void runBuild(BuildRequest buildRequest) throws AnthillRuntimeException, PersistenceRuntimeException;
    
    public abstract void runBuilds(BuildRequest[] requests) throws AnthillRuntimeException, PersistenceRuntimeException;
    
    public abstract void runWorkflow(BuildRequest buildRequest) throws AnthillRuntimeException, PersistenceRuntimeException;
    
    public abstract void abortBuildRequest(BuildRequest buildReq) throws AnthillRuntimeException, PersistenceRuntimeException;
    
    /**
     * Equivalent to calling the two-argument form with a default restart config.
     */
    public void restartBuild(BuildRequest buildReq) throws AnthillRuntimeException, PersistenceRuntimeException {
        restartBuild(buildReq, WorkflowRestartConfig.createDefaultConfig());
    }

    public abstract void restartBuild(BuildRequest buildReq, WorkflowRestartConfig restartConfig) throws AnthillRuntimeException, PersistenceRuntimeException;

    /**
     * Equivalent to calling the two-argument form with a default restart config.
     */
    public void restartWorkflow(BuildRequest buildReq) throws AnthillRuntimeException, PersistenceRuntimeException {
        restartWorkflow(buildReq, WorkflowRestartConfig.createDefaultConfig());
    }

    public abstract void restartWorkflow(BuildRequest buildReq, WorkflowRestartConfig restartConfig) throws AnthillRuntimeException, PersistenceRuntimeException;

    public abstract boolean isWorkflowRestartable(BuildRequest buildReq);

    public abstract boolean isContextRunning(Long buildLifeId);
    
    abstract protected void execute(BuildServiceRunner serviceRunner);
    
    public abstract Collection<BuildRequest> getWaitingForRequests(BuildRequest buildRequest);

    /**
     * Settings are restored on every call, so a change to the server settings is seen without
     * restarting; a PersistenceException is rethrown unchecked, keeping its message and cause.
     */
    public boolean isMergingRequests() {
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            return settings.isMergingBuildRequests();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Same restore as isMergingRequests, but reads the separate flag for manual build requests.
     */
    public boolean isMergingManualRequests() {
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            return settings.isMergingManualBuildRequests();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }
}
