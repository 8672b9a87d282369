package com.torrotix.anthill3.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.persistence.UnitOfWork;

import org.junit.After;
import org.junit.Test;

/**
 * Makes an install home with install/setup.sh on free ports of this machine, starts the server
 * from it in a child JVM (bin/start.sh), reads its server settings through the remote client as
 * the guest user, and stops it with AnthillServerShutdown (bin/stop.sh).
 */
public class AnthillServerTest {

    private TestServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void startsToItsWaitingStateAndStopsOnShutdown() throws Exception {
        server = new TestServer(new HashMap<String, String>());
        server.start();
        assertTrue("server stopped after starting:\n" + server.log(), server.process().isAlive());
        assertFalse(server.log(), server.log().contains("License event server start failed"));
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", server.listenPort), 5000);
        }
        finally {
            socket.close();
        }
        AnthillClient client = AnthillClient.connectAsGuest("127.0.0.1", server.listenPort);
        UnitOfWork uow = client.createUnitOfWork();
        try {
            assertEquals(server.listenPort, ServerSettingsFactory.getInstance().restore().getListenPort());
            assertEquals("http://127.0.0.1:" + server.webPort,
                ServerSettingsFactory.getInstance().restore().getAgentExternalUrl());
        }
        finally {
            uow.close();
            client.disconnect();
        }

        assertEquals("exit status\n" + server.log(), 0, server.stop());
        assertTrue(server.log(), server.log().contains("Server shutdown complete"));
    }
}
