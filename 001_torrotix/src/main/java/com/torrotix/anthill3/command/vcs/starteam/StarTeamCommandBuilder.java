/*
 * Builds StarTeam driver commands for cleanup, checkout, changelog, changeset users, labelling and
 * remote labelling. Every method except cleanup copies server, port, user, password, pass file,
 * project, view, folder and command path from the repository and module, most of them resolved.
 * These methods add a SimpleDateFormat only when the repository has a date format, then set the
 * fields specific to the operation. Secure values for those commands come from the private
 * getSecurePropertyValues(config), which adds the repository password to the resolver's set. Each
 * method calls addEnvironmentVariables as its last step. The single shared instance is reached
 * through getInstance.
 */
package com.torrotix.anthill3.command.vcs.starteam;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamRepository;
import com.torrotix.anthill3.domain.source.starteam.StarTeamSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.starteam.StarTeamCleanupCommand;
import com.torrotix.vcsdriver3.starteam.StarTeamGetChangelogCommand;
import com.torrotix.vcsdriver3.starteam.StarTeamGetUsersCommand;
import com.torrotix.vcsdriver3.starteam.StarTeamLabelVersionCommand;
import com.torrotix.vcsdriver3.starteam.StarTeamPopulateWorkspaceCommand;
import com.torrotix.vcsdriver3.starteam.StarTeamRemoteLabelCommand;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 *  StarTeamCommandBuilder
 *      Creates the StarTeam command objects needed for the StarTeam
 *      SourceConfig.
 */
public class StarTeamCommandBuilder extends ShellCommandBuilderBase {

    /**
     * Created eagerly; the private constructor ensures this is the only instance handed out by
     * getInstance.
     */
    private static final StarTeamCommandBuilder instance = new StarTeamCommandBuilder();

    public final static StarTeamCommandBuilder getInstance() {
        return instance;
    }

    private StarTeamCommandBuilder() {
    }

    /**
     * Needs only the work directory and no repository data. It therefore uses the inherited secure
     * values, without the repository password.
     */
    public StarTeamCleanupCommand buildStarTeamCleanupCommand(Path workDirPath) {
        StarTeamCleanupCommand result = new StarTeamCleanupCommand(getSecurePropertyValues());
        result.setWorkDirectory(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    public StarTeamPopulateWorkspaceCommand buildStarTeamCheckoutCommand(
            StarTeamSourceConfig config, 
            StarTeamModule module, Date workspaceDate, 
            JobTrace jobTrace, Path workDirPath) {
        // The secure set includes the repository password, so getPassword runs here and again when
        // setPassword is called below. A password script is therefore evaluated twice per build.
        StarTeamPopulateWorkspaceCommand result = new StarTeamPopulateWorkspaceCommand(getSecurePropertyValues(config));
        StarTeamRepository repo = config.getRepository();
        result.setWorkDirectory(workDirPath);
        result.setServer(resolve(repo.getServer()));
        result.setPort(resolve(repo.getPort()));
        result.setUser(resolve(repo.getUsername()));
        result.setPassword(getPassword(repo));
        result.setPassFileName(resolve(repo.getPassFile()));
        result.setProject(resolve(module.getProject()));
        result.setView(resolve(module.getView()));
        result.setFolder(resolve(module.getPath()));
        // The command path is set as a resolved String here, whereas the jar path further down is
        // wrapped in a VString.
        result.setCommandPath(resolve(repo.getCommandPath()));
        
        // A new SimpleDateFormat is built on each call from the resolved pattern. A malformed
        // pattern makes the SimpleDateFormat constructor throw IllegalArgumentException.
        if (repo.getDateFormat() != null) {
            result.setDateFormat(new SimpleDateFormat(resolve(repo.getDateFormat())));
        }
        
        // The label comes from the module's label script, not from a plain label field.
        String label = module.getLabelScript();
        
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        
        // Label and date are mutually exclusive here. An archived build life that has an
        // anthill.buildlife.label property uses that sanitized value. Otherwise a non-empty script
        // is resolved. Only when neither applies is workspaceDate set. For example, an empty
        // script on a build life that is not archived checks out by date.
        if (buildLife != null && buildLife.isArchived()
                && PropertyLookup.getValue("anthill.buildlife.label") != null) {

            result.setLabel(repo.sanitizeLabel(
                    PropertyLookup.getValue("anthill.buildlife.label")));
        } 
        else if (!StringUtils.isEmpty(label)) { 
            result.setLabel(resolve(label));
        }
        else {
            result.setDate(workspaceDate);
        }

        addEnvironmentVariables(result);
        return result;
    }

    public StarTeamGetChangelogCommand buildStarTeamGetChangelogCommand(
            StarTeamSourceConfig config, StarTeamModule module, 
            Date startDate, Date endDate, Path changeLogPath,
            JobTrace jobTrace, Path workDirPath) {
        StarTeamGetChangelogCommand result = new StarTeamGetChangelogCommand(getSecurePropertyValues(config));
        StarTeamRepository repo = config.getRepository();
        result.setWorkDirectory(workDirPath);
        result.setServer(resolve(repo.getServer()));
        result.setPort(resolve(repo.getPort()));
        result.setUser(resolve(repo.getUsername()));
        result.setPassword(getPassword(repo));
        result.setPassFileName(resolve(repo.getPassFile()));
        result.setProject(resolve(module.getProject()));
        result.setView(resolve(module.getView()));
        result.setFolder(resolve(module.getPath()));
        result.setCommandPath(resolve(repo.getCommandPath()));
        // The jar path is set for the changelog and users commands only. The checkout and label
        // builders leave it unset.
        result.setJarPath(new VString(resolve(repo.getJarFile())));
        
        if (repo.getDateFormat() != null) {
            result.setDateFormat(new SimpleDateFormat(resolve(repo.getDateFormat())));
        }
        
        result.setChangelogXmlFilePath(changeLogPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        // Exclusions come from the source config, not the repository, so they can differ per
        // configuration sharing one repository.
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());

        addEnvironmentVariables(result);
        return result;
    }

    public StarTeamGetUsersCommand buildStarTeamGetUsersCommand(
            StarTeamSourceConfig config, StarTeamModule module, 
            Date startDate, Date endDate, 
            JobTrace jobTrace, Path workDirPath) {
        StarTeamGetUsersCommand result = new StarTeamGetUsersCommand(getSecurePropertyValues(config));
        StarTeamRepository repo = config.getRepository();
        result.setWorkDirectory(workDirPath);
        result.setServer(resolve(repo.getServer()));
        result.setPort(resolve(repo.getPort()));
        result.setUser(resolve(repo.getUsername()));
        result.setPassword(getPassword(repo));
        result.setPassFileName(resolve(repo.getPassFile()));
        result.setProject(resolve(module.getProject()));
        result.setView(resolve(module.getView()));
        result.setFolder(resolve(module.getPath()));
        result.setCommandPath(resolve(repo.getCommandPath()));
        result.setJarPath(new VString(resolve(repo.getJarFile())));
        
        if (repo.getDateFormat() != null) {
            result.setDateFormat(new SimpleDateFormat(resolve(repo.getDateFormat())));
        }
        
        // The users command gets the same date window as the changelog, but with no output path or
        // exclude lists.
        result.setStartDate(startDate);
        result.setEndDate(endDate);

        addEnvironmentVariables(result);
        return result;
    }
 
    
    public StarTeamLabelVersionCommand buildStarTeamLabelCommand(
            StarTeamSourceConfig config, StarTeamModule module, 
            String label, Date date, String message,
            JobTrace jobTrace, Path workDirPath) {
        StarTeamLabelVersionCommand result = new StarTeamLabelVersionCommand(getSecurePropertyValues(config));
        StarTeamRepository repo = config.getRepository();
        result.setWorkDirectory(workDirPath);
        result.setServer(resolve(repo.getServer()));
        result.setPort(resolve(repo.getPort()));
        result.setUser(resolve(repo.getUsername()));
        result.setPassword(getPassword(repo));
        result.setPassFileName(resolve(repo.getPassFile()));
        result.setProject(resolve(module.getProject()));
        result.setView(resolve(module.getView()));
        result.setFolder(resolve(module.getPath()));
        result.setCommandPath(resolve(repo.getCommandPath()));
        if (repo.getDateFormat() != null) {
            result.setDateFormat(new SimpleDateFormat(resolve(repo.getDateFormat())));
        }
        
        // The date, the label and the message all come from the arguments. The label and message
        // are resolved; the date is set as given.
        result.setDate(date);
        result.setLabel(resolve(label));
        result.setMessage(resolve(message));

        addEnvironmentVariables(result);
        return result;
    }
    
    
    /**
     * No work directory is set, unlike every other builder method in this class. The command is
     * configured only with server-side data.
     */
    public StarTeamRemoteLabelCommand buildStarTeamRemoteLabelCommand(
            StarTeamSourceConfig config, StarTeamModule module, 
            String label, String replaceLabel, Date date, String message,
            JobTrace jobTrace) {
        StarTeamRemoteLabelCommand result = new StarTeamRemoteLabelCommand(getSecurePropertyValues(config));
        StarTeamRepository repo = config.getRepository();
        result.setServer(resolve(repo.getServer()));
        result.setPort(resolve(repo.getPort()));
        result.setUser(resolve(repo.getUsername()));
        result.setPassword(getPassword(repo));
        result.setPassFileName(resolve(repo.getPassFile()));
        result.setProject(resolve(module.getProject()));
        result.setView(resolve(module.getView()));
        result.setFolder(resolve(module.getPath()));
        result.setCommandPath(resolve(repo.getCommandPath()));
        if (repo.getDateFormat() != null) {
            result.setDateFormat(new SimpleDateFormat(resolve(repo.getDateFormat())));
        }
        
        result.setDate(date);
        result.setLabel(resolve(label));
        // The replace label is resolved in the same way as the new label. Both go to the command
        // for the driver to apply.
        result.setReplaceLabel(resolve(replaceLabel));
        result.setMessage(resolve(message));

        addEnvironmentVariables(result);
        return result;
    }

    
    
    /**
     * The stored password is preferred. The script is evaluated only when the password is null and
     * a script is configured; when both are null, null is returned.
     */
    private String getPassword(StarTeamRepository repo) {
        if (repo.getPassword() == null && repo.getPasswordScript() != null) {
            return ParameterResolver.resolve(repo.getPasswordScript());
        }
        
        return repo.getPassword();
    }
    
    /**
     * Adds the repository password to the set returned by
     * ParameterResolver.getSecurePropertyValues. When getPassword yields null, that null is what
     * gets added.
     */
    private Set<String> getSecurePropertyValues(StarTeamSourceConfig config) {
        Set<String> result = ParameterResolver.getSecurePropertyValues();
        StarTeamRepository repo = config.getRepository();
        String pass = getPassword(repo);
        result.add(pass);
        return result;
    }
}
