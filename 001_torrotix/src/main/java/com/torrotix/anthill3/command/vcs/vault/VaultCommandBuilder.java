/*
 * Turns a Vault source config and module into ready-to-run Vault driver commands through one
 * shared instance. Every builder follows the same order: it constructs the command with the secure
 * property values, copies the shared connection settings through setCommonValues, sets its own
 * fields, and adds environment variables last. Host, user name, repository, command path and
 * repository path pass through the inherited resolve before being wrapped in VString. The password
 * instead goes through ParameterResolver in getPassword. Only the populate builder can throw, and
 * it does so when it has no version or label to use.
 */
package com.torrotix.anthill3.command.vcs.vault;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.vault.VaultModule;
import com.torrotix.anthill3.domain.repository.vault.VaultRepository;
import com.torrotix.anthill3.domain.source.vault.VaultSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.vault.VaultCleanupCommand;
import com.torrotix.vcsdriver3.vault.VaultCommand;
import com.torrotix.vcsdriver3.vault.VaultGetChangelogCommand;
import com.torrotix.vcsdriver3.vault.VaultGetUsersCommand;
import com.torrotix.vcsdriver3.vault.VaultGetVersionCommand;
import com.torrotix.vcsdriver3.vault.VaultLabelCommand;
import com.torrotix.vcsdriver3.vault.VaultPopulateWorkspaceCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class VaultCommandBuilder extends ShellCommandBuilderBase {
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance; the class holds no fields of its own, so callers share it.
     */
    private static final VaultCommandBuilder instance = new VaultCommandBuilder();
    

    public static final VaultCommandBuilder getInstance() {
        return instance;
    }
    

    private VaultCommandBuilder() {
    }
    

    public VaultCleanupCommand buildVaultCleanupCommand(Path workDirPath) {
        // Cleanup needs only a working directory, so unlike the other builders it skips
        // setCommonValues and carries no host, credentials or repository path.
        VaultCleanupCommand result = new VaultCleanupCommand(getSecurePropertyValues());
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        return result;
    }
    

    public VaultGetVersionCommand bulidVaultGetVersionCmd(VaultSourceConfig config,
            VaultModule module,
            Date endDate) {
        VaultGetVersionCommand result = new VaultGetVersionCommand(getSecurePropertyValues());
        
        setCommonValues(config, module, result);
        result.setEndDate(endDate);
        addEnvironmentVariables(result);
        return result;
    }
    

    public VaultPopulateWorkspaceCommand buildVaultPopulateWorkspaceCmd(VaultSourceConfig config,
            VaultModule module,
            Path workDirPath,
            String version) {
        VaultPopulateWorkspaceCommand result = new VaultPopulateWorkspaceCommand(getSecurePropertyValues());
        
        setCommonValues(config, module, result);

        result.setWorkDir(workDirPath);
        // The precedence is the explicit version argument, then the module label, then the module
        // version. isNotBlank treats null, empty and whitespace-only strings alike, so a version
        // of "  " with a module label of "REL-1" leads to setLabel("REL-1").
        if (StringUtils.isNotBlank(version)) {
            result.setVersion(version);
        }
        else if (StringUtils.isNotBlank(module.getLabel())) {
            result.setLabel(module.getLabel());
        }
        else if (StringUtils.isNotBlank(module.getVersion())) {
            result.setVersion(module.getVersion());
        }
        else {
            // Reached only when all three sources are blank; no environment variables are added
            // and no command is returned.
            throw new IllegalStateException("Attempted to build the populate command without a version or label");
        }
        
        addEnvironmentVariables(result);
        return result;
    }
    

    public VaultLabelCommand buildVaultLabelVersionCmd(VaultSourceConfig config,
            VaultModule module,
            String label,
            String message) {
        VaultLabelCommand result = new VaultLabelCommand(getSecurePropertyValues());
        
        setCommonValues(config, module, result);

        result.setLabel(label);
        // The label is passed as given, but the comment text is resolved first.
        result.setComment(resolveParametersAndWrapInVString(message));
        addEnvironmentVariables(result);
        return result;
    }
    

    public VaultGetChangelogCommand buildVaultGetChangelogCmd(VaultSourceConfig config,
            VaultModule module,
            Date startDate,
            Date endDate,
            Path changeLogPath) {
        VaultGetChangelogCommand result = new VaultGetChangelogCommand(getSecurePropertyValues());
        setCommonValues(config, module, result);

        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setChangelogXmlFilePath(changeLogPath);
        // The exclusion arrays come from the source config, not the module, so every module built
        // from the same config shares them.
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        addEnvironmentVariables(result);
        return result;
    }


    public VaultGetUsersCommand buildVaultGetUsersCmd(VaultSourceConfig config,
            VaultModule module,
            Date startDate,
            Date endDate) {
        VaultGetUsersCommand result = new VaultGetUsersCommand(getSecurePropertyValues());
        setCommonValues(config, module, result);

        result.setStartDate(startDate);
        result.setEndDate(endDate);
        addEnvironmentVariables(result);
        return result;
    }
    

    private void setCommonValues(VaultSourceConfig config,
            VaultModule module,
            VaultCommand command) {
        VaultRepository vaultRepoConfig = config.getRepository();
        
        command.setHost(resolveParametersAndWrapInVString(vaultRepoConfig.getHost()));
        command.setUsername(resolveParametersAndWrapInVString(vaultRepoConfig.getUserName()));
        // The password is wrapped directly because getPassword has already run it through
        // ParameterResolver.
        command.setPassword(new VString(getPassword(vaultRepoConfig)));
        // A null command path leaves whatever value the command already holds; a non-null one is
        // resolved like the other string settings.
        if (vaultRepoConfig.getCommandPath() != null) {
            command.setCommandPath(resolveParametersAndWrapInVString(vaultRepoConfig.getCommandPath()));
        }
        command.setRepository(resolveParametersAndWrapInVString(vaultRepoConfig.getRepository()));
        command.setRepositoryPath(resolveParametersAndWrapInVString(module.getRepositoryPath()));
        command.setUsingSSL(vaultRepoConfig.isUsingSSL());
    }


    private String getPassword(VaultRepository repo) {
        // The password script is used only when no password is set. When both exist the plain
        // password wins, and when neither exists null is handed to ParameterResolver.
        if (repo.getPassword() == null && repo.getPasswordScript() != null) {
            return ParameterResolver.resolve(repo.getPasswordScript());
        }

        return ParameterResolver.resolve(repo.getPassword());
    }
    

    private VString resolveParametersAndWrapInVString(String value) {
        // setCommonValues and the label builder both use this for every value that must be
        // resolved and carried as a VString.
        String resolvedValue = resolve(value);
        return new VString(resolvedValue);
    }
}
