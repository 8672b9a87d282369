package com.torrotix.anthill3.step.vcs.synergy;

/**
 * Steps that share this key read and write the same job trace session token.
 */
public interface SynergyConstants {
    /*
     * This is what the session token stored under in the JobTrace property bag.
     */
    public static final String SESSION_TOKEN_PROP = "synergySessionToken";
}
