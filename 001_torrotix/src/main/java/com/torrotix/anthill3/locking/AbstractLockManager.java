package com.torrotix.anthill3.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The queue, views and threads shared by the agent and resource lock managers. Issued requests
 * wait in a queue; a pass on a pool thread goes through them in priority order (see
 * {@link RequestPriority}, then issue order) and grants each one the subclass finds grantable.
 * A pass runs after every change (request, release, cancel, new lockable, new priority) and
 * every {@value #REEVALUATION_SECONDS} seconds while requests wait, since requests may depend on
 * outside state. Callbacks run on the pool threads outside the manager's monitor.
 *
 * @param <L> the granted lock
 * @param <R> the request
 * @param <S> one part of a request, as the subclass evaluates it
 * @param <T> the lock state kept per lockable
 */
public abstract class AbstractLockManager<L extends GrantedLock, R extends MultiLockRequest<L>, S, T> {
    private static final Logger log = Logger.getLogger(AbstractLockManager.class);

    static final long REEVALUATION_SECONDS = 30;

    /**
     * A map whose get gives an empty set for a missing key.
     */
    private static class GroupMap<K, V> extends HashMap<K, Set<V>> {
        private static final long serialVersionUID = 1L;

        @Override
        public Set<V> get(Object key) {
            Set<V> result = super.get(key);
            return result == null ? Collections.<V>emptySet() : result;
        }

        void add(K key, V value) {
            Set<V> set = super.get(key);
            if (set == null) {
                set = new LinkedHashSet<V>();
                put(key, set);
            }
            set.add(value);
        }
    }

    private final Comparator<RequestKey<L>> order = new Comparator<RequestKey<L>>() {
        public int compare(RequestKey<L> a, RequestKey<L> b) {
            int result = a.getPriority().compareTo(b.getPriority());
            if (result == 0) {
                result = a.getSequence() < b.getSequence() ? -1 : (a.getSequence() == b.getSequence() ? 0 : 1);
            }
            return result;
        }
    };

    private final ScheduledThreadPoolExecutor executor;
    private final RequestProcessingInterceptor interceptor;
    private final Object passMonitor = new Object();
    private final AtomicBoolean passQueued = new AtomicBoolean();
    private final Runnable pass = new Runnable() {
        public void run() {
            passQueued.set(false);
            processRequests();
        }
    };

    // guarded by this
    private final Map<Object, Lockable> lockables = new HashMap<Object, Lockable>();
    private final Map<Lockable, T> states = new HashMap<Lockable, T>();
    private final List<RequestKey<L>> pending = new ArrayList<RequestKey<L>>();
    private final Set<L> granted = new LinkedHashSet<L>();
    private long sequence;

    /**
     * @param name names the pool threads
     * @param threadCount the number of pool threads, at least 1
     * @param interceptor runs around every pass, may be null
     */
    protected AbstractLockManager(final String name, int threadCount, RequestProcessingInterceptor interceptor) {
        this.interceptor = interceptor;
        final AtomicInteger threadNumber = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(Math.max(1, threadCount), new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + threadNumber.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                boolean waiting;
                synchronized (AbstractLockManager.this) {
                    waiting = !pending.isEmpty();
                }
                if (waiting) {
                    schedulePass();
                }
            }
        }, REEVALUATION_SECONDS, REEVALUATION_SECONDS, TimeUnit.SECONDS);
    }

    //--------------------------------------------------------------------------
    // What the subclass decides
    //--------------------------------------------------------------------------

    /**
     * Turns a request into the parts to evaluate. Called on the pass thread, inside the
     * interceptor and outside the monitor; a failure fails the request.
     */
    protected abstract List<S> expand(R request) throws Exception;

    /**
     * Grants the request if its parts can be granted now, updating the lock states. Called while
     * holding this manager's monitor.
     *
     * @param reserved lockables that requests served before this one are waiting for; the
     *        subclass may add to it
     * @return the granted locks, or null to keep the request waiting
     */
    protected abstract List<L> tryGrant(R request, RequestPriority priority, List<S> parts, Set<Lockable> reserved);

    /**
     * Gives the lock's permits back to the state. Called while holding this manager's monitor.
     */
    protected abstract void releaseFromState(L lock, T state);

    /**
     * @return a copy of the state, for the state view
     */
    protected abstract T copyState(T state);

    //--------------------------------------------------------------------------
    // Requests
    //--------------------------------------------------------------------------

    /**
     * Queues the request.
     *
     * @return the key through which the request is awaited, moved or cancelled
     */
    public RequestKey<L> request(R request) {
        RequestKey<L> key;
        synchronized (this) {
            key = new RequestKey<L>(this, request, sequence++);
            pending.add(key);
        }
        schedulePass();
        return key;
    }

    boolean cancel(final RequestKey<L> key) {
        synchronized (this) {
            if (!pending.remove(key)) {
                return false;
            }
            key.cancelled();
        }
        notifyLater(new Runnable() {
            public void run() {
                key.getRequest().notifyFailed(new RequestCancelledException("Lock request cancelled: " + key));
            }
        });
        schedulePass();
        return true;
    }

    void priorityChanged() {
        schedulePass();
    }

    /**
     * Gives a granted lock back.
     */
    @SuppressWarnings("unchecked")
    void release(GrantedLock lock) {
        synchronized (this) {
            if (!granted.remove(lock)) {
                return;
            }
            T state = states.get(lock.getLockable());
            if (state != null) {
                releaseFromState((L) lock, state);
            }
        }
        schedulePass();
    }

    /**
     * Stops the pool threads. Waiting requests are no longer served.
     */
    public void shutdown() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(30, TimeUnit.SECONDS);
    }

    //--------------------------------------------------------------------------
    // Lockables and views
    //--------------------------------------------------------------------------

    /**
     * @return the lockable registered for the object, or null
     */
    public synchronized Lockable getLockable(Object lockableObject) {
        return lockables.get(lockableObject);
    }

    /**
     * Registers the lockable with the state, or keeps the state already there. Caller holds this
     * monitor.
     *
     * @return the state of the lockable
     */
    protected T register(Lockable lockable, T state) {
        lockables.put(lockable.getLockableObject(), lockable);
        T existing = states.get(lockable);
        if (existing == null) {
            states.put(lockable, state);
            existing = state;
        }
        return existing;
    }

    /**
     * @return whether the lock is granted and not yet released. Caller holds this monitor.
     */
    protected boolean isGranted(GrantedLock lock) {
        return granted.contains(lock);
    }

    /**
     * @return the state of the lockable, or null. Caller holds this monitor.
     */
    protected T getState(Lockable lockable) {
        return states.get(lockable);
    }

    /**
     * @return a copy of every lockable's state
     */
    public synchronized Map<Lockable, T> getLockStateView() {
        Map<Lockable, T> result = new HashMap<Lockable, T>();
        for (Map.Entry<Lockable, T> entry : states.entrySet()) {
            result.put(entry.getKey(), copyState(entry.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * @return the granted locks by acquirer; an acquirer without locks gives an empty set
     */
    public synchronized Map<Object, Set<L>> getLocksByAcquirerView() {
        GroupMap<Object, L> result = new GroupMap<Object, L>();
        for (L lock : granted) {
            result.add(lock.getAcquirer(), lock);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * @return the waiting requests by acquirer; an acquirer without requests gives an empty set
     */
    public synchronized Map<Object, Set<RequestKey<L>>> getRequestKeysByAcquirerView() {
        GroupMap<Object, RequestKey<L>> result = new GroupMap<Object, RequestKey<L>>();
        for (RequestKey<L> key : pending) {
            result.add(key.getRequest().getData(), key);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * @return the granted locks by lockable; a lockable without locks gives an empty set
     */
    public synchronized Map<Lockable, Set<L>> getLocksByLockableView() {
        GroupMap<Lockable, L> result = new GroupMap<Lockable, L>();
        for (L lock : granted) {
            result.add(lock.getLockable(), lock);
        }
        return Collections.unmodifiableMap(result);
    }

    public synchronized Set<L> getLocksView() {
        return Collections.unmodifiableSet(new LinkedHashSet<L>(granted));
    }

    public synchronized Set<RequestKey<L>> getRequestKeysView() {
        return Collections.unmodifiableSet(new LinkedHashSet<RequestKey<L>>(pending));
    }

    //--------------------------------------------------------------------------
    // Passes
    //--------------------------------------------------------------------------

    /**
     * Makes sure a pass runs after this call.
     */
    protected void schedulePass() {
        if (passQueued.compareAndSet(false, true)) {
            try {
                executor.execute(pass);
            }
            catch (RejectedExecutionException e) {
                passQueued.set(false);
                log.debug("Lock manager is shut down; no pass scheduled");
            }
        }
    }

    private void notifyLater(final Runnable notice) {
        Runnable logged = new Runnable() {
            public void run() {
                try {
                    notice.run();
                }
                catch (Throwable t) {
                    log.error("Failure notifying lock requester: " + t, t);
                }
            }
        };
        try {
            executor.execute(logged);
        }
        catch (RejectedExecutionException e) {
            logged.run();
        }
    }

    @SuppressWarnings("unchecked")
    private void processRequests() {
        synchronized (passMonitor) {
            List<Runnable> notices = new ArrayList<Runnable>();
            if (interceptor != null) {
                interceptor.preRequestProcessingAction();
            }
            try {
                List<RequestKey<L>> keys;
                synchronized (this) {
                    keys = new ArrayList<RequestKey<L>>(pending);
                }
                Collections.sort(keys, order);
                Set<Lockable> reserved = new HashSet<Lockable>();
                for (final RequestKey<L> key : keys) {
                    final R request = (R) key.getRequest();
                    List<S> parts;
                    try {
                        parts = expand(request);
                    }
                    catch (final Throwable t) {
                        log.warn("Lock request " + key + " failed: " + t, t);
                        synchronized (this) {
                            if (pending.remove(key)) {
                                key.failed(t);
                                notices.add(new Runnable() {
                                    public void run() {
                                        request.notifyFailed(t);
                                    }
                                });
                            }
                        }
                        continue;
                    }
                    synchronized (this) {
                        if (!pending.contains(key)) {
                            continue;
                        }
                        final List<L> locks = tryGrant(request, key.getPriority(), parts, reserved);
                        if (locks != null) {
                            pending.remove(key);
                            granted.addAll(locks);
                            key.granted(locks);
                            notices.add(new Runnable() {
                                public void run() {
                                    request.notifyGranted(locks);
                                }
                            });
                        }
                    }
                }
            }
            catch (Throwable t) {
                log.error("Failure processing lock requests: " + t, t);
            }
            finally {
                if (interceptor != null) {
                    interceptor.postRequestProcessingAction();
                }
            }
            for (Runnable notice : notices) {
                notifyLater(notice);
            }
        }
    }
}
