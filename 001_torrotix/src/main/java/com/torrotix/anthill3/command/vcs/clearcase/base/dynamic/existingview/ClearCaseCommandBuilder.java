/*
 * Builds ready-to-run driver commands for a ClearCase dynamic view that already exists: labelling,
 * reading a changelog, listing users, cleanup, and locking and unlocking objects. Each builder
 * method reads settings from the source config and from the repository the config returns. It
 * creates the command with the secure property values, points it at the configured view directory
 * and the repository's command path, and calls addEnvironmentVariables last. The class keeps no
 * fields besides its single shared instance, so one object serves every caller.
 */
package com.torrotix.anthill3.command.vcs.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.clearcase.ClearCaseRepository;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseCleanupCommand;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseGetChangelogCommand;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseGetUsersCommand;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseLabelCommand;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseLockCommand;
import com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview.ClearCaseUnlockCommand;

import java.util.Date;

/**
 * Class to build ClearCaseCommands.
 */
public class ClearCaseCommandBuilder extends ShellCommandBuilderBase {
    /** Singleton instance of this class */
    private static final ClearCaseCommandBuilder instance = new ClearCaseCommandBuilder();

    /**
     * Returns the one instance created when the class is initialised; the private constructor
     * means callers cannot make another.
     */
    public static final ClearCaseCommandBuilder getInstance() {
        return instance; 
    }

    /**
     * constructor - private for singleton
     */
    private ClearCaseCommandBuilder() {
    }    

    /**
     * The label, message and view directory go through resolve, while the global-label flag and
     * VOB names are copied from the config as they are. Load rules come from the changelog rule
     * array, the same array the changelog, users and cleanup builders use.
     */
    public ClearCaseLabelCommand 
    buildClearCaseLabelCommand(ClearCaseSourceConfig config, String label, String message, JobTrace jobTrace) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        // The secure property values are handed to the constructor, so the command has them before
        // any setter runs; every builder here starts this way.
        ClearCaseLabelCommand result = new ClearCaseLabelCommand(getSecurePropertyValues());
        
        result.setViewPath(resolve(config.getViewDirectory()));
        // The command path comes from the repository, not from the source config; if getRepository
        // returned null, this call would throw a NullPointerException.
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setLabel(resolve(label));
        result.setMessage(resolve(message));
        result.setLabelGlobal(config.getIsLabelGlobal());
        result.setLabelVobNames(config.getVobNameArray());
        result.setLoadRules(resolve(config.getChangeLogRuleArray()));
        // Environment variables are added after every other setting, as in each builder in this
        // class.
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Builds a changelog command for the span from startDate to endDate, with output XML written
     * to changeLogPath; the dates and path are passed through unchanged. The VOB tag root and the
     * user and file-path exclude arrays are taken from the config without resolve.
     */
    public ClearCaseGetChangelogCommand 
    buildClearCaseGetChangelogCommand(ClearCaseSourceConfig config, Date startDate, Date endDate, Path changeLogPath, JobTrace jobTrace) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseGetChangelogCommand result = new ClearCaseGetChangelogCommand(getSecurePropertyValues());
        
        result.setViewPath(resolve(config.getViewDirectory()));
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
     * Shares the view path, command path, load rules and VOB tag root with the changelog command,
     * but takes only a start date and no end date or exclusions.
     */
    public ClearCaseGetUsersCommand 
    buildClearCaseGetUsersCommand(ClearCaseSourceConfig config, Date startDate, JobTrace jobTrace) {
        ClearCaseRepository clearCaseRepo = config.getRepository();
        
        ClearCaseGetUsersCommand result = new ClearCaseGetUsersCommand(getSecurePropertyValues());
        
        result.setViewPath(resolve(config.getViewDirectory()));
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setStartDate(startDate);
        result.setLoadRules(resolve(config.getChangeLogRuleArray()));
        result.setVobTagRoot(config.getVobTagRoot());
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * The settings are applied in a different order from the other builders, but the command still
     * ends up with load rules, VOB tag root, the view-private-files flag, command path and view
     * path.
     */
    public ClearCaseCleanupCommand 
    buildClearCaseCleanupCommand(ClearCaseSourceConfig config, JobTrace jobTrace) {
        ClearCaseCleanupCommand result = null;
        ClearCaseRepository clearCaseRepo = 
            config.getRepository();
        
        result = new ClearCaseCleanupCommand(getSecurePropertyValues());
        result.setLoadRuleArray(resolve(config.getChangeLogRuleArray()));
        result.setVobTagRoot(config.getVobTagRoot());
        result.setRemoveViewPrivateFiles(config.getRemoveViewPrivateFiles());
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setViewPath(resolve(config.getViewDirectory()));
        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * The lock command gets only the command path, the view path and the objects to lock.
     */
    public ClearCaseLockCommand 
    buildClearCaseLockCommand(ClearCaseSourceConfig config, JobTrace jobTrace) {
        ClearCaseLockCommand result = null;
        ClearCaseRepository clearCaseRepo = 
            config.getRepository();
        
        result = new ClearCaseLockCommand(getSecurePropertyValues());
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setViewPath(resolve(config.getViewDirectory()));
        
        // Lock items specified in config
        result.setLockObjectArray(config.getLockObjectArray());
        addEnvironmentVariables(result);
        
        return result;
    }

    public ClearCaseUnlockCommand 
    buildClearCaseUnlockCommand(ClearCaseSourceConfig config, JobTrace jobTrace) {
        ClearCaseUnlockCommand result = null;
        ClearCaseRepository clearCaseRepo = 
            config.getRepository();
        
        result = new ClearCaseUnlockCommand(getSecurePropertyValues());
        result.setCommandPath(new VString(clearCaseRepo.resolveCommandPath()));
        result.setViewPath(resolve(config.getViewDirectory()));
        // Reads the same lock object array as the lock builder, so lock and unlock commands built
        // from one config name the same objects.
        result.setLockObjectArray(config.getLockObjectArray());
        addEnvironmentVariables(result);
        return result;
    }
}
