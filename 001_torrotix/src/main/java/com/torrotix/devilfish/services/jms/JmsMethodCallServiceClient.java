package com.torrotix.devilfish.services.jms;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.jms.JmsUtils;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.MethodCallSender;

import java.io.IOException;
import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

/**
 * Sends MethodCalls to the method call queue of a JmsServiceEndpoint and waits for the reply on a
 * temporary queue. The request is an ObjectMessage holding the MethodCall; the reply an
 * ObjectMessage holding the MethodCallResult, or an InternalServiceException when the call could
 * not be made.
 */
public class JmsMethodCallServiceClient implements MethodCallSender {

    /** Prefix of the queue that the process of an endpoint takes method calls from. */
    public static final String QUEUE_PREFIX = "devilfish.MethodCallService.";

    private final Connection connection;

    private final JmsServiceEndpoint endpoint;

    private final long timeout;

    /**
     * @param timeout how long to wait for a reply, in milliseconds
     */
    public JmsMethodCallServiceClient(Connection connection, JmsServiceEndpoint endpoint, long timeout) {
        if (connection == null) {
            throw new NullPointerException("connection");
        }
        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }
        this.connection = connection;
        this.endpoint = endpoint;
        this.timeout = timeout;
    }

    public static String getQueueName(JmsServiceEndpoint endpoint) {
        return QUEUE_PREFIX + endpoint.getEndpointId();
    }

    /**
     * @throws ReplyTimeoutException when no reply came within the timeout
     */
    public MethodCallResult executeMethodCall(MethodCall methodCall)
    throws IOException, InternalServiceException {
        Session session = null;
        MessageProducer producer = null;
        MessageConsumer consumer = null;
        TemporaryQueue replyQueue = null;
        try {
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            replyQueue = session.createTemporaryQueue();
            consumer = session.createConsumer(replyQueue);
            producer = session.createProducer(session.createQueue(getQueueName(endpoint)));
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            producer.setTimeToLive(timeout);

            ObjectMessage request = session.createObjectMessage(methodCall);
            request.setJMSReplyTo(replyQueue);
            producer.send(request);

            Message reply = consumer.receive(timeout);
            if (reply == null) {
                throw new ReplyTimeoutException("No reply from " + endpoint + " to " + methodCall
                    + " within " + timeout + " ms");
            }
            Serializable body = reply instanceof ObjectMessage ? ((ObjectMessage) reply).getObject() : null;
            if (body instanceof MethodCallResult) {
                return (MethodCallResult) body;
            }
            if (body instanceof InternalServiceException) {
                throw (InternalServiceException) body;
            }
            throw new InternalServiceException("Unrecognized reply from " + endpoint + ": " + reply);
        }
        catch (JMSException e) {
            throw (IOException) new IOException("Error calling " + methodCall + " on " + endpoint
                + ": " + e.getMessage()).initCause(e);
        }
        finally {
            JmsUtils.close(consumer);
            if (replyQueue != null) {
                try {
                    replyQueue.delete();
                }
                catch (JMSException e) {
                    // the queue goes away with the connection anyway
                }
            }
            JmsUtils.close(producer);
            JmsUtils.close(session);
        }
    }
}
