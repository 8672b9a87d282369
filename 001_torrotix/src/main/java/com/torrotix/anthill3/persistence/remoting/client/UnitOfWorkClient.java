/*
 * Implements the client-side unit of work by passing commits, restores and delegates to a
 * RemoteUnitOfWorkServiceClient and reconciling the answers with the object cache inherited from
 * UnitOfWork. commit0 sends the new, updated and deleted objects together with the original-state
 * map. It then writes the returned ids and versions back onto the same instances, fixates their
 * persistent collections and fires postStore. Restores check the cache first and cache what comes
 * back. Delegate results have their dependents' owners swapped for cached instances, so objects
 * already held are reused rather than duplicated. getUser reads the user from the service client.
 */
package com.torrotix.anthill3.persistence.remoting.client;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.anthill3.domain.persistent.PersistentDependentOwner;
import com.torrotix.anthill3.domain.persistent.RestoreNamedHandleDelegate;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.remoting.common.CommitRequest;
import com.torrotix.anthill3.persistence.remoting.common.CommitResponse;
import com.torrotix.anthill3.persistence.remoting.devilfish.RemoteUnitOfWorkServiceClient;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.persistence.collections.PersistentSet;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class UnitOfWorkClient
extends UnitOfWork {
    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(UnitOfWorkClient.class);

    /**
     * Instance variable
     */
    private RemoteUnitOfWorkServiceClient client = null;

    /**
     * Constructor
     * @param client
     */
    public UnitOfWorkClient(RemoteUnitOfWorkServiceClient client) {
        // Takes the initial user from the service client, so a null client fails here with a
        // NullPointerException before the field is set.
        super(client.getUser());
        
        this.client = client;
        
        // Binds the instance to whichever thread constructs it, as a side effect of construction.
        UnitOfWork.bind2thread(this, Thread.currentThread());
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.persistence.UnitOfWork#commit0(java.util.List, java.util.List, java.util.List)
     */
    @SuppressWarnings("unchecked")
    protected void commit0(List<Persistent> newObjectList, List<Persistent> updatedObjectList, List<Persistent> deletedObjectList)
    throws PersistenceException {

        if (client != null) {
            // The arrays are sized exactly, so toArray fills and returns these same arrays. Their
            // order fixes the index pairing with the response arrays below.
            Persistent[] newArray = new Persistent[newObjectList.size()];
            newArray = newObjectList.toArray(newArray);

            Persistent[] updatedArray = new Persistent[updatedObjectList.size()];
            updatedArray = updatedObjectList.toArray(updatedArray);

            Persistent[] deletedArray = new Persistent[deletedObjectList.size()];
            deletedArray = deletedObjectList.toArray(deletedArray);

            // The request copies the three arrays but keeps the base class's original-state map by
            // reference.
            CommitRequest request = new CommitRequest(newArray, updatedArray, deletedArray,
                getOriginalStateMap());
            try {
                // One call commits the whole batch. If it throws a checked exception, no ids,
                // versions or postStore callbacks are applied.
                CommitResponse response = client.commit(request);

                Long[] idArray = response.getIdArray();
                // idArray[i] is applied to newArray[i], so the response must list ids in request
                // order. For example, new objects A and B with returned ids 41 and 42 give A id 41
                // and B id 42. An idArray longer than newArray throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < idArray.length; i++) {
                    newArray[i].setId(idArray[i]);
                    newArray[i].resetState();
                    // Fixates any PersistentList, PersistentSet or PersistentMap field values of
                    // the object just stored.
                    fixatePersistentCollections(newArray[i]);
                }

                // Versions pair with updated objects by index in the same way. Deleted objects get
                // neither an id nor a version here.
                long[] verArray = response.getVerArray();
                for (int i = 0; i < verArray.length; i++) {
                    updatedArray[i].setVer(verArray[i]);
                    updatedArray[i].resetState();
                    fixatePersistentCollections(updatedArray[i]);
                }
                
                // postStore runs only after every new and updated object has its id or version, so
                // a callback sees the whole committed batch. New objects are notified before
                // updated ones.
                for (Persistent element : newObjectList) {                    
                    if(element instanceof LifecycleStoreRestore) {
                        LifecycleStoreRestore lifecycle = (LifecycleStoreRestore)element;
                        lifecycle.postStore();
                    }
                }
                
                for (Persistent element : updatedObjectList) {                    
                    if(element instanceof LifecycleStoreRestore) {
                        LifecycleStoreRestore lifecycle = (LifecycleStoreRestore)element;
                        lifecycle.postStore();
                    }
                }
            }
            catch (IOException e) {
                // Each of the three checked failures is wrapped unchanged in a
                // PersistenceException, as in every commit, restore and delegate call in this
                // class.
                throw new PersistenceException(e);
            }
            catch (AuthorizationException e) {
                throw new PersistenceException(e);
            }
            catch (InternalServiceException e) {
                throw new PersistenceException(e);
            }
        }
    }

    /**
     * Walks every field in the object's class metadata. isAssignableFrom tests whether the
     * declared field type is the collection type or a supertype of it. instanceof then checks the
     * actual value, so nulls and other implementations are skipped. The branches are exclusive and
     * tried in list, set, map order, so a field declared as Object only ever enters the list
     * branch.
     */
    private void fixatePersistentCollections(Persistent persistent) {
        ClassMetaData cmd = ClassMetaData.getFor(persistent);
        FieldMetaData[] fmdArray = cmd.getFieldMetaDataArray();

        for (FieldMetaData element : fmdArray) {
            if (element.getField().getType().isAssignableFrom(PersistentList.class)) {
                Object listObj = element.extractValue(persistent);
                if (listObj instanceof PersistentList) {
                    ((PersistentList) listObj).fixate();
                }
            }
            else if (element.getField().getType().isAssignableFrom(PersistentSet.class)) {
                Object setObj = element.extractValue(persistent);
                if (setObj instanceof PersistentSet) {
                    ((PersistentSet) setObj).fixate();
                }
            }
            else if (element.getField().getType().isAssignableFrom(PersistentMap.class)) {
                Object mapObj = element.extractValue(persistent);
                if (mapObj instanceof PersistentMap) {
                    ((PersistentMap) mapObj).fixate();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <P extends Persistent> P restore0(Class<P> clazz, Long id)
    throws PersistenceException {
        // A cache hit returns without contacting the service. A miss fetches the object and caches
        // it, so later restores of the same class and id return this instance.
        P result = (P) getCachedObject(clazz, id);

        if ((result == null) && (client != null)) {
            try {
                result = (P) client.restore(clazz, id);
            }
            catch (IOException e) {
                throw new PersistenceException(e);
            }
            catch (AuthorizationException e) {
                throw new PersistenceException(e);
            }
            catch (InternalServiceException e) {
                throw new PersistenceException(e);
            }
            cacheObject(result);
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    protected NamedHandle restoreNamedHandle0(Class clazz, Long id)
    throws PersistenceException {
        NamedHandle result = null;
        if (client != null) {
            try {
                // Named handles are fetched by running a RestoreNamedHandleDelegate on the service
                // rather than through a dedicated call. They are neither looked up in nor added to
                // the cache.
                RestoreNamedHandleDelegate delegate = new RestoreNamedHandleDelegate(clazz, id);
                result = (NamedHandle) client.executeDelegate(delegate);
            }
            catch (IOException e) {
                throw new PersistenceException(e);
            }
            catch (AuthorizationException e) {
                throw new PersistenceException(e);
            }
            catch (InternalServiceException e) {
                throw new PersistenceException(e);
            }
        }

        return result;
    }

    protected Persistent[] restoreAll0(@SuppressWarnings("unchecked") Class clazz)
    throws PersistenceException {
        // Stays null when there is no client, whereas an empty answer from the service yields an
        // empty array.
        Persistent[] result = null;
        if (client != null) {
            try {
                result = client.restoreAll(clazz);
            }
            catch (IOException e) {
                throw new PersistenceException(e);
            }
            catch (AuthorizationException e) {
                throw new PersistenceException(e);
            }
            catch (InternalServiceException e) {
                throw new PersistenceException(e);
            }

            // prefer already cached instances over the freshly restored ones
            Persistent temp = null;
            // Example: the service returns ids 3 and 5, and the cache already holds id 5. Slot 0
            // keeps the new object for 3 and caches it. Slot 1 is replaced by the cached instance
            // for 5, and the fresh copy is discarded.
            for (int i = 0; i < result.length; ++i) {
                Long id = result[i].getId();

                temp = getCachedObject(clazz, id);
                if (temp == null) {
                    temp = result[i];
                    cacheObject(temp);
                }

                result[i] = temp;
            }
        }

        return result;
    }

    public Object executeDelegate0(Delegate delegate)
    throws PersistenceException {
        Object result = null;

        if (client != null) {
            try {
                result = client.executeDelegate(delegate);
            }
            catch (IOException e) {
                throw new PersistenceException(e);
            }
            catch (AuthorizationException e) {
                throw new PersistenceException(e);
            }
            catch (InternalServiceException e) {
                throw new PersistenceException(e);
            }
        }
        
        // Owner rewriting runs even without a client; a null result passes straight through.
        rewritePersistentDependentOwner(result);

        return result;
    }
    
    /**
     * @param value
     */
    void rewritePersistentDependentOwner(Object value) {
        // Recursively replaces each PersistentDependent's owner with the cached instance that has
        // the same Handle, so delegate results point at objects this unit of work already holds.
        // Owners that are not Persistent, or are not cached, are left as returned.
        if (value != null) {
            if (value instanceof PersistentDependent) {
                PersistentDependent dependent = (PersistentDependent) value;
                PersistentDependentOwner owner = dependent.getOwner();
                if (owner != null && owner instanceof Persistent) {
                    Persistent persistentOwner = (Persistent) owner;
                    Persistent cachedOwner = getCachedObject(Handle.valueOf(persistentOwner));
                    if (cachedOwner != null) {
                        dependent.setOwner(cachedOwner);
                    }
                }
            }
            else if (value.getClass().isArray() && PersistentDependent.class.isAssignableFrom(value.getClass().getComponentType())) {
                Object[] valueArray = (Object[]) value;
                for(Object arrayValue : valueArray) {
                    rewritePersistentDependentOwner(arrayValue);
                }
            }
            else if (Collection.class.isInstance(value)) {
                @SuppressWarnings("unchecked")
                Collection<Object> valueList = Collection.class.cast(value);
                for(Object listValue : valueList) {
                    rewritePersistentDependentOwner(listValue);
                }
            }
        }
    }

    protected boolean securityCheck(Persistent p, String action)
    throws PersistenceException {
        return true;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.persistence.UnitOfWork#getUser()
     */
    @Override
    public User getUser() {
        // Reads the user from the service client rather than the value given to the base
        // constructor, and setUser compares against this value.
        return client.getUser();
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.persistence.UnitOfWork#setUser(com.torrotix.anthill3.domain.security.User)
     */
    @Override
    public void setUser(User user)
    throws AuthorizationRuntimeException {
        // A user equal to the current one changes nothing and makes no switchUser call.
        if (!ObjectUtil.isEqual(user, getUser())) {
            if (client != null) {
                try {
                    // The client is switched before the base class is updated. If switchUser
                    // throws, super.setUser is skipped and the base class keeps the previous user.
                    this.client.switchUser(user);
                }
                catch (IOException e) {
                    // setUser cannot declare these checked exceptions, so transport and service
                    // failures become PersistenceRuntimeException and authorization failures
                    // become AuthorizationRuntimeException.
                    throw new PersistenceRuntimeException(e);
                }
                catch (InternalServiceException e) {
                    throw new PersistenceRuntimeException(e);
                }
                catch (AuthorizationException e) {
                    throw new AuthorizationRuntimeException(e);
                }
            }

            super.setUser(user);
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.persistence.UnitOfWork#close0()
     */
    @Override
    protected void close0() {
    }
}
