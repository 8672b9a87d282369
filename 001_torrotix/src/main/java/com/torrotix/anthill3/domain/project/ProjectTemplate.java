/*
 * Copies a project and its supporting objects, held as in-memory template objects, into the
 * persistent store, reusing stored objects where a match is found. Callers fill the template
 * through setProject and the addAll methods, then call store. Store persists the project first and
 * then each kind of object in a fixed order, mapping each template object's old id to the handle
 * or object it now resolves to. Later kinds read the earlier maps to rewrite their own references:
 * source configs use repositories, workflows use server groups and notification schemes, build
 * profiles use workflows, source configs and artifact sets, and schedule links use triggers and
 * schedules. Every warning and error goes into one ProcessResultException, which store throws at
 * the end when anything was recorded.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.artifacts.ArtifactModule;
import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.artifacts.ResolveMyArtifactsStepConfig;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.notification.NotificationSchemeFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.IdentityWrapper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.ArtifactDeliverPatterns;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.publisher.artifact.ArtifactDeliver;
import com.torrotix.anthill3.domain.publisher.artifact.ArtifactDeliverStepConfig;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryFactory;
import com.torrotix.anthill3.domain.schedule.Schedulable;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.schedule.ScheduleFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroupFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.stamp.StampStepConfig;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.stamp.StampStyleFactory;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.trigger.Trigger;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.exception.ProcessResultException;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds the template state for one import. The sets of already stored objects are loaded lazily
 * and kept for the life of the instance, so a second store call on the same instance reuses the
 * sets loaded during the first.
 */
public class ProjectTemplate {
    
    /**
     * Receives the message and stack trace of any exception caught in store, alongside the general
     * error added to the result.
     */
    private static Logger log = Logger.getLogger(ProjectTemplate.class);
    
    /**
     * Metadata for the wrapper field every AbstractPersistent carries; copyPersistent injects a
     * fresh IdentityWrapper through it before marking the object new and storing it.
     */
    private static FieldMetaData wrapperFmd =
        ClassMetaData.get(AbstractPersistent.class).getFieldMetaData("wrapper");
    
    /**
     * Returns each non-null notification scheme referenced by the workflows once, in first-seen
     * order. Duplicates are found with List.contains, so equality is whatever
     * NotificationScheme.equals defines. For workflows with schemes S1, null, S1 the result is
     * [S1]. An empty workflow array gives an empty array, never null.
     */
    public static NotificationScheme[] collectDistinctNotificationSchemes(Workflow[] workflowArray) {
        // build List of distinct notification schemes from all notification scheme
        // references in workflow array
        List notificationSchemeList = new ArrayList();
        for (int i = 0; i < workflowArray.length; i++) {
            NotificationScheme notificationScheme = workflowArray[i].getNotificationScheme();
            // Null is skipped here, unlike in collectDistinctRepositories; contains is a linear
            // scan, so the work grows with workflows times distinct schemes.
            if (notificationScheme != null && !notificationSchemeList.contains(notificationScheme)) {
                notificationSchemeList.add(notificationScheme);
            }
        }
        NotificationScheme[] result = new NotificationScheme[notificationSchemeList.size()];
        notificationSchemeList.toArray(result);
        
        return result;
    }
    
    /**
     * Returns the repository of each source config once, in first-seen order, using
     * Repository.equals through List.contains. Unlike the other collectors, a null repository is
     * not skipped and is kept as a single null entry. For configs pointing at R1, R2, R1 the
     * result is [R1, R2].
     */
    public static Repository[] collectDistinctRepositories(SourceConfig[] scArray) {
        List templateRepoList = new ArrayList();
        for (int i = 0; i < scArray.length; i++) {
            Repository next = scArray[i].getRepository();
            if (!templateRepoList.contains(next)) {
                templateRepoList.add(next);
            }
        }
        
        Repository[] result = new Repository[templateRepoList.size()];
        templateRepoList.toArray(result);
        return result;
    }
    
    /**
     * Flattens the server group arrays of all workflows into one list of distinct non-null groups,
     * in first-seen order. For a workflow with [G1, G2] and another with [G2, G3] the result is
     * [G1, G2, G3]. Each workflow's getServerGroupArray result is indexed directly, so it must not
     * be null.
     */
    public static ServerGroup[] collectDistinctServerGroups(Workflow[] workflowArray) {
        // build List of distinct server groups from all server group
        // references in workflow array
        List serverGroupList = new ArrayList();
        for (int i = 0; i < workflowArray.length; i++) {
            ServerGroup[] serverGroupArray = workflowArray[i].getServerGroupArray();
            for (int j = 0; j < serverGroupArray.length; j++) {
                ServerGroup serverGroup = serverGroupArray[j];
                // Null slots are skipped; equality is ServerGroup.equals through List.contains.
                if (serverGroup != null && !serverGroupList.contains(serverGroup)) {
                    serverGroupList.add(serverGroup);
                }
            }
        }
        ServerGroup[] result = new ServerGroup[serverGroupList.size()];
        serverGroupList.toArray(result);
        
        return result;
    }
    
    /**
     * Returns the build profile of each workflow that has one, in workflow order, without removing
     * duplicates: two workflows sharing one profile yield it twice.
     */
    public static BuildProfile[] collectBuildProfiles(Workflow[] workflowArray) {
        // Sized for the case where every workflow has a profile.
        List bpList = new ArrayList(workflowArray.length);
        for (int i = 0; i < workflowArray.length; i++) {
            Workflow workflow = workflowArray[i];
            BuildProfile buildProfile = workflow.getBuildProfile();
            // Workflows without a profile contribute nothing, so the result can be shorter than
            // the input.
            if (buildProfile != null) {
                bpList.add(buildProfile);
            }
        }
        BuildProfile[] bpArray = new BuildProfile[bpList.size()];
        bpList.toArray(bpArray);
        
        return bpArray;
    }
    
    /**
     * Root object of the import; store renames it with the prefix and persists it before
     * everything else, because project-owned objects get this project and its handle injected.
     */
    private Project project = null;
    /**
     * Template objects waiting to be stored, one list per kind. The addAll methods append to them,
     * and store reads them through the get...Array methods.
     */
    private List notificationSchemeList = new LinkedList();
    private List repoList = new LinkedList();
    private List serverGroupList = new LinkedList();
    private List sourceConfigList = new LinkedList();
    /**
     * Cache for getDistinctTemplateRepositories, computed from the source configs on first call
     * and not recomputed, so source configs added afterwards are not reflected in it.
     */
    private Repository[] distinctTemplateRepositories = null;
    private List stampStyleList = new LinkedList();
    private List pickleList = new LinkedList();
    private List stampingStrategyList = new LinkedList();
    private List jobConfigList = new LinkedList();
    /**
     * Stored objects to match against, one set per kind. Each stays null until its find method
     * first runs, is then filled from the factory's restoreAll, and is not updated by store, so
     * objects created during an import are not found by later lookups in the same instance.
     */
    private Set existingNotificationSchemes = null;
    private Set existingRepos = null;
    private Set existingServerGroups = null;
    private Set existingStampStyles = null;
    private Set existingSchedules = null;
    private List workflowList = new LinkedList();
    private List buildProfileList = new LinkedList();
    private List triggerList = new LinkedList();
    private List scheduleList = new LinkedList();
    private List schedulableList = new LinkedList();
    private List artifactSetList = new LinkedList();

    /**
     * Text put in front of the project's name by store; for prefix "Imported " and name "Core" the
     * stored name is "Imported Core".
     */
    private String projectNamePrefix = null;

    /**
     * The prefix is only applied when store runs; until then the project keeps its own name.
     */
    public ProjectTemplate(String projectNamePrefix) {
        this.projectNamePrefix = projectNamePrefix;
    }
    
    public Project getProject() {
        return project;
    }
    
    public void setProject(Project project) {
        this.project = project;
    }
    
    /**
     * Each element is cast as it is added, so a wrong type fails here with ClassCastException;
     * addAllRepositories and addAllServerGroups do the same.
     */
    public void addAllNotificationSchemes(Object[] notificationSchemeArray) {
        for (int i = 0; i < notificationSchemeArray.length; i++) {
            NotificationScheme scheme = (NotificationScheme) notificationSchemeArray[i];
            notificationSchemeList.add(scheme);
        }
    }
    
    public void addAllRepositories(Object[] repoArray) {
        for (int i = 0; i < repoArray.length; i++) {
            Repository repo = (Repository) repoArray[i];
            repoList.add(repo);
        }
    }
    
    public void addAllServerGroups(Object[] serverGroupArray) {
        for (int i = 0; i < serverGroupArray.length; i++) {
            ServerGroup serverGroup = (ServerGroup) serverGroupArray[i];
            serverGroupList.add(serverGroup);
        }
    }
    
    /**
     * No cast here: elements are kept as given, and for kinds that have a getter a wrong type
     * surfaces later as ArrayStoreException when the getter copies into a typed array. The
     * following addAll methods likewise store elements uncast.
     */
    public void addAllSourceConfigs(Object[] scArray) {
        for (int i = 0; i < scArray.length; i++) {
            sourceConfigList.add(scArray[i]);
        }
    }
    
    public void addAllStampStyles(Object[] styleArray) {
        for (int i = 0; i < styleArray.length; i++) {
            stampStyleList.add(styleArray[i]);
        }
    }
    
    public void addAllPickles(Object[] pickleArray) {
        for (int i = 0; i < pickleArray.length; i++) {
            pickleList.add(pickleArray[i]);
        }
    }
    
    public void addAllStampingStrategies(Object[] strategyArray) {
        for (int i = 0; i < strategyArray.length; i++) {
            stampingStrategyList.add(strategyArray[i]);
        }
    }
    
    public void addAllJobConfigs(Object[] jobConfigArray) {
        for (int i = 0; i < jobConfigArray.length; i++) {
            jobConfigList.add(jobConfigArray[i]);
        }
    }
    
    public void addAllBuildProfiles(Object[] buildProfileArray) {
        for (int i = 0; i < buildProfileArray.length; i++) {
            buildProfileList.add(buildProfileArray[i]);
        }
    }
    
    public void addAllWorkflows(Object[] workflowArray) {
        for (int i = 0; i < workflowArray.length; i++) {
            workflowList.add(workflowArray[i]);
        }
    }
    
    public void addAllTriggers(Object[] triggerArray) {
        for (int i = 0; i < triggerArray.length; i++) {
            triggerList.add(triggerArray[i]);
        }
    }
    
    public void addAllSchedules(Object[] scheduleArray) {
        for (int i = 0; i < scheduleArray.length; i++) {
            scheduleList.add(scheduleArray[i]);
        }
    }
    
    public void addAllSchedulables(Object[] schedulableArray) {
        for (int i = 0; i < schedulableArray.length; i++) {
            schedulableList.add(schedulableArray[i]);
        }
    }
    
    /**
     * Adds the whole array in one call; a null element is kept as a null entry in the list.
     */
    public void addAllArtifactSets(Object[] artifactSetArray) {
        this.artifactSetList.addAll(Arrays.asList(artifactSetArray));
    }
    
    /**
     * Returns a fresh array copy of the list, or null rather than an empty array when nothing was
     * added; store checks for that null before each loop. The other get...Array methods follow the
     * same rule, except getArtifactSetArray.
     */
    public NotificationScheme[] getNotificationSchemeArray() {
        NotificationScheme[] notificationSchemeArray = null;
        if (notificationSchemeList.size() > 0) {
            notificationSchemeArray = new NotificationScheme[notificationSchemeList.size()];
            notificationSchemeList.toArray(notificationSchemeArray);
        }
        return notificationSchemeArray;
    }

    public Repository[] getRepositoryArray() {
        Repository[] repoArray = null;
        if (repoList.size() > 0) {
            repoArray = new Repository[repoList.size()];
            repoList.toArray(repoArray);
        }
        return repoArray;
    }
    
    public ServerGroup[] getServerGroupArray() {
        ServerGroup[] serverGroupArray = null;
        if (serverGroupList.size() > 0) {
            serverGroupArray = new ServerGroup[serverGroupList.size()];
            serverGroupList.toArray(serverGroupArray);
        }
        return serverGroupArray;
    }
    
    public SourceConfig[] getSourceConfigArray() {
        SourceConfig[] scArray = null;
        if (sourceConfigList.size() > 0) {
            scArray = new SourceConfig[sourceConfigList.size()];
            sourceConfigList.toArray(scArray);
        }
        return scArray;
    }

    public StampStyle[] getStampStyleArray() {
        StampStyle[] styleArray = null;
        if (stampStyleList.size() > 0) {
            styleArray = new StampStyle[stampStyleList.size()];
            stampStyleList.toArray(styleArray);
        }
        return styleArray;
    }
    
    public JobConfig[] getJobConfigArray() {
        JobConfig[] jobConfigArray = null;
        if (jobConfigList.size() > 0) {
            jobConfigArray = new JobConfig[jobConfigList.size()];
            jobConfigList.toArray(jobConfigArray);
        }
        return jobConfigArray;
    }
    
    public BuildProfile[] getBuildProfileArray() {
        BuildProfile[] buildProfileArray = null;
        if (buildProfileList.size() > 0) {
            buildProfileArray = new BuildProfile[buildProfileList.size()];
            buildProfileList.toArray(buildProfileArray);
        }
        return buildProfileArray;
    }
    
    public Workflow[] getWorkflowArray() {
        Workflow[] workflowArray = null;
        if (workflowList.size() > 0) {
            workflowArray = new Workflow[workflowList.size()];
            workflowList.toArray(workflowArray);
        }
        return workflowArray;
    }

    public Trigger[] getTriggerArray() {
        Trigger[] triggerArray = null;
        if (triggerList.size() > 0) {
            triggerArray = new Trigger[triggerList.size()];
            triggerList.toArray(triggerArray);
        }
        return triggerArray;
    }

    public Schedule[] getScheduleArray() {
        Schedule[] scheduleArray = null;
        if (scheduleList.size() > 0) {
            scheduleArray = new Schedule[scheduleList.size()];
            scheduleList.toArray(scheduleArray);
        }
        return scheduleArray;
    }

    /**
     * Each entry pairs a schedule handle with a schedulable handle; store uses them last, to link
     * stored triggers to schedules.
     */
    public SchedulableXML[] getSchedulableArray() {
        SchedulableXML[] schedulableArray = null;
        if (schedulableList.size() > 0) {
            schedulableArray = new SchedulableXML[schedulableList.size()];
            schedulableList.toArray(schedulableArray);
        }
        return schedulableArray;
    }

    /**
     * Unlike the other getters, this returns an empty array rather than null when no artifact sets
     * were added.
     */
    public ArtifactSet[] getArtifactSetArray() {
        ArtifactSet[] artifactSetArray = new ArtifactSet[artifactSetList.size()];
        artifactSetList.toArray(artifactSetArray);
        return artifactSetArray;
    }
    
    /**
     * Derives the distinct repositories from the template's source configs on first call and
     * caches them. With no source configs the cache holds an empty array. Each call returns a
     * clone, so a caller changing the returned array does not change the cache.
     */
    public Repository[] getDistinctTemplateRepositories() {
        if (distinctTemplateRepositories == null) {
            SourceConfig[] scArray = getSourceConfigArray();
            distinctTemplateRepositories = ProjectTemplate.collectDistinctRepositories(
                scArray == null ? new SourceConfig[0] : scArray);
        }
        return distinctTemplateRepositories == null ?
                null : distinctTemplateRepositories.clone();
    }
    
    /**
     * Returns the first stored notification scheme whose name equals the search scheme's name
     * ignoring case, or null when none does. The stored set is a HashSet, so if two stored schemes
     * differ only in case, which one is returned is not fixed.
     */
    public NotificationScheme findNotificationSchemeMatch(NotificationScheme searchNotificationScheme)
        throws PersistenceException {
        NotificationScheme result = null;
        
        // look for an existing notification scheme with the same name
        if (existingNotificationSchemes == null) {
            // Loaded lazily, so a template without notification schemes never queries the stored
            // ones.
            loadExistingNotificationSchemes();
        }
        Iterator itr = existingNotificationSchemes.iterator();
        // The loop stops at the first hit because result is then non-null.
        while (itr.hasNext() && result == null) {
            NotificationScheme notificationScheme = (NotificationScheme) itr.next();
            // Both names are dereferenced, so the search scheme and every stored scheme need a
            // non-null name.
            if (notificationScheme.getName().equalsIgnoreCase(searchNotificationScheme.getName())) {
                result = notificationScheme;
            }
        }
        
        return result;
    }
    
    /**
     * Returns a stored repository equal to the search repository by ClassMetaData.metaDataEquals,
     * not by name as the scheme and server group lookups do, or null when none is equal.
     */
    public Repository findRepoMatch(Repository searchRepo)
        throws PersistenceException {
        Repository result = null;
        
        // look for an existing repository with the same properties
        if (existingRepos == null) {
            loadExistingRepositories();
        }
        Iterator iterator = existingRepos.iterator();
        while (iterator.hasNext() && result == null) {
            Repository repo = (Repository) iterator.next();
            if (ClassMetaData.metaDataEquals(repo, searchRepo)) {
                result = repo;
            }
        }
        
        return result;
    }
    
    /**
     * Same case-insensitive name lookup as for notification schemes, against the stored server
     * groups loaded on first call.
     */
    public ServerGroup findServerGroupMatch(ServerGroup searchServerGroup)
        throws PersistenceException {
        ServerGroup result = null;
        
        // look for an existing server group with the same name
        if (existingServerGroups == null) {
            loadExistingServerGroups();
        }
        Iterator itr = existingServerGroups.iterator();
        while (itr.hasNext() && result == null) {
            ServerGroup serverGroup = (ServerGroup) itr.next();
            if (serverGroup.getName().equalsIgnoreCase(searchServerGroup.getName())) {
                result = serverGroup;
            }
        }
        
        return result;
    }
    
    /**
     * Matches stored schedules by case-insensitive name; store links imported triggers to the
     * match instead of creating a copy.
     */
    public Schedule findScheduleMatch(Schedule searchSchedule)
        throws PersistenceException {
        Schedule result = null;
        
        if (existingSchedules == null) {
            loadExistingSchedules();
        }
        Iterator itr = existingSchedules.iterator();
        while (itr.hasNext() && result == null) {
            Schedule schedule = (Schedule) itr.next();
            if (schedule.getName().equalsIgnoreCase(searchSchedule.getName())) {
                result = schedule;
            }
        }
        
        return result;
    }
    
    /**
     * Like findRepoMatch, compares through ClassMetaData.metaDataEquals rather than by name, and
     * returns null when nothing stored is equal.
     */
    public StampStyle findStampStyleMatch(StampStyle searchStampStyle) throws PersistenceException {
        StampStyle result = null;
        
        // look for an existing stamp style with the same properties
        if (existingStampStyles == null) {
            loadExistingStampStyles();
        }
        Iterator itr = existingStampStyles.iterator();
        while (itr.hasNext() && result == null) {
            StampStyle stampStyle = (StampStyle) itr.next();
            if (ClassMetaData.metaDataEquals(stampStyle, searchStampStyle)) {
                result = stampStyle;
            }
        }
        
        return result;
    }

    /**
     * Fills the cached set with every stored notification scheme from the factory; the other four
     * load methods do the same for their own kind. If restoreAll throws, the field stays null, so
     * the next find call tries again.
     */
    private void loadExistingNotificationSchemes() throws PersistenceException {
        NotificationSchemeFactory factory = NotificationSchemeFactory.getInstance();
        NotificationScheme[] notificationSchemes = factory.restoreAll();
        existingNotificationSchemes = new HashSet();
        for (int i = 0; i < notificationSchemes.length; i++) {
            existingNotificationSchemes.add(notificationSchemes[i]);
        }
    }
    
    private void loadExistingRepositories() throws PersistenceException {
        RepositoryFactory factory = RepositoryFactory.getInstance();
        Repository[] repositories = factory.restoreAll();
        existingRepos = new HashSet();
        for(int i=0; i < repositories.length; i++) {
            existingRepos.add(repositories[i]);
        }
    }
    
    private void loadExistingServerGroups() throws PersistenceException {
        ServerGroupFactory factory = ServerGroupFactory.getInstance();
        ServerGroup[] serverGroups = factory.restoreAll();
        existingServerGroups = new HashSet();
        for (int i = 0; i < serverGroups.length; i++) {
            existingServerGroups.add(serverGroups[i]);
        }
    }

    private void loadExistingSchedules() throws PersistenceException {
        ScheduleFactory factory = ScheduleFactory.getInstance();
        Schedule[] schedules = factory.restoreAll();
        existingSchedules = new HashSet();
        for (int i = 0; i < schedules.length; i++) {
            existingSchedules.add(schedules[i]);
        }
    }

    private void loadExistingStampStyles() throws PersistenceException {
        StampStyleFactory factory = StampStyleFactory.getInstance();
        StampStyle[] stampStyles = factory.restoreAll();
        existingStampStyles = new HashSet();
        for(int i=0; i < stampStyles.length; i++) {
            existingStampStyles.add(stampStyles[i]);
        }
    }
    
    /**
     * Runs the whole import in dependency order, building a map per kind from each template
     * object's old id to the handle, or for triggers and schedules the object, it now resolves to.
     * A failed lookup adds a warning or error and may leave a null reference in place of the
     * handle, and the import goes on. An exception in any step stops the remaining steps and is
     * reported as one error.
     */
    public void store() throws ProcessResultException {
        // Collects every warning and error of the run; it is only thrown after all steps.
        ProcessResultException processResult = new ProcessResultException();
        try {
            // set project name to new imported project and re-save
            ClassMetaData md = ClassMetaData.get(Project.class);
            FieldMetaData projectFmd = md.getFieldMetaData("name");
            // Writes name and description through field metadata instead of setters, then the
            // project is stored as a new record.
            projectFmd.injectValue(project, projectNamePrefix + project.getName());
            projectFmd = md.getFieldMetaData("description");
            projectFmd.injectValue(project, project.getDescription());
            // Stored first because projectHandle, built from it on the next line, is injected into
            // every source config, artifact set, job config, workflow and build profile below.
            copyPersistent(project);
            
            Handle projectHandle = new Handle(project);
            
            // create notification maps as notification schemes are validated or created
            Map notificationSchemeMap = new HashMap();
            // Template schemes with no stored scheme of the same name are created with a warning;
            // matched ones are reused. Either way the old id maps to the handle to use.
            NotificationScheme[] notificationSchemeArray = getNotificationSchemeArray();
            if (notificationSchemeArray != null) {
                for (int i = 0; i < notificationSchemeArray.length; i++) {
                    NotificationScheme notificationScheme = notificationSchemeArray[i];
                    // The old id is read before copyPersistent gives the object a new wrapper and
                    // stores it, because workflows refer to the scheme by this id.
                    Long oldId = notificationScheme.getId();
                    
                    NotificationScheme match =
                        findNotificationSchemeMatch(notificationScheme);
                    // A null match means no stored scheme has this name.
                    if (match == null) {
                        copyPersistent(notificationScheme);
                        notificationSchemeMap.put(oldId, new Handle(notificationScheme));
                        processResult
                            .addProcessResult("Notification Scheme " + notificationScheme.getName()
                                + " was not found and had to be created. "
                                + "The new Notification Scheme is empty.", Severity.WARN);
                    }
                    else {
                        notificationSchemeMap.put(oldId, new Handle(match));
                    }
                }
            }
            
            // create repository maps as repositories are validated or created
            Map repoMap = new HashMap();
            // Repositories are matched by metadata equality; unmatched ones are created without a
            // warning, unlike schemes and server groups.
            Repository[] repositoryArray = getRepositoryArray();
            if (repositoryArray != null) {
                for (int i = 0; i < repositoryArray.length; i++) {
                    Repository repository = repositoryArray[i];
                    Long oldId = repository.getId();
                    
                    Repository match = findRepoMatch(repository);
                    if (match == null) {
                        copyPersistent(repository);
                        repoMap.put(oldId, new Handle(repository));
                    }
                    else {
                        repoMap.put(oldId, new Handle(match));
                    }
                }
            }
            
            // create server group maps as server groups are validated or created
            Map serverGroupMap = new HashMap();
            ServerGroup[] serverGroupArray = getServerGroupArray();
            if (serverGroupArray != null) {
                for (int i = 0; i < serverGroupArray.length; i++) {
                    ServerGroup serverGroup = serverGroupArray[i];
                    Long oldId = serverGroup.getId();

                    // Server groups are matched by name; a created group gets a warning, as agents
                    // have to be added to it.
                    ServerGroup match = findServerGroupMatch(serverGroup);
                    if (match == null) {
                        copyPersistent(serverGroup);
                        serverGroupMap.put(oldId, new Handle(serverGroup));
                        processResult
                            .addProcessResult("Server Group " + serverGroup.getName()
                                + " was not found and had to be created. "
                                + "Agents will need to be added to the new Server Group",
                                Severity.WARN);                                
                    }
                    else {
                        serverGroupMap.put(oldId, new Handle(match));
                    }
                }
            }
            
            // persist supporting objects and create maps as necessary
    
            // create map of template source configuration IDs to actual
            // source configurations as each supporting item is processed
            Map sourceConfigMap = new HashMap();
            // Source configs are never matched against stored ones: each is stored as a new record
            // owned by the imported project, after its repository handle is swapped for the mapped
            // one.
            SourceConfig[] sourceConfigArray = getSourceConfigArray();
            if (sourceConfigArray != null) {
                for (int i = 0; i < sourceConfigArray.length; i++) {
                    // set the handle of the mapped repository, reporting an error
                    // if the repository was not imported
                    SourceConfig sourceConfig = sourceConfigArray[i];
                    // The key is the id in the template's repository handle, the same old id the
                    // repository loop used as its map key.
                    Handle repoHandle =
                        (Handle) repoMap.get(sourceConfig.getRepositoryHandle().getId());
                    // A missing mapping records an error, and the source config is still stored,
                    // with a null repository handle.
                    if (repoHandle == null) {
                        processResult.addProcessResult("Repository could not be imported for " +
                                "Source Config '" + sourceConfig.getName() + "'", Severity.ERROR);
                    }
                    
                    ClassMetaData scmd = ClassMetaData.get(SourceConfig.class);
                    FieldMetaData rfmd = scmd.getFieldMetaData("repositoryHandle");
                    rfmd.injectValue(sourceConfig, repoHandle);
                    
                    // create map of old IDs to new source configurations as we store
                    Long oldId = sourceConfig.getId();
                    // Sets both the project object and its handle before storing; the old id was
                    // kept first so build profiles can find the new source config through
                    // sourceConfigMap.
                    injectProjectHelper(sourceConfig, SourceConfig.class, project, projectHandle);
                    copyPersistent(sourceConfig);
                    sourceConfigMap.put(oldId, new Handle(sourceConfig));
                }
            }
            
            // create map of template stamp style IDs to actual
            // stamp style as each each is processed
            Map styleMap = new HashMap();
            // Stamp styles are matched by metadata equality and reused when found; only unmatched
            // styles are stored anew.
            StampStyle[] styleArray = getStampStyleArray();
            if (styleArray != null) {
                for (int i = 0; i < styleArray.length; i++) {
                    // these styles may exist already, so reuse a matching one if found
                    StampStyle style = styleArray[i];
                    Long oldId = style.getId();
                    StampStyle match = findStampStyleMatch(style);
                    if (match == null) {
                        // null match means we need to create it
                        copyPersistent(style);
                        styleMap.put(oldId, new Handle(style));
                    } else {
                        styleMap.put(oldId, new Handle(match));
                    }
                }
            }
            
            // create map of artifact config set IDs to actual
            // sets as each each is processed
            Map artifactSetMap = new HashMap();
            // Artifact sets are always stored as new project-owned records, with no matching;
            // deliver and resolve steps in job configs and the artifact configs of build profiles
            // are remapped through the map built here.
            ArtifactSet[] artifactSetArray = getArtifactSetArray();
            if (artifactSetArray != null) {
                for (int i = 0; i < artifactSetArray.length; i++) {
                    // these artifact sets are not found anywhere else for matches so don't do so here
                    ArtifactSet set = artifactSetArray[i];
                    // Old id first, then project injection and a fresh identity; the map key must
                    // be the id that step configs and artifact configs refer to.
                    Long oldId = set.getId();
                    injectProjectHelper(set, ArtifactSet.class, project, projectHandle);
                    copyPersistent(set);
                    artifactSetMap.put(oldId, new Handle(set));
                }
            }
            
            // save job configs
            // create map of job config handles to templates for use later
            Map jobConfigIdMap = new HashMap();
            // Job configs are always stored as new records of the imported project; for generic
            // job configs the handles held by stamp, deliver and resolve steps are then rewritten
            // to the imported style or artifact set.
            JobConfig[] jobConfigArray = getJobConfigArray();
            if (jobConfigArray != null) {
                for (int i = 0; i < jobConfigArray.length; i++) {
                    // save templates and save handle maps for setting workflow references
                    // to user defined job configs
                    JobConfig jobConfig = jobConfigArray[i];
                    Long oldId = jobConfig.getId();
                    injectProjectHelper(jobConfig, JobConfig.class, project, projectHandle);
                    copyPersistent(jobConfig);
                    
                    // handles inside the step configs need to be remapped to the imported objects
                    if (jobConfig instanceof GenericJobConfig) {
                        GenericJobConfig genericJobConfig = (GenericJobConfig) jobConfig;
                        StepConfig[] stepConfigArray = genericJobConfig.getStepConfigArray();
                        for (int j = 0; j < stepConfigArray.length; j++) {                 
                            // A stamp step's style handle is replaced by the mapped one; with no
                            // mapping a warning is added and the handle becomes null.
                            if (stepConfigArray[j] instanceof StampStepConfig) {
                                StampStepConfig stampStepConfig = (StampStepConfig) stepConfigArray[j];
                                Handle oldStampStyleHandle = stampStepConfig.getStampStyleHandle();
                                Handle newStampStyleHandle =
                                    (Handle) styleMap.get(oldStampStyleHandle.getId());
                                if (newStampStyleHandle == null) {
                                    processResult
                                        .addProcessResult("Stamp Style could not be imported for "
                                            + "Stamp Step on Job Configuration '"
                                            + genericJobConfig.getName() + "'", Severity.WARN);
                                }
                                ClassMetaData sscMD = ClassMetaData.get(StampStepConfig.class);
                                FieldMetaData stampStyleFMD =
                                    sscMD.getFieldMetaData("stampStyleHandle");
                                stampStyleFMD.injectValue(stampStepConfig,
                                                          newStampStyleHandle);
                            }
                            else if (stepConfigArray[j] instanceof ArtifactDeliverStepConfig) {
                                // Deliver steps keep their artifact set handle inside an
                                // ArtifactDeliver, so the new handle is injected into that
                                // object's setHandle field; when the set is not in the map no
                                // warning is recorded and the handle becomes null.
                                ArtifactDeliverStepConfig deliverStepConfig =
                                    (ArtifactDeliverStepConfig) stepConfigArray[j];
                                Handle oldArtifactSetHandle =
                                    deliverStepConfig.getArtifactDeliver().getArtifactSetHandle();
                                Handle newArtifactSetHandle =
                                    (Handle) artifactSetMap.get(oldArtifactSetHandle.getId());
                                ClassMetaData adMD = ClassMetaData.get(ArtifactDeliver.class);
                                FieldMetaData adFMD = adMD.getFieldMetaData("setHandle");
                                adFMD.injectValue(deliverStepConfig.getArtifactDeliver(),
                                                  newArtifactSetHandle);
                            }
                            else if (stepConfigArray[j] instanceof ResolveMyArtifactsStepConfig) {
                                // Resolve steps hold the handle on their ArtifactModule, which is
                                // remapped the same way through its setHandle field.
                                ResolveMyArtifactsStepConfig resolveMyArtifactsStepConfig = (ResolveMyArtifactsStepConfig) stepConfigArray[j];
                                ArtifactModule module = resolveMyArtifactsStepConfig.getArtifactModule();
                                Handle oldArtifactSetHandle =
                                    module.getArtifactSetHandle();
                                Handle newArtifactSetHandle =
                                    (Handle) artifactSetMap.get(oldArtifactSetHandle.getId());
                                ClassMetaData amMD = ClassMetaData.get(ArtifactModule.class);
                                FieldMetaData amFMD = amMD.getFieldMetaData("setHandle");
                                amFMD.injectValue(module,
                                                  newArtifactSetHandle);
                            }
                            
                        }
                    }
                    // Maps the template job config id to the stored config's handle.
                    jobConfigIdMap.put(oldId, new Handle(jobConfig));
                }
            }

            // save all workflows with reference to templates and
            // create map of template workflows to handle maps
            Map workflowIdMap = new HashMap();  // template workflow handle to new handle
            // workflowIdMap gives triggers and build profiles the new handle; workflowMap gives
            // build profiles the workflow object itself so each profile can be attached to it.
            Map workflowMap = new HashMap();    // template workflow handle to new workflow as each is processed
            Workflow[] workflowArray = getWorkflowArray();
            if (workflowArray != null) {
                for (int i = 0; i < workflowArray.length; i++) {
                    // null out buildproflie and setup and store template workflows.
                    // workflow associated with build profile will be set when build profile is stored.
                    Workflow workflow = workflowArray[i];
                    Long oldId = workflow.getId();
    
                    ClassMetaData wfCMD = ClassMetaData.get(Workflow.class);
                    FieldMetaData bpHandleFMD = wfCMD.getFieldMetaData("profileHandle");
                    // The build profile link is cleared here; the build profile loop below sets it
                    // again through setBuildProfile once each profile has been remapped.
                    bpHandleFMD.injectValue(workflow, null);
                    
                    // Each server group handle is remapped and unmapped ones are dropped from the
                    // new set. Example: old handles with ids 3 and 7 where only 3 was imported
                    // give a one-handle set and a single warning for the workflow, however many
                    // were dropped.
                    Handle[] oldServerGroupHandles = workflow.getServerGroupHandleArray();
                    boolean sgFailImport = false;
                    HashSet newServerGroupHandleSet = new HashSet();
                    for (int j = 0; j < oldServerGroupHandles.length; j++) {
                        Handle newServerGroupHandle =
                            (Handle) serverGroupMap.get(oldServerGroupHandles[j].getId());
                        if (newServerGroupHandle != null) {
                            newServerGroupHandleSet.add(newServerGroupHandle);
                        }
                        else {
                            sgFailImport = true;
                        }
                    }                    
                    if (sgFailImport) {
                        processResult
                            .addProcessResult("One or more Server Groups could not be imported "
                                + "for Workflow '" + workflow.getName() + "'", Severity.WARN);
                    }
                    FieldMetaData sgHandleFMD = wfCMD.getFieldMetaData("serverGroupHandleSet");
                    sgHandleFMD.injectValue(workflow, newServerGroupHandleSet);
                    
                    Handle oldNotificationSchemeHandle = workflow.getNotificationSchemeHandle();
                    // A workflow without a notification scheme is left as is; a scheme that was
                    // not mapped is cleared through setNotificationScheme(null) with a warning.
                    if (oldNotificationSchemeHandle != null) {
                        Handle newNotificationSchemeHandle =
                            (Handle) notificationSchemeMap.get(oldNotificationSchemeHandle.getId());
                        if (newNotificationSchemeHandle != null) {
                            FieldMetaData nsHandleFMD = wfCMD.getFieldMetaData("notificationSchemeHandle");
                            nsHandleFMD.injectValue(workflow, newNotificationSchemeHandle);
                        }
                        else {
                            processResult
                                .addProcessResult("Notification Scheme could not be imported "
                                    + "for Workflow '" + workflow.getName() + "'", Severity.WARN);
                            workflow.setNotificationScheme(null);
                        }
                    }
                    
                    // Stored only after its handles are remapped, and its old id then maps to both
                    // the new handle and the workflow object.
                    injectProjectHelper(workflow, Workflow.class, project, projectHandle);
                    copyPersistent(workflow);
                    workflowIdMap.put(oldId, new Handle(workflow));
                    workflowMap.put(oldId, workflow);
                }
            }

            // save all build profiles with reference to templates
            // and create handle maps for each
            Map buildProfileIdMap = new HashMap();
            // Build profiles come after workflows, source configs and artifact sets because all
            // three maps are needed to rewrite a profile's handles.
            BuildProfile[] buildProfileArray = getBuildProfileArray();
            if (buildProfileArray != null) {
                // Field metadata is looked up once and reused for every profile.
                ClassMetaData bpCMD = ClassMetaData.get(BuildProfile.class);
                FieldMetaData scHandleFMD = bpCMD.getFieldMetaData("sourceConfigHandle");
                FieldMetaData wfHandleFMD = bpCMD.getFieldMetaData("workflowHandle");
                FieldMetaData styleToStampFMD = bpCMD.getFieldMetaData("styleHandle2stampHandle");
                for (int i = 0; i < buildProfileArray.length; i++) {
                    // alter build profile workflow reference, source config references,
                    // stamp style to stamp strategy map and artifact publisher
                    // to artifact set maps
                    
                    BuildProfile buildProfile = buildProfileArray[i];
                    Long oldId = buildProfile.getId();
                    injectProjectHelper(buildProfile,
                                        BuildProfile.class,
                                        project,
                                        projectHandle);
                    // set new and proper workflow
                    Handle oldWfHandle = (Handle) wfHandleFMD.extractValue(buildProfile);
                    // The profile's workflow handle is read straight from its field and replaced
                    // by the imported workflow's handle; the same old id picks the workflow
                    // object, which then gets this profile attached.
                    Handle newWfHandle = (Handle) workflowIdMap.get(oldWfHandle.getId());
                    wfHandleFMD.injectValue(buildProfile, newWfHandle);
                    Workflow workflow = (Workflow) workflowMap.get(oldWfHandle.getId());
                    workflow.setBuildProfile(buildProfile);
                    
                    // set source config reference
                    Handle newScHandle =
                        (Handle) sourceConfigMap.get(buildProfile.getSourceConfigHandle().getId());
                    // The warning names the profile's workflow; the source config handle becomes
                    // null when unmapped.
                    if (newScHandle == null) {
                        processResult
                            .addProcessResult("Source Configuration could not be imported "
                                + "for Workflow '" + workflow.getName() + "'", Severity.WARN);
                    }
                    scHandleFMD.injectValue(buildProfile, newScHandle);

                    // stamp style to stamp strategy references are reset to an empty map
                    Handle[] styleHandleArray = buildProfile.getStyleHandleArray();
                    // The stamp style to strategy map is replaced by a new empty map, so no
                    // style-to-strategy entries from the template are kept.
                    Map styleToStrategy = new HashMap();
                    for (int j = 0; j < styleHandleArray.length; j++) {
                        Handle oldStyleHandle = styleHandleArray[j];
                    }
                    styleToStampFMD.injectValue(buildProfile, styleToStrategy);
                    
                    // Each artifact config's set handle is remapped through artifactSetMap,
                    // becoming null without a warning when the set was not imported.
                    ArtifactDeliverPatterns[] pubArray = buildProfile.getArtifactConfigArray();
                    for (int j = 0; j < pubArray.length; j++) {
                        // for each artifact deliver publisher remap to new artifact set  
                        ArtifactDeliverPatterns deliver = pubArray[j];
                        Handle oldArtifactSetHandle =
                            deliver.getArtifactSetHandle();
                        Handle newArtifactSetHandle =
                            (Handle) artifactSetMap.get(oldArtifactSetHandle.getId());
                        ClassMetaData adMD = ClassMetaData.get(ArtifactDeliverPatterns.class);
                        FieldMetaData adFMD = adMD.getFieldMetaData("setHandle");
                        adFMD.injectValue(deliver, newArtifactSetHandle);
                    }
    
                    // store build profile and add handle to build profile map
                    copyPersistent(buildProfile);
                    // Handle of the stored profile, recorded under the template id.
                    Handle buildProfileHandle = new Handle(buildProfile);
                    buildProfileIdMap.put(oldId, buildProfileHandle);
                }
            }

            // Holds the stored trigger objects themselves, not handles, because the schedulable
            // loop adds them to schedules as Schedulable.
            Map triggerMap = new HashMap();
            Trigger[] triggerArray = getTriggerArray();
            if (triggerArray != null) {
                ClassMetaData triggerCMD = ClassMetaData.get(Trigger.class);
                FieldMetaData wfHandleFMD = triggerCMD.getFieldMetaData("workflowHandle");
                FieldMetaData sgHandleFMD = triggerCMD.getFieldMetaData("serverGroupHandle");
                for(int i=0; i < triggerArray.length; i++) {
                    Trigger trigger = triggerArray[i];
                    Long oldId = trigger.getId();
                    
                    // set workflow reference
                    Handle oldWfHandle = (Handle) wfHandleFMD.extractValue(trigger);
                    // The workflow reference is read from and written to the trigger's handle
                    // field through metadata; an unmapped workflow gives a warning and a null
                    // handle.
                    Handle newWfHandle = (Handle) workflowIdMap.get(oldWfHandle.getId());
                    if (newWfHandle == null) {
                        processResult
                            .addProcessResult("Workflow could not be imported "
                                + "for Trigger '" + trigger.getName() + "'", Severity.WARN);
                    }
                    wfHandleFMD.injectValue(trigger, newWfHandle);
                    
                    // set server group reference
                    Handle oldSgHandle = (Handle) sgHandleFMD.extractValue(trigger);
                    // A trigger with no server group keeps the null; only a set handle is
                    // remapped, becoming null with a warning when the group was not imported.
                    if (oldSgHandle != null) {
                        Handle newSgHandle = (Handle) serverGroupMap.get(oldSgHandle.getId());
                        if (newSgHandle == null) {
                            processResult
                                .addProcessResult("ServerGroup could not be imported "
                                    + "for Trigger '" + trigger.getName() + "'", Severity.WARN);
                        }
                        sgHandleFMD.injectValue(trigger, newSgHandle);
                    }
                    
                    // store to database
                    copyPersistent(trigger);
                    // Stored trigger keyed by its template id, for the schedulable links.
                    triggerMap.put(oldId, trigger);
                }
            }

            // Schedules are matched by case-insensitive name; unmatched ones are created with a
            // warning. The map holds Schedule objects so the links below can call addSchedulable
            // on them.
            Map scheduleMap = new HashMap();
            Schedule[] scheduleArray = getScheduleArray();
            if (scheduleArray != null) {
                for(int i=0; i < scheduleArray.length; i++) {
                    Schedule schedule = scheduleArray[i];
                    Long oldId = schedule.getId();

                    Schedule match = findScheduleMatch(schedule);
                    if (match == null) {
                        // null match means we need to create it
                        copyPersistent(schedule);
                        scheduleMap.put(oldId, schedule);
                        processResult
                            .addProcessResult("Schedule " + schedule.getName()
                                + " was not found and had to be created.", Severity.WARN);
                    } else {
                        scheduleMap.put(oldId, match);
                    }
                }
            }
            
            // Each entry links one stored trigger to one schedule, both found by template ids;
            // when the schedule id is unknown only a warning is recorded and the trigger stays
            // unlinked.
            SchedulableXML[] schedulableArray = getSchedulableArray();
            if (schedulableArray != null) {
                for(int i=0; i < schedulableArray.length; i++) {
                    // process links to schedulers, get schedule by id from map and set schedulable handle
                    // from trigger map using the oldId of the schedulable
                    SchedulableXML schedulableXML = schedulableArray[i];
                    // The schedule handle holds the template schedule id, which is the key of
                    // scheduleMap whether the schedule was created or matched.
                    Long scheduleId = schedulableXML.getScheduleHandle().getId();
                    Schedule schedule = (Schedule) scheduleMap.get(scheduleId);
                    if (schedule == null) {
                        processResult
                            .addProcessResult("Unable to link Scheduled Trigger to Schedule " +
                                "for Project, you will need to recreate the trigger.", Severity.WARN);
                    } else {
                        Handle schedulableHandle = schedulableXML.getSchedulableHandle();
                        // The schedulable handle's id is the template trigger id, the key
                        // triggerMap was filled with; the stored trigger has to implement
                        // Schedulable for this cast.
                        Schedulable schedulable = (Schedulable) triggerMap.get(schedulableHandle.getId());
                        schedule.addSchedulable(schedulable);                
                    }
                }
            }

        }
        catch (Exception e) {
            // Any exception ends the import at the failing step and the steps after it are not
            // run; the log gets the detail, the result a general message with the exception.
            log.error(e.getMessage(), e);
            String errorMsg = "An unexpected error occurred importing the project, "
                            + "see the log for more details";
            processResult.addProcessResult(errorMsg, Severity.ERROR, e);
        }
        // Throws whenever something was recorded, so a run with only warnings also ends in
        // ProcessResultException; store returns normally only with an empty result.
        if (processResult.hasResults()) {
            processResult.throwMe();
        }
    }
    
    /**
     * Writes the project object into the target's project field and its handle into its
     * projectHandle field, both looked up by name in the metadata of targetClass.
     */
    private void injectProjectHelper(Object targetObject, Class targetClass,
                                     Project project, Handle projectHandle) {
        ClassMetaData cmd = ClassMetaData.get(targetClass);
        FieldMetaData fmd = cmd.getFieldMetaData("project");
        fmd.injectValue(targetObject, project);
        fmd = cmd.getFieldMetaData("projectHandle");
        fmd.injectValue(targetObject, projectHandle);
    }
    
    /**
     * Gives the object a new IdentityWrapper, marks it new and stores it, so it is saved as a new
     * record even though it may still carry a template id; callers read that id beforehand for
     * their maps.
     */
    private void copyPersistent(AbstractPersistent ap) {
        wrapperFmd.injectValue(ap, new IdentityWrapper());
        ap.setNew();
        ap.store();
    }
}
