/*
 * Publishes each event as JSON text on a JMS topic, and turns each text message received from that
 * topic back into an Event for the inherited dispatch. start builds one connection that holds a
 * receiving session with its consumer and a separate sending session with its producer, and
 * records the connection only at the end. stop closes that connection and clears the fields.
 * start, stop and sendEvent all share these fields under the object's lock, so sendEvent works
 * only between start and stop.
 */
package com.torrotix.commons.services.event;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An EventService that spreads events over a JMS topic, so every process subscribed to it (the
 * sender included) delivers each event to its listeners. Events travel as JSON text messages.
 * <p>
 * Configured through setConnectionFactory and setTopicName (e.g. as a Spring bean), then
 * started; sending before start fails.
 */
public class JMSEventService extends EventService {

    private static final Logger log = Logger.getLogger(JMSEventService.class);

    public static final String DEFAULT_TOPIC_NAME = "anthillDistributedEvents";

    private ConnectionFactory connectionFactory;
    private String topicName = DEFAULT_TOPIC_NAME;

    private Connection connection;
    private Session sendSession;
    private MessageProducer producer;

    public JMSEventService() {
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Connects to the topic and starts receiving. Starting a started service does nothing.
     */
    public synchronized void start()
    throws JMSException {
        // The connection field is set only as the last step of a successful start, so a non-null
        // value means fully started, and a failed start can simply be called again.
        if (connection != null) {
            return;
        }
        if (connectionFactory == null) {
            throw new IllegalStateException("No JMS connection factory set");
        }
        // This is created outside the try because a failure here leaves nothing to close; after
        // it, any JMSException closes the half-built connection before rethrowing.
        Connection newConnection = connectionFactory.createConnection();
        try {
            // Receiving gets its own session because a JMS session is single-threaded and its
            // message listener runs on the provider's delivery thread; sends go through the
            // separate sendSession.
            Session receiveSession = newConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = receiveSession.createTopic(topicName);
            MessageConsumer consumer = receiveSession.createConsumer(topic);
            consumer.setMessageListener(new MessageListener() {
                public void onMessage(Message message) {
                    receive(message);
                }
            });

            sendSession = newConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = sendSession.createProducer(sendSession.createTopic(topicName));
            // Delivery to the listener begins only when the connection starts, after both the
            // receiving and the sending side exist.
            newConnection.start();
            connection = newConnection;
        }
        catch (JMSException e) {
            newConnection.close();
            throw e;
        }
    }

    /**
     * Disconnects; stopping a stopped service does nothing.
     */
    public synchronized void stop() {
        if (connection != null) {
            try {
                // Closing a JMS connection also closes its sessions, producer and consumer, so the
                // fields below are cleared even when close fails, ready for another start.
                connection.close();
            }
            catch (JMSException e) {
                log.warn("Error closing JMS event connection: " + e.getMessage(), e);
            }
            connection = null;
            sendSession = null;
            producer = null;
        }
    }

    @Override
    public synchronized void sendEvent(Event event) {
        // The lock shared with start and stop keeps the single-threaded send session from being
        // used concurrently or cleared during a send.
        if (producer == null) {
            throw new IllegalStateException("JMS event service is not started");
        }
        try {
            // The text is the Event.toJSON form that receive reads back with the Event(JSONObject)
            // constructor; null values go out as JSON null and come back as null.
            producer.send(sendSession.createTextMessage(event.toJSON().toString()));
        }
        catch (JMSException e) {
            throw new IllegalStateException("Unable to send event: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on the provider's delivery thread without the object's lock; only read and parse
     * failures are caught, and they are logged and the message dropped.
     */
    private void receive(Message message) {
        try {
            if (message instanceof TextMessage) {
                dispatch(new Event(new JSONObject(((TextMessage) message).getText())));
            }
            else {
                // Only a TextMessage carries the JSON that sendEvent writes; other message types
                // on the topic are skipped.
                log.warn("Ignoring non-text event message " + message.getJMSMessageID());
            }
        }
        catch (JMSException e) {
            log.error("Unable to read event message: " + e.getMessage(), e);
        }
        catch (JSONException e) {
            log.error("Unable to parse event message: " + e.getMessage(), e);
        }
    }
}
