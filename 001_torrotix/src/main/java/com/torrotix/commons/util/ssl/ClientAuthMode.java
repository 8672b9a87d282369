package com.torrotix.commons.util.ssl;

/**
 * Whether an SSL server asks connecting clients for a certificate.
 */
public enum ClientAuthMode {
    /** The client must present a trusted certificate. */
    REQUIRED,
    /** The client is asked for a certificate but may connect without one. */
    DESIRED,
    /** The client is not asked for a certificate. */
    NOT_DESIRED
}
