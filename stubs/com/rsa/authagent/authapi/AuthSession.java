// Stand-in for the RSA SecurID Authentication Agent API (com.rsa.authagent.authapi), which no
// registry serves: a plain sign-in check against the properties file the factory was given.
package com.rsa.authagent.authapi;

import java.util.Properties;

/**
 * One sign-in session. check answers from the factory's properties: an entry named after the
 * user whose value is the passcode grants access; no entry, or another passcode, denies it.
 */
public class AuthSession {

    public static final int ACCESS_OK = 0;

    public static final int ACCESS_DENIED = 1;

    private Properties users;

    AuthSession(Properties users) {
        this.users = users;
    }

    public int check(String userName, String passcode) {
        if (users == null) {
            throw new IllegalStateException("Session is closed");
        }
        String expected = userName == null ? null : users.getProperty(userName);
        return expected != null && expected.equals(passcode) ? ACCESS_OK : ACCESS_DENIED;
    }

    public void close() {
        users = null;
    }
}
