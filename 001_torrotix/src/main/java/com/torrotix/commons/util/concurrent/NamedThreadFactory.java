/*
 * Names each thread it creates from the prefix and an atomic counter shared by every call, so
 * concurrent calls still get distinct numbers; the mode, fixed at construction, sets the daemon
 * flag.
 */
package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "prefix-1", "prefix-2", ... that are daemon threads or not, as chosen.
 */
public class NamedThreadFactory implements ThreadFactory {

    public enum ThreadMode {
        DAEMON,
        NON_DAEMON
    }

    private final String prefix;
    private final ThreadMode mode;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String prefix, ThreadMode mode) {
        if (prefix == null) {
            throw new NullPointerException("prefix");
        }
        if (mode == null) {
            throw new NullPointerException("mode");
        }
        this.prefix = prefix;
        this.mode = mode;
    }

    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
        // DAEMON threads do not stop the JVM from exiting; NON_DAEMON ones keep it running.
        thread.setDaemon(mode == ThreadMode.DAEMON);
        return thread;
    }
}
