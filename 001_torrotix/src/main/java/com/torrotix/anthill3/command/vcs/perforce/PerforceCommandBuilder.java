package com.torrotix.anthill3.command.vcs.perforce;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.perforce.PerforceRepository;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.perforce.PerforceCleanupCommand;
import com.torrotix.vcsdriver3.perforce.PerforceCreateClientspecCommand;
import com.torrotix.vcsdriver3.perforce.PerforceDeleteClientspecCommand;
import com.torrotix.vcsdriver3.perforce.PerforceGetChangelogCommand;
import com.torrotix.vcsdriver3.perforce.PerforceGetClientInfoCommand;
import com.torrotix.vcsdriver3.perforce.PerforceGetUsersCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLabelVersionCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLoginCommand;
import com.torrotix.vcsdriver3.perforce.PerforceLogoutCommand;
import com.torrotix.vcsdriver3.perforce.PerforcePopulateWorkspaceCommand;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/*
 * Builder class for Perforce commands; singleton so other objects don't have to keep creating them to generate commands.
 *
 * All commands will be set up by this builder when Agent-side commands are requested.
 *
 */
public class PerforceCommandBuilder extends ShellCommandBuilderBase{
    /**
     * Created eagerly when the class loads. Each build method creates a new command object, and
     * this class declares no other fields, so all callers share one instance.
     */
    private static final PerforceCommandBuilder instance = new PerforceCommandBuilder();
    public final static PerforceCommandBuilder getInstance() {
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the builder.
     */
    private PerforceCommandBuilder() {
    }

    
    /**
     * This utility method generates a generic GetClientInfoCommand object
     * based on the supplied information.  This method also handles all
     * script resolution.
     * 
     * @param config       the SourceConfig info object
     * @param jobTrace     the JobTrace
     * @param isLoggedIn   True if already logged in.
     * @param ticketFile   Path to the ticket file.  Can be null.
     * @return a generic PerforceGetClientInfoCommand
     */
    public PerforceGetClientInfoCommand buildPerforceGetClientInfoCommand(PerforceSourceConfig config, JobTrace jobTrace,
            boolean isLoggedIn, String ticketFile) {
        PerforceGetClientInfoCommand result = null;
        
        // Every builder reads connection settings from the repository and client settings from the
        // source config. The command path, port, username and charsets are script-resolved on each
        // call.
        PerforceRepository repo = config.getRepository();
        result = new PerforceGetClientInfoCommand(getSecurePropertyValues());
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        // The client name comes already resolved from the config, so unlike the repository fields
        // it is not passed through resolve.
        result.setClient(config.getResolvedClientName());
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        // When the caller is already logged in, no password is set. The command then relies on the
        // session or on the ticket file set below.
        if (!isLoggedIn) {
            result.setPassword(getPassword(repo));
        }
        // Set whether or not a password was supplied. A null ticket file is passed through
        // unchanged.
        result.setTicketFile(ticketFile);
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        // Called as the last step in every builder, after all command fields have been set.
        addEnvironmentVariables(result);
        return result;
    }
    
    
    /**
     * This utility method builds a generic PerforceCleanupCommand object
     * based on the supplied information.  This method also handles all
     * script resolution.
     * 
     * @param config       the SourceConfig info object
     * @param workDirPath  the pathToWorkingDirectory (Path)
     * @param jobTrace     the JobTrace
     * @return a generic PerforceCleanupCommand
     */
    public PerforceCleanupCommand buildPerforceCleanupCommand(PerforceSourceConfig config, Path workDirPath, JobTrace jobTrace) {
        // Every command is constructed with getSecurePropertyValues().
        PerforceCleanupCommand result = new PerforceCleanupCommand(getSecurePropertyValues());
        PerforceRepository repo = config.getRepository();
        result.setWorkspacePath(new VString(workDirPath.getPathStr()));
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        // Unlike most builders here, cleanup always sets the password and never sets a ticket
        // file, so it does not honour an existing login.
        result.setPassword(getPassword(repo));
        result.setClient(config.getResolvedClientName());
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        addEnvironmentVariables(result);
        return result;
    }
    

    /**
     * This utility method generates a generic CreateClientspecCommand object 
     * based on the supplied information.  This method also handles all
     * script resolution.
     * 
     * @param config       the SourceConfig info object
     * @param jobTrace     the JobTrace
     * @param isLoggedIn   True if already logged in.
     * @param ticketFile   Path to the ticket file.  Can be null.
     * @return a generic PerforceCreateClientspecCommand
     */
    public PerforceCreateClientspecCommand buildPerforceCreateClientspecCommand(PerforceSourceConfig config, JobTrace jobTrace,
            boolean isLoggedIn, String ticketFile) {
        PerforceCreateClientspecCommand result = null;
        
        PerforceRepository repo = config.getRepository();
        result = new PerforceCreateClientspecCommand(getSecurePropertyValues());
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        result.setClient(config.getResolvedClientName());
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        if (!isLoggedIn) {
            result.setPassword(getPassword(repo));
        }
        // The resolved client name serves as both the client and the name of the clientspec to
        // create.
        result.setClientspecNameScript(config.getResolvedClientName());
        result.setTemplateName(config.getResolvedClientspecTemplateName());
        result.setTicketFile(ticketFile);
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        // The workspace path is set only when a work dir script is configured. It is resolved from
        // that script's path script rather than taken from a Path argument.
        if (config.getWorkDirScript() != null) {
            String resolvedPath = resolve(config.getWorkDirScript().getPathScript());
            result.setWorkspacePath(new VString(resolvedPath));
        }
        addEnvironmentVariables(result);
        return result;
    }
    

    /**
     * This utility method generates a generic DeleteClientspecCommand object 
     * based on the supplied information.  This method also handles all
     * script resolution.
     * 
     * @param config       the SourceConfig info object
     * @param jobTrace     the JobTrace
     * @param isLoggedIn   True if already logged in.
     * @param ticketFile   Path to the ticket file.  Can be null.
     * @return a generic PerforceDeleteClientspecCommand
     */
    public PerforceDeleteClientspecCommand buildPerforceDeleteClientspecCommand(PerforceSourceConfig config, JobTrace jobTrace,
            boolean isLoggedIn, String ticketFile) {
        PerforceDeleteClientspecCommand result = null;
        
        PerforceRepository repo = config.getRepository();
        result = new PerforceDeleteClientspecCommand(getSecurePropertyValues());
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        result.setClient(config.getResolvedClientName());
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        if (!isLoggedIn) {
            result.setPassword(getPassword(repo));
        }
        // Deletes the clientspec named after the resolved client, the same name the create builder
        // uses.
        result.setClientspecNameScript(config.getResolvedClientName());
        result.setTicketFile(ticketFile);
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        addEnvironmentVariables(result);
        return result;
    }
    

    /**
     * This utility method generates a generic PopulateWorkspaceCommand object
     * based on the supplied information.  This method also handles all
     * script resolution.
     * 
     * @param config the SourceConfig info object
     * @param date the date of the build revision, or null to get the latest
     *        possible version
     * @param timezoneDifference a double representing the amount of time to
     *        subtract from the timestamps retrieved from the server to compensate
     *        for the server's timezone, in minutes (may be fractional)
     * @param workDirPath the path to use as the working directory
     * @param forceSync  Force a sync without overwriting local changes.
     * @param doNotUpdateHaveList  Do not update Perforce's internal "have-
     *           list".  This option causes Perforce to sync files down to
     *           the local workspace, but not to mark them as existing.  This
     *           will cause Perforce to attempt to sync those files in the
     *           future.
     * @param jobTrace the JobTrace
     * @param isLoggedIn  True if already logged in.
     * @param ticketFile   Path to the ticket file.  Can be null.
     * @return a generic PerforcePopulateWorkspaceCommand
     */
    public PerforcePopulateWorkspaceCommand buildPerforcePopulateWorkspaceCommand(PerforceSourceConfig config, 
            Date date, double timezoneDifference, TimeZone serverTimezone, 
            Path workDirPath, boolean forceSync, boolean doNotUpdateHaveList,
            JobTrace jobTrace, boolean isLoggedIn, String ticketFile) {

        PerforceRepository repo = config.getRepository();
        PerforcePopulateWorkspaceCommand result = 
              new PerforcePopulateWorkspaceCommand(getSecurePropertyValues());
        result.setWorkspacePath(new VString(workDirPath.getPathStr()));
        result.setClient(config.getResolvedClientName());
        // Copies the config's setting for preserving files without a label to the command
        // unchanged.
        result.setPreserveUnlabeledFiles(config.getPreserveFilesWithoutLabel());
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        if (!isLoggedIn) {
            result.setPassword(getPassword(repo));
        }
        // Given in minutes and may be fractional, per the javadoc. For example, 330 subtracts five
        // and a half hours from server timestamps. The server time zone is passed alongside it.
        result.setTimeDifference(timezoneDifference);
        result.setServerTimezone(serverTimezone);
        result.setForceSync(forceSync);
        result.setDoNotUpdateHaveList(doNotUpdateHaveList);

        // Figure out what label to use when archiving
        String label = config.getLabelScript();
        // Label precedence, highest first: the label stored on an archived build life, then the
        // configured label script, then the date.
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // The archived branch needs three things together: a current build life, that build life
        // being archived, and a non-null "anthill.buildlife.label" property. If any one is
        // missing, the configured label script or the date is used instead.
        if ((buildLife != null) && (buildLife.isArchived()) && (PropertyLookup.getValue("anthill.buildlife.label") != null)) {
            // inside an archived build life, use the label stored as a build life property
            result.setLabel(repo.sanitizeLabel(PropertyLookup.getValue("anthill.buildlife.label")));
        } else if (!StringUtils.isEmpty(label)) {
            // Only labels taken from the build life property go through repo.sanitizeLabel. The
            // configured label script is resolved but not sanitized.
            result.setLabel(resolve(label));
        } else if (date != null) {
            // Reached only when there is no archived label and the label script is null or empty.
            // Any label set above means the date argument is ignored, even when it is non-null. If
            // neither a label nor a date is set, the command is left with neither, which the
            // javadoc describes as syncing the latest version.
            result.setDate(date);
        }

        result.setTicketFile(ticketFile);
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        addEnvironmentVariables(result);
        return (result);
    }
    

    /**
     * This utility method generates a generic GetChangelogCommand object 
     * based on the supplied information.  This method also handles all
     * script resolution.
     * 
     * @param config the SourceConfig info object
     * @param startDate the start date of the changes to retrieve
     * @param endDate the end date of the changes to retrieve
     * @param timezoneDifference a double representing the amount of time to 
     *        subtract from the timestamps retrieved from the server to compensate
     *        for the server's timezone, in minutes (may be fractional)
     * @param changeLogPath the path to which to save the changelog
     * @param workDirPath the path to use as the working directory
     * @return a generic PerforceGetChangelogCommand
     */
    public PerforceGetChangelogCommand buildPerforceGetChangelogCommand(PerforceSourceConfig config, 
            Date startDate, Date endDate, double timezoneDifference, TimeZone serverTimezone,
            Path changeLogPath, Path workDirPath, 
            JobTrace jobTrace, boolean isLoggedIn, String ticketFile) {

        PerforceRepository repo = config.getRepository();
        PerforceGetChangelogCommand result = 
              new PerforceGetChangelogCommand(getSecurePropertyValues());
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        if (!isLoggedIn) {
            result.setPassword(getPassword(repo));
        }
        // The start and end dates are passed through without a null check.
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setTimezoneDifference(timezoneDifference);
        result.setServerTimezone(serverTimezone);
        // workDirPath is dereferenced directly, so it must not be null here. The same holds in
        // every builder that takes a workDirPath.
        result.setWorkspacePath(new VString(workDirPath.getPathStr()));
        result.setChangelogXmlFilePath(changeLogPath);
        result.setClient(config.getResolvedClientName());
        // User and file path exclusions are passed straight from the config and are not resolved.
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        result.setTicketFile(ticketFile);
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        addEnvironmentVariables(result);
        return result;
    }
    

    /**
     * This utility method generates a generic GetUsersCommand object
     * based on the supplied information.  This method also handles all
     * script resolution.
     * 
     * @param config the SourceConfig info object
     * @param startDate the start date of the changes to look at
     * @param endDate the end date of the changes to look at
     * @param timezoneDifference a double representing the amount of time to 
     *        subtract from the timestamps retrieved from the server to compensate
     *        for the server's timezone, in minutes (may be fractional)
     * @param workDirPath the path to use as the working directory
     * @return a generic PerforceGetUsersCommand
     */
    public PerforceGetUsersCommand buildPerforceGetUsersCommand(PerforceSourceConfig config, 
            Date startDate, Date endDate, double timezoneDifference,TimeZone serverTimezone, 
            Path workDirPath, 
            JobTrace jobTrace, boolean isLoggedIn, String ticketFile) {

        PerforceRepository repo = config.getRepository();
        PerforceGetUsersCommand result = 
            new PerforceGetUsersCommand(getSecurePropertyValues());
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        if (!isLoggedIn) {
            result.setPassword(getPassword(repo));
        }
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setTimezoneDifference(timezoneDifference);
        result.setServerTimezone(serverTimezone);
        result.setWorkspacePath(new VString(workDirPath.getPathStr()));
        result.setClient(config.getResolvedClientName());
        result.setTicketFile(ticketFile);
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        addEnvironmentVariables(result);
        return result;
    }
    

    /**
     * This utility method generates a generic PerforceLabelCommand object 
     * based on the supplied information.  This method also handles all 
     * script resolution.
     * 
     * @param config the SourceConfig info object
     * @param label the label to apply
     * @param workDirPath the path to use as the working directory
     * @return a generic PerforceLabelCommand
     */
    public PerforceLabelVersionCommand buildPerforceLabelCommand(PerforceSourceConfig config, 
            String label, String message, String[] depotPathArray, Path workDirPath, 
            JobTrace jobTrace, boolean isLoggedIn, String ticketFile) {

        PerforceRepository repo = config.getRepository();
        PerforceLabelVersionCommand result = 
            new PerforceLabelVersionCommand(getSecurePropertyValues());
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        if (!isLoggedIn) {
            result.setPassword(getPassword(repo));
        }
        // Both the label and the message may contain scripts and are resolved here. The depot path
        // array is passed through as given.
        result.setLabel(resolve(label));
        result.setMessage(resolve(message));
        // The depot path array is passed through as given, without resolution.
        result.setDepotPathArray(depotPathArray);
        result.setWorkspacePath(new VString(workDirPath.getPathStr()));
        result.setClient(config.getResolvedClientName());
        // Copies the config's multi-project labelling setting to the command unchanged.
        result.setMultiLabel(config.getIsLabelingMultipleProjects());
        result.setTicketFile(ticketFile);
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        addEnvironmentVariables(result);
        return (result);
    }
    

    /**
     * This utility method generates a generic PerforceLoginCommand object 
     * based on the supplied information.  This method also handles all 
     * script resolution.
     * 
     * @param config the SourceConfig info object
     * @return a generic PerforceLoginCommand
     */
    public PerforceLoginCommand buildPerforceLoginCommand(PerforceSourceConfig config) {

        PerforceLoginCommand result = 
            new PerforceLoginCommand(getSecurePropertyValues());
        PerforceRepository repo = config.getRepository();
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        // Login always carries the password and sets no ticket file. It is the one command that
        // must authenticate with credentials.
        result.setPassword(getPassword(repo));
        result.setClient(config.getResolvedClientName());
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * This utility method generates a generic PerforceLogoutCommand object 
     * based on the supplied information.  This method also handles all 
     * script resolution.
     * 
     * @param config the SourceConfig info object
     * @param ticketFile  File to look for the ticket.  Can be null.
     * @return a generic PerforceLogoutCommand
     */
    public PerforceLogoutCommand buildPerforceLogoutCommand(PerforceSourceConfig config, String ticketFile) {

        // Logout never sets a password. It depends only on the username, client and optional
        // ticket file.
        PerforceLogoutCommand result = 
            new PerforceLogoutCommand(getSecurePropertyValues());
        PerforceRepository repo = config.getRepository();
        result.setCommandPath(new VString(resolve(repo.getCommandPath())));
        result.setPort(resolve(repo.getPort()));
        result.setUsername(resolve(repo.getUsername()));
        result.setClient(config.getResolvedClientName());
        result.setTicketFile(ticketFile);
        result.setCharset(resolve(repo.getCharset()));
        result.setCommandCharset(resolve(repo.getCommandCharset()));
        addEnvironmentVariables(result);
        return result;
    }


    /**
     * Retrieves the password from the provided repository object.
     * 
     * @param repo
     * 
     * @return the password string
     */
    private String getPassword(PerforceRepository repo) {
        // A stored password always wins. The password script is resolved only when no password is
        // stored, so an empty but non-null stored password is returned as is and the script is
        // never consulted.
        if (repo.getPassword() == null) {
            if (repo.getPasswordScript() != null) {
                return ParameterResolver.resolve(
                        repo.getPasswordScript());
            }
        }
        else {
            // Returned verbatim, without script resolution.
            return repo.getPassword();
        }
        // Reached only when both the password and the password script are null. Callers then pass
        // null to setPassword.
        return null;
    }
}
