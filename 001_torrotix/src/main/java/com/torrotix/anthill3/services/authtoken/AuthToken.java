package com.torrotix.anthill3.services.authtoken;

/**
 * Immutable value object class to hold token -> expiration data.
 */
public class AuthToken {

    public static final long NEVER_EXPIRE = -1l;

    private String token;
    private long expiration;

    /**
     * Creates the token with the given expiration date.
     * 
     * @param token The raw token.
     * @param expiration The date as milliseconds since epoch. Use AuthToken.NEVER_EXPIRE to never expire.
     */
    AuthToken(String token, long expiration) {
        this.token = token;

        // Any negative expiration, not only NEVER_EXPIRE, is stored as Long.MAX_VALUE, so a token
        // built with it never reports itself expired.
        if (expiration < 0) {
            expiration = Long.MAX_VALUE;
        }
        this.expiration = expiration;
    }

    public boolean isExpired() {
        // The comparison is strict, so a token is still valid during the exact millisecond of its
        // expiration.
        return System.currentTimeMillis() > expiration;
    }

    /**
     * Returns the raw token.
     */
    @Override
    public String toString() {
        return token;
    }
}
