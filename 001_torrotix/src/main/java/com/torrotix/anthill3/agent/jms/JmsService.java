/*
 * Keeps this process's JMS connection to a message broker and can first start a broker in the same
 * process. The Service base calls acquireResources and releaseResources. The connection is
 * published only once it has started. On release the connection is closed before the broker is
 * stopped.
 */
package com.torrotix.anthill3.agent.jms;

import com.torrotix.commons.util.concurrent.Service;
import com.torrotix.devilfish.server.jms.JmsUtils;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * The JMS connection of this process to the message broker. When asked to, it first starts a
 * broker in this process from the broker configuration URL; that needs the ActiveMQ broker
 * library, which is looked up at run time.
 */
public class JmsService
extends Service {

    private static final Logger log = Logger.getLogger(JmsService.class);

    /**
     * Loaded by name only when startBroker is true, so the broker library is needed just in that
     * case; without it Class.forName throws ClassNotFoundException out of acquireResources.
     */
    private static final String BROKER_FACTORY = "org.apache.activemq.broker.BrokerFactory";

    private final SocketFactory socketFactory;

    private final ServerSocketFactory serverSocketFactory;

    private final boolean startBroker;

    private final String brokerConfigUrl;

    private final String brokerUrl;

    /**
     * Typed as Object because the broker's class is reached only through reflection; it stays null
     * when no broker was started.
     */
    private volatile Object broker;

    /**
     * Null until acquireResources has started a connection, and null again once releaseResources
     * has run.
     */
    private volatile Connection connection;

    public JmsService(
            CountDownLatch shutdownLatch,
            SocketFactory socketFactory,
            ServerSocketFactory serverSocketFactory,
            boolean startBroker,
            String brokerConfigUrl,
            String brokerUrl) {
        super(shutdownLatch);

        if (brokerUrl == null) {
            throw new NullPointerException("brokerUrl");
        }
        // The configuration URL is needed only when this process starts the broker itself; a
        // client-only service may pass null.
        if (startBroker && brokerConfigUrl == null) {
            throw new NullPointerException("brokerConfigUrl");
        }

        this.socketFactory = socketFactory;
        this.serverSocketFactory = serverSocketFactory;
        this.startBroker = startBroker;
        this.brokerConfigUrl = brokerConfigUrl;
        this.brokerUrl = brokerUrl;
    }

    /**
     * @return the started connection to the broker; null before the service started
     */
    public Connection getConnection() {
        return connection;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void acquireResources()
    throws Exception {
        if (startBroker) {
            log.info("Starting JMS broker from " + brokerConfigUrl);
            Class<?> brokerFactory = Class.forName(BROKER_FACTORY);
            // createBroker is static, so invoke gets a null target; the TRUE argument asks the
            // factory to start the broker as well as create it.
            Object service = brokerFactory.getMethod("createBroker", URI.class, boolean.class)
                .invoke(null, new URI(brokerConfigUrl), Boolean.TRUE);
            broker = service;
        }

        log.info("Connecting to JMS broker at " + brokerUrl);
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
        Connection newConnection = factory.createConnection();
        try {
            // A start failure closes the new connection and rethrows, so the field never holds a
            // connection that did not start.
            newConnection.start();
        }
        catch (Exception e) {
            JmsUtils.close(newConnection);
            throw e;
        }
        connection = newConnection;
    }

    @Override
    protected void beginStop() {
        completeStop();
    }

    @Override
    protected void releaseResources() {
        Connection oldConnection = connection;
        // The field is cleared before closing, so getConnection returns null rather than a closing
        // connection.
        connection = null;
        JmsUtils.close(oldConnection);

        Object oldBroker = broker;
        broker = null;
        if (oldBroker != null) {
            try {
                // Failures in stop are logged, not rethrown, so releasing resources still
                // finishes.
                Method stop = oldBroker.getClass().getMethod("stop");
                stop.invoke(oldBroker);
            }
            catch (Exception e) {
                log.error("Error stopping JMS broker", e);
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
