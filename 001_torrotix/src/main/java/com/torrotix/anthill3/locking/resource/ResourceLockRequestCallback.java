package com.torrotix.anthill3.locking.resource;

import com.torrotix.anthill3.locking.MultiLockRequest;

import java.util.List;

/**
 * Told the outcome of a {@link ResourceMultiLockRequest}: all its locks, or why it will never be
 * granted ({@link com.torrotix.anthill3.locking.RequestCancelledException} if cancelled).
 */
public interface ResourceLockRequestCallback {

    public void success(List<ResourceGrantedLock> locks);

    public void failure(MultiLockRequest<ResourceGrantedLock> request, Throwable throwable);
}
