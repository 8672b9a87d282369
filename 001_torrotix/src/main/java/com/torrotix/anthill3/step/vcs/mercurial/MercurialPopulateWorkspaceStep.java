/*
 * Clones or refreshes the Mercurial repository for a job's workspace. When a workspace date script
 * is set and no revision is configured, it moves the working copy to the revision for that date.
 * perform optionally runs cleanup first, then clones into the work directory. It republishes the
 * path, with the repository name appended, through WorkDirPath, where the label, change-log and
 * users steps read it. The clone result picks the branch: a new clone is updated only in the date
 * case, while an existing clone is pulled and updated in the date case or for a configured
 * revision. A revision found from the date is stored on the build life under REVISION_NUMBER for
 * the label step.
 */
package com.torrotix.anthill3.step.vcs.mercurial;

import com.torrotix.anthill3.command.vcs.mercurial.MercurialCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.source.mercurial.MercurialPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.mercurial.MercurialSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.mercurial.MercurialCloneRepositoryCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialGetRevisionCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialPullCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialUpdateCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MercurialPopulateWorkspaceStep extends PopulateWorkspaceStep {

    private static final long serialVersionUID = 3196405018212989405L;
    private static final Logger log = Logger.getLogger(MercurialPopulateWorkspaceStep.class.getName());
    /**
     * This is the build-life property name that holds the date-derived revision;
     * MercurialLabelStep reads it back to decide what to tag.
     */
    public static final String REVISION_NUMBER = "mercurial-revision";
    /**
     * Supplies the date script, clean flag and lock-release flag; it is set once in the
     * constructor.
     */
    private MercurialPopulateWorkspaceStepConfig stepConfig = null;

    public MercurialPopulateWorkspaceStep(MercurialPopulateWorkspaceStepConfig config) {
        stepConfig = config;
    }

    public MercurialSourceConfig getMercurialSourceConfig(JobTrace jobTrace) {
        return (MercurialSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = getJob().getJobTrace();
        MercurialSourceConfig sourceConfig = this.getMercurialSourceConfig(jobTrace);

        WorkDirScript workDirConfig = sourceConfig.getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        Date workspaceDate = null;

        // A date is computed only when both the script and its language are set; otherwise
        // workspaceDate stays null and the date branches below are skipped.
        if (dateStr != null && dateScriptLanguage != null) {
            workspaceDate = (Date) ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }

        MercurialCommandBuilder commandBuilder = MercurialCommandBuilder.getInstance();
        // Cleanup runs on the base work directory before the clone command uses that directory.
        if (stepConfig.getCleanWorkspace()) {
            Command cleanup = commandBuilder.buildMercurialCleanupCommand(workDirPath);
            getExecutor().execute(cleanup, "clean-up", getAgent());
        }

        MercurialCloneRepositoryCommand cloneRepository = commandBuilder.buildMercurialCloneRepositoryCmd(sourceConfig, workDirPath);
        // The clone command's result is cast to Boolean and chooses between the two branches
        // below.
        Boolean isNew = (Boolean) getExecutor().execute(cloneRepository, "clone-repository", getAgent());
        // Example: a base path /work and a repository name that resolves to hg-repo give
        // /work/hg-repo, which every later command and step uses as the working directory.
        WorkDirScript newWorkDirScript = new WorkDirScript(workDirPath.getPathStr() + "/" + ParameterResolver.resolve(sourceConfig.getRepositoryName()));
        workDirPath = PathBuilder.buildPath(newWorkDirScript);
        // Republishing replaces any base path set earlier, so downstream steps see the repository
        // subdirectory rather than the base directory.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());

        if (isNew) {
            // Date case: with no configured revision but a date, the revision for that date is
            // looked up and the working copy is updated to it.
            if (StringUtils.isEmpty(sourceConfig.getRevision()) && workspaceDate != null) {
                MercurialGetRevisionCommand getRevision = commandBuilder.buildMercurialGetRevisionCmd(sourceConfig, workspaceDate, workDirPath);
                String revisionNumber = (String) getExecutor().execute(getRevision, "get-revision-number", getAgent());

                log.debug("updatind to revision " + revisionNumber);
                // The first commit closes out the current unit of work and the second persists the
                // new property. Any exception here is only logged, so the update below still runs.
                if (revisionNumber != null) {
                    try {
                        UnitOfWork.getCurrent().commit();
                        // Only a build-life job trace with a non-null build life can hold the
                        // revision; otherwise the value is not stored.
                        if (getExecutor().getJobTrace() instanceof BuildLifeJobTrace) {
                            BuildLife buildLife = ((BuildLifeJobTrace) getExecutor().getJobTrace()).getBuildLife();
                            if (buildLife != null) {
                                buildLife.setProperty(REVISION_NUMBER, revisionNumber);
                                UnitOfWork.getCurrent().commit();
                            }
                        }
                    }
                    catch (Exception e) {
                        log.warn("Could not store revision number on buildlife!", e);
                    }
                }

                // The update runs whether or not a revision number came back, and passes
                // revisionNumber exactly as returned.
                MercurialUpdateCommand updateCommand = commandBuilder.buildMercurialUpdateCmd(sourceConfig, revisionNumber, workDirPath);
                getExecutor().execute(updateCommand, "update", getAgent());
            }
            else if (StringUtils.isEmpty(sourceConfig.getRevision()) && workspaceDate == null) {
                log.warn("No date script workspace is currently updated to tip");
            }
            else if (StringUtils.isNotBlank(sourceConfig.getRevision())) {
                log.debug("Workspace update to revision//tag:" + sourceConfig.getRevision());
            }
        }
        else {
            // Existing clone, date case: the pull comes first so the revision lookup covers newly
            // pulled changesets; then the update moves to the revision found.
            if (StringUtils.isEmpty(sourceConfig.getRevision()) && workspaceDate != null) {
                MercurialPullCommand pullCommand = commandBuilder.buildMercurialPullCmd(sourceConfig, workDirPath);
                getExecutor().execute(pullCommand, "pull", getAgent());

                MercurialGetRevisionCommand getRevision = commandBuilder.buildMercurialGetRevisionCmd(sourceConfig, workspaceDate, workDirPath);
                String revisionNumber = (String) getExecutor().execute(getRevision, "get-revision-number", getAgent());

                log.debug("updating to revision " + revisionNumber);
                // This uses the same storage sequence as the new-clone branch, so the label step
                // finds the revision either way.
                if (revisionNumber != null) {
                    try {
                        UnitOfWork.getCurrent().commit();
                        if (getExecutor().getJobTrace() instanceof BuildLifeJobTrace) {
                            BuildLife buildLife = ((BuildLifeJobTrace) getExecutor().getJobTrace()).getBuildLife();
                            if (buildLife != null) {
                                buildLife.setProperty(REVISION_NUMBER, revisionNumber);
                                UnitOfWork.getCurrent().commit();
                            }
                        }
                    }
                    catch (Exception e) {
                        log.warn("Could not store revision number on buildlife!", e);
                    }
                }

                MercurialUpdateCommand updateCommand = commandBuilder.buildMercurialUpdateCmd(sourceConfig, revisionNumber, workDirPath);
                getExecutor().execute(updateCommand, "update", getAgent());
            }
            else if (StringUtils.isEmpty(sourceConfig.getRevision()) && workspaceDate == null) {
                log.warn("No date script workspace no action taken");
            }
            else if (StringUtils.isNotBlank(sourceConfig.getRevision())) {
                log.debug("Updating workspace to revision//tag:" + sourceConfig.getRevision());
                // The pull brings in new changesets before the update; the configured revision or
                // tag is passed through ParameterResolver before it reaches the update command.
                MercurialPullCommand pullCommand = commandBuilder.buildMercurialPullCmd(sourceConfig, workDirPath);
                getExecutor().execute(pullCommand, "pull", getAgent());

                MercurialUpdateCommand updateCommand = commandBuilder.buildMercurialUpdateCmd(sourceConfig, ParameterResolver.resolve(sourceConfig.getRevision()), workDirPath);
                getExecutor().execute(updateCommand, "update", getAgent());
            }
        }
    }
}
