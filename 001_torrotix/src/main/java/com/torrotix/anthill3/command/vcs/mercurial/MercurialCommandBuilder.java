/*
 * Turns a Mercurial source configuration into command objects for cloning, pulling, pushing,
 * updating, tagging, reading the revision, changelog and users, and cleaning up. Callers use the
 * single eagerly created instance. Every builder except the cleanup one constructs its command
 * with getSecurePropertyValues(), sets the command path only when non-empty, and adds its own
 * options and work directory. Each of those builders then finishes with addEnvironmentVariables as
 * the last call before returning. The cleanup builder sets only the work directory, and no state
 * is kept between calls.
 */
package com.torrotix.anthill3.command.vcs.mercurial;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.mercurial.MercurialRepository;
import com.torrotix.anthill3.domain.source.mercurial.MercurialSourceConfig;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.mercurial.MercurialCleanupCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialCloneRepositoryCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialGetChangelogCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialGetRevisionCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialGetUsersCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialPullCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialPushCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialTagCommand;
import com.torrotix.vcsdriver3.mercurial.MercurialUpdateCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Command builder for Mercurial
 */
public class MercurialCommandBuilder extends ShellCommandBuilderBase {
    /**
     * The only instance. The private constructor below prevents others, and getInstance returns
     * this same object.
     */
    private static final MercurialCommandBuilder instance = new MercurialCommandBuilder();

    public static final MercurialCommandBuilder getInstance() {
        return instance;
    }

    private MercurialCommandBuilder() {
    }

    /**
     * Builds a MercurialCleanupCommand.
     * 
     * @param workDirPath The work dir to set for the command.
     * 
     * @return The MercurialCleanupCommand.
     */
    public MercurialCleanupCommand buildMercurialCleanupCommand(Path workDirPath) {
        // Unlike every other builder here, no config is read, no command path is set and
        // addEnvironmentVariables is not called. The result carries only the secure property
        // values and the work dir.
        MercurialCleanupCommand result = new MercurialCleanupCommand(getSecurePropertyValues());
        result.setWorkDir(workDirPath);  
        return result;
    }
    
    /**
     * @return a MercurialPushCommand
     */
    public MercurialPushCommand buildMercurialPushCmd(MercurialSourceConfig config, boolean force, Path workDirPath) {
        MercurialPushCommand result = new MercurialPushCommand(getSecurePropertyValues());

        MercurialRepository mercurialRepository = config.getRepository();

        // isNotEmpty skips both null and "", which is stricter than the Integrity builder's
        // null-only check. The resolved path is set as a plain string, not wrapped in a VString.
        if (StringUtils.isNotEmpty(mercurialRepository.getCommandPath())) {
            result.setCommandPath(resolve(mercurialRepository.getCommandPath()));
        }

        // The force flag is copied as given, with no resolve step since it is a boolean.
        result.setForce(force);

        // A null or empty repository URL means setRepoUrl is never called on the push command.
        if (StringUtils.isNotEmpty(config.getRepositoryUrl())) {
            result.setRepoUrl(resolve(config.getRepositoryUrl()));
        }
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a MercurialPullCommand
     */
    public MercurialPullCommand buildMercurialPullCmd(MercurialSourceConfig config, Path workDirPath) {
        MercurialPullCommand result = new MercurialPullCommand(getSecurePropertyValues());

        MercurialRepository mercurialRepository = config.getRepository();

        if (StringUtils.isNotEmpty(mercurialRepository.getCommandPath())) {
            result.setCommandPath(resolve(mercurialRepository.getCommandPath()));
        }

        // Same optional-URL rule as push: the URL is resolved and set only when non-empty.
        if (StringUtils.isNotEmpty(config.getRepositoryUrl())) {
            result.setRepoUrl(resolve(config.getRepositoryUrl()));
        }
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a MercurialTagCommand
     */
    public MercurialTagCommand buildMercurialTagCmd(MercurialSourceConfig config, String tag, String revision, String message, Path workDirPath) {
        MercurialTagCommand result = new MercurialTagCommand(getSecurePropertyValues());

        MercurialRepository mercurialRepository = config.getRepository();

        if (StringUtils.isNotEmpty(mercurialRepository.getCommandPath())) {
            result.setCommandPath(resolve(mercurialRepository.getCommandPath()));
        }

        // Revision and tag name are always resolved and set, with no emptiness check. Only the
        // message is optional.
        result.setRevision(resolve(revision));
        result.setTagName(resolve(tag));

        if (StringUtils.isNotEmpty(message)) {
            result.setMessage(resolve(message));
        }
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a MercurialGetRevisionCommand
     */
    public MercurialGetRevisionCommand buildMercurialGetRevisionCmd(MercurialSourceConfig config, Date endDate, Path workDirPath) {
        MercurialGetRevisionCommand result = new MercurialGetRevisionCommand(getSecurePropertyValues());

        MercurialRepository mercurialRepository = config.getRepository();

        if (StringUtils.isNotEmpty(mercurialRepository.getCommandPath())) {
            result.setCommandPath(resolve(mercurialRepository.getCommandPath()));
        }

        // Only the end date is passed. No start date or repository URL is set for this command.
        result.setEndDate(endDate);
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a MercurialUpdateCommand
     */
    public MercurialUpdateCommand buildMercurialUpdateCmd(MercurialSourceConfig config, String revision, Path workDirPath) {
        MercurialUpdateCommand result = new MercurialUpdateCommand(getSecurePropertyValues());

        MercurialRepository mercurialRepository = config.getRepository();

        if (StringUtils.isNotEmpty(mercurialRepository.getCommandPath())) {
            result.setCommandPath(resolve(mercurialRepository.getCommandPath()));
        }

        // The revision is resolved and set unconditionally, even if null or empty.
        result.setRevision(resolve(revision));
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @param workDirPath The parent dir of desired clone
     * @return a MercurialCloneRepositoryCommand
     */
    public MercurialCloneRepositoryCommand buildMercurialCloneRepositoryCmd(MercurialSourceConfig config, Path workDirPath) {
        MercurialCloneRepositoryCommand result = new MercurialCloneRepositoryCommand(getSecurePropertyValues());

        MercurialRepository mercurialRepository = config.getRepository();

        if (StringUtils.isNotEmpty(mercurialRepository.getCommandPath())) {
            result.setCommandPath(resolve(mercurialRepository.getCommandPath()));
        }
        
        // The repository name and URL are set without an emptiness check, unlike push and pull.
        // The revision below is the only optional part of the clone.
        result.setRepositoryName(resolve(config.getRepositoryName()));
        result.setRepoUrl(resolve(config.getRepositoryUrl()));

        if (StringUtils.isNotEmpty(config.getRevision())) {
            result.setRevision(resolve(config.getRevision()));
        }
        
        result.setWorkDir(workDirPath);
        
        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * @return a MercurialGetChangelogCommand
     */
    public MercurialGetChangelogCommand buildMercurialGetChangelogCmd(MercurialSourceConfig config, Date startDate, Date endDate, Path changeLogPath, Path workDirPath) {

        MercurialRepository mercurialRepository = config.getRepository();

        // Here the work dir is set before the other options. The repository URL is resolved and
        // set unconditionally, unlike push and pull, which skip an empty URL.
        MercurialGetChangelogCommand result = new MercurialGetChangelogCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        result.setRepoUrl(resolve(config.getRepositoryUrl()));
        
        if (StringUtils.isNotEmpty(mercurialRepository.getCommandPath())) {
            result.setCommandPath(resolve(mercurialRepository.getCommandPath()));
        }
        
        result.setChangelogXmlFilePath(changeLogPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        // Both exclude arrays are handed over from the config as returned, without resolve.
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        // Still the last configuring call, made after the dates, output path and exclude lists are
        // in place.
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * @return a MercurialGetUsersCommand
     */
    public MercurialGetUsersCommand buildMercurialGetUsersCmd(MercurialSourceConfig config, Date startDate, Date endDate, Path workDirPath) {

        MercurialRepository mercurialRepository = config.getRepository();

        // Same shape as the changelog builder, without the repository URL, output path and exclude
        // lists.
        MercurialGetUsersCommand result = new MercurialGetUsersCommand(getSecurePropertyValues());
        
        result.setWorkDir(workDirPath);
        
        if (StringUtils.isNotEmpty(mercurialRepository.getCommandPath())) {
            result.setCommandPath(resolve(mercurialRepository.getCommandPath()));
        }
        
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        addEnvironmentVariables(result);
        
        return result;
    }
    
    
}
