package com.torrotix.anthill3.persistence.remoting.server;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.remoting.common.SessionToken;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * A session token repository.
 */
public final class SessionTokenCache {
    private static Logger log =
        Logger.getLogger(SessionTokenCache.class);

    /** Global instance. */
    private static SessionTokenCache instance =
        new SessionTokenCache();

    /**
     * 32 random bytes Base64-encode to a 44-character string: 11 groups of 4 characters, with one
     * '=' pad.
     */
    private static final int SESSION_ID_LENGTH = 32;

    /**
     * Get the global instance.
     * @return the global instance.
     */
    public static SessionTokenCache getInstance() {
        // The instance is created eagerly when the class loads, so every caller shares one token
        // map.
        return instance;
    }

    /** User session cache. */
    private Map<SessionToken, User> tokenMap =
        new HashMap<SessionToken, User>();

    /**  RNG for session id strings. */
    private SecureRandom sr;

    {
        // A missing algorithm is logged instead of thrown, so loading the class and creating the
        // singleton still complete.
        try {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException e) {
            log.fatal("Remoting sessions can not be generated because the algorithm can not be found", e);
        }
    }

    /**
     * Creates the SessionTokenCache.
     */
    private SessionTokenCache() {
        super();
    }

    /**
     * Creates a session token for a user.
     *
     * @param user the user the token belongs to.
     * @return the session token.
     */
    public synchronized SessionToken createToken(User user) {
        // Synchronized so that the containsKey check and the put below are atomic, and two threads
        // cannot register the same token.
        SessionToken token = new SessionToken(generateTokenString(), user);

        // Keep drawing new strings until the token is not already a key, so an existing session is
        // never replaced by a colliding token.
        while (tokenMap.containsKey(token)) {
            token = new SessionToken(generateTokenString(), user);
        }

        tokenMap.put(token, user);

        return token;
    }

    /**
     * @return a random, base 64-encoded session id string.
     */
    private String generateTokenString() {
        // generate session id string
        byte[] sessionIdBytes = new byte[SESSION_ID_LENGTH];
        sr.nextBytes(sessionIdBytes);
        byte[] sessionIdBase64 = Base64.encodeBase64(sessionIdBytes);
        try {
            // Base64 output is pure ASCII, so this decoding is lossless. Every JVM must support
            // US-ASCII, which is why the catch treats the exception as impossible.
            return new String(sessionIdBase64, "US-ASCII");
        } catch (UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible); // can't happen
        }
    }

    /**
     * Looks up the user that maps to the passed in token.
     *
     * @param token the session token.
     *
     * @return the user, or null if the token is unknown.
     */
    public synchronized User lookupTokenUser(SessionToken token) {
        // Returns null both for tokens that were never issued and for tokens already removed.
        return tokenMap.get(token);
    }

    /**
     * Removes a token from the cache.
     *
     * @param token the session token.
     */
    public synchronized void removeToken(SessionToken token) {
        tokenMap.remove(token);
    }
}
