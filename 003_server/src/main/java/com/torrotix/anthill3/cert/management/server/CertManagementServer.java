/*
 * Runs a certificate-management service over JMS, answering requests on two queues, one to list
 * untrusted certificates and one to trust a certificate. Both use a single shared session and the
 * same X509CertStore. start opens the session and registers one listener per queue. stop closes
 * the consumers and then the session, after which start may be called again.
 */
package com.torrotix.anthill3.cert.management.server;

import com.torrotix.commons.util.ssl.X509CertStore;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class CertManagementServer {
    
    private final X509CertStore certStore;
    /**
     * Both consumers and both listeners are created from this one session, which is also how a
     * start-without-stop is detected.
     */
    private volatile Session session;
    volatile MessageConsumer untrustedCertListConsumer;
    volatile MessageConsumer trustCertConsumer;
    
    public CertManagementServer(X509CertStore certStore) {
        this.certStore = certStore;
    }
    
    public synchronized void start(Connection connection) throws JMSException {
        // A second start without an intervening stop is rejected, so the existing session and
        // consumers are never replaced or leaked.
        if (session != null) {
            throw new IllegalArgumentException("CertManagementServer already started. Please stop first.");
        }
        
        // Non-transacted with AUTO_ACKNOWLEDGE, so each request counts as consumed once its
        // listener returns, even if handling failed.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        // Start list request consumer.
        Destination untrustedCertListQueue = session.createQueue("anthillUntrustedCertList");
        untrustedCertListConsumer = session.createConsumer(untrustedCertListQueue);
        UntrustedCertListMessageListener untrustedCertListMessageListener =
                new UntrustedCertListMessageListener(session, certStore);
        untrustedCertListConsumer.setMessageListener(untrustedCertListMessageListener);

        // Start add trusted cert consumer.
        Destination trustCertQueue = session.createQueue("anthillTrustCert");
        trustCertConsumer = session.createConsumer(trustCertQueue);
        TrustCertMessageListener trustCertMessageListener =
                new TrustCertMessageListener(session, certStore);
        trustCertConsumer.setMessageListener(trustCertMessageListener);
    }
    
    /**
     * Closes the consumers before the session so no listener is still receiving while its session
     * goes away. Each field is nulled once closed, so calling stop twice, or before start, does
     * nothing.
     */
    public synchronized void stop() throws JMSException {
        if (trustCertConsumer != null) {
            trustCertConsumer.close();
            trustCertConsumer = null;
        }
        
        if (untrustedCertListConsumer != null) {
            untrustedCertListConsumer.close();
            untrustedCertListConsumer = null;
        }
        
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
