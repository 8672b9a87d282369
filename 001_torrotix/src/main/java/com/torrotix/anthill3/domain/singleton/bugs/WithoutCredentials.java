package com.torrotix.anthill3.domain.singleton.bugs;

/**
 * Distinguishes issue servers that don't need credentials.
 */
public interface WithoutCredentials {
    // no members
}
