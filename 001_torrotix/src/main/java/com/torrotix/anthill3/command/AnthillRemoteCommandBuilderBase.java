/*
 * Extends the base shell-command builder so that, after the property-derived variables, each
 * command also gets AH_ environment variables holding the ids of the current build life, its
 * profile, job trace, project, request and workflow, plus the agent-facing host, port and web URL
 * from stored server settings. Each id comes from a current-context lookup and is added only when
 * that lookup returns an object, so a command built outside such a context simply lacks it. A
 * failure reading server settings is reported to the exception service rather than thrown, so
 * building goes on.
 */
package com.torrotix.anthill3.command;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.command.shell.ShellCommand;

/**
 * Wrapper around shell commands to set the AH_ variables in the agent version
 * of the commands.
 * 
 */
public class AnthillRemoteCommandBuilderBase
extends ShellCommandBuilderBase {
    
    /**
     * Keys passed to addEnvironmentVariable below; each value is an id or server setting turned
     * into text with String.valueOf.
     */
    public static final String ENV_BUILD_LIFE_ID = "AH_BUILD_LIFE_ID";
    public static final String ENV_JOB_TRACE_ID = "AH_JOB_ID";
    public static final String ENV_PROFILE_ID = "AH_PROFILE_ID";
    public static final String ENV_PROJECT_ID = "AH_PROJECT_ID";
    public static final String ENV_REQUEST_ID = "AH_REQUEST_ID";
    public static final String ENV_REMOTE_HOST = "AH_REMOTE_HOST";
    public static final String ENV_REMOTE_PORT = "AH_REMOTE_PORT";
    public static final String ENV_WEB_URL = "AH_WEB_URL";
    public static final String ENV_WORKFLOW_ID = "AH_WORKFLOW_ID";
    
    /**
     * @see com.torrotix.anthill3.command.ShellCommandBuilderBase#addEnvironmentVariables(com.torrotix.command.shell.ShellCommand)
     */
    @Override
    protected void addEnvironmentVariables(ShellCommand command) {
        // Property-derived variables are added first, so any AH_ variable with the same name is
        // added after them.
        super.addEnvironmentVariables(command);
        
        addAnthillScriptingEnvironmentVariables(command);
    }

    void addAnthillScriptingEnvironmentVariables(ShellCommand cmd) {
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            cmd.addEnvironmentVariable(ENV_BUILD_LIFE_ID, String.valueOf(buildLife.getId()));
        
            BuildProfile profile = buildLife.getProfile();
            // The profile id is set only inside the build-life branch, so it is absent whenever no
            // build life is current.
            cmd.addEnvironmentVariable(ENV_PROFILE_ID, String.valueOf(profile.getId()));
        }
        
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        if (jobTrace != null) {
            cmd.addEnvironmentVariable(ENV_JOB_TRACE_ID, String.valueOf(jobTrace.getId()));
        }
        
        Project project = getCurrentProject();
        if (project != null) {
            cmd.addEnvironmentVariable(ENV_PROJECT_ID, String.valueOf(project.getId()));
        }
        
        BuildRequest request = getCurrentRequest();
        if (request != null) {
            cmd.addEnvironmentVariable(ENV_REQUEST_ID, String.valueOf(request.getId()));
        }
        
        // Kept outside the try so the URL is read before host and port: if reading the host fails,
        // the URL is still added below while host and port are not.
        String webUrl = null;
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            webUrl = settings.getAgentExternalUrl();
            String remoteHost = settings.getAgentExternalHost();
            String remotePort = String.valueOf(settings.getListenPort());
            cmd.addEnvironmentVariable(ENV_REMOTE_HOST, remoteHost);
            cmd.addEnvironmentVariable(ENV_REMOTE_PORT, remotePort);
        }
        catch (Exception ex) {
            // Reporting instead of throwing lets the command be built without these values; the
            // new exception keeps only the original message text, not the original exception as
            // its cause.
            ExceptionService.getInstance().handleSystemException(new Exception("Exception occurred retrieving the server host name to set as the environment variable on a command. Please check the value you have entered in Agent External URL field on the System - Server Settings page. "
                    + ex.getMessage()));
        }
        if (webUrl != null) {
            cmd.addEnvironmentVariable(ENV_WEB_URL, webUrl);
        }

        Workflow workflow = WorkflowLookup.getCurrent();
        if (workflow != null) {
            cmd.addEnvironmentVariable(ENV_WORKFLOW_ID, String.valueOf(workflow.getId()));
        }

    }

}
