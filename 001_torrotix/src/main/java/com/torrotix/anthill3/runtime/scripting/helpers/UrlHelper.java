/*
 * Builds absolute links into the server's web interface for the dashboard, build lives, workflow
 * cases, projects, job traces and command-trace log files. Every method restores the server
 * settings on each call, takes their external URL as the base and appends a fixed task path, most
 * often ending in an entity id. A PersistenceException from that restore is rethrown as the
 * unchecked PersistenceRuntimeException, so script callers need no checked handling. The class
 * holds no state.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.services.logging.LogNamingHelper;

import java.io.File;

public final class UrlHelper {

    /**
     * Unlike the other links, this one takes no entity and carries no query parameter.
     */
    public static String getDashboardUrl() {
        try {
            return ServerSettingsFactory.getInstance().restore().getExternalUrl()
                    + "/tasks/dashboard/DashboardTasks/viewDashboard";
        }
        catch (PersistenceException e) {
            // Wraps the checked failure so the method signature needs no throws clause.
            throw new PersistenceRuntimeException(e);
        }
    }

    public static String getBuildLifeUrl(BuildLife life) {
        try {
            return ServerSettingsFactory.getInstance().restore().getExternalUrl()
                    + "/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId="
                    + life.getId();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * The query parameter here is workflow_case_id, unlike the camel-case buildLifeId and
     * projectId used by the build life and project links.
     */
    public static String getWorkflowCaseUrl(WorkflowCase wcase) {
        try {
            return ServerSettingsFactory.getInstance().restore().getExternalUrl()
                    + "/tasks/project/WorkflowCaseTasks/viewWorkflowCase?workflow_case_id="
                    + wcase.getId();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    public static String getProjectUrl(Project project) {
        try {
            return ServerSettingsFactory.getInstance().restore().getExternalUrl()
                    + "/tasks/project/ProjectTasks/viewDashboard?projectId="
                    + project.getId();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    public static String getJobTraceUrl(JobTrace trace) {
        try {
            return ServerSettingsFactory.getInstance().restore().getExternalUrl()
                    + "/tasks/jobs/JobTasks/viewJobTrace?job_trace_id="
                    + trace.getId();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    public static String getCommandTraceLogUrl(CommandTrace trace) {
        try {
            // The log name is the job trace directory, File.separator, the step sequence, '$', the
            // command sequence and a fixed suffix; step 2 with command 3 ends in
            // '2$3$text$plain$log.log'.
            StepTrace stepTrace = trace.getStepTrace();
            JobTrace jobTrace = stepTrace.getJobTrace();
            return ServerSettingsFactory.getInstance().restore().getExternalUrl()
                    + "/tasks/logs/ViewLogTasks/viewLog?log_name="
                    + LogNamingHelper.getInstance().getJobTraceDir(jobTrace)
                    + File.separator
                    + stepTrace.getSeq() + "$"
                    + trace.getSeq() + "$text$plain$log.log";
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    public static String getCommandTraceOutputUrl(CommandTrace trace) {
        try {
            // Uses the same name layout as getCommandTraceLogUrl, but the suffix selects
            // output.log instead of log.log.
            StepTrace stepTrace = trace.getStepTrace();
            JobTrace jobTrace = stepTrace.getJobTrace();
            return ServerSettingsFactory.getInstance().restore().getExternalUrl()
                    + "/tasks/logs/ViewLogTasks/viewLog?log_name="
                    + LogNamingHelper.getInstance().getJobTraceDir(jobTrace)
                    + File.separator
                    + stepTrace.getSeq() + "$"
                    + trace.getSeq() + "$text$plain$output.log";
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * A private constructor keeps the class from being instantiated, since it only offers static
     * methods.
     */
    private UrlHelper() {
    }
}
