/*
 * Static helpers, one for each JMS resource type, that close the resource when it is given. Only a
 * JMSException from close is caught and logged as a warning.
 */
package com.torrotix.devilfish.server.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Closes JMS resources quietly: a null is skipped and a failure is only logged, so a close in a
 * finally block never hides the exception that got there.
 */
public class JmsUtils {

    private static final Logger log = Logger.getLogger(JmsUtils.class);

    /**
     * The private constructor keeps the class from being instantiated, so it is only used through
     * its static methods.
     */
    private JmsUtils() {
    }

    public static void close(MessageProducer producer) {
        if (producer != null) {
            try {
                producer.close();
            }
            catch (JMSException e) {
                log.warn("Error closing message producer", e);
            }
        }
    }

    public static void close(MessageConsumer consumer) {
        if (consumer != null) {
            try {
                consumer.close();
            }
            catch (JMSException e) {
                log.warn("Error closing message consumer", e);
            }
        }
    }

    public static void close(Session session) {
        if (session != null) {
            try {
                session.close();
            }
            catch (JMSException e) {
                log.warn("Error closing session", e);
            }
        }
    }

    /**
     * Under JMS, closing a connection also closes the sessions created on it, so callers usually
     * close producers, consumers and sessions first to log their failures separately.
     */
    public static void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            }
            catch (JMSException e) {
                log.warn("Error closing connection", e);
            }
        }
    }
}
