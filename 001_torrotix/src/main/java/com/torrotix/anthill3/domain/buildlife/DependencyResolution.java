package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.services.build.BuildEventListener;
import com.torrotix.anthill3.services.build.BuildEventListenerService;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks one dependency's existing build life plus candidate builds still running. Once the newest
 * acceptable candidate is known, or every candidate is out of the running, it reports the choice
 * to the listener.
 */
public class DependencyResolution implements BuildEventListener {

    private enum BuildLifeDependencyStatus {
        RUNNING, ACCEPTABLE, UNACCEPTABLE
    }

    private final Dependency dependency;
    private final CodestationCompatableBuildLife existingBuildLife;

    private final List<Long> runningBuildLifeIds = new ArrayList<>();
    /**
     * Parallel to runningBuildLifeIds: the same index refers to the same build, and both lists
     * always have the same size. Every entry starts as RUNNING.
     */
    private final List<BuildLifeDependencyStatus> runningBuildLifeResults = new ArrayList<>();

    /**
     * -1 means no acceptable completed candidate has been recorded, so getSelectedBuildLife falls
     * back to the existing build life.
     */
    private int bestCompletedBuildLifeIndex = -1;

    private Long bestCompletedBuildLifeId;

    private DependencyResolutionListener listener;

    /**
     * Create an instance of a DependencyResolution for a dependency whose
     * candidate running builds have not completed yet.
     *
     * @param dependency the dependency being resolved
     * @param existingBuildLife the build life selected from the repository
     * @param runningBuildLifeIds the list of builds that need to be completed
     * to determine if one of them can provide an acceptable result
     */
    public DependencyResolution(Dependency dependency, CodestationCompatableBuildLife existingBuildLife, List<Long> runningBuildLifeIds) {
        this.dependency = dependency;
        this.existingBuildLife = existingBuildLife;
        // A null list is treated as empty, which makes the resolution determined at once.
        if (runningBuildLifeIds != null) {
            this.runningBuildLifeIds.addAll(runningBuildLifeIds);
            for (Long ignored : runningBuildLifeIds) {
                this.runningBuildLifeResults.add(BuildLifeDependencyStatus.RUNNING);
            }
        }
    }

    /**
     * Get the build life that existed at the time of this resolution.
     *
     * @return the build life O.K. at creation, regardless of running builds
     */
    public CodestationCompatableBuildLife getExistingBuildLife() {
        return this.existingBuildLife;
    }

    /**
     * Get the list of running build life ids that we need to wait for to
     * determine the optimum build life to for the dependency.
     *
     * @return the running build lives
     */
    public List<Long> getRunningBuildLivesToWaitFor() {
        // Returns a copy so callers cannot alter the tracked ids or break the pairing with the
        // result list.
        return new ArrayList<>(this.runningBuildLifeIds);
    }

    /**
     * This method is called when one of the candidate running builds has
     * completed.
     *
     * @param completedBuildLife the build life that just completed
     */
    public synchronized void buildCompleted(BuildLife completedBuildLife) {
        // An id that is not a candidate leaves the results unchanged but still triggers the
        // determination check below.
        int index = this.runningBuildLifeIds.indexOf(completedBuildLife.getId());
        if (index >= 0) {
            if (this.dependency.isMet(completedBuildLife)) {
                this.runningBuildLifeResults.set(index, BuildLifeDependencyStatus.ACCEPTABLE);
            } else {
                this.runningBuildLifeResults.set(index, BuildLifeDependencyStatus.UNACCEPTABLE);
            }
        }

        // This calls the listener directly, so notifyOnCompletion must have been called before any
        // completion arrives.
        if (this.isBuildLifeDetermined()) {
            this.listener.dependencyResolved(this.getSelectedBuildLife());

            // Once the choice is made, this stops listening to every candidate, including ones
            // still running.
            for (Long buildLifeId : this.runningBuildLifeIds) {
                BuildEventListenerService.getInstance().removeListener(buildLifeId, this);
            }
        }
    }

    /**
     * Test if we have completed enough builds yet to determine which build
     * life we will use to resolve this dependency.
     *
     * @return true if we are done checking running builds, and false means
     * that we are still waiting for at least one to determine results
     */
    public synchronized boolean isBuildLifeDetermined() {
        // No candidates means the existing build life is the answer.
        return (this.runningBuildLifeIds.isEmpty() || this.isBestCandidateComplete());
    }

    /**
     * Determine if the existing build life is used to resolve this dependency.
     *
     * @return true if the existing build life is the selected life
     */
    public boolean isUsingExitingBuildLife() {
        // Compares by reference, so this is true when no acceptable candidate has been recorded.
        return (this.getSelectedBuildLife() == this.existingBuildLife);
    }

    /**
     * Get the selected build life that resolves this dependency. If we have a
     * completed candidate that is acceptable, we use that build life. If there
     * is no such candidate, we use the existing build life.
     *
     * @return the build life to use for resolving this dependency
     */
    public CodestationCompatableBuildLife getSelectedBuildLife() {
        // When a candidate was chosen, each call restores it again from the factory.
        CodestationCompatableBuildLife selectedBuildLife = this.existingBuildLife;

        // use the most recent acceptable completed build life, if one was found
        if (this.bestCompletedBuildLifeIndex >= 0) {
            try {
                selectedBuildLife = BuildLifeFactory.getInstance().restore(
                    this.bestCompletedBuildLifeId);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }

        return selectedBuildLife;
    }

    /**
     * Candidates are scanned from the last index (most recent) down. A RUNNING entry stops the
     * scan as incomplete, because that newer build might still be acceptable. UNACCEPTABLE entries
     * are passed over. The first ACCEPTABLE entry is recorded as the best choice. Examples:
     * [ACCEPTABLE, UNACCEPTABLE, RUNNING] gives false. [RUNNING, ACCEPTABLE, UNACCEPTABLE] gives
     * true with index 1, even though index 0 is still running. All UNACCEPTABLE gives true with
     * the index left at -1.
     */
    private boolean isBestCandidateComplete() {
        boolean isComplete = true;

        // scan from the most recent candidate; stop at the first one still running or acceptable
        for (int i = this.runningBuildLifeResults.size() - 1; i >= 0; i--) {
            BuildLifeDependencyStatus status = this.runningBuildLifeResults.get(i);
            if (BuildLifeDependencyStatus.RUNNING == status) {
                isComplete = false;
                break;
            }
            else if (BuildLifeDependencyStatus.ACCEPTABLE == status) {
                this.bestCompletedBuildLifeIndex = i;
                this.bestCompletedBuildLifeId = this.runningBuildLifeIds.get(this.bestCompletedBuildLifeIndex);
                break;
            }
        }

        return isComplete;
    }

    /**
     * Stores the listener, then registers this object for the completion of every candidate.
     */
    public void notifyOnCompletion(DependencyResolutionListener listener) {
        this.listener = listener;

        BuildEventListenerService service = BuildEventListenerService.getInstance();
        for (Long buildLifeId : this.runningBuildLifeIds) {
            service.addListener(buildLifeId, this);
        }
    }

    /**
     * Event-service callback. The finally block unregisters this build id even when restoring the
     * build life fails.
     */
    public void buildComplete(Long buildLifeId) {
        try {
            this.buildCompleted(BuildLifeFactory.getInstance().restore(buildLifeId));
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            BuildEventListenerService.getInstance().removeListener(buildLifeId, this);
        }
    }
}
