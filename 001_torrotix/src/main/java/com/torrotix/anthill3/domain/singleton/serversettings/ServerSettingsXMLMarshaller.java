/*
 * Converts the server-wide ServerSettings object to and from a DOM element tagged with
 * SERVER_SETTINGS. Each setting becomes one child element, and properties and audit-excluded
 * classes become nested lists. marshal reads values through getters and a few package-visible
 * fields and appends the children in a fixed order. unmarshal finds each child by its tag name,
 * builds a new ServerSettings(false) and fills it, mostly by injecting values into named fields
 * through ClassMetaData. The string constants are the shared contract between the two directions,
 * and properties are handed off to marshallers from XMLMarshallerFactory while the backup schedule
 * travels only as its id.
 */
package com.torrotix.anthill3.domain.singleton.serversettings;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.domain.project.QuietPeriodType;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The inherited helpers from AbstractXMLMarshaller (appendChild*, injectChildElement*,
 * readChildElement* and throwMarshallingException) are used for most single-value settings. This
 * class chooses the tag names, the target fields and the order of the steps.
 */
public class ServerSettingsXMLMarshaller 
extends AbstractXMLMarshaller<ServerSettings> {
    /**
     * Used only in unmarshal, when a class name in the audit exclusion list cannot be loaded.
     */
    private static final Logger log = Logger.getLogger(ServerSettingsXMLMarshaller.class);

    private static final long serialVersionUID = 1L;
    
    private static final String SERVER_SETTINGS = "server-settings";
    
    /**
     * Each constant is a child tag name that marshal writes and unmarshal reads back with the same
     * string. Changing a value means XML saved earlier no longer matches it, so that setting falls
     * back to whatever unmarshal does for a missing element.
     */
    private static final String MULTICAST_PORT = "multicast-port";
    private static final String MULTICAST_IP = "multicast-ip";
    private static final String BIND_IP = "bind-ip";
    private static final String LISTEN_PORT = "listen-port";
    private static final String REPOSITORY_EVENT_CACHE = "repository-event-cache";
    private static final String EXTERNAL_URL = "external-url";
    private static final String AGENT_EXTERNAL_URL = "agent-external-url";
    
    private static final String DIGEST_ALGORITHM = "digest-algorithm";
    private static final String IS_AUDITED = "is-audited";
    private static final String AUDIT_EXCLUDED_CLASSES = "audit-excluded-classes";
    /**
     * Only the container tag is named here; unmarshal reads its children by the tag "property",
     * which must match what the Property marshaller produces.
     */
    private static final String PROPERTIES = "property-list";
    private static final String BACKUP_SCHEDULE = "backup-schedule";
    private static final String MAX_BACKUPS = "max-backups";
    private static final String ALLOW_DUAL_SESSIONS = "allow-dual-sessions";
    private static final String ALLOW_GUEST = "allow-guest";
    private static final String ALLOW_LOGIN_COOKIE = "allow-login-cookie";
    private static final String ALLOW_AUTO_COMPLETE = "allow-auto-complete";
    private static final String JOB_PRIORITY = "job-priority";
    private static final String MERGE_BUILD_REQUESTS = "merge-build-requests";
    private static final String DEPENDENCY_CONFLICT_DETECTION = "dep-conflict-detection";
    private static final String DASHBOARD_GRAPH_VISIBILITY = "dashboard-graph-visibility";
    private static final String DASHBOARD_PROJECT_GRAPH_VISIBILITY = "dashboard-project-graph-visibility";
    private static final String DASHBOARD_WORKFLOW_GRAPH_VISIBILITY = "dashboard-workflow-graph-visibility";
    private static final String SHOW_ERROR_TRACE_IN_UI = "show-error-trace";    
    private static final String PRESERVE_ARTIFACT_TIMESTAMPS = "preserve-artifact-timestamps";
    private static final String CASCADE_PROPS_TO_DEPS = "cascade-props-to-deps";
    private static final String DEFAULT_DEPENDENCY_TYPE = "def-dependency-type";
    private static final String DEFAULT_QUIET_PERIOD_TYPE = "def-quiet-period-type";
    private static final String SECURE_ARTIFACT_SETS = "secure-artifact-sets";
    private static final String EXPLICIT_ARTIFACT_SET_RESOLVES = "explicit-artifact-set-resolves";
    private static final String INCLUDE_DIRS_AND_SYMLINKS = "include-dirs-and-symlinks";
    private static final String INCLUDE_PERMISSIONS = "include-permissions";
    
    private static final String ADMINISTRATIVE_LOCK = "admin-lock";
    private static final String NO_BUILD_IF_NO_PRIOR_SUCCESS = "no-build-if-prior-success";
    private static final String INCLUDE_OWNER = "include-owner";
    private static final String INCLUDE_GROUP = "include-group";
    private static final String MERGE_MANUAL_REQUESTS = "merge-manual-requests";
    private static final String LOG_VIEW_REFRESH_RATE = "log-view-refresh-rate";

    // Throttle and lockout settings:
    private static final String THROTTLE_LOCKOUT_ENABLED = "throttle-lockout-enabled";
    private static final String THROTTLE_ATTEMPTS = "throttle-attempts";
    private static final String LOCKOUT_ATTEMPTS = "lockout-attempts";
    private static final String THROTTLE_WAIT = "throttle-wait";
    
    // default for setting to force builds.
    private static final String DEFAULT_FORCED_BUILD = "default-forced-builds";

    private static final String MINIMUM_PASSWORD_LENGTH = "minimum-password-length";
    private static final String ENFORCE_COMPLEX_PASSWORDS = "enforce-complex-passwords";
    
    /**
     * Create an element representing the specified object.
     * 
     * @param settings
     * @param doc
     * @return The created element.
     * @throws MarshallingException
     */
    @Override
    public Element marshal(ServerSettings settings, Document doc)
    throws MarshallingException {
        // All settings are appended as children of this element, which is returned unattached; the
        // caller decides where to place it in doc.
        Element result = doc.createElement(SERVER_SETTINGS);

        appendChildTextElement(result, EXTERNAL_URL, settings.getExternalUrl());
        appendChildTextElement(result, AGENT_EXTERNAL_URL, settings.getAgentExternalUrl());
        appendChildTextElement(result, MULTICAST_IP, settings.getMulticastIP());
        appendChildIntegerElement(result, MULTICAST_PORT, settings.getMulticastPort());
        appendChildTextElement(result, BIND_IP, settings.getBindIP());
        appendChildIntegerElement(result, LISTEN_PORT, settings.getListenPort());
        appendChildIntegerElement(result, REPOSITORY_EVENT_CACHE, settings.getRepositoryEventCacheTime());
        appendChildTextElement(result, DIGEST_ALGORITHM, settings.getDigestAlgorithm());
        appendChildBooleanElement(result, IS_AUDITED, settings.isAudited());
        appendChildBooleanElement(result, MERGE_BUILD_REQUESTS, settings.isMergingBuildRequests());
        appendChildBooleanElement(result, SHOW_ERROR_TRACE_IN_UI, settings.isShowingErrorTracesInUI());
        appendChildBooleanElement(result, PRESERVE_ARTIFACT_TIMESTAMPS, settings.isPreserveArtifactTimeStamps());
        appendChildBooleanElement(result, INCLUDE_DIRS_AND_SYMLINKS, settings.isIncludeDirsAndSymlinks());
        appendChildBooleanElement(result, INCLUDE_PERMISSIONS, settings.isIncludePermissions());
        appendChildIntegerElement(result, DEFAULT_DEPENDENCY_TYPE, settings.getDefaultDependencyType());
        // The enum constant's name() is written so that unmarshal can rebuild it with
        // QuietPeriodType.valueOf; the two calls must stay symmetric.
        appendChildTextElement(result, DEFAULT_QUIET_PERIOD_TYPE, settings.getDefaultQuietPeriodType().name());
        appendChildBooleanElement(result, SECURE_ARTIFACT_SETS, settings.isSecureArtifactSets());
        appendChildBooleanElement(result, EXPLICIT_ARTIFACT_SET_RESOLVES, settings.isExplicitArtifactSetResolves());
        // These two values are read from fields directly, which the shared package allows;
        // unmarshal likewise assigns them directly.
        appendChildBooleanElement(result, ADMINISTRATIVE_LOCK, settings.administrativeLock);
        appendChildBooleanElement(result, NO_BUILD_IF_NO_PRIOR_SUCCESS, settings.noBuildIfNoPriorSuccessfulBuilds);
        appendChildBooleanElement(result, INCLUDE_OWNER, settings.isIncludeOwner());
        appendChildBooleanElement(result, INCLUDE_GROUP, settings.isIncludeGroup());
        appendChildIntegerElement(result, LOG_VIEW_REFRESH_RATE, settings.getLogViewRefreshRate());
        appendChildBooleanElement(result, THROTTLE_LOCKOUT_ENABLED, settings.isThrottleLockoutEnabled());
        appendChildIntegerElement(result, THROTTLE_ATTEMPTS, settings.getThrottleAttempts());
        appendChildIntegerElement(result, LOCKOUT_ATTEMPTS, settings.getLockoutAttempts());
        appendChildIntegerElement(result, THROTTLE_WAIT, settings.getThrottleWaitMinutes());
        appendChildBooleanElement(result, DEFAULT_FORCED_BUILD, settings.isDefaultForcedBuilds());
        appendChildBooleanElement(result, ENFORCE_COMPLEX_PASSWORDS, settings.isEnforceComplexPasswords());
        appendChildIntegerElement(result, MINIMUM_PASSWORD_LENGTH, settings.getMinimumPasswordLength());

        Property[] properties = settings.getPropertyArray();

        Element propertiesElement = doc.createElement(PROPERTIES);
        // Each property's marshaller is looked up with the property instance itself, whereas
        // unmarshal asks the factory for the Property.class marshaller for every entry.
        for (Property property : properties) {
            XMLMarshaller<Property> propMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(property);            
            Element propertyElement = propMarshaller.marshal(property, doc);
            propertiesElement.appendChild(propertyElement);
        }
        // The list element is appended even when the array has no entries, so an empty property
        // list is written as an empty container.
        result.appendChild(propertiesElement);

        // The schedule is stored only by reference: a schedule with id 42 is written as the text
        // "42", and nothing is written when no schedule is set.
        if (settings.getBackupSchedule() != null) {
            Long backupScheduleId = settings.getBackupSchedule().getId();
            appendChildTextElement(result, BACKUP_SCHEDULE, String.valueOf(backupScheduleId));
        }
        
        appendChildIntegerElement(result, MAX_BACKUPS, settings.getMaxBackups());
        
        appendChildBooleanElement(result, ALLOW_DUAL_SESSIONS, settings.isAllowDualSessions());
        appendChildBooleanElement(result, ALLOW_GUEST, settings.isAllowGuest());
        appendChildBooleanElement(result, ALLOW_LOGIN_COOKIE, settings.isAllowLoginCookie());
        appendChildBooleanElement(result, ALLOW_AUTO_COMPLETE, settings.isAllowAutoComplete());
        appendChildIntegerElement(result, JOB_PRIORITY, settings.getJobPriority());
        appendChildIntegerElement(result, DEPENDENCY_CONFLICT_DETECTION, settings.getDependencyConflictDetection());
		appendChildBooleanElement(result, MERGE_MANUAL_REQUESTS, settings.isMergingManualBuildRequests);
		appendChildBooleanElement(result, DASHBOARD_GRAPH_VISIBILITY, settings.getDashboardGraphVisibility());
		appendChildBooleanElement(result, DASHBOARD_PROJECT_GRAPH_VISIBILITY, settings.getDashboardProjectGraphVisibility());
		appendChildBooleanElement(result, DASHBOARD_WORKFLOW_GRAPH_VISIBILITY, settings.getDashboardWorkflowGraphVisibility());
		appendChildBooleanElement(result, CASCADE_PROPS_TO_DEPS, settings.isCascadingPropertiesToDependencies());
        
		// Audit Excluded Classes
    	List<String> excludedClassNames = new ArrayList<String>();
    	// Classes are stored by getName(), the form that Class.forName accepts when unmarshal
    	// loads them back.
    	for (Class<?> excludeClass : settings.getAuditExcludedClasses()) {
    		excludedClassNames.add(excludeClass.getName());
    	}
        // Written as one container with a "class" child per name, which unmarshal reads with
        // getChildElementValues.
        appendChildTextArrayElement(result, AUDIT_EXCLUDED_CLASSES,
        		"class", excludedClassNames.toArray(new String[0]));

        return result;
    }

    /**
     * Create an object from the specified element.
     * 
     * @param element The element to unmarshal.
     * @return The result object.
     */
    @Override
    public ServerSettings unmarshal(Element element)
    throws MarshallingException {
        // A null element yields null rather than a default settings object.
        if (element == null) {
            return null;
        }

        ServerSettings result = null;
        // Field names below are plain strings that the compiler does not check, so renaming a
        // ServerSettings field without updating its string breaks that injection at run time.
        ClassMetaData<ServerSettings> cmd = ClassMetaData.get(ServerSettings.class);
        
        try {
            // Any setting whose element is absent keeps the value this constructor set, unless a
            // later step assigns a fallback explicitly.
            result = new ServerSettings(false);

            injectChildElementText(element, EXTERNAL_URL, result, cmd.getFieldMetaData("externalUrl"));
            injectChildElementText(element, AGENT_EXTERNAL_URL, result, cmd.getFieldMetaData("agentExternalUrl"));
            injectChildElementText(element, MULTICAST_IP, result, cmd.getFieldMetaData("multicastIP"));
            injectChildElementInteger(element, MULTICAST_PORT, result, cmd.getFieldMetaData("multicastPort"));
            // The current bindIP is passed as the fallback, so a missing element leaves the
            // constructor's value in place.
            result.bindIP = readChildElementText(element, BIND_IP, result.bindIP);
            injectChildElementInteger(element, LISTEN_PORT, result, cmd.getFieldMetaData("listenPort"));
            injectChildElementInteger(element, REPOSITORY_EVENT_CACHE, result, cmd.getFieldMetaData("repositoryEventCacheTime"));
            injectChildElementText(element, DIGEST_ALGORITHM, result, cmd.getFieldMetaData("digestAlgorithm"));
            injectChildElementBoolean(element, IS_AUDITED, result, cmd.getFieldMetaData("audited"));
            injectChildElementBoolean(element, MERGE_BUILD_REQUESTS, result, cmd.getFieldMetaData("isMergingBuildRequests"));
            injectChildElementBoolean(element, SECURE_ARTIFACT_SETS, result, cmd.getFieldMetaData("secureArtifactSets"));
            injectChildElementBoolean(element, EXPLICIT_ARTIFACT_SET_RESOLVES, result, cmd.getFieldMetaData("explicitArtifactSetResolves"));
            
            // Boolean.valueOf(String) is true only for "true" in any case. A missing element gives
            // null text, so these two flags become false, unlike show-error-trace below, which
            // keeps its constructor value.
            result.administrativeLock = Boolean.valueOf(DOMUtils.getFirstChildText(element, ADMINISTRATIVE_LOCK));
            result.noBuildIfNoPriorSuccessfulBuilds = Boolean.valueOf(DOMUtils.getFirstChildText(element, NO_BUILD_IF_NO_PRIOR_SUCCESS));

            Element propertiesElement = DOMUtils.getFirstChild(element, PROPERTIES);
            // A TreeSet orders properties by their own comparison; two properties that compare as
            // equal leave only the first one in the set.
            SortedSet<Property> propertySet = new TreeSet<Property>();
            if (propertiesElement != null) {
                XMLMarshaller<Property> propMarshaller =
                    XMLMarshallerFactory.getInstance().getXMLMarshaller(Property.class);

                // Only children named "property" are read; any other child of the list element is
                // ignored.
                List<Element> childElements = DOMUtils.getChildElementList(propertiesElement, "property");
                for (Element childElement : childElements) {
                    Property property = propMarshaller.unmarshal(childElement);
                    if (property != null) {
                        // Each property is linked to the settings object being built before it is
                        // collected, and entries the marshaller returns as null are dropped.
                        property.setOwner(result);
                        propertySet.add(property);
                    }
                }
            }
            // The set is injected even when empty or when the list element is missing, replacing
            // whatever propertySet the constructor created.
            cmd.injectFieldValue(result, "propertySet", propertySet);
            
            String backupScheduleId = DOMUtils.getFirstChildText(element, BACKUP_SCHEDULE);
            if (backupScheduleId != null) {
                // Long.valueOf throws NumberFormatException on non-numeric text, which the outer
                // catch passes to throwMarshallingException. Only a Handle is stored here; the
                // Schedule itself is not loaded.
                Handle backupScheduleHandle = new Handle(Schedule.class, Long.valueOf(backupScheduleId));
                cmd.injectFieldValue(result, "backupScheduleHandle", backupScheduleHandle);
            }
            
            injectChildElementInteger(element, MAX_BACKUPS, result, cmd.getFieldMetaData("maxBackups"));
            
            injectChildElementBoolean(element, ALLOW_DUAL_SESSIONS, result, cmd.getFieldMetaData("allowDualSessions"));
            injectChildElementBoolean(element, ALLOW_GUEST, result, cmd.getFieldMetaData("allowGuest"));
            injectChildElementBoolean(element, ALLOW_LOGIN_COOKIE, result, cmd.getFieldMetaData("allowLoginCookie"));
            injectChildElementBoolean(element, ALLOW_AUTO_COMPLETE, result, cmd.getFieldMetaData("allowAutoComplete"));
            injectChildElementInteger(element, JOB_PRIORITY, result, cmd.getFieldMetaData("jobPriority"));
            injectChildElementInteger(element, DEPENDENCY_CONFLICT_DETECTION, result, cmd.getFieldMetaData("dependencyConflictDetection"));
            injectChildElementBoolean(element, DASHBOARD_GRAPH_VISIBILITY, result, cmd.getFieldMetaData("dashboardGraphVisibility"));
            injectChildElementBoolean(element, DASHBOARD_PROJECT_GRAPH_VISIBILITY, result, cmd.getFieldMetaData("dashboardProjectGraphVisibility"));
            injectChildElementBoolean(element, DASHBOARD_WORKFLOW_GRAPH_VISIBILITY, result, cmd.getFieldMetaData("dashboardWorkflowGraphsVisibility"));
            
            injectChildElementBoolean(element, PRESERVE_ARTIFACT_TIMESTAMPS, result, cmd.getFieldMetaData("preserveArtifactTimeStamps"));
            injectChildElementBoolean(element, INCLUDE_DIRS_AND_SYMLINKS, result, cmd.getFieldMetaData("includeDirsAndSymlinks"));
            injectChildElementBoolean(element, INCLUDE_PERMISSIONS, result, cmd.getFieldMetaData("includePermissions"));            
            injectChildElementBoolean(element, INCLUDE_OWNER, result, cmd.getFieldMetaData("includeOwner"));
            injectChildElementBoolean(element, INCLUDE_GROUP, result, cmd.getFieldMetaData("includeGroup"));
            injectChildElementInteger(element, LOG_VIEW_REFRESH_RATE, result, cmd.getFieldMetaData("logViewRefreshRate"));
            injectChildElementBoolean(element, THROTTLE_LOCKOUT_ENABLED, result, cmd.getFieldMetaData("throttleLockoutEnabled"));
            injectChildElementInteger(element, THROTTLE_ATTEMPTS, result, cmd.getFieldMetaData("throttleAttempts"));
            injectChildElementInteger(element, LOCKOUT_ATTEMPTS, result, cmd.getFieldMetaData("lockoutAttempts"));
            injectChildElementInteger(element, THROTTLE_WAIT, result, cmd.getFieldMetaData("throttleWaitInMinutes"));
            // These three settings are assigned straight from the inherited read helpers instead
            // of through ClassMetaData injection.
            result.defaultForcedBuilds = readChildElementBoolean(element, DEFAULT_FORCED_BUILD);
            result.enforceComplexPasswords = readChildElementBoolean(element, ENFORCE_COMPLEX_PASSWORDS);
            result.minimumPasswordLength = readChildElementInt(element, MINIMUM_PASSWORD_LENGTH);
            
            
            String showErrorTraceInUI = DOMUtils.getFirstChildText(element, SHOW_ERROR_TRACE_IN_UI);
            // The value is overwritten only when the element exists, so older XML without it keeps
            // the constructor's setting.
            if (showErrorTraceInUI != null) {
            	result.showingErrorTracesInUI = Boolean.valueOf(showErrorTraceInUI);
            }

            // If this value doesn't exist, cascadePropertiesToDependencies defaults to true.
            String cascadePropsToDeps = DOMUtils.getFirstChildText(element, CASCADE_PROPS_TO_DEPS);
            // Example: a missing element gives true, "false" gives false, and any text other than
            // "true" in some case, such as "yes", also gives false.
            if (cascadePropsToDeps != null) {
                result.cascadePropertiesToDependencies = Boolean.valueOf(cascadePropsToDeps);
            } else {
            	result.cascadePropertiesToDependencies = true;
            }
            
            String defaultDependencyType = DOMUtils.getFirstChildText(element, DEFAULT_DEPENDENCY_TYPE);
            if (defaultDependencyType != null) {
                // Integer.valueOf turns "2" into 2; non-numeric text throws and ends the whole
                // unmarshal through the outer catch.
                result.defaultDependencyType = Integer.valueOf(defaultDependencyType);
            }
            
            String defaultQuietPeriodType = DOMUtils.getFirstChildText(element, DEFAULT_QUIET_PERIOD_TYPE);
            if (defaultQuietPeriodType != null) {
                // The text must exactly match a constant name as written by name(); any other text
                // makes valueOf throw IllegalArgumentException, which becomes a
                // MarshallingException.
                result.defaultQuietPeriodType = QuietPeriodType.valueOf(defaultQuietPeriodType);
            }
            
            result.isMergingManualBuildRequests = DOMUtils.getFirstChildTextAsBoolean(element, MERGE_MANUAL_REQUESTS);

            
        	// AUDIT EXCLUDED CLASSES
            result.auditExcludedClasses = new LinkedHashSet<Class<?>>();
        	Element arrayElement = DOMUtils.getFirstChild(element, AUDIT_EXCLUDED_CLASSES);
            if (arrayElement != null) {
                List<String> values = DOMUtils.getChildElementValues(arrayElement, "class");
                for (String excludedClassName : values) {
                	try {
						// Class.forName(String) loads through the class loader of this
						// marshaller's class, so a name must be visible to it to be kept.
						result.auditExcludedClasses.add(Class.forName(excludedClassName));
					} catch (ClassNotFoundException e) {
						// An unknown class is logged and skipped, so the rest of the settings
						// still load instead of the whole unmarshal failing.
						log.error("Excluded Class with name was not found " + excludedClassName, e);
					}	
                }
                
            }
        }
        catch (Exception e) {
            // Any other exception from the steps above, such as a bad number, an unknown enum name
            // or a failed field injection, is passed here; ClassNotFoundException never gets this
            // far because the loop catches it.
            throwMarshallingException(e);
        }

        // Returns the fully filled object on success; null only comes back for a null element
        // unless throwMarshallingException returns without throwing.
        return result;
    }
}
