/*
 * Holds either one fixed lockable resource or a script that chooses the resource when asked, and
 * the two setters refuse to let both be set. A fixed resource is kept as a persistent handle plus
 * a transient cached object. getLockableResource runs the script again on every call. A script may
 * return a LockableResource or a resource name, and a name with no stored resource creates and
 * commits a new one. For a fixed reference the handle is dereferenced on first use and the result
 * is cached.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;

/**
 * Contains a reference to a lockable resource.
 */
public class LockableResourceRef
extends AbstractPersistentDependent {
    /**
     * Persisted form of a fixed resource; it stays null for scripted references.
     */
    Handle lockResHandle = null;
    /**
     * Not serialized, so after a restore it is null until getLockableResource rebuilds it from
     * lockResHandle.
     */
    private transient LockableResource lockRes = null;
    String script;
    boolean exclusive;

    

    public LockableResourceRef(String script) {
        setScript(script);
    }
    
    public LockableResourceRef(LockableResource lockRes) {
        setLockableResource(lockRes);
    }
    
    /**
     * Sets only the handle, with no script and without loading the resource; the load waits for
     * the first getLockableResource.
     */
    protected LockableResourceRef(Handle lockResHandle) {
        this.lockResHandle = lockResHandle;
    }
    
    public boolean isScripted() {
        return script != null;
    }
    
    public String getScript() {
        return script;
    }
    
    public boolean isExclusive() {
        return exclusive;
    }
    
    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }
    
    /**
     * setScript(null) leaves script null, so a later setLockableResource is still allowed.
     */
    public void setScript(String script) {
        if (lockResHandle != null) {
            throw new IllegalStateException(
                    "Unable to set a script on when a specific LockableResource has been defined.");
        }
        this.script = script;
    }
    
    public void setLockableResource(LockableResource lockRes) {
        if (script != null) {
            throw new IllegalStateException(
                    "Unable to set a specific LockableResource when a script has been defined.");
        }
        // The object and its handle are set together, so getLockableResource returns this object
        // without a dereference.
        this.lockRes = lockRes;
        lockResHandle = Handle.valueOf(lockRes);
    }
    
    public LockableResource getLockableResource() {
        if (isScripted()) {
            // Evaluated with no named arguments on every call, so the chosen resource can differ
            // between calls and overwrites the cache each time.
            Object scriptResult = ScriptEvaluator.evaluate(script, new String[0], new Object[0]);
            if (scriptResult instanceof String) {
                String resName = (String)scriptResult;
                try {
                    lockRes = LockableResourceFactory.getInstance().restoreForName(resName);
                    if (lockRes == null) {
                        lockRes = new LockableResource(resName);
                        // An unknown name is stored as a new resource and the current unit of work
                        // is committed inside this getter.
                        lockRes.store();
                        UnitOfWork.getCurrent().commit();
                        
                    }
                }
                catch (PersistenceException e) {
                    // The checked exception is rethrown unchecked so the getter needs no throws
                    // clause.
                    throw new PersistenceRuntimeException(e.getMessage(), e);
                }
            }
            else if (scriptResult instanceof LockableResource) {
                lockRes = (LockableResource)scriptResult;
            }
            else {
                // Any other result, null included, is rejected; the message gives the returned
                // class name or "null".
                throw new IllegalStateException("Lockable Resource Script should return a LockableResource "
                        + "object or the name of one (returned object of type " 
                        + (scriptResult == null ? null : scriptResult.getClass().getName()) 
                        + ")");
            }
        }
        else if (lockRes == null && lockResHandle != null) {
            // Dereferenced only while the cache is empty; later calls return the cached object.
            lockRes = (LockableResource)lockResHandle.dereference();
        }
        return lockRes;
    }
}
