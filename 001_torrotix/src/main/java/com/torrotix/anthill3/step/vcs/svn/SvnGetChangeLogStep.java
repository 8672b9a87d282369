/*
 * Collects Subversion change logs for each module of the build profile's source config that is not
 * pinned to a revision. Each module gets its own XML file in the agent's change-log directory, and
 * its ChangeLogSummary is stored in the session keyed by module. An svn info run first supplies
 * the URL and repository root, which yield the repository name (remembered per XML file name) and
 * the module path relative to the root. During post-processing, the remembered name becomes the
 * change set's module, and copy-source suffixes are cut from changed paths.
 */
package com.torrotix.anthill3.step.vcs.svn;

import com.torrotix.anthill3.command.vcs.svndriver.SvnCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.source.svn.SvnGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.subversion.SvnGetChangelogCommand;
import com.torrotix.vcsdriver3.subversion.SvnGetInfoCommand;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SvnGetChangeLogStep extends GetChangeLogStep {
    private static final long serialVersionUID = 7849675620843928135L;
    /**
     * Maps a change-log XML name such as "change-log-0.xml" to the repository name found for it;
     * perform0 fills it and postProcessRepositoryChangeSet reads it.
     */
    private Map<String, String> changeSetXml2RepoName = new HashMap<String, String>();

    // Constructor
    public SvnGetChangeLogStep(SvnGetChangelogStepConfig stepConfig_) {
        super(stepConfig_);
    }

    public SvnSourceConfig getSvnSourceConfig(
            JobTrace jobTrace_) {

        return (SvnSourceConfig) jobTrace_.getBuildProfile().getSourceConfig();
    }

    /**
     * The range runs from startDate to the current WorkspaceDate, and the work directory is the
     * one held by WorkDirPath.
     */
    @Override
    public void perform0(Date startDate) throws CommandException {

        // Start performing
        Session session = getExecutor().getSession();

        // Get the workdir path
        Path workDirPath = WorkDirPath.getPath();
        JobTrace jobTrace = getExecutor().getJobTrace();

        // Get the date range
        Date endDate = WorkspaceDate.getDate();

        // Get the output file path
        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        Path changelogPath = PathBuilder.buildPath(changelogPathStr);

        // Get the module list
        SvnSourceConfig sourceConfig = getSvnSourceConfig(jobTrace);
        SvnModule[] moduleArray = getSvnSourceConfig(jobTrace).getModuleArray();
        for (int i = 0; i < moduleArray.length; i++) {
            SvnModule module = moduleArray[i];

            String svnInfoCmdName = "get-info-" + i;
            // The module index keeps each module's command names distinct, e.g. "get-info-2" and
            // "get-changelog-2".
            String cmdName = "get-changelog-" + i;

            SvnCommandBuilder commandBuilder = SvnCommandBuilder.getInstance();
            SvnGetInfoCommand svnInfoCommand = commandBuilder.buildSvnGetInfoCmd(sourceConfig, module, WorkspaceDate.getDate(), workDirPath);
            // A module whose info command carries a revision is logged and skipped, so it gets no
            // XML file, no session entry and no user records.
            if (StringUtils.isNotEmpty(svnInfoCommand.getRevision())) {
                String msg = "Skipping changelog of revision based checkout for %s:r%s";
                log.warn(String.format(msg, svnInfoCommand.getUrl(), svnInfoCommand.getRevision()));
                continue;
            }

            Properties svnInfoProps = (Properties) getExecutor().execute(svnInfoCommand, svnInfoCmdName, getAgent());

            String moduleUrl = decodeUrl(svnInfoProps.getProperty("URL"));
            String repositoryRoot = svnInfoProps.getProperty("Repository Root");
            String repoName = repositoryRoot.replaceFirst(".*/", "");

            log.info("SVN URL: " + moduleUrl);
            log.info("SVN Repository Root: " + repositoryRoot);
            log.info("SVN Repository Name: " + repoName);

            // build a name for the file that doesn't conflict
            // with other one's in this build
            String changeLogXmlName = "change-log-" + i + ".xml";
            // The index-based file name keeps modules' files apart, and registering it here lets
            // post-processing find the repository name later.
            setRepoName(changeLogXmlName, repoName);

            Path changeLogPath = new CompoundPath(changelogPath, changeLogXmlName, false);
            SvnGetChangelogCommand command = commandBuilder.buildSvnGetChangelogCmd(sourceConfig, module,
                                startDate, endDate, changeLogPath, getJob().getJobTrace(), workDirPath);

            String decodedRoot = decodeUrl(repositoryRoot);
            if (moduleUrl.startsWith(decodedRoot)) {
                moduleUrl = moduleUrl.substring(decodedRoot.length());
                moduleUrl = StringUtils.removeStart(moduleUrl, "/");
                moduleUrl = StringUtils.removeEnd(moduleUrl, "/");
                command.setModuleUrl(StringUtils.defaultString(moduleUrl));
            }

            ChangeLogSummary summary =
                    (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());

            session.addKeyValue(module, summary);

            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }

    @Override
    protected void postProcessRepositoryChangeSet(String changeSetXmlName,
                                                  RepositoryChangeSet changeSet) {
        // The inherited processing runs first; the repository name is applied only when a
        // non-empty one was registered for this XML name.
        super.postProcessRepositoryChangeSet(changeSetXmlName, changeSet);

        String repoName = getRepoName(changeSetXmlName);
        if (StringUtils.isNotEmpty(repoName)) {
            changeSet.setModule(repoName);
        }

        // Strip the "(from path:revision)" suffix of copied files
        Pattern fileCopy = Pattern.compile("\\s*\\(from .*:\\d+\\)$");
        Matcher m = fileCopy.matcher("");
        for (RepositoryChange change : changeSet.getChanges()) {
            m.reset(change.getChangePath());
            if (m.find()) {
                StringBuffer changePath = new StringBuffer();
                // Replacing the one match with nothing and appending the tail cuts the suffix, so
                // "/trunk/a.txt (from /branches/b/a.txt:42)" becomes "/trunk/a.txt"; paths without
                // it are untouched.
                m.appendReplacement(changePath, "");
                m.appendTail(changePath);
                change.setChangePath(changePath.toString());
            }
        }
    }

    protected void setRepoName(String changeSetXmlName, String repoName) {
        changeSetXml2RepoName.put(changeSetXmlName, repoName);
    }

    protected String getRepoName(String changeSetXmlName) {
        return changeSetXml2RepoName.get(changeSetXmlName);
    }

    /**
     * Plus signs are escaped to %2B first so URLDecoder keeps them instead of turning them into
     * spaces: "a+b%20c" decodes to "a+b c". This single-argument decode uses the platform default
     * charset.
     */
    private static String decodeUrl(String url) {
        return URLDecoder.decode(url.replace("+", "%2B"));
    }
}
