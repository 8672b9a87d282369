/*
 * Implements the lock persistence interface as a remote proxy. Each read-only query is packaged as
 * a MethodCall holding the operation name, its parameter types and its arguments, and is executed
 * through the AnthillClient singleton. A stateless selector travels with each call and resolves
 * the target by asking LockManagerService for its lock manager when getTargetObject runs. The
 * reply is unpacked with replay() and cast to the interface's return type. The four lock and
 * resource event callbacks always throw UnsupportedOperationException and init ignores its handle,
 * so this client can only read lock state and never record it.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.util.List;

/**
 * Holds no fields, so one instance can be shared; every call builds its own selector and
 * MethodCall.
 */
public class LockPersistenceManagerClient
implements LockPersistenceManager {


    //**********************************************************************************************
    // INNER CLASSES
    //**********************************************************************************************
    /**
     * Selects the lock manager on the server side as the target of the method call.
     */
    static class LockPersistenceManagerTargetObjectSelector implements TargetObjectSelector {

        /**
         * Fixed serial version for the selector's serialized form; the class has no fields, so
         * that form carries only the type.
         */
        private static final long serialVersionUID = 1L;

        public LockPersistenceManagerTargetObjectSelector() {
            super();
        }

        /**
         * Looks the lock manager up afresh on each invocation rather than keeping it, so the
         * result is whatever LockManagerService returns in the process where this runs.
         */
        public Object getTargetObject() {
            Object result = LockManagerService.getLockManager();
            return result;
        }

    }


    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    public LockPersistenceManagerClient() {
        super();
    }


    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    /**
     * @see com.torrotix.commons.locking.LockPersistenceManager#init(com.torrotix.commons.locking.LockManagerHandle)
     */
    public void init(LockManagerHandle managerHandle) {
        // not used.
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<Lock> getAllLocks() {
        // Build a method call to execute on the server side.
        Class[] types = new Class[] {};
        // Empty type and argument arrays describe a call with no parameters; in every call built
        // here both arrays must have the same length and the same order.
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new LockPersistenceManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAllLocks", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            // replay() yields the remote return value; the cast is unchecked, so a list holding
            // some other element type would only fail later, when an element is read as a Lock.
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (List<Lock>) methodCallResult.replay();
        }
        catch (Throwable e) {
            // Catching Throwable wraps every failure from the transport or from replay(), checked
            // or unchecked and including Errors, in AnthillRuntimeException, so none of these
            // methods declares a checked exception.
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<Lock> getAllLocksForLockHolder(LockHolder lockHolder) {
        // The declared type is LockHolder.class rather than lockHolder.getClass(), so the call is
        // described by the interface type even when a subclass instance or null is passed.
        Class[] types = new Class[] { LockHolder.class };
        Object[] args = new Object[] { lockHolder };
        TargetObjectSelector tos = new LockPersistenceManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAllLocksForLockHolder", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (List<Lock>) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<Lock> getAllLocksForLockAcquirer(LockAcquirer lockAcquirer) {
        Class[] types = new Class[] { LockAcquirer.class };
        Object[] args = new Object[] { lockAcquirer };
        TargetObjectSelector tos = new LockPersistenceManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAllLocksForLockAcquirer", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (List<Lock>) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<Lock> getAllLocksForResource(Resource resource) {
        Class[] types = new Class[] { Resource.class };
        Object[] args = new Object[] { resource };
        TargetObjectSelector tos = new LockPersistenceManagerTargetObjectSelector();
        // The operation name is a plain string that the compiler does not check, so renaming the
        // interface method leaves this literal unchanged.
        MethodCall methodCall = new MethodCall("getAllLocksForResource", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (List<Lock>) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<Lock> getAllLocksForResourceType(ResourceType resourceType) {
        Class[] types = new Class[] { ResourceType.class };
        Object[] args = new Object[] { resourceType };
        TargetObjectSelector tos = new LockPersistenceManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getAllLocksForResourceType", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (List<Lock>) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<LockHolder> getAllLockHolders() {
        Class[] types = new Class[] { };
        Object[] args = new Object[] { };
        TargetObjectSelector tos = new LockPersistenceManagerTargetObjectSelector();
        // Same no-argument shape as getAllLocks, but the reply is cast to a list of LockHolder.
        MethodCall methodCall = new MethodCall("getAllLockHolders", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (List<LockHolder>) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.commons.locking.LockPersistenceManager#lockAcquired(com.torrotix.commons.locking.Lock)
     */
    public void lockAcquired(Lock lock) {
        // Throws unconditionally, as do the three callbacks after it; nothing is sent to the
        // server.
        throw new UnsupportedOperationException("lockAcquired() not supported");
    }

    /**
     * @see com.torrotix.commons.locking.LockPersistenceManager#lockReleased(com.torrotix.commons.locking.Lock)
     */
    public void lockReleased(Lock lock) {
        throw new UnsupportedOperationException("lockReleased() not supported");
    }

    /**
     * @see com.torrotix.commons.locking.LockPersistenceManager#resourceAcquired(com.torrotix.commons.locking.Lock, com.torrotix.commons.locking.Resource)
     */
    public void resourceAcquired(Lock lock, Resource resource) {
        throw new UnsupportedOperationException("resourceAcquired() not supported");
    }

    /**
     * @see com.torrotix.commons.locking.LockPersistenceManager#resourceReleased(com.torrotix.commons.locking.Lock, com.torrotix.commons.locking.Resource)
     */
    public void resourceReleased(Lock lock, Resource resource) {
        throw new UnsupportedOperationException("resourceReleased() not supported");
    }

    /**
     * {@inheritDoc}
     */
    public int getNumberOfLocksOnResource(Resource resource) {
        Class[] types = new Class[] { Resource.class };
        Object[] args = new Object[] { resource };
        TargetObjectSelector tos = new LockPersistenceManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getNumberOfLocksOnResource", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The reply comes back as a boxed Integer, and returning it unboxes it to int inside
            // the try, so a failure at that point is wrapped as well.
            Integer result = (Integer) methodCallResult.replay();
            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAvailable(Resource resource, boolean errorWarnings) {
        // The type array uses the primitive boolean.class, while the argument array holds
        // errorWarnings autoboxed to Boolean because an Object array cannot hold primitives.
        Class[] types = new Class[] { Resource.class, boolean.class };
        Object[] args = new Object[] { resource, errorWarnings };
        TargetObjectSelector tos = new LockPersistenceManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isAvailable", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isResourceAcquired(LockAcquirer lockAcquirer, Resource resource) {
        // Argument order is acquirer then resource, and the type array lists them in that same
        // order.
        Class[] types = new Class[] { LockAcquirer.class, Resource.class };
        Object[] args = new Object[] { lockAcquirer, resource };
        TargetObjectSelector tos = new LockPersistenceManagerTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isResourceAcquired", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
}
