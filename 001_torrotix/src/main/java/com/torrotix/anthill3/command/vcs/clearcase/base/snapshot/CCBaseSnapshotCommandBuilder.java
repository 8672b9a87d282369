/*
 * Builds driver commands for a ClearCase base snapshot view held in a work directory: checking for
 * a view, creating and removing it, setting its config spec, updating it, deleting its directory,
 * labelling, and reading changelog and users. Every command except the view-name ones is located
 * by the caller's work directory path, not by a view directory from the config. Each method
 * constructs the command with the secure property values, copies settings from the source config
 * and its repository, and calls addEnvironmentVariables last. The check, create and remove
 * builders take the view name from the caller, so the same name ties those three steps to one
 * view.
 */
package com.torrotix.anthill3.command.vcs.clearcase.base.snapshot;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.clearcase.ClearCaseRepository;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseCheckExistingViewCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseCleanupCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseCreateViewCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseDeleteViewDirectoryCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseGetChangelogCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseGetUsersCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseLabelCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseRemoveViewCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseSetConfigSpecCommand;
import com.torrotix.vcsdriver3.clearcase.base.snapshot.ClearCaseUpdateViewCommand;

import java.util.Date;
import java.util.HashMap;

/**
 * Class to build ClearCaseCommands.
 */
public class CCBaseSnapshotCommandBuilder extends ShellCommandBuilderBase {
    /** Singleton instance of this class */
    private static final CCBaseSnapshotCommandBuilder instance = new CCBaseSnapshotCommandBuilder();

    /**
     * Returns the one instance created when the class is initialised; the private constructor
     * prevents any other.
     */
    public static final CCBaseSnapshotCommandBuilder getInstance() {
        return instance; 
    }

    /**
     * constructor - private for singleton
     */
    private CCBaseSnapshotCommandBuilder() {
    }    

    /**
     * The view name and the config's view storage directory each go through resolve and are
     * wrapped in a VString, while the work directory is used as given. Create and remove set these
     * same four values, so with the same name they act on the same view.
     */
    public ClearCaseCheckExistingViewCommand
    buildClearCaseCheckExistingViewCommand(CCBaseSnapshotSourceConfig config, Path workDirPath, String viewName) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseCheckExistingViewCommand result = new ClearCaseCheckExistingViewCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setViewName(new VString(resolve(viewName)));
        result.setViewStorage(new VString(resolve(config.getViewStorageDirectory())));
        addEnvironmentVariables(result);
        
        return result;
    }


    /**
     * Sets the same work directory, command path, view name and storage as the check command, plus
     * the tag flag and any network storage settings.
     */
    public ClearCaseCreateViewCommand
    buildClearCaseCreateViewCommand(CCBaseSnapshotSourceConfig config, Path workDirPath, String viewName) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseCreateViewCommand result = new ClearCaseCreateViewCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setViewName(new VString(resolve(viewName)));
        result.setViewStorage(new VString(resolve(config.getViewStorageDirectory())));
        result.setUsingTag(config.getIsUseTags());
        
        // Each of the three network storage values is set only when the config returns non-null,
        // so a null leaves that setter uncalled. For example, a host name with a null host path
        // and a null global path sets only the host name.
        if (config.getNetworkStorageHostName() != null) {
            result.setNetworkStorageHostName(new VString(resolve(config.getNetworkStorageHostName())));
        }
        
        if (config.getNetworkStorageHostPath() != null) {
            result.setNetworkStorageHostPath(new VString(resolve(config.getNetworkStorageHostPath())));
        }
        
        if (config.getNetworkStorageGlobalPath() != null) {
            result.setNetworkStorageGlobalPath(new VString(resolve(config.getNetworkStorageGlobalPath())));
        }
        
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Takes the same view name and storage settings as the create command, which lets it remove a
     * view that create made.
     */
    public ClearCaseRemoveViewCommand
    buildClearCaseRemoveViewCommand(CCBaseSnapshotSourceConfig config, Path workDirPath, String viewName) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseRemoveViewCommand result = new ClearCaseRemoveViewCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setViewName(new VString(resolve(viewName)));
        result.setViewStorage(new VString(resolve(config.getViewStorageDirectory())));
        addEnvironmentVariables(result);        
        return result;
    }

    /**
     * The config spec is passed through resolve, while the workspace date is used as given.
     */
    public ClearCaseSetConfigSpecCommand
    buildClearCaseSetConfigSpecCommand(CCBaseSnapshotSourceConfig config, Path workDirPath, Date workspaceDate) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseSetConfigSpecCommand result = new ClearCaseSetConfigSpecCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setConfigSpec(resolve(config.getConfigSpec()));
        result.setWorkspaceDate(workspaceDate);
        // The label script runs as BeanShell with a new, empty map on each call. Its result is
        // cast to String, so a script that returns another type throws a ClassCastException, and a
        // null result becomes a null label.
        result.setLabel((String)ScriptEvaluator.evaluate(config.getLabelScript(), "beanshell", new HashMap()));
        // The check-new-config-spec flag is copied from the config unchanged.
        result.setCheckNewConfigSpec(config.getCheckNewConfigSpec());
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * The update command needs only the work directory, the command path and the load rules from
     * the changelog rule array.
     */
    public ClearCaseUpdateViewCommand
    buildClearCaseUpdateViewCommand(CCBaseSnapshotSourceConfig config, Path workDirPath) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseUpdateViewCommand result = new ClearCaseUpdateViewCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setLoadRules(resolve(config.getChangeLogRuleArray()));
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Reads neither the config nor the repository, so the command gets no command path, only the
     * work directory and the environment variables.
     */
    public ClearCaseDeleteViewDirectoryCommand
    buildClearCaseDeleteViewDirectoryCommand(CCBaseSnapshotSourceConfig config, Path workDirPath) {
        ClearCaseDeleteViewDirectoryCommand result = new ClearCaseDeleteViewDirectoryCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Like the dynamic-view label command, except that it is located by the work directory. The
     * label and message are resolved, and the global flag and VOB names are copied as they are.
     */
    public ClearCaseLabelCommand 
    buildClearCaseLabelCommand(CCBaseSnapshotSourceConfig config, Path workDirPath, String label, String message) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseLabelCommand result = new ClearCaseLabelCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setLabel(resolve(label));
        result.setMessage(resolve(message));
        result.setLabelGlobal(config.getIsLabelGlobal());
        result.setLabelVobNames(config.getVobNameArray());
        result.setLoadRules(resolve(config.getChangeLogRuleArray()));
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Writes the changelog for startDate to endDate to changeLogPath. The dates and path pass
     * through unchanged; the exclude arrays and VOB tag root come from the config without resolve.
     */
    public ClearCaseGetChangelogCommand 
    buildClearCaseGetChangelogCommand(CCBaseSnapshotSourceConfig config, Path workDirPath, Date startDate, Date endDate, Path changeLogPath) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseGetChangelogCommand result = new ClearCaseGetChangelogCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setChangelogXmlFile(changeLogPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setLoadRules(resolve(config.getChangeLogRuleArray()));
        result.setVobTagRoot(config.getVobTagRoot());
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Takes only a start date, alongside the work directory, command path, load rules and VOB tag
     * root.
     */
    public ClearCaseGetUsersCommand 
    buildClearCaseGetUsersCommand(CCBaseSnapshotSourceConfig config, Path workDirPath, Date startDate) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseGetUsersCommand result = new ClearCaseGetUsersCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setStartDate(startDate);
        result.setLoadRules(resolve(config.getChangeLogRuleArray()));
        result.setVobTagRoot(config.getVobTagRoot());
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Sets load rules, VOB tag root, the view-private-files flag and the command path, with the
     * work directory as its location.
     */
    public ClearCaseCleanupCommand 
    buildClearCaseCleanupCommand(CCBaseSnapshotSourceConfig config, Path workDirPath) {
        ClearCaseCleanupCommand result = null;
        ClearCaseRepository clearCaseRepo = 
            config.getRepository();
        
        result = new ClearCaseCleanupCommand(getSecurePropertyValues());
        result.setLoadRuleArray(resolve(config.getChangeLogRuleArray()));
        result.setVobTagRoot(config.getVobTagRoot());
        result.setRemoveViewPrivateFiles(config.getRemoveViewPrivateFiles());
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);

        return result;
    }
}
