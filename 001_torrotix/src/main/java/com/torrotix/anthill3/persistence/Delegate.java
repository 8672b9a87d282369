/*
 * Describes a method call by target class, method name, parameter types and arguments, and
 * post-processes what that call returns against a UnitOfWork. handleResult walks a result
 * recursively through arrays, lists and QueryResult pages. It replaces each Persistent with the
 * instance the unit of work already caches under the same Handle, or caches the new one and runs
 * its postRestore hook. Subclasses supply the call description and may mark the call as writing by
 * overriding isReadOnly.
 */
package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.commons.util.query.QueryResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class Delegate implements Serializable {
    
    /*
     * Class Members
     */
    private static final long serialVersionUID = 3968935533152452280L;

    /*
     * Abstract Methods
     */
    public abstract Class<?> getTargetClass();
    public abstract String getMethodName();
    public abstract Class<?>[] getParameterTypes();
    public abstract Object[] getArguments();
    
    
    /**
     * Defaults to true; a subclass overrides it to mark its call as one that writes.
     */
    public boolean isReadOnly() {
        return true;
    }
    
    /*
     * Helper Methods
     */
    public Object handleResult(Object value, UnitOfWork uow) {
        // Null maps to null, and anything that is not Persistent, an array, a List or a
        // QueryResult throws IllegalArgumentException; this also applies to elements reached by
        // recursion, so a List of Strings fails.
        Object result;
        
        if (value == null) {
            result = null;
        }
        else if (value instanceof Persistent) {
            Persistent target = (Persistent) value;
            Handle handle = Handle.valueOf(target);
            
            // An instance already cached under the same handle wins, so within one unit of work
            // callers see a single object per handle and the freshly loaded copy is dropped.
            Persistent cached = uow.getCachedObject(handle);
            if (cached != null) {
                result = cached;
            }
            else {
                // Caching and postRestore happen only on this branch, when no cached instance was
                // found; the object is cached before its hook runs.
                uow.cacheObject(target);
                result = target;
                
                if (target instanceof LifecycleStoreRestore) {
                    LifecycleStoreRestore lifecycle = (LifecycleStoreRestore)target;
                    lifecycle.postRestore();                        
                }
            }
        }
        else if (value.getClass().isArray()) {
            // Elements are replaced in place, so the caller's own array is changed and then
            // returned.
            Object[] valueArray = (Object[])value;

            for (int i = 0; i < valueArray.length; i++) {
                Object target = valueArray[i];
                Object handledResult = handleResult(target, uow);
                
                // Writes back only when recursion produced a different instance, leaving other
                // slots untouched.
                if (!identity(handledResult, target)) {
                    valueArray[i] = handledResult; 
                }
            }
            
            result = valueArray;
        }
        else if (List.class.isInstance(value)) {
            List<Object> valueList = List.class.cast(value);

            // ListIterator.set edits the list during the walk, so the list must support set; the
            // same list object is returned.
            final ListIterator<Object> itr = valueList.listIterator();
            
            while (itr.hasNext()) {
                Object target = itr.next();
                Object handledResult = handleResult(target, uow);
                
                if (!identity(handledResult, target)) {
                    itr.set(handledResult); 
                }
            }
            
            result = valueList;
        }
        else if (QueryResult.class.isInstance(value)) {
            QueryResult<Object> queryResult = QueryResult.class.cast(value);
            
            // Builds a new list and installs it with setResults rather than editing the page's
            // existing list.
            List<Object> valueList = new ArrayList<Object>();
            
            final ListIterator<Object> itr = queryResult.getResults().listIterator();
            
            while (itr.hasNext()) {
                Object target = itr.next();
                Object handledResult = handleResult(target, uow);
                valueList.add(handledResult);
            }
            
            queryResult.setResults(valueList);
            result = queryResult;
        }
        else {
            throw new IllegalArgumentException("Delegate unable to handle results of type '" + value.getClass().getName() + "'.");
        }
        
        return result;
    }
    
    /**
     * Judged by the runtime class alone: true for Persistent or arrays of it at any depth, false
     * for an Object[] that merely holds Persistent elements.
     */
    protected boolean isValuePersistent(Object value) {
        return value != null && isTypePersistent(value.getClass());
    }
    
    protected boolean isTypePersistent(Class<?> clazz) {
        // componentType is null for non-arrays, but isArray is tested before recursing, so null is
        // never passed down.
        Class<?> componentType = clazz.getComponentType();
        
        final boolean isPersistent = Persistent.class.isAssignableFrom(clazz) ||
                (clazz.isArray() && isTypePersistent(componentType));
        
        return isPersistent;
    }
    
    /**
     * Reference equality; lets handleResult skip write-backs when an element came back as the same
     * object.
     */
    boolean identity(Object obj1, Object obj2) {
        return obj1 == obj2;
    }
}
