/*
 * Computes the source changes between two build lives of the same build profile, and optionally
 * the matching changes in each build life they depend on. The change-set list, the
 * dependency-trend list and the build lives in the range are each built lazily, once, under the
 * object's lock, and cached. The change sets and dependency trends can be built ahead of time on a
 * separate thread through preInitialize(). That thread checks for interrupts, so it stops when the
 * wait times out. Dependency trends are plain ChangeTrend objects built without dependencies, so
 * nesting goes only one level deep.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeChangeSet;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ChangeTrend {
    private static final Logger log = Logger.getLogger(ChangeTrend.class);

    /**
     * first is the newer end of the range and since is the older end. The setters reject null and
     * reject a first that compares below since, and the constructor also requires both to share
     * one build profile.
     */
    private BuildLife first;
    private BuildLife since;
    private boolean includeDependencies;

    /**
     * Both lists stay null until first built; isInitialized() tests exactly these two fields.
     */
    private List<RepositoryChangeSet> changeSets;
    private List<ChangeTrend> dependencyTrends;

    /**
     * Cached result of getBuildLivesSince, shared by change-set extraction and the dependency
     * fallback search.
     */
    private Set<BuildLife> trendBuildLives;

    private boolean preInitializeTimedOut;
    /**
     * -1 marks that preInitialize() has not run yet; any other value is the timeout it was given.
     */
    private long preInitializeTimeout = -1;

    protected ChangeTrend() {
    }

    public ChangeTrend(BuildLife first, BuildLife since, boolean includeDependencies) {
        setFirst(first);
        setSince(since);
        setIncludeDependencies(includeDependencies);

        // Runs after both setters, so nulls and a reversed order have already been rejected with
        // their own exceptions.
        if (!first.getProfile().equals(since.getProfile())) {
            throw new IllegalArgumentException(String.format(
                    "first and since have different build profiles: first bl %s, bp %s; "
                            + "since bl %s, bp %s", first.getId(), first.getProfile().getId(),
                    since.getId(), since.getProfile().getId()));
        }
    }

    public BuildLife getFirst() {
        return this.first;
    }

    protected void setFirst(BuildLife first) {
        if (first == null) {
            throw new NullPointerException("first");
        }

        // The order check only applies once since is set; the constructor sets first before since,
        // so the order check happens in setSince.
        if ((getSince() != null) && (first.compareTo(getSince()) < 0)) {
            throw new IllegalArgumentException("first is before since");
        }

        this.first = first;
    }

    public BuildLife getSince() {
        return this.since;
    }

    protected void setSince(BuildLife since) {
        if (since == null) {
            throw new NullPointerException("since");
        }

        if ((getFirst() != null) && (getFirst().compareTo(since) < 0)) {
            throw new IllegalArgumentException("first is before since");
        }

        this.since = since;
    }

    public boolean isIncludeDependencies() {
        return this.includeDependencies;
    }

    protected void setIncludeDependencies(boolean includeDependencies) {
        this.includeDependencies = includeDependencies;
    }

    /**
     * Returns true when the background build did not finish within timeout milliseconds. A timeout
     * of 0 waits with no limit, because Thread.join(0) waits forever. An exception from the
     * background build is rethrown here as an ExecutionException.
     */
    public boolean preInitialize(long timeout) throws Exception, InterruptedException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout");
        }

        // Recorded before any thread starts, so a second call fails with IllegalStateException and
        // never launches a second thread.
        setPreInitializeTimeout(timeout);

        ChangeTrendPreInitializer preInitializer = newPreInitializer(currentUser());
        boolean result = preInitializer.execute(timeout);
        // Holds the timed-out flag, not a success flag: true here means the wait ran out.
        setPreInitializeTimedOut(result);

        return result;
    }

    protected ChangeTrendPreInitializer newPreInitializer(User user) {
        return new ChangeTrendPreInitializer(this, user);
    }

    /**
     * Captured on the calling thread so the background thread can open its own unit of work as the
     * same user.
     */
    protected User currentUser() {
        UnitOfWork uow = UnitOfWork.getCurrent();
        return uow.getUser();
    }

    public synchronized long getPreInitializeTimeout() {
        return this.preInitializeTimeout;
    }

    protected synchronized void setPreInitializeTimeout(long preInitializeTimeout) {
        if (preInitializeTimeout < 0) {
            throw new IllegalArgumentException("preInitializeTimeout");
        }

        if (this.preInitializeTimeout != -1) {
            throw new IllegalStateException("preInitialize() already invoked");
        }

        this.preInitializeTimeout = preInitializeTimeout;
    }

    public synchronized boolean isInitialized() {
        return (this.changeSets != null) && (this.dependencyTrends != null);
    }

    public boolean isPreInitializeTimedOut() {
        return this.preInitializeTimedOut;
    }

    protected void setPreInitializeTimedOut(boolean preInitializeTimedOut) {
        this.preInitializeTimedOut = preInitializeTimedOut;
    }

    /**
     * Called on the pre-initializer's thread inside its own unit of work. Change sets are built
     * before dependency trends.
     */
    protected void doPreInitialize() throws Exception, InterruptedException {
        initChangeSets();
        initDependencyTrends();
    }

    public List<RepositoryChangeSet> getChangeSets() throws Exception, InterruptedException {
        initChangeSets();
        return Collections.unmodifiableList(this.changeSets);
    }

    /**
     * Synchronized, so a caller asking for change sets while the background thread is building
     * them waits for that build instead of starting a second one.
     */
    protected synchronized void initChangeSets() throws Exception, InterruptedException {
        if (this.changeSets == null) {
            this.changeSets = extractRepositoryChangeSets(getTrendBuildLives());
            // Reversing ChangeDateComparator puts the change sets in the opposite order to the one
            // that comparator defines.
            Collections.sort(this.changeSets,
                    Collections.reverseOrder(new RepositoryChangeSet.ChangeDateComparator()));
        }
    }

    protected Set<BuildLife> getTrendBuildLives() throws Exception {
        initTrendBuildLives();
        return Collections.unmodifiableSet(trendBuildLives);
    }

    protected synchronized void initTrendBuildLives() throws PersistenceException {
        if (this.trendBuildLives == null) {
            this.trendBuildLives = getFirst().getBuildLivesSince(getSince(), true);
        }
    }

    /**
     * Collects change sets through a HashSet, so a change set linked to several build lives in the
     * range appears once. Links with a null change set are skipped. Interruption is checked on
     * every link, so a timed-out pre-initialization stops partway through.
     */
    protected List<RepositoryChangeSet> extractRepositoryChangeSets(
            Collection<BuildLife> buildLives) throws InterruptedException {
        Set<RepositoryChangeSet> set = new HashSet<RepositoryChangeSet>();

        for (BuildLife buildLife : buildLives) {
            for (BuildLifeChangeSet buildLifeChangeSet : buildLife.getChangeSets()) {
                assertNotInterrupted();
                RepositoryChangeSet changeSet = buildLifeChangeSet.getChangeSet();
                if (changeSet != null) {
                    set.add(changeSet);
                }
            }
        }

        // HashSet order is arbitrary; initChangeSets sorts the result afterwards.
        return new ArrayList<RepositoryChangeSet>(set);
    }

    public List<ChangeTrend> getDependencyTrends() throws Exception, InterruptedException {
        initDependencyTrends();
        return Collections.unmodifiableList(this.dependencyTrends);
    }

    protected synchronized void initDependencyTrends() throws Exception, InterruptedException {
        if (this.dependencyTrends == null) {
            if (isIncludeDependencies()) {
                this.dependencyTrends = computeDependencyTrends();
            }
            else {
                this.dependencyTrends = Collections.emptyList();
            }
        }
    }

    /**
     * Pairs each dependency of first with the dependency of the same profile under since. For
     * example, if first depends on lib#12 and since depends on lib#9, the trend covers lib#9 to
     * lib#12. Pairs whose two ends are the same build life, or that have no change sets, are
     * dropped.
     */
    protected List<ChangeTrend> computeDependencyTrends() throws Exception, InterruptedException {
        List<ChangeTrend> result = new ArrayList<ChangeTrend>();

        Set<BuildLife> firstDependencies = getFirst().getAllNonCsDependencyBuildLives();
        Set<BuildLife> sinceDependencies = getSince().getAllNonCsDependencyBuildLives();

        // Profile-keyed maps let the two dependency sets be matched by profile rather than by
        // build life.
        Map<BuildProfile, BuildLife> firstDependenciesByProfile = mapBuildLivesByProfile(firstDependencies);
        Map<BuildProfile, BuildLife> sinceDependenciesByProfile = mapBuildLivesByProfile(sinceDependencies);

        for (Map.Entry<BuildProfile, BuildLife> entry : firstDependenciesByProfile.entrySet()) {
            assertNotInterrupted();

            BuildLife firstDependency = entry.getValue();
            BuildLife sinceDependency = sinceDependenciesByProfile.get(entry.getKey());
            // When since lacks this profile, it is looked up in the build lives of the range. If
            // it is found in none, the dependency is paired with itself, which isInteresting()
            // then drops.
            if (sinceDependency == null) {
                sinceDependency = findDependencyBuildLife(firstDependency.getProfile());
                if (sinceDependency == null) {
                    sinceDependency = firstDependency;
                }
            }

            // Also keeps the pair valid for the constructor, whose setSince check would otherwise
            // throw "first is before since".
            if (firstDependency.compareTo(sinceDependency) < 0) {
                // A dependency rolled back to an older build life is paired with itself, so the
                // profile is dropped.
                sinceDependency = firstDependency;
            }

            // create dependency trend
            ChangeTrend trend = newDependencyTrend(firstDependency, sinceDependency);
            if (isInteresting(trend)) {
                result.add(trend);
            }
        }

        // Result order depends only on project and workflow names, not on the iteration order of
        // the dependency maps.
        Collections.sort(result, new FirstBuildLifeNameComparator());

        return result;
    }

    /**
     * The equality test short-circuits, so a self-paired trend never loads its change sets.
     * Calling getChangeSets() on the dependency trend builds its change sets on this thread.
     */
    protected boolean isInteresting(ChangeTrend trend) throws Exception, InterruptedException {
        return !trend.getFirst().equals(trend.getSince()) && !trend.getChangeSets().isEmpty();
    }

    protected ChangeTrend newDependencyTrend(BuildLife firstDependency, BuildLife sinceDependency) {
        // includeDependencies is false, so a dependency trend never computes dependencies of its
        // own.
        return new ChangeTrend(firstDependency, sinceDependency, false);
    }

    /**
     * Drops the first element of the range, in the set's iteration order, and binary-searches the
     * rest. The search relies on build lives that still carry the dependency coming before those
     * that do not. It throws IndexOutOfBoundsException if the range is empty.
     */
    protected BuildLife findDependencyBuildLife(BuildProfile profile) throws Exception,
            InterruptedException {
        List<BuildLife> buildLives = new ArrayList<BuildLife>(getTrendBuildLives());
        buildLives.remove(0);

        ChangeTrendDependencySearch search = new ChangeTrendDependencySearch(buildLives, profile);
        return search.execute();
    }

    /**
     * Null build lives and build lives without a profile are skipped. If two build lives share a
     * profile, the later one in iteration order replaces the earlier one.
     */
    protected Map<BuildProfile, BuildLife> mapBuildLivesByProfile(Collection<BuildLife> buildLives)
            throws InterruptedException {
        Map<BuildProfile, BuildLife> result = new LinkedHashMap<BuildProfile, BuildLife>();

        for (BuildLife buildLife : buildLives) {
            assertNotInterrupted();

            if (buildLife != null) {
                BuildProfile profile = buildLife.getProfile();
                if (profile != null) {
                    result.put(profile, buildLife);
                }
            }
        }

        return result;
    }

    /**
     * Thread.interrupted() also clears the interrupt flag, so each interrupt is reported only
     * once. This is how the thread interrupt sent on a timeout ends the background build.
     */
    protected void assertNotInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * FirstBuildLifeNameComparator orders a collection of ChangeTrends by the project name
     * of their first BuildLife's workflowCase. If the project names match, the comparator
     * orders ChangeTrends by workflowCase name.
     */
    public static class FirstBuildLifeNameComparator implements Comparator<ChangeTrend> {
        /**
         * Compares case-insensitively by project name, then by workflow name. For example, project
         * "alpha" sorts before "Beta" because compareToIgnoreCase gives a negative result.
         */
        @Override
        public int compare(ChangeTrend ct1, ChangeTrend ct2) {
            int result = compareByProjectName(ct1, ct2);
            if (result == 0) {
                result = compareByWorkflowName(ct1, ct2);
            }
            return result;
        }

        /**
         * A null anywhere in the first → workflow → project chain makes that side compare as "",
         * which sorts before any non-empty name.
         */
        protected int compareByProjectName(ChangeTrend ct1, ChangeTrend ct2) {
            String ct1Name = "";
            String ct2Name = "";
            
            try {
                ct1Name = ct1.getFirst().getOriginatingWorkflow().getProject().getName();
            }
            catch (NullPointerException e) {
                displayNullValueFromChangeTrend(ct1, "ChangeTrend 1", e);
            }
            
            try {
                ct2Name = ct2.getFirst().getOriginatingWorkflow().getProject().getName();
            }
            catch (NullPointerException e) {
                displayNullValueFromChangeTrend(ct2, "ChangeTrend 2", e);
            }
            
            return ct1Name.compareToIgnoreCase(ct2Name);            
        }
        
        /**
         * Uses the same empty-string fallback as the project comparison, but on the originating
         * workflow's own name.
         */
        protected int compareByWorkflowName(ChangeTrend ct1, ChangeTrend ct2) {
    		String ct1Name = "";
    		String ct2Name = "";
    		
    		try {
    			ct1Name = ct1.getFirst().getOriginatingWorkflow().getName();
    		}
    		catch (NullPointerException e) {
    			displayNullValueFromChangeTrend(ct1, "ChangeTrend 1", e);
    		}
    		
    		try {
    			ct2Name = ct2.getFirst().getOriginatingWorkflow().getName();
    		}
    		catch (NullPointerException e) {
    			displayNullValueFromChangeTrend(ct2, "ChangeTrend 2", e);
    		} 

    		return ct1Name.compareToIgnoreCase(ct2Name);
    	}

    	/**
    	 * Only when debug logging is on, this walks the same chain to name the first null link in
    	 * the log message. If no link is null, the exception's message is logged unchanged.
    	 */
    	protected void displayNullValueFromChangeTrend(ChangeTrend ct, String label, NullPointerException e) {

    		if (log.isDebugEnabled()) {
    			if (ct != null) {
    				BuildLife buildLife = ct.getFirst();
    				if (buildLife != null) {
    					WorkflowCase workflowCase = buildLife.getOriginatingWorkflow();
    					if (workflowCase != null) {
    						Project project = workflowCase.getProject();
    						if (project != null) {
    							log.debug(e.getMessage(), e);
    						} else {
    							log.debug(label + " project is null using empty string for comparison: " + e.getMessage(), e);
    						}
    					} else {
    						log.debug(label + " workflowCase is null using empty string for comparison: " + e.getMessage(), e);
    					}
    				} else {
    					log.debug(label + " buildLife is null using empty string for comparison: " + e.getMessage(), e);
    				}
    			} else {
    				log.debug(label + " is null using the empty string for comparison: " + e.getMessage(), e);
    			}
    		}
    	}
    }
}
