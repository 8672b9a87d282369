package com.torrotix.anthill3.domain.security;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class BasicAuthenticationParser {
    /** logger */
    @SuppressWarnings("nls")
    private static final Logger log = Logger.getLogger(BasicAuthenticationParser.class);

    @SuppressWarnings("nls")
    public static final String AUTHORIZATION_HEADER = "Authorization";

    /** username */
    private String name = null;
    /** password */
    private String password = null;

    public void parseHeaderValue(String authHeaderValue) {
        name = null;
        password = null;

        // split on white space and disregard extra white space
        StringTokenizer st = new StringTokenizer(authHeaderValue);

        // of the resulting tokens, the first should be "Basic",
        // and the second should be a base-64 encoded string of name:password
        if (st.hasMoreTokens()) {
            String authType = st.nextToken();
            if (authType.equalsIgnoreCase("Basic")) {
                if (!st.hasMoreTokens()) {
                    return;
                }
                String credCode = st.nextToken();

                Base64 decoder = new Base64();
                try {
                    String creds = new String(decoder.decode(credCode.getBytes("US-ASCII")), "UTF-8");

                    // separate the username from the password at the first colon
                    String[] credArray = creds.split(":", 2);

                    if (credArray.length == 2) {
                        // if you have the correct number of tokens, you have
                        // your credentials
                        name = credArray[0];
                        password = credArray[1];
                    }
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            else {
                log.warn("Authorization header type of " + authType + " is not supported (only Basic)");
            }
        }
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }
}
