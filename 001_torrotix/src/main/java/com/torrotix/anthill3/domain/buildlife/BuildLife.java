/*
 * Records the stored history of one finished build. It holds the profile, version and requesting
 * user it came from, plus the statuses, stamps, notes, links, labels, change sets, properties and
 * upstream dependencies attached to it afterwards. Profile, version, user and dependency plan are
 * kept as Handles and dereferenced on first access. Parents, neighbouring build lives, the
 * originating workflow and the transitive dependency set are looked up through factories and
 * cached in transient fields. Mutators call setDirty so the persistence layer stores the change,
 * and preStore and postStore bracket a store to fire one applied event per newly inserted status.
 * delete cascades to job traces, plans, issues and change sets; preDelete gathers dependents and
 * event data that postDelete later uses.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestFactory;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.integration.issues.IssueFactory;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.label.Label;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueHolder;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSetFactory;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.version.Version;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.anthill3.services.csindex.CodestationIndexService;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.persistence.collections.PersistentSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Represents a history of a build (ie, a final/evaluated BuildRequest)
 */
public class BuildLife extends AbstractPersistent 
    implements LifecycleStoreRestore, LifecycleDelete, 
               CodestationCompatableBuildLife, PropertyValueHolder<PropertyValue>   
{
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(BuildLife.class);

    /**
     * for serialization
     */
    private static final long serialVersionUID = 4272406632845321197L;
 
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * BuildProfile
     */
    private transient BuildProfile profile;
    // lazy loading data
    protected Handle profileHandle;

    /**
     * Version
     */
    private transient Version version;
    // lazy loading data
    protected Handle versionHandle;

    /**
     * User who requested the original request
     */
    private transient User user;
    // lazy loading data
    protected Handle userHandle;

    /**
     * The plan for the dependency list
     */
    private transient PersistentDependencyPlan dependencyPlan;
    // lazy loading data
    protected Handle dependencyPlanHandle;
    
    /**
     * Set by deactivate and read by postDelete, which then only marks this build life inactive
     * instead of calling postDelete on the collected job traces, workflow cases and requests;
     * postDelete resets it to false.
     */
    protected boolean deactivateRequest = false;

    /**
     * Set to true by delete, and by postDelete after a deactivation; isActive and isInactive
     * report it, and deactivate refuses to run when it is already true.
     */
    protected boolean inactive = false;

    /**
     * workspace date
     */
    protected Date requestedWorkspaceDate;

    /**
     * workspace date
     */
    protected Date actualWorkspaceDate;

    /**
     * The date the buildLife was started
     */
    protected Date startDate;
    
    /**
     * Indicates whether this buildlife was generated during preflight
     */
    protected boolean preflight;
    
    /**
     * links
     */
    protected PersistentList<BuildLifeLink> linkList;
    
    /**
     * notes
     */
    protected PersistentList<BuildLifeNote> noteList;
    
    /**
     * Statuses in the order they were added; getLatestStatus picks by assigned date rather than by
     * position, and preStore reads the entries inserted since the last store.
     */
    protected PersistentList<BuildLifeStatus> statusList;
    
    /**
     * A set, so adding a label whose BuildLifeLabel equals an existing one changes nothing and
     * does not mark the build life dirty.
     */
    protected PersistentSet<BuildLifeLabel> labelSet;
    
    /**
     * Filled by preStore with the status entries inserted before a store, then consumed and
     * cleared by postStore, which fires one event per entry.
     */
    protected transient ListEntry<BuildLifeStatus>[] statusToFireList;
    
    /**
     * stamp
     */
    protected PersistentList<BuildLifeStamp> stampList;

    /**
     * change sets
     */
    protected PersistentList<BuildLifeChangeSet> changeSetList;

    /**
     * Only holds entries whose PropertyValue and its value are both non-null; setPropertyValue
     * removes the key instead of storing a null.
     */
    protected PersistentMap<String, PropertyValue> name2property;
    
    /**
     * upstream build lives
     */
    protected PersistentList<CodestationCompatableBuildLife> depBuildLifeList;
    
    /**
     * build lives that depend on this one
     */
    protected transient List<CodestationCompatableBuildLife> parentBuildLifeList;
    
    /**
     * Cached, unmodifiable transitive closure of the non-Codestation dependencies, built once by
     * initAllNonCsDependencyBuildLives and not refreshed afterwards for this instance.
     */
    protected transient Set<BuildLife> allNonCsDependencyBuildLives;

    /**
     * Set by the public constructor; for a restored build life it is taken from the originating
     * workflow on the first call to getOriginatingRequest.
     */
    protected transient BuildRequest originatingRequest;

    /**
     * Cache for getOriginatingWorkflow; postStore clears it so the next call reloads it from the
     * factory.
     */
    protected transient WorkflowCase originatingWorkflow;

    /**
     * Caches for getNextBuildLife and getPrevBuildLife; only a non-null result is kept, so a
     * missing neighbour is looked up again on each call.
     */
    protected transient BuildLife nextBuildLife;

    protected transient BuildLife prevBuildLife;

    /**
     * A list of life event classes that need to get their respecive postDelete() methods called
     * when this one is deleted
     */
    private transient List<LifecycleDelete> postDeleteList = new ArrayList<LifecycleDelete>();

    /**
     * Store information from preDelete() so that deleted event can be fired in postDelete (when the
     * build life is actually deleted).
     */
    private transient DeletedBuildLifeInfo deletedEventInfo = null;

    /**
     * Constructor
     */
    public BuildLife(BuildRequest request) {
        // Runs the protected constructor with true, so the new build life starts with empty
        // collections and null handles before the request is checked.
        this(true);
        
        // Both checks run before any field is set, so a rejected request leaves nothing partly
        // built; the profile is required because getProject, getProjectHandle and
        // addDependencyBuildLife all read it.
        if (request == null) {
            throw new IllegalArgumentException(
                "Request is required to create a build life.");
        }
        if (request.getBuildProfile() == null) {
            throw new IllegalArgumentException(
                "Invalid request to create a build life from. Build profile is missing.");
        }
        
        // assign other initial values
        this.originatingRequest = request;
        // Profile, user and preflight flag are copied from the request; each setter also builds
        // the Handle that is stored in place of the transient object.
        setProfile(request.getBuildProfile());
        setUser(request.getUser());
        setPreflight(request.isPreflight());
        
        // The start date is the moment of construction; compareTo orders build lives by it.
        this.startDate = new Date();
    }
    
    /**
     * Constructor
     */
    protected BuildLife(boolean isNew) {
        // Every stored collection starts empty and non-null, so the accessors never need null
        // checks on them. The parent list is looked up on first use.
        super(isNew);
        linkList = new PersistentArrayList<BuildLifeLink>();
        noteList = new PersistentArrayList<BuildLifeNote>();
        statusList = new PersistentArrayList<BuildLifeStatus>();
        labelSet = new PersistentHashSet<BuildLifeLabel>();
        stampList = new PersistentArrayList<BuildLifeStamp>();
        changeSetList = new PersistentArrayList<BuildLifeChangeSet>();
        depBuildLifeList = new PersistentArrayList<CodestationCompatableBuildLife>();
        name2property = new PersistentHashMap<String, PropertyValue>();
        
        // A null handle means the reference was never set, so the lazy getters return null instead
        // of dereferencing.
        this.profile = null;
        this.profileHandle = null;
        this.version = null;
        this.versionHandle = null;
        this.user = null;
        this.userHandle = null;
        this.dependencyPlan = null;
        this.dependencyPlanHandle = null;
        
        this.originatingRequest = null;
        this.originatingWorkflow = null;

        this.requestedWorkspaceDate = null;
        this.actualWorkspaceDate = null;
        
        this.preflight = false;
        
        this.startDate = null;
    }

    /**
     * The transient object and its Handle are set together, so getUser returns the object directly
     * until the instance is reloaded and then falls back to the handle.
     */
    protected void setUser(User user) {
        setDirty();
        this.userHandle = new Handle(user);
        this.user = user;
    }

    public boolean isPreflight() {
        return preflight;
    }

    public void setPreflight(boolean preflight) {
        setDirty();
        this.preflight = preflight;
    }

    /**
     * Dereferences the stored handle only while the transient user is null; afterwards the cached
     * user is returned.
     */
    public User getUser() {
        if (this.user == null && this.userHandle != null) {
            this.user = (User) this.userHandle.dereference();
        }
        return this.user;
    }
    
    protected void setProfile(BuildProfile profile) {
        setDirty();
        this.profileHandle = new Handle(profile);
        this.profile = profile;
    }

    public BuildProfile getProfile() {
        if (this.profile == null && this.profileHandle != null) {
            this.profile = (BuildProfile) this.profileHandle.dereference();
        }
        return this.profile;
    }
    
    /**
     * Needs a profile; assertReadPermission checks read permission against this project handle.
     */
    protected Handle getProjectHandle() {
        return getProfile().getProjectNamedHandle();
    }

    /**
     * Sets the version
     * 
     * @param version new version
     */
    public void setVersion(Version version) {
        setDirty();
        this.version = version;
        // Clearing the version also clears the handle, so getVersion then returns null instead of
        // reloading the old value.
        this.versionHandle = (version == null) ? null : new Handle(version);
    }

    /**
     * Returns the version, loading it lazily.
     * 
     * @return the version
     */
    public Version getVersion() {
        if (this.version == null && this.versionHandle != null) {
            this.version = (Version) this.versionHandle.dereference();
        }
        
        return this.version;
    }

    /**
     * Adds a note by the current user
     * 
     * @param note text of the note
     */
    public void addNote(String note) {
        // The note author is the user of the current UnitOfWork, so this overload needs one to be
        // active.
        addNote(new BuildLifeNote(note, UnitOfWork.getCurrent().getUser()));
    }
    
    public void addNote(BuildLifeNote note) {
        // Duplicates are found with the list's contains, so an equal note is ignored and the build
        // life is not marked dirty.
        if (!noteList.contains(note)) {
            setDirty();
            note.setOwner(this);
            noteList.add(note);
        }
    }
    
    /**
     * Returns a copy in insertion order; changing the array does not change the stored notes.
     */
    public BuildLifeNote[] getNotes() {
        BuildLifeNote[] result = new BuildLifeNote[noteList.size()];
        noteList.toArray(result);
        
        return result;
    }

    /**
     * Links related to the action
     * 
     * @param name display name of link
     * @param url url for link
     */
    public void addLink(String name, String url) {
        // BuildLifeLink takes the url first and the name second, the reverse of this method's
        // parameters.
        addLink(new BuildLifeLink(url, name));
    }
    
    public void addLink(String name, String url, String description) {
        addLink(new BuildLifeLink(url, name, description));
    }
    
    /**
     * Same rule as addNote: an equal link already present is skipped, otherwise it is given this
     * build life as owner and appended.
     */
    public void addLink(BuildLifeLink link) {
        if (!linkList.contains(link)) {
            setDirty();
            link.setOwner(this);
            linkList.add(link);
        }
    }
    
    public BuildLifeLink[] getLinks() {
        BuildLifeLink[] result = new BuildLifeLink[linkList.size()];
        linkList.toArray(result);
        
        return result;
    }

    /**
     * Does this build life have the given status?
     * 
     * @param status Status to check.
     * @return True if the status is applied, else false.
     */
    public boolean hasStatus(Status status) {
        // Linear scan over a copy of the status list using Status.equals; an empty list gives
        // false.
        boolean hasStatus = false;
        
        BuildLifeStatus[] statusArray = getStatusArray();
        for (BuildLifeStatus element : statusArray) {
            if (element.getStatus().equals(status)) {
                hasStatus = true;
                break;
            }
        }
        
        return hasStatus;
    }
    
    /**
     * Add a status to this build life
     * 
     * @param status the status to apply
     * @param jobTrace the job trace applying the status
     */
    @Deprecated
    public void addStatus(Status status, JobTrace jobTrace) {
        // Wraps the job trace in a job-trace origin and delegates to the origin-based overload.
        addStatus(status, new BuildLifeStatusOriginJobTrace(jobTrace));
    }
    
    public void addStatus(Status status, BuildLifeStatusOrigin origin) {
        addStatus(new BuildLifeStatus(status, origin));
    }
    
    /**
     * No duplicate check: the same status can be added several times, and each addition becomes an
     * inserted entry that fires its own event after the next store.
     */
    public void addStatus(BuildLifeStatus status) {
        setDirty();
        status.setOwner(this);
        statusList.add(status);
    }

    public void removeStatus(BuildLifeStatus status) {
        setDirty();
        statusList.remove(status);
    }

   
    public BuildLifeStatus[] getStatusArray() {
        BuildLifeStatus[] result = new BuildLifeStatus[statusList.size()];
        statusList.toArray(result);
        return result;
    }
    
    /**
     * Reverses insertion order, so the most recently added status comes first; this matches date
     * order only when statuses were added in date order.
     */
    public BuildLifeStatus[] getDescendingStatusArray() {
        BuildLifeStatus[] statusArray = getStatusArray();
        BuildLifeStatus[] result = statusArray.clone();
        ArrayUtils.reverse(result);
        return result;
    }
    
    /**
     * Only a strictly later date replaces the current pick, so on a tie the earlier entry wins:
     * for statuses dated 10:00, 11:00, 11:00 the first 11:00 entry is returned. Null when there
     * are no statuses.
     */
    public BuildLifeStatus getLatestStatus() {
        BuildLifeStatus[] statusArray = getStatusArray();
    
        BuildLifeStatus latest = null;
        for (BuildLifeStatus element : statusArray) {
            if (latest == null
                    || element.getDateAssigned().after(latest.getDateAssigned())) {
                latest = element;
            }
        }
        
        return latest;
    }

    /**
     * Strictly after: a status assigned exactly at startDate is left out; the result keeps
     * insertion order.
     */
    public BuildLifeStatus[] getLatestStatuses(Date startDate) {
        BuildLifeStatus[] statusArray = getStatusArray();
        List<BuildLifeStatus> resultList = new ArrayList<BuildLifeStatus>();

        for (BuildLifeStatus element : statusArray) {
            if (element != null
                    && element.getDateAssigned().after(startDate)) {
                resultList.add(element);
            }
        }
        
        BuildLifeStatus[] resultArray = new BuildLifeStatus[resultList.size()];
        resultList.toArray(resultArray);
        return resultArray;
    }

    public void addChangeSet(RepositoryChangeSet changeSet) {
        // see if the change set is already attached to this 
        boolean hasChangeSet = false;
        
        // Linear scan comparing the wrapped RepositoryChangeSet with equals, so the same change
        // set is attached at most once and a repeat does not mark the build life dirty.
        for (int i = 0; i < this.changeSetList.size(); i++) {
            BuildLifeChangeSet existingChangeSet = this.changeSetList.get(i);
            if (existingChangeSet.getChangeSet().equals(changeSet)) {
                hasChangeSet = true;
                break;
            }
        }
       
        if (!hasChangeSet) {
            setDirty();
            BuildLifeChangeSet result = new BuildLifeChangeSet(changeSet);
            this.changeSetList.add(result);
        }
    }

    public BuildLifeChangeSet[] getChangeSetArray() {
        BuildLifeChangeSet[] result =
            new BuildLifeChangeSet[this.changeSetList.size()];
        this.changeSetList.toArray(result);
        return result;
    }
    
    public List<BuildLifeChangeSet> getChangeSets() {
        return new ArrayList<BuildLifeChangeSet>(changeSetList);
    }
    
    public void addStamp(String stampValue, StampStyle stampStyle, 
                         JobTrace jobTrace)  throws AuthorizationException {
        // Only the system's own user may record a job-trace stamp; the check runs before setDirty,
        // so a rejected call leaves the build life unchanged.
        if (!UnitOfWork.getCurrent().getUser().isAnthill()) {
            throw new AuthorizationException(
                "Stamp applied by a JobTrace can only be applied by Anthill.");
        }
        
        setDirty();

        BuildLifeStampOrigin origin = new BuildLifeStampOriginJobTrace(jobTrace);
        BuildLifeStamp result = new BuildLifeStamp(stampValue, stampStyle, origin);
        this.stampList.add(result);
    }
    
    public void addManualStamp(String stampValue, StampStyle stampStyle)
            throws AuthorizationException {
        // Permission is asserted first, so an unauthorized call throws before anything is marked
        // dirty or added; the stamp origin records the current user.
        SystemFunction.assertPermission(SystemFunction.MANUALLY_ADD_STAMP);
        setDirty();

        UnitOfWork uow = UnitOfWork.getCurrent();
        User user = uow.getUser();
        BuildLifeStampOrigin origin = new BuildLifeStampOriginUser(user);
        BuildLifeStamp result = new BuildLifeStamp(stampValue, stampStyle, origin);

        this.stampList.add(result);
    }
    
    /**
     * Exact string comparison; the add methods do no duplicate check, so several stamps can share
     * a value.
     */
    public boolean hasStamp(String stamp) {
        boolean hasStamp = false;
        
        BuildLifeStamp[] stampArray = getStampArray();
        for (BuildLifeStamp element : stampArray) {
            if (element.getStampValue().equals(stamp)) {
                hasStamp = true;
                break;
            }
        }
        
        return hasStamp;
    }
    
    /**
     * The argument is a Java regular expression and String.matches requires it to match the whole
     * stamp value, so "1\\.0" matches "1.0" but not "1.0.1".
     */
    public boolean matchesStamp(String stamp) {
        boolean hasStamp = false;
        
        BuildLifeStamp[] stampArray = getStampArray();
        for (BuildLifeStamp element : stampArray) {
            if (element.getStampValue().matches(stamp)) {
                hasStamp = true;
                break;
            }
        }
        
        return hasStamp;
    }

    /**
     * Translates the wildcard pattern into a regex once, then tests each stamp value with a
     * whole-string match; false when there are no stamps.
     */
    public boolean matchesStampSqlStyle(String sqlStampPattern) {
        boolean hasStamp = false;
        
        BuildLifeStamp[] stampArray = getStampArray();
        
        String regexStampPattern = getRegexPatternForSqlLikePattern(sqlStampPattern);
        
        for (BuildLifeStamp element : stampArray) {
            if (element.getStampValue().matches(regexStampPattern)) {
                hasStamp = true;
                break;
            }
        }
        
        return hasStamp;
    }

    /**
     * Escapes regex metacharacters first so they match literally, then turns * into .* and ? into
     * a one-character wildcard; * and ? are outside the escaped set, so they survive to be
     * replaced. For example "1.0*" becomes "1\.0.*", which matches "1.0.5" but not "1x0.5".
     */
    protected String getRegexPatternForSqlLikePattern(String sqlLikePattern) {
        return sqlLikePattern
            .replaceAll("[()\\[\\]$^+.\\\\|{}]", "\\\\$0")
            .replace("*", ".*")
            .replace('?', '.');
    }

    public void removeStamp(BuildLifeStamp blstamp) {
        this.stampList.remove(blstamp);
    }
    
    public BuildLifeStamp[] getStampArray() {
        BuildLifeStamp[] result = new BuildLifeStamp[this.stampList.size()];
        this.stampList.toArray(result);
        return result;
    }
    
    public BuildLifeStamp[] getDescendingStampArray() {
        BuildLifeStamp[] stampArray = getStampArray();
        BuildLifeStamp[] result = stampArray.clone();
        ArrayUtils.reverse(result);
        return result;
    }
    
    /**
     * Same tie rule as getLatestStatus: only a strictly later stamp date replaces the current
     * pick; null when there are no stamps.
     */
    public BuildLifeStamp getLatestStamp() {
        BuildLifeStamp[] stampArray = getStampArray();
    
        BuildLifeStamp latest = null;
        for (BuildLifeStamp element : stampArray) {
            if (latest == null
                    || element.getStampDate().after(latest.getStampDate())) {
                latest = element;
            }
        }
        
        return latest;
    }

    
    @Deprecated
    public void setProperty(String name, String value) {
        // The legacy string form is stored as a non-secure PropertyValue.
        setPropertyValue(name, value, false);
    }

    public void setPropertyValue(String name, PropertyValue value) {
        // A blank name such as "  " is rejected as well as null, since trimming leaves it empty.
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
        
        PropertyValue oldValue = getPropertyValue(name);
        
        // Nothing is marked dirty when the new value equals the stored one; a null value, or one
        // whose string is null, removes the key instead of storing it.
        if (!ObjectUtil.isEqual(value, oldValue)) {
            setDirty();
            if (value != null && value.getValue() != null) {
                getPropertyMap().put(name, value);
            }
            else {
                getPropertyMap().remove(name);
            }
        }
    }

    protected PersistentMap<String, PropertyValue> getPropertyMap() {
        return this.name2property;
    }

    public void removePropertyValue(String name) {
        // Removal goes through setPropertyValue, so removing a missing name is a no-op that does
        // not mark the build life dirty.
        setPropertyValue(name, (PropertyValue) null);
    }

    public void setPropertyValue(String name, String value, boolean secure) {
        setPropertyValue(name, new PropertyValue(value, secure));
    }

    @Deprecated
    public String getProperty(String name) {
        String result = null;
        PropertyValue propValue = this.name2property.get(name);
        if (propValue != null) {
            result = propValue.getValue();
        }
        return result;
    }

    public PropertyValue getPropertyValue(String name) {
        PropertyValue result = this.name2property.get(name);
        return result;
    }

    /**
     * Sorted copy of the keys, so callers see names in alphabetical order whatever the map order.
     */
    public String[] getPropertyNames() {
        Set<String> keySet = this.name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);
        return result;
    }
    
    public boolean hasPropertyValue(String name) {
        return getPropertyValue(name) != null;
    }

    public void addDependencyBuildLife(CodestationCompatableBuildLife buildLife) {
        // Rejects a self-dependency first, then, for another BuildLife, one built from the same
        // profile; Codestation build lives skip the profile check.
        if (this.equals(buildLife)) {
            throw new IllegalArgumentException("A build life can not depend on itself.");
        }
        if (buildLife instanceof BuildLife) {
            BuildLife ahBuildLife = (BuildLife) buildLife;
            if (this.getProfile().equals(ahBuildLife.getProfile())) {
                throw new IllegalArgumentException(
                    "A build life can not depend on another build life from the same originating workflow.");
            }
        }
        
        // contains stops duplicates, and setDirty runs only when the list actually grew.
        if (!this.depBuildLifeList.contains(buildLife) && this.depBuildLifeList.add(buildLife)) {
            setDirty();
        }
    }

    public boolean hasDependencyBuildLife(CodestationCompatableBuildLife buildLife) {
        return this.depBuildLifeList.contains(buildLife);
    }

    /**
     * Compares the given project with each dependency's Codestation project by equals; false when
     * there are no dependencies.
     */
    public boolean hasDependencyOnProject(CodestationCompatableProject depProject) {
        for (CodestationCompatableBuildLife depBuildLife : getDependencyBuildLifeArray()) {
            if (depProject.equals(depBuildLife.getCodestationProject())) {
                return true;
            }
        }
        
        return false;
    }

    public PersistentDependencyPlan getDependencyPlan() {
        if (this.dependencyPlanHandle != null && this.dependencyPlan == null) {
            this.dependencyPlan = 
                (PersistentDependencyPlan) this.dependencyPlanHandle.dereference();
        }
        return this.dependencyPlan;
    }

    /**
     * The plan can be set once; after a handle exists any further call throws, even one passing
     * the same plan.
     */
    public void setDependencyPlan(PersistentDependencyPlan dependencyPlan) {
        if (this.dependencyPlanHandle != null) {
            throw new IllegalStateException("DependencyPlan can not be changed once set");
        }
        setDirty();
        this.dependencyPlan = dependencyPlan;
        this.dependencyPlanHandle = Handle.valueOf(dependencyPlan);
    }

    /**
     * The parents are not stored with the build life: a new one has none, a stored one looks them
     * up once, on first use.
     */
    public BuildLife[] getParentBuildLifeArray() {
        // The parent list is built once per instance. A new build life gets an empty list, and
        // because that cache is kept, later calls on the same instance stay empty even after it
        // has been stored.
        if (this.parentBuildLifeList == null) {
            List<CodestationCompatableBuildLife> parents = new ArrayList<CodestationCompatableBuildLife>();
            if (!this.isNew()) {
                try {
                    for (Handle parent : BuildLifeFactory.getInstance().restoreAllParentsForBuildLife(this)) {
                        parents.add((BuildLife) parent.dereference());
                    }
                }
                catch (PersistenceException e) {
                    // Checked persistence errors are rethrown unchecked so this getter needs no
                    // throws clause; the cache stays null and the next call tries again.
                    throw new PersistenceRuntimeException(e);
                }
            }
            this.parentBuildLifeList = parents;
        }
        BuildLife[] result = new BuildLife[this.parentBuildLifeList.size()];
        this.parentBuildLifeList.toArray(result);
        return result;
    }
    
    public void setRequestedWorkspaceDate(Date requestedWorkspaceDate) {
        setDirty();
        // Dates are cloned on the way in and out so callers can not change the stored value
        // through a shared Date object.
        this.requestedWorkspaceDate = (requestedWorkspaceDate == null)
                                    ? null
                                    : (Date) requestedWorkspaceDate.clone();
    }
    
    public Date getRequestedWorkspaceDate() {
        return (this.requestedWorkspaceDate == null)
                        ? null
                        : (Date) this.requestedWorkspaceDate.clone();
    }
    
    public void setActualWorkspaceDate(Date actualWorkspaceDate) {
        setDirty();
        this.actualWorkspaceDate = (actualWorkspaceDate == null)
                                 ? null
                                 : (Date) actualWorkspaceDate.clone();
    }
    
    public Date getActualWorkspaceDate() {
        return (this.actualWorkspaceDate == null)
                                   ? null
                                   : (Date) this.actualWorkspaceDate.clone();
    }
    
    public WorkflowCase getOriginatingWorkflow() {
        if (this.originatingWorkflow == null) {
            WorkflowCaseFactory factory = WorkflowCaseFactory.getInstance();
            
            try {
                // The looked-up case is cached until postStore clears it; lookup errors are
                // rethrown unchecked.
                this.originatingWorkflow = factory.restoreOriginatingForBuildLife(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        return this.originatingWorkflow;
    }

    public BuildRequest getOriginatingRequest() {
        if (this.originatingRequest == null) {
            // Falls back to the originating workflow's request when the build life was restored
            // rather than built from a request.
            this.originatingRequest = getOriginatingWorkflow().getRequest();
        }
        return this.originatingRequest;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#delete()
     */
    public void delete() {
        BuildLifeFactory factory = BuildLifeFactory.getInstance();
        
        try {
          // A missing project skips this check; otherwise write permission on the project is
          // required unless the build life is a preflight.
          Project project = getProject();
          if (project != null) {
            Authority auth = Authority.getInstance();

            // Don't abort if there is no write permission and this is a preflight.
            if (!auth.hasPermission(project, "write") && !isPreflight()) {
              throw new UnableToDeleteException("Cannot delete buildlife: User not authorized to alter project "
                  + project.getName());
            }
          }

          // Preflight build lives also skip the system-wide runtime history permission.
          if (!isPreflight()) {
            SystemFunction.assertPermission(SystemFunction.DELETE_RUNTIME_HISTORY);
          }

            // Any parent, active or not, blocks deletion; the message lists their ids, e.g.
            // "BuildLife 7 could not be deleted. It is in use by: 12, 15".
            Handle[] usedIn = factory.restoreAllParentsForBuildLife(this);
            if (usedIn.length > 0) {
                StringBuilder message = new StringBuilder();
                message
                    .append("BuildLife ")
                    .append(getId())
                    .append(" could not be deleted. ")
                    .append("It is in use by: ");
                for (int i = 0; i < usedIn.length; i++) {
                    if (i != 0) {
                        message.append(", ");
                    }
                    message.append(String.valueOf(usedIn[i].getId()));
                }
                throw new UnableToDeleteException(message.toString());
            }

            // Marked inactive before the base delete, so the flag is already set for the rest of
            // this cascade.
            this.inactive = true;
            super.delete();
            
            BuildRequestFactory buildRequestFactory = 
                BuildRequestFactory.getInstance();
            // The job traces of every build request tied to this build life are deleted; the
            // requests themselves are not deleted here.
            BuildRequest[] requests = buildRequestFactory.restoreAllForBuildLife(this);
            for (BuildRequest request : requests) {
                if (request.getJobTrace() != null) {
                    request.getJobTrace().delete();
                }
            }
            
            // PersistentDependencyPlan deletion if necessary
            PersistentDependencyPlan plan = getDependencyPlan();
            
            // The plan is loaded through its handle first, so a plan set on a stored build life is
            // deleted with it.
            if (plan != null) {
                plan.delete();
            }

            // An issue is deleted only when it has exactly one change set; issues linked to
            // several change sets stay.
            Issue[] issues = 
                IssueFactory.getInstance().restoreAllForBuildLife(this);

            for (Issue issue : issues) {
                if (issue.getChangeSets().length == 1) {
                    issue.delete();
                }
            }

            RepositoryChangeSetFactory rcsFactory = RepositoryChangeSetFactory.getInstance();
            RepositoryChangeSet[] changeSetArray = rcsFactory.restoreAllForBuildLife(this);
            
            // A change set is removed only when the lookup returns null or fewer than two build
            // lives for it, so change sets still shared with another build life are kept.
            for (RepositoryChangeSet changeSet : changeSetArray) {
                if (changeSet != null) {
                    BuildLife[] buildLifeArray = BuildLifeFactory.getInstance().restoreForChangeSet(changeSet);
                    if (buildLifeArray == null || buildLifeArray.length < 2) {
                        changeSet.delete();
                    }
                }
            }
            
           
        }
        catch (PersistenceException e) {
            // Persistence failures surface as an unchecked exception; steps already done before
            // the failure are not undone here.
            throw new PersistenceRuntimeException(e);
        }
    }

    public void preDelete() {
        // Starts a fresh list each time, so repeated preparation does not queue the same children
        // twice.
        postDeleteList = new ArrayList<LifecycleDelete>();

        try {
            WorkflowCaseFactory caseFactory = WorkflowCaseFactory.getInstance();
            WorkflowCase[] caseArray = caseFactory.restoreArrayForBuildLife(this);

            // Each workflow case's job traces are queued before the case itself, and all build
            // requests come after every case, which fixes the order in which postDelete visits
            // them.
            for (WorkflowCase workflowCase : caseArray) {
                for (JobTrace jobTrace : workflowCase.getJobTraceArray()) {
                    postDeleteList.add(jobTrace);
                }

                postDeleteList.add(workflowCase);
            }

            BuildRequest[] requests = BuildRequestFactory.getInstance().restoreAllForBuildLife(this);

            for (BuildRequest request : requests) {
                postDeleteList.add(request);
            }
        }
        catch (Exception e) {
            // Any failure while gathering is only logged, so deletion goes on with whatever was
            // collected so far.
            log.error("Error preparing a build life for deletion!", e);
        }

        // Captured here, with the current user, because the deleted event is sent later from
        // postDelete.
        deletedEventInfo = new DeletedBuildLifeInfo(UnitOfWork.getCurrent().getUser(), this);
    }
    
    public void postDelete() {
        try {
            // Failures removing artifacts are logged and do not stop the rest of postDelete.
            CodestationRepositoryFileHelper.getInstance().deleteBuildLifeFiles(this);
        }
        catch (Exception e) {
            log.error("An error was encountered while deleting build life artifacts.", e);
        }

        // A deactivation only sets the inactive flag; the collected children get postDelete only
        // on a real delete.
        if (deactivateRequest) {
            this.inactive = true;
        }
        else {
            // Call postDelete() on any events that were in the buildlife
            for (LifecycleDelete child : postDeleteList) {
                child.postDelete();
            }
        }

        // The Codestation index is updated only for non-preflight build lives and only when the
        // index service is enabled.
        if (!isPreflight() && CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.deleteBuildLife(this);
        }
        
        // The event fires only for a non-preflight build life with recorded info, which is then
        // cleared so it can not fire twice. An error is logged whenever no info was recorded; a
        // preflight with recorded info sends nothing and logs nothing.
        if (deletedEventInfo != null && !preflight) {
            EventService.getInstance().sendEvent(new BuildLifeDeletedEvent(deletedEventInfo));
            deletedEventInfo = null;
        }
        else if (deletedEventInfo == null || !preflight) {
            log.error("no information found from #preDelete for deletion event of " + getId());
        }

        // Reset so a later real delete of the same instance is not treated as a deactivation.
        this.deactivateRequest = false;
    }
    
    /**
     * Returns true if the latest status of this build life is an archived status.
     */
    public boolean isArchived() {
        // Depends only on the status with the latest assigned date; an older archived status
        // followed by a newer non-archived one gives false.
        BuildLifeStatus latestStatus = getLatestStatus();
        
        return latestStatus != null && latestStatus.getStatus().isArchived();
    }
    
    /**
     * Returns true if this user has archive (execute and archive permissions on the workflow) 
     * permission
     */
    public boolean getArchivePermission() {
        // Needs both execute and archive permission on the profile's workflow; with no workflow,
        // or when the check fails with a persistence error (logged), the answer is false.
        boolean hasPermission = false;
        
        Workflow workflow = getProfile().getWorkflow();
        if (workflow != null) {
            try {
                Authority auth = Authority.getInstance();
                hasPermission = auth.hasPermission(workflow, "execute") 
                        && auth.hasPermission(workflow, "archive");
            }
            catch (PersistenceException e) {
                log.warn("Unable to check archive permission", e);
            }
        }
        
        return hasPermission;
    }

    /**
     * Only execute permission is required to unarchive; a failing check is logged and gives false.
     */
    public boolean getUnarchivePermission() {
        boolean hasPermission = false;
        
        Workflow workflow = getProfile().getWorkflow();
        if (workflow != null) {
            try {
                Authority auth = Authority.getInstance();
                hasPermission = auth.hasPermission(workflow, "execute");
            }
            catch (PersistenceException e) {
                log.warn("Unable to check archive permission", e);
            }
        }
        
        return hasPermission;
    }

    /**
     * Archives this build life
     * 
     * @throws AnthillException
     * @throws AuthorizationException
     */
    public void archive() throws AnthillException, AuthorizationException {
        // The state check comes before the permission check, so an already archived build life
        // throws IllegalStateException even for a user without permission.
        if (isArchived()) {
            throw new IllegalStateException("BuildLife is already archived");
        }

        if (!getArchivePermission()) {
            throw new AuthorizationException("You do not have permission to archive");
        }
        
        // The archived status comes from the project's life cycle model status group; adding it
        // marks the build life dirty, and postStore later fires its event and removes the
        // artifacts.
        Project project = getProject();
        LifeCycleModel lcm = project.getLifeCycleModel();
        StatusGroup statusGroup = lcm.getStatusGroup();
        Status archivedStatus = statusGroup.getArchivedStatus();
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        User uowUser = uow.getUser();
        
        addStatus(
            archivedStatus, 
            new BuildLifeStatusOriginUser(uowUser, project, this, archivedStatus));
    }
    
    /**
     * Un-archives this build life by running it again
     * 
     * @throws AnthillException
     * @throws AuthorizationException
     */
    public void unarchive() throws AnthillException, AuthorizationException {
        if (!isArchived()) {
            throw new IllegalStateException("BuildLife is not archived");
        }
        
        if (!getUnarchivePermission()) {
            throw new AuthorizationException("You do not have permission to rebuild");
        }
        
        // Unarchiving does not remove the archived status; it submits a new forced, manual build
        // request against this build life, requested by the current user.
        BuildRequest originatingRequest = getOriginatingWorkflow().getRequest();

        User currentUser = UnitOfWork.getCurrent().getUser();
        Workflow workflow = getOriginatingWorkflow().getWorkflow();
        // The first server group of the originating workflow is used for the new request.
        BuildRequest buildRequest = new BuildRequest(
            this,
            workflow,
            workflow.getServerGroupArray()[0],
            currentUser, 
            RequestSourceEnum.MANUAL, 
            currentUser);
        buildRequest.setForcedFlag(true);
        
        // copy dependency list
        CodestationCompatableBuildLife[] dependents = getDependencyBuildLifeArray();
        // Dependencies are copied in order; an archived BuildLife among them aborts with
        // AnthillException before runWorkflow, so the request is never submitted.
        for (CodestationCompatableBuildLife dependent : dependents) {
            if (dependent instanceof BuildLife) {
                BuildLife dependentBuildLife = (BuildLife) dependent;
                
                if (dependentBuildLife.isArchived()) {
                    throw new AnthillException(
                        "Dependent Build Life is archived. Please unarchive it first: " + 
                        dependentBuildLife.getProject().getName() + " - Build Life " + dependentBuildLife.getId());
                }
            }
            
            buildRequest.addDependencyBuildLife(dependent);
        }
        
        // copy properties to new build request
        String[] propNames = originatingRequest.getPropertyNames();
        
        // Properties come from the originating request, not from this build life's own property
        // map.
        for (String propName : propNames) {
            buildRequest.setPropertyValue(propName,originatingRequest.getPropertyValue(propName));
        }
        
        getBuildService().runWorkflow(buildRequest);
    }

    /**
     * Protected, so subclasses can supply a different BuildService to unarchive.
     */
    protected BuildService getBuildService() {
        return BuildService.getInstance();
    }

    /**
     * Returns true if this BuildLife is no longer active.
     * @return True if the BuildLife is no longer active, otherwise false.
     */
    public boolean isInactive() {
        return this.inactive;
    }
    
    /**
     * Returns true if this BuildLife is active.
     * @return True if the BuildLife is active, otherwise false.
     */
    public boolean isActive() {
        return !this.inactive;
    }
    
    /**
     * Deactivates the BuildLife.
     */
    public void deactivate() throws PersistenceException, UnableToDeleteException {
        // The flag is set before the checks; postDelete reads it after the base delete to mark the
        // build life inactive instead of cascading.
        this.deactivateRequest = true;


        Project project = getProject();
        if (project != null) {
          Authority auth = Authority.getInstance();

          // Unlike delete, preflight gives no exemption here: write permission is needed whenever
          // a project exists, and the runtime history permission always.
          if (!auth.hasPermission(project, "write")) {
            throw new UnableToDeleteException("Can not deactivate buildlife: User not authorized to alter project "
                + project.getName());
          }
        }
        
        SystemFunction.assertPermission(SystemFunction.DELETE_RUNTIME_HISTORY);
        
        if (isInactive()) {
            throw new IllegalStateException("BuildLife is already inactive");
        }
        
        BuildLifeFactory factory = BuildLifeFactory.getInstance();
        // Only active parents block deactivation, whereas delete counts every parent.
        Handle[] usedIn = factory.restoreAllActiveParentsForBuildLife(this);
        
        if (usedIn.length > 0) {
            StringBuilder message = new StringBuilder("This BuildLife could not be deactivated. ");
            message.append("It is in use by active build lifes: ");
            
            for (int i = 0; i < usedIn.length; i++) {
                if (i != 0) {
                    message.append(", ");
                }
                message.append(String.valueOf(usedIn[i].getId()));
            }
            
            throw new UnableToDeleteException(message.toString());
        }
        
        // Calls the base delete directly, so this class's delete cascade of job traces, plans,
        // issues and change sets does not run.
        super.delete();
    }
    
    /**
     * Returns the list of dependency BuildLives changes since the given BuildLife 
     * (exclusive of it). Inactive build lives will not be included in this list.
     * 
     * @param since the BuildLife which to stop (exclusive)
     * @return
     * @throws PersistenceException
     */
    public Set<BuildLife> getBuildLivesSince(BuildLife since)
            throws PersistenceException {
        return getBuildLivesSince(since, false);
    }

    /**
     * Returns the list of dependency BuildLives changes since the given BuildLife 
     * (exclusive of it).
     * 
     * @param since the BuildLife which to stop (exclusive)
     * @param includeInactive If true, inactive build lives will be included in the returned list.
     * If false, inactive build lives will not be included in the returned list.
     * @return
     * @throws PersistenceException
     */
    public Set<BuildLife> getBuildLivesSince(BuildLife since, boolean includeInactive)
            throws PersistenceException {
        // LinkedHashSet keeps this build life first, then the factory's order, and drops
        // duplicates.
        Set<BuildLife> result = new LinkedHashSet<BuildLife>();
        
        result.add(this);
        
        // add the build lives in between if since build life is not the same
        if (!this.equals(since)) {
            // When since is this build life, this block is skipped and the result holds only this
            // one.
            BuildLifeFactory factory = BuildLifeFactory.getInstance();
            addAllNonNull(result, factory.restoreAllBetween(this, since, includeInactive));
        }
        
        return result;
    }
    
    /**
     * helper method to add all non-null elements to a collection
     * 
     * @param collection the collection
     * @param array the elements
     * @return true if the collection changed
     */
    protected <T> boolean addAllNonNull(Collection<? super T> collection, T... array) {
        // Null elements are skipped, and the result is true if any add changed the collection; for
        // example [a, null, a] into an empty set adds a once and returns true.
        boolean result = false;
        for (T element : array) {
            if (element != null) {
                result |= collection.add(element);
            }
        }
        return result;
    }
    
    /**
     * Picks out any non-CS build lives that this one depends on.
     */
    public List<BuildLife> getNonCsDependencyBuildLives() {
        // Codestation build lives are filtered out; only direct dependencies are returned, in list
        // order.
        List<BuildLife> result = new ArrayList<BuildLife>();

        for (CodestationCompatableBuildLife buildLife : getDependencyBuildLives()) {
            if (buildLife instanceof BuildLife) {
                result.add((BuildLife) buildLife);
            }
        }

        return result;
    }
    
    public Set<BuildLife> getAllNonCsDependencyBuildLives() throws InterruptedException {
        // The closure is computed once per instance and shared, so later dependency changes are
        // not reflected.
        initAllNonCsDependencyBuildLives();
        return allNonCsDependencyBuildLives;
    }

    /**
     * synchronized so concurrent callers on the same instance build the closure only once.
     */
    protected synchronized void initAllNonCsDependencyBuildLives() throws InterruptedException {
        if (allNonCsDependencyBuildLives == null) {
            Set<BuildLife> set = new LinkedHashSet<BuildLife>();
            addAllNonCsDependencyBuildLives(set);
            allNonCsDependencyBuildLives = Collections.unmodifiableSet(set);
        }
    }
    
    /**
     * Depth-first walk; the contains check skips lives already collected, which ends cycles and
     * shared branches. Example: A depends on B and C, and B on C; from A this adds B, then C
     * through B, and C is skipped at A's level, giving [B, C].
     */
    protected void addAllNonCsDependencyBuildLives(Collection<BuildLife> dependencies) throws InterruptedException {
        for (BuildLife dependency : getNonCsDependencyBuildLives()) {
            // Checked per dependency so a long walk can be cancelled; Thread.interrupted clears
            // the flag before the exception is thrown.
            assertNotInterrupted();
            if (!dependencies.contains(dependency)) {
                dependencies.add(dependency);
                dependency.addAllNonCsDependencyBuildLives(dependencies);
            }
        }
    }
    
    protected void assertNotInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }
    
    // ********************************************************************************************
    // CodestationBuildLife INTERFACE
    // ********************************************************************************************
    /**
     * Compares by start date against other build lives; returns -1 for a Codestation build life
     * and 0 for anything else.
     */
    public int compareTo(CodestationCompatableBuildLife obj) {
        // Start dates are compared with Date.compareTo, so an earlier start sorts first; a
        // Codestation build life always sorts after this one, and any other type counts as equal.
        int result = 0;
        
        if (obj instanceof BuildLife) {
            result = this.getStartDate().compareTo(obj.getStartDate());
        }
        else if (obj instanceof CodestationBuildLife) {
            result = -1;
        }
        
        return result;
    }

    public Project getProject() {
        BuildProfile profile = getProfile();
        // Null when there is no profile, which lets delete and deactivate skip their project
        // permission check.
        return profile == null ? null : profile.getProject();
    }
    
    public CodestationCompatableProject getCodestationProject() {
        return AnthillProject.createAnthillProject(getProfile());
    }

    public Date getStartDate() {
        return (this.startDate == null) ? null : (Date) this.startDate.clone();
    }

    /**
     * Null when there are no statuses, whereas getLatestStampValue returns an empty string when
     * there are no stamps.
     */
    public String getLatestStatusName() {
        String latestStatusName = null;
        
        if (getLatestStatus() != null) {
            latestStatusName = getLatestStatus().getStatus().getName();
        }
        
        return latestStatusName;
    }

    public String getLatestStampValue() {
        String latestStampValue = "";
        
        if (getLatestStamp() != null) {
            latestStampValue = getLatestStamp().getStampValue();
        }
        
        return latestStampValue;
    }
    
    /**
     * Resolves the style by name through the project and matches stamps by style id; null when the
     * project, the style or a matching stamp is missing.
     */
    public String getLatestStampValueForStyle(String styleName) {
        String result = null;

        Project project = this.getProject();
        if (project != null) {
            StampStyle style = project.getStampStyle(styleName);
            if (style != null) {
                BuildLifeStamp[] stampArray = getStampArray();
                BuildLifeStamp latest = null;

                for (BuildLifeStamp stamp : stampArray) {
                    // latest only ever holds stamps of the requested style, so the date test
                    // compares against the newest matching stamp, and ties keep the earlier one.
                    if (latest == null || stamp.getStampDate().after(latest.getStampDate())) {
                        if (stamp.getStampStyle().getId().equals(style.getId())) {
                            latest = stamp;
                        }
                    }
                }

                if (latest != null) {
                    result = latest.getStampValue();
                }
            }
        }

        return result;
    }
    
    public CodestationCompatableBuildLife[] getDependencyBuildLifeArray() {
        CodestationCompatableBuildLife[] result = new CodestationCompatableBuildLife[this.depBuildLifeList.size()];
        this.depBuildLifeList.toArray(result);
        return result;
    }
    
    /**
     * Returns a copy, so callers can not change the stored dependency list through it.
     */
    public List<CodestationCompatableBuildLife> getDependencyBuildLives() {
        return new ArrayList<CodestationCompatableBuildLife>(this.depBuildLifeList);
    }

    public BuildLife getPrevBuildLife() {
        if (this.prevBuildLife == null) {
            try {
                // Finds the preceding active build life of the same profile through the factory;
                // lookup errors are rethrown unchecked.
                this.prevBuildLife = BuildLifeFactory.getInstance().restorePreviousActiveBuildLifeForProfile(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        return this.prevBuildLife;
    }

    public BuildLife getNextBuildLife() {
        if (this.nextBuildLife == null) {
            try {
                this.nextBuildLife = BuildLifeFactory.getInstance().restoreNextActiveBuildLifeForProfile(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        return this.nextBuildLife;
    }

    
    /**
     * Need to set the statuses applied into instance variables for later firing
     * of status applied events.
     */
    public void preStore() {
        // Captures the status entries inserted since the last store before the store runs, so
        // postStore can still see them.
        this.statusToFireList = this.statusList == null ? null : this.statusList.getInsertedArray();

    }
    
    /**
     * Forces event notification
     */
    public void postStore() {
        // Dropping the cached workflow makes the next getOriginatingWorkflow reload it after the
        // store.
        this.originatingWorkflow = null;
     
        if (this.statusToFireList != null) {
            boolean cleanupFiles = false;
            // One applied event per newly inserted status, in list order; a single archived status
            // among them is enough to trigger artifact removal once, after all events are sent.
            for (ListEntry<BuildLifeStatus> entry : this.statusToFireList) {
                BuildLifeStatus status = entry.getTarget();
               
                if (status.getStatus().isArchived()) {
                    cleanupFiles = true;
                }
                
                BuildLifeStatusAppliedEvent event =
                    new BuildLifeStatusAppliedEvent(status);
                EventService.getInstance().sendEvent(event);
            }
            
            // remove artifacts once an archived status was applied
            if (cleanupFiles) {
                try {
                    CodestationRepositoryFileHelper.getInstance().deleteBuildLifeFiles(this);
                }
                catch (Exception e) {
                    log.error("An error was encountered while deleting build life artifacts.", e);
                }
            }
            
            // Cleared so a later store without new statuses sends no events.
            this.statusToFireList = null;
        }
    }
    
    public void postRestore() {
        // do nothing
    }

    protected void assertReadPermission() {
        Authority.getInstance().assertPermission(getProjectHandle(), "read");
    }


    /**
     * Sorted by BuildLifeLabel's natural ordering, so it must be Comparable; removeLabel and
     * hasLabel iterate over this copy.
     */
    public BuildLifeLabel[] getLabelArray() {
        BuildLifeLabel[] result = new BuildLifeLabel[this.labelSet.size()];
        this.labelSet.toArray(result);
        Arrays.sort(result);
        return result;
    }
    
    
    public void addLabel(Label label) {
        // Whether the new BuildLifeLabel equals an existing one decides if the set grows; only
        // then is the build life marked dirty.
        BuildLifeLabel reference = new BuildLifeLabel(this, label);

        if (this.labelSet.add(reference)) {
            setDirty();
        }
    }

    
    public void removeLabel(Label label) {
        // Iterates over a sorted copy, so removing from the set inside the loop is allowed; every
        // entry with an equal label is removed, and nothing is marked dirty when none matches.
        for (BuildLifeLabel buildLifeLabel : getLabelArray()) {
            if (label.equals(buildLifeLabel.getLabel())) {
                this.labelSet.remove(buildLifeLabel);
                setDirty();
            }
        }
    }
    
    
    /**
     * Matches on the label's name with an exact, case-sensitive comparison rather than on the
     * Label object.
     */
    public boolean hasLabel(String requiredLabel) {
        boolean hasLabel = false;
        
        for (BuildLifeLabel existingLabel : getLabelArray()) {
            if (existingLabel.getLabel().getName().equals(requiredLabel)) {
                hasLabel = true;
                break;
            }
        }
        
        return hasLabel;
    }

}
