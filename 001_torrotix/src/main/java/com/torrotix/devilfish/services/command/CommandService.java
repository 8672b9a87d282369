/*
 * Runs each command on its own daemon thread. execute makes a directory named by the request id,
 * registers an Execution under that id and starts the thread. Execution.run fills in a
 * CommandResult and then releases a latch, which waitForCompletion waits on with a timeout. The
 * executions map is the state that execute, waitForCompletion and abort share. The log-reading
 * methods find files through the receipt's handle path.
 */
package com.torrotix.devilfish.services.command;

import com.torrotix.command.Command;
import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.server.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs commands, each on its own thread, writing their output to files in a directory of their
 * own under the log root: output.log, and error.log unless the request combines the two streams.
 * While a command runs, output.log.running exists beside its log.
 */
public class CommandService implements Service {

    private static final Logger log = Logger.getLogger(CommandService.class);

    public static final String SERVICE_NAME = "CommandService";

    public static final String OUTPUT_LOG = "output.log";

    public static final String ERROR_LOG = "error.log";

    public static final String RUNNING_SUFFIX = ".running";

    private final File logRoot;

    /**
     * Keyed by request id. putIfAbsent in execute keeps at most one execution per id.
     */
    private final ConcurrentMap<String, Execution> executions = new ConcurrentHashMap<String, Execution>();

    public CommandService(File logRoot) {
        if (logRoot == null) {
            throw new NullPointerException("logRoot");
        }
        this.logRoot = logRoot;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Starts the command and returns at once.
     */
    public CommandReceipt execute(CommandRequest request)
    throws IOException {
        File dir = new File(logRoot, request.getId());
        // mkdirs returns false when the directory already exists, so the isDirectory check accepts
        // an existing directory. The call fails only when the directory is neither created nor
        // present.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create command log directory " + dir);
        }
        File outFile = new File(dir, OUTPUT_LOG);
        // The handle path is the output log, so receipt.getLogFile() later gives outFile, and its
        // parent is this directory. openLog relies on that.
        CommandReceipt receipt = new CommandReceipt(new Handle(request.getId(), outFile.getPath()));
        Execution execution = new Execution(request, receipt, outFile,
            request.isCombineStdOutAndErr() ? outFile : new File(dir, ERROR_LOG));
        // The execution is registered before its thread starts, so waitForCompletion can find it
        // as soon as this method returns. Executing the same request, with the same id, a second
        // time is refused here.
        if (executions.putIfAbsent(request.getId(), execution) != null) {
            throw new IOException("Command already started: " + request.getId());
        }
        Thread thread = new Thread(execution, "CommandService-" + request.getId());
        // A daemon thread, so a running command does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
        return receipt;
    }

    /**
     * Waits for the command of the receipt to finish.
     *
     * @param timeout the longest wait in milliseconds
     * @return the receipt and result once the command finished; null when it is still running
     * @throws IOException when no command of that receipt was started here
     */
    public CommandInfo waitForCompletion(CommandReceipt receipt, long timeout)
    throws IOException, InterruptedException {
        Execution execution = getExecution(receipt);
        // await returns false on timeout, and then null is returned. A timeout of 0 or less checks
        // without waiting. The result is written before countDown, so a true return sees it.
        if (!execution.done.await(timeout, TimeUnit.MILLISECONDS)) {
            return null;
        }
        return new CommandInfo(execution.receipt, execution.result);
    }

    /**
     * Asks the command of the request to stop, if it runs here.
     */
    public void abort(String requestId)
    throws Exception {
        // An id with no execution here is ignored.
        Execution execution = executions.get(requestId);
        if (execution != null) {
            execution.request.getCommand().abort();
        }
    }

    /**
     * Counts lines as readLine splits them, so "a\nb" and "a\nb\n" both give 2.
     */
    public Long getILogFileLineCount(CommandReceipt receipt, File logFile)
    throws IOException {
        BufferedReader reader = openLog(receipt, logFile);
        try {
            long count = 0;
            while (reader.readLine() != null) {
                count++;
            }
            return count;
        }
        finally {
            reader.close();
        }
    }

    /**
     * @return the lines from start up to but not including end, counted from 0, each ended by a
     * new line
     */
    public String getILogFileLines(CommandReceipt receipt, File logFile, Long start, Long end)
    throws IOException {
        BufferedReader reader = openLog(receipt, logFile);
        try {
            StringBuilder result = new StringBuilder();
            String line;
            for (long i = 0; i < end && (line = reader.readLine()) != null; i++) {
                if (i >= start) {
                    result.append(line).append('\n');
                }
            }
            return result.toString();
        }
        finally {
            reader.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    private Execution getExecution(CommandReceipt receipt)
    throws IOException {
        Execution execution = executions.get(receipt.getHandle().getId());
        if (execution == null) {
            throw new IOException("No command of " + receipt + " was started here");
        }
        return execution;
    }

    /**
     * Opens the log of the command named like the given file, or its output log.
     */
    private BufferedReader openLog(CommandReceipt receipt, File logFile)
    throws IOException {
        File dir = receipt.getLogFile().getParentFile();
        // Only the file name of logFile is used, so /any/path/error.log becomes error.log in the
        // command's own directory.
        File file = logFile != null ? new File(dir, logFile.getName()) : receipt.getLogFile();
        if (!file.isFile()) {
            // Falls back to the output log when the named file is absent, for example error.log
            // when the streams were combined.
            file = receipt.getLogFile();
        }
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }

    //----------------------------------------------------------------------------------------------
    private static class Execution implements Runnable {

        final CommandRequest request;

        final CommandReceipt receipt;

        final File outFile;

        final File errFile;

        /**
         * Counted down once, after result is set, at the end of run.
         */
        final CountDownLatch done = new CountDownLatch(1);

        volatile CommandResult result;

        Execution(CommandRequest request, CommandReceipt receipt, File outFile, File errFile) {
            this.request = request;
            this.receipt = receipt;
            this.outFile = outFile;
            this.errFile = errFile;
        }

        public void run() {
            File runningFlag = new File(outFile.getPath() + RUNNING_SUFFIX);
            Command command = request.getCommand();
            PrintStream out = null;
            PrintStream err = null;
            CommandResult commandResult;
            try {
                // The flag is created before output starts and deleted in the finally block,
                // whether the command returned or threw. The return value of createNewFile is not
                // checked.
                runningFlag.createNewFile();
                // Opened in append mode with autoflush, as UTF-8.
                out = new PrintStream(new FileOutputStream(outFile, true), true, "UTF-8");
                // When the streams are combined, errFile equals outFile and one stream serves
                // both. The check in the finally block then closes that stream only once.
                err = errFile.equals(outFile) ? out
                    : new PrintStream(new FileOutputStream(errFile, true), true, "UTF-8");
                command.setStandardOut(out);
                command.setStandardErr(err);
                commandResult = new CommandResult(command.execute());
            }
            catch (Throwable t) {
                log.debug("Command " + request.getId() + " failed", t);
                commandResult = new CommandResult(null);
                commandResult.setException(t);
            }
            finally {
                if (err != null && err != out) {
                    err.close();
                }
                if (out != null) {
                    out.close();
                }
                runningFlag.delete();
            }
            // The exit code is read after the streams are closed, in both the success and failure
            // paths.
            commandResult.setExitCode(command.getExitCode());
            commandResult.setStdOutFile(outFile);
            commandResult.setStdErrFile(errFile);
            // Assigned before countDown, so a waiter released by the latch always finds it
            // non-null.
            result = commandResult;
            done.countDown();
        }
    }
}
