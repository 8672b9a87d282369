/*
 * Runs audit operations against storage inside the calling thread's current UnitOfWork. Each
 * operation is wrapped in a delegate that names an operation on AuditUnitOfWork plus its parameter
 * types and arguments. The write uses a write-transaction delegate and the reads use
 * non-persistent delegates. The five-argument query funnels into the six-argument one.
 */
package com.torrotix.anthill3.domain.audit;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.GenericWriteTransactionDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Date;

public class AuditUnitOfWorkFactoryServer extends AuditUnitOfWorkFactory {
    
    @Override
    protected void store(AuditUnitOfWork auditUow)
    throws PersistenceException {
        // resetState runs only after executeDelegate returns normally. If the write throws, the
        // object keeps its current state.
        executeDelegate(new GenericWriteTransactionDelegate(AuditUnitOfWork.class, "store",
            new Class[] { AuditUnitOfWork.class }, auditUow));
        
        auditUow.resetState();
    }
    
    @Override
    public AuditUnitOfWork[] restoreByCriteria(String userName, Date startTime, Date endTime, Integer start, Integer quantity)
    throws PersistenceException {
        // A null entity handle means the query is not narrowed to one entity.
        return restoreByCriteria(userName, startTime, endTime, start, quantity, null);
    }
    
    @Override
    public AuditUnitOfWork[] restoreByCriteria(String userName, Date startTime, Date endTime, Integer start, Integer quantity, Handle entityHandle)
    throws PersistenceException {
        return (AuditUnitOfWork[])
            executeDelegate(new GenericNonPersistentDelegate(AuditUnitOfWork.class, "restoreByCriteria", 
            new Class[] { String.class, Date.class, Date.class, Integer.class, Integer.class, Handle.class}, userName, startTime, endTime, start, quantity, entityHandle));
    }
    
    @Override
    public String[] getDistinctUserNames()
    throws PersistenceException {
        // The delegate names selectDistinctUserNames, not the public method's name, and passes no
        // parameter types.
        return (String[])
            executeDelegate(new GenericNonPersistentDelegate(AuditUnitOfWork.class, "selectDistinctUserNames"));
    }
    
    @Override
    public Integer getCountByCriteria(String userName, Date startTime, Date endTime)
    throws PersistenceException {
        return (Integer)
            executeDelegate(new GenericNonPersistentDelegate(AuditUnitOfWork.class, "getCountByCriteria", 
            new Class[] { String.class, Date.class, Date.class}, userName, startTime, endTime));
    }
    
    /**
     * Requires a current UnitOfWork on this thread, since all three reads and the store go through
     * here. It is protected so a subclass can intercept delegate execution.
     */
    protected Object executeDelegate(Delegate d)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        return uow.executeDelegate(d);
    }
}
