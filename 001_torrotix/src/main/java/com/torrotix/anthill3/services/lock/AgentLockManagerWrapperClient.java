/*
 * Client-side AgentLockManagerWrapper in which only getNumberOfLocksOnAgent does any work. That
 * method builds a MethodCall naming the method, its parameter types and arguments. It pairs the
 * call with a selector whose target object is the agent lock manager from LockManagerService, then
 * executes the call through the AnthillClient instance. Every other method, including the extra
 * getRequestKeysByLockableView, throws UnsupportedOperationException unconditionally.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.RequestKey;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.agent.AgentGrantedLock;
import com.torrotix.anthill3.locking.agent.AgentLockConfig;
import com.torrotix.anthill3.locking.agent.AgentLockState;
import com.torrotix.anthill3.locking.agent.AgentMultiLockRequest;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentLockManagerWrapperClient 
implements AgentLockManagerWrapper {

    /**
     * getTargetObject asks LockManagerService for the agent lock manager each time it is called
     * rather than holding a reference, so the lookup happens wherever the selector is evaluated.
     */
    static class AgentLockManagerWrapperTargetObjectSelector
    implements TargetObjectSelector {
        private static final long serialVersionUID = 1L;

        public Object getTargetObject() {
            Object result = LockManagerService.getAgentLockManager();
            return result;
        }
    }

    /**
     * Issuing requests, like every operation here other than counting locks on an agent, cannot be
     * done through this client.
     */
    @Override
    public RequestKey<AgentGrantedLock> request(
            AgentMultiLockRequest request) {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public Lockable getLockable(Handle handle) {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public void addOrUpdateAgent(Lockable lockable,
            AgentLockConfig lockConfig) {
        throw new UnsupportedOperationException();
        
    }

    @Override
    public Map<Lockable, AgentLockState> getLockStateView() {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public void shutdown()
            throws InterruptedException {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public void setRequestPriority(Handle acquirerHandle, RequestPriority.BasePriority basePriority) {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public boolean isAgentLocked(Handle acquirerHandle, Lockable lockable) {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean isDirectoryLocked(Handle acquirerHandle,
            Lockable lockable, String directory) {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public void cancelRequests(Handle acquirerHandle) {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public List<AgentGrantedLock> getLocks(Handle acquirerHandle) {
        throw new UnsupportedOperationException();
    }
    @Override
    public List<AgentGrantedLock> getLocksOnAgent(Handle agentHandle) {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public void releaseLocks(Handle acquirerHandle) {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public void releaseDirectories(Handle acquirerHandle) {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public void releaseLock(AgentGrantedLock lockBean) {
        throw new UnsupportedOperationException();
        
    }
    @Override
    public int getNumberOfLocksOnAgent(Agent agent) {
        // The type array pairs position by position with args. Together with the method name it
        // identifies the target method, declared as taking Agent even when a subclass instance is
        // passed.
        Class<?>[] types = {
            Agent.class
        };
        Object[] args = {agent};

        TargetObjectSelector tos = new AgentLockManagerWrapperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getNumberOfLocksOnAgent", types, args, tos);
        MethodCallResult methodCallResult = null;
        try {
            // The result is replayed before its value is read. The value is then cast to Integer
            // and unboxed, so a null or non-Integer value throws inside the try and is wrapped by
            // the catch below.
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            methodCallResult.replay();
            return (Integer) methodCallResult.getValue();
        }
        catch (Throwable t) {
            // Every Throwable, including Errors and cast or unboxing failures, is rethrown as an
            // unchecked AnthillRuntimeException, which keeps the interface's signature free of
            // checked exceptions.
            throw new AnthillRuntimeException(t);
        }
    }
    
    @Override
    public Map<Object, Set<AgentGrantedLock>> getLocksByAcquirerView() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Object, Set<RequestKey<AgentGrantedLock>>> getRequestKeysByAcquirerView() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Lockable, Set<AgentGrantedLock>> getLocksByLockableView() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not declared by AgentLockManagerWrapper, so it is reachable only through this class's own
     * type.
     */
    public Map<Lockable, Set<RequestKey<AgentGrantedLock>>> getRequestKeysByLockableView() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<AgentGrantedLock> getLocksView() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<RequestKey<AgentGrantedLock>> getRequestKeysView() {
        throw new UnsupportedOperationException();
    }
}
