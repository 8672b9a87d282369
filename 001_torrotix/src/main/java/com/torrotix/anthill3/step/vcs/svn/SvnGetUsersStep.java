/*
 * Records the repository users who made changes in each module of the build profile's Subversion
 * source config, over the range from the inherited start date to the current WorkspaceDate. One
 * get-users command per module runs on the agent against the work directory held by WorkDirPath.
 * The user-to-date map of each resulting ChangeLogSummary is then passed to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.svn;

import com.torrotix.anthill3.command.vcs.svndriver.SvnCommandBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.source.svn.SvnGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.subversion.SvnGetUsersCommand;

import java.util.Date;

public class SvnGetUsersStep extends GetUsersStep {
    private static final long serialVersionUID = 7849675620843928135L;

    // Constructor
    public SvnGetUsersStep(SvnGetUsersStepConfig stepConfig_) {
    }

    public SvnSourceConfig getSvnSourceConfig(
            JobTrace jobTrace_) {

        return (SvnSourceConfig) jobTrace_.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform()
        throws CommandException {

        // Check the source config
        Path workDirPath =  WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();

        // Get the date range
        Date startDate = getStartDate();
        Date endDate = WorkspaceDate.getDate();

        // Get the module list
        SvnModule[] moduleArray = getSvnSourceConfig(jobTrace).getModuleArray();
        // No module is skipped here, including modules pinned to a revision.
        for (int i = 0; i < moduleArray.length; i++) {
            SvnCommandBuilder commandBuilder = SvnCommandBuilder.getInstance();
            SvnGetUsersCommand command =
                    commandBuilder.buildSvnGetUsersCmd(getSvnSourceConfig(jobTrace),
                                      moduleArray[i], startDate, endDate, getJob().getJobTrace(), workDirPath);

            // The module index in the name, e.g. "get-users-1", keeps each run distinct.
            String cmdName = "get-users-" + i;

            ChangeLogSummary summary =
                    (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());

            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
}
