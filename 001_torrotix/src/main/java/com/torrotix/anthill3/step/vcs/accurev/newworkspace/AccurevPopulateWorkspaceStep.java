package com.torrotix.anthill3.step.vcs.accurev.newworkspace;

import com.torrotix.anthill3.command.vcs.accurev.newworkspace.AccurevCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.accurev.AccurevModule;
import com.torrotix.anthill3.domain.repository.accurev.AccurevRepository;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.SimpleResourceRequest;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevChangeStreamCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevChangeWorkspaceCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevMakeStreamCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevMakeWorkspaceCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevPopCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevReactivateWorkspaceCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevShowStreamsCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevShowWorkspacesCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevStream;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevStreamHolder;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevUpdateWorkspaceCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevWorkspace;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevWorkspaceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Populates the build's working directory from AccuRev, one module at a time. With stream pooling
 * it uses a stream named by a pooled lock resource; otherwise it makes, reactivates or reuses a
 * workspace per module and updates it.
 */
public class AccurevPopulateWorkspaceStep extends PopulateWorkspaceStep {

    private static final Logger log = Logger.getLogger(AccurevPopulateWorkspaceStep.class.getName());

    /**
     * Config used to build the command
     */
    private AccurevPopulateWorkspaceStepConfig stepConfig;

    /**
     * Constructor
     *
     * @param stepConfig  The step config used to build the command
     */
    public AccurevPopulateWorkspaceStep(AccurevPopulateWorkspaceStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    /**
     * Returns the source config for the build profile for the passed in job trace.
     *
     * @param jobTrace A valid job trace.
     * @return The source config for the build profile for the passed in job trace.
     */
    public AccurevSourceConfig getAccurevSourceConfig(JobTrace jobTrace) {
        // The cast expects the build profile's source config to be an AccurevSourceConfig; any
        // other type throws ClassCastException.
        return (AccurevSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * Executes the step.
     *
     * @throws CommandException
     */
    @Override
    @SuppressWarnings("unchecked")
    public void perform()
            throws CommandException {

        JobTrace jobTrace = getJob().getJobTrace();
        AccurevSourceConfig sourceConfig = getAccurevSourceConfig(jobTrace);

        //Determine the repository type here.
        AccurevRepository repo = sourceConfig.getRepository();
        
        //Determine Work Dir location here.
        WorkDirScript workDirConfig = sourceConfig.getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        
        // evaluate job-specific working directory for later access
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());
        
        // The date script is evaluated only when both the script and its language are set.
        // Otherwise workspaceDate stays null, and the non-pooled path skips its change-stream
        // call.
        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        Date workspaceDate = null;
        if (dateStr != null && dateScriptLanguage != null) {
            workspaceDate = (Date)ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }
        
        AccurevCommandBuilder commandBuilder = AccurevCommandBuilder.getInstance();
        // Both stay null unless pooling is on. The finally block relies on a null lock to skip the
        // release.
        AccurevStreamHolder streams = null;
        Lock lock = null;
        
        //If we need to find a pooled stream, do that here.
        try {
            if (repo.isPoolingStreams()) {
                //Pooled streams logic goes here
                AccurevShowStreamsCommand showStreamsCommand =
                    commandBuilder.buildAccurevShowStreamsCommand(sourceConfig);
                // The stream list is fetched once, before locking, and reused for every module.
                streams = (AccurevStreamHolder)getExecutor().execute(showStreamsCommand, "get-streams", getAgent());

                // obtain an exclusive lock for all the pooled-streams repository
                try {
                    LockableResource[] resources = repo.getLockableResourcesForPooledStreams();
                    List<LockableResource> resourceList = new ArrayList<LockableResource>();
                    Collections.addAll(resourceList, resources);
                    
                    // Block until all resources can be granted atomically.
                    LockManagerService.getResourceLockManager();
                    LockManager mgr = LockManagerService.getLockManager();
                    SimpleResourceRequest lockRequest = new SimpleResourceRequest(System.currentTimeMillis(), resourceList);
                    // The request carries the current time in milliseconds. A wait that is
                    // interrupted, or a persistence error, becomes a CommandException, so the step
                    // never continues without the lock.
                    lock = mgr.acquireLock(jobTrace, lockRequest);
                }
                catch (InterruptedException e) {
                    throw new CommandException("Command interrupted: " + e.getMessage(), e);
                }
                catch (PersistenceException e) {
                    throw new CommandException(
                            "Error occurred determining the pooled Accurev stream to use: " + e.getMessage(), e);
                }
            }

            //Iterate over each module
            AccurevModule[] moduleArray = sourceConfig.getModuleArray();
            for (int i = 0; i < moduleArray.length; i++) {

                if (repo.isPoolingStreams()) {
                    // lock is non-null here, because the pooling branch above either set it or
                    // threw. Every module uses the name of the first resource the lock holds.
                    String streamName = lock.getResources().get(0).getName();
                    AccurevStream accurevStream = getStream(streamName, streams);
                    if (accurevStream == null) {
                        log.info("Accurev stream '" + streamName + "' not found. Creating child stream.");
                        //Create child stream logic
                        AccurevMakeStreamCommand command = commandBuilder.buildAccurevMakeStreamCmd(
                                sourceConfig, moduleArray[i], streamName, workDirPath);
                        // Step labels end with the module index, so each module's commands get
                        // their own names, e.g. "make-stream-0" and "make-stream-1".
                        getExecutor().execute(command, "make-stream-" + i, getAgent());
                    }
                    else {
                        log.info("Accurev stream '" + streamName + "' found. Using existing pooled stream.");
                    }

                    // This runs whether the stream was just made or already existed. It passes
                    // workspaceDate even when it is null.
                    AccurevChangeStreamCommand command =
                        commandBuilder.buildAccurevChangeStreamCmd(sourceConfig,
                            moduleArray[i], streamName, workspaceDate, workDirPath);
                    getExecutor().execute(command, "change-stream-" + i, getAgent());

                    AccurevPopCommand popCommand =
                        commandBuilder.buildAccurevPopCmd(sourceConfig, moduleArray[i], streamName, workDirPath);
                    getExecutor().execute(popCommand, "pop-" + i, getAgent());
                }
                else {
                    // The workspace list is fetched again for each module, so a workspace made for
                    // an earlier module shows up here.
                    AccurevShowWorkspacesCommand showWorkspacesCommand =
                        commandBuilder.buildAccurevShowWorkspacesCommand(sourceConfig);
                    AccurevWorkspaceHolder accurevWorkspaceHolder =
                        (AccurevWorkspaceHolder)getExecutor().execute(showWorkspacesCommand, "get-workspaces", getAgent());

                    AccurevWorkspace accurevWorkspace = getWorkspace(moduleArray[i], accurevWorkspaceHolder);
                    // There are three cases. A missing workspace is made. A hidden one is
                    // reactivated and then reset. A visible one is only reset.
                    if (accurevWorkspace == null) {
                        //Create workspace
                        AccurevMakeWorkspaceCommand command = commandBuilder.buildAccurevMakeWorkspaceCmd(sourceConfig,
                                moduleArray[i], workDirPath);
                        getExecutor().execute(command, "make-workspace-" + i, getAgent());
                    }
                    else if (accurevWorkspace.isHidden()) {
                        //Reactivate workspace
                        AccurevReactivateWorkspaceCommand command = commandBuilder.buildAccurevReactivateWorkspaceCmd(sourceConfig,
                                moduleArray[i], workDirPath);
                        getExecutor().execute(command, "reactivate-workspace-" + i, getAgent());

                        //Defensively setup the workspace to be 'sane'.
                        defensivelySetupWorkspace(sourceConfig, moduleArray[i], workDirPath);
                    }
                    else {
                        //Defensively setup the workspace to be 'sane'.
                        defensivelySetupWorkspace(sourceConfig, moduleArray[i], workDirPath);
                    }
                    
                    // A time lock is applied only when a date was evaluated and the module does
                    // not disable it. A null stream name is passed on this path.
                    if (workspaceDate != null && !moduleArray[i].isDisableTimeLock()) {
                        AccurevChangeStreamCommand command = commandBuilder.buildAccurevChangeStreamCmd(
                            sourceConfig, moduleArray[i], null, workspaceDate, workDirPath);
                        getExecutor().execute(command, "change-stream-" + i, getAgent());
                    }
    
                    //Update workspace here
                    AccurevUpdateWorkspaceCommand command =
                        commandBuilder.buildAccurevUpdateWorkspaceCmd(sourceConfig,
                            moduleArray[i], workDirPath, stepConfig.isOverwriteOnUpdate());
                    getExecutor().execute(command, "update-" + i, getAgent());
                }
            }
        }
        finally {
            // release the pooled-stream lock, if one was acquired
            if (lock != null) {
                // Released in finally, so a failing command for any module still frees the
                // pooled-stream resources.
                lock.release();
            }
        }
    }
    
    /**
     * Runs two change-workspace commands built from the same inputs. The second clears the backing
     * stream before it runs. The labels have no module index, so they repeat across modules.
     */
    private void defensivelySetupWorkspace(AccurevSourceConfig sourceConfig, AccurevModule module, Path workDirPath)
            throws CommandException {
        final AccurevCommandBuilder commandBuilder = AccurevCommandBuilder.getInstance();
        AccurevChangeWorkspaceCommand changeWorkspaceCommand =
            commandBuilder.buildAccurevChangeWorkspaceBackingStreamCommand(sourceConfig, module, workDirPath);
        getExecutor().execute(changeWorkspaceCommand, "change-workspace-backing-stream", getAgent());
        
        //Change the location back
        changeWorkspaceCommand =
            commandBuilder.buildAccurevChangeWorkspaceBackingStreamCommand(sourceConfig, module, workDirPath);
        changeWorkspaceCommand.setBackingStream(null);
        getExecutor().execute(changeWorkspaceCommand, "change-workspace-location", getAgent());
    }

    /**
     * Gets the accurev workspace matching the module's workspace name from the specified AccurevWorkspaceHolder instance.
     *
     * @param module  An AccurevModule instance
     * @param accurevWorkspaceHolder  An AccurevWorkspaceHolder instance.
     * @return  The accurev workspace matching the module's workspace name, or null if the holder does not contain one.
     */
    private AccurevWorkspace getWorkspace(AccurevModule module, AccurevWorkspaceHolder accurevWorkspaceHolder) {
        AccurevWorkspace result = null;
        List accurevWorkspaces = accurevWorkspaceHolder.getWorkspaces();

        // The module's workspace name is resolved for parameters before it is compared with
        // AccuRev's names.
        String moduleWorkspaceName = ParameterResolver.resolve(module.getWorkspaceName());
        // The loop stops at the first match. If nothing matches, the result stays null.
        for (int i = 0; i < accurevWorkspaces.size() && result == null; i++) {
            AccurevWorkspace workspace = (AccurevWorkspace)accurevWorkspaces.get(i);
            String workspaceName = workspace.getName();
            String userName = workspace.getUserName();

            //There is no way to get AccuRev to provide us a workspace name without the username appended to the end.
            //So, find the workspace with the same base workspace name, and username, ie: MyWorkspace_user.
            int lastIndex = workspaceName.lastIndexOf("_" + userName);
            // lastIndexOf takes the last "_user" occurrence. For example, "Build_alice_alice" with
            // user "alice" gives "Build_alice", and "MyWorkspace_user" with user "user" gives
            // "MyWorkspace".
            if (lastIndex >= 0) {
                String workspaceStr = workspaceName.substring(0, lastIndex);
                if (log.isDebugEnabled()) {
                    log.debug("Found workspace '" + workspaceStr + "'.");
                }
                if (workspaceStr.equals(moduleWorkspaceName)) {
                    result = workspace;
                }
            }
            else {
                // A name without "_" plus the username is logged and skipped, and the search goes
                // on.
                log.error("We were unable to find the username within the workspace name for your Accurev repository!");
                log.error("Accurev Workspace Name: '" + workspaceName + "'.");
                log.error("Accurev Workspace UserName: '" + userName + "'.");
                log.error("Last Index of Username in workspace name: '" + lastIndex + "'.");
            }
        }
        return result;
    }

    /**
     * Gets the accurev stream with the matching stream name from the specified AccurevStreamHolder instance.
     *
     * @param streamName  The expected stream name of the stream.
     * @param holder  An AccurevStreamHolder instance.
     * @return  The accurev stream with the specified stream name, or null if the holder does not contain one.
     */
    private AccurevStream getStream(String streamName, AccurevStreamHolder holder) {
        AccurevStream result = null;
        List streamList = holder.getStreams();
        for (int i = 0; i < streamList.size() && result == null; i++) {
            AccurevStream stream = (AccurevStream) streamList.get(i);
            // The match is exact and case-sensitive, and the first equal name wins. Returns null
            // when no stream has that name.
            if (streamName.equals(stream.getName())) {
                result = stream;
            }
        }
        return result;
    }
}
