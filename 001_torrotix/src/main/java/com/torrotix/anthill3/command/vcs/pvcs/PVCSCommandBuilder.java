/*
 * Builds ready-to-run PVCS driver commands from a source config, a module and a work directory:
 * cleanup, workspace population by date or label, population with revisions, changelog, changeset
 * users, and labelling. Each builder method creates its command with the inherited secure property
 * values and copies the repository command path. Except for cleanup, each also copies credentials,
 * the database path and module fields, each passed through the inherited resolve. Each method then
 * calls addEnvironmentVariables as its last step before returning. The constructor is private, so
 * callers reach the builder only through getInstance. Passwords come from getPassword, which can
 * fall back to evaluating a script.
 */
package com.torrotix.anthill3.command.vcs.pvcs;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSRepository;
import com.torrotix.anthill3.domain.source.pvcs.PVCSSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.bugdriver3.IssueFileAssociationMap;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.pvcs.PVCSCleanupCommand;
import com.torrotix.vcsdriver3.pvcs.PVCSGetChangelogCommand;
import com.torrotix.vcsdriver3.pvcs.PVCSGetUsersCommand;
import com.torrotix.vcsdriver3.pvcs.PVCSLabelVersionCommand;
import com.torrotix.vcsdriver3.pvcs.PVCSPopulateWorkspaceCommand;
import com.torrotix.vcsdriver3.pvcs.PVCSPopulateWorkspaceWithRevisionsCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class PVCSCommandBuilder extends ShellCommandBuilderBase {

    /**
     * Created eagerly when the class loads. Because the constructor is private, this is the only
     * instance, and every caller of getInstance shares it.
     */
    private static final PVCSCommandBuilder instance = new PVCSCommandBuilder();

    public final static PVCSCommandBuilder getInstance() {
        return instance;
    }

    private PVCSCommandBuilder() {
    }

    /**
     * Create a PVCSCleanupCommand object.
     */
    public PVCSCleanupCommand buildPVCSCleanupCommand(PVCSSourceConfig config, Path workDirPath) {
        // The secure values are handed over when the command is constructed, before any field is
        // set. Here the no-argument inherited form is used, so this class adds nothing to them.
        PVCSCleanupCommand result = new PVCSCleanupCommand(getSecurePropertyValues());        
        PVCSRepository pvcsRepo = config.getRepository();
        result.setWorkDir(workDirPath);
        
        // set CommandPath
        result.setCommandPath(new VString(resolve(pvcsRepo.getCommandPath())));
                
        // Runs after all fields are set, matching the order in every other builder method in this
        // class.
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * Create a PVCSPopulateWorkspaceCommand object which will populate the work area.
     */
    public PVCSPopulateWorkspaceCommand buildPVCSPopulateWorkspaceCommand(PVCSSourceConfig config, 
            PVCSModule module, Date workspaceDate, JobTrace jobTrace, Path workDirPath) {
        PVCSPopulateWorkspaceCommand result = new PVCSPopulateWorkspaceCommand(getSecurePropertyValues());
        PVCSRepository pvcsRepo = config.getRepository();
        
        // set CommandPath
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(resolve(pvcsRepo.getCommandPath())));
        
        // set repository info
        result.setUsername(resolve(pvcsRepo.getUsername()));
        // This may evaluate the repository's password script rather than read a stored value; see
        // getPassword for the rule.
        result.setPassword(getPassword(pvcsRepo));
        
        // set module info
        result.setProjectName(resolve(module.getProject()));
        result.setBasePath(resolve(module.getBasePath()));
        result.setDatabasePath(resolve(pvcsRepo.getProjectDatabase()));
        result.setBranch(resolve(module.getBranch()));
        
        // The raw module label is read here but resolved only if the branch below actually chooses
        // it.
        String label = module.getLabel();
        
        // The current build life decides whether the workspace is rebuilt from the label the build
        // life already carries.
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        
        // an archived build life is populated from its own label
        if (buildLife != null && buildLife.isArchived() 
                && PropertyLookup.getValue("anthill.buildlife.label") != null) {

            // The property value goes through the repository's sanitizeLabel and not through
            // resolve. The same key is looked up twice, once in the condition and once here.
            result.setLabel(pvcsRepo.sanitizeLabel(
                    PropertyLookup.getValue("anthill.buildlife.label")));
        }
        else if (!StringUtils.isEmpty(label)) { 
            result.setLabel(resolve(label));
        }

        // The date is set whatever the label outcome above, so a command with a label carries
        // both. The StarTeam builder does this differently.
        result.setDate(workspaceDate);
        result.setPromotionGroup(module.getIsPromotionGroup());
        result.setDateFormat(pvcsRepo.getInDateFormat());
        
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * Builds a population command that fetches files tied to issues through the association map.
     * It sets only the command path, credentials, base path and database path. Project, branch,
     * label and date are not applied, so the map alone determines what is fetched.
     */
    public PVCSPopulateWorkspaceWithRevisionsCommand buildPVCSPopulateWorkspaceWithRevisionsCommand(
            PVCSSourceConfig config, PVCSModule module, 
            JobTrace jobTrace, Path workDirPath, IssueFileAssociationMap associationMap) {
        PVCSPopulateWorkspaceWithRevisionsCommand result = new PVCSPopulateWorkspaceWithRevisionsCommand(getSecurePropertyValues());
        PVCSRepository pvcsRepo = config.getRepository();
        
        // set CommandPath
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(resolve(pvcsRepo.getCommandPath())));
        
        // set repository info
        result.setUsername(resolve(pvcsRepo.getUsername()));
        result.setPassword(getPassword(pvcsRepo));
        
        // set module info
        result.setBasePath(resolve(module.getBasePath()));
        result.setDatabasePath(resolve(pvcsRepo.getProjectDatabase()));

        // The association map is passed through unchanged; this builder does not read or filter
        // it.
        result.setIssueFileAssociationMap(associationMap);
        
        addEnvironmentVariables(result);
        return result;
    }

    /**
     * Create a PVCSGetChangelogCommand object which will retrieve 
     * the changelog.
     */
    public PVCSGetChangelogCommand buildPVCSGetChangelogCommand(PVCSSourceConfig config, 
            PVCSModule module, Date startDate, Date endDate, 
            Path changeLogPath, 
            JobTrace jobTrace, Path workDirPath) { 
        // Builds a changelog command for the window from startDate to endDate. The changelog XML
        // is written to changeLogPath, and user and file exclusions come from the source config.
        PVCSGetChangelogCommand result = new PVCSGetChangelogCommand(getSecurePropertyValues());
        PVCSRepository pvcsRepo = config.getRepository();
        
        // set CommandPath
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(resolve(pvcsRepo.getCommandPath())));
        
        // set repository info
        result.setUsername(resolve(pvcsRepo.getUsername()));
        result.setPassword(getPassword(pvcsRepo));

        // set module info
        result.setProjectName(resolve(module.getProject()));
        result.setDatabasePath(resolve(pvcsRepo.getProjectDatabase()));                    
        result.setBranch(resolve(module.getBranch()));                    
        // The module label is resolved directly. There is no archived-build-life override here,
        // unlike workspace population.
        result.setLabel(resolve(module.getLabel()));
        result.setPromotionGroup(module.getIsPromotionGroup());
        
        // set other info
        result.setChangelogXmlFilePath(changeLogPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        
        // Two formats are set: the in format for reading dates from the tool and the out format
        // for the changelog.
        result.setChangelogInDateFormat(pvcsRepo.getInDateFormat());
        result.setChangelogOutDateFormat(pvcsRepo.getOutDateFormat());        
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());

        addEnvironmentVariables(result);
        return result;
    }

    /**
     * Create a PVCSGetUsersCommand object which will retrieve 
     * the changeset authors.
     */
    public PVCSGetUsersCommand buildPVCSGetUsersCommand(PVCSSourceConfig config, 
            PVCSModule module, Date startDate, Date endDate, 
            JobTrace jobTrace, Path workDirPath) { 
        // Sets the same connection, module and date-window fields as the changelog builder. It
        // sets no output file and no exclude lists.
        PVCSGetUsersCommand result = new PVCSGetUsersCommand(getSecurePropertyValues());
        PVCSRepository pvcsRepo = config.getRepository();
        
        // set CommandPath
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(resolve(pvcsRepo.getCommandPath())));
        
        // set repository info
        result.setUsername(resolve(pvcsRepo.getUsername()));
        result.setPassword(getPassword(pvcsRepo));

        // set module info
        result.setProjectName(resolve(module.getProject()));
        result.setDatabasePath(resolve(pvcsRepo.getProjectDatabase()));                    
        result.setBranch(resolve(module.getBranch()));                    
        result.setLabel(resolve(module.getLabel()));
        result.setPromotionGroup(module.getIsPromotionGroup());
        
        // set other info
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        
        result.setChangelogInDateFormat(pvcsRepo.getInDateFormat());
        result.setChangelogOutDateFormat(pvcsRepo.getOutDateFormat());        

        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * Create a PVCSLabelVersionCommand object that can be used to label a module.
     */
    public PVCSLabelVersionCommand buildPVCSLabelCommand(PVCSSourceConfig config, 
            PVCSModule module, String label, String replaceLabel, JobTrace jobTrace, Path workDirPath) {
        // The label and replace label come from the arguments, not the module. Both are resolved,
        // and the module's own label is ignored.
        PVCSLabelVersionCommand result = new PVCSLabelVersionCommand(getSecurePropertyValues());
        PVCSRepository pvcsRepo = config.getRepository();
        
        // set CommandPath
        result.setWorkDir(workDirPath);
        result.setCommandPath(new VString(resolve(pvcsRepo.getCommandPath())));
        
        // set repository info
        result.setUsername(resolve(pvcsRepo.getUsername()));
        result.setPassword(getPassword(pvcsRepo));

        // set module info
        result.setProjectName(resolve(module.getProject()));
        result.setDatabasePath(resolve(pvcsRepo.getProjectDatabase()));                    
        result.setBranch(resolve(module.getBranch()));                    

        // set other
        result.setLabel(resolve(label));
        result.setReplaceLabel(resolve(replaceLabel));

        addEnvironmentVariables(result);
        return result;
    }
    
    /**
     * A stored password takes precedence. The script is evaluated only when the stored password is
     * null and a script exists. An empty-string password is not null, so it is returned and the
     * script is ignored. When both are null, null is returned and set on the command.
     */
    private String getPassword(PVCSRepository repo) {
        if (repo.getPassword() == null && repo.getPasswordScript() != null) {
            return ParameterResolver.resolve(repo.getPasswordScript());
        }
        
        return repo.getPassword();
    }
}
