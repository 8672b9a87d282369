/*
 * Requests the list of untrusted certificates and asks for a certificate to be trusted, each as a
 * JMS request/reply over one session created from the caller's connection. Each request creates a
 * temporary reply queue and attaches a listener consumer to it. It then sends one message naming
 * that queue as its JMSReplyTo and blocks up to ten seconds on the listener for the reply. Finally
 * blocks close the producer, then the consumer, then delete the temporary queue, so each call
 * releases what it created; close() releases the session that both requests share.
 */
package com.torrotix.anthill3.cert.management.client;

import com.torrotix.commons.util.ssl.StoredX509Cert;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.log4j.Logger;

public class CertManagementClient {
    private static final Logger log = Logger.getLogger(CertManagementClient.class);
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private final Session session;
    
    //----------------------------------------------------------------------------------------------
    public CertManagementClient(Connection connection) throws JMSException {
        // Non-transacted with auto-acknowledge, so each reply is acknowledged once its listener's
        // onMessage returns.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }
    
    //----------------------------------------------------------------------------------------------
    public StoredX509Cert[] getStoredUntrustedCerts() throws JMSException {
        Destination untrustedCertListQueue = session.createQueue("anthillUntrustedCertList");
        // A new temporary queue for each call keeps this call's reply apart from the reply to any
        // other request.
        TemporaryQueue responseQueue = session.createTemporaryQueue();
        try {
            UntrustedCertListMessageListener responseListener = new UntrustedCertListMessageListener();
            MessageConsumer responseConsumer = session.createConsumer(responseQueue);
            try {
                // The listener is attached before the request is sent, so a reply that arrives at
                // once is still delivered to it.
                responseConsumer.setMessageListener(responseListener);
                
                MessageProducer messageProducer = session.createProducer(untrustedCertListQueue);
                try {
                    // The request carries no body; the destination queue and the reply address are
                    // all it holds.
                    Message untrustedCertListMessage = session.createMessage();
                    untrustedCertListMessage.setJMSReplyTo(responseQueue);
                    
                    messageProducer.send(untrustedCertListMessage);
                }
                finally {
                    messageProducer.close();
                }
                // Blocks up to 10000 ms and returns the array from the reply, which may be null,
                // or throws if the reply failed or none came.
                return responseListener.waitForResponse(10000);
            }
            finally {
                responseConsumer.close();
            }
        }
        finally {
            // Runs after the consumer is closed, since JMS refuses to delete a temporary queue
            // that still has consumers open on it.
            responseQueue.delete();
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public void trustCert(StoredX509Cert storedCert, String alias) throws JMSException {
        Destination trustCertQueue = session.createQueue("anthillTrustCert");
        TemporaryQueue responseQueue = session.createTemporaryQueue();
        try {
            TrustCertMessageListener responseListener = new TrustCertMessageListener();
            MessageConsumer responseConsumer = session.createConsumer(responseQueue);
            try {
                responseConsumer.setMessageListener(responseListener);
                
                MessageProducer messageProducer = session.createProducer(trustCertQueue);
                try {
                    // The cert travels as a serialized object body, with the alias it is to be
                    // stored under in the certAlias property.
                    Message trustCertMessage = session.createObjectMessage(storedCert);
                    trustCertMessage.setStringProperty("certAlias", alias);
                    trustCertMessage.setJMSReplyTo(responseQueue);
                    
                    messageProducer.send(trustCertMessage);
                }
                finally {
                    messageProducer.close();
                }
                // Returns normally only on a SUCCESS reply; an ERROR or unrecognized reply, or a
                // timeout, surfaces as a JMSException.
                responseListener.waitForResponse(10000);
            }
            finally {
                responseConsumer.close();
            }
        }
        finally {
            responseQueue.delete();
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public void close() {
        try {
            session.close();
        }
        catch (JMSException e) {
            // Failures on close are logged rather than thrown, so callers can close during their
            // own cleanup without handling JMSException.
            log.warn("Error closing the JMS session.", e);
        }
    }
}
