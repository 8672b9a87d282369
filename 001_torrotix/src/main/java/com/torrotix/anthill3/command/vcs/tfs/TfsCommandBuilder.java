/*
 * Builds configured TFS command objects for cleanup, labelling, module mapping, changelog and user
 * queries, and workspace populate, create and delete. Each builder creates its command with the
 * secure property values, reads strings from the source config, its repository and sometimes a
 * module, passes most of them through resolve, and copies them onto the command. Every builder
 * except cleanup then calls addEnvironmentVariables before returning. One shared instance serves
 * all callers and keeps no state between calls. The populate builder also reads the current build
 * life and a stored property to decide which version of the workspace to fetch.
 */
package com.torrotix.anthill3.command.vcs.tfs;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.repository.tfs.TfsRepository;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.tfs.TfsCleanupCommand;
import com.torrotix.vcsdriver3.tfs.TfsCreateWorkspaceCommand;
import com.torrotix.vcsdriver3.tfs.TfsDeleteWorkspaceCommand;
import com.torrotix.vcsdriver3.tfs.TfsGetChangelogCommand;
import com.torrotix.vcsdriver3.tfs.TfsGetUsersCommand;
import com.torrotix.vcsdriver3.tfs.TfsLabelCommand;
import com.torrotix.vcsdriver3.tfs.TfsMapModuleCommand;
import com.torrotix.vcsdriver3.tfs.TfsPopulateWorkspaceCommand;
import com.torrotix.vcsdriver3.tfs.TfsRemoteLabelCommand;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TfsCommandBuilder
extends ShellCommandBuilderBase {
    /**
     * The one shared builder, created when the class loads; the private constructor below leaves
     * getInstance as the only way to obtain it.
     */
    private static final TfsCommandBuilder instance = new TfsCommandBuilder();
    public static TfsCommandBuilder getInstance() {
        return instance;
    }
    private TfsCommandBuilder() {
    }

    /**
     * Sets only the working directory: it reads no configuration and, unlike the other builders
     * here, does not call addEnvironmentVariables.
     */
    public TfsCleanupCommand buildCleanupCommand(Path workDirPath) {
        TfsCleanupCommand result = new TfsCleanupCommand(getSecurePropertyValues());        
        
        result.setWorkDir(workDirPath);
        
        return result;
    }
    
    /**
     * Builds a label command for one module, using the repository's command path and TFS version
     * and the module's server path; label and message are resolved before they are set.
     */
    public TfsLabelCommand buildLabelCommand(TfsSourceConfig config, TfsModule module, String label, Path workDirPath, String message) {
        TfsLabelCommand result = new TfsLabelCommand( getSecurePropertyValues() );
        
        TfsRepository repo = config.getRepository();
        String commandPath = resolve(repo.getCommandPath());
        String tfsVersion = resolve(repo.getTfsVersion());
        String serverPath = resolve(module.getServerPath());

        // Resolve the offset
        if (StringUtils.isNotBlank(module.getDirectoryOffset())) {
            String directoryOffset = resolve(module.getDirectoryOffset());
            result.setDirectoryOffset(directoryOffset);
        }
        
        result.setTfsVersion(tfsVersion);
        
        // Get the command path
        if (commandPath != null) {
            result.setCommandPath( new VString( commandPath) );
        }
        
        result.setServerPath(resolve(serverPath));
        result.setLabel(resolve(label));
        result.setMessage(resolve(message));
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Unlike the label builder, the directory offset is resolved and set as the module mapping
     * directory with no blank check, and the resolved workspace name ties this mapping to a named
     * workspace.
     */
    public TfsMapModuleCommand buildMapModuleCommand(TfsSourceConfig config, TfsModule module, Path workDirPath) {
        TfsMapModuleCommand result = new TfsMapModuleCommand( getSecurePropertyValues() );
        
        TfsRepository repo = config.getRepository();
        String commandPath = repo.getCommandPath();
        String tfsVersion = resolve(repo.getTfsVersion());
        String directoryOffset = resolve(module.getDirectoryOffset());
        String serverPath = resolve(module.getServerPath());
        String workspaceName = resolve(config.getWorkspaceName());
        
        result.setTfsVersion(tfsVersion);
        
        if (commandPath != null) {
            result.setCommandPath( new VString(resolve(commandPath)) );
        }
        result.setWorkDir(workDirPath);
        result.setModuleMappingDir(directoryOffset);
        result.setServerPath(serverPath);
        result.setWorkspaceName(workspaceName);

        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Builds a label applied on the server side; the target label, changeset and date give the
     * version to label, and the server URL comes from the repository.
     */
    public TfsRemoteLabelCommand buildRemoteLabelCommand(TfsSourceConfig config, TfsModule module, String label, Path workDirPath,
            String message, String targetLabel, String targetChangeset, Date targetDate) {
        TfsRemoteLabelCommand result = new TfsRemoteLabelCommand( getSecurePropertyValues() );
        
        TfsRepository repo = config.getRepository();
        String serverUrl = resolve(repo.getServerUrl());
        String commandPath = resolve(repo.getCommandPath());
        String tfsVersion = resolve(repo.getTfsVersion());
        String serverPath = resolve(module.getServerPath());
        
        if (commandPath != null) {
            result.setCommandPath( new VString(resolve(commandPath)) );
        }
        
        // The changeset is resolved and parsed only when the raw argument is non-empty; for
        // example "1234" becomes 1234. Text that is not a decimal integer makes Integer.parseInt
        // throw NumberFormatException, and an empty or null argument leaves the target changeset
        // unset.
        if (StringUtils.isNotEmpty(targetChangeset)) {
            targetChangeset = resolve(targetChangeset);
            int change = Integer.parseInt(targetChangeset);
            result.setTargetChangeset(change);
        }
        
        result.setServerUrl(serverUrl);
        result.setTfsVersion(tfsVersion);
        result.setServerPath(serverPath);
        result.setLabel(resolve(label));
        result.setMessage(resolve(message));
        result.setWorkDir(workDirPath);
        // Target label and target date are set unconditionally, so null values are passed straight
        // to the command.
        result.setTargetLabel(resolve(targetLabel));
        result.setTargetDate(targetDate);

        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Builds a changelog query between startDate and endDate that writes XML to changeLogPath; no
     * working directory is set, and the config's user and file exclude arrays filter the result.
     */
    public TfsGetChangelogCommand buildGetChangelogCommand(TfsSourceConfig config, TfsModule module, Date startDate, Date endDate, Path changeLogPath) {
        TfsGetChangelogCommand result = new TfsGetChangelogCommand( getSecurePropertyValues() );
        
        TfsRepository repo = config.getRepository();
        String commandPath = repo.getCommandPath();
        String tfsVersion = resolve(repo.getTfsVersion());
        
        result.setServerUrl(resolve(repo.getServerUrl()));
        result.setTfsVersion(tfsVersion);
        result.setServerPath(resolve(module.getServerPath()));
        result.setChangelogXmlFilePath(changeLogPath);
        
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        
        if (commandPath != null) {
            result.setCommandPath( new VString(resolve(commandPath)) );
        }
        
        // The emptiness test is made on the raw module value before resolve, so a value that
        // resolves to an empty string still reaches parseInt and throws NumberFormatException.
        String changeset = module.getChangeset();
        if (StringUtils.isNotEmpty(changeset)) {
            changeset = resolve(changeset);
            int fromVersion = Integer.parseInt(changeset);
            result.setChangeset(fromVersion);
        }
        
        // A module label is passed through only when present; otherwise the command keeps whatever
        // default it has.
        String label = module.getLabel();
        if (StringUtils.isNotEmpty(label)) {
            result.setLabel(resolve(label));
        }
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Same inputs as the changelog builder, without the output file path, the exclude arrays or a
     * working directory.
     */
    public TfsGetUsersCommand buildGetUsersCommand(TfsSourceConfig config, TfsModule module, Date startDate, Date endDate) {
        TfsGetUsersCommand result = new TfsGetUsersCommand( getSecurePropertyValues() );
        
        TfsRepository repo = config.getRepository();
        String commandPath = repo.getCommandPath();
        String tfsVersion = resolve(repo.getTfsVersion());
        
        result.setServerUrl(resolve(repo.getServerUrl()));
        result.setTfsVersion(tfsVersion);
        result.setServerPath(resolve(module.getServerPath()));
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        
        if (commandPath != null) {
            result.setCommandPath( new VString(resolve(commandPath)) );
        }
        
        String changeset = module.getChangeset();
        if (StringUtils.isNotEmpty(changeset)) {
            changeset = resolve(changeset);
            int fromVersion = Integer.parseInt(changeset);
            result.setChangeset(fromVersion);
        }
        
        String label = module.getLabel();
        if (StringUtils.isNotEmpty(label)) {
            result.setLabel(resolve(label));
        }

        addEnvironmentVariables(result);

        return result;
    }

    public TfsPopulateWorkspaceCommand buildPopulateWorkspaceCommand(TfsSourceConfig config, TfsModule module, Date workspaceDate, Path workDirPath) {
        TfsPopulateWorkspaceCommand result = new TfsPopulateWorkspaceCommand( getSecurePropertyValues() );
        
        TfsRepository repo = config.getRepository();
        String commandPath = repo.getCommandPath();
        String tfsVersion = resolve(repo.getTfsVersion());
        
        result.setWorkDir(workDirPath);
        result.setTfsVersion(tfsVersion);
        if (commandPath != null) {
            result.setCommandPath( new VString(resolve(commandPath)) );
        }
        
        result.setServerPath(resolve(module.getServerPath()));
        
        String label = module.getLabel();
        String changeset = module.getChangeset();

        // Version precedence is: recorded label of an archived build life, then the module label,
        // then the module changeset, and finally workspaceDate. For example, an archived build
        // life with a stored label wins even when the module sets changeset 500, and a module with
        // neither label nor changeset is fetched as of workspaceDate.
        BuildLife lifeCycle = getCurrentBuildLife();
        // an archived build life with a recorded label is populated from that label
        if (lifeCycle != null && lifeCycle.isArchived() && getValue("anthill.buildlife.label") != null) {
            // The stored build-life label is not resolved, only sanitized, because the label steps
            // store it unsanitized and apply it to the repository sanitized.
            result.setLabel(repo.sanitizeLabel(getValue("anthill.buildlife.label")));
        }
        else if (StringUtils.isNotEmpty(label)) {
            result.setLabel(resolve(label));
        }
        else if (StringUtils.isNotEmpty(changeset)) {
            // Parsed the same way as in the other builders, so a non-numeric resolved changeset
            // throws NumberFormatException.
            changeset = resolve(changeset);
            int change = Integer.parseInt(changeset);
            result.setChangeset(change);
        }
        else {
            result.setDate(workspaceDate);
        }

        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Builds the command that creates the named workspace; the repository's server URL is resolved
     * and passed as the server URL.
     */
    public TfsCreateWorkspaceCommand buildCreateWorkspaceCommand(TfsSourceConfig config, Path workDirPath) {
        TfsCreateWorkspaceCommand result = new TfsCreateWorkspaceCommand( getSecurePropertyValues() );
        
        TfsRepository repo = config.getRepository();
        String commandPath = repo.getCommandPath();
        String workspaceName = resolve(config.getWorkspaceName());
        String host = resolve(repo.getServerUrl());
        String tfsVersion = resolve(repo.getTfsVersion());
        
        result.setWorkDir(workDirPath);
        result.setTfsVersion(tfsVersion);
        if (commandPath != null) {
            result.setCommandPath( new VString(resolve(commandPath)) );
        }
        result.setWorkspaceName(workspaceName);
        result.setWorkDir(workDirPath);
        result.setServerUrl(host);
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Takes the same workspace name and server URL as the create builder, so both commands refer
     * to the same workspace when given the same config.
     */
    public TfsDeleteWorkspaceCommand buildDeleteWorkspaceCommand(TfsSourceConfig config, Path workDirPath) {
        TfsDeleteWorkspaceCommand result = new TfsDeleteWorkspaceCommand( getSecurePropertyValues() );
        
        TfsRepository repo = config.getRepository();
        String commandPath = repo.getCommandPath();
        String host = resolve(repo.getServerUrl());
        String tfsVersion = resolve(repo.getTfsVersion());
        String workspaceName = resolve(config.getWorkspaceName());
        
        result.setWorkDir(workDirPath);
        result.setTfsVersion(tfsVersion);
        if (commandPath != null) {
            result.setCommandPath( new VString(resolve(commandPath)) );
        }
        result.setWorkspaceName(workspaceName);
        result.setServerUrl(host);
        
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Returns BuildLifeLookup.getCurrent(), which may be null when there is no current build life;
     * the populate builder checks for null before use. Being a protected instance method, a
     * subclass can override it.
     */
    protected BuildLife getCurrentBuildLife(){
        BuildLife result = null;
        result = BuildLifeLookup.getCurrent();
        return result;
    }
    
    /**
     * Returns PropertyLookup.getValue(key); a null result means the property is absent, which the
     * populate builder treats as having no stored label.
     */
    protected String getValue(String key){
        String result = null;
        result = PropertyLookup.getValue(key);
        return result;
    }
    
    /**
     * Overrides only to delegate to the base class, keeping the method overridable in this class's
     * scope.
     */
    @Override
    /**
     * {@inheritDoc}
     */
    protected Set<String> getSecurePropertyValues() {
        return super.getSecurePropertyValues();
    }
    
    /**
     * Delegates to the base resolve, which every builder here uses to expand configured strings
     * before setting them.
     */
    @Override
    /**
     * {@inheritDoc}
     */
    protected String resolve(String value) {
        return super.resolve(value);
    }

}
