/*
 * Answers each request on its queue by sending the certificate store's current untrusted
 * certificates, as a StoredX509Cert array in an ObjectMessage, to the request's reply-to
 * destination. The request's content is never read.
 */
package com.torrotix.anthill3.cert.management.server;

import com.torrotix.commons.util.ssl.StoredX509Cert;
import com.torrotix.commons.util.ssl.X509CertStore;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

class UntrustedCertListMessageListener implements MessageListener {
    private static final Logger log =
            Logger.getLogger(UntrustedCertListMessageListener.class);
    
    private final Session session;
    private final X509CertStore certStore;
    
    UntrustedCertListMessageListener(Session session, X509CertStore certStore) {
        this.session = session;
        this.certStore = certStore;
    }

    public void onMessage(Message message) {
        try {
            Destination replyDestination = message.getJMSReplyTo();
            MessageProducer messageProducer = session.createProducer(replyDestination);
            try {
                // The array is fetched fresh for every request, so each reply reflects the store
                // at that moment.
                StoredX509Cert[] untrustedCertArray = certStore.getStoredUntrustedCerts();
                Message replyMessage = session.createObjectMessage(untrustedCertArray);
                messageProducer.send(replyMessage);
            }
            finally {
                // Closed in finally so the per-request producer is released even if fetching or
                // sending fails. JMS errors are then only logged.
                messageProducer.close();
            }
        }
        catch (JMSException e) {
            log.error("Error processing request for untrusted cert list.", e);
        }
    }

}
