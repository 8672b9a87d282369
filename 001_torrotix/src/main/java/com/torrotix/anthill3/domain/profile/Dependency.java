/*
 * Stores one link from a dependent project to the project it depends on, together with the rules
 * for choosing a build of that dependency. The rules are a trigger mode (use existing, pull or
 * push), the criteria a build life must meet (status, stamps, labels, or a pinned build life id),
 * and which of the dependency's artifact sets go into which directories. Projects and the status
 * are kept as handles and are dereferenced lazily on the first get. Artifact-set mappings are
 * keyed by handle; a legacy map keyed by set name is converted on first access to the mappings.
 * After a store or a delete, a distributed event carrying the dependent's id is sent.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Most setters call setDirty only when the value really changes, so an unchanged edit does not
 * cause a store; setLabelValues, setDependent and setDependency mark the object dirty on every
 * call.
 */
public class Dependency
    extends AbstractPersistent
    implements Comparable<Dependency>,
               LifecycleStoreRestore,
               LifecycleDelete { 

    private static final Logger log = Logger.getLogger(Dependency.class);

    private static final long serialVersionUID = 963264160895661210L;
    
    public static final String DISTRIBUTED_EVENT_TYPE_UPDATED = "DependenciesUpdated";

    /**
     * Dependency build condition constants
     */
    public static final int USE_EXISTING = 1;
    /**
     * Stored in buildCondition; isPullBuild, isPushBuild and isUseExisting compare against these
     * values.
     */
    public static final int PULL_BUILD = 2;
    public static final int PUSH_BUILD = 3;
    /**
     * A new dependency starts as a pull build until setBuildCondition or
     * setBuildConditionToDefault changes it.
     */
    private static final int DEFAULT          = PULL_BUILD;
    
    /**
     * Deprecated build conditions
     */
    @Deprecated public static final int LATEST_BUILD     = 1;
    /**
     * These reuse the values of USE_EXISTING and PULL_BUILD, so a stored legacy value reads as the
     * current condition with the same number.
     */
    @Deprecated public static final int IF_NEEDED_BUILD  = 2;

    /**
     * Holds the directories and the transitive flag for one artifact set. Equality covers the
     * handle, the flag and the directory list, which lets addSet2Dirs skip writes that change
     * nothing.
     */
    protected static class ConfigMappingElement implements Serializable {
        private static final long serialVersionUID = -3891341555190253645L;
        private final Handle setHandle;
        private final ArrayList<String> dirList = new ArrayList<String>();
        private final boolean isTransitive;

        protected ConfigMappingElement(Handle setHandle, String dir,
                boolean isTransitive) {
            this.setHandle = setHandle;
            this.dirList.add(dir);
            this.isTransitive = isTransitive;
        }
        /**
         * The directories are sorted, so the same directories given in a different order compare
         * equal; for example {"b","a"} and {"a","b"} both store [a, b].
         */
        public ConfigMappingElement(Handle setHandle, String[] dirs,
                boolean isTransitive) {
            this.setHandle = setHandle;
            Collections.addAll(dirList, dirs);
            java.util.Collections.sort(this.dirList);
            this.isTransitive = isTransitive;
        }
        public Handle getArtifactSetHandle() {
            return setHandle;
        }
        /**
         * Builds a new array on each call, so a caller cannot change the stored list through it.
         */
        public String[] getDirs() {
            return this.dirList.toArray(new String[dirList.size()]);
        }
        public boolean isTransitive() {
            return isTransitive;
        }
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof ConfigMappingElement))
                return false;
            ConfigMappingElement that = (ConfigMappingElement) obj;
            return new EqualsBuilder()
                .append(this.setHandle, that.setHandle)
                .append(this.isTransitive, that.isTransitive)
                .append(this.dirList, that.dirList)
                .isEquals();
        }
        public int hashCode() {
            return new HashCodeBuilder()
                .append(this.setHandle)
                .append(this.isTransitive)
                .append(this.dirList)
                .toHashCode();
        }
    }

    /**
     * Orders dependencies the same way as compareTo. It is Serializable so a sorted collection
     * that holds it can also be serialized.
     */
    public static class DependencyComparator
        implements Comparator<Dependency>, Serializable {
        private static final long serialVersionUID = -1439963771339127287L;
        public DependencyComparator() {}
        public int compare(Dependency first, Dependency second) {
            return first.compareTo(second);
        }
        
    }

    /**
     * Validate.notNull throws with the given message when either project is null, so no Dependency
     * is built without both ends.
     */
    public static Dependency createDependency(
                                CodestationCompatableProject dependent,
                                CodestationCompatableProject dependency) {

        
        Validate.notNull(dependent, "Dependent project must be specified");
        Validate.notNull(dependency, "Dependency project must be specified");

        return new Dependency(dependent, dependency);
    }

    protected CodestationCompatableProject dependent = null;
    protected Handle dependentHandle = null;

    protected CodestationCompatableProject dependency = null;
    protected Handle dependencyHandle = null;

    /**
     * Maps each artifact set handle to its mapping. After updateOldMap2New has run, this is the
     * only source for artifact sets.
     */
    protected Map<Handle, ConfigMappingElement> configMap = new HashMap<Handle, ConfigMappingElement>();
    /**
     * Legacy mapping from set name to a single directory. It is non-null only until
     * updateOldMap2New converts it.
     */
    protected Map<String, String> oldMap = null;

    protected int buildCondition = DEFAULT;
    protected boolean usingExistingOnFail = false;


    protected boolean alwaysForce = false;
    protected boolean cascadeForce = false;
    protected boolean usingStampOnPush = false;
    protected boolean ignoreIfNotFound = false;

    protected Status status = null;
    protected Handle statusHandle = null;
    
    /**
     * Null or empty means no stamp is required; see isStampRequired.
     */
    protected String[] stampValues = null;
    protected String[] labelValues = null;

    /**
     * A pinned build life. When it is set, toString reports it in place of the label, stamp and
     * status criteria.
     */
    protected Long buildLifeId;

    @Deprecated
    public Dependency() {
        super();
    }

    /**
     * Passes the new-or-existing flag straight to the persistence base class.
     */
    Dependency(boolean isNew) {
        super(isNew);
    }

    /**
     * Both projects must also be Persistent, because the cast used to build each handle throws
     * ClassCastException otherwise.
     */
    public Dependency(CodestationCompatableProject dependent, CodestationCompatableProject dependency) {
        super();
        this.dependent = dependent;
        dependentHandle = new Handle((Persistent) dependent);
        this.dependency = dependency;
        dependencyHandle = new Handle((Persistent) dependency);
    }

    /**
     * Only the handles are set here; getDependent and getDependency dereference them the first
     * time they are called.
     */
    @Deprecated
    public Dependency(Handle dependentHandle, Handle dependencyHandle) {
        super();
        this.dependentHandle = dependentHandle;
        this.dependencyHandle = dependencyHandle;
    }

    @Deprecated
    public void setDependent(CodestationCompatableProject dependent) {
        setDirty();
        this.dependent = dependent;
        dependentHandle = new Handle((Persistent) dependent);
    }

    /**
     * The dereferenced project is cached in the field, so later calls do not dereference the
     * handle again.
     */
    public CodestationCompatableProject getDependent() {
        if (dependent == null && dependentHandle != null) {
            dependent = (CodestationCompatableProject)dependentHandle.dereference();
        }

        return dependent;
    }
    
    /**
     * The name is taken from the loaded project first, then from the handle's named handle. If
     * neither is available the result is an empty string, so callers get "" rather than null.
     */
    public String getDependentName() {
        String result = null;
        if (getDependent() != null) {
            result = getDependent().getName();
        }
        else if (dependentHandle != null) {
            if (dependentHandle.getNamedHandle() != null) {
                result = dependentHandle.getNamedHandle().getName();
            }
            else {
                // it doesn't have a name
                result = "";
            }
        }
        else {
            result = "";
        }
        return result;
    }


    @Deprecated
    public void setDependency(CodestationCompatableProject dependency) {
        setDirty();
        this.dependency = dependency;
        dependencyHandle = new Handle((Persistent) dependency);
    }

    public CodestationCompatableProject getDependency() {
        if (dependency == null && dependencyHandle != null) {
            dependency = (CodestationCompatableProject)dependencyHandle.dereference();
        }

        return dependency;
    }
    
    public String getDependencyName() {
        String result = null;
        if (getDependency() != null) {
            result = getDependency().getName();
        }
        else if (dependencyHandle != null) {
            if (dependencyHandle.getNamedHandle() != null) {
                result = dependencyHandle.getNamedHandle().getName();
            }
            else {
                // it doesn't have a name
                result = "";
            }
        }
        else {
            result = "";
        }
        return result;
    }

    /**
     * The value is not range-checked. A value other than 1, 2 or 3 is stored as is and is reported
     * as "Use Existing" by getBuildConditionName.
     */
    public void setBuildCondition(int buildCondition) {
        if (buildCondition != this.buildCondition) {
            setDirty();
            this.buildCondition = buildCondition;
        }
    }
    
    /**
     * Set the dependency trigger type to the default value
     * @throws PersistenceException 
     */
    public void setBuildConditionToDefault() throws PersistenceException {
        // Only an AnthillProject dependency takes the server-wide default type; any other kind, or
        // a null dependency, falls back to USE_EXISTING. Restoring the server settings can throw
        // PersistenceException.
        CodestationCompatableProject dependency = getDependency();
        if (dependency != null && dependency instanceof AnthillProject) {
            setBuildCondition(ServerSettingsFactory.getInstance().restore().getDefaultDependencyType());
        }
        else {
            setBuildCondition(USE_EXISTING);
        }
    }

    public int getBuildConditionId() {
        return buildCondition;
    }

    public String getBuildConditionName() {
        // For example, buildCondition 3 gives "Push", 2 gives "Pull", and every other value gives
        // "Use Existing".
        return isPullBuild() ? "Pull" : isPushBuild() ? "Push" : "Use Existing";
    }

    public void setStatus(Status status) {
        // The handles are compared rather than the objects, so passing a different instance of the
        // same status does not mark the object dirty.
        Handle statusHandle = Handle.valueOf(status);
        if (!ObjectUtils.equals(this.statusHandle, statusHandle)) {
            setDirty();
            this.status = status;
            this.statusHandle = statusHandle;
        }
    }

    public Status getStatus() {
        if (status == null && statusHandle != null) {
            status = (Status) statusHandle.dereference();
        }

        return status;
    }

    public boolean isStatusMet(BuildLife buildLife) {
        // With no status handle there is no status requirement, so every build life passes.
        return statusHandle == null || buildLife.hasStatus(getStatus());
    }

    @Deprecated
    public void setStampValue(String stampValue) {
        // Only the first stamp is replaced. For example, ["a","b"] with "c" becomes ["c","b"]. An
        // empty argument is ignored. Editing the clone returned by getStampValues is what lets
        // setStampValues detect the change.
        if (!StringUtil.isEmpty(stampValue)) {
            String[] stampValues = getStampValues();
            if (stampValues == null || stampValues.length == 0) {
                stampValues = new String[] { stampValue };
            }
            else {
                stampValues[0] = stampValue;
            }
            setStampValues(stampValues);
        }
    }

    @Deprecated
    public String getStampValue() {
        // Returns the first stamp, or null when there are none.
        String stampValue = null;
        String[] stampValues = getStampValues();
        if (stampValues != null && stampValues.length > 0) {
            stampValue = stampValues[0];
        }
        return stampValue;
    }
    
    /**
     * Return the resolved stamp for deprecated dependencies
     * @return
     */
    @Deprecated
    public String getResolvedStampValue() {
        return getResolvedValue(getStampValue());
    }
    
    public String[] getStampValues() {
       // Returns a clone, so callers cannot alter the stored stamps without going through
       // setStampValues.
       return this.stampValues == null ? null : this.stampValues.clone();
    }
    
    public void setStampValues(String[] stampValues) {
        // The order counts, as stamps are tried in order. The stored array is a clone of the
        // input, so later edits to the caller's array have no effect.
        if (!ArrayUtils.isEquals(this.stampValues, stampValues)) {
            setDirty();
            this.stampValues = stampValues == null ? null : stampValues.clone();
        }
    }

    /**
     * Returns null when no stamps are set; otherwise it returns an array of the same length, with
     * each entry resolved in its original position.
     */
    public String[] getResolvedStampValues() {
        String[] stampValues = getStampValues();
        String[] resolvedStampValues = null;
        
        if (stampValues != null) {
            resolvedStampValues = new String[stampValues.length];
            for (int i = 0; i < stampValues.length; i++) {
                String additionalStampValue = stampValues[i];
                resolvedStampValues[i] = getResolvedValue(additionalStampValue);
            }
        }

        return resolvedStampValues;
    }
    
    public void setLabelValues(String[] labelValues) {
        // Unlike setStampValues, this marks the object dirty even when the labels are unchanged.
        setDirty();
        this.labelValues = labelValues == null ? null : labelValues.clone();
    }
    
    public String[] getLabelValues() {
        // Never returns null; an empty array stands for no labels.
        return labelValues == null ? new String[0] : labelValues.clone();
    }
    
    public String[] getResolvedLabelValues() {
        String[] labelValues = getLabelValues();
        String[] resolvedLabelValues = new String[labelValues.length];
        
        for (int i = 0; i < labelValues.length; i++) {
            String labelValue = labelValues[i];
            resolvedLabelValues[i] = getResolvedValue(labelValue);
        }

        return resolvedLabelValues;
    }
    
    /**
     * Null and empty values are returned unchanged without calling the resolver; any other value
     * goes through ParameterResolver.resolve.
     */
    protected String getResolvedValue(String rawValue) {
        String resolvedValue;

        if (StringUtil.isEmpty(rawValue)) {
            resolvedValue = rawValue;
        }
        else {
            resolvedValue = ParameterResolver.resolve(rawValue);
        }

        return resolvedValue;
    }

    /**
     * @return the build life id
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    public void setBuildLifeId(Long buildLifeId) {
        // Marks the object dirty only when the id actually changes.
        if (!ObjectUtil.isEqual(this.buildLifeId, buildLifeId)) {
            this.buildLifeId = buildLifeId;
            setDirty();
        }
    }

    public void addSet2Dir(CodestationCompatableArtifactSet artifactSet, String dir, boolean transitive) {
        addSet2Dir(new Handle((Persistent) artifactSet), dir, transitive);
    }

    public void addSet2Dir(Handle artifactSetHandle, String dir, boolean transitive) {
        addSet2Dirs(artifactSetHandle, new String[] {dir}, transitive);
    }

    public void addSet2Dirs(CodestationCompatableArtifactSet artifactSet, String[] dirs, boolean transitive) {
        addSet2Dirs(new Handle((Persistent) artifactSet), dirs, transitive);
    }

    /**
     * The legacy map is converted first. If it were converted after this put, the conversion's own
     * put could overwrite the mapping for a set with the same handle.
     */
    public void addSet2Dirs(Handle artifactSetHandle, String[] dirs, boolean transitive) {

        updateOldMap2New();
        ConfigMappingElement existingMappingElement = configMap.get(artifactSetHandle);
        ConfigMappingElement newMappingElem = new ConfigMappingElement(artifactSetHandle, dirs, transitive);
        if (!ObjectUtils.equals(existingMappingElement, newMappingElem)) {
            setDirty();

            configMap.put(artifactSetHandle, new ConfigMappingElement(artifactSetHandle, dirs, transitive));
        }
    }

    public void removeSet2Dir(CodestationCompatableArtifactSet artifactSet) {
        updateOldMap2New();

        // Marks the object dirty only when a mapping was actually removed.
        if (configMap.remove(new Handle((Persistent) artifactSet)) != null) {
            setDirty();
        }
    }

    public void clearAllSet2Dir() {
        
        // Both maps are emptied, but oldMap stays non-null. The next call that converts the legacy
        // map therefore finds it empty, sets it to null and marks the object dirty again.
        if(!this.configMap.isEmpty() || (this.oldMap != null && !this.oldMap.isEmpty())) {
            setDirty();
            configMap.clear();
            
            if(this.oldMap != null) {
                this.oldMap.clear();
            }
        }
    }

    /**
     * Returns null for a set with no mapping; otherwise it returns a sorted copy of that set's
     * directories.
     */
    public String[] getSetDirs(CodestationCompatableArtifactSet artifactSet) {
        updateOldMap2New();

        String[] dirs = null;
        ConfigMappingElement element = configMap.get(new Handle((Persistent) artifactSet));

        if (element != null) {
            dirs = element.getDirs();
        }

        return dirs;
    }

    /**
     * Returns false for a set with no mapping.
     */
    public boolean isSetTransitive(CodestationCompatableArtifactSet artifactSet) {
        updateOldMap2New();

        boolean trans = false;
        ConfigMappingElement element = configMap.get(new Handle((Persistent) artifactSet));

        if (element != null) {
            trans = element.isTransitive();
        }

        return trans;
    }

    /**
     * Each handle is dereferenced on every call. The order follows HashMap iteration, so it is not
     * stable between runs.
     */
    public CodestationCompatableArtifactSet[] getArtifactSets() {
        updateOldMap2New();

        CodestationCompatableArtifactSet[] keys = new CodestationCompatableArtifactSet[configMap.size()];

        Iterator<Handle> itr = configMap.keySet().iterator();
        Handle setHandle;

        int i = 0;
        while (itr.hasNext()) {
            setHandle = itr.next();

            keys[i] = (CodestationCompatableArtifactSet) setHandle.dereference();

            i++;
        }

        return keys;
    }

    /**
     * Produces one entry per set and directory pair. For example, set "lib" mapped to [a, b] gives
     * "lib-->a" and "lib-->b". Every key comes from configMap, so getSetDirs never returns null
     * here.
     */
    public String[] getConfigToDirStringArray() {
        CodestationCompatableArtifactSet[] keys = getArtifactSets();
        
        ArrayList<String> configList = new ArrayList<String>();
        
        String[] dirs;
        for (CodestationCompatableArtifactSet key : keys) {
            dirs = getSetDirs(key);
            
            for(String dir : dirs) {
                configList.add(key.getName() + "-->" + dir);
            }
        }
        
        return configList.toArray(new String[configList.size()]);
    }
    
    /**
     * A newline is appended after every entry, including the last one.
     */
    public String getConfigToDirToString() {
        String[] configDirStringArray = getConfigToDirStringArray();
        StringBuilder result = new StringBuilder();
        
        for(String element : configDirStringArray) {
            result.append(element + "\n");
        }
        
        return result.toString();
    }

    /**
     * Converts the old name-keyed config/dir mapping into the handle-keyed one.
     */
    private void updateOldMap2New() {
        // Only names that match an artifact set still present on the dependency project are
        // carried over; any other legacy name is dropped. Because oldMap is then set to null, the
        // conversion runs only once. setDirty makes sure the converted form gets stored. This step
        // needs getDependency to be non-null.
        if (oldMap != null) {
            String[] keys = new String[oldMap.size()];
            oldMap.keySet().toArray(keys);

            // The legacy map holds only set names, so the dependency project's current sets are
            // used to turn each name into a handle.
            CodestationCompatableArtifactSet[] setArray = getDependency().getArtifactSetArray();

            for (CodestationCompatableArtifactSet set : setArray) {
                String setName = set.getName();
                if (oldMap.containsKey(setName)) {
                    Handle setHandle = new Handle((Persistent) set);
                    String dir = oldMap.get(setName);
                    boolean transitive = true; // This is the default for old
                                                // dependencies.
                    configMap.put(setHandle, new ConfigMappingElement(setHandle, dir, transitive));
                }
            }
            oldMap = null;
            setDirty();
        }
    }

    /**
     * This method determines if the remote buildlife should be used in a
     * passive build when a remote build fails.
     * 
     * @return the boolean setting for using an existing build life on remote
     *         build failure.
     */
    public boolean isUsingExistingOnFail() {
        return this.usingExistingOnFail;
    }

    /**
     * This method sets the usage of an existing remote build on passive build
     * remote build failure. Defaults to false.
     * 
     * @param flag
     */
    public void setUsingExistingOnFail(boolean flag) {
        if (this.usingExistingOnFail != flag) {
            setDirty();
            this.usingExistingOnFail = flag;
        }
    }

    /**
     * This method returns whether this dependency should always be forced.
     * 
     * @return the boolean setting for forcing this dependency.
     */
    public boolean isAlwaysForce() {
        return alwaysForce;
    }

    /**
     * This method sets whether this dependency should always be forced. Defaults to false.
     * 
     * @param alwaysForce
     */
    public void setAlwaysForce(boolean alwaysForce) {
        if (this.alwaysForce != alwaysForce) {
            setDirty();
            this.alwaysForce = alwaysForce;
        }
    }

    /**
     * This method returns whether this dependency should cascade the forced property through its dependents.
     * 
     * @return cascade force setting
     */
    public boolean isCascadeForce() {
        return cascadeForce;
    }

    public void setCascadeForce(boolean cascadeForce) {
        if (this.cascadeForce != cascadeForce) {
            setDirty();
            this.cascadeForce = cascadeForce;
        }
    }

    /**
     * Indicates whether an integration push build should include the stamp value when requesting the build
     * @return using stamp on push flag
     */
    public boolean isUsingStampOnPush() {
        return usingStampOnPush;
    }

    public void setUsingStampOnPush(boolean usingStampOnPush) {
        if (this.usingStampOnPush != usingStampOnPush) {
            setDirty();
            this.usingStampOnPush = usingStampOnPush;
        }
    }

    /**
     * This method returns whether this dependency should ignore buildlifes that were not found.
     * 
     * @return status setting for ignoring if buildlife not found
     */
    public boolean isIgnoreIfNotFound() {
        return ignoreIfNotFound;
    }

    public void setIgnoreIfNotFound(boolean ignoreIfNotFound) {
        if (this.ignoreIfNotFound != ignoreIfNotFound) {
            setDirty();
            this.ignoreIfNotFound = ignoreIfNotFound;
        }
    }
    
    /**
     * Get the dependency trigger type
     * @return
     */
    public DependencyTriggerType getTriggerType() {
        // Maps the stored integer to its DependencyTriggerType.
        return DependencyTriggerType.getForId(buildCondition);
    }

    public boolean isPushBuild() {
        return buildCondition == Dependency.PUSH_BUILD;
    }

    public boolean isPullBuild() {
        return buildCondition == Dependency.PULL_BUILD;
    }
    
    public boolean isUseExisting() {
        return buildCondition == Dependency.USE_EXISTING;
    }
    
    /**
     * Determine if the dependency is configured to look for a build with one or more stamps
     * @return true if the dependency is configured to look for a build with one or more stamps
     */
    public boolean isStampRequired() {
        // Stamps count unless this is a push build without usingStampOnPush. For example, a push
        // build with stamps ["1.0"] and the flag false requires no stamp.
        return stampValues != null && stampValues.length > 0 && (!isPushBuild() || isUsingStampOnPush());
    }

    /**
     * Determine if the supplied buildLife meets the stamp requirement
     * 
     * @param buildLife the buildlife to check
     * @return {@code true} if the buildLife meets the stamp requirement
     */
    public boolean isStampMet(BuildLife buildLife) {
        // Stops at the first resolved stamp that the build life matches in SQL-like style; the
        // build life needs to match only one of the stamps.
        boolean requiredStampFound = false;
        String[] resolvedStampValues = getResolvedStampValues();
        for(String resolvedStampValue : resolvedStampValues) {
            if (buildLife.matchesStampSqlStyle(resolvedStampValue)) {
                requiredStampFound = true;
                break;
            }
        }
        return requiredStampFound;
    }

    /**
     * Status is checked first. After that, some pair of one stamp and one label must both match.
     * An empty stamp or label list is replaced by a single null, meaning no requirement on that
     * side. For example, stamps [s1, s2] with no labels is met when either stamp matches. With no
     * stamps and no labels, it is met whenever the status is met.
     */
    public boolean isMet(BuildLife buildLife) {
        if (!isStatusMet(buildLife)) {
            return false;
        }

        String[] stamps = this.getResolvedStampValues();
        String[] labels = this.getResolvedLabelValues();
        
        if (stamps == null || stamps.length == 0) {
            stamps = new String[] {null};
        }
        if (labels == null || labels.length == 0) {
            labels = new String[] {null};
        }
        
        boolean isMet = false;

        // The labelled break leaves both loops at the first matching pair.
        stampLoop:
        for (String stamp : stamps) {
            for (String label : labels) {
                boolean stampMet = stamp == null || buildLife.matchesStampSqlStyle(stamp);
                boolean labelMet = label == null || buildLife.hasLabel(label);
    
                if (stampMet && labelMet) {
                    isMet = true;
                    break stampLoop;
                }
            }
        }
        
        return isMet;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // For example, "Dependency of A on B with label L1 or L2 with stamp 1.0 with status S".
        // When a build life id is set, only " build life <id>" follows the names.
        StringBuilder sb = new StringBuilder();
        
        sb.append("Dependency of ")
        .append(getDependentName())
        .append(" on ")
        .append(getDependencyName());

        if (getBuildLifeId() != null) {
            sb.append(" build life ")
            .append(getBuildLifeId());
        }
        else {
            String[] labelValues = getLabelValues();
            if (labelValues != null && labelValues.length > 0) {
                boolean firstLabel = true;
                for (String labelValue : labelValues) {
                    if(firstLabel)  {
                        sb.append(" with label ");
                        firstLabel = false;
                    }
                    else {
                        sb.append(" or ");    
                    }

                    sb.append(labelValue);
                }
            }

            String[] stampValues = getStampValues();
            if ( stampValues != null && stampValues.length > 0) {
                boolean firstStamp = true;
                for(String stampValue : stampValues) {
                    if(firstStamp)  {
                        sb.append(" with stamp ");
                        firstStamp = false;
                    }
                    else {
                        sb.append(" or ");    
                    }
                    sb.append(stampValue);
                }
            }

            if (getStatus() != null) {
                sb.append(" with status " + getStatus().getName());
            }
        }

        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(Dependency that) {
        // Orders by dependent name and then by dependency name, ignoring case. The dependent
        // comparison is skipped when either dependent is null, which leaves ordering to the
        // dependency names.
        int result = 0;
        
        if (this.getDependent() != null && that.getDependent() != null) {
            String thisDependentName = this.getDependent().getName();
            String thatDependentName = that.getDependent().getName();

            if (thisDependentName == null && thatDependentName == null) {
                result = 0;
            }
            else if (thisDependentName != null) {
                result = thisDependentName.compareToIgnoreCase(thatDependentName);
            }
            else {
                result = -thatDependentName.compareToIgnoreCase(null);
            }
        }

        if (result == 0) {
            String thisDependencyName = this.getDependencyName();
            String thatDependencyName = that.getDependencyName();

            if (thisDependencyName == null && thatDependencyName == null) {
                result = 0;
            }
            else if (thisDependencyName != null) {
                result = thisDependencyName.compareToIgnoreCase(thatDependencyName);
            }
            else {
                result = -thatDependencyName.compareToIgnoreCase(null);
            }
        }
        
        return result;
    }

    public Dependency duplicate() {
        // createDependency produces a new dependency on the same two projects. Each setter clones
        // the arrays it receives, so the copy shares no stamp or label arrays with this one.
        Dependency dupe = Dependency.createDependency(getDependent(), getDependency());

        dupe.setBuildCondition(this.getBuildConditionId());
        dupe.setBuildLifeId(this.getBuildLifeId());
        dupe.setStampValues(this.getStampValues());
        dupe.setLabelValues(this.getLabelValues());
        dupe.setStatus(this.getStatus());

        dupe.setAlwaysForce(this.isAlwaysForce());
        dupe.setCascadeForce(this.isCascadeForce());
        dupe.setUsingExistingOnFail(this.isUsingExistingOnFail());
        dupe.setIgnoreIfNotFound(this.isIgnoreIfNotFound());
        dupe.setUsingStampOnPush(this.isUsingStampOnPush());

        CodestationCompatableArtifactSet[] sets = this.getArtifactSets();
        String[] dirs;
        boolean trans;
        // getArtifactSets converts any legacy mapping on this object first, so the copy receives
        // only handle-keyed mappings.
        for (CodestationCompatableArtifactSet set : sets) {
            dirs = this.getSetDirs(set);
            trans = this.isSetTransitive(set);

            dupe.addSet2Dirs(set, dirs, trans);
        }

        return dupe;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void preStore() {
        // Nothing to do here
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void postRestore() {
        // Nothing to do here
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void preDelete() {
        // Nothing to do here
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void postStore() {
        // The notification is sent only after the store has finished.
        sendDistributedEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postDelete() {   
        sendDistributedEvent();
    }
    
    /**
     * The event type is DependenciesUpdated and the event carries the dependent's id. Any failure,
     * including a null dependent, is logged with a fixed message and is not rethrown, so a store
     * or delete is never failed by the notification.
     */
    private void sendDistributedEvent() {
        try {
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", DISTRIBUTED_EVENT_TYPE_UPDATED);
            json.put("profileId", this.getDependent().getId());

            Event event = new Event(json);
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        }
        catch (Exception e) {
            log.error("Unable to send event for Dependency change.");
        }
    }
}
