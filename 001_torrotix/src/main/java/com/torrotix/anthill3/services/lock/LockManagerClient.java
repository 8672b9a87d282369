/*
 * Implements LockManager on the client by turning every lock operation except getHandle into a
 * MethodCall sent through the AnthillClient singleton. Each method packs the target method name,
 * its exact parameter types and the arguments into a MethodCall. It adds a fresh selector that
 * returns the lock manager registered in LockManagerService when it is evaluated. The call is
 * executed, replay() is invoked on the result, and any return value is cast back to the declared
 * type. Every Throwable raised along this path reaches the caller as an AnthillRuntimeException,
 * and the class keeps no state between calls.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockCallback;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.util.List;

/**
 * The client-side object for communicating with the Lock Manager Service.
 */
public class LockManagerClient extends LockManager {
    
    /**
     * Stateless selector handed to each MethodCall; it picks the target lazily, so the lock
     * manager is looked up when getTargetObject is called, not when the call is built.
     */
    static class LockManagerTargetObjectSelector implements TargetObjectSelector {
        private static final long serialVersionUID = 1L;
        
        public Object getTargetObject() {
            // Reads the deprecated single-instance registry, not the agent or resource wrappers;
            // if nothing was registered there, this returns null.
            Object result = LockManagerService.getLockManager();
            return result;
        }
    }
    

    /**
     * Handle returned by getHandle; like the selector it stores nothing and asks
     * LockManagerService on every getLockManager call, so a later registration is seen by handles
     * created earlier.
     */
    static class LockManagerHandleClient
    implements LockManagerHandle {
        private static final long serialVersionUID = 1L;

        
        public LockManager getLockManager() {
            return LockManagerService.getLockManager();
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#abortAcquirerWaitingForLocks(com.torrotix.commons.locking.LockAcquirer)
     */
    @Override
    public void abortAcquirerWaitingForLocks(LockAcquirer acquirer) {
        
        // The types array is passed alongside the name so the call can be matched to one method
        // signature; args must line up with it position by position.
        Class[] types = { LockAcquirer.class };
        Object[] args = { acquirer };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        // The name string must match the LockManager method exactly; renaming that method without
        // updating these strings breaks the call only at run time.
        MethodCall methodCall = new MethodCall("abortAcquirerWaitingForLocks", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            // Anything thrown by this call or by replay() on the next line lands in the catch
            // below.
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return;
        }
        catch (Throwable e) {
            // Catching Throwable wraps checked exceptions, runtime exceptions and errors alike, so
            // callers of this client only ever see AnthillRuntimeException built from the
            // original.
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#acquireLock(com.torrotix.commons.locking.LockAcquirer, com.torrotix.commons.locking.ResourceRequest)
     */
    @Override
    public Lock acquireLock(LockAcquirer acquirer, ResourceRequest request)
        throws InterruptedException {
        
        // LockAcquirer.class comes first so the call matches the overload that returns a Lock, not
        // the LockCallback variant sent under the same name below.
        Class[] types = { LockAcquirer.class, ResourceRequest.class };
        Object[] args = { acquirer, request };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("acquireLock", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            // The cast sits inside the try, so a value of the wrong type also becomes an
            // AnthillRuntimeException; the declared InterruptedException is wrapped the same way
            // rather than rethrown.
            return (Lock) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    
    /**
     * @see com.torrotix.commons.locking.LockManager#acquireLock(com.torrotix.commons.locking.LockCallback, com.torrotix.commons.locking.ResourceRequest)
     */
    public void acquireLock(LockCallback callback, ResourceRequest request) {
        
        // Same method name as the blocking overload; only LockCallback.class in this array tells
        // the two apart, and no value is read back from the result.
        Class[] types = { LockCallback.class, ResourceRequest.class };
        Object[] args = { callback, request };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("acquireLock", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLockHolders()
     */
    public List<LockHolder> getAllLockHolders() {
        
        // No-argument calls still pass empty arrays, not null, for both types and args.
        Class[] types = { };
        Object[] args = { };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getAllLockHolders", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            // Unchecked cast: element types are not verified here, so a list holding other objects
            // fails only later, when an element is used as a LockHolder.
            return (List<LockHolder>) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocks()
     */
    @Override
    public List<Lock> getAllLocks() {
        
        Class[] types = { };
        Object[] args = { };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getAllLocks", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return (List<Lock>) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocksForLockAcquirer(com.torrotix.commons.locking.LockAcquirer)
     */
    @Override
    public List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer) {
        
        Class[] types = { LockAcquirer.class };
        Object[] args = { acquirer };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getAllLocksForLockAcquirer", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return (List<Lock>) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocksForLockHolder(com.torrotix.commons.locking.LockHolder)
     */
    public List<Lock> getAllLocksForLockHolder(LockHolder holder) {
        
        Class[] types = { LockHolder.class };
        Object[] args = { holder };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getAllLocksForLockHolder", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return (List<Lock>) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocksForResource(com.torrotix.commons.locking.Resource)
     */
    public List<Lock> getAllLocksForResource(Resource resource) {
        
        Class[] types = { Resource.class };
        Object[] args = { resource };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getAllLocksForResource", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return (List<Lock>) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocksForResourceType(com.torrotix.commons.locking.ResourceType)
     */
    public List<Lock> getAllLocksForResourceType(ResourceType type) {
        
        // The parameter named type is the ResourceType argument, distinct from the types array
        // that holds its class.
        Class[] types = { ResourceType.class };
        Object[] args = { type };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getAllLocksForResourceType", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return (List<Lock>) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#getHandle()
     */
    public LockManagerHandle getHandle() {
        // Purely local: no MethodCall is made, and each call returns a new handle object.
        return new LockManagerHandleClient();
    }


    /**
     * @see com.torrotix.commons.locking.LockManager#getNumberOfLocksOnResource(com.torrotix.commons.locking.Resource)
     */
    public int getNumberOfLocksOnResource(Resource resource) {
        
        Class[] types = { Resource.class };
        Object[] args = { resource };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getNumberOfLocksOnResource", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            // The Integer is unboxed to int; a null value would throw NullPointerException here,
            // which the catch also wraps.
            return (Integer) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.commons.locking.LockManager#isAvailable(com.torrotix.commons.locking.Resource, boolean)
     */
    public boolean isAvailable(Resource resource, boolean exclusive) {
        
        // boolean.class, not Boolean.class, keeps the primitive parameter type in the signature
        // even though args autoboxes exclusive to a Boolean.
        Class[] types = { Resource.class, boolean.class };
        Object[] args = { resource, exclusive };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("isAvailable", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            // As with the count above, a null result fails on unboxing and is wrapped.
            return (Boolean) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * @see com.torrotix.commons.locking.LockManager#isResourceAcquired(com.torrotix.commons.locking.LockAcquirer, com.torrotix.commons.locking.Resource)
     */
    @Override
    public boolean isResourceAcquired(LockAcquirer acquirer,
                                      Resource resource) {
        
        Class[] types = { LockAcquirer.class, Resource.class };
        Object[] args = { acquirer, resource };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("isResourceAcquired", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return (Boolean) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#notifyNewResourcesAvailable()
     */
    @Override
    public void notifyNewResourcesAvailable() {
        
        // Notification calls return nothing, so the caller sees only success or the wrapped
        // failure.
        Class[] types = { };
        Object[] args = { };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("notifyNewResourcesAvailable", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#notifyAcquirerPriorityChanged()
     */
    public void notifyAcquirerPriorityChanged() {
        
        Class[] types = { };
        Object[] args = { };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("notifyAcquirerPriorityChanged", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#releaseLock(com.torrotix.commons.locking.Lock)
     */
    protected void releaseLock(Lock lock) {
        
        // Protected like releaseResource, yet it still takes the remote path; the Lock argument
        // goes into args as given.
        Class[] types = { Lock.class };
        Object[] args = { lock };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("releaseLock", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#releaseResource(com.torrotix.commons.locking.Lock, com.torrotix.commons.locking.Resource)
     */
    protected void releaseResource(Lock lock, Resource resource) {
        
        // The Lock.class, Resource.class order must match the target signature, since args is
        // built in that same order.
        Class[] types = { Lock.class, Resource.class };
        Object[] args = { lock, resource };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("releaseResource", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#tryAcquireLock(com.torrotix.commons.locking.LockAcquirer, com.torrotix.commons.locking.ResourceRequest, java.lang.Long)
     */
    @Override
    public Lock tryAcquireLock(LockAcquirer acquirer,
                               ResourceRequest request,
                               Long timeout)
        throws InterruptedException {
        
        // Long.class, not long.class, because the timeout parameter is the boxed Long; a null
        // timeout is placed in args as null.
        Class[] types = { LockAcquirer.class, ResourceRequest.class, Long.class };
        Object[] args = { acquirer, request, timeout };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("tryAcquireLock", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            // If the value is null the cast succeeds and null is returned to the caller.
            return (Lock) methodCallResult.getValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    

    /**
     * @see com.torrotix.commons.locking.LockManager#tryAcquireLock(com.torrotix.commons.locking.LockCallback, com.torrotix.commons.locking.ResourceRequest, java.lang.Long)
     */
    public void tryAcquireLock(LockCallback callback,
                               ResourceRequest request,
                               Long timeout) {
        
        // Callback form of the timed acquire; its types array differs from the overload above only
        // in the first entry.
        Class[] types = { LockCallback.class, ResourceRequest.class, Long.class };
        Object[] args = { callback, request, timeout };
        TargetObjectSelector tos = new LockManagerTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("tryAcquireLock", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // Nothing is read from the result after replay().
            methodCallResult.replay();
            return;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
}
