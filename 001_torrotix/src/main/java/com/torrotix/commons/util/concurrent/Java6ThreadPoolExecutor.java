/*
 * A ThreadPoolExecutor subclass that only forwards its six arguments to the superclass
 * constructor, so all of its behaviour is inherited unchanged.
 */
package com.torrotix.commons.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor with the Java 6 features (such as allowCoreThreadTimeOut) callers rely on.
 */
public class Java6ThreadPoolExecutor extends ThreadPoolExecutor {

    public Java6ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        // No rejection handler is given, so ThreadPoolExecutor's default one applies, which throws
        // RejectedExecutionException.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
