package com.torrotix.anthill3.services.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.agent.jms.JmsService;
import com.torrotix.anthill3.agent.manager.network.jms.JmsAgentCommunicationSystem;
import com.torrotix.anthill3.command.builders.shellscript.ShellScriptCommandBuilder;
import com.torrotix.anthill3.command.vcs.git.GitCommandBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agent.AgentPropertyValue;
import com.torrotix.anthill3.domain.builder.shellscript.ShellScriptBuilder;
import com.torrotix.anthill3.domain.repository.git.GitRepository;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.source.git.GitSourceConfig;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.command.Command;
import com.torrotix.command.path.SimplePath;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.command.CommandResult;
import com.torrotix.vcsdriver3.VcsTestSupport;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in agent (stubs/standin/agent) started on this machine against the shared server:
 * it shows up with its properties, and the server's calls reach it.
 */
public class StandInAgentTest {

    /**
     * Shared with other test classes, so the agents register alongside whatever those tests
     * stored.
     */
    private static TestServer server;
    /**
     * agent1's home, whose agent.out is what agentLog reads.
     */
    private static File agentHome;
    private static Process agent;
    private static Process agent2;

    @BeforeClass
    public static void startAgent() throws Exception {
        server = TestServer.shared();
        agentHome = new File(server.dir, "agent");
        agent = start("agent1", agentHome);
        agent2 = start("agent2", new File(server.dir, "agent2"));
    }

    /**
     * Creates home/bin as the working directory and runs the test JVM's own java with the surefire
     * test class path, or java.class.path when that is unset. The 1000 ms announce interval makes
     * the agent report itself quickly. Stderr is merged into agent.out, which is overwritten on
     * each start.
     */
    private static Process start(String name, File home) throws Exception {
        new File(home, "bin").mkdirs();
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcom.torrotix.anthill3.announceIntervalMillis=1000",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "standin.agent.StandInAgent", name, "tcp://127.0.0.1:" + server.brokerPort)
            .directory(new File(home, "bin")).redirectErrorStream(true)
            .redirectOutput(new File(home, "agent.out")).start();
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        // An agent is null if startAgent failed before starting it. Each destroyed process gets up
        // to 30 seconds to end.
        for (Process process : new Process[] { agent, agent2 }) {
            if (process != null) {
                process.destroy();
                process.waitFor(30, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The agent as the server has stored it, once it reports its variables as properties, read in
     * a unit of work of the client that the caller closes.
     */
    private static Agent discoveredAgent(AnthillClient client) throws Exception {
        return discoveredAgent(client, "agent1");
    }

    /**
     * Polls every 500 ms for up to 60 seconds, each time in a new unit of work so the read sees
     * what the server has stored since. An agent counts as found only once "anthill3/var.dir" is
     * present. On success the unit of work stays open and current for the caller to close;
     * otherwise it is closed before the next try.
     */
    private static Agent discoveredAgent(AnthillClient client, String name) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            UnitOfWork uow = client.createUnitOfWork();
            Agent found = AgentFactory.getInstance().restoreForName(name);
            if (found != null && found.getPropertyValue("anthill3/var.dir") != null) {
                return found;
            }
            uow.close();
            Thread.sleep(500);
        }
        // fail throws an AssertionError, so the return after it is never reached. The message
        // carries the server log and agent1's output.
        fail(name + " has no properties:\n" + server.log() + agentLog());
        return null;
    }

    private static String agentLog() throws Exception {
        // Reads the whole of agent1's output file as UTF-8.
        return new String(Files.readAllBytes(new File(agentHome, "agent.out").toPath()), "UTF-8");
    }

    @Test
    public void agentIsListedWithItsDiscoveredProperties() throws Exception {
        AnthillClient client = AnthillClient.connectAsGuest("127.0.0.1", server.listenPort);
        try {
            Agent found = discoveredAgent(client);
            AgentPropertyValue varDir = found.getPropertyValue("anthill3/var.dir");
            // The agent's var directory is expected under its home and is compared as a canonical
            // path.
            assertEquals(new File(agentHome, "var").getCanonicalPath(), varDir.getValue());
            // start launched the agent with this JVM's java, so both report the same java.home.
            assertEquals(System.getProperty("java.home"), found.getPropertyValue("sys/java.home").getValue());
            assertTrue(AgentManager.getInstance().getAgentStatus(found).isOnline());
            // Closes the unit of work that discoveredAgent left current.
            UnitOfWork.getCurrent().close();
        }
        finally {
            client.disconnect();
        }
    }

    @Test
    public void pingEnvironmentAndRestartReachTheAgent() throws Exception {
        AnthillClient client = AnthillClient.connectAsGuest("127.0.0.1", server.listenPort);
        try {
            Agent found = discoveredAgent(client);
            AgentManager.getInstance().ping(found);
            AgentManager.getInstance().synchronizeEnvironment(found);
            // Read after both calls return, since the agent logs each call it answers.
            String log = agentLog();
            assertTrue(log, log.contains("Answered ping()"));
            assertTrue(log, log.contains("Answered setEnvironment(java.util.Map)"));
            try {
                AgentRestartService.getInstance().restartAgents(Collections.singletonList(found));
                fail("guest restarted an agent");
            }
            catch (Exception e) {
                // The refusal names the permission the guest lacks.
                assertTrue(e.toString(), e.getMessage().contains("Environment Administration"));
            }
            UnitOfWork.getCurrent().close();
        }
        finally {
            client.disconnect();
        }

        // A second client as admin; the agent is restored again because the guest's unit of work
        // was closed.
        client = server.connectAdmin();
        try {
            AgentRestartService.getInstance().restartAgents(Collections.singletonList(discoveredAgent(client)));
            UnitOfWork.getCurrent().close();
            long deadline = System.currentTimeMillis() + 60000;
            // Polls the server log every 500 ms for up to 60 seconds. The assert after the loop
            // turns a timeout into a failure that shows both logs.
            while (!server.log().contains("Restart success for agent agent1") && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertTrue(server.log() + agentLog(), server.log().contains("Restart success for agent agent1"));
            assertTrue(agentLog(), agentLog().contains("Answered restart()"));
        }
        finally {
            client.disconnect();
        }
    }

    @Test
    public void shellAndGitCommandsComeBackWithOutputAndExitCode() throws Exception {
        AnthillClient client = AnthillClient.connectAsGuest("127.0.0.1", server.listenPort);
        Agent found = discoveredAgent(client);
        CountDownLatch shutdown = new CountDownLatch(1);
        JmsService jms = new JmsService(shutdown, null, null, false, null, "tcp://127.0.0.1:" + server.brokerPort);
        jms.start();
        JmsAgentCommunicationSystem agents = new JmsAgentCommunicationSystem(shutdown, jms,
            ServiceRegistry.getInstance(), 30000, 30000, 3, false);
        agents.start();
        try {
            AgentRemoteControl control = new AgentRemoteControl(found);
            // Commands run with the server's directory as their working path.
            SimplePath work = new SimplePath(server.dir.getPath());
            ShellScriptBuilder script = new ShellScriptBuilder();
            script.setCommandLine("echo hello from agent1");
            CommandResult ok = run(control, new ShellScriptCommandBuilder().buildShellScriptBuildCommand(script, work));
            assertEquals(0, ok.getExitCode());
            assertTrue(read(ok), read(ok).contains("hello from agent1"));
            script.setCommandLine("exit 3");
            // The script's exit status comes back unchanged: "exit 3" gives 3.
            assertEquals(3, run(control, new ShellScriptCommandBuilder().buildShellScriptBuildCommand(script, work))
                .getExitCode());

            // When git is missing, the rest is skipped rather than failed; the shell checks above
            // have already run.
            Assume.assumeTrue(VcsTestSupport.isInstalled("git"));
            File origin = new File(server.dir, "origin");
            // Creates an empty repository "origin" that the agent then clones into "clone" under
            // the working path.
            VcsTestSupport.run(server.dir, new HashMap<String, String>(), "git", "init", "-q", origin.getPath());
            GitSourceConfig source = new GitSourceConfig();
            source.setRepository(new GitRepository());
            source.setRepositoryUrl(origin.getPath());
            source.setRepositoryName("clone");
            CommandResult cloned = run(control, GitCommandBuilder.getInstance().buildGitCloneRepositoryCmd(source, work));
            assertEquals(0, cloned.getExitCode());
            // The command's output is expected to include the git command line it ran.
            assertTrue(read(cloned), read(cloned).contains("git clone " + origin.getPath() + " clone"));
        }
        finally {
            // Closes the unit of work from discoveredAgent and disconnects, then stops the
            // communication system before the JMS service it uses.
            UnitOfWork.getCurrent().close();
            client.disconnect();
            agents.stop();
            jms.stop();
        }
    }

    @Test
    public void statusMapListsBothAgentsOnline() throws Exception {
        AnthillClient client = AnthillClient.connectAsGuest("127.0.0.1", server.listenPort);
        try {
            Agent found2 = discoveredAgent(client, "agent2");
            // Closed because the next discoveredAgent call opens a unit of work of its own.
            UnitOfWork.getCurrent().close();
            Agent found = discoveredAgent(client);
            Map<ServiceEndpoint, AgentStatus> statuses = AgentManager.getInstance().getAgentStatusMap();
            assertTrue(statuses.toString(), statuses.get(found.getEndpoint()).isOnline());
            assertTrue(statuses.toString(), statuses.get(found2.getEndpoint()).isOnline());
        }
        finally {
            UnitOfWork.getCurrent().close();
            client.disconnect();
        }
    }

    @Test
    public void environmentPushedToAnAgentReachesItsShellStepsOnly() throws Exception {
        AnthillClient client = server.connectAdmin();
        try {
            Agent found2 = discoveredAgent(client, "agent2");
            UnitOfWork.getCurrent().close();
            Agent found = discoveredAgent(client);
            // Stored and committed before synchronizeEnvironment pushes the environment to the
            // agent.
            found.setPropertyValue("env/J9_COLOUR", "teal", false);
            found.store();
            UnitOfWork.getCurrent().commit();
            AgentManager.getInstance().synchronizeEnvironment(found);
            ShellScriptBuilder script = new ShellScriptBuilder();
            // The brackets make an unset variable visible: on agent2 the output is "colour=[]".
            script.setCommandLine("echo \"colour=[$J9_COLOUR]\"");
            SimplePath work = new SimplePath(server.dir.getPath());
            // Commands pair with agents by index, so results[0] comes from agent1 and results[1]
            // from agent2.
            CommandResult[] results = runOn(new Agent[] { found, found2 }, new Command[] {
                new ShellScriptCommandBuilder().buildShellScriptBuildCommand(script, work),
                new ShellScriptCommandBuilder().buildShellScriptBuildCommand(script, work) });
            assertTrue(read(results[0]), read(results[0]).contains("colour=[teal]"));
            assertTrue(read(results[1]), read(results[1]).contains("colour=[]"));
        }
        finally {
            UnitOfWork.getCurrent().close();
            client.disconnect();
        }
    }

    @Test
    public void commandWithALogSubmissionUrlRunsAndComesBack() throws Exception {
        AnthillClient client = AnthillClient.connectAsGuest("127.0.0.1", server.listenPort);
        try {
            Agent found = discoveredAgent(client);
            ShellScriptBuilder script = new ShellScriptBuilder();
            script.setCommandLine("echo logged");
            Command command = new ShellScriptCommandBuilder().buildShellScriptBuildCommand(script,
                new SimplePath(server.dir.getPath()));
            command.setAuthTokenHeaderName("Authorization-Token");
            command.setAuthToken("token");
            // The URL is the server's external agent URL plus "/wsviewer-log" and a random key, so
            // each run submits to a new key.
            command.setLogSubmissionUrl(new URL(ServerSettingsFactory.getInstance().restore().getAgentExternalUrl()
                + "/wsviewer-log?key=" + UUID.randomUUID()));
            CommandResult result = runOn(new Agent[] { found }, new Command[] { command })[0];
            // The command's stdout is the failure message.
            assertEquals(read(result), 0, result.getExitCode());
        }
        finally {
            UnitOfWork.getCurrent().close();
            client.disconnect();
        }
    }

    /**
     * Runs each command on the agent of the same index through an agent communication system of
     * this JVM, as the server does.
     */
    private static CommandResult[] runOn(Agent[] agents, Command[] commands) throws Exception {
        // Same setup as in shellAndGitCommandsComeBackWithOutputAndExitCode. The finally block
        // stops the system and then JMS even if a command throws.
        CountDownLatch shutdown = new CountDownLatch(1);
        JmsService jms = new JmsService(shutdown, null, null, false, null, "tcp://127.0.0.1:" + server.brokerPort);
        jms.start();
        JmsAgentCommunicationSystem system = new JmsAgentCommunicationSystem(shutdown, jms,
            ServiceRegistry.getInstance(), 30000, 30000, 3, false);
        system.start();
        try {
            CommandResult[] results = new CommandResult[commands.length];
            for (int i = 0; i < commands.length; i++) {
                // Commands run one after another, and each waits for its result before the next is
                // sent.
                results[i] = run(new AgentRemoteControl(agents[i]), commands[i]);
            }
            return results;
        }
        finally {
            system.stop();
            jms.stop();
        }
    }

    private static CommandResult run(AgentRemoteControl control, Command command) throws Exception {
        // Builds a request for the command, executes it and blocks until the agent returns the
        // result.
        return control.executeAndWait(control.createCommandRequest(command)).getResult();
    }

    private static String read(CommandResult result) throws Exception {
        // The result's stdout lives in a file, read whole as UTF-8.
        return new String(Files.readAllBytes(result.getStdOutFile().toPath()), "UTF-8");
    }
}
