/*
 * Presents a CommitRequest received over the network as a UnitOfWork. The request's original state
 * map and its new, updated and deleted arrays become the state and lists the base class works
 * from, and auditing is always reported as on. Every restore, commit and delegate hook of its own
 * throws UnsupportedOperationException. The handler therefore never commits it directly: it passes
 * it to UnitOfWork.copy and commits the copy.
 */
package com.torrotix.anthill3.persistence.remoting.devilfish.dvlf;

import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.remoting.common.CommitRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Holds no pending changes of its own; every list and map it returns is read from the request.
 */
public class CommitRequestUnitOfWork extends UnitOfWork {
    
    final CommitRequest request;

    protected CommitRequestUnitOfWork(User user, CommitRequest request) {
        super(user);
        this.request = request;
        // Runs after super(user) has built the base unit of work for the requesting user.
        super.unbindThread();
    }

    @Override
    protected synchronized boolean isAuditing() {
        return true;
    }

    @Override
    protected Map<Object, Object[]> getOriginalStateMap() {
        return request.getOriginalState();
    }

    @Override
    protected List<Persistent> getNewObjectList() {
        // Arrays.asList returns a fixed-size view backed by the request's array, so add or remove
        // on this list throws UnsupportedOperationException, and a null array gives a
        // NullPointerException.
        return Arrays.asList(request.getNewArray());
    }

    @Override
    protected List<Persistent> getDirtyObjectList() {
        return Arrays.asList(request.getUpdatedArray());
    }

    @Override
    protected List<Persistent> getDeletedObjectList() {
        return Arrays.asList(request.getDeletedArray());
    }

    @Override
    protected <P extends Persistent> P restore0(Class<P> clazz, Long id)
            throws PersistenceException {
        throw new UnsupportedOperationException("restore0 not supported on CommitRequestUnitOfWork");
    }

    @Override
    protected NamedHandle restoreNamedHandle0(Class clazz, Long id)
            throws PersistenceException {
        throw new UnsupportedOperationException("restoreNamedHandle0 not supported on CommitRequestUnitOfWork");
    }

    @Override
    protected Persistent[] restoreAll0(Class clazz)
            throws PersistenceException {
        throw new UnsupportedOperationException("restoreAll0 not supported on CommitRequestUnitOfWork");
    }

    @Override
    protected void commit0(List<Persistent> newObjectList,
            List<Persistent> dirtyObjectList,
            List<Persistent> deletedObjectList) throws PersistenceException {
        // The handler commits the copy made by UnitOfWork.copy, so this hook is not reached on
        // that path.
        throw new UnsupportedOperationException("commit0 not supported on CommitRequestUnitOfWork");
    }

    @Override
    protected Object executeDelegate0(Delegate delegate)
            throws PersistenceException {
        throw new UnsupportedOperationException("executeDelegate0 not supported on CommitRequestUnitOfWork");
    }
}
