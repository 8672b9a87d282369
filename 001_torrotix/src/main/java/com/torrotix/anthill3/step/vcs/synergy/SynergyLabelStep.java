/*
 * Creates a Synergy baseline named after the build's label. The label is the step config's label
 * script resolved through ParameterResolver, or the workspace version when no script is set. It is
 * stored with setLabel and then sanitized by the repository. A session token is reused from the
 * job trace or a new session is started, and the create-baseline command runs with that token. The
 * session is stopped afterwards unless the repository maintains sessions.
 */
package com.torrotix.anthill3.step.vcs.synergy;

import com.torrotix.anthill3.command.vcs.synergy.SynergyCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.synergy.SynergyRepository;
import com.torrotix.anthill3.domain.source.synergy.SynergyLabelStepConfig;
import com.torrotix.anthill3.domain.source.synergy.SynergySourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.synergy.SynergyCreateBaselineCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStartSessionCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStopSessionCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SynergyLabelStep extends LabelStep implements SynergyConstants {
    
    private static final Logger log = Logger.getLogger(SynergyLabelStep.class.getName());
    
    /**
     * Supplied by the constructor; perform reads only its label string.
     */
    private SynergyLabelStepConfig stepConfig = null;

    public SynergyLabelStep(SynergyLabelStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }

    public SynergySourceConfig getSynergySourceConfig(JobTrace jobTrace) {
        return (SynergySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getExecutor().getJobTrace();
        Path workDirPath = WorkDirPath.getPath();
        SynergySourceConfig sourceConfig = getSynergySourceConfig(jobTrace);
        SynergyRepository synergyRepository = sourceConfig.getRepository();
        boolean maintainSession = synergyRepository.isMaintainSession();
        String labelStr = stepConfig.getLabelString();
        
        // if no label script is configured use the build version instead
        if (labelStr == null) {
            // The workspace version is stored as it is, with no parameter resolution, unlike a
            // configured label script.
            labelStr = WorkspaceVersion.get();
            setLabel(labelStr);
        }
        else {
            String resolvedLabelStr = ParameterResolver.resolve(labelStr);
            setLabel(resolvedLabelStr);
        }
        // Sanitizing reads getLabel(), so it sees whichever value the branch above set. The step
        // keeps the unsanitized label, and the sanitized one names the baseline.
        String sanitizedLabel = 
            getSynergySourceConfig(jobTrace).getRepository().sanitizeLabel(getLabel());
        String sessionToken = null;
        SynergyCommandBuilder commandBuilder = SynergyCommandBuilder.getInstance();
        try {
            // Token handling follows the other Synergy steps: a blank token starts a session, and
            // the new token is stored back only when maintainSession is on.
            sessionToken = jobTrace.getProperty(SynergyConstants.SESSION_TOKEN_PROP);
            if (StringUtils.isBlank(sessionToken)) {
                SynergyStartSessionCommand startSessionCommand =
                        commandBuilder.buildSynergyStartSessionCmd(sourceConfig, workDirPath);
                sessionToken = (String) getExecutor().execute(startSessionCommand, "start-session", getAgent());
                if (maintainSession) {
                    jobTrace.setProperty(SynergyConstants.SESSION_TOKEN_PROP, sessionToken);
                }
            }
            else {
                log.debug("Using existing session");
            }
            SynergyCreateBaselineCommand createBaselineCommand =
                    commandBuilder.buildSynergyCreateBaselineCmd(sourceConfig, sanitizedLabel, workDirPath, sessionToken);
                // The baseline is created from the working directory published through WorkDirPath
                // and takes the sanitized label as its name.
                getExecutor().execute(createBaselineCommand, "create-baseline", getAgent());
        }
        finally {
            // stop the session unless it is maintained across steps
            if (!maintainSession && sessionToken != null && StringUtils.isNotBlank(sessionToken) ) {
                SynergyStopSessionCommand stopSessionCommand =
                        commandBuilder.buildSynergyStopSessionCmd(sourceConfig, workDirPath, sessionToken);
                getExecutor().execute(stopSessionCommand, "stop-session", getAgent());
            }
        }
    }
}
