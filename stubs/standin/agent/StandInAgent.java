/*
 * Stand-in for the agent program, which is not in the tree and can't be had: a plain agent on
 * this machine that the server reaches through its JMS broker. It publishes HeartbeatEvents on the
 * heartbeat topic and answers the method calls the server sends to its queue by handing each to
 * the project's own services (MethodCallService running them on VarService, PingService,
 * EnvironmentService, FileService, CommandService and the agent control service below).
 *
 *   cd AGENT_HOME/bin && java -cp CLASSPATH standin.agent.StandInAgent NAME BROKER_URL
 *
 * Its variables live under AGENT_HOME/var (DefaultConfiguration); it logs to standard output.
 */
package standin.agent;

import com.torrotix.anthill3.agent.manager.services.control.AgentControlServiceClient;
import com.torrotix.anthill3.agent.manager.services.heartbeat.HeartbeatEvent;
import com.torrotix.anthill3.agent.manager.services.heartbeat.ServerHeartbeatService;
import com.torrotix.anthill3.main.AnthillVersion;
import com.torrotix.anthill3.main.DefaultConfiguration;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentPoolConstants;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.server.jms.JmsUtils;
import com.torrotix.devilfish.services.command.CommandService;
import com.torrotix.devilfish.services.environment.EnvironmentService;
import com.torrotix.devilfish.services.file.FileService;
import com.torrotix.devilfish.services.jms.JmsMethodCallServiceClient;
import com.torrotix.devilfish.services.jms.JmsServiceEndpoint;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.MethodCallService;
import com.torrotix.devilfish.services.method.RemoteException;
import com.torrotix.devilfish.services.ping.PingService;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StandInAgent implements MessageListener {

    private final String name;
    private final String brokerUrl;
    private final JmsServiceEndpoint endpoint;
    private final VarService varService = new VarService(new DefaultConfiguration());
    private final MethodCallService methodCallService = new MethodCallService();
    private final ExecutorService calls = Executors.newCachedThreadPool();
    private final ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor();
    private final Logger log = Logger.getLogger(StandInAgent.class);
    private Connection connection;
    private long startupTime;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: StandInAgent NAME BROKER_URL");
            System.exit(2);
        }
        // to standard output, not to the server's log file that log4j.properties names
        System.setProperty("log4j.defaultInitOverride", "true");
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        // the server's method calls carry the project's commands, files, maps and log URLs
        if (System.getProperty("org.apache.activemq.SERIALIZABLE_PACKAGES") == null) {
            System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES",
                "java.lang,java.util,java.io,java.net,org.apache.activemq,com.torrotix");
        }
        final StandInAgent agent = new StandInAgent(args[0], args[1]);
        agent.start();
        agent.heartbeats.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                agent.heartbeat();
            }
        }, 0, AgentPoolConstants.HEARTBEAT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    public StandInAgent(String name, String brokerUrl) throws Exception {
        this.name = name;
        this.brokerUrl = brokerUrl;
        this.endpoint = new JmsServiceEndpoint(name);
        varService.restore();
        ServiceRegistry registry = ServiceRegistry.getInstance();
        registry.addService(varService);
        registry.addService(methodCallService);
        registry.addService(new PingService());
        registry.addService(new EnvironmentService());
        registry.addService(new FileService());
        registry.addService(new CommandService(
            new File(varService.getVarValue(DefaultConfiguration.LOGS_DIR), "commands")));
        registry.addService(new AgentControlService());
    }

    /**
     * Connects to the broker and takes method calls from this agent's queue.
     */
    public synchronized void start() throws JMSException {
        startupTime = System.currentTimeMillis();
        connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(session.createQueue(JmsMethodCallServiceClient.getQueueName(endpoint)))
            .setMessageListener(this);
        connection.start();
        log.info("Agent " + name + " connected to " + brokerUrl);
    }

    public synchronized void stop() {
        JmsUtils.close(connection);
        connection = null;
        log.info("Agent " + name + " disconnected");
    }

    /**
     * Runs the call on a thread of its own, so that a wait for a command holds up no other call.
     */
    public void onMessage(final Message message) {
        calls.execute(new Runnable() {
            public void run() {
                answer(message);
            }
        });
    }

    private void answer(Message message) {
        Session session = null;
        try {
            MethodCall call = (MethodCall) ((ObjectMessage) message).getObject();
            Serializable reply;
            try {
                reply = methodCallService.execute(call);
            }
            catch (NoSuchMethodException e) {
                reply = new InternalServiceException(e.getMessage());
            }
            log.info("Answered " + call);
            session = newSession();
            ObjectMessage answer;
            try {
                answer = session.createObjectMessage(reply);
            }
            catch (JMSException e) {
                log.error("Unable to send the result of " + call, e);
                answer = session.createObjectMessage(MethodCallResult.forException(
                    new RemoteException("Unable to send the result of " + call + ": " + e)));
            }
            Destination replyTo = message.getJMSReplyTo();
            session.createProducer(replyTo).send(answer);
        }
        catch (Exception e) {
            log.error("Unable to answer " + message, e);
        }
        finally {
            JmsUtils.close(session);
        }
    }

    private void heartbeat() {
        Session session = null;
        try {
            String reportedName = varService.getVarValue("locked/agent.name");
            HeartbeatEvent event = new HeartbeatEvent(endpoint, reportedName != null ? reportedName : name,
                InetAddress.getLocalHost().getHostName(), AnthillVersion.getInstance().getAvailableAgentVersion(),
                AgentManager.CURRENT_UPGRADE_VERSION, startupTime);
            session = newSession();
            session.createProducer(session.createTopic(ServerHeartbeatService.HEARTBEAT_TOPIC))
                .send(session.createObjectMessage(event));
        }
        catch (Exception e) {
            log.warn("Heartbeat not sent: " + e);
        }
        finally {
            JmsUtils.close(session);
        }
    }

    private synchronized Session newSession() throws JMSException {
        if (connection == null) {
            throw new JMSException("Not connected");
        }
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * The agent control service of this agent: the version of the agent in this build, a restart
     * as a new connection with a new startup time, and an upgrade as far as a stand-in can: it
     * needs the upgrade the server transferred, and then restarts on the classes it runs on.
     */
    public class AgentControlService implements Service {

        public String getServiceName() {
            return AgentControlServiceClient.AGENT_CONTROL_SERVICE;
        }

        public String getVersion() {
            return AnthillVersion.getInstance().getAvailableAgentVersion();
        }

        public void restart() {
            // after the reply to this call has gone
            heartbeats.schedule(new Runnable() {
                public void run() {
                    stop();
                    try {
                        start();
                    }
                    catch (JMSException e) {
                        log.error("Restart failed", e);
                    }
                }
            }, 1, TimeUnit.SECONDS);
        }

        public void upgrade() throws FileNotFoundException {
            if (!new File("agent-upgrade.jar").isFile()) {
                throw new FileNotFoundException("agent-upgrade.jar");
            }
            restart();
        }
    }
}
