/*
 * Ends a Synergy session that was kept open across steps. The stop command runs only when the
 * repository has maintainSession on and the job trace holds a non-blank token under
 * "synergySessionToken", as SynergyPopulateWorkspaceStep stores it. In every other case the step
 * only logs a warning.
 */
package com.torrotix.anthill3.step.vcs.synergy;

import com.torrotix.anthill3.command.vcs.synergy.SynergyCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.synergy.SynergyRepository;
import com.torrotix.anthill3.domain.source.synergy.SynergySourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.AbstractVcsStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.synergy.SynergyStopSessionCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SynergyStopSessionStep extends AbstractVcsStep implements SynergyConstants {
    
    private static final Logger log = Logger.getLogger(SynergyStopSessionStep.class.getName());
    
    @Override
    public void perform() throws CommandException {    
        // This is the current work dir, which may already include the project spec appended by the
        // populate step.
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getJob().getJobTrace();

        SynergyCommandBuilder commandBuilder = SynergyCommandBuilder.getInstance();
       
        SynergySourceConfig sourceConfig = getSynergySourceConfig(jobTrace);
        SynergyRepository synergyRepository = sourceConfig.getRepository();
        boolean maintainSession = synergyRepository.isMaintainSession();
        
        if (maintainSession) {
            // Reads the same job-trace key the populate step writes when it keeps a session alive.
            String sessionToken = jobTrace.getProperty("synergySessionToken");
            if (StringUtils.isNotBlank(sessionToken)) {      
                 log.debug("Stopping maintained sessionId");
                 SynergyStopSessionCommand stopSessionCommand = commandBuilder.buildSynergyStopSessionCmd(sourceConfig, workDirPath, sessionToken);
                 getExecutor().execute(stopSessionCommand, "stop-session", getAgent());
            } else {
                // A missing token is not an error; the step logs a warning and returns.
                log.warn("No sessionId found to stop");
            }
        } else {
            // Without maintainSession, the populate step has already stopped its own session, so
            // there is nothing left here to stop.
            log.warn("Step Session Command takes no action unless maintainSession option is turned on in Repository");
        }
    }
    
    /**
     * The cast requires the build profile's source config to be Synergy; any other type throws
     * ClassCastException.
     */
    public SynergySourceConfig getSynergySourceConfig(JobTrace jobTrace) {
        return (SynergySourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
}
