package com.torrotix.devilfish.services.command;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.jms.ReplyTimeoutException;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

import java.io.File;
import java.io.IOException;

/**
 * Runs commands through the CommandService of a remote process. The wait for a result is made of
 * polls no longer than the poll time each; a poll that gets no reply in time is tried again, up to
 * the retry count in a row.
 */
public class CommandServiceClient {

    private final ServiceMethodCaller caller;

    private final long pollTime;

    private final int maxRetries;

    /**
     * @param pollTime the longest time in milliseconds that one poll for a result waits
     * @param maxRetries how many polls in a row may go unanswered before the wait fails
     */
    public CommandServiceClient(ServiceMethodCaller caller, long pollTime, int maxRetries) {
        this.caller = caller;
        this.pollTime = pollTime;
        this.maxRetries = maxRetries;
    }

    /**
     * Starts the command and returns at once.
     */
    public CommandReceipt execute(CommandRequest request)
    throws IOException, InternalServiceException {
        return (CommandReceipt) caller.call("execute", new Class[] {CommandRequest.class},
            new Object[] {request});
    }

    public CommandInfo executeAndWait(CommandRequest request)
    throws IOException, InternalServiceException {
        return executeAndWait(request, null);
    }

    /**
     * Starts the command, tells the callback its receipt, and waits for it to finish.
     */
    public CommandInfo executeAndWait(CommandRequest request, CommandReceiptCallback callback)
    throws IOException, InternalServiceException {
        CommandReceipt receipt = execute(request);
        if (callback != null) {
            callback.receiptReceived(receipt);
        }
        return recoverExecution(receipt);
    }

    /**
     * Waits for the command of the receipt, started earlier, to finish.
     */
    public CommandInfo recoverExecution(CommandReceipt receipt)
    throws IOException, InternalServiceException {
        int unanswered = 0;
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                throw new java.io.InterruptedIOException("Interrupted waiting for " + receipt);
            }
            try {
                CommandInfo info = (CommandInfo) caller.call("waitForCompletion",
                    new Class[] {CommandReceipt.class, long.class}, new Object[] {receipt, pollTime});
                if (info != null) {
                    return info;
                }
                unanswered = 0;
            }
            catch (ReplyTimeoutException e) {
                if (++unanswered > maxRetries) {
                    throw e;
                }
            }
        }
    }

    public void abort(CommandRequest request)
    throws IOException, InternalServiceException {
        caller.call("abort", new Class[] {String.class}, new Object[] {request.getId()});
    }

    public Long getILogFileLineCount(CommandReceipt receipt, File logFile)
    throws IOException, InternalServiceException, ClassNotFoundException {
        return (Long) caller.call("getILogFileLineCount", new Class[] {CommandReceipt.class, File.class},
            new Object[] {receipt, logFile});
    }

    public String getILogFileLines(CommandReceipt receipt, File logFile, Long start, Long end)
    throws IOException, InternalServiceException, ClassNotFoundException {
        return (String) caller.call("getILogFileLines",
            new Class[] {CommandReceipt.class, File.class, Long.class, Long.class},
            new Object[] {receipt, logFile, start, end});
    }
}
