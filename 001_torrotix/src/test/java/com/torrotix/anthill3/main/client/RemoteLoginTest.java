package com.torrotix.anthill3.main.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;

import org.junit.Test;

/**
 * Logins through the remote client against the shared test server.
 */
public class RemoteLoginTest {

    @Test
    public void adminLogsInWithItsFirstPassword() throws Exception {
        AnthillClient admin = TestServer.shared().connectAdmin();
        UnitOfWork uow = admin.createUnitOfWork();
        try {
            assertEquals("admin", uow.getUser().getName());
        }
        finally {
            uow.close();
            admin.disconnect();
        }
    }

    @Test
    public void wrongEmptyAndUnknownCredentialsAreRefused() throws Exception {
        TestServer server = TestServer.shared();
        server.connectAdmin().disconnect();
        String[][] credentials = {{"admin", "wrong"}, {"admin", ""}, {"nosuch", "x"}};
        for (String[] c : credentials) {
            try {
                AnthillClient.connect("127.0.0.1", server.listenPort, c[0], c[1]);
                fail("connected as " + c[0] + "/" + c[1]);
            }
            catch (AuthorizationException e) {
                assertEquals("Invalid user credentials.", e.getMessage());
            }
        }
    }
}
