package com.torrotix.anthill3.command.vcs.dimensions;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.dimensions.DimensionsRepository;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.dimensions.DimensionsActionBaselineCommand;
import com.torrotix.vcsdriver3.dimensions.DimensionsCleanupCommand;
import com.torrotix.vcsdriver3.dimensions.DimensionsCommand;
import com.torrotix.vcsdriver3.dimensions.DimensionsGetChangelogCommand;
import com.torrotix.vcsdriver3.dimensions.DimensionsGetUsersCommand;
import com.torrotix.vcsdriver3.dimensions.DimensionsLabelVersionCommand;
import com.torrotix.vcsdriver3.dimensions.DimensionsPopulateWorkspaceCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Command builder for Dimensions. Every command except cleanup gets the repository's connection
 * (host, credentials, database, dsn, dmcli path) and the source config's product and workset.
 */
public class DimensionsCommandBuilder extends ShellCommandBuilderBase {

    private static final DimensionsCommandBuilder instance = new DimensionsCommandBuilder();

    public static final DimensionsCommandBuilder getInstance() {
        return instance;
    }

    private DimensionsCommandBuilder() {
    }

    /**
     * @param workDirPath the work dir to delete
     * @return a DimensionsCleanupCommand
     */
    public DimensionsCleanupCommand buildDimensionsCleanupCommand(Path workDirPath) {
        DimensionsCleanupCommand result = new DimensionsCleanupCommand(getSecurePropertyValues());
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a DimensionsPopulateWorkspaceCommand downloading the workset (or the config's
     * baseline, when it names one) into the work dir
     */
    public DimensionsPopulateWorkspaceCommand buildDimensionsPopulateWorkspaceCommand(
            DimensionsSourceConfig config, Path workDirPath) {
        DimensionsPopulateWorkspaceCommand result =
            new DimensionsPopulateWorkspaceCommand(getSecurePropertyValues());
        setCommonValues(config, result);
        if (StringUtils.isNotEmpty(config.getBaselineName())) {
            result.setBaselineName(resolve(config.getBaselineName()));
        }
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a DimensionsLabelVersionCommand creating a baseline of the label from the workset
     */
    public DimensionsLabelVersionCommand buildDimensionsLabelVersionCommand(
            DimensionsSourceConfig config, String label, Path workDirPath) {
        DimensionsLabelVersionCommand result =
            new DimensionsLabelVersionCommand(getSecurePropertyValues());
        setCommonValues(config, result);
        result.setLabel(resolve(label));
        if (StringUtils.isNotEmpty(config.getPartName())) {
            result.setPartName(resolve(config.getPartName()));
        }
        if (StringUtils.isNotEmpty(config.getTemplateId())) {
            result.setTemplateId(resolve(config.getTemplateId()));
        }
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a DimensionsActionBaselineCommand moving the baseline to the status
     */
    public DimensionsActionBaselineCommand buildDimensionsActionBaselineCommand(
            DimensionsSourceConfig config, String baseline, String status) {
        DimensionsActionBaselineCommand result =
            new DimensionsActionBaselineCommand(getSecurePropertyValues());
        setCommonValues(config, result);
        result.setBaseline(resolve(baseline));
        result.setStatus(resolve(status));
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a DimensionsGetChangelogCommand writing the change log to the change log path
     */
    public DimensionsGetChangelogCommand buildDimensionsGetChangelogCommand(
            DimensionsSourceConfig config, Date startDate, Date endDate, Path changeLogPath) {
        DimensionsGetChangelogCommand result =
            new DimensionsGetChangelogCommand(getSecurePropertyValues());
        setCommonValues(config, result);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setChangelogXmlFilePath(changeLogPath);
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * @return a DimensionsGetUsersCommand for the date range
     */
    public DimensionsGetUsersCommand buildDimensionsGetUsersCommand(
            DimensionsSourceConfig config, Date startDate, Date endDate) {
        DimensionsGetUsersCommand result = new DimensionsGetUsersCommand(getSecurePropertyValues());
        setCommonValues(config, result);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setUserExcludeArray(config.getUserExcludeArray());
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * Sets the connection of the config's repository and the product and workset of the config.
     */
    private void setCommonValues(DimensionsSourceConfig config, DimensionsCommand command) {
        DimensionsRepository repo = config.getRepository();
        if (StringUtils.isNotEmpty(repo.getDmcliCommandPath())) {
            command.setCommandPath(resolve(repo.getDmcliCommandPath()));
        }
        command.setHost(resolve(repo.getHost()));
        command.setUsername(resolve(repo.getUsername()));
        command.setPassword(getPassword(repo));
        command.setDbName(resolve(repo.getDbName()));
        command.setDsn(resolve(repo.getDsn()));
        command.setProductId(resolve(config.getProductId()));
        command.setWorksetName(resolve(config.getWorksetName()));
    }

    /**
     * The password script is used only when no plain password is set.
     */
    private String getPassword(DimensionsRepository repo) {
        if (repo.getPassword() == null && repo.getPasswordScript() != null) {
            return ParameterResolver.resolve(repo.getPasswordScript());
        }
        return ParameterResolver.resolve(repo.getPassword());
    }
}
