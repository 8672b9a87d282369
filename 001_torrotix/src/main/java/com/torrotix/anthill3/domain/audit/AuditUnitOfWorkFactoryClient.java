/*
 * Sends audit queries from a remote client to the AuditUnitOfWorkFactory instance on the other
 * side of an AnthillClient connection, and stores nothing locally. Each query packs the method
 * name, a parameter-type array and an argument array into a MethodCall, runs it through the
 * client, and casts the replayed result to the expected return type. The nested selector travels
 * with each call and names which object the call is invoked on. Any failure, whether in transport,
 * in replay or in the cast, is rethrown as a PersistenceException.
 */
package com.torrotix.anthill3.domain.audit;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.util.Date;

public class AuditUnitOfWorkFactoryClient extends AuditUnitOfWorkFactory {
    
    /**
     * Gives the MethodCall its target: getTargetObject returns whatever
     * AuditUnitOfWorkFactory.getInstance() yields in the process that evaluates it, not this
     * client object. The serialVersionUID field fits it being serialized with the call.
     */
    static class AuditUnitOfWorkFactoryTargetObjectSelector implements TargetObjectSelector {
        private static final long serialVersionUID = 1L;

        @Override
        public Object getTargetObject() {
            Object result = AuditUnitOfWorkFactory.getInstance();
            return result;
        }
    }
    
    /**
     * Fetched once in the constructor. The getAnthillClient accessor below is its only reader in
     * this class.
     */
    private final AnthillClient client;
    
    public AuditUnitOfWorkFactoryClient() {
        this.client = AnthillClient.getInstance();
    }
    
    @Override
    protected void store(AuditUnitOfWork auditUow)
        throws PersistenceException {
        // Always throws, so an audit record cannot be written through this client subclass.
        throw new PersistenceException("AuditUnitOfWorkFactory store() is not allowed from a remote client.");
    }
    
    @Override
    public AuditUnitOfWork[] restoreByCriteria(String userName, Date startTime, Date endTime, Integer start, Integer quantity)
    throws PersistenceException {
        // The name together with this type array picks the overload to invoke. These five types
        // select the five-argument restoreByCriteria, and the entries must line up position by
        // position with args.
        Class<?>[] types = new Class[] {String.class, Date.class, Date.class, Integer.class, Integer.class};
        Object[] args = new Object[] {userName, startTime, endTime, start, quantity};
        TargetObjectSelector tos = new AuditUnitOfWorkFactoryTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("restoreByCriteria", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            // replay hands back the remote method's result. catch Throwable also traps a
            // ClassCastException from the cast on the next line, so a wrong result type surfaces
            // as a PersistenceException.
            methodCallResult = getAnthillClient().executeMethodCall(methodCall); 
            return (AuditUnitOfWork[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new PersistenceException(e);
        }
    }
    
    @Override
    public AuditUnitOfWork[] restoreByCriteria(String userName, Date startTime, Date endTime, Integer start, Integer quantity, Handle entityHandle)
    throws PersistenceException {
        // Handle.class in sixth place selects the six-argument overload. A null entityHandle is
        // still allowed, because the type array identifies the overload, not the runtime class of
        // each argument.
        Class<?>[] types = new Class[] {String.class, Date.class, Date.class, Integer.class, Integer.class, Handle.class};
        Object[] args = new Object[] {userName, startTime, endTime, start, quantity, entityHandle};
        TargetObjectSelector tos = new AuditUnitOfWorkFactoryTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("restoreByCriteria", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall); 
            return (AuditUnitOfWork[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new PersistenceException(e);
        }
    }
    
    @Override
    public String[] getDistinctUserNames()
    throws PersistenceException {
        // Empty type and argument arrays match the no-argument getDistinctUserNames.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new AuditUnitOfWorkFactoryTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getDistinctUserNames", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall); 
            return (String[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new PersistenceException(e);
        }
    }
    
    @Override
    public Integer getCountByCriteria(String userName, Date startTime, Date endTime)
    throws PersistenceException {
        Class<?>[] types = new Class[] {String.class, Date.class, Date.class};
        Object[] args = new Object[] {userName, startTime, endTime};
        TargetObjectSelector tos = new AuditUnitOfWorkFactoryTargetObjectSelector();
        
        MethodCall methodCall = new MethodCall("getCountByCriteria", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = getAnthillClient().executeMethodCall(methodCall); 
            return (Integer) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new PersistenceException(e);
        }
    }
    
    /**
     * Protected accessor used by every remote call, so a subclass can override it to supply a
     * different client.
     */
    protected AnthillClient getAnthillClient() {
        return client;
    }
}
