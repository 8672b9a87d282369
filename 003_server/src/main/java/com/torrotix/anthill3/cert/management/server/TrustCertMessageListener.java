/*
 * Handles a request to mark a stored certificate as trusted under a caller-supplied alias. The
 * certificate arrives as an ObjectMessage payload and the alias as a message property. The outcome
 * goes back as a text reply to the request's reply-to destination.
 */
package com.torrotix.anthill3.cert.management.server;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.ssl.StoredX509Cert;
import com.torrotix.commons.util.ssl.X509CertStore;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.log4j.Logger;

class TrustCertMessageListener implements MessageListener {
    private static final Logger log =
            Logger.getLogger(TrustCertMessageListener.class);
    
    private final Session session;
    private final X509CertStore certStore;
    
    TrustCertMessageListener(Session session, X509CertStore certStore) {
        this.session = session;
        this.certStore = certStore;
    }

    /**
     * JMS failures are only logged, never rethrown to the provider. Non-object messages are logged
     * and dropped with no reply.
     */
    public void onMessage(Message message) {
        try {
            if (message instanceof ObjectMessage) {
                onObjectMessage((ObjectMessage) message);
            }
            else {
                log.warn("Received a unexpected message type: " + message.getClass().getName());
            }
        }
        catch (JMSException e) {
            log.error("Error processing request to trust cert.", e);
        }
    }
    
    private void onObjectMessage(ObjectMessage message) throws JMSException {
        Object object = message.getObject();
        
        // Object payloads of any other type are ignored silently, so the requester gets no reply
        // at all.
        if (object instanceof StoredX509Cert) {
            trustStoredX509Cert(message, (StoredX509Cert) object);
        }
    }

    private void trustStoredX509Cert(Message message, StoredX509Cert storedCert) throws JMSException {
        // The alias is read from the "certAlias" string property, not from the payload.
        String alias = message.getStringProperty("certAlias");
        
        String replyText = trustStoredX509Cert(storedCert, alias);
        
        sendReply(message, replyText);
    }
    
    private String trustStoredX509Cert(StoredX509Cert storedCert, String alias) {
        String replyText = null;
        // A null or empty alias yields an error reply without calling the store.
        if (StringUtil.isEmpty(alias)) {
            replyText = "ERROR - Missing cert alias";
        }
        else {
            try {
                certStore.trustCert(storedCert, alias);
                replyText = "SUCCESS";
            }
            catch (Exception e) {
                replyText = "ERROR - " + e.toString();
            }
        }
        
        return replyText;
    }

    /**
     * A producer is created for each reply and closed in finally, so it is released even when the
     * send fails.
     */
    private void sendReply(Message message, String replyText) throws JMSException {
        Destination replyDestination = message.getJMSReplyTo();
        MessageProducer messageProducer = session.createProducer(replyDestination);
        try {
            Message replyMessage = session.createTextMessage(replyText);
            messageProducer.send(replyMessage);
        }
        finally {
            messageProducer.close();
        }
    }
}
