package com.torrotix.commons.fileutils.sync;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read and write locks per directory, for threads of this process: many readers or one writer at
 * a time. Every begin must be followed by the matching end on the same thread.
 */
public class DirectoryAccessSynchronizer {

    private final Map<File, Entry> dir2entry = new HashMap<File, Entry>();

    public DirectoryAccessSynchronizer() {
    }

    public void beginReadAction(File dir)
    throws InterruptedException {
        Entry entry = acquire(dir);
        try {
            entry.lock.readLock().lockInterruptibly();
        }
        catch (InterruptedException e) {
            release(dir);
            throw e;
        }
    }

    /**
     * Ends a read action; does nothing if this thread holds no read lock on the directory (e.g.
     * because beginReadAction was interrupted).
     */
    public void endReadAction(File dir) {
        Entry entry = get(dir);
        if (entry != null && entry.lock.getReadHoldCount() > 0) {
            entry.lock.readLock().unlock();
            release(dir);
        }
    }

    public void beginWriteAction(File dir)
    throws InterruptedException {
        Entry entry = acquire(dir);
        try {
            entry.lock.writeLock().lockInterruptibly();
        }
        catch (InterruptedException e) {
            release(dir);
            throw e;
        }
    }

    /**
     * Ends a write action; does nothing if this thread does not hold the directory's write lock.
     */
    public void endWriteAction(File dir) {
        Entry entry = get(dir);
        if (entry != null && entry.lock.isWriteLockedByCurrentThread()) {
            entry.lock.writeLock().unlock();
            release(dir);
        }
    }

    private synchronized Entry acquire(File dir) {
        File key = dir.getAbsoluteFile();
        Entry entry = dir2entry.get(key);
        if (entry == null) {
            entry = new Entry();
            dir2entry.put(key, entry);
        }
        entry.users++;
        return entry;
    }

    private synchronized Entry get(File dir) {
        return dir2entry.get(dir.getAbsoluteFile());
    }

    /**
     * Forgets the directory's lock once nobody uses it.
     */
    private synchronized void release(File dir) {
        File key = dir.getAbsoluteFile();
        Entry entry = dir2entry.get(key);
        if (entry != null && --entry.users == 0) {
            dir2entry.remove(key);
        }
    }

    private static class Entry {
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        int users;
    }
}
