/*
 * Turns a dynamic-view UCM source configuration into ready-to-run ClearCase command objects, one
 * builder per operation: baseline info, baseline and stream changelogs, stream lock and unlock,
 * labelling, cleanup and rebase. Every builder follows the same path: construct the command with
 * the secure property values from the base class, point it at the resolved view directory wrapped
 * in a VString, take the executable path from the configuration's repository, copy the
 * operation-specific settings, then call addEnvironmentVariables before returning. The class has
 * no fields beyond its single eagerly created instance, and each builder call returns a newly
 * constructed command.
 */
package com.torrotix.anthill3.command.vcs.clearcase.ucm.dynamic;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.clearcase.ClearCaseRepository;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseCleanupCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseGetBaselineChangelogCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseGetBaselineInfoCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseGetChangelogCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseLabelCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseLockUnlockStreamCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.dynamic.ClearCaseRebaseCommand;

import java.util.Date;

public class CCUCMDynamicCommandBuilder extends ShellCommandBuilderBase {
    
    /**
     * Created once when the class loads; with the private constructor this is the only instance,
     * and getInstance always returns it.
     */
    private static final CCUCMDynamicCommandBuilder instance =
        new CCUCMDynamicCommandBuilder();
    
    
    /**
     * Get the singleton factory instance
     */
    public static final CCUCMDynamicCommandBuilder getInstance() {
        return instance;
    }
    
    
    /**
     * Private constructor for this singleton class
     */
    private CCUCMDynamicCommandBuilder() {
    }
    
    
    /**
     * Build the ClearCase get baseline info command object
     */
    public ClearCaseGetBaselineInfoCommand buildClearCaseGetBaselineInfoCommand(
            CCUcmDynamicSourceConfig config) {
        
        ClearCaseGetBaselineInfoCommand result = null;   
        // The repository supplies only the command path; a null config, or a config whose
        // repository is null, makes the builder throw a NullPointerException.
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseGetBaselineInfoCommand(getSecurePropertyValues());
        // The view directory is passed through the inherited resolve before wrapping, so the
        // command receives the resolved value rather than the raw configured one.
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Build the ClearCase get baseline changelog command object
     */
    public ClearCaseGetBaselineChangelogCommand buildClearCaseGetBaselineChangelogCommand(
           CCUcmDynamicSourceConfig config, Date startDate, Date endDate, String startBaseline[], String endBaseline[], 
           Path changelogFilePath, String clearQuestRegEx) {
        
        ClearCaseGetBaselineChangelogCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseGetBaselineChangelogCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        // Only the view directory goes through resolve in this builder; the dates, baseline
        // arrays, rule and exclude arrays and the ClearQuest pattern are handed over as given.
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setStartBaselineInfo(startBaseline);
        result.setEndBaselineInfo(endBaseline);
        result.setChangelogXmlFile(changelogFilePath);
        // Load rules for the changelog come from the configuration's change-log rule array, the
        // same array the cleanup builder below uses.
        result.setLoadRules(config.getChangeLogRuleArray());
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        result.setClearQuestRegEx(clearQuestRegEx);

        addEnvironmentVariables(result);
        
        return result;
    }
        
    /**
     * Builds the stream-based changelog command: unlike the baseline variant it takes no baseline
     * arrays and instead names the stream, resolved from the configuration, alongside the date
     * range.
     */
    public ClearCaseGetChangelogCommand buildClearCaseGetChangelogCommand(
            CCUcmDynamicSourceConfig config, Date startDate, 
            Date endDate, Path changelogFilePath, String clearQuestRegEx) {
        
        ClearCaseGetChangelogCommand result = null;
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseGetChangelogCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setChangelogXmlFile(changelogFilePath);
        result.setStreamName(resolve(config.getStreamName()));
        result.setLoadRules(config.getChangeLogRuleArray());
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        result.setClearQuestRegEx(clearQuestRegEx);
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Build the ClearCase lock stream command object
     */
    public ClearCaseLockUnlockStreamCommand buildClearCaseLockStreamCommand(
            CCUcmDynamicSourceConfig config) {
        
        // Delegates with lock set to true; the unlock builder below passes false, so both yield
        // the same command type and differ only in that flag.
        return buildClearCaseLockUnlockStreamCommand(config, true);
    }
    
    /**
     * Build the ClearCase unlock stream command object
     */
    public ClearCaseLockUnlockStreamCommand buildClearCaseUnlockStreamCommand(
            CCUcmDynamicSourceConfig config) {
        return buildClearCaseLockUnlockStreamCommand(config, false);
    }
    
    /**
     * Build a command that locks the configured stream when lock is true, or unlocks it otherwise
     */
    private ClearCaseLockUnlockStreamCommand buildClearCaseLockUnlockStreamCommand(
            CCUcmDynamicSourceConfig config, boolean lock) {
        
        ClearCaseLockUnlockStreamCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseLockUnlockStreamCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        // Stream and project VOB names are resolved so the lock or unlock acts on the stream named
        // in the configuration.
        result.setStreamName(resolve(config.getStreamName()));
        result.setProjectVobName(resolve(config.getProjectVobName()));
        result.setLock(lock);
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Builds the labelling command; every string argument, including components, label behaviour
     * and the alternative view name, goes through resolve, while forceBaselineOnNoChanges is
     * copied as given.
     */
    public ClearCaseLabelCommand buildClearCaseLabelCommand(CCUcmDynamicSourceConfig config, String label, String message, 
            String components, boolean forceBaselineOnNoChanges, String labelBehavior, String alternativeViewName) {
        ClearCaseLabelCommand result = new ClearCaseLabelCommand(getSecurePropertyValues());
        
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setLabel(resolve(label));
        result.setMessage(resolve(message));
        result.setComponents(resolve(components));
        result.setForceBaselineOnNoChanges(forceBaselineOnNoChanges);
        result.setLabelBehavior(resolve(labelBehavior));
        result.setAlternateViewName(resolve(alternativeViewName));    
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        
        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * Builds the cleanup command for the view directory, giving it the change-log rule array as
     * its load rules.
     */
    public ClearCaseCleanupCommand buildClearCaseCleanupCommand(CCUcmDynamicSourceConfig config) {
        ClearCaseCleanupCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseCleanupCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        result.setLoadRuleArray(config.getChangeLogRuleArray());
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Builds the rebase command from the resolved project VOB, view and stream names in the
     * configuration plus the caller's baseline, which is also resolved.
     */
    public ClearCaseRebaseCommand buildClearCaseRebaseCommand(
            CCUcmDynamicSourceConfig config, String rebaseBaseline) {
        
        ClearCaseRebaseCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseRebaseCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        result.setProjectVobName(resolve(config.getProjectVobName()));
        result.setViewName(resolve(config.getViewName()));
        result.setStreamName(resolve(config.getStreamName()));
        result.setRebaseBaseline(resolve(rebaseBaseline));
            
        addEnvironmentVariables(result);
        
        return result;
        
    }
}
