/*
 * Turns a VSS source config and module into VSS driver commands through one eagerly created shared
 * instance. Each builder repeats the same setup inline. It passes the secure property values to
 * the constructor, then sets the working directory and the resolved command path, root, user name
 * and project. It takes the password from getPassword, sets its own fields, and adds environment
 * variables last. The label and message of the label command are passed as given rather than
 * resolved. The populate builder picks between a build life label, a label script and a date.
 */
package com.torrotix.anthill3.command.vcs.vss;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.repository.vss.VssRepository;
import com.torrotix.anthill3.domain.source.vss.VssSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.vss.VssCleanupCommand;
import com.torrotix.vcsdriver3.vss.VssGetChangelogCommand;
import com.torrotix.vcsdriver3.vss.VssGetUsersCommand;
import com.torrotix.vcsdriver3.vss.VssLabelCommand;
import com.torrotix.vcsdriver3.vss.VssPopulateWorkspaceCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds VSS commands from a source config and module.
 */
public class VssCommandBuilder extends ShellCommandBuilderBase {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final VssCommandBuilder instance = new VssCommandBuilder();
    

    public static final VssCommandBuilder getInstance() {
        return instance;
    }
    

    private VssCommandBuilder() {
    }
    

    public VssCleanupCommand buildVssCleanupCmd(VssSourceConfig config,
            VssModule module,
            Path workDirPath) {

        VssCleanupCommand result = new VssCleanupCommand(getSecurePropertyValues());
        
        VssRepository vssRepoConfig = config.getRepository();
        result.setWorkDir(workDirPath);
        // Only the command path is wrapped in VString; root, user name and project are set as
        // plain resolved strings.
        result.setCommandPath(new VString(resolve(vssRepoConfig.getCommandPath())));
        
        result.setRoot(resolve(vssRepoConfig.getRoot()));
        result.setUsername(resolve(vssRepoConfig.getUsername()));
        result.setPassword(getPassword(vssRepoConfig));
        result.setProject(resolve(module.getProject()));
        addEnvironmentVariables(result);            
        
        return result;
    }
    

    /**
     * Uses the build life label for archived build lives, otherwise the module's
     * label script, otherwise the workspace date.
     */
    public VssPopulateWorkspaceCommand buildVssPopulateWorkspaceCmd(VssSourceConfig config,
            VssModule module,
            Date workspaceDate,
            JobTrace jobTrace,
            Path workDirPath) {
        
        VssPopulateWorkspaceCommand result = new VssPopulateWorkspaceCommand(getSecurePropertyValues());
        
        VssRepository vssRepoConfig = config.getRepository();
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(resolve(vssRepoConfig.getCommandPath())));
        
        result.setRoot(resolve(vssRepoConfig.getRoot()));
        result.setUsername(resolve(vssRepoConfig.getUsername()));
        result.setPassword(getPassword(vssRepoConfig));
        result.setProject(resolve(module.getProject()));

        // The label script is read up front but is resolved only if the build life branch below is
        // not taken.
        String label = module.getLabelScript();
        // When this returns null, control goes to the label script or date branches.
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // All three conditions must hold, so an archived build life without an
        // anthill.buildlife.label property still falls through to the label script.
        if (buildLife != null && buildLife.isArchived()
                && PropertyLookup.getValue("anthill.buildlife.label") != null){
            // The property is looked up a second time here and passed through the repository's
            // sanitizeLabel; the label script result never goes through sanitizeLabel.
            result.setLabel(vssRepoConfig.sanitizeLabel(
                    PropertyLookup.getValue("anthill.buildlife.label")));
        }
        else if (!StringUtils.isEmpty(label)) {
            result.setLabel(resolve(label));
        }
        else {
            // The workspace date is used only when neither label source applies, so this method
            // never sets both a label and a date.
            result.setDate(workspaceDate);
        }
        
        addEnvironmentVariables(result);        

        return result;
    }
    

    public VssGetChangelogCommand buildVssGetChangelogCmd(
            VssSourceConfig config,
            VssModule module,
            Date startDate,
            Date endDate,
            Path changeLogPath,
            JobTrace jobTrace,
            Path workDirPath) {
        
        VssRepository vssRepoConfig = config.getRepository();
        VssGetChangelogCommand result = new VssGetChangelogCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(resolve(vssRepoConfig.getCommandPath())));
        
        result.setRoot(resolve(vssRepoConfig.getRoot()));
        result.setUsername(resolve(vssRepoConfig.getUsername()));
        result.setPassword(getPassword(vssRepoConfig));
        result.setProject(resolve(module.getProject()));
        // The start and end dates bound the changelog, and the exclusion arrays come from the
        // source config rather than the module.
        result.setChangelogXmlFilePath(changeLogPath);
        
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        addEnvironmentVariables(result);

        return result;
    }
    

    public VssGetUsersCommand buildVssGetUsersCmd(
            VssSourceConfig config,
            VssModule module,
            Date startDate,
            Date endDate,
            JobTrace jobTrace,
            Path workDirPath) {
        
        VssRepository vssRepoConfig = config.getRepository();
        VssGetUsersCommand result = new VssGetUsersCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(resolve(vssRepoConfig.getCommandPath())));
        
        result.setRoot(resolve(vssRepoConfig.getRoot()));
        result.setUsername(resolve(vssRepoConfig.getUsername()));
        result.setPassword(getPassword(vssRepoConfig));
        result.setProject(resolve(module.getProject()));

        result.setStartDate(startDate);
        result.setEndDate(endDate);
        addEnvironmentVariables(result);

        return result;
    }

    
    public VssLabelCommand buildVssLabelVersionCmd(VssSourceConfig config,
            VssModule module,
            String label,
            String message,
            JobTrace jobTrace,
            Path workDirPath) {
        
        VssRepository vssRepoConfig = config.getRepository();
        VssLabelCommand result = new VssLabelCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(resolve(vssRepoConfig.getCommandPath())));
        
        result.setRoot(resolve(vssRepoConfig.getRoot()));
        result.setUsername(resolve(vssRepoConfig.getUsername()));
        result.setPassword(getPassword(vssRepoConfig));
        result.setProject(resolve(module.getProject()));
        // Label and message are set without going through resolve, unlike the repository values
        // above.
        result.setLabel(label);
        result.setMessage(message);
        addEnvironmentVariables(result);

        return result;
    }


    @Override
    protected String resolve(String string) {
        return super.resolve(string);
    }


    private String getPassword(VssRepository repo) {
        // The script is consulted only when no password is set. Otherwise the stored password is
        // returned as is, and the result is null when neither a password nor a script exists.
        if (repo.getPassword() == null && repo.getPasswordScript() != null) {
            return ParameterResolver.resolve(repo.getPasswordScript());
        }

        return repo.getPassword();
    }
    
}
