/*
 * Tests logins through AnthillClient against the shared TestServer: admin password, wrong
 * credentials, stored auth tokens, lockout after repeated failures, and an LDAP realm backed by an
 * in-memory UnboundID directory. The refusal helper tries one login and returns the
 * AuthorizationException message, so each test can compare the exact wording. Tests that change
 * server state keep an admin unit of work open and undo their changes in a finally block,
 * rebinding the admin client first because the refused logins made other connections in between.
 */
package com.torrotix.anthill3.main.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealmFactory;
import com.torrotix.anthill3.domain.authentication.ldap.LDAPAuthenticationRealm;
import com.torrotix.anthill3.domain.authorization.AuthorizationRealmFactory;
import com.torrotix.anthill3.domain.authtoken.AuthToken;
import com.torrotix.anthill3.domain.authtoken.AuthTokenFactory;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.Test;

/**
 * Logins through the remote client against the shared test server.
 */
public class RemoteLoginTest {

    /**
     * Loopback address used both for the test server and for the in-memory LDAP listener.
     */
    private static final String HOST = "127.0.0.1";

    /**
     * One argument is sent as a token login; two are sent as user and password. It returns the
     * refusal message, and the final return is never reached because fail throws.
     */
    private static String refusal(String... credentials) throws Exception {
        int port = TestServer.shared().listenPort;
        try {
            if (credentials.length == 1) {
                AnthillClient.connect(HOST, port, credentials[0]);
            }
            else {
                AnthillClient.connect(HOST, port, credentials[0], credentials[1]);
            }
        }
        catch (AuthorizationException e) {
            return e.getMessage();
        }
        // Joins the credentials with a slash so that a login that should have failed is named in
        // the assertion message.
        fail("logged in with " + String.join("/", credentials));
        return null;
    }

    @Test
    public void adminLogsInWithItsFirstPassword() throws Exception {
        AnthillClient admin = TestServer.shared().connectAdmin();
        UnitOfWork uow = admin.createUnitOfWork();
        try {
            // The unit of work reports the logged-in user, which must be the admin.
            assertEquals("admin", uow.getUser().getName());
        }
        finally {
            uow.close();
            admin.disconnect();
        }
    }

    @Test
    public void wrongEmptyAndUnknownCredentialsAreRefused() throws Exception {
        // An admin login is made and dropped first, so the refusals run against a server that has
        // already accepted a login.
        TestServer.shared().connectAdmin().disconnect();
        // A wrong password, an empty password and an unknown user all give the same message.
        assertEquals("Invalid user credentials.", refusal("admin", "wrong"));
        assertEquals("Invalid user credentials.", refusal("admin", ""));
        assertEquals("Invalid user credentials.", refusal("nosuch", "x"));
    }

    @Test
    public void storedTokenLogsInAndUnknownOrExpiredTokensAreRefused() throws Exception {
        TestServer server = TestServer.shared();
        AnthillClient admin = server.connectAdmin();
        UnitOfWork uow = admin.createUnitOfWork();
        // One token never expires; the other expired a second before it was stored.
        new AuthToken("token-valid", AuthToken.NEVER_EXPIRE).store();
        new AuthToken("token-expired", System.currentTimeMillis() - 1000).store();
        uow.commitAndClose();
        admin.disconnect();

        // A single-argument connect logs in by token. The token was made in the admin's session,
        // and the test expects the login to resolve to the admin.
        AnthillClient client = AnthillClient.connect(HOST, server.listenPort, "token-valid");
        uow = client.createUnitOfWork();
        assertEquals("admin", uow.getUser().getName());
        // A successful token login must record a last-used date on the token.
        assertNotNull(AuthTokenFactory.getInstance().restoreForToken("token-valid").getLastUsedDate());
        uow.close();
        client.disconnect();
        // The user name PasswordIsAuthToken makes the password field carry the token, which again
        // logs in as the admin.
        client = AnthillClient.connect(HOST, server.listenPort, "PasswordIsAuthToken", "token-valid");
        assertEquals("admin", client.getRemoteUnitOfWorkServiceClient().getUser().getName());
        client.disconnect();

        // Token-only refusals give a different message from the user and password path, and an
        // unknown token and an expired one give the same message.
        assertEquals("User Principal not found after login", refusal("token-unknown"));
        assertEquals("User Principal not found after login", refusal("token-expired"));
        assertEquals("Invalid user credentials.", refusal("PasswordIsAuthToken", "token-expired"));
    }

    @Test
    public void userIsLockedOutAfterTheConfiguredNumberOfWrongPasswords() throws Exception {
        AnthillClient admin = TestServer.shared().connectAdmin();
        UnitOfWork uow = admin.createUnitOfWork();
        User user = new User(true, AuthenticationRealmFactory.getInstance().restore(1L));
        user.setName("lockout-user");
        user.setPassword("lockout-password");
        user.store();
        ServerSettings settings = ServerSettingsFactory.getInstance().restore();
        settings.setThrottleLockoutEnabled(true);
        // With three attempts allowed, the first wrong password leaves 2, the second leaves 1 and
        // the third exceeds the limit.
        settings.setLockoutAttempts(3);
        // Committed but kept open, so the same settings object can be reset in the finally block.
        uow.commit();
        try {
            assertTrue(refusal("lockout-user", "wrong").endsWith("2 login attempts remaining before being locked out of the system."));
            assertTrue(refusal("lockout-user", "wrong").endsWith("1 login attempt remaining before being locked out of the system."));
            assertTrue(refusal("lockout-user", "wrong").startsWith("You have exceeded the number of allowed login attempts."));
            // Once the user is locked out, even the right password is refused.
            assertTrue(refusal("lockout-user", "lockout-password").startsWith("You have exceeded"));
        }
        finally {
            // The refused logins connected other clients, so the admin is bound again before the
            // settings are reset.
            admin.bind();
            settings.setThrottleLockoutEnabled(false);
            // Clears the attempt limit as well as switching the lockout off, so that later tests
            // are not locked out.
            settings.setLockoutAttempts(null);
            uow.commitAndClose();
            admin.disconnect();
        }
    }

    @Test
    public void ldapRealmLogsInItsUserAndCountsItsWrongPassword() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Port 0 lets the listener pick a free port, which is read back with getListenPort for the
        // realm URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(HOST), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The base entry is added before the user entry that sits under it.
        ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
        ldap.add("dn: uid=ldap-user,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: ldap-user",
                "cn: ldap", "sn: user", "userPassword: ldap-password");
        ldap.startListening();
        AnthillClient admin = TestServer.shared().connectAdmin();
        UnitOfWork uow = admin.createUnitOfWork();
        LDAPAuthenticationRealm realm = new LDAPAuthenticationRealm(true);
        realm.setName("ldap-realm");
        realm.setUrl("ldap://" + HOST + ":" + ldap.getListenPort());
        // The test expects {0} to be filled with the login name, giving the DN of the entry added
        // above.
        realm.setUserPattern("uid={0},dc=example,dc=org");
        // Uses the JDK's JNDI LDAP context factory to reach the directory.
        realm.setContextFactory("com.sun.jndi.ldap.LdapCtxFactory");
        // Login authorization goes through the authorization realm restored with id 1.
        realm.setAuthorizationRealm(AuthorizationRealmFactory.getInstance().restore(1L));
        realm.store();
        uow.commit();
        try {
            AnthillClient client = AnthillClient.connect(HOST, TestServer.shared().listenPort, "ldap-user", "ldap-password");
            assertEquals("ldap-user", client.getRemoteUnitOfWorkServiceClient().getUser().getName());
            client.disconnect();
            assertEquals("Invalid user credentials.", refusal("ldap-user", "wrong"));
            admin.bind();
            // No user named ldap-user is stored in this test, yet restoreForName finds one, and
            // after one wrong password its failed-attempt count is 1.
            assertEquals(1, UserFactory.getInstance().restoreForName("ldap-user").getFailedLoginAttempts());
        }
        finally {
            admin.bind();
            // The realm is deactivated, not deleted, before the admin session commits.
            realm.deactivate();
            uow.commitAndClose();
            admin.disconnect();
            // Passing true to shutDown also closes any open connections to the directory.
            ldap.shutDown(true);
        }
    }
}
