package com.torrotix.anthill3.command.vcs.file;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.file.FileRepository;
import com.torrotix.anthill3.domain.source.file.FileSourceConfig;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.file.FileGetChangelogCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Command builder for file sources: the changes are the files of the repository's root path (the
 * work dir when the repository has no root path) modified within the date range.
 */
public class FileCommandBuilder extends ShellCommandBuilderBase {

    private static final FileCommandBuilder instance = new FileCommandBuilder();

    public static final FileCommandBuilder getInstance() {
        return instance;
    }

    private FileCommandBuilder() {
    }

    /**
     * @return a FileGetChangelogCommand writing the change log to the change log path
     */
    public FileGetChangelogCommand buildFileGetChangelogCmd(FileSourceConfig config, Date startDate, Date endDate,
            Path changeLogPath, Path workDirPath) {
        FileGetChangelogCommand result = new FileGetChangelogCommand(getSecurePropertyValues());
        FileRepository repo = config.getRepository();
        if (repo != null && StringUtils.isNotEmpty(repo.getRootPath())) {
            result.setRootPath(resolve(repo.getRootPath()));
        }
        result.setWorkDir(workDirPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setChangelogXmlFilePath(changeLogPath);
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        addEnvironmentVariables(result);
        return result;
    }
}
