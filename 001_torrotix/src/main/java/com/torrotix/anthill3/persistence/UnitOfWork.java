package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.audit.AuditUnitOfWork;
import com.torrotix.anthill3.domain.persistent.AbstractUnitOfWork;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.anthill3.domain.persistent.PersistentRegistrar;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.services.security.SecurityRequirements;
import com.torrotix.anthill3.services.security.SecurityRequirementsService;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.MetaDataIgnoreEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Abstract implementation of UnitOfWork.
 * Tracks persistent objects (for dirty checking) and threads.
 */
@MetaDataIgnoreEquals
public abstract class UnitOfWork extends AbstractUnitOfWork implements PersistentRegistrar {

    private static final Logger log = Logger.getLogger(UnitOfWork.class);

    /**
     * Returns a Thread synchronized Map.
     * @return Map The new Map.
     */
    private static <K, V> Map<K, V> createSyncHashMap() {
        return Collections.synchronizedMap(new HashMap<K, V>());
    }

    public static UnitOfWork[] getUnitOfWorkArray() {
        // A UnitOfWork bound to several Threads appears once per Thread. The synchronized map's
        // values view copies under its lock, so the array is a consistent snapshot.
        Collection<UnitOfWork> uowCollection = thread2uow.values();
        UnitOfWork[] result = uowCollection.toArray(new UnitOfWork[0]);
        return result;
    }

    public static UnitOfWork getCurrent() {
        Thread thread = Thread.currentThread();
        UnitOfWork result = getUnitOfWorkForThread(thread);
        if (result == null) {
            throw new NoCurrentUnitOfWorkException();
        }
        return result;
    }

    public static boolean hasCurrent() {
        Thread thread = Thread.currentThread();
        return getUnitOfWorkForThread(thread) != null;
    }

    protected static UnitOfWork getUnitOfWorkForThread(Thread thread) {
        UnitOfWork result = thread2uow.get(thread);
        return result;
    }

    public static UnitOfWork copy(UnitOfWork uow) {
        UnitOfWork copy = UnitOfWork.create(uow.getUser(), uow.isAuditing());

        // The original states must be installed before anything is registered. captureState then
        // finds every entry already present and keeps the source's snapshot, not the objects'
        // current values. The map entries are copied, but the state arrays themselves are shared.
        copy.setOriginalStateMap(uow.getOriginalStateMap());

        for(Persistent persistent : uow.getNewObjectList()) {
            copy.registerNew(persistent);
        }
        for (Persistent persistent : uow.getDirtyObjectList()) {
            copy.registerDirty(persistent);
        }
        for(Persistent persistent : uow.getDeletedObjectList()) {
            copy.registerDeleted(persistent);
        }

        return copy;
    }

    /**
     * Creates a UnitOfWork for the specified User, auditing changes if
     * auditing is enabled in the server settings.
     *
     * @param user The User who will be requesting action on this UnitOfWork.
     * @return The new UnitOfWork.
     */
    public static UnitOfWork createAndAudit(User user) {
        return UnitOfWork.create(user, true);
    }

    /**
     * Creates a UnitOfWork for the specified User.
     *
     * @param user The User who will be requesting action on this UnitOfWork.
     * @return UnitOfWork The new UnitOfWork.
     * @exception CantCreateUnitOfWorkException If a UnitOfWork already exists for this Thread.
     */
    public static UnitOfWork create(User user) {
        return create(user, false);
    }

    /**
     * Creates a UnitOfWork for the specified User.
     *
     * @param user The User who will be requesting action on this UnitOfWork.
     * @param doAudit <code>true</code> if changes should be audited.
     * @return UnitOfWork The new UnitOfWork.
     * @exception CantCreateUnitOfWorkException If a UnitOfWork already exists for this Thread.
     */
    protected static UnitOfWork create(User user, boolean doAudit) {
        UnitOfWork result = null;
        Thread thread = Thread.currentThread();

        // check if one exists for this Thread.
        // Each Thread can have only one UOW.
        result = thread2uow.get(thread);

        // Only one UnitOfWork may exist per Thread. This also means copy() must be called from a
        // Thread that has no UnitOfWork yet.
        if (result != null) {
            throw new CantCreateUnitOfWorkException(
                    "A UnitOfWork already exists for this Thread."
                    );
        }

        // create it if it did not already exist
        UnitOfWorkFactory factory = UnitOfWorkFactory.getInstance();
        result = factory.create(user);

        // set audit state
        if (doAudit) {
            boolean auditsetting = false;
            try {
                // With doAudit set, the server settings decide the outcome. If they say not
                // audited, the result has no AuditUnitOfWork.
                auditsetting = ServerSettingsFactory.getInstance().restore().isAudited();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            result.setDoAudit(auditsetting);
        }

        return result;
    }

    protected static void bind2thread(UnitOfWork uow, Thread thread) {
        thread2uow.put(thread, uow);
    }

    protected static void unbindFromThread(UnitOfWork uow, Thread thread) {
        thread2uow.remove(thread);
    }


    /**
     * Maps each Thread to the UnitOfWork it is bound to.
     * The Threads bound to a single UnitOfWork are also kept in its threadSet.
     * The Map is synchronized.
     */
    protected static final
        Map<Thread, UnitOfWork> thread2uow = createSyncHashMap();

    protected final Map<Object, Object[]> currentObject2state = new HashMap<Object, Object[]>();
    protected final List<Persistent> newObjectList = new ArrayList<Persistent>();
    protected final List<Persistent> dirtyObjectList = new ArrayList<Persistent>();
    protected final List<Persistent> deletedObjectList = new ArrayList<Persistent>();

    /**
     * The Persistents contained in this Unit of Work, keyed by their Handle.
     */
    protected Map<Handle, Persistent> handle2object = new HashMap<Handle, Persistent>();

    protected final Set<Thread> threadSet = new HashSet<Thread>();

    protected boolean isClosed = false;

    /** The Thread that can write in this UnitOfWork. */
    protected Thread writerThread = null;

    /** The User used for security checks. */
    protected User user = null;

    /** A lock thats protects this UnitOfWork from unwanted reentry. **/
    protected boolean locked = false;

    protected boolean lockAndReloadUsed;

    /** The UnitOfWork for auditing changes.  Creating this UnitOfWork indicates auditing is active for this UnitOfWork. */
    protected AuditUnitOfWork auditUnitOfWork = null;

    protected UnitOfWork(User user) {
        // The constructor binds the creating Thread. Because of this, create() and copy() never
        // bind a Thread themselves.
        bindThread(Thread.currentThread());
        this.user = user;
        log.trace(hashCode() + " init()");
    }

    /**
     * Returns the current User for this UnitOfWork.
     *
     * @return The User for this UnitOfWork.
     */
    public User getUser() {
        return user;
    }

    /**
     * Updates the User for this UnitOfWork.
     *
     * @param user The User for this UnitOfWork.
     * @throws AuthorizationRuntimeException if the User's name cannot be read.
     */
    public void setUser(User user)
        throws AuthorizationRuntimeException {
        this.user = user;

        // set audit user
        if (isAuditing() && user != null) {
            AuditUnitOfWork audit = getAuditUnitOfWork();
            String userName = user.getName();
            audit.setUserName(userName);
        }
    }

    /**
     * Checks whether changes are audited.
     * @return <code>true</code> if changes are audited.
     */
    protected synchronized boolean isAuditing() {
        return auditUnitOfWork != null;
    }

    /**
     * Sets whether change are audited for this unit of work.
     * @param doAudit <code>true</code> if changes should be audited.
     */
    protected synchronized void setDoAudit(boolean doAudit) {
        if (doAudit) {
            // An AuditUnitOfWork that already exists is kept, together with the user name it
            // recorded. Passing false discards it.
            if (auditUnitOfWork == null) {
                auditUnitOfWork = new AuditUnitOfWork(user);
            }
        }
        else {
            auditUnitOfWork = null;
        }
    }

    /**
     * Returns the UnitOfWork for auditing changes.
     * Creating this UnitOfWork indicates auditing is active for this UnitOfWork.
     * @return The UnitOfWork for auditing, or <code>null</code> if auditing is not active.
     */
    protected AuditUnitOfWork getAuditUnitOfWork() {
        return auditUnitOfWork;
    }

    protected void setOriginalStateMap(Map<Object, Object[]> originalState){
        currentObject2state.clear();
        // Entries are copied into the final map. The state arrays are shared with the source map.
        currentObject2state.putAll(originalState);
    }

    protected Map<Object, Object[]> getOriginalStateMap(){
        return currentObject2state;
    }

    protected List<Persistent> getNewObjectList() {
        return newObjectList;
    }

    protected List<Persistent> getDirtyObjectList() {
        return dirtyObjectList;
    }

    protected List<Persistent> getDeletedObjectList() {
        return deletedObjectList;
    }

    public void bindThread() {
        Thread thread = Thread.currentThread();
        bindThread(thread);
    }

    /**
     * Adds a Thread to this UnitOfWork.
     * @param thread The Thread to add
     */
    public synchronized void bindThread(Thread thread) {
        log.trace(hashCode() + " bindThread() " + thread.getName() +
                ", threadCount: " + threadSet.size());

        // check if we have a mapping.
        // Each Thread can have only one UOW.
        UnitOfWork existingUOW = getUnitOfWorkForThread(thread);
        // Binding a Thread again to the same UnitOfWork is allowed. Binding it to a second one is
        // not.
        if (existingUOW != this && existingUOW != null) {
            throw new ThreadAlreadyBoundToUnitOfWorkException(thread.getName());
        }

        threadSet.add(thread);
        bind2thread(this, thread);
    }

    public void unbindThread() {
        Thread thread = Thread.currentThread();
        unbindThread(thread);
    }

    /**
     * Removes a Thread from this UnitOfWork.
     * If the Thread is the writer thread of this UnitOfWork, the write lock is dropped.
     * @param thread The Thread to remove
     */
    public synchronized void unbindThread(Thread thread) {
        threadSet.remove(thread);
        // Unbinding the writer Thread also gives up the write lock, so a Thread that has left can
        // never block writers.
        if (thread == writerThread) {
            writerThread = null;
        }

        log.trace(hashCode() + " unbindThread() " + thread.getName() +
                ", threadCount: " + threadSet.size());

        unbindFromThread(this, thread);
    }

    /**
     * Checks if a thread can read this UnitOfWork.
     * @exception UnitOfWorkNotBoundToCurrentThreadException the current Thread is not
     * associated with this UnitOfWork
     */
    private synchronized void checkReadLock() {
        Thread thread = Thread.currentThread();
        // Read access is based on this UnitOfWork's threadSet, not on the global thread2uow map.
        if (!threadSet.contains(thread)) {
                throw new UnitOfWorkNotBoundToCurrentThreadException(
                "UnitOfWork not bound to Thread: " + thread.getName());
        }
    }

    /**
     * Return <code>true</code> if the current thread has write lock on this
     * unit of work. */
    public synchronized boolean hasWriteLock() {
        boolean result = (writerThread == Thread.currentThread());
        return result;
    }

    /**
     * Acquires the writer lock for this UnitOfWork.
     * @exception CantAcquireWriteLockOnUnitOfWorkException if another Thread has the write lock.
     */
    public synchronized void acquireWriteLock() {
        Thread thread = Thread.currentThread();
        // The lock is re-entrant for the owning Thread but not counted. A single releaseWriteLock
        // drops it, however many times it was acquired.
        if (writerThread == null) {
            writerThread = thread;
        }
        else if (!writerThread.equals(thread)) {

            throw new CantAcquireWriteLockOnUnitOfWorkException(
                "UnitOfWork writable by Thread: " + writerThread.getName());
        }
    }

    /**
     * Checks that the current Thread has the writer lock for this UnitOfWork.
     * @exception UnitOfWorkNotWritableByCurrentThreadException if the current Thread does not have the write lock.
     */
    public synchronized void checkWriteLock() {
        Thread thread = Thread.currentThread();
        if (!thread.equals(writerThread)) {
            String writerThreadName = "none";
            if (writerThread != null)
                writerThreadName = writerThread.getName();
            throw new UnitOfWorkNotWritableByCurrentThreadException(
                "UnitOfWork writable by Thread: " + writerThreadName);
        }
    }

    /**
     * Releases the writer lock for this UnitOfWork.
     * @exception UnitOfWorkNotWritableByCurrentThreadException if the current Thread does not have the write lock.
     */
    public synchronized void releaseWriteLock() {
        checkWriteLock();
        writerThread = null;
    }

    /**
     * Returns the name of the thread that has the write lock.
     * @return String the name of the thread or "null" if none.
     */
    public synchronized String getBoundThreadName()  {
        String threadName = null;

        if (writerThread != null) {
            threadName = writerThread.getName();
        }
        else {
            // When no writer exists, this returns the four-letter string "null", not a null
            // reference.
            threadName = "null";
        }
        return threadName;
    }

    public void register(Persistent p) {
        // The flags are tested in this order. An object that is both new and deleted is registered
        // as new, and an object with no flags is only cached.
        if (p.isNew()) {
            registerNew(p);
        }
        else if (p.isDeleted()) {
            registerDeleted(p);
        }
        else if (p.isDirty()) {
            registerDirty(p);
        }
        else {
            cacheObject(p);
        }
    }

    /**
     * Adds a persistent to this UnitOfWork as being new.
     *
     * @param p The new persistent added to this UnitOfWork.
     * @exception SecurityException if the User may not create p.
     * @exception CantAcquireWriteLockOnUnitOfWorkException if this UnitOfWork is locked by another Thread
     * @exception IllegalStateException if this UnitOfWork is locked by reentry
     * @exception UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork
     */
    public void registerNew(Persistent p) {
        if (log.isTraceEnabled()) {
            log.trace(hashCode() + " registerNew() persistent: " + p);
        }

        // run the security check.
        try {
            // Permission is checked before the write lock is taken, so a refused registration
            // leaves the write lock untouched. An error from the check itself is also turned into
            // a SecurityException.
            if (!securityCheck(p, "create")) {
                log.warn("User does not have permission to create " + p.getName());
                throw new SecurityException("User does not have permission to create " + p.getName());
            }
        }
        catch (PersistenceException e) {
            log.error(e.getMessage(), e);
            e.printStackTrace();
            throw new SecurityException(e.getMessage());
        }

        // The write lock is taken before the reentry check. If the reentry check throws, this
        // Thread still holds the write lock.
        acquireWriteLock();
        checkReentryLock();

        captureState(p);

        // List membership uses equals(), so registering the same object twice adds it only once.
        if (!newObjectList.contains(p)) {
            newObjectList.add(p);
        }

        // add this object to the cache
        cacheObject(p);
    }

    /**
     * Adds a persistent to this UnitOfWork as being dirty.
     * If the persistent is already in the list of dirty objects, it
     * is not added again.
     *
     * @param p The persistent to be added to this UnitOfWork.
     * @exception SecurityException if the User may not update p.
     * @exception CantAcquireWriteLockOnUnitOfWorkException if this UnitOfWork is locked by another Thread
     * @exception IllegalStateException if this UnitOfWork is locked by reentry
     * @exception UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork
     */
    public void registerDirty(Persistent p) {
        if (log.isTraceEnabled()) {
            log.trace(hashCode() + " registerDirty() persistent: " + p);
        }

        // run the security check.
        try {
            if (!securityCheck(p, "update")) {
                log.warn("User does not have permission to update " + p.getName());
                throw new SecurityException("User does not have permission to update " + p.getName());
            }
        }
        catch (PersistenceException e) {
            log.debug(e.getMessage(), e);
            throw new SecurityException(e.getMessage());
        }

        acquireWriteLock();
        checkReentryLock();

        captureState(p);

        if (!dirtyObjectList.contains(p)) {
            dirtyObjectList.add(p);
        }

        // add this object to the cache
        cacheObject(p);
    }

    /**
     * Adds a Persistent to this UnitOfWork as being deleted.
     * If the Persistent is already in the list of deleted objects, it
     * is not added again.
     *
     * @param p The Persistent being added to this UnitOfWork.
     * @exception SecurityException if the User may not delete p.
     * @exception CantAcquireWriteLockOnUnitOfWorkException if this UnitOfWork is locked by another Thread
     * @exception IllegalStateException if this UnitOfWork is locked by reentry
     * @exception UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork
     */
    public void registerDeleted(Persistent p) {
        if (log.isTraceEnabled()) {
            log.trace(hashCode() + " registerDeleted() persistent: " + p);
        }

        // run the security check.
        try {
            if (!securityCheck(p, "delete")) {
                log.warn("User does not have permission to delete " + p.getName());
                throw new SecurityException("User does not have permission to delete " + p.getName());
            }
        }
        catch (PersistenceException e) {
            log.debug(e.getMessage(), e);
            throw new SecurityException(e.getMessage());
        }

        acquireWriteLock();
        checkReentryLock();

        captureState(p);

        if (!deletedObjectList.contains(p)) {
            deletedObjectList.add(p);
        }

        // add this object to the cache
        cacheObject(p);
    }

    protected boolean securityCheck(Persistent p, String action)
        throws PersistenceException {

        boolean checkPassed = false;

        SecurityRequirementsService security = SecurityRequirementsService.getInstance();
        SecurityRequirements requirements = security.getSecurityRequirements(p.getClass(), action);

        // A class with no requirements for the action, or requirements that are not secured, is
        // allowed. The lookup uses the runtime class of p.
        if (requirements != null && requirements.isSecured()) {
            checkPassed = requirements.checkRequirements();
        }
        else {
            checkPassed = true;
        }

        return checkPassed;
    }

    /**
     * Captures the state of a Persistent.
     */
    private void captureState(Persistent p) {
        // A state is captured only the first time an object is seen. Later registrations keep that
        // first snapshot, and it is the snapshot that cancel() injects back.
        if (currentObject2state.containsKey(p)) {
            if (log.isTraceEnabled()) log.trace(hashCode() + " captureState() already in cache, persistent: " + p);
        }
        else {
            if (log.isTraceEnabled()) log.trace(hashCode() + " captureState() adding to cache, persistent: " + p);

            ClassMetaData md = ClassMetaData.get(p.getClass());
            Object[] state = md.extractState(p);
            currentObject2state.put(p, state);

            //Also add our dependents
            PersistentDependent[] dependents = p.getDependentArray();
            for (PersistentDependent dependent : dependents) {
                md = ClassMetaData.get(dependent.getClass());
                state = md.extractState(dependent);
                currentObject2state.put(dependent, state);
            }
        }

        // The object is attached to this UnitOfWork even when its state was captured earlier.
        p.setUnitOfWork(this);

        if (log.isTraceEnabled()) {
            for (Persistent persistent : newObjectList) {
                log.trace(hashCode() + " captureState() newObjectList element class: " +
                        persistent.getClass() + ", id: " + persistent.getId());
            }
            for (Persistent persistent : dirtyObjectList) {
                log.trace(hashCode() + " captureState() dirtyObjectList element class: " +
                        persistent.getClass() + ", id: " + persistent.getId());
            }
            for (Persistent persistent : deletedObjectList) {
                log.trace(hashCode() + " captureState() deletedObjectList element class: " +
                        persistent.getClass() + ", id: " + persistent.getId());
            }
        }
    }

    /**
     * Adds an object to the Persistent cache using the class specified
     * by the object as the main target class.
     * @param target the Persistent to be added to the cache
     * @throws UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork.
     */
    protected synchronized void cacheObject(Persistent target) {
        if (target != null) {
            checkReadLock();

            Handle handle = new Handle(target);

            if (log.isTraceEnabled())
                log.trace(hashCode() + " cacheObject() persistent: " + target);

            target.setUnitOfWork(this);
            handle2object.put(handle, target);
        }
    }

    /**
     * Adds an object to the cache using the specified target class.
     *
     * @param clazz The target class to use for looking up this object in the cache.
     * @param target The object to cache.
     * @throws UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork.
     */
    protected synchronized void cacheObject(Class<? extends Persistent> clazz, Persistent target) {
        if (target != null) {
            checkReadLock();

            // The object can be cached under a supertype key and then found through that class.
            // Any class the object is not an instance of is refused.
            if (!clazz.isInstance(target)) {
                throw new IllegalStateException(
                    "Can not cache " + target + " as an instance of " + clazz.getName());
            }

            // The key uses the given class, not the runtime class of the object.
            Handle handle = new Handle(clazz, target.getId());
            if (log.isTraceEnabled())
                log.trace(hashCode() + " cacheObject() persistent: " + target);

            target.setUnitOfWork(this);
            handle2object.put(handle, target);
        }
    }

    /**
     * Gets a Persistent from the cache.
     * @param handle The Handle containing the target class and id
     * @return Persistent The Persistent Object from the cache.
     * @throws UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork.
     */
    public synchronized Persistent getCachedObject(Handle handle) {
        checkReadLock();
        Persistent result = handle2object.get(handle);

        return result;
    }

    /**
     * Gets a Persistent from the cache.
     *
     * @param clazz The target class to use for looking up this object in the cache.
     * @param id The ID of the object to get.
     * @return The object from the cache, or <code>null</code>.
     * @throws UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork.
     */
    public Persistent getCachedObject(Class<? extends Persistent> clazz, Long id) {
        checkReadLock();
        return getCachedObject(new Handle(clazz, id));
    }

    /**
     * Replaces the cache with a copy of itself if there are new objects.
     */
    protected synchronized void rebuildCache() {
        if (!newObjectList.isEmpty()) {
            // The copy constructor rehashes every key into a new map. The old map object is no
            // longer updated.
            handle2object = new HashMap<Handle, Persistent>(handle2object);
        }
    }

    /**
     * Removes an object from the cache.
     * @throws UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork.
     */
    public synchronized void evict(Persistent target) {
        // The object is detached before the checks in evict(Handle) run, so it ends up detached
        // even if those checks throw.
        target.setUnitOfWork(null);

        Handle handle = new Handle(target);
        evict(handle);
    }

    /**
     * Removes an object from the cache for our target class/id.
     * @throws UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork.
     * @throws IllegalStateException if this UnitOfWork is locked by reentry
     */
    public synchronized void evict(Handle handle) {
        checkReadLock();
        checkReentryLock();

        if (handle2object.containsKey(handle)) {
            if (log.isTraceEnabled()) log.trace(hashCode() + " evict() removing from cache, persistent: " + handle);

            Persistent object = handle2object.get(handle);
            object.setUnitOfWork(null);

            handle2object.remove(handle);
            currentObject2state.remove(object);

            // Removing the object from the lists and from the captured states drops its pending
            // changes. A later cancel will not restore it.
            newObjectList.remove(object);
            dirtyObjectList.remove(object);
            deletedObjectList.remove(object);
        }
        else if (log.isTraceEnabled()) {
            log.trace(hashCode() + " evict() not in cache, persistent handle: " + handle);
        }
    }

    /**
     * Restore a Persistent based on the information stored in the
     * supplied Handle.
     * @return the newly restored Persistent object
     */
    public final
    synchronized Persistent restore(Handle handle)
        throws PersistenceException {
        return restore(handle.getTargetClass(), handle.getId());
    }

    /**
     * Restores a specific Persistent from the database.
     */
    public final
    synchronized <P extends Persistent> P restore(Class<? extends P> clazz, Long id)
        throws PersistenceException {

        checkReadLock();

        if (clazz == null) {
            throw new NullPointerException("Can not restore Persistent with null Class");
        }

        if (!Persistent.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException(
                "Can not restore Persistent with a class that is not a Persistent: " + clazz);
        }

        if (id == null) {
            throw new NullPointerException("Can not restore Persistent with null Id");
        }

        P result;
        try {
            // While the flag is set, register, evict, cancel and commit calls made from inside
            // restore0 fail with IllegalStateException. restore itself does not check the flag.
            acquireReentryLock();
            result = restore0(clazz, id);
        }
        catch (PersistenceException e) {
            throw e;
        }
        finally {
            releaseReentryLock();
        }
        return result;
    }

    /**
     * Restore a particular Persistent object from the database.
     *
     * @param clazz the target class for restoring
     * @param id The long id value of the object to restore.
     *
     * @return the newly restored Persistent object
     */
    protected abstract <P extends Persistent> P restore0(Class<P> clazz, Long id)
        throws PersistenceException;

    /**
     * Restore a NamedHandle based on the information stored in the
     * supplied Handle.
     * @return the newly restored NamedHandle
     */
    public final
    synchronized NamedHandle restoreNamedHandle(Handle handle)
        throws PersistenceException {
        return restoreNamedHandle(handle.getTargetClass(), handle.getId());
    }

    /**
     * Restores a specific NamedHandle from the database.
     */
    public final
    synchronized NamedHandle restoreNamedHandle(Class clazz, Long id)
        throws PersistenceException {

        checkReadLock();

        NamedHandle result;
        try {
            acquireReentryLock();
            result = restoreNamedHandle0(clazz, id);
        }
        catch (PersistenceException e) {
            throw e;
        }
        finally {
            releaseReentryLock();
        }
        return result;
    }

    /**
     * Restore a particular NamedHandle from the database.
     * @param clazz the target class for restoring
     * @param id The long id value of the object to restore.
     * @return the newly restored NamedHandle
     */
    protected abstract NamedHandle restoreNamedHandle0(Class clazz, Long id)
        throws PersistenceException;

    /**
     * Restores all Persistents of the specified class.
     *
     * @param clazz the target class for restoring
     * @return Persistent[] the list of restored objects.
     */
    public final synchronized Persistent[] restoreAll(Class clazz)
        throws PersistenceException {

        checkReadLock();

        Persistent[] result;
        try {
            acquireReentryLock();
            result = restoreAll0(clazz);
        }
        catch (PersistenceException e) {
            throw e;
        }
        finally {
            releaseReentryLock();
        }

        // cache all restored object
        for (Persistent element : result) {
            // The reentry flag is already cleared here, and cacheObject skips null elements.
            cacheObject(element);
        }
        return result;
    }

    /**
     * Restores all Persistents of the specified class.
     *
     * @param clazz the target class for restoring
     * @return Persistent[] the list of restored objects.
     */
    protected abstract Persistent[] restoreAll0(Class clazz)
        throws PersistenceException;

    /**
     * Cancels any changes made through this UnitOfWork.
     * Restores the original states to the tracked objects,
     * releases all object locks,
     * clears the captured states and object lists,
     * and releases the writer lock.
     */
    public final synchronized void cancel()
        throws PersistenceException {
        checkReentryLock();
        // If another Thread holds the write lock, this throws before anything is cleared.
        acquireWriteLock();
        try {
            checkReentryLock();

            // Each captured state is written back. Persistents are also reset and detached, while
            // dependents only get their state back.
            for (Map.Entry<Object, Object[]> entry : currentObject2state.entrySet()) {
                Object object = entry.getKey();
                Object[] state = currentObject2state.get(object);
                if (object instanceof Persistent) {
                    Persistent persistent = (Persistent) object;
                    ClassMetaData md = ClassMetaData.getFor(persistent);
                    if (state != null) {
                        md.injectState(persistent, state);
                    }

                    persistent.resetState();
                    persistent.setUnitOfWork(null);
                }
                else if (object instanceof PersistentDependent) {
                    PersistentDependent persistentDependent = (PersistentDependent) object;
                    ClassMetaData md = ClassMetaData.getFor(persistentDependent);
                    if (state != null) {
                        md.injectState(persistentDependent, state);
                    }
                }
            }
        }
        finally {
            // The object locks and the write lock are released, and the tracking data cleared,
            // even if injecting a state throws.
            releaseAllObjectLocks();

            // clear the data elements
            currentObject2state.clear();
            newObjectList.clear();
            dirtyObjectList.clear();
            deletedObjectList.clear();

            releaseWriteLock();
        }
    }

    /**
     * Commits any changes made through this UnitOfWork by calling commit0().
     * On success, resets the state of all committed objects, caches them
     * and clears the captured states and object lists.
     * Object locks and the writer lock are released in any case.
     *
     * @exception PersistenceException if anything goes wrong.
     * @exception CantAcquireWriteLockOnUnitOfWorkException if another Thread
     * has the write lock.
     * @exception UnitOfWorkNotBoundToCurrentThreadException if the current Thread is not associated with this UnitOfWork
     */
    public final synchronized void commit()
        throws PersistenceException {
        checkReentryLock();
        acquireWriteLock();

        boolean traceEnabled = log.isTraceEnabled();
        if (traceEnabled) {
            log.trace("commit() starting");
            log.trace("commit() newObjectList.size(): " + newObjectList.size());
            log.trace("commit() dirtyObjectList.size(): " + dirtyObjectList.size());
            log.trace("commit() deletedObjectList.size(): " + deletedObjectList.size());
            for (Persistent persistent : newObjectList) {
                log.trace("commit() newObjectList element class: " +
                        persistent.getClass() + ", id: " + persistent.getId());
            }
            for (Persistent persistent : dirtyObjectList) {
                log.trace("commit() dirtyObjectList element class: " +
                        persistent.getClass() + ", id: " + persistent.getId());
            }
            for (Persistent persistent : deletedObjectList) {
                log.trace("commit() deletedObjectList element class: " +
                        persistent.getClass() + ", id: " + persistent.getId());
            }
        }

        try {
            checkWriteLock();
            checkReentryLock();
            acquireReentryLock();

            // Normalize the lists before commiting, removing objects that don't make sense
            newObjectList.removeAll(deletedObjectList);
            // Before this line, objects that are also being deleted were dropped from the new
            // list. The next two removals drop new objects from the other lists. With new={A,B},
            // dirty={B,C} and deleted={A}, the lists end as new={B}, dirty={C}, deleted={A}.
            dirtyObjectList.removeAll(newObjectList);
            deletedObjectList.removeAll(newObjectList);

            if (traceEnabled) {
                log.trace("commit() separated objects");
            }

            // collect new objects referenced by the tracked objects
            // so they are committed as well
            Set<Persistent> additionalNewSet = new LinkedHashSet<Persistent>();
            // Every tracked object is scanned for materialized references that are still new. Such
            // objects are committed as new even if they were never registered.
            for (Persistent persistent : newObjectList) {
                if (traceEnabled) {
                    log.trace("commit() newObjectList element class: " +
                            persistent.getClass() + ", id: " + persistent.getId());
                }
                addToNewReferenceSet(additionalNewSet, persistent);
            }
            for (Persistent persistent : dirtyObjectList) {
                if (traceEnabled) {
                    log.trace("commit() dirtyObjectList element class: " +
                            persistent.getClass() + ", id: " + persistent.getId());
                }
                addToNewReferenceSet(additionalNewSet, persistent);
            }
            for (Persistent persistent : deletedObjectList) {
                if (traceEnabled) {
                    log.trace("commit() deletedObjectList element class: " +
                            persistent.getClass() + ", id: " + persistent.getId());
                }
                addToNewReferenceSet(additionalNewSet, persistent);
            }
            // normalize the sets
            additionalNewSet.removeAll(newObjectList);
            // Drop collected objects that are already in a list, so that none is handed to commit0
            // twice. The LinkedHashSet keeps them in discovery order.
            additionalNewSet.removeAll(dirtyObjectList);
            additionalNewSet.removeAll(deletedObjectList);
            // add all additional new entries
            newObjectList.addAll(additionalNewSet);
            if (traceEnabled) {
                log.trace("commit() added additional new objects [" + additionalNewSet.size() + "]");
            }

            // commit0 receives the normalized lists, with the extra new objects appended to the
            // new list.
            commit0(newObjectList, dirtyObjectList, deletedObjectList);

            if (traceEnabled) {
                log.trace("commit() post commit0()");
            }

            // fire the store and delete events
            for (Persistent persistent : newObjectList) {
                // Events fire after commit0 and before resetState, so listeners still see each
                // object's pre-commit flags. Dirty objects fire a stored event, just like new
                // ones.
                Factory factory = Factory.getFactory(persistent);
                if (factory != null &&
                        PersistentFactoryEventSource.class.isAssignableFrom(factory.getClass())) {
                    PersistentFactoryEventSource eventSource = (PersistentFactoryEventSource) factory;
                    eventSource.firePersistentStored(persistent);
                }
            }
            for (Persistent persistent : dirtyObjectList) {
                Factory factory = Factory.getFactory(persistent);
                if (factory != null &&
                        PersistentFactoryEventSource.class.isAssignableFrom(factory.getClass())) {
                    PersistentFactoryEventSource eventSource = (PersistentFactoryEventSource) factory;
                    eventSource.firePersistentStored(persistent);
                }
            }
            for (Persistent persistent : deletedObjectList) {
                Factory factory = Factory.getFactory(persistent);
                if (factory != null &&
                        PersistentFactoryEventSource.class.isAssignableFrom(factory.getClass())) {
                    PersistentFactoryEventSource eventSource = (PersistentFactoryEventSource) factory;
                    eventSource.firePersistentDeleted(persistent);
                }
            }

            // reset the state of the committed objects and cache them

            for (Persistent persistent : newObjectList) {
                persistent.resetState();
                cacheObject(persistent);
            }
            for (Persistent persistent : dirtyObjectList) {
                persistent.resetState();
                cacheObject(persistent);
            }
            for (Persistent persistent : deletedObjectList) {
                persistent.resetState();
                cacheObject(persistent);
            }

            // add the additionalNewSet to the cache
            Iterator<Persistent> iter = additionalNewSet.iterator();
            Persistent persistent;
            while (iter.hasNext()) {
                persistent = iter.next();
                persistent.resetState();
                cacheObject(persistent);
            }
        }
        finally {
            // The reentry flag, the object locks and the write lock are released even when commit0
            // throws.
            releaseReentryLock();
            releaseAllObjectLocks();
            releaseWriteLock();
        }

        // clear the data elements
        currentObject2state.clear();
        // This clearing runs only after a successful commit. On failure the lists and captured
        // states are kept, so cancel can still put the original states back.
        newObjectList.clear();
        dirtyObjectList.clear();
        deletedObjectList.clear();
    }

    /**
     * Commits any changes made through this UnitOfWork.
     * @throws PersistenceRuntimeException wrapping a PersistenceException from the commit.
     */
    public final void wrappedCommit() throws PersistenceRuntimeException {
        try {
            commit();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    private void addToNewReferenceSet(Set<Persistent> set, Persistent p) {
        Persistent[] array = p.getMaterializedReferenceArray();
        if (array != null) {
            for (Persistent persistent : array) {
                // set.add returns false for an object already collected. This ends the recursion
                // on reference cycles, and each new object is visited only once.
                if (persistent.isNew() && set.add(persistent)) {
                    addToNewReferenceSet(set, persistent);
                }
            }
        }
    }

    /**
     * Used by commit to actually perform the commit.
     * This is implemented by subclasses.
     */
    protected abstract void commit0(
            List<Persistent> newObjects,
            List<Persistent> dirtyObjects,
            List<Persistent> deletedObjects)
        throws PersistenceException;


    /**
     * Closes this UnitOfWork.
     * Detaches it from its objects, clears the cache and unbinds the current Thread.
     */
    public synchronized void close() {
        // detach the unitOfWork from the objects
        for (Object obj : currentObject2state.keySet()) {
            if (obj instanceof Persistent) {
                Persistent persistent = (Persistent) obj;
                // Only objects still attached to this UnitOfWork are detached. An object that has
                // moved to another UnitOfWork keeps its link.
                if (equals(persistent.getUnitOfWork())) {
                    persistent.setUnitOfWork(null);
                }
            }
        }

        currentObject2state.clear();

        for (Persistent persistent : handle2object.values()) {
            if (equals(persistent.getUnitOfWork())) {
                persistent.setUnitOfWork(null);
            }
        }

        releaseAllObjectLocks();
        handle2object.clear();

        close0();

        // Only the calling Thread is unbound. Other Threads bound to this UnitOfWork stay mapped
        // to it in thread2uow.
        unbindThread();

        isClosed = true;
    }

    protected void close0() {
        // no-op
    }

    /**
     * Calls commit() and then close().
     */
    public synchronized void commitAndClose()
        throws PersistenceException {
        // close() runs only when commit() returns normally. After a failure the UnitOfWork stays
        // open and bound.
        commit();
        close();
    }

    /**
     * Returns whether this UnitOfWork has been closed.
     */
    public final synchronized boolean isClosed() {
        return isClosed;
    }

    /**
     * Executes the Delegate passed in by the user.
     * @param delegate the delegate implementation
     */
    public final synchronized Object executeDelegate(Delegate delegate)
        throws PersistenceException {

        checkReadLock();
        Object result;

        try {
            acquireReentryLock();
            result = executeDelegate0(delegate);
        }
        catch (PersistenceException e) {
            throw e;
        }
        finally {
            releaseReentryLock();
        }

        // handleResult runs after the reentry flag has been cleared. It may therefore register
        // objects or commit.
        result = delegate.handleResult(result, this);

        return result;
    }

    /**
     * Executes the Delegate passed in by the user.
     * @param delegate the delegate implementation
     */
    protected abstract Object executeDelegate0(Delegate delegate)
        throws PersistenceException;

    /** Locks the UnitOfWork for reentry protection. **/
    private void acquireReentryLock() {
        locked = true;
    }

    /** releases the lock on the UnitOfWork for reentry protection. **/
    private void releaseReentryLock() {
        locked = false;
    }

    /**
     * Checks if the UnitOfWork is locked for reentry.
     * @throws IllegalStateException if the UnitOfWork is locked.
     */
    private void checkReentryLock() {
        // This is a plain boolean, not a counter. It is only safe to use because every method
        // calls these lock helpers while holding this UnitOfWork's monitor.
        if (locked) {
            throw new IllegalStateException("UnitOfWork is in the middle of a transaction.");
        }
    }

    //
    // API used to lock and reload objects.
    //

    public <P extends Persistent> P lockAndReload(P object)
        throws PersistenceException {
        return (P) lockAndReload(new Handle(object));
    }

    public <P extends Persistent> P reload(P object)
        throws PersistenceException {
        // A new object has no stored version to reload from.
        if (object.isNew()) {
            throw new IllegalArgumentException("Unable to lock and reload a Handle for a new object.");
        }
        return (P) reload(new Handle(object));
    }

    /**
     * Obtains a lock for the object specified by handle and reloads the object.
     * Waits while another UnitOfWork owns the lock.
     * @param handle The Handle of the object to lock and reload.
     * @return The reloaded Persistent.
     * @throws PersistenceException if anything goes wrong.
     */
    public synchronized Persistent lockAndReload(Handle handle)
        throws PersistenceException {
        Persistent result = null;

        if (handle == null) {
            throw new IllegalArgumentException("Unable to lock and reload a null Handle.");
        }
        // A Handle without an id belongs to an object that was never stored, so there is nothing
        // to lock or reload.
        if (handle.getId() == null) {
            throw new IllegalArgumentException("Unable to lock and reload a Handle for a new object.");
        }

        // This records that object locks may be held, so that commit and cancel scan the cache to
        // release them.
        lockAndReloadUsed = true;

        // get the lock for this object
        synchronized (handle2ownerWaiter) {
            // Sleep until no other UnitOfWork owns this Handle. The owner map is static, so these
            // locks are shared by every UnitOfWork in the JVM. An interrupt is swallowed and the
            // loop goes back to waiting, so only a release can end the wait.
            while (hasAnotherOwner(handle)) {
                try {
                    // wait() gives up only the waiter monitor. This UnitOfWork's own monitor stays
                    // held, so other Threads bound to it block on its synchronized methods until
                    // the lock is obtained.
                    handle2ownerWaiter.wait();
                }
                catch (InterruptedException e) {
                    // no op
                }
            }

            handle2owner.put(handle, this);

            // The reload runs while the waiter monitor is still held. Any other Thread trying to
            // take or release an object lock waits until this reload finishes.
            result = reload(handle);
        }

        if (result == null) {
            throw new PersistenceException(
                    "Lock and reload reloading a null Persistent for " + handle);
        }
        return result;
    }

    /**
     * Evicts an object from the cache and restores it again.
     * @param handle The Handle of the object to be reloaded.
     * @return Persistent The reloaded object.
     * @exception PersistenceException if the object cannot be restored.
     */
    public synchronized Persistent reload(Handle handle)
        throws PersistenceException {
        // evict checks the reentry flag, so a reload made from within restore0 or a delegate
        // throws IllegalStateException.
        evict(handle);
        return restore(handle);
    }

    /**
     * Called to release all locks. This does not relinquish the write lock.
     * The write lock must be released in {@link #commit()} or {@link #cancel()}
     */
    public synchronized void releaseAllObjectLocks() {
        // The flag is cleared before the scan. A later call does nothing until lockAndReload is
        // used again.
        boolean needsRelease = lockAndReloadUsed;
        lockAndReloadUsed = false;
        if (needsRelease) {
            synchronized (handle2object) {
                // Locks are found by scanning the Handles in this cache. A lock is released here
                // only if its Handle is a key of handle2object.
                for (Handle handle : handle2object.keySet()) {
                    releaseObjectLock(handle);
                }
            }
        }
    }

    /**
     * Releases the lock for a given Persistent.
     * @param object The Persistent to release.
     */
    public void releaseObjectLock(Persistent object) {
        if (object != null) {
            releaseObjectLock(new Handle(object));
        }
    }

    /**
     * Releases the lock for the given Handle if this UnitOfWork owns it
     * and wakes up the lock waiters.
     * @param handle The Handle for the lock.
     */
    public void releaseObjectLock(Handle handle) {
        // This is an atomic remove that only succeeds when this UnitOfWork is the owner. Only then
        // are all waiters woken, and each one checks its own Handle again.
        if (handle2owner.remove(handle, this)) {
            synchronized (handle2ownerWaiter) {
                handle2ownerWaiter.notifyAll();
            }
        }
    }

    private boolean hasAnotherOwner(Handle handle) {
        UnitOfWork currentOwner = handle2owner.get(handle);
        // A Handle held by this UnitOfWork does not count as taken. This makes lockAndReload
        // re-entrant for the same UnitOfWork.
        return (currentOwner != null && !equals(currentOwner));
    }

    /**
     * This map is static and shared across all UnitOfWorks. It maps each locked Handle to the
     * UnitOfWork that owns it.
     */
    private static final ConcurrentHashMap<Handle, UnitOfWork> handle2owner
            = new ConcurrentHashMap<Handle, UnitOfWork>();

    private static final Object handle2ownerWaiter = new Object();
}
