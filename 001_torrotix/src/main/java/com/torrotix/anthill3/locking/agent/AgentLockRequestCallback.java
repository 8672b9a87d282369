package com.torrotix.anthill3.locking.agent;

import com.torrotix.anthill3.locking.MultiLockRequest;

import java.util.List;

/**
 * Told the outcome of an {@link AgentMultiLockRequest}: the granted lock, or why it will never
 * be granted ({@link com.torrotix.anthill3.locking.RequestCancelledException} if cancelled).
 */
public interface AgentLockRequestCallback {

    public void success(List<AgentGrantedLock> locks);

    public void failure(MultiLockRequest<AgentGrantedLock> request, Throwable throwable);
}
