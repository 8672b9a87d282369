// Stand-in for the RSA SecurID Authentication Agent API (com.rsa.authagent.authapi), which no
// registry serves: a plain sign-in check against the properties file the factory was given.
package com.rsa.authagent.authapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Makes sign-in sessions that answer from a properties file of user name to passcode.
 */
public class AuthSessionFactory {

    private final Properties users;

    private AuthSessionFactory(Properties users) {
        this.users = users;
    }

    /**
     * @return a factory reading the given properties file, or null when there is no such file
     */
    public static AuthSessionFactory getInstance(String configPath) throws IOException {
        File file = new File(configPath);
        if (!file.isFile()) {
            return null;
        }
        Properties users = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            users.load(in);
        }
        finally {
            in.close();
        }
        return new AuthSessionFactory(users);
    }

    /**
     * @return a factory without any entries, whose sessions deny everybody
     */
    public static AuthSessionFactory getInstance() {
        return new AuthSessionFactory(new Properties());
    }

    public AuthSession createUserSession() {
        return new AuthSession(users);
    }
}
