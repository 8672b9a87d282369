/*
 * Turns a snapshot UCM source configuration for an existing view into ClearCase command objects,
 * covering the view lifecycle (checking for, creating and removing the view), workspace
 * population, changelogs, user listing, labelling, baseline promotion, cleanup and rebase. Most
 * builders construct the command with the base class's secure property values, aim it at the
 * resolved view directory, take the executable path from the configuration's repository, then add
 * operation-specific settings. The three view lifecycle builders instead work from a
 * caller-supplied work directory plus the resolved view name and storage directory, and set no
 * view or command path. Every builder ends with addEnvironmentVariables and returns a newly
 * constructed command.
 */
package com.torrotix.anthill3.command.vcs.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.clearcase.ClearCaseRepository;
import com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCheckExistingViewCommand;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCreateSnapshotViewCommand;
import com.torrotix.vcsdriver3.clearcase.ClearCaseRemoveViewCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseCleanupCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetBaselineChangelogCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetBaselineInfoCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetChangelogCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseGetUsersCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseLabelCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCasePopulateWorkspaceCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCasePromoteBaselineCommand;
import com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview.ClearCaseRebaseCommand;

import java.util.Date;

public class ClearCaseCommandBuilder extends ShellCommandBuilderBase {
    
    /**
     * Eagerly created at class load; the private constructor keeps it the only instance that
     * getInstance hands out.
     */
    private static final ClearCaseCommandBuilder instance =
        new ClearCaseCommandBuilder();
    
    
    /**
     * Get the singleton factory instance
     */
    public static final ClearCaseCommandBuilder getInstance() {
        return instance;
    }
    
    
    /**
     * Private constructor for this singleton class
     */
    private ClearCaseCommandBuilder() {
    }
    
    
    /**
     * Build the ClearCase get baseline info command object
     */
    public ClearCaseGetBaselineInfoCommand buildClearCaseGetBaselineInfoCommand(
            ClearCaseSourceConfig config) {
        
        ClearCaseGetBaselineInfoCommand result = null;   
        // Only the command path comes from the repository; a null config or repository makes the
        // builder throw a NullPointerException.
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseGetBaselineInfoCommand(getSecurePropertyValues());
        // The view directory goes through the inherited resolve and is wrapped in a VString, the
        // form setViewPath takes.
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Build the ClearCase populate command object
     */
    public ClearCasePopulateWorkspaceCommand buildClearCasePopulateWorkspaceCommand(
            ClearCaseSourceConfig config) {
        
        ClearCasePopulateWorkspaceCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCasePopulateWorkspaceCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());

        
        // The workspace is populated using the configuration's load rule array; the same array
        // feeds the changelog, users, baseline changelog and cleanup builders in this class.
        result.setLoadRules(config.getLoadRuleArray());
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Builds the labelling command for the view; the label text, message, behaviour and
     * alternative view name pass through resolve, while the force flag is copied as given.
     */
    public ClearCaseLabelCommand buildClearCaseLabelCommand(ClearCaseSourceConfig config, String label, String message, 
            String components, boolean forceBaselineOnNoChanges, String labelBehavior, String alternativeViewName) {
        ClearCaseLabelCommand result = new ClearCaseLabelCommand(getSecurePropertyValues());

        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setLabel(resolve(label));
        result.setMessage(resolve(message));
        result.setComponents(components);
        result.setForceBaselineOnNoChanges(forceBaselineOnNoChanges);
        result.setLabelBehavior(resolve(labelBehavior));
        result.setAlternateViewName(resolve(alternativeViewName));    
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());

        addEnvironmentVariables(result);
        return result;
    }
    

    /**
     * Build the ClearCase get changelog command object
     */
    public ClearCaseGetChangelogCommand buildClearCaseGetChangelogCommand(
            ClearCaseSourceConfig config, Date startDate, 
            Date endDate, Path changelogFilePath, String clearQuestRegEx) {
        
        ClearCaseGetChangelogCommand result = null;
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseGetChangelogCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setChangelogXmlFile(changelogFilePath);
        // The stream name is resolved from the configuration; the date range, changelog file path,
        // rule and exclude arrays and ClearQuest pattern are handed over unchanged.
        result.setStreamName(resolve(config.getStreamName()));
        result.setLoadRules(config.getLoadRuleArray());
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        result.setClearQuestRegEx(clearQuestRegEx);
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Build the ClearCase get users command object
     */
    public ClearCaseGetUsersCommand buildClearCaseGetUsersCommand(
            ClearCaseSourceConfig config, Date startDate) {
        
        // Only a start date is given to this command, with no end date, and it also receives the
        // configured load rule array.
        ClearCaseGetUsersCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseGetUsersCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        result.setStartDate(startDate);
        result.setLoadRules(config.getLoadRuleArray());
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Build the ClearCase get baseline changelog command object
     */
    public ClearCaseGetBaselineChangelogCommand buildClearCaseGetBaselineChangelogCommand(
           ClearCaseSourceConfig config, Date startDate, Date endDate, String startBaseline[], String endBaseline[], 
           Path changelogFilePath, String clearQuestRegEx) {
        
        ClearCaseGetBaselineChangelogCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseGetBaselineChangelogCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        // Baseline arrays are passed straight through alongside the dates; unlike the stream
        // changelog builder, no stream name is set.
        result.setStartBaselineInfo(startBaseline);
        result.setEndBaselineInfo(endBaseline);
        result.setChangelogXmlFile(changelogFilePath);
        result.setLoadRules(config.getLoadRuleArray());
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        result.setClearQuestRegEx(clearQuestRegEx);

        addEnvironmentVariables(result);
        
        return result;
    }
    
    public ClearCaseCleanupCommand buildClearCaseCleanupCommand(ClearCaseSourceConfig config) {
        ClearCaseCleanupCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseCleanupCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        // Cleanup is given the same load rule array used to populate the workspace.
        result.setLoadRuleArray(config.getLoadRuleArray());
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Builds a baseline promotion command: label, level and message come from the caller and the
     * project VOB from the configuration, each passed through resolve.
     */
    public ClearCasePromoteBaselineCommand buildClearCasePromoteBaselineCommand(ClearCaseSourceConfig config, String label, String level, 
            String message) {

        ClearCasePromoteBaselineCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCasePromoteBaselineCommand(getSecurePropertyValues());
        result.setViewPath(new VString(resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        result.setLabel(resolve(label));
        result.setLevel(resolve(level));
        result.setMessage(resolve(message));
        result.setProjectVobName(resolve(config.getProjectVobName()));
            
        addEnvironmentVariables(result);
        
        return result;
    }
    
    public ClearCaseRebaseCommand buildClearCaseRebaseCommand(ClearCaseSourceConfig config, String rebaseBaseline) {
        ClearCaseRebaseCommand result = null;   
        ClearCaseRepository clearCaseRepoConfig = config.getRepository();
        
        result = new ClearCaseRebaseCommand(getSecurePropertyValues());
        // Here the view directory is resolved by calling ParameterResolver.resolve directly rather
        // than the inherited resolve used by the other builders.
        result.setViewPath(new VString(ParameterResolver.resolve(config.getViewDirectory())));
        result.setCommandPath(clearCaseRepoConfig.resolveCommandPath());
        // Project VOB, view, stream and the caller's target baseline are all resolved before being
        // set.
        result.setProjectVobName(resolve(config.getProjectVobName()));
        result.setViewName(resolve(config.getViewName()));
        result.setStreamName(resolve(config.getStreamName()));
        result.setRebaseBaseline(resolve(rebaseBaseline));
        
            
        addEnvironmentVariables(result);
        
        return result;
    
    }
    
    /**
     * Removing a view sets no view path or command path; it runs from the caller's work directory
     * and identifies the view by its resolved name and storage directory.
     */
    public ClearCaseRemoveViewCommand buildClearCaseRemoveViewCommand(ClearCaseSourceConfig config, Path workDirPath) {
        ClearCaseRemoveViewCommand result = new ClearCaseRemoveViewCommand(getSecurePropertyValues());
        result.setWorkDir(workDirPath);
        
        result.setViewName(resolve(config.getViewName()));
        result.setViewStorage(resolve(config.getViewStorageDirectory()));
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Creating a snapshot view combines the resolved view name, storage directory, stream and
     * project VOB with the configuration's tag flag, run from the caller's work directory.
     */
    public ClearCaseCreateSnapshotViewCommand buildClearCaseCreateViewCommand(ClearCaseSourceConfig config, Path workDirPath) {
        ClearCaseCreateSnapshotViewCommand result = new ClearCaseCreateSnapshotViewCommand(getSecurePropertyValues());
        result.setWorkDir(workDirPath);
        result.setViewName(resolve(config.getViewName()));
        result.setViewStorage(resolve(config.getViewStorageDirectory()));
        result.setStreamName(resolve(config.getStreamName()));
        result.setProjectVobName(resolve(config.getProjectVobName()));
        result.setUsingTag(config.isUseTags());
        
        // Each network storage setting is optional: a null value in the configuration leaves the
        // matching setter uncalled, while a present one is resolved and wrapped in a VString.
        if (config.getNetworkStorageHostName() != null) {
            result.setNetworkStorageHostName(new VString((resolve(config.getNetworkStorageHostName()))));     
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
    * Checks for an existing view using the same work directory, view name and storage directory
    * inputs as the remove builder, without setting a command path.
    */
   public ClearCaseCheckExistingViewCommand buildClearCaseCheckExistingViewCommand(ClearCaseSourceConfig config, Path workDirPath) {
       ClearCaseCheckExistingViewCommand result = new ClearCaseCheckExistingViewCommand(getSecurePropertyValues());
       result.setWorkDir(workDirPath);
       result.setViewName(resolve(config.getViewName()));
       result.setViewStorage(resolve(config.getViewStorageDirectory()));
       addEnvironmentVariables(result);
       return result;
   }
}
