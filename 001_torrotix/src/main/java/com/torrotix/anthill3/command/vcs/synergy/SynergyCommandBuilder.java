package com.torrotix.anthill3.command.vcs.synergy;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.synergy.SynergyRepository;
import com.torrotix.anthill3.domain.source.synergy.SynergySourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.synergy.SynergyCheckoutCommand;
import com.torrotix.vcsdriver3.synergy.SynergyCleanupCommand;
import com.torrotix.vcsdriver3.synergy.SynergyCreateBaselineCommand;
import com.torrotix.vcsdriver3.synergy.SynergyGetUsersCommand;
import com.torrotix.vcsdriver3.synergy.SynergyQueryTasksCommand;
import com.torrotix.vcsdriver3.synergy.SynergyQueryWorkingProjectSpecCommand;
import com.torrotix.vcsdriver3.synergy.SynergyReconfigureCommand;
import com.torrotix.vcsdriver3.synergy.SynergyReconfigurePropertiesCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStartSessionCommand;
import com.torrotix.vcsdriver3.synergy.SynergyStopSessionCommand;
import com.torrotix.vcsdriver3.synergy.SynergySynchronizeCommand;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton that turns a SynergySourceConfig and its repository into Synergy CLI commands that are
 * ready to run. Each builder first passes getSecurePropertyValues() to the command's constructor
 * and finishes with addEnvironmentVariables, so every command carries the secure values and the
 * environment.
 */
public class SynergyCommandBuilder extends ShellCommandBuilderBase {
    /**
     * Created eagerly when the class loads. The private constructor keeps this the only instance,
     * and the builder holds no other state between calls.
     */
    private static final SynergyCommandBuilder instance = new SynergyCommandBuilder();
    public static final SynergyCommandBuilder getInstance() {
        return instance;
    }
    private SynergyCommandBuilder() {
    }
    
    /**
     * Returns a configured SynergyStartSessionCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param workDirPath
     *          The working directory used for the command.
     *          
     * @return
     *          A configured SynergyStartSessionCommand object.
     */
    public SynergyStartSessionCommand buildSynergyStartSessionCmd(
            SynergySourceConfig sourceConfig, Path workDirPath) {
        // Setup the security sensitive options
        SynergyStartSessionCommand result = new SynergyStartSessionCommand(getSecurePropertyValues());
        
        SynergyRepository repository = sourceConfig.getRepository();
        // Only null is tested here. An empty command path still replaces the command's own
        // setting, while a null one leaves that setting untouched.
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        // The optional engine settings (host, role, home dir, database info dir) are applied only
        // when non-empty. Both null and "" leave them unset on the command.
        if (StringUtils.isNotEmpty(repository.getHost())) {
            result.setEngineHost(new VString(resolve(repository.getHost())));
        }
        
        // Username and database path are set every time with no emptiness check, unlike the
        // optional settings around them.
        result.setUsername(new VString(resolve(repository.getUsername())));
        // The password is not passed through resolve. getPassword returns either the stored value
        // unchanged or the evaluated password script.
        result.setPassword(getPassword(repository));
        result.setDatabasePath(new VString(resolve(repository.getDatabasePath())));
        
        if (StringUtils.isNotEmpty(repository.getRole())) {
            result.setRole(new VString(resolve(repository.getRole())));
        }
        
        if (StringUtils.isNotEmpty(repository.getHomeDir())) {
            result.setHomeDir(new VString(resolve(repository.getHomeDir())));
        }
        
        if (StringUtils.isNotEmpty(repository.getDatabaseInfoDir())) {
            result.setDatabaseInfoDir(new VString(resolve(repository.getDatabaseInfoDir())));
        }
        
        // This boolean flag is copied straight from the repository, since no resolution applies to
        // it.
        result.setUseRemoteClient(repository.isUseRemoteClient());
        result.setWorkDir(workDirPath);

        addEnvironmentVariables(result);

        return result;
    }

    /**
     * Returns a configured SynergyStopSessionCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param workDirPath
     *          The working directory used for the command.
     * @param sessionToken
     *          The session token used for CLI commands.
     *          
     * @return
     *          A configured SynergyStopSessionCommand object.
     */
    public SynergyStopSessionCommand buildSynergyStopSessionCmd(
            SynergySourceConfig sourceConfig, Path workDirPath, String sessionToken) {
        // Setup the security sensitive options
        SynergyStopSessionCommand result = new SynergyStopSessionCommand(getSecurePropertyValues());

        SynergyRepository repository = sourceConfig.getRepository();
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        // The session token is passed through unresolved, as a plain String rather than a VString.
        result.setSessionToken(sessionToken);
        result.setWorkDir(workDirPath);

        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Returns a configured SynergyReconfigureCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param workDirPath
     *          The working directory used for the command.
     * @param sessionToken
     *          The session token used for CLI commands.
     * @param projectSpec
     *          The project specified for the command.
     *          
     * @return
     *          A configured SynergyReconfigureCommand object.
     */
    public SynergyReconfigureCommand buildSynergyReconfigureCmd(
            SynergySourceConfig sourceConfig, Path workDirPath, String sessionToken, String projectSpec) {
        // Setup the security sensitive options
        SynergyReconfigureCommand result = new SynergyReconfigureCommand(getSecurePropertyValues());

        SynergyRepository repository = sourceConfig.getRepository();
        if (repository.getCommandPath() != null) { 
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        result.setSessionToken(sessionToken);
        // Unlike most builders here, the project spec comes from the caller rather than from
        // sourceConfig.getProjectSpec(). The caller therefore chooses which project is
        // reconfigured.
        result.setProjectSpec(new VString(resolve(projectSpec)));
        // Always recursive. No setting in the source config can turn this off.
        result.setRecursive(true);
        result.setWorkDir(workDirPath);

        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Returns a configured SynergySynchronizeCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param workDirPath
     *          The working directory used for the command.
     * @param sessionToken
     *          The session token used for CLI commands.
     * @param projectSpec
     *          The project specified for the command.
     *          
     * @return
     *          A configured SynergySynchronizeCommand object.
     */
    public SynergySynchronizeCommand buildSynergySynchronizeCmd(
            SynergySourceConfig sourceConfig, Path workDirPath, String sessionToken, String projectSpec) {
        // Setup the security sensitive options
        SynergySynchronizeCommand result = new SynergySynchronizeCommand(getSecurePropertyValues());

        SynergyRepository repository = sourceConfig.getRepository();
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath()))); 
        }
        result.setSessionToken(sessionToken);
        // As with reconfigure, the project spec comes from the caller and recursion is always on.
        result.setProjectSpec(new VString(resolve(projectSpec))); 
        result.setRecursive(true);
        result.setWorkDir(workDirPath);

        addEnvironmentVariables(result);

        return result;
    }

    /**
     * Returns a configured SynergyReconfigurePropertiesCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param workDirPath
     *          The working directory used for the command.
     * @param sessionToken
     *          The session token used for CLI commands.
     *          
     * @return
     *          A configured SynergyReconfigurePropertiesCommand object.
     */
    public SynergyReconfigurePropertiesCommand buildSynergyReconfigurePropertiesCmd(
            SynergySourceConfig sourceConfig, Path workDirPath, String sessionToken) {
        // Setup the security sensitive options
        SynergyReconfigurePropertiesCommand result = new SynergyReconfigurePropertiesCommand(getSecurePropertyValues());

        SynergyRepository repository = sourceConfig.getRepository();
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        result.setSessionToken(sessionToken);
        // Here the project spec is read from the source config, not supplied by the caller.
        result.setProjectSpec(new VString(resolve(sourceConfig.getProjectSpec())));
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);

        return result;
    }

    /**
     * Returns a configured SynergyQueryTasksCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param startDate
     *          The start date to get changes that occur between this date and endDate.
     * @param endDate
     *          The end date to get changes that occur between this date and startDate.
     * @param changeLogPath
     *          The path of the change log file.
     * @param workDirPath
     *          The working directory used for the command.
     * @param sessionToken
     *          The session token used for CLI commands.
     *          
     * @return
     *          A configured SynergyQueryTasksCommand object.
     */
    public SynergyQueryTasksCommand buildSynergyQueryTasksCmd(
            SynergySourceConfig sourceConfig, Date startDate, Date endDate, 
            Path changeLogPath, Path workDirPath, String sessionToken) {
        // Setup the security sensitive options
        SynergyQueryTasksCommand result = new SynergyQueryTasksCommand(getSecurePropertyValues());

        SynergyRepository repository = sourceConfig.getRepository();
        
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }

        result.setChangelogXmlFilePath(changeLogPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setProjectSpec(new VString(resolve(sourceConfig.getProjectSpec())));
        // The exclude lists and the repository date format are passed on as stored, without
        // resolve.
        result.setUserExcludeArray(sourceConfig.getUserExcludeArray());
        result.setFileExcludeArray(sourceConfig.getFilepathExcludeArray());
        result.setSessionToken(sessionToken);
        result.setDateFormat(repository.getDateFormat());
        result.setWorkDir(workDirPath);

        addEnvironmentVariables(result);

        return result;
    }
    
    /** 
     * Returns a configured SynergyGetUsersCommand object.
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param startDate
     *          The start date to get changes that occur between this date and endDate.
     * @param endDate
     *          The end date to get changes that occur between this date and startDate.
     * @param workDirPath
     *          The working directory used for the command.
     * @param sessionToken
     *          The session token used for CLI commands.
     *          
     * @return
     *          A configured SynergyGetUsersCommand object.
     *
     */
    public SynergyGetUsersCommand buildSynergyGetUsersCmd(
            SynergySourceConfig sourceConfig, Date startDate, Date endDate, Path workDirPath,
            String sessionToken) {
        // Setup the security sensitive options
        SynergyGetUsersCommand result = new SynergyGetUsersCommand(getSecurePropertyValues());
        
        SynergyRepository repository = sourceConfig.getRepository();

        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        // Dates are passed as given. Unlike the task query, no exclude lists or change log file
        // apply here.
        result.setSessionToken(sessionToken);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setProjectSpec(new VString(resolve(sourceConfig.getProjectSpec())));
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Returns a configured SynergyCreateBaselineCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param tag
     *          The tag for the baseline.
     * @param workDirPath
     *          The working directory (not set on the command).
     * @param sessionToken
     *          The session token used for CLI commands.
     *          
     * @return
     *          A configured SynergyCreateBaselineCommand object.
     */
    public SynergyCreateBaselineCommand buildSynergyCreateBaselineCmd(
            SynergySourceConfig sourceConfig, String tag, Path workDirPath, String sessionToken) {
        // Setup the security sensitive options
        SynergyCreateBaselineCommand result = new SynergyCreateBaselineCommand(getSecurePropertyValues());

        SynergyRepository repository = sourceConfig.getRepository();
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        result.setProjectSpec(new VString(resolve(sourceConfig.getProjectSpec())));
        // The tag becomes the baseline name after resolve. Release and purpose are taken from the
        // source config.
        result.setBaselineName(new VString(resolve(tag)));
        result.setSessionToken(sessionToken);
        result.setRelease(new VString(resolve(sourceConfig.getRelease())));
        result.setPurpose(new VString(resolve(sourceConfig.getPurpose())));

        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Returns a configured SynergyCleanupCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration (not used by this command).
     * @param workDirPath
     *          The working directory is used by the command. 
     *          
     * @return
     *          A configured SynergyCleanupCommand object.
     */
    public SynergyCleanupCommand buildSynergyCleanupCmd(SynergySourceConfig sourceConfig, Path workDirPath) {
        // Setup the security sensitive options
        SynergyCleanupCommand result = new SynergyCleanupCommand(getSecurePropertyValues());

        // Cleanup needs only the working directory. No command path, session token or repository
        // settings are applied.
        result.setWorkDir(workDirPath);

        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Returns a configured SynergyQueryWorkingProjectSpecCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param workDirPath
     *          The working directory used for the command.
     * @param sessionToken
     *          The session token used for CLI commands.
     *          
     * @return
     *          A configured SynergyQueryWorkingProjectSpecCommand object.
     */
    public SynergyQueryWorkingProjectSpecCommand buildSynergyQueryWorkingProjectSpecCmd(
            SynergySourceConfig sourceConfig, Path workDirPath, String sessionToken) {
        // Setup the security sensitive options
        SynergyQueryWorkingProjectSpecCommand result = new SynergyQueryWorkingProjectSpecCommand(getSecurePropertyValues());

        SynergyRepository repository = sourceConfig.getRepository();

        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        result.setSessionToken(sessionToken);
        result.setProjectSpec(new VString(resolve(sourceConfig.getProjectSpec())));
        // Alongside the session token, this query also receives the resolved repository username.
        result.setUsername(new VString(resolve(repository.getUsername())));
        result.setWorkDir(workDirPath);

        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Returns a configured SynergyCheckoutCommand object. 
     * 
     * @param sourceConfig
     *          The source configuration to get the repository that has all the configuration.
     * @param workDirPath
     *          The working directory used for the command.
     * @param sessionToken
     *          The session token used for CLI commands.
     *          
     * @return
     *          A configured SynergyCheckoutCommand object.
     */
    public SynergyCheckoutCommand buildSynergyCheckoutCmd(
            SynergySourceConfig sourceConfig, Path workDirPath, String sessionToken) {
        // Setup the security sensitive options
        SynergyCheckoutCommand result = new SynergyCheckoutCommand(getSecurePropertyValues());

        SynergyRepository repository = sourceConfig.getRepository();
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        result.setSessionToken(sessionToken);
        result.setProjectSpec(new VString(resolve(sourceConfig.getProjectSpec())));
        result.setRelease(new VString(resolve(sourceConfig.getRelease())));
        result.setPurpose(new VString(resolve(sourceConfig.getPurpose())));
        // Reconf, tag and versions are resolved like the other source-config values. Each is
        // wrapped in a VString whether or not it is empty.
        result.setReconf(new VString(resolve(sourceConfig.getReconf())));
        result.setTag(new VString(resolve(sourceConfig.getTag())));
        result.setVersions(new VString(resolve(sourceConfig.getVersions())));
        result.setWorkDir(workDirPath);

        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Returns the PasswordScript value or the Password string.
     * 
     * @param repo
     *          The {@link SynergyRepository} to get the password from.
     * 
     * @return
     *          The password to authenticate with.
     */
    protected String getPassword(SynergyRepository repo) {
        // A stored password wins whenever it is non-null, even if it is empty. The password script
        // is evaluated only when no password is stored. The script goes through ParameterResolver
        // directly, not through this builder's resolve. If both are null, the result is null.
        if (repo.getPassword() == null && repo.getPasswordScript() != null) {
            return ParameterResolver.resolve(repo.getPasswordScript());
        } else {
            return repo.getPassword();
        }
    }
    
    @Override
    /**
     * {@inheritDoc}
     */
    protected Set<String> getSecurePropertyValues() {
        return super.getSecurePropertyValues();
    }

    @Override
    /**
     * {@inheritDoc}
     */
    protected String resolve(String value) {
        return super.resolve(value);
    }
}
