/*
 * Produces a change log for the current job and records the users it names. When the source config
 * builds from a child stream, the step first stores baseline info as build life properties if none
 * is there yet, then compares the start and end baseline info the step config calculates;
 * otherwise it asks for the changes between the start date and the workspace date. Either command
 * writes change-log.xml under the agent's change log directory. A returned summary is stored in
 * the session, keyed by the source config, and its user-to-date map goes to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.command.vcs.clearcase.ucm.snapshot.existingview.ClearCaseCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.CCGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetBaselineChangelogCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetBaselineInfoCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetChangelogCommand;

import java.util.Date;

import org.apache.log4j.Logger;

public class ClearCaseGetChangeLogStep
extends GetChangeLogStep  {

    private static final Logger log = Logger.getLogger(GetChangeLogStep.class);

    private static final long serialVersionUID = 7849675620843928135L;

    public
    ClearCaseGetChangeLogStep(CCGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    public ClearCaseSourceConfig getClearCaseSourceConfig(JobTrace jobTrace) {
        return (ClearCaseSourceConfig)jobTrace.getBuildProfile().getSourceConfig();
    }

    /**
     * Any failure other than a CommandException is wrapped in one that keeps the message and
     * cause, so callers see a single exception type.
     */
    @Override
    public void perform0(Date startDate)
    throws CommandException {
        try {
            ChangeLogSummary summary = null;
            CCGetChangelogStepConfig ccGetChanglogStepConfig = (CCGetChangelogStepConfig)stepConfig;
            Session session = getExecutor().getSession();

            ClearCaseCommandBuilder commandBuilder = ClearCaseCommandBuilder.getInstance();
            JobTrace jobTrace = getExecutor().getJobTrace();
            // The end of the change window is the workspace date, while startDate comes from the
            // caller.
            Date endDate = WorkspaceDate.getDate();

            String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
            Path path = PathBuilder.buildPath(changelogPathStr);
            // The log goes to change-log.xml inside the agent change log directory resolved for
            // this job trace.
            Path changelogPath = new WorkDirImplVar(path, "change-log.xml", false);

            if (getClearCaseSourceConfig(jobTrace).getBuildingFromChildStream()) {
                String sinceBaselineInfo0 = PropertyLookup.getValue("anthill3.baseline.info.0");

                // Baseline info is fetched only when a current build life exists and
                // anthill3.baseline.info.0 is null or blank, so a build life that already has the
                // property keeps its values.
                if (BuildLifeLookup.getCurrent() != null &&
                    (sinceBaselineInfo0 == null || sinceBaselineInfo0.trim().length() == 0)) {
                    ClearCaseGetBaselineInfoCommand command = commandBuilder.buildClearCaseGetBaselineInfoCommand(
                            getClearCaseSourceConfig(jobTrace));
                    String cmdName = "get-baseline-info";
                    String[] baselineInfoArray =
                        (String[])getExecutor().execute(command, cmdName, getAgent());

                    UnitOfWork.getCurrent().commit();

                    if (baselineInfoArray != null) {
                        // The cast relies on the job trace being a BuildLifeJobTrace, which holds
                        // when a current build life was found above.
                        BuildLife buildLife = ((BuildLifeJobTrace)getExecutor().getJobTrace()).getBuildLife();

                        // Each array entry i is stored as property anthill3.baseline.info.i; for
                        // example, a two-element result sets anthill3.baseline.info.0 and
                        // anthill3.baseline.info.1, and the whole batch is committed once after
                        // the loop.
                        for (int i = 0; i < baselineInfoArray.length; i++) {
                            buildLife.setPropertyValue("anthill3.baseline.info." + i,
                                    baselineInfoArray[i], false);
                        }
                        UnitOfWork.getCurrent().commit();
                    }
                }

                String[] startBaselineInfo = ((CCGetChangelogStepConfig)stepConfig).
                    calculateStartChangeLogStartBaslineInfo();
                String[] endBaselineInfo = ((CCGetChangelogStepConfig)stepConfig).
                    calculateEndChangeLogStartBaslineInfo();

                // With no start baseline info there is nothing to compare against, so the step
                // only logs that this is the project's first build life and leaves summary null.
                if (startBaselineInfo == null || startBaselineInfo.length == 0) {
                    Project project = ProjectLookup.getCurrent();
                    log.info("First build life of project " + project.getName() + ". Get change log step skipped.");
                }
                else {
                    // The baseline command gets both the date window and the start and end
                    // baseline info, plus the ClearQuest regular expression from the step config.
                    ClearCaseGetBaselineChangelogCommand command =
                            commandBuilder.buildClearCaseGetBaselineChangelogCommand(
                                    getClearCaseSourceConfig(jobTrace), startDate, endDate,
                                    startBaselineInfo, endBaselineInfo, changelogPath, ccGetChanglogStepConfig.getClearQuestRegEx());
                    String cmdName = "get-changelog";
                    summary = (ChangeLogSummary)getExecutor().execute(command, cmdName, getAgent());
                }
            }
            else {
                // Without a child stream, the change log rests only on the startDate to endDate
                // window and the ClearQuest regular expression.
                ClearCaseGetChangelogCommand command = commandBuilder.buildClearCaseGetChangelogCommand(
                        getClearCaseSourceConfig(jobTrace), startDate, endDate, changelogPath, ccGetChanglogStepConfig.getClearQuestRegEx());
                String cmdName = "get-changelog";
                summary = (ChangeLogSummary)getExecutor().execute(command, cmdName, getAgent());
            }

            // A null summary, as in the first-build case, skips both the session entry and user
            // recording.
            if (summary != null) {
                session.addKeyValue(getClearCaseSourceConfig(jobTrace), summary);
                recordRepositoryUsers(summary.getUser2DateMap());
            }

        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }
}
