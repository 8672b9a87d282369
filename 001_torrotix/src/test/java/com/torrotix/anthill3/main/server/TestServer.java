package com.torrotix.anthill3.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.persistence.UnitOfWork;

import org.apache.commons.io.FileUtils;

/**
 * A server install home made by install/setup.sh on free ports of this machine, and the server
 * started from it in a child JVM by bin/start.sh. {@link #shared()} gives one server for all the
 * tests of a test class, stopped when that class's JVM exits: each test class runs in a JVM of its
 * own (reuseForks=false).
 */
public class TestServer {

    private static final long START_SECONDS = 180;
    private static final long STOP_SECONDS = 120;

    public static final String ADMIN_PASSWORD = "admin-secret";

    private static TestServer shared;

    /**
     * The server shared by the tests of this test class, made and started on the first call.
     */
    public static synchronized TestServer shared() throws Exception {
        if (shared == null) {
            final TestServer server = new TestServer(new HashMap<String, String>());
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    server.destroy();
                }
            });
            shared = server;
        }
        return shared;
    }

    public final File dir;
    public final File home;
    public final int listenPort;
    public final int webPort;
    public final int derbyPort;
    public final int brokerPort;
    private Process process;
    private boolean adminPasswordSet;

    /**
     * Makes the install home; env holds more environment variables for setup.sh.
     */
    public TestServer(Map<String, String> env) throws Exception {
        dir = Files.createTempDirectory("ah3server").toFile();
        home = new File(dir, "home");
        listenPort = freePort();
        webPort = freePort();
        derbyPort = freePort();
        brokerPort = freePort();
        ProcessBuilder setup = new ProcessBuilder("bash", new File("install/setup.sh").getAbsolutePath(),
                home.getAbsolutePath());
        Map<String, String> setupEnv = setup.environment();
        setupEnv.put("AH3_CLASSPATH",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        setupEnv.put("AH3_LISTEN_PORT", String.valueOf(listenPort));
        setupEnv.put("AH3_WEB_PORT", String.valueOf(webPort));
        setupEnv.put("AH3_DERBY_PORT", String.valueOf(derbyPort));
        setupEnv.put("AH3_BROKER_PORT", String.valueOf(brokerPort));
        setupEnv.put("AH3_MULTICAST_PORT", String.valueOf(freePort()));
        setupEnv.putAll(env);
        assertEquals("setup.sh", 0, run(setup, new File(dir, "setup.out"), 120));
    }

    /**
     * Runs bin/start.sh and waits until the server has started.
     */
    public void start() throws Exception {
        process = new ProcessBuilder("bash", new File(home, "bin/start.sh").getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir, "start.out")).start();
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(START_SECONDS);
        while (!log().contains("Web UI started")) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                fail("server did not start:\n" + read(new File(dir, "start.out")) + log());
            }
            Thread.sleep(500);
        }
        Thread.sleep(2000);
    }

    /**
     * Connects as admin; the admin's first password, ADMIN_PASSWORD, is set once per server as
     * guest (UserFactory.initAdminPassword).
     */
    public synchronized AnthillClient connectAdmin() throws Exception {
        if (!adminPasswordSet) {
            AnthillClient guest = AnthillClient.connectAsGuest("127.0.0.1", listenPort);
            UnitOfWork uow = guest.createUnitOfWork();
            UserFactory.getInstance().initAdminPassword(ADMIN_PASSWORD);
            uow.commitAndClose();
            guest.disconnect();
            adminPasswordSet = true;
        }
        return AnthillClient.connect("127.0.0.1", listenPort, "admin", ADMIN_PASSWORD);
    }

    public Process process() {
        return process;
    }

    /**
     * The server's log, var/log/ah3server.out.
     */
    public String log() throws IOException {
        return read(new File(home, "var/log/ah3server.out"));
    }

    /**
     * Runs bin/stop.sh and waits for the server to exit; returns its exit status.
     */
    public int stop() throws Exception {
        assertEquals("stop.sh", 0, run(new ProcessBuilder("bash", new File(home, "bin/stop.sh").getPath()),
                new File(dir, "stop.out"), 60));
        if (!process.waitFor(STOP_SECONDS, TimeUnit.SECONDS)) {
            fail("server did not stop:\n" + log());
        }
        return process.exitValue();
    }

    /**
     * Kills the server if it still runs and removes the install home.
     */
    public void destroy() {
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
            try {
                process.waitFor(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        FileUtils.deleteQuietly(dir);
    }

    public static int freePort() throws IOException {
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

    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
