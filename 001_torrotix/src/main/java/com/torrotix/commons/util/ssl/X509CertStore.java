package com.torrotix.commons.util.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Keeps the certificates peers presented that were not trusted, and makes a chosen one trusted.
 */
public interface X509CertStore {

    /**
     * The untrusted certificates seen so far, oldest first.
     */
    StoredX509Cert[] getStoredUntrustedCerts();

    /**
     * Trusts the certificate from now on under the given alias, and forgets it as untrusted.
     */
    void trustCert(StoredX509Cert cert, String alias)
    throws IOException, GeneralSecurityException;
}
