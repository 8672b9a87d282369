/*
 * Assembles CVS driver command objects (cleanup, checkout, changelog, user listing, label, login
 * and remote label) from a CVS source config, its repository and a module. Callers use the single
 * shared instance. Each builder follows the same order. It creates the command with the inherited
 * secure property values and copies the repository's root, rsh, password and command path. It then
 * sets the operation's own fields, mostly passed through the inherited resolve, and adds
 * environment variables last. getCvsRoot depends on getPassword when it puts the password into a
 * pserver root.
 */
package com.torrotix.anthill3.command.vcs.cvsdriver;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsRepository;
import com.torrotix.anthill3.domain.source.cvs.CvsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.cvsdriver.CvsCheckoutCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsCleanupCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsGetChangelogCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsGetUsersCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsLabelCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsLoginCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsPassword;
import com.torrotix.vcsdriver3.cvsdriver.CvsRemoteLabelCommand;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class CvsCommandBuilder 
extends ShellCommandBuilderBase {
    
    /**
     * Created eagerly when the class loads; with the constructor private, getInstance hands every
     * caller this same object.
     */
    private static final CvsCommandBuilder instance = new CvsCommandBuilder();
    
    public static final CvsCommandBuilder getInstance() {
        return instance;
    }
    
    private CvsCommandBuilder() {
        super();
    }
    
    /**
     * Cleanup needs only the working directory, so no repository, module or password settings are
     * read here.
     */
    public CvsCleanupCommand buildCVSCleanupCommand(Path workDirPath) {
        CvsCleanupCommand result = new CvsCleanupCommand(getSecurePropertyValues());
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        
        return result;
    }
    
    public CvsCheckoutCommand buildCVSCheckoutCommand(CvsSourceConfig config,
            CvsModule module, Date workspaceDate, JobTrace jobTrace, Path workDirPath) {
        // Delegates with null options, so the full overload leaves the command options unset.
        return buildCVSCheckoutCommand(config, module, workspaceDate, jobTrace,
                workDirPath, null);
    }
    
    public CvsCheckoutCommand buildCVSCheckoutCommand(CvsSourceConfig config,
            CvsModule module, Date workspaceDate, JobTrace jobTrace, Path workDirPath,
            String commandOpts) {
        CvsCheckoutCommand result = new CvsCheckoutCommand(getSecurePropertyValues());
        
        CvsRepository cvsRepoConfig = config.getRepository();
        
        // set command args
        result.setWorkDir(workDirPath);
        // The root may already carry the password if inlining applies; the password is still set
        // separately so the command has it either way.
        result.setCvsRoot(getCvsRoot(cvsRepoConfig));
        result.setPassword(getPassword(cvsRepoConfig));
        result.setModule(resolve(module.getModule()));
        result.setBranch(resolve(module.getBranch()));
        result.setInliningPassword(cvsRepoConfig.getIsInliningPassword());
        result.setPruneEmptyDirectories(module.isPruneEmptyDirectories());
        result.setLocalFolderOnly(module.isLocalFolderOnly());
        // The offset is tested raw but used resolved; a null or whitespace-only offset such as "
        // " is skipped and the default workspace kept.
        if (module.getDirectoryOffset() != null
                && module.getDirectoryOffset().trim().length() > 0) {
            result.setWorkspace(new File(resolve(module.getDirectoryOffset())));
        }
        // Only null is skipped; an empty string is still resolved and set as options.
        if (commandOpts != null) {
            result.setCommandOptions(new VString(resolve(commandOpts)));
        }
        result.setCommandPath(new VString(resolve(cvsRepoConfig.getCommandPath())));
        result.setCvsRsh(new VString(resolve(cvsRepoConfig.getCvsRsh())));
        
        // If the build life has already been archived, then check out
        // the workspace according to the buildlife label.
        final BuildLife buildLife = BuildLifeLookup.getCurrent();
        // A rerun needs a current build life that is already archived; with no current build life
        // this is false and the tag/date rules below decide.
        final boolean rerun = (buildLife != null && buildLife.isArchived());

        // Precedence is rerun label, then module tag, then date, and exactly one of them is set.
        // Example: an archived build life with the label property present checks out by that
        // label, even if the module has a tag.
        if (rerun && PropertyLookup.getValue("anthill.buildlife.label") != null) {   
            // The build life label is passed through the repository's sanitizeLabel rather than
            // resolve.
            result.setLabel(cvsRepoConfig.sanitizeLabel(PropertyLookup.getValue("anthill.buildlife.label")));
        }
        else if (module.getTag() != null) {
            result.setLabel(resolve(module.getTag()));
        }
        else{
            // The date is used only when there is neither a rerun label nor a module tag.
            result.setDate(workspaceDate);
        }
        
        // Added after every field is set, as in each builder here.
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Delegates with null options, so no command options are set.
     */
    public CvsGetChangelogCommand buildCVSGetChangelogCommand(CvsSourceConfig config,
            CvsModule module, Date startDate, Date endDate, Path changeLogPath, JobTrace jobTrace, Path workDirPath) {
        return buildCVSGetChangelogCommand(config, module, startDate, endDate,
                changeLogPath, jobTrace, workDirPath, null);
    }
    
    public CvsGetChangelogCommand buildCVSGetChangelogCommand(CvsSourceConfig config,
            CvsModule module, Date startDate, Date endDate, Path changeLogPath, JobTrace jobTrace,
            Path workDirPath, String commandOpts) {
        CvsGetChangelogCommand result = new CvsGetChangelogCommand(getSecurePropertyValues());
        
        CvsRepository cvsRepoConfig = config.getRepository();
        
        // set command args
        result.setWorkDir(workDirPath);
        result.setCvsRoot(getCvsRoot(cvsRepoConfig));
        result.setCvsRsh(new VString(resolve(cvsRepoConfig.getCvsRsh())));
        result.setPassword(getPassword(cvsRepoConfig));
        result.setCommandPath(new VString(resolve(cvsRepoConfig.getCommandPath())));
        // Unlike checkout, where a non-blank offset only picks the local workspace folder, here it
        // replaces the module name sent to CVS.
        if (module.getDirectoryOffset() != null && module.getDirectoryOffset().trim().length() > 0 ) {
            result.setModule(resolve(module.getDirectoryOffset()));
        } else {
            result.setModule(resolve(module.getModule()));
        }
        result.setBranch(resolve(module.getBranch()));
        result.setChangelogXmlFilePath(changeLogPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        // User and file path exclusions come from the source config, not the repository.
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        result.setLocalFolderOnly(module.isLocalFolderOnly());
        // StringUtils.isNotEmpty rejects both null and "", so the date format is set only when the
        // repository defines a non-empty one.
        if (StringUtils.isNotEmpty(cvsRepoConfig.getDateFormat())) {
            result.setDateFormat(cvsRepoConfig.getDateFormat());
        }
        if (commandOpts != null) {
            result.setCommandOptions(new VString(resolve(commandOpts)));
        }
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    public CvsGetUsersCommand buildCVSGetUsersCommand(CvsSourceConfig config,
            CvsModule module, Date startDate, Date endDate, JobTrace jobTrace, Path workDirPath) {
        // Delegates with null options, so no command options are set.
        return buildCVSGetUsersCommand(config, module, startDate, endDate,
                jobTrace, workDirPath, null);
    }
    
    public CvsGetUsersCommand buildCVSGetUsersCommand(CvsSourceConfig config,
            CvsModule module, Date startDate, Date endDate, JobTrace jobTrace, Path workDirPath,
            String commandOpts) {
        CvsGetUsersCommand result = new CvsGetUsersCommand(getSecurePropertyValues());
        
        CvsRepository cvsRepoConfig = config.getRepository();
        
        // set command args
        result.setWorkDir(workDirPath);
        result.setCvsRsh(new VString(resolve(cvsRepoConfig.getCvsRsh())));
        result.setCvsRoot(getCvsRoot(cvsRepoConfig));
        result.setPassword(getPassword(cvsRepoConfig));
        result.setCommandPath(new VString(resolve(cvsRepoConfig.getCommandPath())));
        // Same module choice as the changelog builder: a non-blank offset is used in place of the
        // module name.
        if (module.getDirectoryOffset() != null && module.getDirectoryOffset().trim().length() > 0 ) {
            result.setModule(resolve(module.getDirectoryOffset()));
        } else {
            result.setModule(resolve(module.getModule()));
        }
        result.setBranch(resolve(module.getBranch()));
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setLocalFolderOnly(module.isLocalFolderOnly());
        // Set only for a non-empty repository date format, as in the changelog builder.
        if (StringUtils.isNotEmpty(cvsRepoConfig.getDateFormat())) {
            result.setDateFormat(cvsRepoConfig.getDateFormat());
        }
        if (commandOpts != null) {
            result.setCommandOptions(new VString(resolve(commandOpts)));
        }
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    public CvsLabelCommand buildCVSLabelCommand(CvsSourceConfig config,
            CvsModule module, String label, JobTrace jobTrace, Path workDirPath) {
        // Delegates with null options, so no command options are set.
        return buildCVSLabelCommand(config, module, label, jobTrace, workDirPath, null);
    }
    
    public CvsLabelCommand buildCVSLabelCommand(CvsSourceConfig config,
            CvsModule module, String label, JobTrace jobTrace, Path workDirPath,
            String commandOpts) {
        CvsLabelCommand result = new CvsLabelCommand(getSecurePropertyValues());
        
        CvsRepository cvsRepoConfig = config.getRepository();
        
        // set command args
        result.setWorkDir(workDirPath);
        result.setCvsRoot(getCvsRoot(cvsRepoConfig));
        result.setCvsRsh(new VString(resolve(cvsRepoConfig.getCvsRsh())));
        result.setPassword(getPassword(cvsRepoConfig));
        result.setCommandPath(new VString(resolve(cvsRepoConfig.getCommandPath())));
        // A non-blank offset is used as the module name, as in the changelog and user builders.
        if (module.getDirectoryOffset() != null && module.getDirectoryOffset().trim().length() > 0 ) {
            result.setModule(resolve(module.getDirectoryOffset()));
        } else {
            result.setModule(resolve(module.getModule()));
        }
        // The caller's label is resolved before use.
        result.setLabel(resolve(label));
        result.setLocalFolderOnly(module.isLocalFolderOnly());
        if (commandOpts != null) {
            result.setCommandOptions(new VString(resolve(commandOpts)));
        }
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    public CvsLoginCommand buildCVSLoginCommand(CvsSourceConfig config,
            JobTrace jobTrace) {
        // Login takes no module, working directory or command options, only the connection
        // settings.
        CvsLoginCommand result = new CvsLoginCommand(getSecurePropertyValues());
        
        CvsRepository cvsRepoConfig = config.getRepository();
        
        // set command args
        result.setCvsRoot(getCvsRoot(cvsRepoConfig));
        result.setCvsRsh(new VString(resolve(cvsRepoConfig.getCvsRsh())));
        result.setPassword(getPassword(cvsRepoConfig));
        result.setCommandPath(new VString(resolve(cvsRepoConfig.getCommandPath())));
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    public CvsRemoteLabelCommand buildCVSRemoteLabelCommand(CvsSourceConfig config,
        CvsModule module, String label, String replaceLabel, Date date, boolean useHeadIfNoMatch,
        boolean createBranch, JobTrace jobTrace) {
        // Delegates with null options, so no command options are set.
        return buildCVSRemoteLabelCommand(config, module, label, replaceLabel,
                date, useHeadIfNoMatch, createBranch, jobTrace, null);
    }
    
    public CvsRemoteLabelCommand buildCVSRemoteLabelCommand(CvsSourceConfig config,
        CvsModule module, String label, String replaceLabel, Date date, boolean useHeadIfNoMatch,
        boolean createBranch, JobTrace jobTrace, String commandOpts) {
        // No working directory is set, and the module name is always used, never the directory
        // offset.
        CvsRemoteLabelCommand result = new CvsRemoteLabelCommand(getSecurePropertyValues());
        
        CvsRepository cvsRepoConfig = config.getRepository();
        
        // set command args
        result.setCvsRoot(getCvsRoot(cvsRepoConfig));
        result.setCvsRsh(new VString(resolve(cvsRepoConfig.getCvsRsh())));
        result.setPassword(getPassword(cvsRepoConfig));
        result.setCommandPath(new VString(resolve(cvsRepoConfig.getCommandPath())));
        
        result.setModule(resolve(module.getModule()));
        result.setLabel(resolve(label));
        // Both the new label and the label it replaces are resolved.
        result.setReplaceLabel(resolve(replaceLabel));
        result.setDate(date);
        result.setUseHeadIfNoMatch(useHeadIfNoMatch);
        // The date, head fallback and branch flags are passed through unchanged from the caller.
        result.setCreateBranch(createBranch);
        result.setLocalFolderOnly(module.isLocalFolderOnly());
        if (StringUtils.isNotEmpty(cvsRepoConfig.getDateFormat())) {
            result.setDateFormat(cvsRepoConfig.getDateFormat());
        }
        if (commandOpts != null) {
            result.setCommandOptions(new VString(resolve(commandOpts)));
        }
        
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Get the CVS password for a repository.  If the repository password is not
     * set, then the password script is resolved, if available.
     * 
     * @param repo repository to pull password from
     * @return a password
     */
    private String getPassword(CvsRepository repo) {
        // The script is used only when the stored password is null. An empty-string password is
        // returned as is, and when both are null the result is null.
        if (repo.getPassword() == null && repo.getPasswordScript() != null) {
            return ParameterResolver.resolve(repo.getPasswordScript());
        }

        return repo.getPassword();
    }
    
    
    /**
     * Gets the cvsRoot. Adds password to output as necessary.
     * @param repository - the repository to get the cvsroot string from.
     * @return - the resolved cvsRoot string.
     */
    private String getCvsRoot(CvsRepository repository) {
        String result = null;
        
        // get the cvsRoot from the repo
        String resolvedCvsRoot = null;
        // A null root is not resolved, so the method returns null.
        if (repository.getCvsRoot() != null) {
            resolvedCvsRoot = ParameterResolver.resolve(repository.getCvsRoot());
        }
        
        // prep the cvsRoot
        if (repository.getIsInliningPassword()
                && resolvedCvsRoot != null && resolvedCvsRoot.startsWith(":pserver:")) {
            // getPassword is called here, so a password script may be resolved once for the root
            // and again for the command's own password.
            result = CvsPassword.addPasswordToCvsRoot(resolvedCvsRoot, getPassword(repository));
        } else {
            result = resolvedCvsRoot;
        }
        return result;
    }
}
