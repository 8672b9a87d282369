/*
 * Runs one command on an agent through the command service and lets the requesting thread learn,
 * within a time limit, whether starting it failed. run creates a one-hour auth token and a
 * log-store key, points the command's log submission at the agent external URL with that key,
 * calls execute, and counts down the latch as soon as execute returns or throws; getStartError
 * blocks on that latch. After a successful start, run reads the result, copies the stored output
 * into this log if the exit code is non-zero, deletes the local logs under the key and the agent's
 * receipt directory, and finally removes the token.
 */
package com.torrotix.anthill3.wsviewer;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.services.authtoken.AuthTokenService;
import com.torrotix.command.Command;
import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.LogFileFactory;
import com.torrotix.commons.util.IO;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.CommandResult;
import com.torrotix.devilfish.services.command.CommandServiceClient;
import com.torrotix.devilfish.services.command.CommandServiceClientFactory;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Helper class for executing commands via the command service.
 * Allows the caller to wait for some time to see if there was
 * a start error.
 */
class CommandRunner
    implements Runnable {

    private static final Logger log = Logger.getLogger(CommandRunner.class);

    /**
     * Counted down exactly once, after execute has either returned a receipt or thrown, or after
     * a failure before execute was reached, so getStartError waits only for the start and never
     * for the command's full run.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Shared store from the factory singleton; the key it issues ties the upload URL given to the
     * agent to the file read back in logOutput.
     */
    private final WorkspaceViewerLogStore logStore;

    private final Agent agent;
    private final Command command;
    /**
     * Receives every Exception that escapes run, whether or not it was also recorded as the start
     * error.
     */
    private final Thread.UncaughtExceptionHandler waitFailHandler;

    private final CommandServiceClientFactory commandClientFactory;
    private final FileServiceClientFactory fileClientFactory;

    /**
     * Set only when execute succeeds; it stays null after a start failure, which makes run skip
     * reading a result and cleanupLogs skip the agent-side delete.
     */
    private CommandReceipt receipt;
    private Throwable startError;
    private UUID logKey;


    CommandRunner(Agent agent, Command command, Thread.UncaughtExceptionHandler waitFailHandler) {
        this.logStore = WorkspaceViewerLogStoreFactory.getInstance().getStore();
        this.agent = agent;
        this.command = command;
        this.waitFailHandler = waitFailHandler;

        ServiceRegistry reg = ServiceRegistry.getInstance();
        commandClientFactory = (CommandServiceClientFactory) reg.getService("CommandServiceClientFactory");
        fileClientFactory = (FileServiceClientFactory) reg.getService("FileServiceClientFactory");
    }


    @Override
    public void run() {
        try {
            AuthTokenService authTokenService = AuthTokenService.getInstance();
            String authToken = authTokenService.createToken(3600000L); // 1 hour
            try {
                // The key has to exist before getLogUrl builds the URL from it and before the
                // finally that deletes its logs.
                logKey = logStore.getKey();
                try {
                    command.setAuthTokenHeaderName("Authorization-Token");
                    command.setAuthToken(authToken);
                    command.setLogSubmissionUrl(getLogUrl());

                    CommandServiceClient client = commandClientFactory.newCommandServiceClient(agent.getEndpoint());
                    CommandRequest request = new CommandRequest(command);
                    try {
                        receipt = client.execute(request);
                    }
                    catch (Throwable t) {
                        startError = t; 
                    }
                    finally {
                        latch.countDown();
                    }

                    if (receipt != null) {
                        // Gets the execution's info from the receipt; only the result's exit code
                        // is inspected, and output is logged only when it is non-zero.
                        CommandInfo info = client.recoverExecution(receipt);
                        CommandResult result = info.getResult();

                        if (result.getExitCode() != 0) {
                            log.error("Workspace viewer command failed");
                            log.error("Command output:");
                            logOutput();
                        }
                    }
                }
                finally {
                    // Runs even if reading the result or logging output throws, so the local key
                    // directory and the agent's log directory are still removed.
                    cleanupLogs();
                }
            }
            finally {
                authTokenService.removeToken(authToken);
            }
        }
        catch (Exception e) {
            if (latch.getCount() > 0) {
                // The failure came before execute, so it is reported as the start error.
                startError = e;
                latch.countDown();
            }
            waitFailHandler.uncaughtException(Thread.currentThread(), e);
        }
    }


    /**
     * Wait up to the timeout for the command to be started and
     * return the start error, if any.
     */
    Throwable getStartError(long timeout)
        throws InterruptedException {
        // If the timeout passes first, the method returns whatever startError holds at that
        // moment, null when nothing has failed yet, so a start still in progress after the timeout
        // reads as no error.
        latch.await(timeout, TimeUnit.MILLISECONDS);
        return startError;
    }


    private void logOutput()
        throws IOException {
        // Reads the file named commandOutput.zip under this run's key; the log store throws
        // IOException if the key is no longer active.
        File file = logStore.getLogFile(logKey, "commandOutput.zip");

        ILogFile logFile = LogFileFactory.getInstance(file);
        try {
            // Decodes the log content as UTF-8 and writes each line as a separate error entry.
            BufferedReader reader = IO.buffer(IO.reader(logFile.getInputStream(), IO.utf8()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.error(line);
                }
            }
            finally {
                reader.close();
            }
        }
        finally {
            logFile.close();
        }
    }


    private URL getLogUrl()
        throws PersistenceException, MalformedURLException {
        ServerSettings settings = ServerSettingsFactory.getInstance().restore();
        String external = settings.getAgentExternalUrl();

        external = external.replaceAll("/+$", ""); // Remove trailing slashes
        external += "/wsviewer-log?key=" + logKey.toString();

        return new URL(external);
    }


    private void cleanupLogs()
        throws IOException, InternalServiceException {
        try {
            // A failure to delete local files is only logged, so the agent-side directory is still
            // removed.
            logStore.deleteLogs(logKey);
        }
        catch (IOException e) {
            log.error("Error cleaning local wsviewer logs", e);
        }

        CommandReceipt receipt = this.receipt;
        if (receipt != null) {
            // Deletes the whole parent directory of the receipt's log file on the agent, not just
            // the log file itself.
            File dir = receipt.getLogFile().getParentFile();

            FileServiceClient client = fileClientFactory.newFileServiceClient(agent.getEndpoint());
            client.deleteFile(dir);
        }
    }

}//End Class
