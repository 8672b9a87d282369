/*
 * Generates keystores with the JDK keytool and writes a conf folder, then starts the launcher in a
 * child JVM whose first act is to connect back to a loopback monitor socket. The order matters:
 * the agent must knock before the certificate list is read, and the trust must be written before
 * the keystore file is reloaded. The broker is stopped only at the end, by closing the monitor
 * connection. The temporary folder and the child process are shared instance state, and tearDown
 * cleans up both even when the test fails.
 */
package com.torrotix.anthill3.cert.management.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.cert.management.client.CertManagementClient;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.StoredX509Cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Runs the broker process the server launches (ActiveMQLauncher, in a child JVM, secure with mutual
 * authentication), lets an agent with an unknown certificate knock on its port, then lists and
 * trusts that certificate through the certificate management server in the broker process, as the
 * server does, and finally shuts the broker down by closing the monitoring connection.
 */
public class CertManagementServerTest {

    /**
     * One password serves both keystores, their keys, the encrypted value in installed.properties
     * and the JMS connection factory.
     */
    private static final String PASSWORD = "changeit";

    /**
     * Created as each instance is built; it holds the keystores, the conf folder and the
     * launcher's output.
     */
    private final File dir = createTempDir();
    /**
     * Stays null until the child JVM starts, so tearDown can tell whether there is a process to
     * kill.
     */
    private Process launcher;

    @After
    public void tearDown() {
        if (launcher != null) {
            // Kills a broker left running by a test that failed before the monitor connection
            // closed.
            launcher.destroyForcibly();
        }
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void listsTheUntrustedAgentCertificateAndTrustsIt() throws Exception {
        // The server keystore starts with only the server's own key pair, so the agent's
        // certificate is untrusted at first. The final assertion reads this same file back to see
        // the trusted entry.
        File serverKeys = keytool("ah3_server", "CN=localhost");
        File agentKeys = keytool("agent", "CN=agent1");
        int brokerPort = freePort();

        File confDir = new File(dir, "conf");
        confDir.mkdirs();
        // The keystore password is stored encrypted with CryptStringUtil. The two jms flags turn
        // on SSL and require client certificates, which is why the knock below gets refused.
        Properties props = new Properties();
        props.setProperty("broker.uri", "ah3://localhost:" + brokerPort + "?soTimeout=60000");
        props.setProperty("install.keystore", serverKeys.getCanonicalPath());
        props.setProperty("install.keystore.password", CryptStringUtil.encrypt(PASSWORD));
        props.setProperty("install.server.jms.secure", "true");
        props.setProperty("install.server.jms.mutualAuth", "true");
        store(props, new File(confDir, "installed.properties"));
        // Console logging in the child ends up in launcher.out, which the catch below reports if
        // the child never connects back.
        Properties logging = new Properties();
        logging.setProperty("log4j.rootLogger", "INFO, out");
        logging.setProperty("log4j.appender.out", "org.apache.log4j.ConsoleAppender");
        logging.setProperty("log4j.appender.out.layout", "org.apache.log4j.SimpleLayout");
        store(logging, new File(confDir, "log4j.properties"));

        // as the server's ActiveMQBrokerProcessManager and ActiveMQBrokerRunnable do
        ServerSocket monitorServer = new ServerSocket(0, 0, InetAddress.getByName(null));
        Socket monitor;
        File output = new File(dir, "launcher.out");
        try {
            // accept gives up after 60 seconds with an IOException, which the catch turns into a
            // failure carrying the child's output.
            monitorServer.setSoTimeout(60000);
            // Surefire puts the test classpath in its own property; java.class.path is the
            // fallback for other runners.
            String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            // The conf folder holding the two property files goes ahead of the test classpath. The
            // monitor port is the only program argument.
            launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-classpath", confDir.getCanonicalPath() + File.pathSeparator + classpath,
                    "com.torrotix.apache.activemq.ActiveMQLauncher", String.valueOf(monitorServer.getLocalPort()))
                .directory(dir).redirectErrorStream(true).redirectOutput(output).start();
            // The child's connection is kept open for the whole test, because closing it is the
            // signal for the broker to stop.
            monitor = monitorServer.accept();
        }
        catch (IOException e) {
            throw new AssertionError("launcher did not connect back: " + FileUtils.readFileToString(output, "UTF-8"), e);
        }
        finally {
            // Only one connection is expected, so the listening socket is closed once accept
            // returns or fails.
            monitorServer.close();
        }

        // Must come before the listing, because the broker can only record a certificate that an
        // agent has offered.
        knock(agentKeys, serverKeys, brokerPort);

        // Connects with the server's own keystore as both key store and trust store, so the broker
        // accepts this client under mutual authentication.
        ActiveMQSslConnectionFactory factory = new ActiveMQSslConnectionFactory("ssl://localhost:" + brokerPort);
        factory.setKeyStore(serverKeys.getCanonicalPath());
        factory.setKeyStorePassword(PASSWORD);
        factory.setTrustStore(serverKeys.getCanonicalPath());
        factory.setTrustStorePassword(PASSWORD);
        // ActiveMQ deserializes object messages only from trusted packages. The certificate
        // replies carry StoredX509Cert, java.security.cert and java.util types, so those packages
        // are added to the defaults.
        List<String> trusted = new ArrayList<String>(factory.getTrustedPackages());
        trusted.addAll(Arrays.asList("com.torrotix.commons.util.ssl", "java.security.cert", "java.util"));
        factory.setTrustedPackages(trusted);
        Connection connection = factory.createConnection();
        try {
            // A JMS connection delivers no messages until it is started, and the client needs the
            // broker's replies.
            connection.start();
            CertManagementClient client = new CertManagementClient(connection);

            StoredX509Cert[] untrusted = client.getStoredUntrustedCerts();
            // Exactly one entry is expected, since the knock was the only unknown certificate
            // offered.
            assertEquals("untrusted certificates the broker recorded", 1, untrusted.length);
            assertEquals("CN=agent1", untrusted[0].getCertificate().getSubjectX500Principal().getName());

            // The alias agent1 is the entry the keystore check after the connection closes looks
            // up.
            client.trustCert(untrusted[0], "agent1");
            assertEquals(0, client.getStoredUntrustedCerts().length);
            client.close();
        }
        finally {
            connection.close();
        }
        // Reloads the keystore from disk, so this passes only if the broker process wrote the
        // trusted certificate to the file.
        assertTrue(load(serverKeys).isCertificateEntry("agent1"));

        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // assertion.
        monitor.close();
        assertTrue("the broker process must end when the server closes its connection",
            launcher.waitFor(60, TimeUnit.SECONDS));
    }

    /**
     * An SSL connection from an agent whose certificate the broker does not trust yet; the broker
     * refuses it and keeps the certificate.
     */
    private void knock(File agentKeys, File serverKeys, int port) throws Exception {
        // The agent presents its own key and trusts the server's keystore, so only the broker's
        // side can reject the handshake.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(agentKeys), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(serverKeys));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port);
        try {
            socket.setSoTimeout(30000);
            socket.startHandshake();
            // With TLS 1.3 the client's handshake can finish before the server rejects its
            // certificate, so this read is what brings the refusal. The refusal, or a timeout
            // after 30 seconds, arrives as the ignored IOException.
            socket.getInputStream().read();
        }
        catch (IOException expected) {
        }
        finally {
            socket.close();
        }
    }

    /**
     * Creates a JKS file named after the alias, holding a 2048-bit RSA key pair with a self-signed
     * certificate valid for 30 days.
     */
    private File keytool(String alias, String dname) throws Exception {
        File file = new File(dir, alias + ".keystore");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", dname, "-storetype", "JKS", "-keystore", file.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
            .redirectErrorStream(true).start();
        // Reads all output before waitFor so keytool cannot stall on a full pipe; a non-zero exit
        // fails with that output as the message.
        String out = IOUtils.toString(keytool.getInputStream(), "UTF-8");
        assertEquals(out, 0, keytool.waitFor());
        return file;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, PASSWORD.toCharArray());
        }
        finally {
            in.close();
        }
        return store;
    }

    private static void store(Properties props, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, null);
        }
        finally {
            out.close();
        }
    }

    /**
     * Binding port 0 lets the system choose a free port, which is released at once so the broker
     * can take it.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        }
        finally {
            socket.close();
        }
    }

    /**
     * Wraps the checked IOException because the field initializer that calls this cannot throw
     * one.
     */
    private static File createTempDir() {
        try {
            return Files.createTempDirectory("certmgmt").toFile();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
