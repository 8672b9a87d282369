/*
 * Applies a label to the client's depot paths in Perforce. The label is the configured label
 * string after parameter resolution or, when none is configured, the version assigned to the
 * build. The step reads the working directory and depot paths that GetClientInfo placed in the
 * session, and fails before logging in when either is missing. The optional message is resolved
 * and set before login. The label passes through the repository's sanitizeLabel before the command
 * is built, and logout runs in a finally block once labelling has been attempted.
 */
package com.torrotix.anthill3.step.vcs.perforce;

import com.torrotix.anthill3.command.vcs.perforce.PerforceCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.perforce.PerforceLabelStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.perforce.PerforceLabelVersionCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLoginCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLogoutCommand;

public class PerforceLabelStep
extends LabelStep {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 7849675620843928135L;


    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private PerforceLabelStepConfig stepConfig = null;

    public PerforceLabelStep(PerforceLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public PerforceSourceConfig getPerforceSourceConfig(JobTrace jobTrace) {
        return (PerforceSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * This step will apply a label to the depot paths of the client.
     */
    @Override
    public void perform()
    throws CommandException {

        JobTrace jobTrace = getExecutor().getJobTrace();
        Session session = getExecutor().getSession();
        PerforceSourceConfig sourceConfig = getPerforceSourceConfig(jobTrace);

        // Make sure we have a path
        Path workDirPath = WorkDirPath.getPath();
        if (workDirPath == null) {
            throw new CommandException("Working Directory not in session, run GetClientInfo step first!");
        }

        // Make sure we have depot paths
        String[] depotPathArray = null;
        // GetClientInfo stores the depot paths as a String[] under this key; the cast below relies
        // on that.
        Object obj = session.getKeyValue("depot-paths");
        if (obj == null) {
            throw new CommandException("Depot Paths not in session, run GetClientInfo step first");
        }
        else {
            depotPathArray = (String[]) obj;
        }

        // Resolve message if one is configured
        if (stepConfig.getMessage() != null) {
            setMessage(ParameterResolver.resolve(stepConfig.getMessage()));
        }

        boolean isLoggingIn = sourceConfig.getIsLoggingIn();
        String  ticketFile = null;
        PerforceCommandBuilder commandBuilder = PerforceCommandBuilder.getInstance();

        // login
        if (isLoggingIn) {
            PerforceLoginCommand loginCommand = commandBuilder.buildPerforceLoginCommand(sourceConfig);
            ticketFile = (String) getExecutor().execute(loginCommand, "login", this.getAgent());
        }

        try {
            // resolve label to set
            String labelStr = stepConfig.getLabelString();
            // A null label string means the build's version becomes the label; if no version was
            // assigned either, the throw happens inside the try, so logout still runs.
            if (labelStr == null) {
                labelStr = WorkspaceVersion.get();
                if (labelStr == null) {
                    throw new CommandException("Could not determine label, no v" +
                            "ersion assigned to build!");
                }
                this.setLabel(labelStr);
            }
            else {
                // A configured label may contain parameters, which are resolved before the result
                // is stored with setLabel.
                String resolvedLabelStr = ParameterResolver.resolve(labelStr);
                this.setLabel(resolvedLabelStr);
            }

            final String cmdName = "labelStr";
            // getLabel returns the value set in whichever branch ran above, and sanitizeLabel from
            // the source's repository is applied to it before it goes into the command.
            PerforceLabelVersionCommand command = commandBuilder.buildPerforceLabelCommand(sourceConfig,
                    sourceConfig.getRepository().sanitizeLabel(getLabel()),
                    getMessage(),
                    depotPathArray, workDirPath, getJob().getJobTrace(), isLoggingIn,
                    ticketFile);

            getExecutor().execute(command, cmdName, this.getAgent());
        }
        finally {
            // logout
            if (isLoggingIn) {
                PerforceLogoutCommand logoutCommand = commandBuilder.buildPerforceLogoutCommand(
                        sourceConfig, ticketFile);
                getExecutor().execute(logoutCommand, "logout", this.getAgent());
            }
        }
    }

}
