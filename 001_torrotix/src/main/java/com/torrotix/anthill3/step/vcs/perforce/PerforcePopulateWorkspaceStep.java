/*
 * Syncs a Perforce workspace for the current job. It first checks that a working directory path
 * and a "timezone-difference" session value are present, and it can evaluate a configured script
 * to choose the sync date. It then builds the populate command from the job's Perforce source
 * config and runs it on the agent through the executor. When the source config asks for login, a
 * login command runs first and its returned string is handed to the populate command as the ticket
 * file. A logout runs in a finally block, so it follows the populate whether or not the populate
 * fails.
 */
package com.torrotix.anthill3.step.vcs.perforce;

import com.torrotix.anthill3.command.vcs.perforce.PerforceCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.perforce.PerforcePopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.perforce.PerforceLoginCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLogoutCommand;
import com.torrotix.vcsdriver3.perforce.PerforcePopulateWorkspaceCommand;

import java.util.Calendar;
import java.util.Date;

public class PerforcePopulateWorkspaceStep extends PopulateWorkspaceStep {
    
    private static final long serialVersionUID = 3196405018212989405L;

    /**
     * Supplies the workspace date script and its language, plus the force-sync and
     * do-not-update-have-list flags that perform passes to the command builder.
     */
    private PerforcePopulateWorkspaceStepConfig stepConfig = null;

    /**
     * Construct a new instance with a step configuration.
     * @param config the step configuration.
     */
    public PerforcePopulateWorkspaceStep(PerforcePopulateWorkspaceStepConfig config) {
        super();
        
        this.stepConfig = config;
    }
    
    
    /** 
     * Get the Perforce source config of the job's build profile.
     */
    public PerforceSourceConfig getPerforceSourceConfig(JobTrace bl) {
        // The cast throws ClassCastException if the build profile's source config is not a
        // Perforce one.
        return (PerforceSourceConfig) bl.getBuildProfile().getSourceConfig();
    }


    @Override
    public void perform()
    throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();
        
        Session session = getExecutor().getSession();
        Path workDirPath = WorkDirPath.getPath();
        
        // Both prerequisite checks run before any command executes, so a missing value fails the
        // step without logging in.
        if (workDirPath == null) { 
            throw new CommandException("Working Directory not in session, run GetClientInfo step first!");
        }
        
        double timezoneDifference = 0;
        Object obj = session.getKeyValue("timezone-difference");
        if (obj == null) {
            throw new CommandException("Timezone difference not in session, run GetClientInfo step first");
        }
        else {
            // Unboxing cast: a value of any other type stored under this key throws
            // ClassCastException.
            timezoneDifference = (Double)obj;
        }
        
        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        
        Date date = null;
        
        // The script is evaluated only when both its text and its language are set; otherwise date
        // stays null and is passed to the builder as null.
        if (dateStr != null && dateScriptLanguage != null) {
            // The script result must be a Date or null, or the cast throws ClassCastException.
            date = (Date) ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }

        PerforceSourceConfig pcfg = this.getPerforceSourceConfig(jobTrace);
        
        boolean isLoggingIn = pcfg.getIsLoggingIn();
        String ticketFile = null;
        PerforceCommandBuilder pcmd = PerforceCommandBuilder.getInstance();
        
        if (isLoggingIn) {
            PerforceLoginCommand loginCmd = pcmd.buildPerforceLoginCommand(pcfg);
            // The login command's result is kept as ticketFile and reused for both populate and
            // logout; it stays null when not logging in.
            ticketFile = (String) getExecutor().execute(loginCmd, "login", getAgent());
        }
        
        // build the populate workspace command
        
        PerforcePopulateWorkspaceCommand cmd = 
            pcmd.buildPerforcePopulateWorkspaceCommand(
                pcfg, 
                date, 
                timezoneDifference, 
                Calendar.getInstance().getTimeZone(),
                workDirPath, 
                stepConfig.getForceSync(),
                stepConfig.getDoNotUpdateHaveList(),
                getJob().getJobTrace(),
                isLoggingIn,
                ticketFile);
        
        
        // A failed login throws before this try is entered, so no logout is attempted in that
        // case.
        try {
            getExecutor().execute(cmd, "populate-workspace", getAgent());
        }
        finally {
            // If logout itself throws inside finally, its exception replaces any exception from
            // the populate command.
            if (isLoggingIn) {
                PerforceLogoutCommand logoutCmd = pcmd.buildPerforceLogoutCommand(pcfg, ticketFile);
                getExecutor().execute(logoutCmd, "logout", getAgent());
            }
        }
    }
}
