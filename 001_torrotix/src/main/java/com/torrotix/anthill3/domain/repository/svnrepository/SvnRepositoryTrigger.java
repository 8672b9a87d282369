/*
 * Turns a Subversion commit notification into build requests. trigger reads the changed
 * directories and files from the notification properties, and asks the base class for a map of
 * watched paths built from locatePathsForSourceConfig and locateExcludedPathsForSourceConfig. It
 * picks the matching source configs by file when any files are listed, otherwise by directory.
 * When matches exist, it fixes the workspace date from revision-date or the clock, builds one
 * request per triggerable profile, and passes them to runBuilds. The optional dateFormatStr,
 * serialized as date-format, overrides the pattern used to read revision-date.
 */
package com.torrotix.anthill3.domain.repository.svnrepository;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.repository.RepositoryTrigger;
import com.torrotix.anthill3.domain.repository.SourceConfigPathMap;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@XMLSerializableElement(name="svn-repository-trigger")
public class SvnRepositoryTrigger extends RepositoryTrigger<SvnRepository, SvnSourceConfig>{
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(SvnRepositoryTrigger.class);
    
    //  Trigger property names
    public static final String DIRS_CHANGED = "dirs-changed";
    public static final String FILES_CHANGED = "files-changed";
    public static final String REVISION_DATE = "revision-date";
    
    /**
     * Default revision-date pattern: a timestamp with a numeric zone offset, followed by the same
     * day written out in parentheses. Because SimpleDateFormat is built with the default locale,
     * the day and month names must match that locale.
     */
    protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z (EEE, dd MMM yyyy)";
    
    /**
     * Custom pattern for revision-date; null or empty falls back to DATE_FORMAT.
     */
    @XMLBasicElement(name = "date-format")
    private String dateFormatStr = null;
    
    // **************************************************************************
    // * Constructor
    // **************************************************************************
    
    public SvnRepositoryTrigger() {
        // A trigger built with no arguments is treated as new.
        this(true);
    }
    
    
    /**
     * Create a trigger to a repository.
     * @param isNew
     */
    SvnRepositoryTrigger(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public void setRepository(SvnRepository repository) {
        super.setRepository(repository);
    }
    
    public String getDateFormatStr() {
        return dateFormatStr;
    }

    
    public void setDateFormatStr(String dateFormatStr) {
        this.setDirty();
        this.dateFormatStr = dateFormatStr;
    }
    
    /**{@inheritDoc}*/
    public void trigger(Date triggerDate, Properties properties, Object cause) {
        // An inactive trigger only logs the event; no properties are inspected and nothing is
        // queued.
        if (isTriggerable()) {
            // Only PersistenceException is caught here, so the IllegalArgumentException raised
            // when no directories are listed reaches the caller.
            try  {
                SvnRepository repo = getRepository();

                // Try to pull out the changed elements of the repository.
                String[] dirsChanged = getDirsChangedFromProperties(properties);
                log.debug("Found " + dirsChanged.length + " directories changed in triggered properties.");
                // files-changed is optional, and properties is known to be non-null here because
                // the directory lookup above already rejected null.
                String[] filesChanged = getFilesChangedFromProperties(properties);
                log.debug("Found " + filesChanged.length + " files changed in triggered properties.");

                // Now we run down the list of trigger enabled source config ids, and see if
                // anyone matches with one in our changed modules
                
                SourceConfigPathMap pathMap = getSourceConfigPathMap(repo, properties);
                
                log.debug("Collected " + pathMap.getPaths().size() + " URLs from SVN source configs.");
                
                Set<SvnSourceConfig> sourceConfigs = new HashSet<SvnSourceConfig>();  
                // A file list takes precedence: directory matching is used only when files-changed
                // is absent or empty, so a notification that lists both is matched by file alone.
                if (filesChanged.length != 0) {
                    log.debug("Getting matching souce config array from file filters");
                    sourceConfigs = getMatchingSourceConfigArrayForFileFilters(filesChanged, pathMap);
                    
                }
                else {
                    log.debug("Getting matching souce config array from directory filters");
                    sourceConfigs = getMatchingSourceConfigArray(dirsChanged, pathMap);
                    
                }
                
                log.debug("Found " + sourceConfigs.size() + " matching SVN source configs.");

                if (!sourceConfigs.isEmpty()) {
                    // The date is worked out only after a match is found, so a notification that
                    // touches no watched path never has its revision-date parsed.
                    triggerDate = determineTriggerDate(triggerDate, properties);
                    
                    BuildProfile[] profiles = this.getTriggerableProfilesForSourceConfigs(sourceConfigs);
                    // Matching source configs may still have no triggerable profiles; in that case
                    // nothing is queued.
                    if (profiles != null && profiles.length > 0) {
                        BuildRequest[] requests = getRequestsForProfiles(profiles, triggerDate, properties);
    
                        log.debug("Repository trigger on " + repo.getName() + " is triggering " + requests.length + " builds");
                        runBuilds(requests);
                    }
                    else {
                        log.debug("Repository trigger on " + repo.getName() + " is triggering 0 builds");
                    }
                    
                }
                else {
                    log.warn("Repository trigger on " + repo.getName() + " did not find any projects to trigger.");
                }
            }
            catch (PersistenceException e) {
                log.error("Unable to trigger subversion repository: " + e.getMessage(), e);
            }
        }
        else {
            if (log.isInfoEnabled()) {
                log.info("Ignoring trigger sent to " + this.getName() + " because it is currently inactive");
            }
        }
    }
    
    
    /**
     * Method to actually run the builds, broken out so it can be overridden.
     */
    protected void runBuilds(BuildRequest[] requests) {
        // The whole batch goes to the BuildService instance in a single call.
        BuildService.getInstance().runBuilds(requests);
    }
    
    /**
     * Get the directories changed from the trigger properties.
     * @param props
     * @return the array of directories.
     */
    protected String[] getDirsChangedFromProperties(Properties props) {
        // An absent or empty property set is rejected outright, because every trigger must name at
        // least one changed directory.
        if (props == null || props.entrySet().size() == 0) {
            throw new IllegalArgumentException("No changes specified to trigger");
        }
        
        // Now we check to see what messages are marked as being changed.
        // These come in as "dirs-changed" property elements
        String[] dirsChanged = getChangeItemsFromProperties(props, DIRS_CHANGED);
        // Unlike files-changed, dirs-changed is mandatory: after stripping and de-duplication at
        // least one entry must remain.
        if (dirsChanged == null || dirsChanged.length == 0) {
            throw new IllegalArgumentException("No directories changes specified to trigger");
        }
        return dirsChanged;
    }
    
    
    /**
     * Get the files changed from the trigger properties.
     * @param props
     * @return the array of files.
     */
    protected String[] getFilesChangedFromProperties(Properties props) {
        String[] filesChanged = getChangeItemsFromProperties(props, FILES_CHANGED);
        return filesChanged;
    }
    
    /**
     * Splits a comma-separated property into items, strips every leading slash or backslash from
     * each, and collects them in a HashSet, so duplicates collapse and the order is unspecified.
     * For example, /trunk/a,\trunk/b,/trunk/a yields trunk/a and trunk/b. A missing or empty
     * property gives an empty array. Trailing separators are kept, and an empty item between two
     * commas survives as an empty string.
     */
    private String[] getChangeItemsFromProperties(Properties props, String propName) {
        Set<String> itemsChangedSet = new HashSet<String>();
        String itemsChanged = props.getProperty(propName);
        // Logs the raw value at info level on every call, including when the property is absent,
        // in which case it shows as null.
        log.info(propName + " - " + itemsChanged);
        if (itemsChanged != null && itemsChanged.length() != 0) {
            for (String itemChanged : itemsChanged.split(",")) {
                while (itemChanged != null && (itemChanged.startsWith("/") || itemChanged.startsWith("\\"))) {
                    itemChanged = itemChanged.substring(1);
                }
                if (itemChanged != null) {
                    itemsChangedSet.add(itemChanged);
                }
            }
        }
        return itemsChangedSet.toArray(new String[itemsChangedSet.size()]);
    }
    
    
    
    
    /**
     * Determine when this trigger took place.
     * @param props the parameters to the trigger.
     * @return the date a repository change was made. 
     */
    protected Date determineTriggerDate(Date triggerDate, Properties props) {
        // When revision-date is present, the parsed value replaces the caller's triggerDate; if
        // parsing fails, the caller's value is kept and only a warning is logged.
        if (props.containsKey(REVISION_DATE)) {
            String dateStr = props.getProperty(REVISION_DATE);
            
            try {
                // A new SimpleDateFormat is made on each call, so no formatter instance is shared
                // between threads.
                DateFormat dateFormat = null;
                if (dateFormatStr != null && dateFormatStr.length() > 0) {
                    dateFormat = new SimpleDateFormat(dateFormatStr);
                }
                else {
                    dateFormat = new SimpleDateFormat(DATE_FORMAT);
                }
                
                // The parsed instant is then moved one second later, so a revision parsed as time
                // T yields a workspace date of T plus 1000 ms, just after the revision's own
                // timestamp.
                triggerDate = dateFormat.parse(dateStr);
            
                // adjust by 1sec
                triggerDate.setTime(triggerDate.getTime() + 1 * 1000);
            } 
            catch (ParseException e) {
                log.warn("SVN post-commit script provided a bad date '" + dateStr + "': " + e.toString());
            }
        }
        
        // If no date is provided, use current time rounded up to the next second
        if (triggerDate == null) {
            // Rounds up only when there is a fractional second: 10:00:00.250 becomes 10:00:01.000,
            // while 10:00:00.000 is left as is.
            Calendar cal = Calendar.getInstance();
            if (cal.get(Calendar.MILLISECOND) > 0) {
                cal.add(Calendar.SECOND, 1);
                cal.set(Calendar.MILLISECOND, 0);
            }
            triggerDate = cal.getTime();
        }
        
        return triggerDate;
    }
    

    /**
     * Takes in an array of buildprofiles and returns an array of build requests
     * for those profiles.
     * @param profiles
     * @param triggerDate 
     * @return an array of build requests for the profiles.
     */
    protected BuildRequest[] getRequestsForProfiles(BuildProfile[] profiles, Date triggerDate, Properties props)
            throws PersistenceException {
        // Requests are collected in a HashSet, so the order of the returned array need not follow
        // the order of the profiles.
        Set<BuildRequest> requests = new HashSet<BuildRequest>();

        for (BuildProfile profile : profiles) {
            BuildRequest request = createBuildRequest(profile);
            // Every request is flagged as a source change and takes the trigger's priority; all
            // requests in a batch share the same workspace date.
            request.setSourceChangeFlag(true);
            request.setPriority(this.getPriority());
            request.setWorkspaceDate(triggerDate);
            request.logMessage("Requested by repository trigger on " + this.getRepository().getName());

            // Process the extra properties and pass them along.
            if (props != null) {
                Enumeration propertyNames = props.keys();
                while (propertyNames.hasMoreElements()) {
                    String propName = (String) propertyNames.nextElement();
                    // The three reserved keys are consumed by the trigger itself; every other
                    // property is copied unchanged onto each request.
                    if (!DIRS_CHANGED.equals(propName) && !REVISION_DATE.equals(propName) && !FILES_CHANGED.equals(propName)) {
                        String propValue = props.getProperty(propName);
                        request.setPropertyValue(propName, propValue, false);
                    }
                }
            }
            
            requests.add(request);
        }

        return requests.toArray(new BuildRequest[requests.size()]);
    }

    protected BuildRequest createBuildRequest(BuildProfile profile) throws PersistenceException {
        // Each request originates from the system user, with REPOSITORY as its source and this
        // trigger passed along.
        return BuildRequest.createOriginatingRequest(profile, UserFactory.getSystemUser(), RequestSourceEnum.REPOSITORY, this);
    }

    @Override
    protected Set<String> locatePathsForSourceConfig(SvnSourceConfig sourceConfig) {
        Set<String> result = new HashSet<String>();
        SvnModule[] modules = sourceConfig.getModuleArray();
        for (SvnModule module : modules) {
            String rawPath = module.getUrl();
            String resolvedPath = resolve(rawPath);
            String formattedPath = formatPath(resolvedPath);
            
            //Do not want to consider paths that are specified to a revision rather than HEAD
            String revision = resolve(module.getRevision());
            if (StringUtils.isNotEmpty(revision)) {
                String msg = "Skipping Mapping of SVN module URL due to having a specified revision %s:r%s";
                log.debug(String.format(msg, formattedPath, revision));
            } else {
                log.debug("Mapping the SVN module URL as " + formattedPath);
                result.add(formattedPath);
            }
        }
        
        return result;
    }

    @Override
    protected Set<String> locateExcludedPathsForSourceConfig(SvnSourceConfig sourceConfig) {
        Set<String> excludedPathSet = new HashSet<String>();
        String[] excludePathStringArray = sourceConfig.getFilepathExcludeArray();
        if (excludePathStringArray != null) {
            for (String rawPath : excludePathStringArray) {
                String resolvedPath = resolve(rawPath);
                if (StringUtils.isNotEmpty(resolvedPath)) {
                    String formattedPath = formatPath(resolvedPath);
                    excludedPathSet.add(formattedPath);
                    log.debug("Exclusion from the SVN module URL is " + formattedPath);
                }
            }
        }
        return excludedPathSet;
    }
    
    /**
     * Remove leading and trailing path separators
     */
    protected String formatPath(String path) {
        // The loops strip repeated separators of either kind, so \/a/b// becomes a/b. A path made
        // only of separators ends up empty, and null passes through as null.
        while (path != null && (path.startsWith("/") || path.startsWith("\\"))) {
            path = path.substring(1);
        }
        while (path != null && (path.endsWith("/") || path.endsWith("\\"))) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
    
    /**
     * Resolve any embedded parameters in the SVN path
     */
    protected String resolve(String path) {
        // Both module URLs and revisions pass through here before being checked, so embedded
        // parameters are expanded first.
        String svnURL = ParameterResolver.resolve(path);
        return svnURL;
    }
}
