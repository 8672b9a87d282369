/*
 * Upgrades one agent on the current thread and reports start and finish to the given
 * AgentUpgradeServiceServer. run() opens a UnitOfWork as the system user and then takes one of two
 * paths. Agents flagged for manual upgrade on a DvlfServiceEndpoint get an external Java tool
 * process. All others receive the upgrade through AgentRemoteControl and an
 * AgentControlServiceClient and are then polled for the expected version. Nested finally blocks
 * close the UnitOfWork, report completion and restore the thread name, in that order.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.agent.manager.services.control.AgentControlServiceClient;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.main.AnthillVersion;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.processes.Processes;
import com.torrotix.commons.util.ssl.ClientAuthMode;
import com.torrotix.commons.util.ssl.SslSupport;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class UpgradeRunnable implements Runnable {

    private final Agent agent;
    private final AgentUpgradeServiceServer agentUpgradeServiceServer;
    /**
     * Together these bound the version wait: 30 s, then up to 50 checks 5 s apart, giving about 30
     * + 50 × 5 = 280 s plus the time taken by the calls.
     */
    private final long initialSleepPeriod = 30000; // 30 seconds
    private final long pollPeriod = 5000; // 5 seconds
    private final int maxVersionCheckCount = 50; // 50 version check calls are made

    UpgradeRunnable(Agent agent, AgentUpgradeServiceServer agentUpgradeServiceServer) {
        this.agent = agent;
        this.agentUpgradeServiceServer = agentUpgradeServiceServer;
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        try {
            // Appending the agent name and endpoint makes thread dumps show which upgrade a worker
            // is running; the outermost finally restores the original name.
            thread.setName(threadName + ": " + agent.getName() + " (endpoint=" + agent.getEndpointId() + ")");
            // Paired with finishedUpgradingAgent in the finally below, which still runs when the
            // early return after a failed UnitOfWork creation is taken.
            agentUpgradeServiceServer.startedUpgradingAgent(agent);
            try {
                try {
                    UnitOfWork.create(UserFactory.getSystemUser());
                }
                catch (Exception e) {
                    AgentUpgradeServiceServer.log.error(e);
                    // Returning here skips the try whose finally closes the UnitOfWork, so close()
                    // is not called for a unit that was never created.
                    return;
                }

                try {
                    AgentManager agentMgr = AgentManager.getInstance();
                    AgentStatus status = agentMgr.getAgentStatus(agent.getEndpoint());
                    // Both conditions must hold; a manual-upgrade flag on any other kind of
                    // endpoint still takes the remote-control path.
                    if (status.isManualUpgradeRequired() && agent.getEndpoint() instanceof DvlfServiceEndpoint) {
                        upgrade35Agent(agent);
                    }
                    else {
                        AgentRemoteControl remote = new AgentRemoteControl(agent);
                        AgentControlServiceClient agentClient = agentUpgradeServiceServer.newAgentControlServiceClient(agent.getEndpoint());
                        try {
                            AgentUpgradeServiceServer.log.info("Upgrading agent " + agent.getName() + " (" + agent.getEndpointId() + ")");
                            remote.transferUpgrade();
                            // An IOException or InternalServiceException from transferUpgrade or
                            // upgrade() is logged below, and the version wait is skipped.
                            agentClient.upgrade();

                            // InterruptedException from the wait passes the inner handlers and is
                            // logged at info level by the outer catch.
                            waitForUpgradeCompletion(agentClient);
                        }
                        catch (IOException e) {
                            AgentUpgradeServiceServer.log.error("Error upgrading agent " + agent.getName() + ": " +
                                  e.getMessage(), e);
                        }
                        catch (InternalServiceException e) {
                                AgentUpgradeServiceServer.log.error("Error upgrading agent " + agent.getName() + ": " +
                                      e.getMessage(), e);
                        }
                    }
                }
                catch (GeneralSecurityException e) {
                    AgentUpgradeServiceServer.log.error("Error starting agent upgrade: "
                        + e.getMessage(), e);
                }
                catch (IOException e) {
                    AgentUpgradeServiceServer.log.error("Upgrade failed: "
                        + e.getMessage(), e);
                }
                catch (InterruptedException e) {
                    AgentUpgradeServiceServer.log.info("Thread was interrupted: "
                        + e.getMessage());
                }
                finally {
                    // Runs for every outcome after the UnitOfWork exists, including interruption
                    // and runtime exceptions.
                    UnitOfWork.getCurrent().close();
                }
            }
            finally {
                agentUpgradeServiceServer.finishedUpgradingAgent(agent);
            }
        }
        finally {
            thread.setName(threadName);
        }
    }

    /**
     * Wait for the agent to return with the correct version.
     * @param client The client to use to communicate with the agent.
     * @throws InterruptedException
     */
    private void waitForUpgradeCompletion(AgentControlServiceClient client) throws InterruptedException {
        // Now we wait for the client version to update to the server version
        // for at least 30 seconds
        Thread.sleep(initialSleepPeriod);

        int versionCheckCount = 0;
        boolean upgradeComplete = false;
        // Stops at the first check that sees the matching version or after maxVersionCheckCount
        // checks, each preceded by a 5 s sleep.
        while (versionCheckCount < maxVersionCheckCount && !upgradeComplete) {
            Thread.sleep(pollPeriod);

            versionCheckCount++;
            try {
                // IOException and InternalServiceException from the version call are swallowed, so
                // a failed check only uses up one poll.
                upgradeComplete = AnthillVersion.getInstance().getAvailableAgentVersion().equals(client.getVersion());
            } catch (InterruptedIOException e) {
                // An interrupted IO call becomes InterruptedException with the IO error as cause,
                // which ends the wait instead of counting as a failed poll.
                InterruptedException ex = new InterruptedException();
                ex.initCause(e);
                throw ex;
            } catch (IOException e) {
            } catch (InternalServiceException e) {
            }
        }

        if (upgradeComplete) {
            AgentUpgradeServiceServer.log.info("Upgrade success for " + agent.getName() + " (" + agent.getEndpointId() + ")");
        } else {
            AgentUpgradeServiceServer.log.info("Upgrade failure for " + agent.getName() + " (" + agent.getEndpointId() + ")");
        }
    }

    /**
     * Runs the external upgrade tool as a child process and waits for it; a non-zero exit is
     * logged rather than thrown.
     */
    private void upgrade35Agent(Agent agent) throws IOException, InterruptedException, GeneralSecurityException {
        Processes processes = new Processes();

        DvlfServiceEndpoint endpoint = (DvlfServiceEndpoint) agent.getEndpoint();

        // The launcher is searched as bin/java, then bin/javaw.exe, then bin/java.exe under the
        // running JVM's java.home, so the tool uses the same Java installation.
        String javaHome = System.getProperty("java.home");
        File javaCmd = new File(javaHome, "bin/java").getAbsoluteFile();
        if (!(javaCmd.isFile())) {
            javaCmd = new File(javaHome, "bin/javaw.exe").getAbsoluteFile();
        }
        if (!(javaCmd.isFile())) {
            javaCmd = new File(javaHome, "bin/java.exe").getAbsoluteFile();
        }
        // jvm not found
        if (!(javaCmd.isFile())) {
            throw new IOException("Java executable not found");
        }

        // build command
        List<String> command = new ArrayList<String>();
        command.add(javaCmd.getPath());
        command.add("-Xmx16m");
        command.add("-jar");
        // These relative paths resolve against the server process's working directory.
        command.add("../tools/pre36upgrade/lib/Pre36AgentUpgrade.jar");
        command.add("--upgrade-jar-path");
        command.add(new File("../opt/tomcat/webapps/ROOT/tools/agent/agent-upgrade.jar").getAbsolutePath());
        command.add("--host");
        command.add(endpoint.getHost());
        command.add("--port");
        command.add(String.valueOf(endpoint.getPort()));
        command.add("--jms-port");
        command.add(System.getProperty("install.server.jms.port"));

        // Without SslSupport no SSL options are added; otherwise passwords go on the command line
        // only in CryptStringUtil-encrypted form.
        SslSupport sslSupport = agentUpgradeServiceServer.getSslSupport();
        if (sslSupport != null) {
            command.add("--use-ssl");
            command.add("--keystore-password");
            command.add(CryptStringUtil.encrypt(sslSupport.getKeyStorePassword()));
            command.add("--keystore-path");
            command.add(sslSupport.getKeyStoreFile().getAbsolutePath());
            command.add("--key-name");
            command.add("ah3_server");
            command.add("--key-password");
            command.add(CryptStringUtil.encrypt("changeit"));
            if (sslSupport.getClientAuthMode() == ClientAuthMode.REQUIRED) {
                command.add("--mutual-auth");
            }
        }

        // build and run process
        ProcessBuilder builder = new ProcessBuilder(command);
        Process process = builder.start();
        // Standard error is collected in the background while standard output is read to its end
        // on this thread, so neither pipe can fill up and stall the child.
        Future<String> errorFuture = processes.getErrorStringFuture(process);
        String output = processes.getOutputString(process);
        AgentUpgradeServiceServer.log.info(output);

        int exitCode;
        try {
            // If interrupted while waiting, the child is destroyed before the exception is
            // rethrown to run().
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            throw e;
        }

        // process exited badly, log upgrade error
        if (exitCode != 0) {
            try {
                // get() blocks until the error reader finishes; an ExecutionException means
                // reading failed, and its cause is logged instead.
                AgentUpgradeServiceServer.log.error(errorFuture.get());
            } catch (ExecutionException e) {
                // some sort of io error when reading the stream
                AgentUpgradeServiceServer.log.error("Exception while reading upgrade process error stream", e.getCause());
            }
        }
    }
}
