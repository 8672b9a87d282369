/*
 * Shares one IndexWriter and one read-only IndexSearcher across threads. A single ReentrantLock
 * guards them, and use counts ensure each is opened on first get and closed only when idle.
 * Callers pair getWriter with releaseWriter and getSearcher with releaseSearcher; a null from
 * either get means shutdown was signaled and no use was counted. A timer thread commits the writer
 * every commitInterval ms and closes it once it has been idle longer than that. The same timer
 * closes the searcher closeDelay ms after its last release. shutdown() only marks the guard, and
 * the real close runs when both counts reach zero, after which awaitShutdown returns.
 */
package com.torrotix.anthill3.services.csindex;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;

final class IndexGuard {
    private static final Logger log = Logger.getLogger(IndexGuard.class);
    /**
     * Both defaults are in milliseconds: 60000 ms is a one-minute searcher close delay, and 5000
     * ms is a five-second commit interval.
     */
    private static final long CLOSE_DELAY_DEFAULT = 60000;
    private static final long COMMIT_INTERVAL_DEFAULT = 5000;
    private static final String CLOSE_DELAY_KEY =
        "com.torrotix.anthill3.services.csindex.CodestationIndexService.closeDelay";
    private static final String COMMIT_INTERVAL_KEY =
        "com.torrotix.anthill3.services.csindex.CodestationIndexService.commitInterval";

    private final Timer timer;
    private final Directory indexDirectory;
    private final Analyzer analyzer;
    private final ReentrantLock lock;
    /**
     * Long.getLong falls back to the default when the system property is unset or not a valid
     * long. A value of zero or less turns off the matching timer behaviour, so the resource is
     * closed at its last release instead.
     */
    private final long closeDelay = Long.getLong(CLOSE_DELAY_KEY, CLOSE_DELAY_DEFAULT);
    private final long commitInterval = Long.getLong(COMMIT_INTERVAL_KEY, COMMIT_INTERVAL_DEFAULT);
    private boolean shutdownSignaled;
    private boolean shutdownComplete;
    private final Condition shutdownCompleteCondition;
    /**
     * Counts getWriter calls not yet matched by releaseWriter. A negative value means a release
     * happened without a get, and every entry point rejects it.
     */
    private int writerUseCount;
    private IndexWriter writer;
    private IndexSearcher writerSearcher;
    private IndexReader writerSearcherReader;
    private WriterCommitter committer;
    /**
     * Wall-clock time of the latest releaseWriter, which commitWriter uses to decide whether the
     * writer is idle.
     */
    private long writerLastRelease;
    private int searcherUseCount;
    private IndexSearcher searcher;
    private SearcherCloser closer;


    IndexGuard(Directory indexDirectory, Analyzer analyzer) {
        if (this.commitInterval > 0 || this.closeDelay > 0) {
            // The timer is non-daemon, so its thread keeps the JVM alive until doShutdown cancels
            // it. When both settings are zero or less the timer stays null, and that is fine
            // because startCommitter and startCloser check their setting before scheduling.
            this.timer = new Timer("IndexWriterGuardTimer", false);
        }
        else {
            this.timer = null;
        }
        this.indexDirectory = indexDirectory;
        this.analyzer = analyzer;
        this.lock = new ReentrantLock();
        this.shutdownCompleteCondition = lock.newCondition();
    }


    void shutdown() {
        lock.lock();
        try {
            // Repeated calls are harmless; each one simply re-checks whether shutdown can finish
            // now.
            if (!shutdownSignaled) {
                shutdownSignaled = true;
                if (log.isDebugEnabled()) {
                    log.debug("Shutdown signaled");
                }
            }
            // If a writer or searcher is still in use, shutdown is left to the release that brings
            // the last count to zero.
            if (isReadyForShutdown()) {
                doShutdown();
            }
        }
        finally {
            lock.unlock();
        }
    }


    void awaitShutdown()
    throws InterruptedException {
        lock.lock();
        try {
            // The loop re-checks after every wakeup, including spurious ones. It blocks
            // indefinitely if shutdown is never called or some use is never released.
            while (!shutdownComplete) {
                shutdownCompleteCondition.await();
            }
        }
        finally {
            lock.unlock();
        }
    }


    IndexWriter getWriter()
    throws IOException {
        IndexWriter result = null;

        lock.lock();
        try {
            if (writerUseCount < 0) {
                throw new IllegalStateException("writerUseCount=" + writerUseCount);
            }
            // After shutdown is signaled, the method returns null without counting a use, so the
            // caller must not call releaseWriter.
            if (!shutdownSignaled) {
                if (writer == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Opening writer");
                    }
                        // If opening the writer throws, writer stays null, the count is not
                        // raised, and the IOException reaches the caller.
                        writer = new IndexWriter(indexDirectory, analyzer, IndexWriter.MaxFieldLength.LIMITED);
                        // The committer runs only while a writer is open. It is started here and
                        // stopped when commitWriter closes an idle writer.
                        if (commitInterval > 0) {
                            startCommitter();
                        }
                }
                writerUseCount++;
                if (log.isTraceEnabled()) {
                    log.trace("Acquired writer - writerUseCount=" + writerUseCount);
                }
                result = writer;
            }
        }
        finally {
            lock.unlock();
        }

        return result;
    }


    void releaseWriter()
    throws IOException {
        lock.lock();
        try {
            if (writerUseCount <= 0) {
                throw new IllegalStateException("writerUseCount=" + writerUseCount);
            }
            writerUseCount--;
            writerLastRelease = System.currentTimeMillis();
            if (writerUseCount == 0) {
                // Without a committer, closing the writer at its last release is what commits the
                // changes and frees the index lock.
                if (commitInterval <= 0) {
                    doCloseWriter();
                }
                if (isReadyForShutdown()) {
                    doShutdown();
                }
            }
            if (log.isTraceEnabled()) {
                log.trace("Released writer - writerUseCount=" + writerUseCount);
            }
        }
        finally {
            lock.unlock();
        }
    }


    /**
     * Requires an open writer, so it is only called while holding one. The reader comes from
     * writer.getReader(), so it can see changes not yet committed. It is cached until the writer
     * closes or makes changes that the reader does not show.
     */
    IndexSearcher getWriterSearcher()
    throws IOException {
        IndexSearcher result = null;

        lock.lock();
        try {
            if (writerUseCount < 0) {
                throw new IllegalStateException("writerUseCount=" + writerUseCount);
            }
            if (writer == null) {
                throw new IllegalStateException("no active writer");
            }
            // The cached searcher is rebuilt whenever the writer holds changes its reader does not
            // show. After an add, for example, the next call finds the reader stale and opens a
            // fresh one.
            if (writerSearcher != null && !writerSearcherReader.isCurrent()) {
                doCloseWriterSearcher();
            }
            if (writerSearcher == null) {
                assert writerSearcherReader == null;
                if (log.isDebugEnabled()) {
                    log.debug("Opening writer searcher");
                }
                    // This searcher has no use count of its own; its lifetime is tied to the
                    // writer, which closes it through doCloseWriter.
                    writerSearcherReader = writer.getReader();
                    writerSearcher = new IndexSearcher(writerSearcherReader);
            }
            result = writerSearcher;
        }
        finally {
            lock.unlock();
        }

        return result;
    }


    IndexSearcher getSearcher()
    throws IOException {
        IndexSearcher result = null;

        lock.lock();
        try {
            if (searcherUseCount < 0) {
                throw new IllegalStateException("searcherUseCount=" + searcherUseCount);
            }
            if (!shutdownSignaled) {
                if (searcher == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Opening searcher");
                    }
                    // The searcher is read-only and opened on the directory, so it sees only
                    // committed data as of the moment it opens. It keeps that view until it
                    // closes, which happens after it has been idle for closeDelay, so new writes
                    // can appear late in searches.
                    searcher = new IndexSearcher(indexDirectory, true);
                }
                searcherUseCount++;
                // Cancels any pending close so the searcher cannot be closed while in use. A new
                // close is scheduled at the next release that brings the count to zero.
                stopCloser();
                if (log.isTraceEnabled()) {
                    log.trace("Acquired searcher - searcherUseCount=" + searcherUseCount);
                }
                result = searcher;
            }
        }
        finally {
            lock.unlock();
        }

        return result;
    }


    void releaseSearcher()
    throws IOException {
        lock.lock();
        try {
            if (searcherUseCount <= 0) {
                throw new IllegalStateException("searcherUseCount=" + searcherUseCount);
            }
            searcherUseCount--;
            if (searcherUseCount == 0) {
                // A close delay of zero or less closes the searcher at once; otherwise a one-shot
                // timer task closes it later unless a new getSearcher cancels it first.
                if (closeDelay <= 0) {
                    doCloseSearcher();
                }
                else {
                    startCloser();
                }
                if (isReadyForShutdown()) {
                    doShutdown();
                }
            }
            if (log.isTraceEnabled()) {
                log.trace("Released searcher - searcherUseCount=" + searcherUseCount);
            }
        }
        finally {
            lock.unlock();
        }
    }


    /**
     * Run by the timer thread every commitInterval ms. If nobody holds the writer and the last
     * release was more than commitInterval ago, the writer is closed and the committer stopped;
     * the next getWriter reopens both. With interval 5000, a tick 3000 ms after the last release
     * commits, while one 5001 ms after an idle release closes.
     */
    void commitWriter() {
        lock.lock();
        try {
            if (writerUseCount < 0) {
                throw new IllegalStateException("writerUseCount=" + writerUseCount);
            }
            if (writer != null) {
                long timeSinceLastRelease = System.currentTimeMillis() - writerLastRelease;
                if (writerUseCount == 0 && timeSinceLastRelease > commitInterval) {
                    if (log.isDebugEnabled()) {
                        log.debug("Writer idle");
                    }
                    stopCommitter();
                    doCloseWriter();
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Committing active writer");
                    }
                    try {
                        writer.commit();
                    }
                    catch (Exception e) {
                        // A failed commit drops the writer so the next getWriter opens a new one;
                        // the error is logged, not thrown, because this runs on the timer thread.
                        log.error("Error committing writer: " + e.getMessage(), e);
                        stopCommitter();
                        doCloseWriter();
                    }
                }
            }
        }
        finally {
            lock.unlock();
        }
    }


    /**
     * Run by the timer thread closeDelay ms after the last release. If a user took the searcher in
     * between, the count is above zero and nothing closes.
     */
    void closeSearcher() {
        lock.lock();
        try {
            if (searcherUseCount < 0) {
                throw new IllegalStateException("searcherUseCount=" + searcherUseCount);
            }
            if (searcherUseCount == 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Searcher idle");
                }
                stopCloser();
                doCloseSearcher();
            }
        }
        finally {
            lock.unlock();
        }
    }


    /**
     * The writer searcher is closed first because its reader was obtained from this writer. The
     * field is cleared before close so a failed close still leaves no writer behind. Errors are
     * logged and swallowed so shutdown can continue.
     */
    private void doCloseWriter() {
        assert lock.isHeldByCurrentThread();
        doCloseWriterSearcher();
        IndexWriter w = writer;
        writer = null;
        if (w != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Closing writer");
                }
                w.close();
                if (log.isDebugEnabled()) {
                    log.debug("Closed writer");
                }
            }
            catch (Exception e) {
                log.error("Error closing writer: " + e.getMessage(), e);
            }
        }
    }


    private void doCloseWriterSearcher() {
        assert lock.isHeldByCurrentThread();
        // Both fields are cleared together before closing, which keeps the assertion in
        // getWriterSearcher true. The reader is closed separately because it was passed to the
        // IndexSearcher rather than opened by it.
        IndexReader r = writerSearcherReader;
        IndexSearcher s = writerSearcher;
        writerSearcherReader = null;
        writerSearcher = null;
        if (r != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Closing writer searcher reader");
                }
                r.close();
                if (log.isDebugEnabled()) {
                    log.debug("Closed writer searcher reader");
                }
            }
            catch (Exception e) {
                log.error("Error closing writer searcher reader: " + e.getMessage(), e);
            }
        }
        if (s != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Closing writer searcher");
                }
                s.close();
                if (log.isDebugEnabled()) {
                    log.debug("Closed writer searcher");
                }
            }
            catch (Exception e) {
                log.error("Error closing writer searcher: " + e.getMessage(), e);
            }
        }
    }


    private void doCloseSearcher() {
        assert lock.isHeldByCurrentThread();
        // This searcher opened its own reader from the directory, so closing the searcher also
        // releases that reader.
        IndexSearcher s = searcher;
        searcher = null;
        if (s != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Closing searcher");
                }
                s.close();
                if (log.isDebugEnabled()) {
                    log.debug("Closed searcher");
                }
            }
            catch (Exception e) {
                log.error("Error closing searcher: " + e.getMessage(), e);
            }
        }
    }


    private void startCommitter() {
        assert lock.isHeldByCurrentThread();
        // The null check stops a second schedule while a committer is already active. The task
        // first runs after commitInterval ms and then repeats with that same delay between runs.
        if (committer == null && commitInterval > 0) {
            committer = new WriterCommitter();
            timer.schedule(committer, commitInterval, commitInterval);
            if (log.isDebugEnabled()) {
                log.debug("Committer started - commitInterval=" + commitInterval);
            }
        }
    }


    private void stopCommitter() {
        assert lock.isHeldByCurrentThread();
        WriterCommitter c = committer;
        committer = null;
        if (c != null) {
            // cancel() returns false when the task can no longer be prevented from running, so
            // "stopped" is logged only when a run was actually cancelled.
            if (c.cancel()) {
                if (log.isDebugEnabled()) {
                    log.debug("Committer stopped");
                }
            }
        }
    }


    private void startCloser() {
        assert lock.isHeldByCurrentThread();
        if (closer == null && closeDelay > 0) {
            closer = new SearcherCloser();
            // One-shot task that fires once after closeDelay ms.
            timer.schedule(closer, closeDelay);
            if (log.isDebugEnabled()) {
                log.debug("Closer started - closeDelay=" + closeDelay);
            }
        }
    }


    private void stopCloser() {
        assert lock.isHeldByCurrentThread();
        SearcherCloser c = closer;
        closer = null;
        if (c != null) {
            if (c.cancel()) {
                if (log.isDebugEnabled()) {
                    log.debug("Closer stopped");
                }
            }
        }
    }


    /**
     * Timer tasks are stopped before the resources close so neither reopens work. Closing the
     * writer commits its pending changes, and the timer is cancelled last. New schedules cannot
     * follow, since every get returns null once shutdown is signaled.
     */
    private void doShutdown() {
        assert lock.isHeldByCurrentThread();
        assert isReadyForShutdown();
        if (!shutdownComplete) {
            if (log.isDebugEnabled()) {
                log.debug("Doing shutdown");
            }
            stopCommitter();
            stopCloser();
            doCloseWriter();
            doCloseSearcher();
            if (timer != null) {
                timer.cancel();
            }
            if (log.isDebugEnabled()) {
                log.debug("Shutdown complete");
            }
            shutdownComplete = true;
        }
        // Signals even when shutdown was already complete, so waiters are always woken.
        shutdownCompleteCondition.signalAll();
    }


    /**
     * Ready only when shutdown was signaled and neither the writer nor the searcher is counted as
     * in use.
     */
    private boolean isReadyForShutdown() {
        assert lock.isHeldByCurrentThread();
        return shutdownSignaled && writerUseCount <= 0 && searcherUseCount <= 0;
    }


    /**
     * Timer tasks call back into the guarded methods, so they take the same lock and may wait for
     * it behind a caller.
     */
    class WriterCommitter
    extends TimerTask {
        @Override
        public void run() {
            commitWriter();
        }
    }


    class SearcherCloser
    extends TimerTask {
        @Override
        public void run() {
            closeSearcher();
        }
    }
}
