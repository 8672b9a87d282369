/*
 * Holds the server-wide configuration as one persistent singleton: network binding and multicast
 * addresses, external URLs, security and password rules, dashboard and artifact options, and a
 * sorted set of named properties. Every setter compares the new value with the current one and
 * calls setDirty only on a change. The overridden setDirty runs a server-admin permission check
 * whenever it marks the object dirty, so each real change passes through that check. Property
 * value groups, the backup schedule and the Maven life-cycle model are loaded lazily into
 * transient fields on first access. duplicateForCache copies the plain fields into a detached
 * instance, and those transient caches refill themselves on that copy.
 */
package com.torrotix.anthill3.domain.singleton.serversettings;

import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.project.QuietPeriodType;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.property.PropertyHolder;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.domain.property.PropertyValueGroupHolder;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.singleton.Singleton;
import com.torrotix.anthill3.services.workflow.WorkflowService;
import com.torrotix.commons.util.ObjectUtil;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ServerSettings extends Singleton
    implements Serializable, PropertyHolder<Property>, PropertyValueGroupHolder {
    private static final long serialVersionUID = -2922626167754238706L;

    private static final Logger log = Logger.getLogger(ServerSettings.class);

    /**
     * Fixed choices offered to the UI; getDigestAlgorithmSelection hands out a clone, so callers
     * cannot change this shared array.
     */
    private static final String[] DIGEST_ALGORITHM_ARRAY =
        new String[] {"MD2", "MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512"};
    
    /**
     * Job priority levels. setJobPriority accepts any int, so a value other than these three makes
     * all three isJobPriority* checks return false.
     */
    public static final int JOB_PRIORITY_DISABLED = 0;
    public static final int JOB_PRIORITY_LOW      = 10;
    public static final int JOB_PRIORITY_HIGH     = 1000;

    /**
     * Modes stored in dependencyConflictDetection; each is tested by exact equality in the
     * isDependencyConflictDetection* methods.
     */
    public static final int DEP_CONFLICT_DETECT_ALL      = 0;
    public static final int DEP_CONFLICT_DETECT_RESOLVED = 1;
    
    /**
     * Keys in propertySet. These three settings live as string properties rather than fields and
     * are parsed back on every read.
     */
    public static final String MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY = "maven.dependency.trigger";
    public static final String MAVEN_LIFE_CYCLE_MODEL_ID_PROPERTY = "maven.lifeCycleModel.id";
    public static final String FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY = "file.dependency.trigger";
    
    /**
     * The wildcard IPv4 address, which binds the listen port on all local interfaces unless
     * changed.
     */
    String bindIP = "0.0.0.0";
    int listenPort = 4567;
    int agentPort = 7915;
    String multicastIP = "228.228.228.228";
    int multicastPort = 65000;
    int repositoryEventCacheTime = 30;
    String externalUrl = null;
    String agentExternalUrl = null;
    String digestAlgorithm = null;
    boolean audited = false;
    /**
     * A LinkedHashSet keeps insertion order. setAuditExcludedClasses edits it in place, and
     * duplicateForCache gives the copy its own set.
     */
    Set<Class<?>> auditExcludedClasses = new LinkedHashSet<Class<?>>();
    boolean secure = false;
    boolean mutualAuth = false;
    int maxBackups = 100;
    String keystorePassword = "changeit";
    boolean allowLoginCookie = true;
    boolean allowAutoComplete = false;
    boolean allowDualSessions = false;
    boolean allowGuest = false;

    /**
     * Sorted by Property's own ordering. Lookups by name re-sort a snapshot with
     * Named.NameComparator first; see getPropertyArray.
     */
    SortedSet<Property> propertySet = new TreeSet<Property>();
    int jobPriority = JOB_PRIORITY_LOW;
    boolean isMergingBuildRequests = true;
    boolean isMergingManualBuildRequests = true;
    int dependencyConflictDetection = DEP_CONFLICT_DETECT_ALL;
    boolean dashboardGraphVisibility = true;
    boolean dashboardProjectGraphVisibility = true;
    boolean dashboardWorkflowGraphsVisibility = true;
    boolean showingErrorTracesInUI = true;
    boolean preserveArtifactTimeStamps = false;
    boolean includeDirsAndSymlinks = false;
    boolean includePermissions = false;
    boolean includeOwner = false;
    boolean includeGroup = false;
    boolean cascadePropertiesToDependencies = false;
    /**
     * setDefaultDependencyType only accepts 1, 2 or 3; this default is one of them.
     */
    int defaultDependencyType = 2;
    QuietPeriodType defaultQuietPeriodType = QuietPeriodType.ChangeLog;
    boolean secureArtifactSets = false;
    boolean explicitArtifactSetResolves = false;
    boolean administrativeLock = false;
    boolean serverAgentUseSecureChannel = false;
    boolean serverAgentUseMutualAuth = false;
    boolean noBuildIfNoPriorSuccessfulBuilds = false;
    boolean allowWorkflowsOnArchivedBuilds = false;
    int logViewRefreshRate = 5;
    boolean throttleLockoutEnabled = false;
    /**
     * Null means the limit is unset; the setters compare with ObjectUtils.notEqual so null and
     * non-null values are compared safely.
     */
    Integer throttleAttempts = null;
    Integer lockoutAttempts = null;
    Integer throttleWaitInMinutes = null;
    boolean defaultForcedBuilds = true;
    int minimumPasswordLength = 1;
    boolean enforceComplexPasswords = true;

    /**
     * Only the handle identifies the schedule in persisted and serialized state; the schedule
     * object itself is transient and is dereferenced on demand.
     */
    private Handle backupScheduleHandle; 
    private transient Schedule backupSchedule; 
    private transient LifeCycleModel mavenLifeCycleModel;
    /**
     * Null means "not loaded yet", not "no groups". getPropertyValueGroupSet fills it on first
     * use, and after deserialization it starts null again.
     */
    transient Set<PropertyValueGroup> propertyValueGroups = null;


    /**
     * Constructor
     */
    public ServerSettings() {
    }

    
    /**
     * Constructor
     */
    public ServerSettings(boolean isNew) {
        super(isNew);
    }


    /**
     * Lazy loader shared by every group accessor. A new object starts with an empty set, since it
     * has nothing stored yet. An existing one restores all groups whose container is this object,
     * once, and caches them.
     */
    protected Set<PropertyValueGroup> getPropertyValueGroupSet() {
        if (propertyValueGroups == null) {
            propertyValueGroups = new LinkedHashSet<PropertyValueGroup>();
            
            if (!isNew()) {
                try {
                    PropertyValueGroupFactory pvgFactory = PropertyValueGroupFactory.getInstance();
                    
                    Collections.addAll(propertyValueGroups, pvgFactory.restoreAllForContainer(this));
                }
                catch (PersistenceException e) {
                    // The checked persistence failure is rewrapped as unchecked so the getters
                    // built on this method need no throws clause; the field stays as the empty set
                    // created above.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
        
        return propertyValueGroups;
    }
    

    public PropertyValueGroup[] getPropertyValueGroups() {
        return getPropertyValueGroupSet().toArray(new PropertyValueGroup[0]);
    }
    

    /**
     * Filters the cached groups by exact type match in their set order. type must be non-null
     * because equals is called on it; groups with a null type never match.
     */
    public PropertyValueGroup[] getPropertyValueGroupsWithType(String type) {
        Set<PropertyValueGroup> result = new LinkedHashSet<PropertyValueGroup>();
        
        for (PropertyValueGroup group : getPropertyValueGroupSet()) {
            if (type.equals(group.getType())) {
                result.add(group);
            }
        }
        
        return result.toArray(new PropertyValueGroup[0]);
    }


    /**
     * Same filter keyed on plugin equality; plugin must be non-null. Pre-sizing the array lets
     * toArray fill it directly.
     */
    public PropertyValueGroup[] getPropertyValueGroupsForPlugin(Plugin plugin) {
        Set<PropertyValueGroup> result = new LinkedHashSet<PropertyValueGroup>();
        
        for (PropertyValueGroup group : getPropertyValueGroupSet()) {
            if (plugin.equals(group.getPlugin())) {
                result.add(group);
            }
        }
        
        PropertyValueGroup[] resultArray = new PropertyValueGroup[result.size()];
        
        return result.toArray(resultArray);
    }
    
    public boolean isThrottleLockoutEnabled() {
		return throttleLockoutEnabled;
	}
    
    /**
     * The throttle/lockout setters follow the common pattern: no change, no setDirty call, no
     * permission check.
     */
    public void setThrottleLockoutEnabled(boolean enabled) {
    	if (this.throttleLockoutEnabled != enabled) {
    		setDirty();
    		this.throttleLockoutEnabled = enabled;
    	}
    }
    
    public Integer getThrottleAttempts() {
		return throttleAttempts;
	}
    
    public void setThrottleAttempts(Integer attempts) {
    	// notEqual treats two nulls as equal, so clearing an already-null limit does not mark the
    	// settings dirty.
    	if (ObjectUtils.notEqual(throttleAttempts, attempts)) {
    		setDirty();
    		this.throttleAttempts = attempts;
    	}
    }
    
    public Integer getLockoutAttempts() {
		return lockoutAttempts;
	}
    
    public void setLockoutAttempts(Integer attempts) {
    	if (ObjectUtils.notEqual(lockoutAttempts, attempts)) {
    		setDirty();
    		this.lockoutAttempts = attempts;
    	}
    }
    
    public Integer getThrottleWaitMinutes() {
    	return throttleWaitInMinutes;
    }
    
    public void setThrottleWaitMinutes(Integer minutes) {
    	if (ObjectUtils.notEqual(throttleWaitInMinutes, minutes)) {
    		setDirty();
    		this.throttleWaitInMinutes = minutes;
    	}
    }

    /**
     * @param pvg
     */
    public void addPropertyValueGroup(PropertyValueGroup pvg) {
        // Only groups whose container is this settings object may join the set. Adding one also
        // forces the lazy load first, so stored groups are not lost behind the new one.
        if (!this.equals(pvg.getContainer())) {
            throw new IllegalArgumentException("PropertyValueGroup does not belong to this owner");
        }
        
        getPropertyValueGroupSet().add(pvg);
    }


    public boolean isMergingBuildRequests() {
        return isMergingBuildRequests;
    }


    public void setMergingBuildRequests(boolean mergeRequests) {
        if (isMergingBuildRequests != mergeRequests) {
            setDirty();
            isMergingBuildRequests = mergeRequests;
        }
    }
    

    public boolean isMergingManualBuildRequests() {
        return isMergingManualBuildRequests;
    }


    public void setMergingManualBuildRequests(boolean mergeRequests) {
        if (isMergingManualBuildRequests != mergeRequests) {
            setDirty();
            isMergingManualBuildRequests = mergeRequests;
        }
    }
    

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getMaterializedReferenceArray()
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        // Reports only property value groups, and only when already loaded: the raw field is
        // passed, not the lazy getter, so this call never triggers a restore.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(propertyValueGroups);

        return helper.getArray();
    }

    
    /**
     * @return the bindIP
     */
    public String getBindIP() {
        return bindIP;
    }


    /**
     * @param bindIP the bindIP to set
     */
    void setBindIP(String bindIP) {
        // ObjectUtil.isEqual is used so a null bind address can be compared without a
        // NullPointerException.
        if (!ObjectUtil.isEqual(this.bindIP, bindIP)) {
            setDirty();
            this.bindIP = bindIP;
        }
    }


    /**
     * @return the listenPort
     */
    public int getListenPort() {
        return listenPort;
    }


    /**
     * @param listenPort the listenPort to set
     */
    void setListenPort(int listenPort) {
        if (this.listenPort != listenPort) {
            setDirty();
            this.listenPort = listenPort;
        }
    }


    /**
     * @return the agentPort
     */
    public int getAgentPort() {
        return agentPort;
    }
    
    /**
     * @return the multicastPort
     */
    public int getMulticastPort() {
        return multicastPort;
    }


    /**
     * @param multicastPort the multicastPort to set
     */
    public void setMulticastPort(int multicastPort) {
        if (this.multicastPort != multicastPort) {
            setDirty();
            this.multicastPort = multicastPort;
        }
    }
    

    /**
     * @return the multicastIP
     */
    public String getMulticastIP() {
        return multicastIP;
    }


    /**
     * @param multicastIP the multicastIP to set
     */
    public void setMulticastIP(String multicastIP) {
        if (!StringUtils.equals(this.multicastIP, multicastIP)) {
            setDirty();
            this.multicastIP = multicastIP;
        }
    }


    public int getRepositoryEventCacheTime() {
        return repositoryEventCacheTime;
    }


    public void setRepositoryEventCacheTime(int repositoryEventCacheTime) {
        if (this.repositoryEventCacheTime != repositoryEventCacheTime) {
            setDirty();
            this.repositoryEventCacheTime = repositoryEventCacheTime;
        }
    }
    
    
    /**
     * @param externalUrl the externalUrl to set
     */
    public void setExternalUrl(String externalUrl) {
        if (externalUrl != null && !externalUrl.startsWith("http")) {
            externalUrl = "http://" + externalUrl;
        }

        if (!ObjectUtil.isEqual(externalUrl, this.externalUrl)) {
            setDirty();
            this.externalUrl = externalUrl;
        }
    }


    /**
     * @return the externalUrl
     */
    public String getExternalUrl() {
        return externalUrl;
    }

    /**
     * Get the hostname of the agent external url. 
     */
    public String getAgentExternalHost() 
    throws MalformedURLException {
        // Parses whatever getAgentExternalUrl returns, so it falls back to the server's external
        // URL; a value the URL class cannot parse surfaces as MalformedURLException.
        URL url = new URL(getAgentExternalUrl());
        return url.getHost();
    }

    /**
     * @param agentExternalUrl the agentExternalUrl to set
     */
    public void setAgentExternalUrl(String agentExternalUrl) {
        if (agentExternalUrl != null && !agentExternalUrl.startsWith("http")) {
            agentExternalUrl = "http://" + agentExternalUrl;
        }

        if (!ObjectUtil.isEqual(agentExternalUrl, this.agentExternalUrl)) {
            setDirty();
            this.agentExternalUrl = agentExternalUrl;
        }
    }


    /**
     * @return the agentExternalUrl
     */
    public String getAgentExternalUrl() {
        // A null agent URL means "same as the server's": this getter then returns externalUrl,
        // which may itself be null.
        return agentExternalUrl != null? agentExternalUrl : getExternalUrl();
    }

    
    /**
     * @return the digestAlgorithm
     */
    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }


    /**
     * @param digestAlgorithm the digestAlgorithm to set
     */
    public void setDigestAlgorithm(String digestAlgorithm)
    throws NoSuchAlgorithmException {
        // Asking MessageDigest for an instance validates the name; an unknown algorithm throws
        // NoSuchAlgorithmException before any state changes. Null skips the check and clears the
        // setting.
        if (digestAlgorithm != null) {
            MessageDigest.getInstance(digestAlgorithm);
        }

        if (!ObjectUtil.isEqual(digestAlgorithm, this.digestAlgorithm)) {
            setDirty();
            this.digestAlgorithm = digestAlgorithm;
        }
    }
    
    
    public String[] getDigestAlgorithmSelection() {
        return DIGEST_ALGORITHM_ARRAY.clone();
    }


    /**
     * @return true if it is audited
     */
    public boolean isAudited() {
        return audited;
    }


    public void setAudited(boolean isAudited) {
        if (isAudited != this.audited) {
            setDirty();
            this.audited = isAudited;
        }
    }


    /**
     * @param classes the auditExcludedClasses to set
     */
    public void setAuditExcludedClasses(Set<Class<?>> classes) {
        // Makes the set equal to classes while reporting any change. With the current set {A,B}
        // and classes {B,C}, retainAll drops A (true), addAll adds C (true), so the settings are
        // marked dirty. Passing {A,B} again leaves both false and skips setDirty.
        boolean changed = auditExcludedClasses.retainAll(classes);
        changed |= auditExcludedClasses.addAll(classes);
        
        if (changed) {
            setDirty();
        }
    }


    /**
     * @return the auditExcludedClasses
     */
    public Set<Class<?>> getAuditExcludedClasses() {
        // A read-only view, so callers cannot bypass setAuditExcludedClasses and its dirty
        // tracking.
        return Collections.unmodifiableSet(auditExcludedClasses);
    }


    /**
     * @return whether the server/agent channel is secure
     */
    public boolean isSecure() {
        // Reads serverAgentUseSecureChannel, not the secure field; setSecure writes the same
        // field.
        return serverAgentUseSecureChannel;
    }


    /**
     * @param serverAgentUseSecureChannel whether the server/agent channel is secure
     */
    void setSecure(boolean serverAgentUseSecureChannel) {
        if (this.serverAgentUseSecureChannel != serverAgentUseSecureChannel) {
            setDirty();
            this.serverAgentUseSecureChannel = serverAgentUseSecureChannel;
        }
    }


    /**
     * @return whether the server/agent channel uses mutual authentication
     */
    public boolean isMutualAuth() {
        // Likewise backed by serverAgentUseMutualAuth rather than the mutualAuth field.
        return serverAgentUseMutualAuth;
    }


    /**
     * @param serverAgentUseMutualAuth whether the server/agent channel uses mutual authentication
     */
    void setMutualAuth(boolean serverAgentUseMutualAuth) {
        if (this.serverAgentUseMutualAuth != serverAgentUseMutualAuth) {
            setDirty();
            this.serverAgentUseMutualAuth = serverAgentUseMutualAuth;
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.property.PropertyHolder#getInheritedPropertyHolderForProperty(java.lang.String)
     */
    public PropertyHolder<? extends Property> getInheritedPropertyHolderForProperty(String name) {
        // Null tells the property lookup chain that these settings have no parent holder to
        // inherit from.
        return null;
    }


    public List<Property> getPropertyList() {
        return Collections.unmodifiableList(Arrays.asList(getPropertyArray()));
    }

    
    public Property[] getPropertyArray() {
        // The snapshot is re-sorted by name so that getProperty can binary-search it with the same
        // comparator.
        Property[] propertyArray = propertySet.toArray(new Property[0]);
        
        Arrays.sort(propertyArray, new Named.NameComparator());
        
        return propertyArray;
    }

    
    public void addProperty(Property prop) {
        // Null, empty and whitespace-only names are rejected, which keeps every stored property
        // reachable by name.
        if ((prop == null) || (prop.getName() == null) || prop.getName().trim().length() == 0) {
            throw new IllegalArgumentException("A Property without a name can not be added.");
        }
        
        // A property already present by equality is ignored: no owner change, no dirty mark.
        // Otherwise it is owned by this object before joining the set.
        if (!getPropertyList().contains(prop)) {
            prop.setOwner(this);
            propertySet.add(prop);
            setDirty();
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.property.PropertyHolder#getProperty(java.lang.String)
     */
    public Property getProperty(String name) {
        // Null or empty names short-circuit to null. A whitespace-only name would still be
        // searched, though addProperty never stores one.
        if ((name == null) || (name.length() == 0)) {
            return null;
        }

        // A throwaway Property carrying only the name, used as the search key for the comparator.
        Property needle = new Property(name);

        Property[] properties = getPropertyArray();

        // binarySearch returns a non-negative index on a hit, and a negative insertion point on a
        // miss. For example, searching "b" in names ["a","c"] returns -2, which maps to null.
        int index = Arrays.binarySearch(properties, needle, new Named.NameComparator());
        
        if (index >= 0) {
            return properties[index];
        }
        
        return null;
    }
    

    /**
     * @see com.torrotix.anthill3.domain.property.PropertyHolder#hasProperty(java.lang.String)
     */
    public boolean hasProperty(String name) {
        return getProperty(name) != null;
    }
    

    /**
     * Remove a property
     * 
     * @param name The name of the property to remove
     */
    public void removeProperty(String name) {
        Property prop = getProperty(name);
        
        // Looks up by name first, then removes that exact object from the set; only a successful
        // removal marks the settings dirty.
        if (prop != null && propertySet.remove(prop)) {
            setDirty();
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.property.PropertyHolder#getHolderDescrition()
     */
    public String getHolderDescrition() {
        return "Server Settings";
    }


    /**
     * @return the backupSchedule
     */
    public synchronized Schedule getBackupSchedule() {
        // Synchronized so two threads cannot both dereference the handle; the resolved schedule is
        // cached until setBackupSchedule replaces it.
        if (backupSchedule == null && backupScheduleHandle != null) {
            backupSchedule = (Schedule)backupScheduleHandle.dereference();
        }
        
        return backupSchedule;
    }


    /**
     * @param backupSchedule the backupSchedule to set
     */
    public synchronized void setBackupSchedule(Schedule backupSchedule) {
        // Unlike most setters this marks dirty unconditionally, even when the same schedule is set
        // again. The handle is kept in step with the schedule, so a null clears both.
        setDirty();

        this.backupSchedule = backupSchedule;
        
        if (backupSchedule != null) {
            this.backupScheduleHandle = new Handle(backupSchedule);
        }
        else {
            this.backupScheduleHandle = null;
        }
    }


    /**
     * @return the maxBackups
     */
    public synchronized int getMaxBackups() {
        return maxBackups;
    }


    /**
     * @param maxBackups the maxBackups to set
     */
    public synchronized void setMaxBackups(int maxBackups) {
        if (this.maxBackups != maxBackups) {
            setDirty();
            this.maxBackups = maxBackups;
        }
    }
    
    
    /**
     * The four keystore getters read JVM system properties on each call and fall back to fixed
     * defaults. The keystorePassword field is not consulted by any of them.
     */
    public File getKeystoreFile() {
        String keystore = 
            System.getProperty("install.keystore", "../conf/ah3.keystore");
        return new File(keystore);
    }

    public String getKeystorePassword() {
        return 
            System.getProperty(
                "install.keystore.password", "changeit");
    }

    public String getKeystoreKeyAlias() {
        return System.getProperty("install.keystore.key", "ah3_server");
    }
    
    public String getKeystoreKeyPassword() {
        return 
            System.getProperty(
                "install.keystore.key.password", "changeit"
            );
    }


    public boolean isAllowDualSessions() {
        return allowDualSessions;
    }

    
    public void setAllowDualSessions(boolean allowDualSessions) {
        if (this.allowDualSessions != allowDualSessions) {
            setDirty();
            this.allowDualSessions = allowDualSessions;
        }
    }


    /**
     * @return the allowGuest
     */
    public boolean isAllowGuest() {
        return allowGuest;
    }


    /**
     * @param allowGuest the allowGuest to set
     */
    public void setAllowGuest(boolean allowGuest) {
        if (this.allowGuest != allowGuest) {
            setDirty();
            this.allowGuest = allowGuest;
        }
    }
    
    
    /**
     * @return the allowRememberLogin
     */
    public boolean isAllowLoginCookie() {
        return allowLoginCookie;
    }


    /**
     * @param allowRememberLogin the allowRememberLogin to set
     */
    public void setAllowLoginCookie(boolean allowRememberLogin) {
        if (this.allowLoginCookie != allowRememberLogin) {
            setDirty();
            this.allowLoginCookie = allowRememberLogin;
        }
    }
    
    
    public int getJobPriority() {
        return jobPriority;
    }


    /**
     * These checks compare exact values, so they are mutually exclusive and all false for any
     * other priority.
     */
    public boolean isJobPriorityDisabled() {
        return jobPriority == JOB_PRIORITY_DISABLED;
    }


    public boolean isJobPriorityLow() {
        return jobPriority == JOB_PRIORITY_LOW;
    }


    public boolean isJobPriorityHigh() {
        return jobPriority == JOB_PRIORITY_HIGH;
    }


    /**
     * @param jobPriority
     */
    public void setJobPriority(int jobPriority) {
        // No range check here: any int is stored and only the three constants are recognized by
        // the isJobPriority* methods.
        if (this.jobPriority != jobPriority) {
            setDirty();
            this.jobPriority = jobPriority;
        }
    }


    public int getDependencyConflictDetection() {
        return dependencyConflictDetection;
    }

    
    public boolean isDependencyConflictDetectionResolved() {
        return dependencyConflictDetection == DEP_CONFLICT_DETECT_RESOLVED;
    }
    
    
    public boolean isDependencyConflictDetectionAll() {
        return dependencyConflictDetection == DEP_CONFLICT_DETECT_ALL;
    }
    
    
    /**
     * @param dependencyConflictDetection
     */
    public void setDependencyConflictDetection(int dependencyConflictDetection) {
        if (this.dependencyConflictDetection != dependencyConflictDetection) {
            setDirty();
            this.dependencyConflictDetection = dependencyConflictDetection;
        }
    }
    

    /**
     * @param dashboardGraphVisibility
     */
    public void setDashboardGraphVisibility(boolean dashboardGraphVisibility) {
        if (this.dashboardGraphVisibility != dashboardGraphVisibility) {
            setDirty();
            this.dashboardGraphVisibility = dashboardGraphVisibility;
        }
    }


    public boolean getDashboardGraphVisibility() {
        return this.dashboardGraphVisibility;
    }
    
    
    /**
     * @param dashboardProjectGraphVisibility
     */
    public void setDashboardProjectGraphVisibility(boolean dashboardProjectGraphVisibility) {
        if (this.dashboardProjectGraphVisibility != dashboardProjectGraphVisibility) {
            setDirty();
            this.dashboardProjectGraphVisibility = dashboardProjectGraphVisibility;
        }
    }


    public boolean getDashboardProjectGraphVisibility() {
        return this.dashboardProjectGraphVisibility;
    }
    
    
    /**
     * @param dashboardWorkflowGraphsVisibility
     */
    public void setDashboardWorkflowGraphVisibility(boolean dashboardWorkflowGraphsVisibility) {
        if (this.dashboardWorkflowGraphsVisibility != dashboardWorkflowGraphsVisibility) {
            setDirty();
            this.dashboardWorkflowGraphsVisibility = dashboardWorkflowGraphsVisibility;
        }
    }


    public boolean getDashboardWorkflowGraphVisibility() {
        return this.dashboardWorkflowGraphsVisibility;
    }

    /**
     * InetAddress.getByName resolves the stored text; a name that cannot be resolved throws
     * UnknownHostException.
     */
    public InetSocketAddress getMulticastSocketAddress() 
    throws UnknownHostException {
        return new InetSocketAddress(
            InetAddress.getByName(getMulticastIP()), 
            getMulticastPort());
    }


    public InetSocketAddress getBindAddress() 
    throws UnknownHostException {
        return new InetSocketAddress(
            InetAddress.getByName(getBindIP()),
            getListenPort());
    }


    /**
     * @return the allowAutoComplete
     */
    public boolean isAllowAutoComplete() {
        return allowAutoComplete;
    }


    /**
     * @param allowAutoComplete the allowAutoComplete to set
     */
    public void setAllowAutoComplete(boolean allowAutoComplete) {
        if (this.allowAutoComplete != allowAutoComplete) {
            setDirty();
            this.allowAutoComplete = allowAutoComplete;
        }
    }


    public String getAgentUpgradePackageUrl() {
        StringBuilder builder = new StringBuilder();
        
        String url = getAgentExternalUrl();
        builder.append(url);
        if (!url.endsWith("/")) {
            builder.append("/");
        }
        builder.append("tools/agent/agent-upgrade.jar");
        
        return builder.toString();
    }


    public boolean isShowingErrorTracesInUI() {
        return showingErrorTracesInUI;
    }


    /**
     * @param showingErrorTracesInUI
     */
    public void setShowingErrorTracesInUI(boolean showingErrorTracesInUI) {
        if (this.showingErrorTracesInUI != showingErrorTracesInUI) {
            setDirty();
            this.showingErrorTracesInUI = showingErrorTracesInUI;
        }
    }


    /**
     * @return Returns the preserveArtifactTimeStamps.
     */
    public boolean isPreserveArtifactTimeStamps() {
        return preserveArtifactTimeStamps;
    }


    /**
     * @param preserveArtifactTimeStamps The preserveArtifactTimeStamps to set.
     */
    public void setPreserveArtifactTimeStamps(boolean preserveArtifactTimeStamps) {
        if (this.preserveArtifactTimeStamps != preserveArtifactTimeStamps) {
            setDirty();
            this.preserveArtifactTimeStamps = preserveArtifactTimeStamps;
        }
    }


    /**
     * @return the includeDirsAndSymlinks
     */
    public boolean isIncludeDirsAndSymlinks() {
        return includeDirsAndSymlinks;
    }


    /**
     * @param includeDirsAndSymlinks the includeDirsAndSymlinks to set
     */
    public void setIncludeDirsAndSymlinks(boolean includeDirsAndSymlinks) {
        if (this.includeDirsAndSymlinks != includeDirsAndSymlinks) {
            setDirty();
            this.includeDirsAndSymlinks = includeDirsAndSymlinks;
        }
    }


    public boolean isIncludePermissions() {
        return this.includePermissions;
    }


    /**
     * @param includePermissions
     */
    public void setIncludePermissions(boolean includePermissions) {
        if (this.includePermissions != includePermissions) {
            setDirty();
            this.includePermissions = includePermissions;
        }
    }

    
    public boolean isIncludeOwner() {
        return this.includeOwner;
    }


    /**
     * @param includeOwner
     */
    public void setIncludeOwner(boolean includeOwner) {
        if (this.includeOwner != includeOwner) {
            setDirty();
            this.includeOwner = includeOwner;
        }
    }


    public boolean isIncludeGroup() {
        return this.includeGroup;
    }


    /**
     * @param includeGroup
     */
    public void setIncludeGroup(boolean includeGroup) {
        if (this.includeGroup != includeGroup) {
            setDirty();
            this.includeGroup = includeGroup;
        }
    }
    
    
    public boolean isCascadingPropertiesToDependencies() {
        return this.cascadePropertiesToDependencies;
    }


    /**
     * @param cascadePropertiesToDependencies
     */
    public void setCascadingPropertiesToDependencies(boolean cascadePropertiesToDependencies) {
        if (this.cascadePropertiesToDependencies != cascadePropertiesToDependencies) {
            setDirty();
            this.cascadePropertiesToDependencies = cascadePropertiesToDependencies;
        }
    }


    /**
     * @param defaultDependencyType the defaultDependencyType to set
     */
    public void setDefaultDependencyType(int defaultDependencyType) {
        // Only the three dependency types 1, 2 and 3 are accepted; anything else throws before the
        // stored value or dirty state is touched.
        if (defaultDependencyType != 1 
        &&  defaultDependencyType != 2
        &&  defaultDependencyType != 3) {
            throw new IllegalArgumentException(
                "Invalid default dependency type: " + defaultDependencyType);
        }
        
        if (this.defaultDependencyType != defaultDependencyType) {
            setDirty();
            this.defaultDependencyType = defaultDependencyType;
        }
    }


    /**
     * @return the defaultDependencyType
     */
    public int getDefaultDependencyType() {
        return defaultDependencyType;
    }


    /**
     * @param quietPeriodType the defaultQuietPeriodType to set
     */
    public void setDefaultQuietPeriodType(
            QuietPeriodType quietPeriodType) {
        // Null is rejected outright, so getDefaultQuietPeriodType never returns null through this
        // setter.
        if (quietPeriodType == null) {
            throw new IllegalArgumentException(
                "Default quiet period type can not be null");
        }
        
        if (!ObjectUtil.isEqual(defaultQuietPeriodType, quietPeriodType)) {
            setDirty();
            this.defaultQuietPeriodType = quietPeriodType;
        }
    }


    /**
     * @return the defaultQuietPeriodType
     */
    public QuietPeriodType getDefaultQuietPeriodType() {
        return defaultQuietPeriodType;
    }
    
    
    /**
     * @return the secureArtifactSets
     */
    public boolean isSecureArtifactSets() {
        return secureArtifactSets;
    }

    
    /**
     * @param secureArtifactSets the secureArtifactSets to set
     */
    public void setSecureArtifactSets(boolean secureArtifactSets) {
        if (this.secureArtifactSets != secureArtifactSets) {
            setDirty();
            this.secureArtifactSets = secureArtifactSets;
        }
    }
    
    public void setExplicitArtifactSetResolves(boolean explicitArtifactSetResolves) {
        if (this.explicitArtifactSetResolves != explicitArtifactSetResolves) {
            setDirty();
            this.explicitArtifactSetResolves = explicitArtifactSetResolves;
        }
    }
    
    public boolean isExplicitArtifactSetResolves() {
        return explicitArtifactSetResolves;
    }
    

    public boolean isServerInAdministrativeLock() {
        return administrativeLock;
    }
    
    public void setServerInAdministrativeLock(boolean inLock) {
        // setDirty runs before the field changes, so if the permission check throws, the lock
        // state is left as it was.
        if (administrativeLock != inLock) {
            setDirty();
            administrativeLock = inLock;
            
            // Recovery runs only when the lock goes from on to off. Turning the lock on, or
            // setting the same value again, does not call the workflow service.
            if (!administrativeLock) {
                // If the lock has been released, then 
                // trigger the recovery thread if necessary.
                WorkflowService.getInstance().recover();
            }
        }
    }
    
    @Override
    public void setDirty() {
        setDirty(true);
    }

    
    /**
     * @see com.torrotix.anthill3.domain.singleton.Singleton#setDirty(boolean)
     */
    @Override
    public void setDirty(boolean dirty) {
        // Only marking dirty is guarded; clearing the flag with false skips the permission check.
        // Every setter that changes a value therefore requires the server-admin function.
        if (dirty) {
            assertServerAdminPermission();
        }
        
        super.setDirty(dirty);
    }


    /**
     * Protected so a subclass can override how the check is done; setDirty(true) is its only
     * caller here.
     */
    protected void assertServerAdminPermission() {
        SystemFunction.assertPermission(
            SystemFunction.SERVER_ADMIN);
    }


    public boolean isAllowWorkflowsOnArchivedBuilds() {
        return allowWorkflowsOnArchivedBuilds;
    }


    /**
     * @return Maven Dependency trigger type
     */
    public int getMavenDependencyTriggerType() {
        // The trigger type is stored as a string property. A missing or non-numeric value returns
        // 1; a bad value is also logged.
        Property mavenDepTriggerProp = getProperty(ServerSettings.MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
        
        if (mavenDepTriggerProp != null) {
            try {
                return Integer.parseInt(mavenDepTriggerProp.getValue());
            }
            catch (NumberFormatException e) {
                log.error("The server setting storing the Maven dependency trigger setting is invalid. " + MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY + " is " + mavenDepTriggerProp.getValue());
            }
        }
        
        return 1; 
    }

    /**
     * @param mavenDepTriggerType the mavenDepTriggerType to set
     */
    public void setMavenDependencyTriggerType(int mavenDepTriggerType) {
        // Creates the property on first use, which addProperty already marks dirty. The value is
        // then overwritten and setDirty is called even if the number did not change.
        Property mavenDepTriggerProp = getProperty(ServerSettings.MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
        
        if (mavenDepTriggerProp == null) {
            mavenDepTriggerProp = new Property();
            mavenDepTriggerProp.setName(ServerSettings.MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
            addProperty(mavenDepTriggerProp);
        }
        
        mavenDepTriggerProp.setValue(String.valueOf(mavenDepTriggerType));
        
        setDirty();
    }
    
    public LifeCycleModel getMavenLifeCycleModel()
    throws PersistenceException {
        // The cached model is reused once found. Otherwise an id stored in the properties is
        // resolved through the factory.
        if (this.mavenLifeCycleModel == null) {
            Property mavenLifeCycleModelIdProp = getProperty(ServerSettings.MAVEN_LIFE_CYCLE_MODEL_ID_PROPERTY);
            
            if (mavenLifeCycleModelIdProp != null) {
                // The stored text must be numeric: Long.valueOf throws NumberFormatException,
                // which is not caught here.
                long mavenLifeCycleModelId = Long.valueOf(mavenLifeCycleModelIdProp.getValue());
                                            
                this.mavenLifeCycleModel = LifeCycleModelFactory.getInstance().restore(mavenLifeCycleModelId);
            }
        }
        
        // When no id is stored, or the id resolved to nothing, the model named "Maven Projects" is
        // looked up by name and cached.
        if (this.mavenLifeCycleModel == null) {
            this.mavenLifeCycleModel = LifeCycleModelFactory.getInstance().restoreForName("Maven Projects");
        }
        
        return this.mavenLifeCycleModel;
    }
    
    public void setMavenLifeCycleModel(LifeCycleModel mavenLifeCycleModel) {
        // A non-null model is persisted by id as a string property; the property is created if
        // absent.
        if (mavenLifeCycleModel != null) {
            String mavenLifeCycleModelId = String.valueOf(mavenLifeCycleModel.getId());
            Property mavenLifeCycleModelIdProp = getProperty(ServerSettings.MAVEN_LIFE_CYCLE_MODEL_ID_PROPERTY);
            
            if (mavenLifeCycleModelIdProp == null) {
                mavenLifeCycleModelIdProp = new Property();
                mavenLifeCycleModelIdProp.setName(ServerSettings.MAVEN_LIFE_CYCLE_MODEL_ID_PROPERTY);
                addProperty(mavenLifeCycleModelIdProp);
            }
            
            // The id string is compared with the stored value, so setting the same model again
            // does not mark the settings dirty.
            if (!ObjectUtil.isEqual(mavenLifeCycleModelId, mavenLifeCycleModelIdProp.getValue())) {
                mavenLifeCycleModelIdProp.setValue(String.valueOf(mavenLifeCycleModelId));
                
                setDirty();
            }
        }
        else if (hasProperty(ServerSettings.MAVEN_LIFE_CYCLE_MODEL_ID_PROPERTY)) {
            // Passing null removes the stored id, so the getter later falls back to the model
            // looked up by name.
            removeProperty(ServerSettings.MAVEN_LIFE_CYCLE_MODEL_ID_PROPERTY);
            
            setDirty();
        }
        
        // The cache is updated in every branch, including to null, which makes the next
        // getMavenLifeCycleModel call reload.
        this.mavenLifeCycleModel = mavenLifeCycleModel;
    }
    
    /**
     * @return File Dependency trigger type
     */
    public int getFileDependencyTriggerType() {
        // Mirrors getMavenDependencyTriggerType for its own property key: 1 when missing or
        // unparseable.
        Property fileDepTriggerProp = getProperty(ServerSettings.FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
        
        if (fileDepTriggerProp != null) {
            try {
                return Integer.parseInt(fileDepTriggerProp.getValue());
            }
            catch (NumberFormatException e) {
                log.error("The server setting storing the file dependency trigger setting is invalid. " + FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY + " is " + fileDepTriggerProp.getValue());
            }
        }
        
        return 1; 
    }

    /**
     * @param fileDepTriggerType the fileDepTriggerType to set
     */
    public void setFileDependencyTriggerType(int fileDepTriggerType) {
        // Same create-then-overwrite pattern as setMavenDependencyTriggerType; the settings are
        // always marked dirty.
        Property fileDepTriggerProp = getProperty(ServerSettings.FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
        
        if (fileDepTriggerProp == null) {
            fileDepTriggerProp = new Property();
            fileDepTriggerProp.setName(ServerSettings.FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
            addProperty(fileDepTriggerProp);
        }
        
        fileDepTriggerProp.setValue(String.valueOf(fileDepTriggerType));
        
        setDirty();
    }

    
    public boolean isBuildIfNoPriorSuccessfulBuilds() {
        // The field stores the negation, so its default of false means building is allowed.
        return !noBuildIfNoPriorSuccessfulBuilds;
    }
    
    
    public void setBuildIfNoPriorSuccessfulBuilds(boolean buildIfNoPriorSuccessfulBuilds) {
        // Because the field is inverted, equality here means a real change. With the field false
        // (building allowed), passing false matches, so the field becomes true.
        if (noBuildIfNoPriorSuccessfulBuilds == buildIfNoPriorSuccessfulBuilds) {
            this.setDirty();
            this.noBuildIfNoPriorSuccessfulBuilds = !buildIfNoPriorSuccessfulBuilds;
        }
    }
    
    public int getLogViewRefreshRate() {
        return this.logViewRefreshRate;
    }
    
    
    public void setLogViewRefreshRate(int logViewRefreshRate) {
        if (this.logViewRefreshRate != logViewRefreshRate) {
            this.setDirty();
            this.logViewRefreshRate = logViewRefreshRate;
        }
    }
    
    
    public boolean isDefaultForcedBuilds() {
        return defaultForcedBuilds;
    }
    
    public void setDefaultForcedBuilds(boolean defaultForcedBuilds) {
        if(this.defaultForcedBuilds != defaultForcedBuilds) {
            setDirty();
            this.defaultForcedBuilds = defaultForcedBuilds;
        }
    }
    
    
    public int getMinimumPasswordLength() {
        return minimumPasswordLength;
    }


    public void setMinimumPasswordLength(int minimumPasswordLength) {
        if(this.minimumPasswordLength != minimumPasswordLength) {
            setDirty();
            this.minimumPasswordLength = minimumPasswordLength;
        }
    }
    
    public boolean isEnforceComplexPasswords() {
        return enforceComplexPasswords;
    }
    
    public void setEnforceComplexPasswords(boolean enforceComplexPasswords) {
        if(this.enforceComplexPasswords != enforceComplexPasswords) {
            setDirty();
            this.enforceComplexPasswords = enforceComplexPasswords;
        }
    }
    
    /**
     * Validates a string to make sure it conforms to the minimum password requirements
     * set on the server. This method will throw an exception otherwise.
     *
     * @param password the password to check
     * @throws IllegalArgumentException if the password string doesn't meet the minimum password requirements set on the server
     */
    public void assertPasswordIsAcceptable(String password) throws IllegalArgumentException {
        int minLength = getMinimumPasswordLength();
        boolean complexPassword = isEnforceComplexPasswords();

        // Counts Unicode code points, so a character outside the Basic Multilingual Plane counts
        // once toward the minimum length rather than as two chars.
        int[] codePoints = getCodePoints(password);    // code points represent actual characters, not "Java 16bit offset" characters

        // An empty password is rejected regardless of minimumPasswordLength, even when that
        // minimum is zero.
        if (StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Pasword cannont be empty!");
        }

        // With minLength 8, a seven-character password fails here with the formatted message,
        // before any complexity check.
        if (codePoints.length < minLength) {
            String msg = "Password must be at least %s characters long.";
            throw new IllegalArgumentException(String.format(msg, minLength));
        }

        // Each of the four loops adds at most one to the count and stops at the first matching
        // character. At least three of the four categories must appear.
        if (complexPassword) {
            String errorMsg = "Password must use at least three of the four character types:" +
                              " upper, lower, digits, special characters.";

            int numberOfTypesUsed = 0;

            for (int c : codePoints) {
                if (Character.isDigit(c)) {
                    ++numberOfTypesUsed;
                    break;
                }
            }

            for (int c : codePoints) {
                if (Character.isLowerCase(c)) {
                    ++numberOfTypesUsed;
                    break;
                }
            }

            for (int c : codePoints) {
                if (Character.isUpperCase(c)) {
                    ++numberOfTypesUsed;
                    break;
                }
            }

            // Anything that is not a letter or digit counts as special, including spaces and
            // punctuation. "abc!" scores lower plus special, two categories, and fails; "Abc12"
            // scores digit, lower and upper, three, and passes.
            for (int c : codePoints) {
                if (!Character.isLetterOrDigit(c)) {
                    ++numberOfTypesUsed;
                    break;
                }
            }

            if(numberOfTypesUsed < 3) {
                throw new IllegalArgumentException(errorMsg);
            }
        }
    }


    private int[] getCodePoints(String string) {
        // The array is sized by code points, not chars. A letter followed by one surrogate pair
        // has length 3 but yields 2 entries.
        int codePointLen = string.codePointCount(0, string.length());
        int[] codePoints = new int[codePointLen];

        int charIndex = 0;
        int codePointindex = 0;

        // Advances by charCount of each code point, 2 for a surrogate pair and 1 otherwise, so the
        // write index never passes codePointLen.
        while (charIndex < string.length()) {
            int point = string.codePointAt(charIndex);
            codePoints[codePointindex] = point;
            charIndex += Character.charCount(point);
            ++codePointindex;
        }

        return codePoints;
    }

    /**
     * Creates a copy of these settings, detached from the current unit of work, for caching.
     */
    public ServerSettings duplicateForCache() {
        // Built as not-new, so its lazy property value group loader restores groups from storage
        // rather than starting empty.
        ServerSettings result = new ServerSettings(false);
        // Detaching first means the copy is not tracked with the current unit of work. The plain
        // fields below are assigned directly, bypassing the setters, their dirty marks and the
        // permission check.
        result.separateFromCurrentUnitOfWork();
        
        result.setId(this.getId());
        
        result.setVer(this.getVer());
        result.bindIP = this.bindIP;
        result.listenPort = this.listenPort;
        result.agentPort = this.agentPort;
        result.multicastIP = this.multicastIP;
        result.multicastPort = this.multicastPort;
        result.repositoryEventCacheTime = this.repositoryEventCacheTime;
        result.externalUrl = this.externalUrl;
        result.agentExternalUrl = this.agentExternalUrl;
        result.digestAlgorithm = this.digestAlgorithm;
        result.audited = this.audited;
        // The copy gets its own set so later edits to either object's excluded classes do not leak
        // into the other.
        result.auditExcludedClasses = new LinkedHashSet<Class<?>>(this.auditExcludedClasses);
        
        result.secure = this.secure;
        result.mutualAuth = this.mutualAuth;
        result.maxBackups = this.maxBackups;
        result.keystorePassword = this.keystorePassword;
        
        result.allowLoginCookie = this.allowLoginCookie;
        result.allowAutoComplete = this.allowAutoComplete;
        result.allowDualSessions = this.allowDualSessions;
        result.allowGuest = this.allowGuest;
        result.jobPriority = this.jobPriority;
        result.isMergingBuildRequests = this.isMergingBuildRequests;
        result.isMergingManualBuildRequests = this.isMergingManualBuildRequests;
        result.dependencyConflictDetection = this.dependencyConflictDetection;
        result.dashboardGraphVisibility = this.dashboardGraphVisibility;
        result.dashboardProjectGraphVisibility = this.dashboardProjectGraphVisibility;
        result.dashboardWorkflowGraphsVisibility = this.dashboardWorkflowGraphsVisibility;
        
        result.showingErrorTracesInUI = this.showingErrorTracesInUI;
        result.preserveArtifactTimeStamps = this.preserveArtifactTimeStamps;
        result.includeDirsAndSymlinks = this.includeDirsAndSymlinks;
        result.includePermissions = this.includePermissions;
        result.includeOwner = this.includeOwner;
        result.includeGroup = this.includeGroup;
        result.cascadePropertiesToDependencies = this.cascadePropertiesToDependencies;
        result.defaultDependencyType = this.defaultDependencyType;
        result.defaultQuietPeriodType = this.defaultQuietPeriodType;
        result.secureArtifactSets = this.secureArtifactSets;
        result.explicitArtifactSetResolves = this.explicitArtifactSetResolves;
        
        result.administrativeLock = this.administrativeLock;
        result.serverAgentUseSecureChannel = this.serverAgentUseSecureChannel;
        result.serverAgentUseMutualAuth = this.serverAgentUseMutualAuth;
        result.noBuildIfNoPriorSuccessfulBuilds = this.noBuildIfNoPriorSuccessfulBuilds;
        // The handle is shared, while the transient backupSchedule and mavenLifeCycleModel are
        // left null and resolve lazily on the copy.
        result.backupScheduleHandle = this.backupScheduleHandle;
        
        result.allowWorkflowsOnArchivedBuilds = this.allowWorkflowsOnArchivedBuilds;
        result.logViewRefreshRate = this.logViewRefreshRate;
        result.throttleLockoutEnabled = this.throttleLockoutEnabled;
        result.throttleAttempts = this.throttleAttempts;
        result.lockoutAttempts = this.lockoutAttempts;
        result.throttleWaitInMinutes = this.throttleWaitInMinutes;

        result.defaultForcedBuilds = this. defaultForcedBuilds;
        result.minimumPasswordLength = this.minimumPasswordLength;
        result.enforceComplexPasswords = this.enforceComplexPasswords;
        
        // Each property is duplicated with the copy as owner, so the cached settings never share
        // Property objects with the live ones.
        result.propertySet = new TreeSet<Property>();
        for (Property property : propertySet) {
            result.propertySet.add(property.duplicateForCache(result));
        }
        
        return result;
    }
}
