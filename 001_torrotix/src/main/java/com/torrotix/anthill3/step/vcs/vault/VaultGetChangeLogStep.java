/*
 * Collects Vault change logs for each module between the start date passed to perform0 and the
 * workspace date. perform0 resolves the agent's change log directory for the job. For each module
 * it builds a changelog command that writes its own XML file there and runs it. It then stores the
 * returned summary in the session keyed by the module and passes the summary's users to
 * recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.vault;

import com.torrotix.anthill3.command.vcs.vault.VaultCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vault.VaultModule;
import com.torrotix.anthill3.domain.source.vault.VaultGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.vault.VaultSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.vault.VaultGetChangelogCommand;

import java.util.Date;

public class VaultGetChangeLogStep extends GetChangeLogStep {
    private static final long serialVersionUID = 7849675620843928135L;

    public VaultGetChangeLogStep(VaultGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }
    
    public VaultSourceConfig getVaultSourceConfig(JobTrace jobTrace) {
        return (VaultSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    public void perform0(Date startDate) throws CommandException {
        Session session = getExecutor().getSession();
        WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();
        
        // The end of the range is read once from WorkspaceDate and shared by every module's
        // command.
        Date endDate = WorkspaceDate.getDate();

        // The directory string is turned into a Path so that a per-module file name can be joined
        // under it.
        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);

        Path changelogPath = PathBuilder.buildPath(changelogPathStr);

        VaultModule[] moduleArray = getVaultSourceConfig(jobTrace).getModuleArray();
        // The module at index 1 writes change-log-1.xml and runs as "get-changelog-1"; the index
        // keeps file names and command names distinct across modules.
        for (int i = 0; i < moduleArray.length; i++) {
            VaultCommandBuilder commandBuilder = VaultCommandBuilder.getInstance();

            // one change log file per module in the change log directory
            Path changeLogPath = new WorkDirImplVar(changelogPath, "change-log-" + String.valueOf(i) + ".xml", false);
           
            VaultGetChangelogCommand command = 
                commandBuilder.buildVaultGetChangelogCmd(getVaultSourceConfig(jobTrace), 
                                                         moduleArray[i], 
                                                         startDate, 
                                                         endDate,
                                                         changeLogPath);
            
            String cmdName = "get-changelog-" + i;
            // The executor's result is cast to ChangeLogSummary before use.
            ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());

            // The session entry is keyed by the module object itself, one entry per module.
            session.addKeyValue(moduleArray[i], summary);
            // recordRepositoryUsers is called once per module, each time with that module's own
            // user-to-date map.
            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
}
