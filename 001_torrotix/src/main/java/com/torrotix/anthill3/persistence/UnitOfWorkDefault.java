/*
 * Carries out the database side of a unit of work through a Spring PlatformTransactionManager.
 * commit0 writes the queued new, updated and deleted objects in one read-write transaction.
 * restore0, restoreNamedHandle0, restoreAll0 and executeDelegate0 each wrap a single Dao call in
 * their own transaction, which is read-only except for a delegate that is not read-only. Each
 * transactional block has the same shape: begin, run the Dao work, commit, and on any Throwable
 * roll back and rethrow as PersistenceException. restore0 and restoreAll0 check the inherited
 * object cache and add freshly read objects to it, and lifecycle callbacks run before and after
 * the database work.
 */
package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.audit.AuditUnitOfWork;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.IdentityGenerator;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreNamedHandleDelegate;
import com.torrotix.anthill3.domain.security.User;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * An implementation of UnitOfWork that uses a Spring
 * TransactionManager.  Extends from UnitOfWork.
 *
 */
public class UnitOfWorkDefault extends UnitOfWork {

    /*----------------------------------------------------------
     * Class data
     *---------------------------------------------------------*/
    private static final Logger log = Logger.getLogger(UnitOfWorkDefault.class);


    /*----------------------------------------------------------
     * Inst data
     *---------------------------------------------------------*/
    private final PlatformTransactionManager transactionManager;


    /*----------------------------------------------------------
     * Constructors
     *---------------------------------------------------------*/
    /**
     * Create an instance of UnitOfWorkDefault.
     * @param transactionManager PlatformTransactionManager to use
     * @param user User associated with this Unit of Work
     */
    protected UnitOfWorkDefault(PlatformTransactionManager transactionManager,
                                User user) {
        super(user);
        // Every TransactionStatus begun in this class comes from this manager and is handed back
        // to it for commit or rollback.
        this.transactionManager = transactionManager;
    }




    /**
     * Commit operation performed in a transaction.  This method
     * is called by the abstract superclass.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void commit0(List<Persistent> newObjectList,
                           List<Persistent> updatedObjectList,
                           List<Persistent> deletedObjectList) throws PersistenceException  {

        // Read once into a local, so the many trace calls below test a flag instead of asking the
        // logger each time.
        boolean isTraceEnabled = log.isTraceEnabled();
        if (isTraceEnabled) {
            log.trace("commit0() start");
        }

        // nothing to commit, bail out
        if (updatedObjectList.isEmpty() &&
            newObjectList.isEmpty() &&
            deletedObjectList.isEmpty()) {
            if (isTraceEnabled) {
                log.trace("commit0() nothing to commit");
            }
            // Returning here skips auditing, the lifecycle callbacks and opening a transaction.
            return;
        }

        // Auditing happens before any preStore callback and before identities are assigned, so it
        // sees the objects as they were queued. A null audit unit turns off both this step and the
        // store at the end.
        AuditUnitOfWork auditUnitOfWork = getAuditUnitOfWork();
        if (auditUnitOfWork != null) {
            // The three lists are merged into one set. An object that sits in more than one list,
            // by its equals and hashCode, is passed to the audit once.
            Set<Persistent> rootEntitySet = new HashSet<Persistent>(); 
            rootEntitySet.addAll(newObjectList);
            rootEntitySet.addAll(updatedObjectList);
            rootEntitySet.addAll(deletedObjectList);
            auditUnitOfWork.auditTransaction(rootEntitySet, getOriginalStateMap());
            if (isTraceEnabled) {
                log.trace("AuditUnitOfWork:" + auditUnitOfWork.toString());
            }
        }
        
        // pre-store operations
        for (Persistent object : newObjectList) {
            // The preStore and preDelete hooks run before the transaction is opened. If one
            // throws, nothing has been written and nothing needs to be rolled back, but the audit
            // step above has already run.
            if (object instanceof LifecycleStoreRestore) {
                LifecycleStoreRestore lifecycle = (LifecycleStoreRestore)object;
                lifecycle.preStore();
            }
        }

        for (Persistent object : updatedObjectList) {
            if (object instanceof LifecycleStoreRestore) {
                LifecycleStoreRestore lifecycle = (LifecycleStoreRestore)object;
                lifecycle.preStore();
            }
        }

        for (Persistent object : deletedObjectList) {
            if (object instanceof LifecycleDelete) {
                LifecycleDelete lifecycle = (LifecycleDelete)object;
                lifecycle.preDelete();
            }
        }


        if (isTraceEnabled) {
            log.trace("commit0() newObjects[" + newObjectList.size() + "], " +
                      "updatedObjects[" + updatedObjectList.size() + "], " +
                      "deletedObjects[" + deletedObjectList.size() + "]");
        }

        // Begun outside the main try, so a failure to begin is wrapped here and never reaches the
        // rollback calls with a null status.
        TransactionStatus status = null;
        try {
            status = beginTransaction();
            if (isTraceEnabled) {
                log.trace("commit0() transaction started");
            }
        }
        catch (RuntimeException re) {
            throw new PersistenceException("Error beginning database transaction: " + re.getMessage(), re);
        }

        // All writes share this one transaction, in a fixed order: identities, inserts, updates,
        // deletes. A failure at any step rolls back everything written so far in this call.
        try {
            // assign an identity to each new object
            for (Persistent object : newObjectList) {
                // Each new object gets its own generator lookup. Identities are assigned inside
                // the transaction, so a generator that draws from the database takes part in the
                // rollback.
                IdentityGenerator generator = IdentityGenerator.getGenerator(object);
                
                if (isTraceEnabled) {
                    log.trace("ActionScope.commit() generator: " + generator);
                }
                generator.assignIdentity(object);
            }
            if (isTraceEnabled) {
                log.trace("commit0() identities assigned");
            }

            // Runs after every new object has its identity and before any Dao write. New objects
            // first carry the ids that getCachedObject lookups use at this point.
            rebuildCache();

            // store new objs
            for (Persistent object : newObjectList) {
                Dao dao = getDao(object);
                // The user is set again before every Dao call, so whatever Dao getDao returns acts
                // for this unit of work's user.
                dao.setUser(getUser());
                dao.insert(object);
            }

            if (isTraceEnabled) {
                log.trace("commit0() new inserted");
            }

            // store updated objs
            for (Persistent object : updatedObjectList) {
                Dao dao = getDao(object);
                dao.setUser(getUser());
                dao.update(object);
            }

            if (isTraceEnabled) {
                log.trace("commit0() dirty updated");
            }

            // delete deleted objs
            for (Persistent object : deletedObjectList) {
                Dao dao = getDao(object);
                dao.setUser(getUser());
                dao.delete(object);
            }

            if (isTraceEnabled) {
                log.trace("commit0() deleted deleted");
                log.trace("commit0() status: " + status);
                log.trace("commit0() status.isNewTransaction(): " + status.isNewTransaction());
            }
            // Only a commit that returns normally lets the post-store callbacks and the audit
            // store below run.
            transactionManager.commit(status);
            if (isTraceEnabled) {
                log.trace("commit0() transaction committed");
            }
        }
        catch (PersistenceException e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                // A failed rollback is only logged, so the caller still gets the exception that
                // caused the rollback, not the rollback error.
                log.error("Error on database transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            // A PersistenceException is rethrown unchanged after the rollback.
            throw e;
        }
        catch (RuntimeException e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on database transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            // Other runtime exceptions are wrapped, keeping their message and cause.
            throw new PersistenceException(e.getMessage(), e);
        }
        catch (Throwable e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            // Checked exceptions and Errors also lead to a rollback, and are wrapped the same way
            // as runtime exceptions.
            throw new PersistenceException(e.getMessage(), e);
        }

        // post-store operations
        for (Persistent object : newObjectList) {
             // The postStore and postDelete hooks run after the commit, outside any transaction.
             // If one throws, the data stays committed, and the hooks later in the order and the
             // audit store are skipped.
             if (object instanceof LifecycleStoreRestore) {
                 LifecycleStoreRestore lifecycle = (LifecycleStoreRestore)object;
                 lifecycle.postStore();
             }
        }

        for (Persistent object : updatedObjectList) {
             if (object instanceof LifecycleStoreRestore) {
                 LifecycleStoreRestore lifecycle = (LifecycleStoreRestore)object;
                 lifecycle.postStore();
             }
        }

        for (Persistent object : deletedObjectList) {
             if (object instanceof LifecycleDelete) {
                 LifecycleDelete lifecycle = (LifecycleDelete)object;
                 lifecycle.postDelete();
             }
        }
        
        if (auditUnitOfWork != null) {
            // The audit is stored after the commit and outside it. It is reached only when the
            // commit and every post hook have succeeded.
            auditUnitOfWork.store();
        }
    }

    /**
     * Do the restore when not caught in the cache
     * @param clazz class of the persistent object
     * @param id database identifier
     * @return the persistent object
     * @throws PersistenceException
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <P extends Persistent> P restore0(Class<P> clazz, Long id)
    throws PersistenceException {
        // A cache hit skips the Dao and the transaction altogether. The postRestore call at the
        // end still runs for it, so that hook fires on every restore0 call that returns the
        // object, not just the first one.
        P result = (P)getCachedObject(clazz, id);
        if (result == null) {
            TransactionStatus status = null;
            try {
                // Read-only transaction: restoring only reads.
                status = beginReadTransaction();
            }
            catch (RuntimeException re) {
                throw new PersistenceException("Error beginning database transaction: " + re.getMessage(), re);
            }
            try {
                Dao dao = getDao(clazz);
                dao.setUser(getUser());

                // A null result, meaning no row was found, is neither checked nor cached, and the
                // transaction is still committed.
                result = (P)dao.restore(id);
                if (result != null) {
                    // A freshly loaded object must come back clean. A deleted, dirty or new flag
                    // means the Dao built it wrongly, so the read is rolled back and the object is
                    // never cached.
                    if (result.isDeleted()) {
                        throw new PersistenceException("Restore of object type " +
                                                       clazz.getName() +
                                                       " is incorrect and returned object marked as deleted.");
                    }
                    else if (result.isDirty()) {
                        throw new PersistenceException("Restore of object type " +
                                                       clazz.getName() +
                                                       " is incorrect and returned object marked as modified.");
                    }
                    else if (result.isNew()) {
                        throw new PersistenceException("Restore of object type " +
                                                       clazz.getName() +
                                                       " is incorrect and returned object marked as new.");
                    }
                    else {
                        // Cached before the commit. Later restore0 or restoreAll0 calls for the
                        // same class and id get this instance back.
                        cacheObject(result);
                    }
                }

                transactionManager.commit(status);
            }
            catch (PersistenceException e) {
                try {
                    transactionManager.rollback(status);
                }
                catch (RuntimeException re) {
                    log.error("Error on database transaction rollback after an error: " +
                              re.getMessage(), re);
                }
                throw e;
            }
            catch (RuntimeException e) {
                try {
                    transactionManager.rollback(status);
                }
                catch (RuntimeException re) {
                    log.error("Error on database transaction rollback after an error: " +
                              re.getMessage(), re);
                }
                throw new PersistenceException(e.getMessage(), e);
            }
            catch (Throwable e) {
                try {
                    transactionManager.rollback(status);
                }
                catch (RuntimeException re) {
                    log.error("Error on transaction rollback after an error: " +
                              re.getMessage(), re);
                }
                throw new PersistenceException(e.getMessage(), e);
            }
        }

        // isInstance is false for null, so a missing object gets no callback and null is returned.
        if (LifecycleStoreRestore.class.isInstance(result)) {
            LifecycleStoreRestore lifecycle = (LifecycleStoreRestore)result;
            lifecycle.postRestore();
        }

        return result;
    }

    /**
     * Restore operation performed in a transaction.  This method
     * is called by the abstract superclass.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected NamedHandle restoreNamedHandle0(Class clazz, Long id)
    throws PersistenceException {
        // Unlike restore0, there is no cache lookup and no lifecycle callback. Each call reads
        // through the Dao.
        NamedHandle result = null;
        TransactionStatus status = null;
        try {
            status = beginReadTransaction();
        }
        catch (RuntimeException re) {
            throw new PersistenceException("Error beginning database transaction: " + re.getMessage(), re);
        }
        try {
            Dao dao = getDao(clazz);
            dao.setUser(getUser());

            RestoreNamedHandleDelegate delegate =
                new RestoreNamedHandleDelegate(clazz, id);

            // The Dao runs the delegate built from the class and id, and its result is cast to
            // NamedHandle.
            result = (NamedHandle)dao.executeDelegate(delegate);

            transactionManager.commit(status);
        }
        catch (PersistenceException e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on database transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            throw e;
        }
        catch (RuntimeException e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on database transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            throw new PersistenceException(e.getMessage(), e);
        }
        catch (Throwable e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            throw new PersistenceException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Restore All operation performed in a transaction.  This method
     * is called by the abstract superclass.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Persistent[] restoreAll0(Class clazz) throws PersistenceException {
        Persistent[] result = null;
        TransactionStatus status = null;
        try {
            status = beginReadTransaction();
        }
        catch (RuntimeException re) {
            throw new PersistenceException("Error beginning database transaction: " + re.getMessage(), re);
        }
        try {
            Dao dao = getDao(clazz);
            dao.setUser(getUser());

            // Everything is fetched inside the read-only transaction. Cache merging and the
            // callbacks happen after the commit.
            result = dao.restoreAll();
            transactionManager.commit(status);
        }
        catch (PersistenceException e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on database transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            throw e;
        }
        catch (RuntimeException e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on database transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            throw new PersistenceException(e.getMessage(), e);
        }
        catch (Throwable e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            throw new PersistenceException(e.getMessage(), e);
        }

        // For each fetched object, an instance already cached under the same class and id replaces
        // it in the array, so callers share the instance already in use. Only objects that were
        // not cached are added to the cache and get postRestore. Example: fetch [A#1, A#2] with
        // A#1 cached; result[0] becomes the cached A#1 with no callback, while A#2 is cached and
        // gets postRestore.
        Persistent temp = null;
        for (int i = 0; i < result.length; i++) {
            Long id = result[i].getId();
            temp = getCachedObject(clazz, id);
            if (temp == null) {
                temp = result[i];
                cacheObject(temp);

                if (temp instanceof LifecycleStoreRestore) {
                    LifecycleStoreRestore lifecycle = (LifecycleStoreRestore)temp;
                    lifecycle.postRestore();
                }
            }

            result[i] = temp;
        }

        return result;
    }

    /**
     * Execute a delegate in the default transaction manager.
     * This method is called by the abstract superclass.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Object executeDelegate0(Delegate delegate) throws PersistenceException {
        Object result = null;
        TransactionStatus status = null;
        try {
            // The delegate chooses the transaction kind: read-only when isReadOnly is true,
            // read-write otherwise.
            status = delegate.isReadOnly() ? beginReadTransaction() : beginTransaction();
        }
        catch (RuntimeException re) {
            throw new PersistenceException("Error beginning database transaction: " + re.getMessage(), re);
        }
        try {
            Dao dao = getDao((Class) delegate.getTargetClass());
            // A null Dao is reported inside the try, so the transaction that was just begun is
            // rolled back before the exception leaves.
            if (dao == null) {
                throw new PersistenceException("Did not find Dao for class: " + delegate.getTargetClass());
            }

            dao.setUser(getUser());

            result = dao.executeDelegate(delegate);
            transactionManager.commit(status);
        }
        catch (PersistenceException e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on database transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            throw e;
        }
        catch (RuntimeException e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on database transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            throw new PersistenceException(e.getMessage(), e);
        }
        catch (Throwable e) {
            try {
                transactionManager.rollback(status);
            }
            catch (RuntimeException re) {
                log.error("Error on transaction rollback after an error: " +
                          re.getMessage(), re);
            }
            throw new PersistenceException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Begin a transaction in the transaction manager.
     * @throws TransactionException
     */
    private TransactionStatus beginTransaction() throws TransactionException {
        // A default definition uses Spring's PROPAGATION_REQUIRED, so this joins a transaction
        // already active on the thread instead of always starting one. isNewTransaction in the
        // trace line tells which happened.
        DefaultTransactionDefinition definition =
            new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(definition);

        log.trace("beginTransaction() status.isNewTransaction(): " + status.isNewTransaction());

        return status;
    }

    private TransactionStatus beginReadTransaction() throws TransactionException {
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition();
        // The read-only flag is a hint that the transaction manager and the underlying resource
        // may use to optimise. It does not by itself block writes.
        definition.setReadOnly(true);
        TransactionStatus status = transactionManager.getTransaction(definition);

        log.trace("beginReadTransaction() status.isNewTransaction(): " + status.isNewTransaction());

        return status;
    }
}
