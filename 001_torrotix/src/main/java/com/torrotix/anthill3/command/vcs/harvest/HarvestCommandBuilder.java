/*
 * Builds Harvest command objects that are ready to run, from a source config, its repository and
 * per-call arguments. Apart from cleanup, each build method creates its command with the secure
 * property values and copies the connection settings: broker, user, password, and an optional
 * project and command location. It then adds optional state, package, process and file-pattern
 * settings, with most strings passed through resolve first. Environment variables are attached
 * last, just before the command is returned. One shared instance is reached through getInstance,
 * and two private tokenizers turn resolved strings into argument arrays.
 */
package com.torrotix.anthill3.command.vcs.harvest;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.repository.harvest.HarvestRepository;
import com.torrotix.anthill3.domain.source.harvest.HarvestSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.vcsdriver3.harvest.HarvestApprovePackageCommand;
import com.torrotix.vcsdriver3.harvest.HarvestCleanupCommand;
import com.torrotix.vcsdriver3.harvest.HarvestDemotePackageCommand;
import com.torrotix.vcsdriver3.harvest.HarvestGetChangelogCommand;
import com.torrotix.vcsdriver3.harvest.HarvestGetUsersCommand;
import com.torrotix.vcsdriver3.harvest.HarvestLabelVersionCommand;
import com.torrotix.vcsdriver3.harvest.HarvestPopulateWorkspaceCommand;
import com.torrotix.vcsdriver3.harvest.HarvestPromotePackageCommand;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class HarvestCommandBuilder extends ShellCommandBuilderBase { 
	/**
	 * Created eagerly when the class loads; with the private constructor below, this is the only
	 * instance, and callers reach it through getInstance.
	 */
	private static final HarvestCommandBuilder instance = new HarvestCommandBuilder();
	
	public static final HarvestCommandBuilder getInstance() {
		return instance;
	}

	private HarvestCommandBuilder() {
	}
	
	/**
	 * Cleanup needs no repository or config, so it gets only the work directory, the secure
	 * property values and the environment variables.
	 */
	public HarvestCleanupCommand buildHarvestCleanupCommand(Path workDirPath) {
		HarvestCleanupCommand result = new HarvestCleanupCommand(getSecurePropertyValues());
		result.setWorkDir(workDirPath);
		
		addEnvironmentVariables(result);
		return result;
	}
	
    /**
     * The package and process names come from the caller, and everything else comes from the
     * config and its repository.
     */
    public HarvestPopulateWorkspaceCommand buildHarvestPopulateWorkspaceCmd(HarvestSourceConfig config,
            String processName, String packageName, Path workDirPath) {
        HarvestPopulateWorkspaceCommand result = new HarvestPopulateWorkspaceCommand(getSecurePropertyValues());
        
        HarvestRepository repo = config.getRepository();
        
        result.setWorkDir(workDirPath);
        result.setBroker(resolve(repo.getBroker()));
        result.setUsername(resolve(repo.getUsername()));
        // Unlike the other connection fields, the password is not passed through resolve;
        // getPassword chooses between the stored value and the password script.
        result.setPassword(getPassword(repo));
        // Blank checks differ here: a project or command location of only whitespace is skipped,
        // while the state, package and other checks below skip only null or empty values.
        if (StringUtils.isNotBlank(config.getProjectName())) {
            result.setProject(resolve(config.getProjectName()));
        }
        result.setViewPath(resolve(config.getViewPath()));
        
        if (StringUtils.isNotBlank(repo.getCommandLocation())) {
            result.setCommandLocation(new VString(resolve(repo.getCommandLocation())));
        }
        
        // The view state is set first so that the package state below can replace it. For example,
        // with stateName "Dev", packageStateName "Test" and packageName "P1", the state ends as
        // "Test"; with no packageName it stays "Dev".
        if (!StringUtils.isEmpty(config.getStateName())) {
            result.setState(resolve(config.getStateName()));
        }
        
        if (!StringUtils.isEmpty(packageName)) {
            result.setPackageName(resolve(packageName));
            if (!StringUtils.isEmpty(config.getPackageStateName())) {
                result.setState(resolve(config.getPackageStateName()));
            }
        }

        if (!StringUtils.isEmpty(config.getSnapshot())) {
            result.setSnapshot(resolve(config.getSnapshot()));
        }
        
        if (!StringUtils.isEmpty(processName)) {
            result.setProcessName(resolve(processName));
        }
        
        if (!StringUtils.isEmpty(config.getFilePattern())) {
            // The pattern is resolved before it is split, so quotes or separators produced by
            // resolution are also honoured by tokenizeString.
            result.setFilePatternArray(tokenizeString(resolve(config.getFilePattern())));
        }
        if (StringUtils.isNotEmpty(config.getDirStructure())) {
            result.setDirStructArg(resolve(config.getDirStructure()));
        }
        // Copied even when no package name is given.
        result.setUseOnlyPackageVersions(config.getUseOnlyPackageVersions());
                
        addEnvironmentVariables(result);
        return result;
    }
	
	/**
	 * Both overrides only call the base class, so the behaviour is the base class's.
	 */
	@Override
    protected Set<String> getSecurePropertyValues() {
	    return super.getSecurePropertyValues();
	}
	
	@Override
	protected String resolve(String string) {
	    return super.resolve(string);
	}
	
	/**
	 * Builds the label command. A package group given by the caller takes priority over the
	 * config's package name, and the package state is applied only in the package-name branch.
	 */
	public HarvestLabelVersionCommand buildHarvestLabelVersionCmd(HarvestSourceConfig config, 
			String label, String comment, Date workspaceDate, TimeZone timeZone, String processName,
			String packageGroup, boolean isVisible, Path workDirPath) {
		
		HarvestRepository repo = config.getRepository();
		HarvestLabelVersionCommand result = new HarvestLabelVersionCommand(getSecurePropertyValues());
		result.setWorkDir(workDirPath);
		result.setBroker(resolve(repo.getBroker()));
		result.setUsername(resolve(repo.getUsername()));
		result.setPassword(getPassword(repo));
		if (StringUtils.isNotBlank(config.getProjectName())) {
			result.setProject(resolve(config.getProjectName()));
		}
		result.setViewPath(resolve(config.getViewPath()));
		
		if (StringUtils.isNotBlank(repo.getCommandLocation())) {
			result.setCommandLocation(new VString(resolve(repo.getCommandLocation())));
		}
		
		if (!StringUtils.isEmpty(config.getStateName())) {
			result.setState(resolve(config.getStateName()));
		}
		// For example, with packageGroup "G" the config package name is ignored and the state
		// stays the config's stateName, even if a package state is configured.
		if (!StringUtils.isEmpty(packageGroup)) {
			result.setPackageGroup(resolve(packageGroup));
		} else if (!StringUtils.isEmpty(config.getPackageName())) {
			result.setPackageName(resolve(config.getPackageName()));
			if (!StringUtils.isEmpty(config.getPackageStateName())) {
				result.setState(resolve(config.getPackageStateName()));
			}
		}
		if (!StringUtils.isEmpty(label)) {
            result.setLabel(resolve(label));
        }
        if (!StringUtils.isEmpty(processName)) {
            result.setProcessName(resolve(processName));
        }
      
		
		// The two snapshot inclusion flags, visibility, date and time zone are set every time,
		// whatever branches ran above.
		result.setIncludeBaseline(config.getIncludeBaselineInSnapshot());
		result.setIncludeViewPath(config.getIncludeViewPathInSnapshot());
		result.setVisible(isVisible);
		result.setDate(workspaceDate);
		result.setTimeZone(timeZone);
		
		addEnvironmentVariables(result);
		return result;
	}
	
	/**
	 * Builds the changelog command. It has no work directory and no process name; instead it gets
	 * a date window, a time zone and the path where the changelog XML is written.
	 */
	public HarvestGetChangelogCommand buildHarvestGetChangelogCmd(HarvestSourceConfig config,
			Date startDate, Date endDate, TimeZone timeZone, Path changeLogPath, String packageName) {
		HarvestRepository repo = config.getRepository();
		
		HarvestGetChangelogCommand result = new HarvestGetChangelogCommand(getSecurePropertyValues());
		result.setBroker(resolve(repo.getBroker()));
		result.setUsername(resolve(repo.getUsername()));
		result.setPassword(getPassword(repo));
		// The repository's date pattern is used as it is, without resolve; a null or invalid
		// pattern makes the SimpleDateFormat constructor throw before any later settings are
		// applied.
		result.setRevisionDateFormat(new SimpleDateFormat(repo.getRevisionDateFormat()));
		if (StringUtils.isNotBlank(config.getProjectName())) {
            result.setProject(resolve(config.getProjectName()));
        }
		result.setViewPath(resolve(config.getViewPath()));
        
        if (StringUtils.isNotBlank(repo.getCommandLocation())) {
            result.setCommandLocation(new VString(resolve(repo.getCommandLocation())));
        }
		
		if (!StringUtils.isEmpty(config.getStateName())) {
			result.setState(resolve(config.getStateName()));
		}
        // Same override rule as in the workspace build: the package state replaces the view state
        // only when a package name is passed.
        if (!StringUtils.isEmpty(packageName)) {
            result.setPackageName(resolve(packageName));
            if (!StringUtils.isEmpty(config.getPackageStateName())) {
                result.setState(resolve(config.getPackageStateName()));
            }
        }
		if (!StringUtils.isEmpty(config.getFilePattern())) {
			result.setFilePatternArray(tokenizeString(resolve(config.getFilePattern())));
		}

		result.setTimeZone(timeZone);
		result.setChangelogXmlFilePath(changeLogPath);
		result.setStartDate(startDate);
		result.setEndDate(endDate);
		// The user and file-path exclusion arrays are handed over as the config returns them,
		// without resolve.
		result.setUserExcludeArray(config.getUserExcludeArray());
		result.setFileExcludeArray(config.getFilepathExcludeArray());
		
		addEnvironmentVariables(result);
		return result;
	}
	
	/**
	 * Builds the users command. It matches the changelog build except that there is no changelog
	 * output path and no user or file exclusions.
	 */
	public HarvestGetUsersCommand buildHarvestGetUsersCmd(HarvestSourceConfig config,
			Date startDate, Date endDate, TimeZone timeZone, String packageName) {
		HarvestRepository repo = config.getRepository();
		
		HarvestGetUsersCommand result = new HarvestGetUsersCommand(getSecurePropertyValues());
		result.setBroker(resolve(repo.getBroker()));
		result.setUsername(resolve(repo.getUsername()));
		result.setPassword(getPassword(repo));
		result.setRevisionDateFormat(new SimpleDateFormat(repo.getRevisionDateFormat()));
		if (StringUtils.isNotBlank(config.getProjectName())) {
            result.setProject(resolve(config.getProjectName()));
        }
		result.setViewPath(resolve(config.getViewPath()));
        
        if (StringUtils.isNotBlank(repo.getCommandLocation())) {
            result.setCommandLocation(new VString(resolve(repo.getCommandLocation())));
        }
		
		if (!StringUtils.isEmpty(config.getStateName())) {
			result.setState(resolve(config.getStateName()));
		}
        if (!StringUtils.isEmpty(packageName)) {
            result.setPackageName(resolve(packageName));
            if (!StringUtils.isEmpty(config.getPackageStateName())) {
                result.setState(resolve(config.getPackageStateName()));
            }
        }
		if (!StringUtils.isEmpty(config.getFilePattern())) {
			result.setFilePatternArray(tokenizeString(resolve(config.getFilePattern())));
		}
		result.setTimeZone(timeZone);
		result.setStartDate(startDate);
		result.setEndDate(endDate);

		addEnvironmentVariables(result);
		return result;
	}
	
	/**
	 * Builds the approve command. packageNames is a comma-separated list, and here the package
	 * state never replaces the view state. No view path or work directory is set.
	 */
	public HarvestApprovePackageCommand buildHarvestApprovePackageCmd(HarvestSourceConfig config,
            String packageNames, boolean isRejected, String comment, String processName) {
	    HarvestRepository repo = config.getRepository();
	    HarvestApprovePackageCommand result = new HarvestApprovePackageCommand(getSecurePropertyValues());
	    result.setBroker(resolve(repo.getBroker()));
	    result.setUsername(resolve(repo.getUsername()));
	    result.setPassword(getPassword(repo));
	    if (StringUtils.isNotBlank(config.getProjectName())) {
	        result.setProject(resolve(config.getProjectName()));
	    }
	    if (StringUtils.isNotBlank(repo.getCommandLocation())) {
	        result.setCommandLocation(new VString(resolve(repo.getCommandLocation())));
	    }
	    
	    if (!StringUtils.isEmpty(config.getStateName())) {
	        result.setState(resolve(config.getStateName()));
	    }
	    if (!StringUtils.isEmpty(packageNames)) {
            // For example, "P1, P2,,P3" becomes ["P1", "P2", "P3"] once resolved.
            result.setPackageNameArray(tokenizeStringByCommas(resolve(packageNames)));
        }
        if (!StringUtils.isEmpty(processName)) {
            result.setProcessName(resolve(processName));
        }
	    
        result.setRejected(isRejected);
        // The comment is resolved and set even when it is null or empty, unlike the optional
        // fields above.
        result.setComment(resolve(comment));
        
        addEnvironmentVariables(result);
        return result;
	}
	
	/**
	 * Builds the promote command. Its settings follow the approve build, except that the package
	 * state can replace the view state and there is no comment or rejection flag.
	 */
	public HarvestPromotePackageCommand buildHarvestPromotePackageCmd(HarvestSourceConfig config,
	        String packageNames, String processName) {
	    HarvestRepository repo = config.getRepository();
	    HarvestPromotePackageCommand result = new HarvestPromotePackageCommand(getSecurePropertyValues());
	    result.setBroker(resolve(repo.getBroker()));
	    result.setUsername(resolve(repo.getUsername()));
	    result.setPassword(getPassword(repo));
	    if (StringUtils.isNotBlank(config.getProjectName())) {
            result.setProject(resolve(config.getProjectName()));
        }
        if (StringUtils.isNotBlank(repo.getCommandLocation())) {
            result.setCommandLocation(new VString(resolve(repo.getCommandLocation())));
        }
        if (!StringUtils.isEmpty(config.getStateName())) {
            result.setState(resolve(config.getStateName()));
        }
        // The test is on the raw string, not on the token count. For example, "," leaves an empty
        // package array but still switches the state to the package state.
        if (!StringUtils.isEmpty(packageNames)) {
            result.setPackageNameArray(tokenizeStringByCommas(resolve(packageNames)));
            if (!StringUtils.isEmpty(config.getPackageStateName())) {
                result.setState(resolve(config.getPackageStateName()));
            }
        }
        if (!StringUtils.isEmpty(processName)) {
            result.setProcessName(resolve(processName));
        }
        
        addEnvironmentVariables(result);
        return result;
	}
	
	/**
	 * Builds the demote command, field for field the same as the promote build.
	 */
	public HarvestDemotePackageCommand buildHarvestDemotePackageCmd(HarvestSourceConfig config,
            String packageNames, String processName) {
        HarvestRepository repo = config.getRepository();
        HarvestDemotePackageCommand result = new HarvestDemotePackageCommand(getSecurePropertyValues());
        result.setBroker(resolve(repo.getBroker()));
        result.setUsername(resolve(repo.getUsername()));
        result.setPassword(getPassword(repo));
        if (StringUtils.isNotBlank(config.getProjectName())) {
            result.setProject(resolve(config.getProjectName()));
        }
        if (StringUtils.isNotBlank(repo.getCommandLocation())) {
            result.setCommandLocation(new VString(resolve(repo.getCommandLocation())));
        }
        if (!StringUtils.isEmpty(config.getStateName())) {
            result.setState(resolve(config.getStateName()));
        }
        if (!StringUtils.isEmpty(packageNames)) {
            result.setPackageNameArray(tokenizeStringByCommas(resolve(packageNames)));
            if (!StringUtils.isEmpty(config.getPackageStateName())) {
                result.setState(resolve(config.getPackageStateName()));
            }
        }
        if (!StringUtils.isEmpty(processName)) {
            result.setProcessName(resolve(processName));
        }
        
        addEnvironmentVariables(result);
        return result;
    }
	
	/**
	 * Splits only on commas, trims each piece and drops blank ones, so spaces inside a name
	 * survive: "My Pkg, B" gives ["My Pkg", "B"]. Null or blank input gives an empty array, never
	 * null.
	 */
	private String[] tokenizeStringByCommas(String string) {
        String[] result = new String[0];
        List<String> resultList = new ArrayList<String>();
        
        if (string != null && string.trim().length() > 0) {
            String[] commaSplitArray = string.split(",");
            
            for (String element : commaSplitArray) {
                if (StringUtils.isNotBlank(element)) {
                    resultList.add(element.trim());
                }
            }
            // The list is copied into an array of exactly its size, so toArray fills it in place.
            result = new String[resultList.size()];
            resultList.toArray(result);
        }
        
        return result;
    }

	// Double-quoted parts are kept whole; everything else is split on whitespace and commas.
	private String[] tokenizeString(String string) {
		String[] result = new String[0];
		List<String> resultList = new ArrayList<String>();
		
        if (string != null && string.trim().length() > 0) {
            // Splitting on the quote character puts quoted text at odd indexes and unquoted text
            // at even ones. For example, a b "c d" e,f splits into ["a b ", "c d", " e,f"].
            String[] quoteSplitArray = string.split("\"");
            
            for (int i = 0; i < quoteSplitArray.length; i++) {
                // Odd-index pieces are added whole after trimming. An unclosed quote still works:
                // a "b c splits into ["a ", "b c"], so "b c" stays one token.
                if ((i % 2) != 0) {
                    if (!StringUtils.isEmpty(quoteSplitArray[i])) {
                        resultList.add(quoteSplitArray[i].trim());
                    }
                } else {
                    if (!StringUtils.isEmpty(quoteSplitArray[i])) {
                        // Even-index pieces are split on space, CR, LF, form feed and comma. A tab
                        // is not in this set and stays inside a token. Continuing the example, "
                        // e,f" yields ["", "e", "f"], and the empty first part is dropped below.
                        // The full result is [a, b, c d, e, f].
                        String[] spaceSplitArray = quoteSplitArray[i].split("[ \r\n\f,]");
                        for (int j = 0; j < spaceSplitArray.length; j++) {
                            if (!StringUtils.isEmpty(spaceSplitArray[j])) {
                                resultList.add(spaceSplitArray[j].trim());
                            }
                        }
                    }
                }
            }
            result = new String[resultList.size()];
            resultList.toArray(result);
        }
		
		return result;
	}
	
	/**
	 * The stored password always wins when it is non-null. The script is consulted only when the
	 * password is null and a script exists, and the result may still be null when neither is set.
	 */
	private String getPassword(HarvestRepository repo) {
        String password = repo.getPassword();
        if (password == null && repo.getPasswordScript() != null) {
            // The script is handed to the static ParameterResolver, and whatever it returns
            // becomes the password without further resolve.
            password = ParameterResolver.resolve(repo.getPasswordScript());
        }
        else {
            // This branch reads the same stored value again, so its result matches the first read.
            password = repo.getPassword();
        }
        return password;
    }
}
