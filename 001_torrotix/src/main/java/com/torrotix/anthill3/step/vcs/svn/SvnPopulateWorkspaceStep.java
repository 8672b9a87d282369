/*
 * Populates the work directory from every module of the build profile's Subversion source config.
 * It stores the work directory path in WorkDirPath, optionally evaluates a workspace-date script,
 * and runs svn info per module to publish each revision as a build-life property. When all modules
 * are pinned to revisions, the newest last-changed date plus one second becomes the workspace
 * date. After an optional cleanup, the modules are sorted by directory offset and populated in
 * turn, using the script-derived date rather than the revision-derived one.
 */
package com.torrotix.anthill3.step.vcs.svn;

import com.torrotix.anthill3.command.vcs.svndriver.SvnCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.source.svn.SvnPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.step.vcs.PopulateWorkspaceStep;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.subversion.SvnPopulateWorkspaceCommand;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.log4j.Logger;

public class SvnPopulateWorkspaceStep extends PopulateWorkspaceStep {
    private static final long serialVersionUID = 3196405018212989405L;

    private static final Logger log = Logger.getLogger(SvnPopulateWorkspaceStep.class);

    /**
     * Orders modules by directory offset as strings. CompareToBuilder sorts a null offset before
     * any non-null one, and "lib" sorts before "lib/sub", so a parent offset comes before offsets
     * nested under it.
     */
    private static class ModuleComparator implements Comparator<SvnModule>, Serializable {
        private static final long serialVersionUID = 1L;
        public int compare(SvnModule first, SvnModule second) {
            String firstOffset = first.getDirectoryOffset();
            String secondOffset = second.getDirectoryOffset();
            return new CompareToBuilder().append(firstOffset, secondOffset).toComparison();
        }
    }

    // Members
    private SvnPopulateWorkspaceStepConfig stepConfig = null;

    // Constructor
    public SvnPopulateWorkspaceStep(SvnPopulateWorkspaceStepConfig config) {
        stepConfig = config;
    }

    public SvnSourceConfig getSvnSourceConfig(
            JobTrace jobTrace_) {

        return (SvnSourceConfig) jobTrace_.getBuildProfile().getSourceConfig();
    }

    @Override
    public void perform()
        throws CommandException {

        JobTrace jobTrace = getJob().getJobTrace();

        // Check the source config
        WorkDirScript workDirConfig = getSvnSourceConfig(jobTrace).getWorkDirScript();
        Path workDirPath = PathBuilder.buildPath(workDirConfig);
        // Besides storing the path, this passes the config's setting for releasing prior locks.
        WorkDirPath.setPath(workDirPath, false, stepConfig.isReleasingPriorLocks());

        String dateStr = stepConfig.getWorkspaceDateScript();
        String dateScriptLanguage = stepConfig.getWorkspaceDateScriptLanguage();
        Date workspaceDate = null;
        // The date script is evaluated only when both the script and its language are set;
        // otherwise workspaceDate stays null.
        if (dateStr != null && dateScriptLanguage != null) {
            // Evaluate the date script
            workspaceDate = (Date) ScriptEvaluator.evaluate(dateStr, dateScriptLanguage);
        }

        SvnSourceConfig sourceConfig = getSvnSourceConfig(jobTrace);
        SvnModule[] moduleArray = sourceConfig.getModuleArray();

        SvnCommandBuilder commandBuilder = SvnCommandBuilder.getInstance();

        // we are only using revisions if we are checking
        // out exact revisions for all modules.
        boolean usingRevisions = (moduleArray.length > 0);
        for (SvnModule module : moduleArray) {
            String rev = resolveToNull(module.getRevision());
            if (rev == null || rev.trim().length() == 0) {
                usingRevisions = false;
                break;
            }
        }

        SimpleDateFormat svnDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

        // Holds the running maximum over modules; 0 means no last-changed date has been parsed
        // yet.
        long changeDateMillis = 0;

        for (int i = 0; i < moduleArray.length; i++) {
            SvnModule module = moduleArray[i];

            // Slashes and backslashes are stripped from both ends, so "/lib/" becomes "lib".
            String dirOffset = StringUtils.strip(module.getDirectoryOffset(),
                                                 "/\\");

            Command infoCommand = commandBuilder.buildSvnGetInfoCmd(sourceConfig, module, workspaceDate, workDirPath);
            Properties info = (Properties) getExecutor().execute(infoCommand, "get-info-" + i, getAgent());

            String revision = info.getProperty("Revision");
            String lastChangedDate = info.getProperty("Last Changed Date");

            StringBuilder propertyName = new StringBuilder();
            propertyName.append("workspace.revision");
            // An offset of "." or an empty offset keeps the bare name "workspace.revision"; offset
            // "lib" gives "workspace.revision.lib".
            if (!StringUtils.equals(dirOffset, ".") && StringUtils.isNotEmpty(dirOffset)) {
                propertyName.append("." + dirOffset);
            }

            BuildLifeLookup.getCurrent().setPropertyValue(propertyName.toString(),
                revision, false);

            if (usingRevisions) {

                if (lastChangedDate != null) {
                    // drop the parenthesized readable date that may follow
                    // the timestamp and its zone offset
                    int tail = lastChangedDate.indexOf("(");
                    if (tail != -1) {
                        lastChangedDate = lastChangedDate.substring(0, tail);
                    }
                    try {
                        Calendar moduleWorkspaceDate = Calendar.getInstance();
                        // The remaining text is trimmed and parsed with the pattern above, which
                        // expects a numeric zone offset; a parse failure is logged, and that
                        // module adds nothing to the maximum.
                        moduleWorkspaceDate.setTime(svnDateFormat.parse(lastChangedDate.trim()));
                        // One second is added so the resulting date lies after that module's last
                        // change rather than on it.
                        moduleWorkspaceDate.add(Calendar.SECOND, 1);

                        changeDateMillis = Math.max(changeDateMillis, moduleWorkspaceDate.getTimeInMillis());
                    }
                    catch (ParseException e) {
                        log.error(e, e);
                    }
                }

                // The date is republished on each pass, so after the loop WorkspaceDate and the
                // build life hold the maximum over all parsed modules.
                if (changeDateMillis > 0) {
                    Date newWorkspaceDate = new Date(changeDateMillis);
                    WorkspaceDate.setDate(newWorkspaceDate);
                    BuildLifeLookup.getCurrent().setActualWorkspaceDate(newWorkspaceDate);
                }
            }
        }

        // Cleanup runs once for the whole work directory, before any populate command.
        if (stepConfig.getCleanWorkspace()) {
            Command cleanup = commandBuilder.buildSvnCleanupCommand(workDirPath);
            getExecutor().execute(cleanup, "clean-up", getAgent());
        }

        // Sort the modules by directory offset
        Arrays.sort(moduleArray, new ModuleComparator());

        // Always refresh the workspace for each module in the list
        for (int i = 0; i < moduleArray.length; i++) {

            // Because of the sort, index i here need not match the index of the same module in the
            // "get-info-" commands above.
            SvnPopulateWorkspaceCommand command =
                    commandBuilder.buildSvnPopulateWorkspaceCmd(
                    getSvnSourceConfig(jobTrace), moduleArray[i],
                    workspaceDate, getJob().getJobTrace(),
                    workDirPath, stepConfig.getUseExport(), stepConfig.getDepth());
            getExecutor().execute(command, "populate-workspace-" + i, getAgent());
        }
    }
}
