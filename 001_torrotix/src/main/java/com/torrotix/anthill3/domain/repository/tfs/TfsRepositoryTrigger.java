package com.torrotix.anthill3.domain.repository.tfs;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.repository.RepositoryTrigger;
import com.torrotix.anthill3.domain.repository.SourceConfigPathMap;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.XPathUtils;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Receives TFS check-in notifications posted as SOAP, matches the changed folders against source
 * config module paths, and queues builds for the matching triggerable profiles.
 */
@XMLSerializableElement(name="tfs-repository-trigger")
public class TfsRepositoryTrigger extends RepositoryTrigger <TfsRepository, TfsSourceConfig> {

    private static final long serialVersionUID = 6925670803161623906L;

    private static final Logger log = Logger.getLogger(TfsRepositoryTrigger.class.getName());
    
    /**
     * This is the property key under which the raw HTTP request body reaches trigger().
     */
    public static final String MESSAGE_BODY = "ahp-MessageBody";
    
    private static final String ARTIFACT_ELEMENT = "Artifact";
    private static final String CREATION_DATE_ELEMENT = "CreationDate";
    private static final String TIME_ZONE_OFFSET_ELEMENT = "TimeZoneOffset";
    private static final String NUMBER_ELEMENT = "Number";
    
    private static final String FOLDER_ATTRIBUTE = "Folder";
    private static final String ARTIFACT_TYPE_ATTRIBUTE = "ArtifactType";
    
    private static final String VERSIONED_ITEM = "VersionedItem";
    
    /**
     * The format uses a 12-hour clock with an AM/PM marker, e.g. "03/14/2012 02:05:09 PM". The
     * AM/PM text is parsed in English, whatever the JVM default locale.
     */
    protected static final String DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";
    
    // Should allow:  -00:00 or +18:00 or -23:59:59
    private static final String TIME_ZONE_PATTERN_STR = "([+-]\\d\\d:\\d\\d)(:\\d\\d)?";
    
    /**
     * Group 1 holds the sign, hours and minutes. The optional seconds group is matched but never
     * used.
     */
    private static final Pattern TIME_ZONE_PATTERN = Pattern.compile(TIME_ZONE_PATTERN_STR);
    
    /**
     * This build property carries the changeset Number from the event.
     */
    public static final String REVISION_PROP = "revision.id";
    
 

    /**
     * NoArg Constructor
     * 
     * @throws NoSuchAlgorithmException
     */
    public TfsRepositoryTrigger() throws NoSuchAlgorithmException {
        super();
    }
    
    TfsRepositoryTrigger(boolean isNew) {
        super(isNew);
    }

    /**
     * {@inheritDoc}
     */
    public String generateResponseContent () {
        // This fixed, empty NotifyResponse acknowledges the notification and carries no data from
        // the event.
        StringBuilder builder = new StringBuilder();
        
        builder.append("<?xml version=\"1.0\" encoding=\"utf-16\"?>");
        builder.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
        builder.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        builder.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        builder.append("<soap:Body>");
            builder.append("<NotifyResponse xmlns=\"http://microsoft.com/VisualStudio/\">");
            builder.append("</NotifyResponse>");
                    
        builder.append("</soap:Body>");
        builder.append("</soap:Envelope>");
        
        return builder.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    public void trigger(Date date, Properties properties, Object obj) {
        // Log and return if the trigger is inactive.
        if (!isTriggerable()) {
            // The check happens before the body is parsed, so an inactive trigger never queues
            // builds, even for malformed events.
            if (log.isInfoEnabled()) {
                log.info("Ignoring trigger sent to " + getName()
                        + " because it is currently inactive");
            }

            return;
        }

        // Every parse or queueing failure below is logged and swallowed, so the sender always gets
        // the normal response.
        try {
            String bodyContent = properties.getProperty(MESSAGE_BODY);
            log.debug("Body Content:" + bodyContent);

            Document document = getMessageDocument(bodyContent);
            Element documentElement = document.getDocumentElement();

            String[] dirsChanged = getDirsChangedFromDocument(documentElement);

            TfsRepository repo = getRepository();
            
            SourceConfigPathMap pathMap = getSourceConfigPathMap(repo, properties);
            Set<TfsSourceConfig> sourceConfigs = getMatchingSourceConfigArray(dirsChanged, pathMap);
            if (!sourceConfigs.isEmpty()) {
                // The date is parsed only after a matching config is found, so a bad CreationDate
                // in an event that matches nothing is never reported.
                Date creationDate = getTriggerDateFromDocument(documentElement);

                BuildProfile[] profiles = getTriggerableProfilesForSourceConfigs(sourceConfigs);
                if (profiles != null && profiles.length > 0) {
                    String revisionNumber = getRevisionNumber(documentElement);
                    BuildRequest[] requests = getRequestsForProfiles(profiles, creationDate, revisionNumber);
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Repository trigger on " + repo.getName() + " is triggering "
                                    + requests.length + " builds");
                    }
                    runBuilds(requests);
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Repository trigger on " + repo.getName() + " is triggering 0 builds");
                    }
                }
            }
            else {
                log.warn("Repository trigger on " + repo.getName() + " did not find any projects to trigger.");
            }
        }
        catch (Exception e) {
            log.error("Unable to trigger tfs repository: " + e.getMessage(), e);
        }
    }
    
    protected void runBuilds(BuildRequest requests[]) {
        BuildService.getInstance().runBuilds(requests);
    }
    
    protected String getRevisionNumber(Element documentElement) {
        String revisionNumber = DOMUtils.getFirstChildText(documentElement, NUMBER_ELEMENT);
        
        return revisionNumber;
    }
    
    /**
     * @return The system user. This method is protected so that 
     * this functionality can be overridden.
     */
    protected User getSystemUser () throws PersistenceException {
        return UserFactory.getSystemUser();
    }
    
    /**
     * Creates a build request for profile.
     * 
     * @param profile The profile for which the build request is going to be made.
     * 
     * @return The build request
     */
    protected BuildRequest createBuildRequest(BuildProfile profile) throws PersistenceException {
        return BuildRequest.createOriginatingRequest(profile, getSystemUser(), RequestSourceEnum.REPOSITORY, this);
        
    }
    
    /**
     * Helper method that converts a list of profiles to an array of BuildRequests.
     * 
     * @param profiles The profiles to convert to requests.
     * 
     * @return An array of BuildRequests for each profile.
     */
    protected BuildRequest[] getRequestsForProfiles(BuildProfile[] profiles, Date triggerDate, 
                                                    String revisionNumber) throws Exception {
        // Requests are collected in a HashSet, so the returned array does not follow the order of
        // profiles.
        Set<BuildRequest> requests = new HashSet<BuildRequest>();
        
        for (BuildProfile profile : profiles) {
            BuildRequest request = createBuildRequest(profile);
            // Every request is marked as a source change, uses this trigger's priority, and takes
            // the event time plus one second as its workspace date.
            request.setSourceChangeFlag(true);
            request.setPriority(getPriority());
            request.setWorkspaceDate(triggerDate);
            request.logMessage("Requested by repository trigger on " + getRepository().getName());
            
            if (StringUtils.isNotBlank(revisionNumber)) {
                request.setPropertyValue(REVISION_PROP, revisionNumber, false);
            }
            
            requests.add(request);
        }
        
        return requests.toArray(new BuildRequest[requests.size()]);
    }

    /**
     * The HTTP listener extracts the contained document out of the body of the raw message body of the
     * http request.
     * 
     * @param bodyContent
     *            A String representation of the contained document.
     *       
     * @return An xml document representing the body content.
     */
    protected Document getMessageDocument(String bodyContent) throws Exception {
        // The body is a SOAP document whose eventXml element holds the event as escaped text. That
        // text is parsed a second time into its own document.
        Document result = null;
        
        Document document = DOMUtils.loadDocument(bodyContent);
        XPathUtils utils = new XPathUtils();
        
        String messageDocStr = utils.getXPathText(document.getDocumentElement(),
                "//eventXml/text()");
        
        log.debug("messageDocStr:" + messageDocStr);
        result = DOMUtils.loadDocument(messageDocStr);
        
        return result;
    }

    /**
     * Retrieves all the change locations from the document.
     * 
     * @param documentElement
     *            The root element of the Xml document for parsing.
     * 
     * @return A String array of all the location where changes where made.
     */
    protected String[] getDirsChangedFromDocument(Element documentElement) throws Exception {
        String[] result = new String[0];
        
        List<String> dirsChangedList = new ArrayList<String>();
        
        // getElementsByTagName matches Artifact elements at any depth, not only direct children.
        NodeList artifactElementNodeList = documentElement
                .getElementsByTagName(ARTIFACT_ELEMENT);
        
        for (int i = 0; i < artifactElementNodeList.getLength(); i++) {
            Node node = artifactElementNodeList.item(i);
            if (node instanceof Element) {
                Element artifactElement = (Element) node;
                // Only VersionedItem artifacts that have a Folder attribute count. An event with
                // none yields an empty array, and trigger() then logs a warning.
                if (artifactElement.hasAttribute(ARTIFACT_TYPE_ATTRIBUTE)
                        && (artifactElement.getAttribute(ARTIFACT_TYPE_ATTRIBUTE)).equals(VERSIONED_ITEM)
                        && artifactElement.hasAttribute(FOLDER_ATTRIBUTE)) {
                    String folder = artifactElement.getAttribute(FOLDER_ATTRIBUTE);
                    dirsChangedList.add(folder);
                }
            }
        }

        result = dirsChangedList.toArray(result);

        return result;
    }

    /**
     * Converts the information in the document regarding trigger time to a java Date object.
     * 
     * @param documentElement
     *            The root element of the message document.
     * 
     * @return The time that the change was added to the respository.
     * 
     * @throws Exception
     *             If the time format is incorrect.
     */
    protected Date getTriggerDateFromDocument(Element documentElement) throws Exception {
        Date result = null;

        String creationDateStr = DOMUtils.getFirstChildText(documentElement,
                CREATION_DATE_ELEMENT);
        
        String timeZoneOffsetStr = DOMUtils.getFirstChildText(documentElement,
                TIME_ZONE_OFFSET_ELEMENT);
        
        // The zone must be known before parsing because the formatter reads the date in that
        // offset.
        TimeZone timeZone = parseTimeZoneString(timeZoneOffsetStr);
        // The parsed time has whole-second precision. The round-up below adds 1000 ms, so 02:05:09
        // PM becomes 02:05:10 PM.
        result = parseTriggerDate(creationDateStr, timeZone);

        // Round up by one second.
        result.setTime(result.getTime() + 1000);
    
        return result;
    }

    /**
     * @param dateStr The string representing a time record for the creation of a trigger.
     * @param timeZone The time zone offset for the change.
     * 
     * @return A java.util.Date representation of the date and time.
     * 
     * @throws Exception
     *             if there is an format exception.
     */
    protected Date parseTriggerDate(String dateStr, TimeZone timeZone) throws Exception {
        Date result = null;
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. It
        // is lenient by default, so out-of-range fields roll over instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        
        dateFormat.setTimeZone(timeZone);
        result = dateFormat.parse(dateStr);
        
        return result;
    }

    /**
     * Extracts time information from the timeZoneOffsetStr to create a new TimeZone object.
     * 
     * @param timeZoneOffsetStr
     *            A string in this form: "+/-HH:MM:SS".
     *            
     * @return A TimeZone object set with the appropriate offset.
     * 
     * @throws Exception
     *             if format is incorrect.
     */
    protected TimeZone parseTimeZoneString(String timeZoneOffsetStr) throws Exception {
        TimeZone result = null;
        String timeZoneStr = null;

        // An unsigned offset is treated as positive: "05:30" becomes "+05:30" and then
        // "GMT+05:30". Seconds are dropped, so "-05:00:00" gives "GMT-05:00".
        if (timeZoneOffsetStr.startsWith("-") || timeZoneOffsetStr.startsWith("+")) {
            timeZoneStr = timeZoneOffsetStr;
        }
        else {
            timeZoneStr = "+" + timeZoneOffsetStr;
        }

        Matcher matcher = TIME_ZONE_PATTERN.matcher(timeZoneStr);
        
        if (matcher.matches()) {
            timeZoneStr = matcher.group(1);
            result = java.util.TimeZone.getTimeZone("GMT" + timeZoneStr);
        }
        else {
            // The trigger() catch logs this exception and no build is queued.
            throw new IllegalStateException("Expecting time zone offset format of +/-00:00:00");
        }

        return result;
    }
    
    @Override
    protected Set<String> locatePathsForSourceConfig(TfsSourceConfig sourceConfig) {
        Set<String> result = new HashSet<String>();
        
        // Each server path is parameter-resolved and stripped of trailing separators, so
        // "$/Proj/Main/" and a changed folder of "$/Proj/Main" produce the same string.
        TfsModule[] modules = sourceConfig.getModuleArray();
        
        for (TfsModule module : modules) {
            String rawPath = module.getServerPath();
            String resolvedPath = resolve(rawPath);
            String formattedPath = formatPath(resolvedPath);
            log.debug("Mapping the TFS Server Path as " + formattedPath);
            result.add(formattedPath);
        }
        
        return result;
    }
    
    
    @Override
    protected Set<String> locateExcludedPathsForSourceConfig(TfsSourceConfig sourceConfig) {
        Set <String> excludedPathSet = new HashSet<String>();
        
        String[] excludePathStringArray = sourceConfig.getFilepathExcludeArray();
       
        if (excludePathStringArray != null) {
            for (String rawPath : excludePathStringArray) {
                String resolvedPath = resolve(rawPath);
                // Exclusions that resolve to an empty value are skipped, and a null exclude array
                // gives an empty set.
                if (!StringUtil.isEmpty(resolvedPath)) {
                    String formattedPath = formatPath(resolvedPath);
                    excludedPathSet.add(formattedPath);
                    log.debug("Exclusion TFS Server Path is " + formattedPath);
                }
            }
        }
        
        return excludedPathSet;
    }
    
    /**
     * Formats the path, removing any trailing '/' or '\' characters.
     * 
     * @param path
     *            A path to a change.
     *            
     * @return A amended path.
     */
    protected String formatPath(String path) {
        // This strips any run of trailing '/' or '\', e.g. "$/Main/\" becomes "$/Main" and "/"
        // becomes "". A null path passes through unchanged.
        while (path != null && (path.endsWith("/") || path.endsWith("\\"))) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }
    
    /**
     * This is a helper method that resolves parameters in a path using the ParameterResolver class.
     * 
     * @param pathStr the string that contains the parameters
     * @return the string without any parameters
     */
    protected String resolve(String pathStr) {
        String serverPath = ParameterResolver.resolve(pathStr);

        return serverPath;
    }
}
