/*
 * Covers the broker that runs in a separate process, in two ways. The first test rewrites
 * installed.properties of a fresh install so that startBroker is off and launchBrokerProcess is
 * on, then starts the server. It points the certificate-management client in this JVM at the fixed
 * agent port and checks that the broker process answers its requests. The second test builds an
 * ActiveMQBrokerProcessManager over an empty folder. It checks that start() fails within ten
 * seconds instead of waiting for a broker that never connects.
 */
package com.torrotix.anthill3.main.server.network.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.services.cert.management.CertManagementService;
import com.torrotix.commons.util.ssl.SslSupport;
import com.torrotix.commons.util.ssl.StoredX509Cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.JMSException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * A server whose broker runs in the process that install.server.launchBrokerProcess starts, and
 * the certificate-management requests that process answers.
 */
public class BrokerProcessTest {

    /** The server settings' agent port, on which the broker process listens. */
    private static final int AGENT_PORT = 7915;

    private TestServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void brokerProcessAnswersCertificateRequests() throws Exception {
        try {
            // The broker process listens on the fixed AGENT_PORT rather than on a free port. When
            // that port cannot be bound right now, the test is skipped through Assume instead of
            // failing.
            new ServerSocket(AGENT_PORT).close();
        }
        catch (java.io.IOException e) {
            Assume.assumeNoException("port " + AGENT_PORT + " is taken", e);
        }
        // setup.sh gets AGENT_PORT as its broker port in place of the free port TestServer picked,
        // because the env map is put into the environment after TestServer's own values.
        server = new TestServer(Collections.singletonMap("AH3_BROKER_PORT", String.valueOf(AGENT_PORT)));
        File props = new File(server.home, "conf/server/installed.properties");
        String text = new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8);
        // The replace only takes effect if setup.sh wrote the line install.server.startBroker=true
        // exactly. In that case the launchBrokerProcess setting is added on the line right after
        // it.
        Files.write(props.toPath(), text.replace("install.server.startBroker=true",
            "install.server.startBroker=false\ninstall.server.launchBrokerProcess=true").getBytes(StandardCharsets.UTF_8));
        server.start();
        assertTrue(server.log(), server.log().contains("ActiveMQ connected to server for shutdown monitoring"));

        // Set before CertManagementService.start() so that the client started next reaches the
        // broker process on AGENT_PORT at the loopback address.
        System.setProperty("install.server.brokerUrl", "tcp://127.0.0.1:" + AGENT_PORT);
        CertManagementService.start();
        try {
            CertManagementService service = CertManagementService.getInstance();
            assertEquals(0, service.getStoredUntrustedCerts().length);
            KeyStore keys = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(new File(server.home, "conf/ah3.keystore"));
            try {
                keys.load(in, null);
            }
            finally {
                in.close();
            }
            // The server's own certificate, under the alias ah3_server in the install keystore, is
            // a real certificate to send. The keystore is loaded with a null password, so JKS
            // skips its integrity check.
            StoredX509Cert cert = new StoredX509Cert((X509Certificate) keys.getCertificate("ah3_server"), new Date());
            try {
                // An empty alias must be refused by the broker process, and that refusal arrives
                // back here as a JMSException.
                service.trustCert(cert, "");
                fail("a certificate was trusted without an alias");
            }
            catch (JMSException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Missing cert alias"));
            }
        }
        finally {
            CertManagementService.stop();
        }
    }

    /**
     * A broker process that cannot be launched (its folder has no lib) fails the start instead of
     * leaving it waiting for the broker to connect.
     */
    @Test
    public void brokerThatCannotBeLaunchedFailsTheStart() throws Exception {
        File dir = Files.createTempDirectory("activemq").toFile();
        try {
            SslSupport sslSupport = new SslSupport();
            sslSupport.setKeyStoreFile(new File(dir, "ah3.keystore"));
            sslSupport.setKeyStorePassword("changeit");
            final ActiveMQBrokerProcessManager manager =
                new ActiveMQBrokerProcessManager(dir, new ServerSettings(), sslSupport);
            final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
            // start() runs on a daemon thread so that a start which blocks forever can neither
            // hang the test nor keep the JVM alive. join(10000) limits the wait to ten seconds.
            Thread starter = new Thread() {
                public void run() {
                    try {
                        manager.start();
                    }
                    catch (Throwable t) {
                        failure.set(t);
                    }
                }
            };
            starter.setDaemon(true);
            starter.start();
            starter.join(10000);
            assertFalse("the start still waits for a broker that was never launched", starter.isAlive());
            // Any Throwable from start() is captured, so the test only needs start() to have
            // failed in some way and left the manager not running.
            assertNotNull(failure.get());
            assertFalse(manager.isRunning());
        }
        finally {
            FileUtils.deleteQuietly(dir);
        }
    }
}
