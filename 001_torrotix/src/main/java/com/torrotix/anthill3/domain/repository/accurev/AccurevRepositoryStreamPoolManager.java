/*
 * Keeps a set of lockable resources, one per pooled Accurev stream, in line with each Accurev
 * repository's pool settings. A resource is tied to a repository only through its name.
 * createLockableResourceName builds that name from the repository id and a sequence number.
 * restoreForRepository finds the resources again by matching every stored resource's name against
 * the same pattern. Updates and deletions are not done on the caller's thread: they are queued as
 * tasks on one shared single-thread executor, so they run one after another in submission order,
 * and the calling method returns before any resource changes.
 */
package com.torrotix.anthill3.domain.repository.accurev;

import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.repository.RepositoryFactory;
import com.torrotix.anthill3.main.server.SystemUOWRunnable;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 *  This is a singleton class to create and manage the accurev workspace and
 *  stream pool for an accurev repository.
 */
public class AccurevRepositoryStreamPoolManager {

    /**  logger */
    private static final Logger log = Logger.getLogger(AccurevRepositoryStreamPoolManager.class);

    private static final String LOCKABLE_RESOURCE_NAME_PREFIX = "anthill-accurev-stream";

    /**
     * Builds names from a zero-padded repository id and sequence. For example, repository 42 with
     * sequence 7 gives anthill-accurev-stream-00042-007. The padding keeps string order equal to
     * sequence order for sequences 0 to 999.
     */
    private static final String LOCKABLE_RESOURCE_NAME_FORMAT
            = LOCKABLE_RESOURCE_NAME_PREFIX + "-%05d-%03d";

    /**
     * Parses names back into their parts: group 1 is the repository id (at least three digits) and
     * group 2 is the three-digit sequence. Names that do not fit this shape are ignored by
     * restoreForRepository.
     */
    private static final Pattern LOCKABLE_RESOURCE_NAME_PATTERN
            = Pattern.compile(Pattern.quote(LOCKABLE_RESOURCE_NAME_PREFIX) + "-(\\d{3,})-(\\d{3})");

    private static final String LOCKABLE_RESOURCE_DESCRIPTION =
            "Resource created to represent a Accurev "
            + "poolable workspace and stream. DO NOT USE OR DELETE.";

    /**  singleton instance */
    private static AccurevRepositoryStreamPoolManager instance = null;

    /**
     * A single worker thread shared by all update and delete tasks. Because it is the only thread,
     * tasks never run at the same time and always run in the order they were queued.
     */
    private final Executor executor;
    /**
     * Get singleton instance
     * @return instance
     */
    public static AccurevRepositoryStreamPoolManager getInstance() {
        if (instance == null) {
            // Checked again under the class lock because another thread may have created the
            // instance while this one waited.
            synchronized (AccurevRepositoryStreamPoolManager.class) {
                if (instance == null) {
                    instance = new AccurevRepositoryStreamPoolManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private constructor to follow singleton pattern
     */
    private AccurevRepositoryStreamPoolManager() {
        String threadNamePrefix = AccurevRepositoryStreamPoolManager.class.getSimpleName();

        ThreadFactory threadFactory = new NamedThreadFactory(threadNamePrefix,
                                                                NamedThreadFactory.ThreadMode.DAEMON);
        // Tasks queue here and run one at a time. The factory gets the class's simple name as its
        // thread name prefix, plus DAEMON mode.
        this.executor =  Executors.newSingleThreadExecutor(threadFactory);
    }


    /**
     *  Retrieves all created lockable resources for the provided repository id.
     *  @param repoId the repository id
     *  @return the sorted list of lockable resources for the provided repository id
     * @throws PersistenceException
     */
    public List<LockableResource> restoreForRepository(Long repoId)
                throws PersistenceException {

       List<LockableResource> accurevResources = new ArrayList<LockableResource>();

       // Loads every lockable resource and filters by name, because the only link to a repository
       // is in the name.
       LockableResource[] resources = LockableResourceFactory.getInstance().restoreAll();

       for (LockableResource resource : resources) {
           Matcher newMatcher = LOCKABLE_RESOURCE_NAME_PATTERN.matcher(resource.getName());
           // The pattern match must succeed first so that group 1 exists before it is parsed. A
           // null repoId never equals the parsed id, so it yields an empty list.
           if (newMatcher.matches() && Long.valueOf(newMatcher.group(1)).equals(repoId)) {
                accurevResources.add(resource);
            }
       }

        // Ordered with Persistent.NameComparator. updateLockableResources deletes every entry from
        // index poolSize onward, so this order decides which resources are dropped.
        Collections.sort(accurevResources, new Persistent.NameComparator());

        return accurevResources;
    }

    /**
     * Updates the existing lockable resources to match the pool size of the
     * repository specified by the given repository ID.
     * @param repoId the repository ID
     */
    protected void updateLockableResources(Long repoId) {
        // Runs later on the executor thread, so it re-reads the repository and its pool settings
        // at run time rather than using values from the caller.
        Runnable doUpdatesRunner = new Runnable() {

            @Override
            public void run() {
                try {
                    AccurevRepository accurRevRepo =
                        (AccurevRepository) RepositoryFactory.getInstance().restore(repoId);
                    // If the repository cannot be restored, nothing is created or removed.
                    if (accurRevRepo != null) {
                        // When pooling is switched off, the target size is 0, so every existing
                        // resource is removed below.
                        int poolSize = accurRevRepo.isPoolingStreams()
                                ? accurRevRepo.getMaxNumberInPool() : 0;
                        log.debug("Checking stream-lock-res pool for repository " + repoId);

                        List<LockableResource> accurevResources =
                            new ArrayList<LockableResource>();

                        // get the existing lockable resources
                        accurevResources.addAll(restoreForRepository(repoId));

                        // determine number of resources we need to create
                        log.debug("Updating stream-lock-res pool size for repository "
                                + repoId + " from " + accurevResources.size() + " to " + poolSize);
                        // Grows the pool. New resources take sequence numbers from the current
                        // count upward; for example, 2 existing resources and poolSize 5 create
                        // sequences 2, 3 and 4. Each one is stored before it is added to the list.
                        for (int i = accurevResources.size(); i < poolSize; i++) {
                            LockableResource resource =
                                new LockableResource(createLockableResourceName(repoId, i));
                            resource.setDescription(LOCKABLE_RESOURCE_DESCRIPTION);
                            resource.store();
                            accurevResources.add(resource);
                            log.debug("creating stream-lock-resource " + resource.getName());
                        }

                        // determine number of resources we need to remove
                        Iterator<LockableResource> itr = accurevResources.listIterator(poolSize);
                        while (itr.hasNext()) {
                            LockableResource lockRes = itr.next();
                            log.debug("removing stream-lock-resource " + lockRes.getName());
                            lockRes.delete();
                            itr.remove();
                        }
                    }
                }
                catch (PersistenceException e) {
                    // run cannot throw checked exceptions, so persistence failures are rethrown
                    // unchecked on the executor thread.
                    throw new PersistenceRuntimeException(e);
                }
            }
        };

        log.debug("Updating stream-lock-res pool for Accurev repository with id " + repoId);

        // Wrapped in SystemUOWRunnable before it is queued; this method returns right away.
        executor.execute(new SystemUOWRunnable(doUpdatesRunner));
    }

    /**
     * Queues removal of every pool resource whose name carries this repository id, whatever the
     * repository's own settings are.
     */
    protected void deleteLockableResources(Long repoId) {
        Runnable doDeleteRunner = new Runnable() {

            @Override
            public void run() {
                try {
                    // attempt to delete any matching resources
                    for (LockableResource lockRes : restoreForRepository(repoId)) {
                        lockRes.delete();
                        log.debug("removing stream-lock-resource " + lockRes.getName());
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        };

        log.debug("Deleting stream-lock-res pool for Accurev repository with id " + repoId);

        executor.execute(new SystemUOWRunnable(doDeleteRunner));
    }

    protected String createLockableResourceName(Long repoId, long sequence) {
        // restoreForRepository finds resources only if this output matches
        // LOCKABLE_RESOURCE_NAME_PATTERN.
        return String.format(LOCKABLE_RESOURCE_NAME_FORMAT, repoId, sequence);
    }
}
