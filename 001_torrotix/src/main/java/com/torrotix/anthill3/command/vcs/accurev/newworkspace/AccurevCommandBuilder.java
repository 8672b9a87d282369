/*
 * Turns an Accurev source configuration and module into ready-to-run Accurev command objects, with
 * one builder method per command kind, all reached through one shared instance. Each method
 * constructs its command with the base class's secure property values and copies the repository's
 * command path when one is set. It then fills the stream, workspace, date or label fields from the
 * module and its arguments, passing most names through resolve, and ends by adding environment
 * variables. Most methods set the working directory through getModulePath, which applies the
 * module's directory offset to the given work directory. The class declares no fields beyond the
 * singleton, so its methods can be called in any order.
 */
package com.torrotix.anthill3.command.vcs.accurev.newworkspace;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.repository.accurev.AccurevModule;
import com.torrotix.anthill3.domain.repository.accurev.AccurevRepository;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevChangeStreamCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevChangeWorkspaceCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevCleanupCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevGetChangelogCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevGetUsersCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevLabelVersionCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevMakeStreamCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevMakeWorkspaceCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevPopCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevReactivateWorkspaceCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevRemoveWorkspaceCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevShowStreamsCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevShowWorkspacesCommand;
import com.torrotix.vcsdriver3.accurev.newworkspace.AccurevUpdateWorkspaceCommand;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Build Accurev shell commands.
 *
 */
public class AccurevCommandBuilder extends ShellCommandBuilderBase {
    
    // Member Variables ----------------------------------------------------------------------------
    
    /** The static instance of the builder. */
    static private final AccurevCommandBuilder instance = new AccurevCommandBuilder();
    
    // Public --------------------------------------------------------------------------------------
    
    /**
     * Get the static instance.
     * @return the static instance.
     */
    static public final AccurevCommandBuilder getInstance() {
        // The constructor is private, so code outside the class can only get the builder here. The
        // instance is created eagerly when the class is initialised.
        return instance;
    }

    // Constructors --------------------------------------------------------------------------------
    /**
     * Default Constructor
     */    
    private AccurevCommandBuilder() {
        // nothing to do.
    }

    /**
     * Builds a change-stream command whose meaning depends on streamName. When streamName is
     * given, the module's configured stream becomes the backing stream and streamName is the
     * stream being changed. When it is null, the module's own stream is the one changed and no
     * backing stream is set.
     */
    public AccurevChangeStreamCommand buildAccurevChangeStreamCmd(final AccurevSourceConfig config,
            final AccurevModule module, String streamName, final Date date, final Path workDirPath) {
        AccurevChangeStreamCommand result = new AccurevChangeStreamCommand(getSecurePropertyValues());

        AccurevRepository accurevRepository = config.getRepository();
        // The repository's command path replaces the command's own only when it is non-null.
        // Otherwise the field is left unset and the command keeps whatever it uses by default.
        // Every builder method except the cleanup one repeats this check.
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        // The date is copied only when present, so a null date leaves the command's date at its
        // default instead of overwriting it with null.
        if (date != null) {
            result.setDate(date);
        }

        // Example: with module stream "main" and streamName "build_42", the command gets backing
        // stream "main" and stream "build_42". Both names are resolved first, so property
        // references inside them are expanded.
        if (streamName != null) {
            result.setBackingStreamName(resolve(module.getStreamName()));
            result.setStreamName(resolve(streamName));
        }
        else {
            result.setStreamName(resolve(module.getStreamName()));
        }

        result.setWorkDir(getModulePath(module, workDirPath));
        
        addEnvironmentVariables(result);

        return result;
    }    
    
    /**
     * Unlike the other builders, this one sets no command path and applies no module directory
     * offset. The command runs directly in the given workDirPath.
     */
    public AccurevCleanupCommand bulidAccurevCleanupCmd(final Path workDirPath) {
        AccurevCleanupCommand result = new AccurevCleanupCommand(getSecurePropertyValues());
        result.setWorkDir(workDirPath);
        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * The changelog command writes its XML to changeLogPath and covers the span from startDate to
     * endDate. Both dates are copied as given, even if null.
     */
    public AccurevGetChangelogCommand buildAccurevGetChangelogCmd(final AccurevSourceConfig config, 
            final AccurevModule module, final Date startDate, final Date endDate, final Path changeLogPath,
            final Path workDirPath) {
        AccurevGetChangelogCommand result = new AccurevGetChangelogCommand(getSecurePropertyValues());
        
        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        result.setChangelogXmlFilePath(changeLogPath);
        result.setEndDate(endDate);
        result.setStartDate(startDate);
        
        // The history stream is used whenever it is not blank, and the ordinary stream otherwise.
        // StringUtils.isBlank treats null, "" and whitespace-only such as "   " as blank, so all
        // three fall back to module.getStreamName().
        if(StringUtils.isBlank(module.getHistoryStreamName())){
            result.setStreamName(resolve(module.getStreamName()));
        } else {
            result.setStreamName(resolve(module.getHistoryStreamName()));
        }
        result.setWorkDir(getModulePath(module, workDirPath));
        // The file path and user exclude arrays come straight from the source config without being
        // resolved. The command receives them as the config holds them.
        result.setFileExcludeArray(config.getFilepathExcludeArray());
        result.setUserExcludeArray(config.getUserExcludeArray());
        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Collects the users for the same date range and stream choice as the changelog builder, so
     * both commands see the same history.
     */
    public AccurevGetUsersCommand buildAccurevGetUsersCmd(final AccurevSourceConfig config,
            final AccurevModule module, final Date startDate, final Date endDate, final Path workDirPath) {
        AccurevGetUsersCommand result = new AccurevGetUsersCommand(getSecurePropertyValues());

        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        result.setEndDate(endDate);
        result.setStartDate(startDate);
        
        // This is the same blank-check fallback as the changelog builder. The two must stay in
        // step or the user list and changelog would read different streams.
        if(StringUtils.isBlank(module.getHistoryStreamName())){
            result.setStreamName(resolve(module.getStreamName()));
        } else {
            result.setStreamName(resolve(module.getHistoryStreamName()));
        }
        result.setWorkDir(getModulePath(module, workDirPath));

        addEnvironmentVariables(result);

        return result;
    }
    
    public AccurevLabelVersionCommand buildAccurevLabelVersionCmd(final AccurevSourceConfig config,
            final AccurevModule module, final Date date, final String label, final Path workDirPath) {
        AccurevLabelVersionCommand result = new AccurevLabelVersionCommand(getSecurePropertyValues());

        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        result.setDate(date);
        result.setLabel(label);
        // The choice here is driven by the module's isLabelOnHistoryStream flag, not by whether a
        // history stream name exists. The label text itself is passed through without resolve,
        // unlike the stream name.
        if (module.isLabelOnHistoryStream()) {
            result.setStreamName(resolve(module.getHistoryStreamName()));
        }
        else {
            result.setStreamName(resolve(module.getStreamName()));
        }
        result.setWorkDir(getModulePath(module, workDirPath));

        addEnvironmentVariables(result);

        return result;
    } 
    
    /**
     * Creates a workspace named by the module's resolved workspace name, backed by the module's
     * configured stream.
     */
    public AccurevMakeWorkspaceCommand buildAccurevMakeWorkspaceCmd(final AccurevSourceConfig config, 
            final AccurevModule module, final Path workDirPath) {
        AccurevMakeWorkspaceCommand result = new AccurevMakeWorkspaceCommand(getSecurePropertyValues());

        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        result.setStreamName(resolve(module.getStreamName()));
        result.setWorkspaceName(resolve(module.getWorkspaceName()));
        
        result.setWorkDir(getModulePath(module, workDirPath));

        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Creates a new stream called streamName on top of the module's configured stream. Example:
     * module stream "main" and streamName "build_42" give backing stream "main" and new stream
     * "build_42".
     */
    public AccurevMakeStreamCommand buildAccurevMakeStreamCmd(final AccurevSourceConfig config, 
            final AccurevModule module, String streamName, final Path workDirPath) {
        AccurevMakeStreamCommand result = new AccurevMakeStreamCommand(getSecurePropertyValues());

        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        result.setBackingStreamName(resolve(module.getStreamName()));
        result.setStreamName(resolve(streamName));

        result.setWorkDir(getModulePath(module, workDirPath));

        addEnvironmentVariables(result);

        return result;
    }
    
    
    /**
     * Only the workspace name and working directory identify the workspace to reactivate. No
     * stream is set.
     */
    public AccurevReactivateWorkspaceCommand buildAccurevReactivateWorkspaceCmd(final AccurevSourceConfig config, 
            final AccurevModule module, final Path workDirPath) {
        AccurevReactivateWorkspaceCommand result = new AccurevReactivateWorkspaceCommand(getSecurePropertyValues());

        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        result.setWorkDir(getModulePath(module, workDirPath));
        result.setWorkspaceName(resolve(module.getWorkspaceName()));

        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Built the same way as the reactivate command, but for the remove-workspace command. The
     * workspace is identified by the module's resolved workspace name.
     */
    public AccurevRemoveWorkspaceCommand buildAccurevRemoveWorkspaceCmd(final AccurevSourceConfig config, 
            final AccurevModule module, final Path workDirPath) {
        AccurevRemoveWorkspaceCommand result = new AccurevRemoveWorkspaceCommand(getSecurePropertyValues());

        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        result.setWorkDir(getModulePath(module, workDirPath));
        result.setWorkspaceName(resolve(module.getWorkspaceName()));

        addEnvironmentVariables(result);

        return result;
    }
    
    /**
     * Listing streams needs no module, so neither this builder nor the show-workspaces one sets a
     * working directory.
     */
    public AccurevShowStreamsCommand buildAccurevShowStreamsCommand(final AccurevSourceConfig config){
        AccurevShowStreamsCommand result = new AccurevShowStreamsCommand(getSecurePropertyValues());
        
        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }

        addEnvironmentVariables(result);
        
        return result;
    }
    
    public AccurevShowWorkspacesCommand buildAccurevShowWorkspacesCommand(final AccurevSourceConfig config){
        AccurevShowWorkspacesCommand result = new AccurevShowWorkspacesCommand(getSecurePropertyValues());
        
        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }

        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * Points the module's workspace at the module's configured stream as its backing stream.
     */
    public AccurevChangeWorkspaceCommand buildAccurevChangeWorkspaceBackingStreamCommand(final AccurevSourceConfig config,
            final AccurevModule module, final Path workDirPath){
        AccurevChangeWorkspaceCommand result = new AccurevChangeWorkspaceCommand(getSecurePropertyValues());
        
        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        result.setBackingStream(resolve(module.getStreamName()));
        result.setWorkspace(resolve(module.getWorkspaceName()));
        result.setWorkDir(getModulePath(module, workDirPath));

        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * This uses the same command class as the backing-stream variant but leaves the backing stream
     * unset. Only the workspace name and the module working directory are supplied.
     */
    public AccurevChangeWorkspaceCommand buildAccurevChangeWorkspaceLocationCommand(final AccurevSourceConfig config,
            final AccurevModule module, final Path workDirPath){
        AccurevChangeWorkspaceCommand result = new AccurevChangeWorkspaceCommand(getSecurePropertyValues());
        
        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        result.setWorkspace(resolve(module.getWorkspaceName()));
        result.setWorkDir(getModulePath(module, workDirPath));

        addEnvironmentVariables(result);
        
        return result;
    }
    
    /**
     * The overwrite flag is passed to the command unchanged. No stream or workspace name is set,
     * so the command relies on the working directory to find the workspace.
     */
    public AccurevUpdateWorkspaceCommand buildAccurevUpdateWorkspaceCmd(final AccurevSourceConfig config,
            final AccurevModule module, final Path workDirPath, final boolean overwrite) {
        AccurevUpdateWorkspaceCommand result = 
            new AccurevUpdateWorkspaceCommand(getSecurePropertyValues());

        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }

        result.setWorkDir(getModulePath(module, workDirPath));
        result.setOverwrite(overwrite);

        addEnvironmentVariables(result);

        return result;
    }
    
    public AccurevPopCommand buildAccurevPopCmd(final AccurevSourceConfig config,
    		final AccurevModule module, final String streamName, final Path workDirPath) {
    	AccurevPopCommand result= new AccurevPopCommand(getSecurePropertyValues());
    	
    	// Here the stream name is stored as given. It does not go through resolve as the stream
    	// names in the other builders do.
    	result.setStreamName(streamName);
        AccurevRepository accurevRepository = config.getRepository();
        if (accurevRepository.getCommandPath() != null) {
            result.setCommandPath(new VString(resolve(accurevRepository.getCommandPath())));
        }
        
        result.setWorkDir(getModulePath(module, workDirPath));
        
        addEnvironmentVariables(result);
    	
    	return result;
    }
    
    
    // Protected --------------------------------------------------------------------------------------
    
    protected Path getModulePath(final AccurevModule module, final Path workDirPath) {
        // Derives the directory a module's commands run in. A null or whitespace-only offset
        // returns workDirPath unchanged, including a null workDirPath. For offset "src", a
        // non-null workDirPath gives buildDirPath(workDirPath, "src"), and a null one gives
        // buildPath("src"). The offset is checked in trimmed form but passed to PathBuilder
        // untrimmed.
        Path modulePath = workDirPath;
        if (module.getDirectoryOffset() != null 
                && module.getDirectoryOffset().trim().length() > 0) {
            if (workDirPath != null) {
                modulePath = PathBuilder.buildDirPath(workDirPath, module.getDirectoryOffset());
            }
            else {
                modulePath = PathBuilder.buildPath(module.getDirectoryOffset());
            }
        }
        return modulePath;
    }
}
