package com.torrotix.codestation2.server.archivers;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.main.server.SystemUOWCallable;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class CodestationArtifactSetArchiverStream {
    
    /**
     * The log for this class to use.
     */
    protected static final Logger log = Logger.getLogger(
        CodestationArtifactSetArchiverStream.class);
    
    /**
     * The thread factory that we run all of the worker threads in.
     */
    protected static final ThreadFactory threads = new NamedThreadFactory(
        "codestation-compresser",
        NamedThreadFactory.ThreadMode.DAEMON);
    
    /**
     * The service that we use for allocating worker threads.
     */
    protected static final ExecutorService service = Executors.newCachedThreadPool(threads);

    
    /**
     * Creates an input stream that delivers an archive of the specified
     * type. The archive is written by a worker thread into a pipe whose
     * reading end is returned.
     * 
     * @param helper The file helper to use for accessing the files
     *        in the specified set and build life.
     * @param life The build life whose artifacts are archived.
     * @param set The artifact set whose files are archived.
     * @param type The type of archive to generate.
     * 
     * @return The input stream that delivers the new archive bytes.
     * 
     * @throws Exception If an error occurs building the stream.
     */
    public InputStream createArchiveInputStream(
            final CodestationRepositoryFileHelper helper,
            final CodestationCompatableBuildLife life,
            final CodestationCompatableArtifactSet set,
            final ArchiveType type)
    throws Exception {
        
        // helper and type are not checked here; a null type falls to the final else and is
        // rejected there.
        Validate.notNull(life, "A CodestationCompatableBuildLife must be specified");
        Validate.notNull(set, "A CodestationCompatableArtifactSet must be specified");
        
        // The two pipe ends must be used on different threads: the worker writes and the caller
        // reads, and the writer blocks while the pipe buffer is full.
        final PipedOutputStream pipeOut = new PipedOutputStream();
        final PipedInputStream pipeIn = new PipedInputStream();
        pipeOut.connect(pipeIn);
        
        final ArchiveWriter worker;
        if (type == ArchiveType.ZIP) {
            worker = new ZipBuilder(life, set, helper);
        }
        else if (type == ArchiveType.TAR) {
            worker = new TarBuilder(life, set, helper);
        }
        else if (type == ArchiveType.TGZ) {
            worker = new TgzBuilder(life, set, helper);
        }
        else if (type == ArchiveType.RAW) {
            worker = new RawArtifactStreamBuilder(life, set, helper, 2);
        }
        else {
            // Both pipe ends are closed before throwing, since nothing will ever read or write
            // them.
            pipeOut.close();
            pipeIn.close();
            throw new IllegalArgumentException("Can not generate archive of type " + type);
        }

        // The buffer has to be closed by the worker, as it is in its finally; until then the
        // reader never reaches end of stream.
        final OutputStream out = IO.buffer(pipeOut);
        // The user is read on the calling thread and passed to the worker's unit of work;
        // auto-commit is turned off below.
        final User user = UnitOfWork.getCurrent().getUser();
        
        Callable<Void> uowWorker = new SystemUOWCallable<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    worker.writeArchiveToStream(out);
                }
                finally {
                    IO.close(out);
                }
                return null;
            }

        }, user);
        ((SystemUOWCallable<?>) uowWorker).setAutoCommit(false);
        
        try {
            // The cached pool makes daemon threads as needed, so a running archive never keeps the
            // JVM alive.
            Future<Void> result = service.submit(uowWorker);
            /*
             * Wait briefly for the writer; if it fails right away, the
             * failure reaches the caller here instead of the reader
             * running into a closed pipe.
             */
            result.get(1, TimeUnit.SECONDS);
        }
        catch (RejectedExecutionException e) {
            // The worker never started, so all three streams are closed here before rethrowing.
            IO.close(out);
            IO.close(pipeOut);
            IO.close(pipeIn);
            throw e;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        catch (TimeoutException e) {
            // fall through
        }
        
        // Reached when the writer finished, is still running after the one-second wait, or the
        // wait was interrupted; an ExecutionException from a failed writer propagates instead.
        return pipeIn;
    }
}
