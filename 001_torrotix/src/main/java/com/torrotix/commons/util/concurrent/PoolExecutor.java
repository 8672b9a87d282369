package com.torrotix.commons.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that keeps minThreads threads, starts new threads up to maxThreads while all
 * threads are busy, and only then queues tasks (without bound). Threads above minThreads end after
 * being idle for the keep-alive time.
 * <p>
 * A plain ThreadPoolExecutor with an unbounded queue never grows beyond its core size; this one
 * grows first and queues second.
 */
public class PoolExecutor extends ThreadPoolExecutor {

    public PoolExecutor(int minThreads, int maxThreads, long keepAliveTime, TimeUnit unit,
            ThreadFactory threadFactory) {
        super(minThreads, maxThreads, keepAliveTime, unit, new GrowFirstQueue(), threadFactory,
                new QueueWhenSaturated());
        ((GrowFirstQueue) getQueue()).executor = this;
    }

    /**
     * Refuses a task (so the pool starts a thread) while no thread is idle and the pool is below
     * its maximum size.
     */
    private static class GrowFirstQueue extends LinkedBlockingQueue<Runnable> {
        private static final long serialVersionUID = 1L;

        private transient volatile ThreadPoolExecutor executor;

        @Override
        public boolean offer(Runnable task) {
            ThreadPoolExecutor executor = this.executor;
            if (executor != null) {
                int poolSize = executor.getPoolSize();
                boolean idleThread = executor.getActiveCount() + size() < poolSize;
                if (!idleThread && poolSize < executor.getMaximumPoolSize()) {
                    return false;
                }
            }
            return super.offer(task);
        }

        boolean force(Runnable task) {
            return super.offer(task);
        }
    }

    /**
     * Queues a task the pool could not start a thread for, because it had just reached its maximum
     * size. Only a shut down pool rejects.
     */
    private static class QueueWhenSaturated implements RejectedExecutionHandler {
        public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
            if (executor.isShutdown() || !((GrowFirstQueue) executor.getQueue()).force(task)) {
                throw new RejectedExecutionException("Task " + task + " rejected from " + executor);
            }
        }
    }
}
