/*
 * Checks that each Kerberos realm logs in against the KDC in its own configuration file. Two
 * loopback UDP sockets act as KDCs that never answer, so every login fails. Each socket is then
 * drained to count the requests it took. The count shows whether a login asked the right KDC,
 * including after a login on the other realm.
 */
package com.torrotix.anthill3.domain.authentication.krb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.authorization.anthill.AnthillAuthorizationRealm;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two Kerberos realms, each with its own configuration file naming its own KDC: a UDP socket
 * of this test that takes the login's request and never answers.
 */
public class KerberosLoginModuleTest {

    /**
     * A temporary directory for the configuration files, deleted in tearDown.
     */
    private File dir;
    private DatagramSocket kdcA;
    private DatagramSocket kdcB;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("krb").toFile();
        // Port 0 lets the system pick a free port, which realm() writes into the configuration.
        kdcA = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        kdcB = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() {
        kdcA.close();
        kdcB.close();
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void eachLoginAsksTheKdcOfItsOwnRealm() throws Exception {
        KerberosAuthenticationRealm realmA = realm("A.TEST", kdcA);
        KerberosAuthenticationRealm realmB = realm("B.TEST", kdcB);

        // Each requests call drains the socket, so every later count covers only the logins since
        // the previous call.
        login(realmA, "alice");
        assertEquals("requests to the KDC of realm A", 1, requests(kdcA));
        login(realmB, "bob");
        assertEquals("requests to the KDC of realm B", 1, requests(kdcB));
        // Zero here means realm B's login sent nothing to realm A's socket.
        assertEquals("requests to the KDC of realm A", 0, requests(kdcA));
        // Logging in on realm A again after realm B checks that the second realm's configuration
        // does not replace the first.
        login(realmA, "alice");
        assertEquals("requests to the KDC of realm A", 1, requests(kdcA));
    }

    private KerberosAuthenticationRealm realm(String name, DatagramSocket kdc) throws Exception {
        File conf = new File(dir, name + ".conf");
        // kdc_timeout and max_retries keep each failing login short against the silent KDC, and
        // the assertions expect exactly one request per login.
        String text = "[libdefaults]\n"
            + "    default_realm = " + name + "\n"
            + "    kdc_timeout = 500\n"
            + "    max_retries = 1\n"
            + "[realms]\n"
            + "    " + name + " = {\n"
            + "        kdc = 127.0.0.1:" + kdc.getLocalPort() + "\n"
            + "    }\n";
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Each realm gets its own configuration file through setConfFile.
        KerberosAuthenticationRealm realm = new KerberosAuthenticationRealm(true);
        realm.setConfFile(conf.getAbsolutePath());
        realm.setAuthorizationRealm(new AnthillAuthorizationRealm(true));
        return realm;
    }

    private static void login(KerberosAuthenticationRealm realm, final String user) throws Exception {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("authenticationRealm", realm);
        KerberosLoginModule module = new KerberosLoginModule();
        // The handler answers the name and password callbacks and ignores any others.
        module.initialize(new Subject(), new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(user);
                    }
                    else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword("secret".toCharArray());
                    }
                }
            }
        }, new HashMap<String, Object>(), options);
        try {
            module.login();
            // Reaching here means a login succeeded with no KDC answering, which fails the test.
            fail("a KDC that never answers let " + user + " log in");
        }
        catch (LoginException e) {
            // expected: no KDC answers
        }
    }

    /**
     * The number of requests the socket has taken since the last call.
     */
    private static int requests(DatagramSocket kdc) throws Exception {
        int result = 0;
        // The loop ends after 200 ms without a packet, so the count covers the requests sent
        // before then.
        kdc.setSoTimeout(200);
        try {
            while (true) {
                // A 65536-byte buffer holds any UDP datagram whole.
                kdc.receive(new DatagramPacket(new byte[65536], 65536));
                result++;
            }
        }
        catch (SocketTimeoutException e) {
            return result;
        }
    }
}
