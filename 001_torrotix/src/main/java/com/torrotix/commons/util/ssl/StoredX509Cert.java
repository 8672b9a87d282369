package com.torrotix.commons.util.ssl;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate a peer presented that was not trusted, kept so an administrator can decide to
 * trust it, with the time it was last presented.
 */
public class StoredX509Cert implements Serializable {

    private static final long serialVersionUID = 1L;

    private final X509Certificate certificate;
    private final Date storedDate;

    public StoredX509Cert(X509Certificate certificate, Date storedDate) {
        if (certificate == null) {
            throw new NullPointerException("certificate");
        }
        this.certificate = certificate;
        this.storedDate = storedDate == null ? new Date() : new Date(storedDate.getTime());
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public Date getStoredDate() {
        return new Date(storedDate.getTime());
    }

    @Override
    public String toString() {
        return certificate.getSubjectX500Principal().getName() + " (issued by "
                + certificate.getIssuerX500Principal().getName() + ")";
    }
}
