/*
 * Turns an Integrity source configuration into ready-to-run Integrity command objects for
 * creating, updating and dropping sandboxes, reading changelogs and users, labelling versions, and
 * locking and unlocking projects. Callers reach it through the single shared instance, call one
 * build method, and get back a command with its work directory set. Every build method follows the
 * same order. It constructs the command with getSecurePropertyValues(), copies the repository
 * connection settings (optional command path, then hostname, port, username and password) through
 * resolve, adds the options for that operation, sets the work directory, and calls
 * addEnvironmentVariables just before returning. No state is kept between calls beyond that
 * instance.
 */
package com.torrotix.anthill3.command.vcs.integrity;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.integrity.IntegrityRepository;
import com.torrotix.anthill3.domain.source.integrity.IntegritySourceConfig;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.integrity.IntegrityCreateSandboxCommand;
import com.torrotix.vcsdriver3.integrity.IntegrityDropSandboxCommand;
import com.torrotix.vcsdriver3.integrity.IntegrityGetChangelogCommand;
import com.torrotix.vcsdriver3.integrity.IntegrityGetUsersCommand;
import com.torrotix.vcsdriver3.integrity.IntegrityLabelVersionCommand;
import com.torrotix.vcsdriver3.integrity.IntegrityLockProjectCommand;
import com.torrotix.vcsdriver3.integrity.IntegrityUnlockProjectCommand;
import com.torrotix.vcsdriver3.integrity.IntegrityUpdateSandboxCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Builder for Integrity commands
 */
public class IntegrityCommandBuilder extends ShellCommandBuilderBase {
    /**
     * Created eagerly when the class loads. Together with the private constructor, this is the
     * only instance, and getInstance returns this same object to every caller.
     */
    private static final IntegrityCommandBuilder instance = new IntegrityCommandBuilder();
    
    public static final IntegrityCommandBuilder getInstance() {
        return instance;
    }
    
    /**
     * Private, so instances come only from the static field above.
     */
    private IntegrityCommandBuilder() {
    }
    
    /**
     * @return an IntegrityCreateSandboxCommand
     */
    public IntegrityCreateSandboxCommand buildIntegrityCreateSandboxCmd (
            IntegritySourceConfig config,
            Path workDirPath) {
        // The command starts from getSecurePropertyValues(), as in every builder here, before any
        // field is filled in.
        IntegrityCreateSandboxCommand result = new IntegrityCreateSandboxCommand(
            getSecurePropertyValues());
        IntegrityRepository repository = config.getRepository();
        
        // Only a null command path is skipped. An empty string still reaches setCommandPath,
        // passed through resolve and wrapped in a VString.
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        result.setHostname(resolve(repository.getHostname()));
        result.setPort(resolve(repository.getPort()));
        result.setUsername(resolve(repository.getUsername()));
        result.setPassword(resolve(repository.getPassword()));
        
        // The project file name is optional. The project directory on the next step is set
        // unconditionally, after resolve, even when empty.
        if (StringUtils.isNotEmpty(config.getProjectFileName())) {
            result.setProjectFileName(resolve(config.getProjectFileName()));
        }
        result.setProjectDir(resolve(config.getProjectDir()));
        
        // Branch takes precedence over tag. With branch "main" and tag "rel-1", only the branch is
        // set. With branch "" and tag "rel-1", only the tag is set. With both empty, neither is
        // set.
        if (StringUtils.isNotEmpty(config.getBranch())) {
            result.setBranch(resolve(config.getBranch()));
        }
        else if (StringUtils.isNotEmpty(config.getTag())) {
            // The tag is resolved first and the resolved text then goes to the repository's
            // sanitizeLabel. Sanitizing therefore applies to the final value, not to the raw
            // config string.
            String sanitizedLabel = repository.sanitizeLabel(resolve(config.getTag()));
            result.setTag(sanitizedLabel);
        }
        
        result.setWorkDir(workDirPath);
        
        // Called after all setters, so it sees the fully configured command, as in every builder
        // in this class.
        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * @return an IntegrityDropSandboxCommand
     */
    public IntegrityDropSandboxCommand buildIntegrityDropSandboxCmd(
            IntegritySourceConfig config,
            String deleteMethod,
            Path workDirPath) {
        // Unlike sandbox creation, no project directory, branch or tag is set. The command gets
        // the connection settings, an optional delete method and an optional project file name.
        IntegrityDropSandboxCommand result =
            new IntegrityDropSandboxCommand(getSecurePropertyValues());
        
        IntegrityRepository repository = config.getRepository();
        
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        result.setHostname(resolve(repository.getHostname()));
        result.setPort(resolve(repository.getPort()));
        result.setUsername(resolve(repository.getUsername()));
        result.setPassword(resolve(repository.getPassword()));
        
        // For a null or empty deleteMethod, setDeleteMethod is not called. Otherwise the value
        // passes through resolve.
        if (StringUtils.isNotEmpty(deleteMethod)) {
            result.setDeleteMethod(resolve(deleteMethod));
        }
        
        if (StringUtils.isNotEmpty(config.getProjectFileName())) {
            result.setProjectFileName(resolve(config.getProjectFileName()));
        }
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * @return an IntegrityGetChangelogCommand
     */
    public IntegrityGetChangelogCommand buildIntegrityGetChangelogCmd(
            IntegritySourceConfig config,
            Date startDate, 
            Date endDate,
            Path changeLogPath,
            Path workDirPath) {
        IntegrityGetChangelogCommand result = new IntegrityGetChangelogCommand(
            getSecurePropertyValues());
        IntegrityRepository repository = config.getRepository();
        
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        result.setHostname(resolve(repository.getHostname()));
        result.setPort(resolve(repository.getPort()));
        result.setUsername(resolve(repository.getUsername()));
        result.setPassword(resolve(repository.getPassword()));
        
        // isNotBlank also skips whitespace-only values, so a format of "   " is ignored. Unlike
        // the other strings, the date format is passed on without resolve.
        if (StringUtils.isNotBlank(repository.getDateFormat())) {
            result.setDateFormat(repository.getDateFormat());
        }
        
        // The changelog output path and the start and end dates come straight from the caller,
        // unchanged.
        result.setChangelogXmlFilePath(changeLogPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        // Here the project file name is set unconditionally, even when empty. The sandbox, lock,
        // unlock and update builders guard it with isNotEmpty.
        result.setProjectFileName(resolve(config.getProjectFileName()));
        // Both exclude arrays are handed over exactly as the config returns them, without resolve.
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * @return an IntegrityGetUsersCommand
     */
    public IntegrityGetUsersCommand buildIntegrityGetUsersCmd(
            IntegritySourceConfig config,
            Date startDate, 
            Date endDate, 
            Path workDirPath) {
        // Uses the same connection and date-format handling as the changelog builder, but without
        // the output path and exclude lists.
        IntegrityGetUsersCommand result = new IntegrityGetUsersCommand(
            getSecurePropertyValues());
        IntegrityRepository repository = config.getRepository();
        
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        result.setHostname(resolve(repository.getHostname()));
        result.setPort(resolve(repository.getPort()));
        result.setUsername(resolve(repository.getUsername()));
        result.setPassword(resolve(repository.getPassword()));
        
        if (StringUtils.isNotBlank(repository.getDateFormat())) {
            result.setDateFormat(repository.getDateFormat());
        }
        
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setProjectFileName(resolve(config.getProjectFileName()));
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * @return an IntegrityLabelVersionCommand
     */
    public IntegrityLabelVersionCommand buildIntegrityLabelVersionCmd(
            IntegritySourceConfig config,
            String label,
            String message,
            Path workDirPath) {
        // Labelling sets no project directory or file name. The label is always resolved and set;
        // the message only when non-empty.
        IntegrityLabelVersionCommand result = new IntegrityLabelVersionCommand(
            getSecurePropertyValues());
        
        IntegrityRepository repository = config.getRepository();
        
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        result.setHostname(resolve(repository.getHostname()));
        result.setPort(resolve(repository.getPort()));
        result.setUsername(resolve(repository.getUsername()));
        result.setPassword(resolve(repository.getPassword()));
        result.setLabel(resolve(label));
        
        if (StringUtils.isNotEmpty(message)) {
            result.setMessage(resolve(message));
        }
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * @return an IntegrityLockProjectCommand
     */
    public IntegrityLockProjectCommand buildIntegrityLockProjectCmd(
            IntegritySourceConfig config,
            String cpid,
            Path workDirPath) {
        // The lock builder sets the project directory unconditionally and the project file name
        // only when non-empty.
        IntegrityLockProjectCommand result = new IntegrityLockProjectCommand(
            getSecurePropertyValues());
        
        IntegrityRepository repository = config.getRepository();
        
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        result.setHostname(resolve(repository.getHostname()));
        result.setPort(resolve(repository.getPort()));
        result.setUsername(resolve(repository.getUsername()));
        result.setPassword(resolve(repository.getPassword()));
        result.setProjectDir(resolve(config.getProjectDir()));
        
        if (StringUtils.isNotEmpty(config.getProjectFileName())) {
            result.setProjectFileName(resolve(config.getProjectFileName()));
        }
        
        // The cpid is copied as given, without resolve, and only when non-empty.
        if (StringUtils.isNotEmpty(cpid)) {
            result.setCpid(cpid);
        }
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * @return an IntegrityUnlockProjectCommand
     */
    public IntegrityUnlockProjectCommand buildIntegrityUnlockProjectCmd(
            IntegritySourceConfig config,
            Path workDirPath) {
        // Mirrors the lock builder without the cpid: project directory always, project file name
        // only when non-empty.
        IntegrityUnlockProjectCommand result = new IntegrityUnlockProjectCommand(
            getSecurePropertyValues());
        IntegrityRepository repository = config.getRepository();
        
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        result.setHostname(resolve(repository.getHostname()));
        result.setPort(resolve(repository.getPort()));
        result.setUsername(resolve(repository.getUsername()));
        result.setPassword(resolve(repository.getPassword()));
        result.setProjectDir(resolve(config.getProjectDir())); 
        
        if (StringUtils.isNotEmpty(config.getProjectFileName())) {
            result.setProjectFileName(resolve(config.getProjectFileName()));
        }
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * @return an IntegrityUpdateSandboxCommand
     */
    public IntegrityUpdateSandboxCommand buildIntegrityUpdateSandboxCmd(
            IntegritySourceConfig config,
            Path workDirPath) {
        // Only the connection settings and an optional project file name are set. There is no
        // project directory, branch or tag, unlike sandbox creation.
        IntegrityUpdateSandboxCommand result =
            new IntegrityUpdateSandboxCommand(getSecurePropertyValues());
            
        IntegrityRepository repository = config.getRepository();
        if (repository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(repository.getCommandPath())));
        }
        
        result.setHostname(resolve(repository.getHostname()));
        result.setPort(resolve(repository.getPort()));
        result.setUsername(resolve(repository.getUsername()));
        result.setPassword(resolve(repository.getPassword()));
        
        if (StringUtils.isNotEmpty(config.getProjectFileName())) {
            result.setProjectFileName(resolve(config.getProjectFileName()));
        }
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }
}
