package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.agent.control.AgentControlServiceClient;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.command.path.SimplePath;
import com.torrotix.command.var.VString;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.dvlf.DvlfCommandServiceClientProtocol;
import com.torrotix.devilfish.services.file.dvlf.DvlfFileServiceClientProtocol;
import com.torrotix.drivers.builders.ant.AntBuildCommand;
import com.torrotix.jdkfactory.JavaLangFactory;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Daemon worker that takes agents off the upgrade service's queue one at a time and upgrades each.
 * Agents that need a manual upgrade and have a Dvlf endpoint get an Ant script run through the
 * command service. All others get transferUpgrade() and upgrade(), then polling until the versions
 * match.
 */
class UpgradeThread
extends Thread {
    
   /**
    * The upgrade service
    */
    private final AgentUpgradeServiceServer agentUpgradeServiceServer;
    
   /**
    * The agent that is currently being upgraded
    */
    private volatile Agent currentAgent = null;
    
   /**
    * A flag indicating that this thread should exit
    */
    private boolean shutdown = false;
    
   /**
    * A cushion to allow agents to complete initialization before we bang on them
    */
    private long initialSleepPeriod = 30 * 1000;
    
   /**
    * The period of time to wait between polling for upgrade completion
    */
    private long pollPeriod = 5 * 1000;
    
   /**
    * The count of polls after no activity before we consider the upgrade to be failed
    */
    private int maxVersionCheckCount = 50;
    
    /**
     * @param agentUpgradeServiceServer the Upgrade Service
     */
    public UpgradeThread(AgentUpgradeServiceServer agentUpgradeServiceServer) {
        super("Agent Upgrade Thread");
        this.agentUpgradeServiceServer = agentUpgradeServiceServer;
        // Must be set before start(), which is why it is done here. As a daemon, this thread does
        // not keep the JVM running.
        setDaemon(true);
    }
    
    /**
     * @return Whether or not the thread is upgrading.
     */
    public boolean isUpgrading() {
        // True only while an agent is being worked on. The run loop clears the current agent at
        // the top of every pass, so this is false while waiting on the queue.
        return getCurrentAgent() != null;
    }
    
    
   /**
    * Sets the shutdown flag and interrupts
    */
    public void shutdown() {
        // The flag is set before the interrupt, so the InterruptedException handler in run()
        // already sees it and returns. The interrupt wakes either the queue wait() or a sleep in
        // waitForUpgradeCompletion.
        setShutdown(true);
        interrupt();
    }
    
    protected AgentUpgradeServiceServer getUpgradeService() {
        return agentUpgradeServiceServer;
    }
    
    /**
     * Runs the thread
     */
    public void run() {
        try {
            // One unit of work, as the system user, serves the whole life of the thread. If it
            // cannot be created, the thread ends and queued agents are never processed.
            UnitOfWork.create(UserFactory.getSystemUser());
        }
        catch (Exception e) {
            AgentUpgradeServiceServer.log.error(e);
            return;
        }
        // Main Thread loop
        while (true) {
            setCurrentAgent(null);
            
            // Wait until there is an agent to upgrade
            try {
                // Make sure we're not trying to upgrade the same one twice
                synchronized (getUpgradeService().getAgentUpgradeQueue()) {
                    if (!getUpgradeService().getAgentUpgradeQueue().isEmpty()) {
                        // Removal happens under the queue's monitor, so an agent is handed out
                        // once. After a wait() returns, this pass does nothing and the next pass
                        // takes the head.
                        setCurrentAgent((Agent) getUpgradeService().getAgentUpgradeQueue().remove(0));
                    }
                    else {
                        // Releases the queue lock while blocked. A spurious or empty wake-up just
                        // loops back to the emptiness check.
                        getUpgradeService().getAgentUpgradeQueue().wait();
                    }
                }
                // If there is an agent, start upgrade
                if (getCurrentAgent() != null) {
                    // check if pre-3.6 agent
                    AgentManager agentMgr = AgentManager.getInstance();
                    AgentStatus status = agentMgr.getAgentStatus(getCurrentAgent().getEndpoint());
                    
                    // Only Dvlf endpoints can take the script path. An agent needing a manual
                    // upgrade on any other endpoint falls through to the normal upgrade.
                    if (
                            status.isManualUpgradeRequired()
                            && getCurrentAgent().getEndpoint() instanceof DvlfServiceEndpoint) {
                        // pre-3.6 agent
                        try {
                            // get endpoint
                            DvlfServiceEndpoint endpoint = (DvlfServiceEndpoint) getCurrentAgent().getEndpoint();
                            
                            // load server settings
                            try {
                                // A PersistenceException here aborts this agent's upgrade. The
                                // Throwable handler below logs it.
                                ServerSettingsFactory.getInstance().restore();
                            }
                            catch (PersistenceException e) {
                                throw new Exception("Failed to get server settings", e);
                            }
                            
                            // get file client
                            DvlfFileServiceClientProtocol fsProtocol = new DvlfFileServiceClientProtocol();
                            fsProtocol.setEndpoint(endpoint);
                            
                            // transfer upgrade tool
                            fsProtocol.putFile(
                                new File("../opt/tomcat/webapps/ROOT/tools/agent/agent-upgrade.jar"),
                                new File("../agent-upgrade.jar"));
                            
                            // get the jms port
                            String serverJMSPort = System.getProperty("install.server.jms.port");
                            
                            // get build cmd
                            AntBuildCommand upgradeCmd = new AntBuildCommand(null);
                            upgradeCmd.setAntHome(new VString("${env/ANT_HOME}"));
                            upgradeCmd.setJavaHome(new VString("${env/JAVA_HOME}"));
                            upgradeCmd.setBuildFilePath(new VString("agent-upgrade.xml"));
                            upgradeCmd.setWorkDir(new SimplePath("../", true));
                            upgradeCmd.setTarget(new VString("shutdown wait upgrade"));
                            
                            // get ant script content
                            UpgradeScript antScript = loadScriptContent();
                            antScript.substitute("SERVER_JMS_PORT", serverJMSPort);
                            upgradeCmd.setScriptContent(
                                antScript.get());
                            
                            // get cmd request
                            CommandRequest upgradeRequest = new CommandRequest(upgradeCmd);
                            
                            // get cmd client
                            DvlfCommandServiceClientProtocol protocol = new DvlfCommandServiceClientProtocol();
                            protocol.setServiceEndpoint(getCurrentAgent().getEndpoint());
                            // The script shuts the agent down, so a dropped connection is an
                            // expected outcome, not something to retry.
                            protocol.setRetryDroppedConnections(false);
                            
                            // run cmd
                            protocol.executeAndWait(upgradeRequest, null);
                            
                            AgentUpgradeServiceServer.log.info(
                                "Upgrade of pre-3.6 agent "
                                + getCurrentAgent().getName()
                                + " completed.");
                            
                            continue;
                        }
                        catch (Throwable e) {
                            // The agent shutting down mid-request surfaces as this exception and
                            // message, so it is logged as success. Any other Throwable, including
                            // a script load failure, is logged and the loop moves to the next
                            // agent without requeueing this one.
                            if (e instanceof InternalServiceException
                                    && e.getMessage().contains("Unrecognized status code from service: null")) {
                                AgentUpgradeServiceServer.log.info(
                                    "Upgrade of pre-3.6 agent "
                                    + getCurrentAgent().getName()
                                    + " completed. The agent will restart automatically soon.");
                            }
                            else {
                                AgentUpgradeServiceServer.log.error(
                                    "Error upgrading pre-3.6 agent "
                                    + getCurrentAgent().getName()
                                    + ": "
                                    + e.getMessage(),
                                    e);
                            }
                        }
                    }
                    else {
                        AgentRemoteControl remote = new AgentRemoteControl(getCurrentAgent());
                        
                        // Create a client
                        AgentControlServiceClient agentClient = getUpgradeService().newAgentControlServiceClient(getCurrentAgent().getEndpoint());
                        
                        // wait for the upgrade to finish
                        try {
                            AgentUpgradeServiceServer.log.info(
                                "Upgrading agent "
                                + getCurrentAgent().getName()
                                + " ("
                                + getCurrentAgent().getEndpointId()
                                + ")");
                            
                            // transfer upgrade to agent
                            remote.transferUpgrade();
                            
                            // send upgrade request to agent and start polling
                            agentClient.upgrade();
                            waitForUpgradeCompletion(new JavaLangFactory(), agentClient);
                        }
                        catch (IOException e) {
                            // A failed upgrade is only logged and the agent is not put back on the
                            // queue. InterruptedException is not caught here and goes to the outer
                            // handler.
                            AgentUpgradeServiceServer.log.error(
                                    "Error upgrading agent " + getCurrentAgent().getName() + ": " + e.getMessage(), e);
                        }
                        catch (InternalServiceException e) {
                            AgentUpgradeServiceServer.log.error(
                                    "Error upgrading agent " + getCurrentAgent().getName() + ": " + e.getMessage(), e);
                        }
                    }
                }
            }
            catch (InterruptedException e) {
                // The interrupt status is cleared once the exception is thrown. Without the
                // shutdown flag the loop carries on, and any agent that was mid-upgrade is
                // dropped.
                AgentUpgradeServiceServer.log.info("Thread was interrupted: " + e.getMessage());
                if (isShutdown()) {
                    AgentUpgradeServiceServer.log.info("Thread shutdown flag was set, returning from thread.");
                    return;
                }
            }
        }
    }
    
    /**
     * Builds a fresh script per call from two classpath resources, so per-agent substitutions
     * never leak into later upgrades. The VBS text is inlined into the Ant XML as CDATA. A load
     * failure becomes an unchecked exception.
     */
    protected UpgradeScript loadScriptContent() {
        UpgradeScript antScript = new UpgradeScript(
            "com/torrotix/anthill3/services/agent/upgrade35to36.ant.xml");
        UpgradeScript vbScript = new UpgradeScript(
            "com/torrotix/anthill3/services/agent/UpgradeService.vbs");
        
        try {
            antScript.load();
            vbScript.load();
            
            antScript.substituteCData("UPGRADE_SCRIPT_VBS", vbScript.get());
            
            return antScript;
        }
        catch (IOException e) {
            throw new RuntimeException("Upgrade script load failed", e);
        }
    }
    
   /**
    * Waits till the agent's version and the server's version are equal or a timeout occurs
    * @param javaLang
    * @param client
    * @throws InterruptedException
    */
    protected void waitForUpgradeCompletion(JavaLangFactory javaLang, AgentControlServiceClient client)
    throws InterruptedException {
        // sleep initially, giving time for the Agent to wind down.
        javaLang.threadSleep(getInitialSleepPeriod());
        
        // With the defaults the longest wait is 30 s + 50 × 5 s = 280 s, plus the time of each
        // check. A timeout returns exactly like success, so callers cannot tell them apart.
        int versionCheckCount = 0;
        boolean upgradeComplete = false;
        // A max count of zero or less skips polling, leaving only the initial sleep.
        while ((versionCheckCount < getMaxVersionCheckCount() && !upgradeComplete)) {
            javaLang.threadSleep(getPollPeriod());
            versionCheckCount++;
            try {
                // Failed checks still use up a count, so a silent agent exhausts the budget at the
                // normal rate.
                upgradeComplete = client.isRemoteVersionEqual();
            }
            catch (InterruptedIOException e) {
                // Must precede the IOException catch because it is a subclass. It turns an
                // interrupted check into the same InterruptedException a sleep would throw.
                throw javaLang.newInterruptedException(e);
            }
            catch (IOException e) {
                // ignored; keep polling until the check count runs out
            }
            catch (InternalServiceException e) {
                // ignored; keep polling until the check count runs out
            }
        }
    }

    /**
     * @param currentAgent the currentAgent to set
     */
    protected void setCurrentAgent(Agent currentAgent) {
        this.currentAgent = currentAgent;
    }

    /**
     * @return the currentAgent
     */
    protected Agent getCurrentAgent() {
        return currentAgent;
    }

    /**
     * @param shutdown the shutdown flag
     */
    protected void setShutdown(boolean shutdown) {
        this.shutdown = shutdown;
    }

    /**
     * @return the shutdown flag
     */
    protected boolean isShutdown() {
        return shutdown;
    }

    /**
     * @param sleepPeriod the initialSleepPeriod to set
     */
    protected void setInitialSleepPeriod(long sleepPeriod) {
        this.initialSleepPeriod = sleepPeriod;
    }

    /**
     * @return the initialSleepPeriod
     */
    protected long getInitialSleepPeriod() {
        return initialSleepPeriod;
    }

    /**
     * @param maxVersionCheckCount the maxVersionCheckCount to set
     */
    protected void setMaxVersionCheckCount(int maxVersionCheckCount) {
        this.maxVersionCheckCount = maxVersionCheckCount;
    }

    /**
     * @return the maxVersionCheckCount
     */
    protected int getMaxVersionCheckCount() {
        return maxVersionCheckCount;
    }

    /**
     * @param pollPeriod the pollPeriod to set
     */
    protected void setPollPeriod(long pollPeriod) {
        this.pollPeriod = pollPeriod;
    }

    /**
     * @return the pollPeriod
     */
    protected long getPollPeriod() {
        return pollPeriod;
    }
}
