package com.torrotix.apache.activemq;

import com.torrotix.anthill3.cert.management.server.CertManagementServer;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.ClientAuthMode;
import com.torrotix.commons.util.ssl.SslSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.net.ServerSocketFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.transport.tcp.SslTransportFactory;
import org.apache.log4j.Logger;

/**
 * Main class of the ActiveMQ broker process that the server launches. It reads installed.properties
 * from the classpath (the broker's conf directory), starts the broker on broker.uri and the
 * certificate management server on it, and then connects back to the server on the loopback port
 * given as its only argument. When that connection ends (the server shut the broker down, or the
 * server died) the broker is stopped and the process exits; the process also exits when the broker
 * stops by itself.
 */
public class ActiveMQLauncher {

    private static final Logger log = Logger.getLogger(ActiveMQLauncher.class);

    private final BrokerService broker = new BrokerService();
    private final CertManagementServer certServer;
    private final SslSupport sslSupport = new SslSupport();
    private Connection connection;

    public static void main(String[] args)
    throws Exception {
        int port = Integer.parseInt(args[0]);
        InetAddress loopback = InetAddress.getByName(null);

        ActiveMQLauncher launcher = new ActiveMQLauncher();
        try {
            launcher.start();
        }
        catch (Exception e) {
            log.fatal("Error starting the ActiveMQ broker.", e);
            // Connecting and leaving at once releases the server, which waits for this connection
            // and then reports the broker as gone.
            new Socket(loopback, port).close();
            System.exit(1);
        }

        final Socket serverSocket = new Socket(loopback, port);
        log.info("ActiveMQ broker started, monitoring the server on port " + port);
        launcher.monitorInBackground(serverSocket);
        launcher.broker.waitUntilStopped();
        System.exit(0);
    }

    private ActiveMQLauncher() {
        certServer = new CertManagementServer(sslSupport);
    }

    private void start()
    throws Exception {
        Properties props = new Properties();
        InputStream in = ActiveMQLauncher.class.getClassLoader().getResourceAsStream("installed.properties");
        if (in == null) {
            throw new FileNotFoundException("installed.properties is not on the classpath");
        }
        try {
            props.load(in);
        }
        finally {
            in.close();
        }

        boolean secure = Boolean.parseBoolean(props.getProperty("install.server.jms.secure"));
        boolean mutualAuth = Boolean.parseBoolean(props.getProperty("install.server.jms.mutualAuth"));

        // the same SSL settings as the server's own
        sslSupport.setKeyStoreFile(new File(props.getProperty("install.keystore")));
        sslSupport.setKeyStorePassword(CryptStringUtil.decrypt(props.getProperty("install.keystore.password")));
        sslSupport.setCheckCertificates(mutualAuth);
        sslSupport.setStoreUntrustedCertificates(mutualAuth);
        sslSupport.setClientAuthMode(mutualAuth ? ClientAuthMode.REQUIRED : ClientAuthMode.NOT_DESIRED);
        sslSupport.setKeyStoreCheckSeconds(60);

        // ah3://host:port?options is the broker's agent port: SSL with the server's key store when
        // secure, plain TCP otherwise
        URI uri = new URI(props.getProperty("broker.uri").replaceFirst("^ah3:", secure ? "ssl:" : "tcp:"));
        broker.setBrokerName("ah3");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        if (secure) {
            broker.addConnector(new SslTransportFactory() {
                @Override
                protected ServerSocketFactory createServerSocketFactory()
                throws IOException {
                    try {
                        return sslSupport.getSSLServerSocketFactory();
                    }
                    catch (GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                }
            }.doBind(uri));
        }
        else {
            broker.addConnector(uri);
        }
        broker.start();

        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(broker.getVmConnectorURI());
        // the trust requests carry StoredX509Cert objects
        List<String> trustedPackages = new ArrayList<String>(factory.getTrustedPackages());
        trustedPackages.addAll(Arrays.asList("com.torrotix.commons.util.ssl", "java.security.cert", "java.util"));
        factory.setTrustedPackages(trustedPackages);
        connection = factory.createConnection();
        connection.start();
        certServer.start(connection);
        log.info("Certificate management server started.");
    }

    /**
     * Stops the broker once the server connection ends; the server sends nothing on it.
     */
    private void monitorInBackground(final Socket serverSocket) {
        Thread monitor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (serverSocket.getInputStream().read() != -1) {
                    }
                }
                catch (IOException e) {
                    // the server is gone
                }
                log.info("Server connection closed, shutting down the ActiveMQ broker...");
                stop();
            }
        }, "Anthill server monitor");
        monitor.setDaemon(true);
        monitor.start();
    }

    private void stop() {
        try {
            certServer.stop();
            connection.close();
        }
        catch (Exception e) {
            log.error("Error stopping the certificate management server.", e);
        }
        try {
            broker.stop();
        }
        catch (Exception e) {
            log.error("Error stopping the ActiveMQ broker.", e);
        }
    }
}
