/*
 * Holds one process-wide ActiveMQ JMS connection and a certificate-management client built on it,
 * behind a synchronized static singleton. start() reads the broker URL from the
 * install.server.brokerUrl system property, stopping any earlier instance first. stop() closes the
 * client, then the connection. Callers reach the instance through getInstance() to list stored
 * untrusted certificates or trust one under an alias.
 */
package com.torrotix.anthill3.services.cert.management;

import com.torrotix.anthill3.cert.management.client.CertManagementClient;
import com.torrotix.anthill3.services.cleanup.CleanupService;
import com.torrotix.commons.util.ssl.StoredX509Cert;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class CertManagementService {

    protected final static Logger log =
        Logger.getLogger(CleanupService.class);

    private static CertManagementService instance = null;

    /**
     * Returns null until start() succeeds and again after stop(); it never starts the service
     * itself.
     */
    public static synchronized CertManagementService getInstance() {
        return instance;
    }

    public static synchronized void start()
            throws JMSException {
        // If stopping the old instance throws, the exception propagates and no new instance is
        // built, though the field is already cleared.
        if (instance != null) {
            stop();
        }
        String brokerUrl = System.getProperty("install.server.brokerUrl");

        instance = new CertManagementService(brokerUrl);
    }

    public static synchronized void stop()
            throws JMSException {
        if (instance != null) {
            try {
                instance.stopInstance();
            }
            finally {
                // Cleared in finally so a failed close still empties the singleton and start() can
                // build a fresh one.
                instance = null;
            }
        }
    }


    private final CertManagementClient certClient;

    private final Connection connection;

    private CertManagementService(String brokerUrl)
            throws JMSException {

        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerUrl);

        connection = connectionFactory.createConnection();

        // A failure here closes the connection before rethrowing, so a failed constructor leaves
        // no open connection behind.
        try {
            connection.start();
            certClient = new CertManagementClient(connection);
        }
        catch (JMSException e) {
            connection.close();
            throw e;
        }
    }

    private void stopInstance()
            throws JMSException {

        // The client is closed before the connection it uses, and finally closes the connection
        // even if the client's close throws.
        try {
            certClient.close();
        }
        finally {
            connection.close();
        }
    }


    public StoredX509Cert[] getStoredUntrustedCerts()
            throws JMSException {
        return certClient.getStoredUntrustedCerts();
    }

    public void trustCert(StoredX509Cert cert, String alias)
            throws JMSException {
        certClient.trustCert(cert, alias);
    }
}
