package com.torrotix.anthill3.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.persistence.UnitOfWork;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Makes an install home with install/setup.sh on free ports of this machine, starts the server
 * from it in a child JVM (bin/start.sh), reads its server settings through the remote client as
 * the guest user, and stops it with AnthillServerShutdown (bin/stop.sh).
 */
public class AnthillServerTest {

    private static final long START_SECONDS = 180;
    private static final long STOP_SECONDS = 120;

    private File dir;
    private File home;
    private Process server;

    @Before
    public void setUp() throws IOException {
        dir = Files.createTempDirectory("ah3server").toFile();
        home = new File(dir, "home");
    }

    @After
    public void tearDown() {
        if (server != null && server.isAlive()) {
            server.destroyForcibly();
        }
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void startsToItsWaitingStateAndStopsOnShutdown() throws Exception {
        int listenPort = freePort();
        ProcessBuilder setup = new ProcessBuilder("bash", new File("install/setup.sh").getAbsolutePath(),
                home.getAbsolutePath());
        Map<String, String> env = setup.environment();
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        env.put("AH3_CLASSPATH", classpath);
        env.put("AH3_LISTEN_PORT", String.valueOf(listenPort));
        env.put("AH3_WEB_PORT", String.valueOf(freePort()));
        env.put("AH3_DERBY_PORT", String.valueOf(freePort()));
        env.put("AH3_BROKER_PORT", String.valueOf(freePort()));
        env.put("AH3_MULTICAST_PORT", String.valueOf(freePort()));
        assertEquals("setup.sh", 0, run(setup, new File(dir, "setup.out"), 120));

        File log = new File(home, "var/log/ah3server.out");
        server = new ProcessBuilder("bash", new File(home, "bin/start.sh").getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir, "start.out")).start();
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(START_SECONDS);
        while (!read(log).contains("Web UI started")) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                fail("server did not start:\n" + read(new File(dir, "start.out")) + read(log));
            }
            Thread.sleep(500);
        }
        Thread.sleep(2000);
        assertTrue("server stopped after starting:\n" + read(log), server.isAlive());
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", listenPort), 5000);
        }
        finally {
            socket.close();
        }
        AnthillClient client = AnthillClient.connectAsGuest("127.0.0.1", listenPort);
        UnitOfWork uow = client.createUnitOfWork();
        try {
            assertEquals(listenPort, ServerSettingsFactory.getInstance().restore().getListenPort());
        }
        finally {
            uow.close();
            client.disconnect();
        }

        assertEquals("stop.sh", 0, run(new ProcessBuilder("bash", new File(home, "bin/stop.sh").getPath()),
                new File(dir, "stop.out"), 60));
        assertTrue("server did not stop:\n" + read(log), server.waitFor(STOP_SECONDS, TimeUnit.SECONDS));
        assertEquals("exit status\n" + read(log), 0, server.exitValue());
        assertTrue(read(log), read(log).contains("Server shutdown complete"));
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        }
        finally {
            socket.close();
        }
    }

    private static int run(ProcessBuilder builder, File out, long seconds) throws Exception {
        Process process = builder.redirectErrorStream(true).redirectOutput(out).start();
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail(builder.command() + " did not finish:\n" + read(out));
        }
        if (process.exitValue() != 0) {
            System.err.println(read(out));
        }
        return process.exitValue();
    }

    private static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
