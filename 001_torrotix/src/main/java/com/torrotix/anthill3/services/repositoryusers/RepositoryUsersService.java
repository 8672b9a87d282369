/*
 * Keeps the persisted record of repository committers and applies new commit data to it in
 * batches. start() restores or creates the RepositoryUsers record, commits it, publishes the
 * single service instance and schedules a daemon timer that calls processBatch at a fixed
 * interval; getInstance throws until start has run, and stop clears the instance and cancels the
 * timer. addUsers only queues a deep-copied entry, so callers do no persistence work; the timer
 * thread later applies every queued entry to a copy of the record, commits it in its own unit of
 * work and then swaps the copy in. Source config removal and the user-limit date are written
 * straight to the current record in the caller's unit of work, while readers fetch the committer
 * array under the same lock.
 */
package com.torrotix.anthill3.services.repositoryusers;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repositoryusers.RepositoryCommitter;
import com.torrotix.anthill3.domain.repositoryusers.RepositoryCommitterComparator;
import com.torrotix.anthill3.domain.repositoryusers.RepositoryUsers;
import com.torrotix.anthill3.domain.repositoryusers.RepositoryUsersFactory;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.ServiceException;
import com.torrotix.anthill3.services.ServiceLifecycleException;
import com.torrotix.commons.util.Check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Storage for the repository users.
 * The service is a singleton with synchronized internals.
 */
public class RepositoryUsersService {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static final Logger log =
        Logger.getLogger(RepositoryUsersService.class.getName());
    
    /**
     * Name of a system property that overrides the batch interval, in milliseconds.
     */
    private static final String INTERVAL_KEY = 
        "com.torrotix.anthill3.services.repositoryusers.RepositoryUsersService.intervalMillis"; 
    /**
     * Ten seconds; also used when the property is missing, unparseable or not positive.
     */
    private static final long INTERVAL_DEFAULT = 1000L * 10L;
    
    private static RepositoryUsersService instance = null;
    /**
     * Replaced on each start and cancelled by terminateTimer, both under the class monitor.
     */
    private static Timer timer;
    
    /**
     * This method does not return null. It throws if the service has not been started.
     */
    public static synchronized RepositoryUsersService getInstance() {
        if (instance == null) {
            throw new ServiceException("RepositoryUsersService not started");
        }
        return instance;
       
    }
    
    public static synchronized void start()
    throws ServiceLifecycleException {
        try {
            RepositoryUsersFactory factory = RepositoryUsersFactory.getInstance();
            UnitOfWork uow = UnitOfWork.getCurrent();
            RepositoryUsers repoUsers = factory.restore();
            
            // The record is stored when isNew() reports it as new, before the commit below.
            if (repoUsers.isNew()) {
                repoUsers.store();
            }
            
            repoUsers.verifySourceConfigIdSet();
            
            // Commit and then evict, the same order every write in this class uses.
            uow.commit();
            uow.evict(repoUsers);
            
            final RepositoryUsersService service = new RepositoryUsersService(repoUsers);
            // Published before the timer exists; if restore or commit throws, this line is skipped
            // and instance keeps its previous value.
            instance = service;
            
            // start timer
            terminateTimer();
            // Example: the property set to 0 or -5 gives 10,000 ms; set to 30000 gives a first run
            // after 30 s and then one every 30 s.
            long interval = Long.getLong(INTERVAL_KEY, INTERVAL_DEFAULT);
            if (interval <= 0) {
                interval = INTERVAL_DEFAULT;
            }
            // A daemon thread, so the timer does not keep the JVM running by itself.
            timer = new Timer("RepositoryUsersService-Timer", true);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Uses the instance created by this start.
                    service.processBatch();
                }
            };
            // Fixed-delay scheduling; a run already in progress when terminateTimer cancels the
            // timer still finishes its batch.
            timer.schedule(task, interval, interval);
        }
        catch (PersistenceException e) {
            throw new ServiceLifecycleException(e);
        }
    }
    
    public static synchronized void stop() {
        instance = null;
        terminateTimer();
    }
    
    /**
     * Clears the field before cancelling and does nothing when no timer exists, so start can call
     * it unconditionally.
     */
    private static synchronized void terminateTimer() {
        Timer t = timer;
        timer = null;
        
        if (t != null) {
            t.cancel();
        }
    }
    
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private RepositoryUsers repoUsers;
    /**
     * Null whenever nothing is queued; batchAddition creates it and processBatch takes it and sets
     * it back to null.
     */
    private List<AddUsers> currentBatch;
    
    private RepositoryUsersService(RepositoryUsers repoUsers) {
        this.repoUsers = repoUsers;
    }
    
    /**
     * Handles when the source config is deleted. We may have committers we need to purge
     * from the list of repository users.
     */
    public synchronized void sourceConfigDeleted(SourceConfig<?> config) {
        
        // A null config is ignored; failures are logged as warnings and not rethrown to the
        // caller.
        if (config != null) {
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                repoUsers.store();
                repoUsers.removeSourceConfig(config);
                uow.commit();
                uow.evict(repoUsers);
            }
            catch (Exception e) {
                log.warn("Repository Users Service: Problems removing source config!", e);
            }
        }
    }
    
    /**
     * 
     * @return false.
     */
    public synchronized boolean isRecoveringUserDataForSourceConfig(SourceConfig<?> config) {
        return false;
    }
    
    
    public synchronized void addUsers(SourceConfig<?> config, 
            Map<String, Date> userCommitDateMap) {
        
        AddUsersConfig addition = new AddUsersConfig(config, userCommitDateMap);
        
        batchAddition(addition);
    }
    
    public synchronized void addUsers(Repository repo, Map<String, Date> userCommitDateMap) {
        AddUsersRepo addition = new AddUsersRepo(repo, userCommitDateMap);
        
        batchAddition(addition);
    }
    
    /**
     * Retrieves the date that the user limit was exceeded.
     * @return <code>null</code> if there has been no problem.
     */
    public synchronized Date getUserLimitExceeded() {
        return repoUsers.getUserLimitExceeded();
    }
    
    /**
     * Updates the userLimitExceeded date that indicate that we failed to gather repository users
     * because the user limit was hit or exceed.
     */
    public synchronized void setUserLimitExceeded(Date userLimitExceeded) {
        
        try {
            // Persists only when the update reports a change, so setting the same date again
            // causes no commit; failures are logged, not thrown.
            boolean modified = repoUsers.updateUserLimitExceeded(userLimitExceeded);
            
            if (modified) {
                UnitOfWork uow = UnitOfWork.getCurrent();
                
                repoUsers.store();
                
                uow.commit();
                uow.evict(repoUsers);
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Get the array of committers sorted by name
     */
    public RepositoryCommitter[] getCommitterArrayByName() {
        RepositoryCommitter[] committers;
        
        synchronized(this) {
            // Only the fetch is under the lock; the sort runs afterwards, outside it, on the
            // returned array.
            committers = repoUsers.getCommitterArray();
        }

        Arrays.sort(committers, RepositoryCommitterComparator.createNameComparator());
        
        return committers;
    }

    /**
     * Get the array of committers sorted by date of last commit
     */
    public RepositoryCommitter[] getCommitterArrayByDate() {
        RepositoryCommitter[] committers;
        
        synchronized(this) {
            committers = repoUsers.getCommitterArray();
        }

        Arrays.sort(committers, RepositoryCommitterComparator.createDateComparator());

        return committers;
    }
    
    /**
     * Adds the request to the end of the current batch in memory.
     * {@link #processBatch()} is expected to be called asynchronously to pick up this
     * batched update.
     */
    private void batchAddition(AddUsers addition) {
        // Callers must hold this service's monitor; both addUsers overloads are synchronized.
        assert Thread.holdsLock(this);
        
        if (log.isDebugEnabled()) {
            log.debug("Batching committers: " + addition.getMap());
        }
        if (currentBatch == null) {
            currentBatch = new ArrayList<AddUsers>();
        }
        currentBatch.add(addition);
    }
    
    /**
     * Makes a deeper copy than {@link Map#putAll(Map)}
     * @return A map that is completely isolated from the parameter map.
     */
    private Map<String, Date> cloneMap(Map<String, Date> map) {
        // The HashMap copy alone would share Date objects with the caller, so each non-null Date
        // is cloned and later changes to the caller's map or dates cannot reach the queued entry;
        // null values stay null.
        final Map<String, Date> result = new HashMap<String, Date>(map);
        
        for (Map.Entry<String, Date> e : result.entrySet()) {
            Date d = e.getValue();
            if (d != null) {
                d = (Date) d.clone();
                e.setValue(d);
            }
        }
        
        return result;
    }
    
    /**
     * Timer task. It swaps the batch out under the lock, then applies and persists it on a copy
     * while still holding the lock, and publishes the copy last. Later additions go into a fresh
     * batch. If persisting throws, that batch is dropped and repoUsers stays unchanged.
     */
    private synchronized void processBatch() {
        // As a synchronized method it holds the monitor for the whole run, so addUsers and the
        // other synchronized calls wait until the batch is committed; the inner synchronized
        // blocks re-enter the same lock.
        try {
            if (log.isDebugEnabled()) {
                log.debug("Processing batched committers");
            }
            final List<AddUsers> batch;
            final RepositoryUsers users;
            synchronized (this) {
                batch = currentBatch;
                if (batch == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("No batched committers - ending cycle");
                    }
                    return;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Copying repoUsers");
                }
                users = repoUsers.copy();
                currentBatch = null;
            }
            if (log.isDebugEnabled()) {
                log.debug("Persisting batched committers");
            }
            // A fresh unit of work is created for the system user instead of using
            // UnitOfWork.getCurrent(), and the finally block closes it even when the commit fails.
            final UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
            try {
                users.store();
                if (log.isDebugEnabled()) {
                    log.debug("Applying batched updates");
                }
                // Each update catches its own exceptions, so an entry whose handle cannot be
                // dereferenced is logged and skipped while the others are still applied and
                // committed.
                for (AddUsers addition : batch) {
                    addition.update(users);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Committing batched updates");
                }
                uow.commit();
                uow.evict(users);
            }
            finally {
                uow.close();
            }
            if (log.isDebugEnabled()) {
                log.debug("Processed batched committers");
            }
            
            synchronized (this) {
                repoUsers = users;
            }
        }
        catch (Throwable e) {
            // Catching Throwable keeps an error from escaping run(), which would end the Timer
            // thread and stop all later runs.
            log.error("Unable to update repo users: " + e.getMessage(), e);
        }
    }
    
    
    //**********************************************************************************************
    // INNER CLASSES
    //**********************************************************************************************
    
    private interface AddUsers {
        /**
         * Applies the entry's commit dates to the given record; called only from processBatch,
         * inside its unit of work.
         */
        void update(RepositoryUsers repoUsers);
        /**
         * Read only for the debug message in batchAddition.
         */
        Map<String, Date> getMap();
    }
    private class AddUsersRepo
    implements AddUsers {
        /**
         * A Handle rather than the Repository is queued; it is dereferenced when the batch runs,
         * inside the processing unit of work.
         */
        final Handle handle;
        final Map<String, Date> map;
        
        AddUsersRepo(Repository repo, Map<String, Date> userCommitDateMap) {
            // Arguments are checked in the caller's thread before anything is queued.
            Check.nonNull(repo);
            Check.nonNull(userCommitDateMap);
            handle = Handle.valueOf(repo);
            map = cloneMap(userCommitDateMap);
        }
        
        public void update(RepositoryUsers repoUsers) {
            try {
                final Repository repo = (Repository) handle.dereference();
                if (log.isDebugEnabled()) {
                    log.debug("Adding committers: " + map);
                }
                repoUsers.addCommitters(repo, map);
            }
            catch (Exception e) {
                log.warn("Unable to update repo users: " + e.getMessage(), e);
            }
        }
        
        public Map<String, Date> getMap() {
            return map;
        }
    }
    private class AddUsersConfig
    implements AddUsers {
        final Handle handle;
        final Map<String, Date> map;
        
        AddUsersConfig(SourceConfig<?> config, Map<String, Date> userCommitDateMap) {
            Check.nonNull(config);
            Check.nonNull(userCommitDateMap);
            handle = Handle.valueOf(config);
            map = cloneMap(userCommitDateMap);
        }
        
        public void update(RepositoryUsers repoUsers) {
            try {
                final SourceConfig<?> config = (SourceConfig<?>) handle.dereference();
                if (log.isDebugEnabled()) {
                    log.debug("Adding committers: " + map);
                }
                // The repository is read from the config when the batch runs, not when the entry
                // was queued.
                repoUsers.addCommitters(config.getRepository(), map);
            }
            catch (Exception e) {
                log.warn("Unable to update repo users: " + e.getMessage(), e);
            }
        }
        
        public Map<String, Date> getMap() {
            return map;
        }
    }
}
