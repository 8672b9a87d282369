/*
 * Turns a Subversion source configuration, its repository and a module into ready-to-run command
 * objects for the Subversion driver: cleanup, workspace populate, working-copy label, remote
 * label, changelog, info and user listing. Each builder creates its command with the inherited
 * secure property values and copies settings onto it. Most builders also move the working
 * directory under the module's directory offset, join the repository root with module URLs, and
 * fill in credentials and an optional command path. URLs are joined, resolved and then normalized
 * by the private helpers at the end. Every builder adds environment variables as its last step,
 * and one shared instance serves all callers.
 */
package com.torrotix.anthill3.command.vcs.svndriver;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnRepository;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.subversion.SvnCleanupCommand;
import com.torrotix.vcsdriver3.subversion.SvnGetChangelogCommand;
import com.torrotix.vcsdriver3.subversion.SvnGetInfoCommand;
import com.torrotix.vcsdriver3.subversion.SvnGetUsersCommand;
import com.torrotix.vcsdriver3.subversion.SvnLabelVersionCommand;
import com.torrotix.vcsdriver3.subversion.SvnPopulateWorkspaceCommand;
import com.torrotix.vcsdriver3.subversion.SvnRemoteLabelCommand;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SvnCommandBuilder extends ShellCommandBuilderBase {
    
    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance and builders must not keep per-call state in fields.
     */
    private final static SvnCommandBuilder instance = new SvnCommandBuilder();
    
    public final static SvnCommandBuilder getInstance() {
        return instance;
    }
    
    private SvnCommandBuilder() {
        super();
    }

    /**
     * Uses the given directory as it is, with no module offset, URL or credentials, because
     * cleanup acts only on an existing working copy.
     */
    public SvnCleanupCommand buildSvnCleanupCommand(Path workDirPath) {
        SvnCleanupCommand result = 
                new SvnCleanupCommand(getSecurePropertyValues());
        result.setWorkDir(workDirPath);
        
        // Each builder in this class calls this after all other setters, so it is the final step
        // before the command is returned.
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Builds the command that checks out or exports a module into the workspace.
     * 
     * @param config The SVN repository configuration.
     * @param module The SVN module to populate.
     * @param workspaceDate The build date of the workspace.
     * @param jobTrace The job trace to echo the command to.
     * @param workDirPath The base directory to perform the checkout on.
     * @param useExport Whether the use export command or checkout.
     * @param depth The checkout depth.
     * @return The newly instantiated SvnPopulateWorkspaceCommand.
     */
    public SvnPopulateWorkspaceCommand buildSvnPopulateWorkspaceCmd(
            SvnSourceConfig config,
            SvnModule module,
            Date workspaceDate,
            JobTrace jobTrace,
            Path workDirPath,
            boolean useExport,
            String depth) {
        // Built with the inherited secure property values, as in every builder here.
        SvnPopulateWorkspaceCommand result = 
                new SvnPopulateWorkspaceCommand(getSecurePropertyValues());
        SvnRepository svnRepoConfig = config.getRepository();
        
        // The offset is applied only when it is non-null and not blank. With a base directory it
        // is nested under that base; with a null base the offset alone becomes the working
        // directory.
        if (module.getDirectoryOffset() != null 
                && module.getDirectoryOffset().trim().length() > 0) {
            if (workDirPath != null) {
                workDirPath = PathBuilder.buildDirPath(workDirPath, module.getDirectoryOffset());
            }
            else {
                workDirPath = PathBuilder.buildPath(module.getDirectoryOffset());
            }
        }
        
        String[] url = new String[] { svnRepoConfig.getSvnRoot(), module.getUrl() };
     
        result.setWorkDir(workDirPath);
        result.setUrl(resolveURL(url));
        result.setUsername(resolve(svnRepoConfig.getUserName()));
        // Either the stored password or the resolved password script, as chosen by getPassword.
        result.setPassword(getPassword(svnRepoConfig));
        // The command path is set only when the repository configures one; otherwise the command
        // keeps its own default.
        if (svnRepoConfig.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(svnRepoConfig.getCommandPath())));
        }

        // use the build life's label as the tag when the build life is archived
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // All three conditions must hold; otherwise the module's own tag, revision or the
        // workspace date selects what is checked out. The label is passed through the repository's
        // sanitizeLabel only on this path.
        if (buildLife != null 
                && buildLife.isArchived() 
                && PropertyLookup.getValue("anthill.buildlife.label") != null) {
            String[] tagsURL = new String[] { 
                    svnRepoConfig.getSvnRoot(), 
                    module.getTagsUrl(), 
                    svnRepoConfig.sanitizeLabel(
                            PropertyLookup.getValue("anthill.buildlife.label")) };
            result.setLabel(resolveURL(tagsURL));
        }
        else {
            // Precedence is tag, then revision, then date. StringUtils.isEmpty treats null and ""
            // alike, so an empty tag falls through to the revision and an empty revision falls
            // through to the date.
            String tag = resolveToNull(module.getTag());
            String revision = resolveToNull(module.getRevision());
            if (!StringUtils.isEmpty(tag)) {
                // The raw tag is joined here, and resolveURL resolves the whole joined URL in one
                // step.
                String[] tagsURL = new String[] { 
                        svnRepoConfig.getSvnRoot(), 
                        module.getTagsUrl(), 
                        module.getTag() };
                result.setLabel(resolveURL(tagsURL));
            }
            else if (!StringUtils.isEmpty(revision)) {
                result.setRevision(revision);
            }
            else {
                result.setDate(workspaceDate);
            }
        }
        
        // The workspace is always the current directory; the actual checkout location comes from
        // the working directory set above.
        result.setWorkspace(new File("."));
        result.setUseExport(useExport);
        
        // "infinity" adds no argument. Any other value is passed through, so "files" becomes
        // "--depth files".
        if (!StringUtils.equals("infinity", depth)) {
            result.setCheckoutArgs("--depth " + depth);
        }
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    
    /**
     * Builds the command that labels the working copy of a module.
     * 
     * @param config The SVN repository configuration.
     * @param module The SVN module to label.
     * @param label The tag to label with.
     * @param jobTrace The job trace to echo the command to.
     * @param workDirPath The base directory to perform the tag command on.
     * @param message The message to label the tag with.
     * @return The newly instantiated SvnLabelVersionCommand.
     */
    public SvnLabelVersionCommand buildSvnLabelVersionCmd(
            SvnSourceConfig config,
            SvnModule module,
            String label,
            JobTrace jobTrace,
            Path workDirPath,
            String message) {
        SvnRepository svnRepoConfig = config.getRepository();
        
        SvnLabelVersionCommand result = 
                new SvnLabelVersionCommand(getSecurePropertyValues());

        if (module.getDirectoryOffset() != null 
                && module.getDirectoryOffset().trim().length() > 0) {
            if (workDirPath != null) {
                workDirPath = PathBuilder.buildDirPath(workDirPath, module.getDirectoryOffset());
            }
            else {
                workDirPath = PathBuilder.buildPath(module.getDirectoryOffset());
            }
        }

        // The tags URL is only the base; the label is kept separately, resolved on its own and not
        // sanitized here.
        String[] url = new String[] { svnRepoConfig.getSvnRoot(), module.getUrl() };
        String[] tagUrlParts = new String[] { svnRepoConfig.getSvnRoot(), module.getTagsUrl() };

        result.setWorkDir(workDirPath);
        result.setUrl(resolveURL(url));
        result.setUsername(resolve(svnRepoConfig.getUserName()));
        result.setPassword(getPassword(svnRepoConfig));
        if (svnRepoConfig.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(svnRepoConfig.getCommandPath())));
        }
        result.setTagsUrl(resolveURL(tagUrlParts));
        result.setLabel(resolve(label));
        result.setMessage(resolve(message));
        result.setWorkspace(new File("."));

        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Works purely on repository URLs, so no working directory or module offset is applied.
     */
    public SvnRemoteLabelCommand buildSvnRemoteLabelCmd(
            SvnSourceConfig config,
            SvnModule module,
            String label,
            String message,
            String replaceLabel,
            String replaceRevision,
            Date date,
            JobTrace jobTrace) {
        SvnRepository svnRepoConfig = config.getRepository();
        
        SvnRemoteLabelCommand result = 
                new SvnRemoteLabelCommand(getSecurePropertyValues());

        String[] url = new String[] { svnRepoConfig.getSvnRoot(), module.getUrl() };
        String[] tagUrlParts = new String[] { svnRepoConfig.getSvnRoot(), module.getTagsUrl() };

        result.setUrl(resolveURL(url));
        result.setUsername(resolve(svnRepoConfig.getUserName()));
        result.setPassword(getPassword(svnRepoConfig));
        if (svnRepoConfig.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(svnRepoConfig.getCommandPath())));
        }
        result.setTagsUrl(resolveURL(tagUrlParts));
        result.setLabel(resolve(label));
        // A null or blank message is replaced with the default text before resolving, so the
        // command always receives a non-empty message.
        if (message == null || message.trim().length() == 0) {
            message = "labeled by Anthill";
        }
        result.setMessage(resolve(message));
        // The replace label and replace revision are resolved as given, with no empty-value check.
        result.setReplaceLabel(resolve(replaceLabel));
        result.setReplaceRevision(resolve(replaceRevision));
        result.setDate(date);
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Same as buildSvnRemoteLabelCmd, except the source and tags paths come from the caller
     * instead of a module, so tags can be created for arbitrary paths under the repository root.
     */
    public SvnRemoteLabelCommand buildSvnCustomRemoteLabelCmd(
            SvnSourceConfig config,
            String label,
            String message,
            String replaceLabel,
            String replaceRevision,
            Date date,
            String sourceUrl,
            String tagsUrl,            
            JobTrace jobTrace) {
        SvnRepository svnRepoConfig = config.getRepository();
        
        SvnRemoteLabelCommand result = 
                new SvnRemoteLabelCommand(getSecurePropertyValues());

        String[] url = new String[] { svnRepoConfig.getSvnRoot(), sourceUrl };
        String[] tagUrlParts = new String[] { svnRepoConfig.getSvnRoot(), tagsUrl };

        result.setUrl(resolveURL(url));
        result.setUsername(resolve(svnRepoConfig.getUserName()));
        result.setPassword(getPassword(svnRepoConfig));
        
        if (svnRepoConfig.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(svnRepoConfig.getCommandPath())));
        }
        
        result.setTagsUrl(resolveURL(tagUrlParts));
        result.setLabel(resolve(label));
        if (message == null || message.trim().length() == 0) {
            message = "labeled by Anthill";
        }
        result.setMessage(resolve(message));
        result.setReplaceLabel(resolve(replaceLabel));
        result.setReplaceRevision(resolve(replaceRevision));
        result.setDate(date);
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Builds the command that gets the change log of a module.
     * 
     * @param config The SVN repository configuration.
     * @param module The SVN module to get the change log for.
     * @param startDate The starting date for changelog.
     * @param endDate The ending date for changelog.
     * @param changeLogPath The path of the change log XML file.
     * @param jobTrace The job trace to echo the command to.
     * @param workDirPath The base directory to run the command in.
     * @return The newly instantiated SvnGetChangelogCommand.
     */
    public SvnGetChangelogCommand buildSvnGetChangelogCmd(
            SvnSourceConfig config,
            SvnModule module,
            Date startDate,
            Date endDate,
            Path changeLogPath,
            JobTrace jobTrace,
            Path workDirPath) {
        SvnRepository svnRepoConfig = config.getRepository();

        SvnGetChangelogCommand result =  
                new SvnGetChangelogCommand(getSecurePropertyValues());
        
        if (module.getDirectoryOffset() != null 
                && module.getDirectoryOffset().trim().length() > 0) {
            if (workDirPath != null) {
                workDirPath = 
                        PathBuilder.buildDirPath(workDirPath, module.getDirectoryOffset());
            }
            else {
                workDirPath = PathBuilder.buildPath(module.getDirectoryOffset());
            }
        }
        
        String[] url = new String[] { StringUtils.stripEnd(svnRepoConfig.getSvnRoot(), "/\\"), StringUtils.stripStart(module.getUrl(), "/\\") };
        String[] tagUrlParts = new String[] { StringUtils.stripEnd(svnRepoConfig.getSvnRoot(), "/\\"), StringUtils.stripStart(module.getTagsUrl(), "/\\") };

        result.setWorkDir(workDirPath);
        result.setUrl(resolveURL(url));
        // Keeps the module path on its own, resolved but not joined with the root.
        result.setModuleUrl(resolve(module.getUrl()));
        result.setUsername(resolve(svnRepoConfig.getUserName()));
        result.setPassword(getPassword(svnRepoConfig));
        if (svnRepoConfig.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(svnRepoConfig.getCommandPath())));
        }
        result.setTagsUrl(resolveURL(tagUrlParts));
        String tag = resolveToNull(module.getTag());
        // Only a tag narrows the changelog; the module's revision is not consulted here.
        if (!StringUtils.isEmpty(tag)) {
            result.setTag(resolve(tag));
        }
        result.setChangelogXmlFilePath(changeLogPath);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        // User and file-path exclusions are taken from the source configuration, not the module.
        result.setUserExcludeArray(config.getUserExcludeArray());
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        
        addEnvironmentVariables(result);
        
        return result;
    }
    
    public SvnGetInfoCommand buildSvnGetInfoCmd(
            SvnSourceConfig config,
            SvnModule module,
            Date workspaceDate,
            Path workDirPath) {
        SvnRepository svnRepoConfig = config.getRepository();

        SvnGetInfoCommand result = 
                new SvnGetInfoCommand(getSecurePropertyValues());

        // Same offset rule as the populate builder, so info runs in the same directory the
        // workspace was populated into.
        if (module.getDirectoryOffset() != null 
                && module.getDirectoryOffset().trim().length() > 0) {
            if (workDirPath != null) {
                workDirPath = 
                        PathBuilder.buildDirPath(workDirPath, module.getDirectoryOffset());
            }
            else {
                workDirPath = PathBuilder.buildPath(module.getDirectoryOffset());
            }
        }
        
        String[] url = new String[] { svnRepoConfig.getSvnRoot(), module.getUrl() };
        String[] tagUrlParts = new String[] { svnRepoConfig.getSvnRoot(), module.getTagsUrl() };
        
        result.setWorkDir(workDirPath);
        result.setUrl(resolveURL(url));
        result.setModuleUrl(resolve(module.getUrl()));
        result.setUsername(resolve(svnRepoConfig.getUserName()));
        result.setPassword(getPassword(svnRepoConfig));
        if (svnRepoConfig.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(svnRepoConfig.getCommandPath())));
        }
        result.setTagsUrl(resolveURL(tagUrlParts));
        
        String tag = resolveToNull(module.getTag());
        String revision = resolveToNull(module.getRevision());
        // A tag takes precedence over a revision; when neither is set, neither setter is called.
        if (!StringUtils.isEmpty(tag)) {
            result.setTag(resolve(tag));
        }
        else if (!StringUtils.isEmpty(revision)) {
            result.setRevision(revision);
        }
        // Set whether or not a tag or revision was chosen.
        result.setWorkspaceDate(workspaceDate);

        addEnvironmentVariables(result);
        
        return result;
    }

    public SvnGetUsersCommand buildSvnGetUsersCmd(
            SvnSourceConfig config,
            SvnModule module,
            Date startDate,
            Date endDate,            
            JobTrace jobTrace,
            Path workDirPath) {
        SvnRepository svnRepoConfig = config.getRepository();

        SvnGetUsersCommand result =
                new SvnGetUsersCommand(getSecurePropertyValues());

        // Same offset rule as the populate builder, so the command runs in the same directory the
        // workspace was populated into.
        if (module.getDirectoryOffset() != null 
                && module.getDirectoryOffset().trim().length() > 0) {
            if (workDirPath != null) {
                workDirPath = 
                        PathBuilder.buildDirPath(workDirPath, module.getDirectoryOffset());
            }
            else {
                workDirPath = PathBuilder.buildPath(module.getDirectoryOffset());
            }
        }

        String[] url = new String[] { svnRepoConfig.getSvnRoot(), module.getUrl() };
        String[] tagUrlParts = new String[] { svnRepoConfig.getSvnRoot(), module.getTagsUrl() };

        result.setWorkDir(workDirPath);
        result.setUrl(resolveURL(url));
        result.setUsername(resolve(svnRepoConfig.getUserName()));
        result.setPassword(getPassword(svnRepoConfig));
        if (svnRepoConfig.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(svnRepoConfig.getCommandPath())));
        }
        result.setTagsUrl(resolveURL(tagUrlParts));
        String tag = resolveToNull(module.getTag());
        String revision = resolveToNull(module.getRevision());
        // Same tag-over-revision precedence as the info builder, with the date range applied in
        // every case.
        if (!StringUtils.isEmpty(tag)) {
            result.setTag(resolve(tag));
        }
        else if (!StringUtils.isEmpty(revision)) {
            result.setRevision(revision);
        }
        result.setStartDate(startDate);
        result.setEndDate(endDate);

        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Get the password based upon the repository.
     * 
     * @param repo The SvnRepository with a password or shell script to get the
     * password.
     * @return The password text.
     */
    private String getPassword(SvnRepository repo) {
        // The script is used only when the password is null, so an empty stored password is still
        // returned as is. If both are null, the result is null.
        if (repo.getPassword() == null && repo.getPasswordScript() != null) {
            return ParameterResolver.resolve(repo.getPasswordScript());
        }
        else {
            return repo.getPassword();
        }
    }
    
    /**
     * Combine all the strings, resolve, and remove duplicate slashes. 
     * @param parts The URL parts.
     * @return The resolved URL.
     */
    private String resolveURL(String... parts) {
        // StringUtils.join renders null parts as empty strings, so a null module path gives the
        // root with a trailing "/", which normalization leaves in place.
        String result = StringUtils.join(parts, "/");

        // Resolution happens before normalization, so slashes introduced by resolved values are
        // normalized too.
        return normalizeUrl(resolve(result));
    }

    /**
     * Fix urls that have {@literal '//'} to be {@literal '/'} except in
     * protocol specifiers if present.
     * @param url The url to fix.
     * @return The fixed up url.
     */
    private String normalizeUrl(String url) {
        // Starts as the input, so a URISyntaxException (for example from a space or backslash)
        // returns the URL unchanged, duplicate slashes included.
        String result = url;
        try {
            URI uri = new URI(url);
            uri = uri.normalize();
            result = uri.toString();
            String prefix = "file:///";
            if (url.startsWith(prefix)) {
                int i = "file:".length();
                for (; i < result.length(); i++) {
                    if (result.charAt(i) != '/') {
                        break;
                    }
                }
                result = prefix + result.substring(i);
            }
        }
        catch (URISyntaxException e) {
            // not a valid URI: keep the url unchanged
        }
        
        return result;
    }
}
