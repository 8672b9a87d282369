/*
 * Builds TLS client and server socket factories from one JKS key store file, which supplies both
 * this side's key and the certificates peers are checked against. Each factory request loads or
 * reuses the cached key store and makes a fresh SSLContext. The trust manager inside that context
 * reads the check flags and the key store again at every handshake, so trusting a certificate also
 * affects factories handed out earlier. Refused leaf certificates can be collected in an
 * insertion-ordered map and later written into the key store file by trustCert. All mutable state
 * is guarded by the instance lock, which the inner trust manager takes through SslSupport.this.
 */
package com.torrotix.commons.util.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * SSL socket factories built from one key store file, which holds this side's key and the
 * certificates it trusts.
 * <p>
 * With checkCertificates a peer must present a certificate the key store trusts; without it any
 * certificate is accepted. With storeUntrustedCertificates a refused certificate is kept so it can
 * be listed and trusted later (see {@link X509CertStore}); trusting writes it into the key store
 * file. The key store is read again when the file changes, checked at most every
 * keyStoreCheckSeconds seconds (negative: never). The client-auth mode applies to server sockets.
 */
public class SslSupport implements X509CertStore {

    private static final Logger log = Logger.getLogger(SslSupport.class);

    private File keyStoreFile;
    private String keyStorePassword;
    private String keyPassword;
    private boolean checkCertificates = true;
    private boolean storeUntrustedCertificates = false;
    private ClientAuthMode clientAuthMode = ClientAuthMode.NOT_DESIRED;
    /**
     * A negative value means the file is read once and not checked again until the file or
     * password setter clears the cached store. Zero means every access compares the modification
     * time.
     */
    private int keyStoreCheckSeconds = -1;

    /**
     * The cached store; null makes the next getKeyStore call check and load the file.
     */
    private KeyStore keyStore;
    /**
     * The file's modification time when the cached store was loaded or last written, compared on
     * each check to decide whether to reload.
     */
    private long keyStoreModified;
    /**
     * When getKeyStore last looked at the file; this is the start of the current check interval.
     */
    private long keyStoreCheckedAt;

    /** untrusted certificates by their encoded form, oldest first */
    private final Map<String, StoredX509Cert> untrusted = new LinkedHashMap<String, StoredX509Cert>();

    public SslSupport() {
    }

    //--------------------------------------------------------------------------
    // settings
    //--------------------------------------------------------------------------

    public synchronized File getKeyStoreFile() {
        return keyStoreFile;
    }

    public synchronized void setKeyStoreFile(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
        // Clearing the cache makes the next getKeyStore call read the new file instead of
        // returning the old store.
        this.keyStore = null;
    }

    public synchronized String getKeyStorePassword() {
        return keyStorePassword;
    }

    public synchronized void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
        // The store must be loaded again with the new password, so the cache is dropped here too.
        this.keyStore = null;
    }

    /**
     * The password of the key entry; when null the key store password is used.
     */
    public synchronized void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public synchronized void setCheckCertificates(boolean checkCertificates) {
        this.checkCertificates = checkCertificates;
    }

    public synchronized void setStoreUntrustedCertificates(boolean storeUntrustedCertificates) {
        this.storeUntrustedCertificates = storeUntrustedCertificates;
    }

    public synchronized ClientAuthMode getClientAuthMode() {
        return clientAuthMode;
    }

    public synchronized void setClientAuthMode(ClientAuthMode clientAuthMode) {
        // Null is rejected here because getSSLServerSocketFactory hands the mode straight to the
        // wrapper that configures each socket.
        if (clientAuthMode == null) {
            throw new NullPointerException("clientAuthMode");
        }
        this.clientAuthMode = clientAuthMode;
    }

    public synchronized void setKeyStoreCheckSeconds(int keyStoreCheckSeconds) {
        this.keyStoreCheckSeconds = keyStoreCheckSeconds;
    }

    //--------------------------------------------------------------------------
    // factories
    //--------------------------------------------------------------------------

    public SSLSocketFactory getSSLSocketFactory()
    throws GeneralSecurityException, IOException {
        // Each call loads or reuses the key store and builds a new context, so a changed key or
        // key password reaches only factories obtained afterwards.
        return createContext().getSocketFactory();
    }

    /**
     * A server socket factory whose sockets ask for client certificates as the client-auth mode
     * says.
     */
    public SSLServerSocketFactory getSSLServerSocketFactory()
    throws GeneralSecurityException, IOException {
        // The mode is read now and fixed in the wrapper, so a later setClientAuthMode call affects
        // only factories created after it.
        return new ClientAuthServerSocketFactory(createContext().getServerSocketFactory(), getClientAuthMode());
    }

    /**
     * True if the key store holds a key under the alias; FileNotFoundException if there is no key
     * store file.
     */
    public boolean isKeyPresent(String alias)
    throws IOException, GeneralSecurityException {
        // Certificate-only entries, such as those added by trustCert, give false.
        return getKeyStore().isKeyEntry(alias);
    }

    private SSLContext createContext()
    throws GeneralSecurityException, IOException {
        KeyStore store = getKeyStore();
        String password;
        // Both passwords are read under one lock, so a concurrent setter cannot pair an old value
        // with a new one.
        synchronized (this) {
            password = keyPassword != null ? keyPassword : keyStorePassword;
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, toChars(password));

        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets JSSE choose its default source. The single trust manager
        // decides every peer check for this context.
        context.init(kmf.getKeyManagers(), new TrustManager[] {new KeyStoreTrustManager()}, null);
        return context;
    }

    //--------------------------------------------------------------------------
    // X509CertStore
    //--------------------------------------------------------------------------

    public synchronized StoredX509Cert[] getStoredUntrustedCerts() {
        // Returns a copy in map order, so callers can iterate without holding the lock.
        return untrusted.values().toArray(new StoredX509Cert[untrusted.size()]);
    }

    public synchronized void trustCert(StoredX509Cert cert, String alias)
    throws IOException, GeneralSecurityException {
        if (alias == null || alias.trim().length() == 0) {
            throw new IllegalArgumentException("alias must not be blank");
        }
        KeyStore store = getKeyStore();
        // An existing alias is refused rather than overwritten, so neither a key entry nor an
        // earlier trusted certificate can be replaced.
        if (store.containsAlias(alias)) {
            throw new GeneralSecurityException("The key store already has an entry '" + alias + "'");
        }
        // The entry goes into the cached store first, and that store is what gets written to disk
        // below. getKeyStore has already thrown if no file is set.
        store.setCertificateEntry(alias, cert.getCertificate());

        // The store is written to a sibling temp file first, so the old file is left intact if
        // storing throws partway through.
        File tempFile = new File(keyStoreFile.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tempFile);
        try {
            store.store(out, toChars(keyStorePassword));
        }
        finally {
            out.close();
        }
        // File.renameTo does not replace an existing file on every platform, so the old file is
        // deleted first. If either step fails, an IOException is thrown.
        if (!keyStoreFile.delete() || !tempFile.renameTo(keyStoreFile)) {
            throw new IOException("Unable to replace key store " + keyStoreFile);
        }
        // Recording the new time stamp keeps the next check from reloading the file just written;
        // the cached store already holds the entry.
        keyStoreModified = keyStoreFile.lastModified();
        // The certificate is removed by the same encoded-form key that storeUntrusted used.
        untrusted.remove(key(cert.getCertificate()));
        log.info("Trusted certificate " + cert + " as '" + alias + "'");
    }

    //--------------------------------------------------------------------------
    // key store
    //--------------------------------------------------------------------------

    /**
     * The loaded key store, read again if the file changed since (checked at most every
     * keyStoreCheckSeconds).
     */
    synchronized KeyStore getKeyStore()
    throws IOException, GeneralSecurityException {
        long now = System.currentTimeMillis();
        // For example, with 30 seconds and a last check at t=0, a call at t=29.9s returns the
        // cached store and a call at t=30s checks the file. The 1000L makes the product a long, so
        // large second counts do not overflow int.
        boolean check = keyStore == null
                || (keyStoreCheckSeconds >= 0 && now - keyStoreCheckedAt >= keyStoreCheckSeconds * 1000L);
        if (check) {
            // The time is stamped before the checks below. If the file has vanished while a store
            // is cached, calls within the next interval return the cached store instead of
            // throwing again.
            keyStoreCheckedAt = now;
            if (keyStoreFile == null) {
                throw new FileNotFoundException("No key store file set");
            }
            if (!keyStoreFile.isFile()) {
                throw new FileNotFoundException(keyStoreFile.getPath());
            }
            long modified = keyStoreFile.lastModified();
            if (keyStore == null || modified != keyStoreModified) {
                // The file is loaded into a new object that is assigned only after loading
                // succeeds. A wrong password or a corrupt file therefore leaves the previous
                // cached store in place.
                KeyStore store = KeyStore.getInstance("JKS");
                InputStream in = new FileInputStream(keyStoreFile);
                try {
                    store.load(in, toChars(keyStorePassword));
                }
                finally {
                    in.close();
                }
                keyStore = store;
                keyStoreModified = modified;
            }
        }
        return keyStore;
    }

    private synchronized void storeUntrusted(X509Certificate cert) {
        String key = key(cert);
        // Removing first moves a certificate that is seen again to the end of the LinkedHashMap,
        // because put on an existing key keeps its old position. The date is refreshed as well.
        untrusted.remove(key);
        untrusted.put(key, new StoredX509Cert(cert, new Date()));
    }

    private static String key(X509Certificate cert) {
        try {
            // The key is the hex form of the certificate's encoding, so the same certificate
            // presented twice maps to one entry.
            return new String(org.apache.commons.codec.binary.Hex.encodeHex(cert.getEncoded()));
        }
        catch (CertificateException e) {
            // If the certificate cannot be encoded, the key falls back to its subject name and
            // serial number.
            return cert.getSubjectX500Principal().getName() + "/" + cert.getSerialNumber();
        }
    }

    private static char[] toChars(String password) {
        // A null password stays null rather than becoming an empty array.
        return password == null ? null : password.toCharArray();
    }

    /**
     * Trusts what the current key store trusts, or everything when certificates are not checked.
     */
    private class KeyStoreTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
            check(chain, authType, true);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
            check(chain, authType, false);
        }

        public X509Certificate[] getAcceptedIssuers() {
            synchronized (SslSupport.this) {
                // Naming no issuers makes a peer send its certificate whoever signed it, so an
                // untrusted one reaches check and can be stored.
                if (storeUntrustedCertificates) {
                    return new X509Certificate[0];
                }
            }
            try {
                // Otherwise the accepted issuers are the trusted certificates of the current key
                // store. If the store cannot be read, no issuers are named.
                return delegate().getAcceptedIssuers();
            }
            catch (Exception e) {
                return new X509Certificate[0];
            }
        }

        private void check(X509Certificate[] chain, String authType, boolean client)
        throws CertificateException {
            boolean checking;
            boolean storing;
            // The flags are copied under the lock, and the lock is released before the delegate
            // check, which takes it again through getKeyStore.
            synchronized (SslSupport.this) {
                checking = checkCertificates;
                storing = storeUntrustedCertificates;
            }
            if (!checking) {
                // With checking off, every chain is accepted, including null or empty ones.
                return;
            }
            X509TrustManager delegate;
            try {
                delegate = delegate();
            }
            catch (Exception e) {
                // A key store that cannot be read fails the handshake rather than letting the peer
                // through.
                throw new CertificateException("Unable to read the trusted certificates", e);
            }
            try {
                if (client) {
                    delegate.checkClientTrusted(chain, authType);
                }
                else {
                    delegate.checkServerTrusted(chain, authType);
                }
            }
            catch (CertificateException e) {
                // Only the leaf certificate is kept. The exception is rethrown so the handshake
                // still fails; trusting the certificate happens later through trustCert.
                if (storing && chain != null && chain.length > 0) {
                    storeUntrusted(chain[0]);
                    log.warn("Refused untrusted certificate " + chain[0].getSubjectX500Principal().getName());
                }
                throw e;
            }
        }

        private X509TrustManager delegate()
        throws IOException, GeneralSecurityException {
            // A new factory is made for each check and initialised from the possibly reloaded key
            // store, so a certificate trusted by trustCert is honoured at the next handshake.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(getKeyStore());
            // The first X509 trust manager the provider returns is used.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            throw new GeneralSecurityException("No X509TrustManager available");
        }
    }

    /**
     * Applies the client-auth mode to each server socket made.
     */
    private static class ClientAuthServerSocketFactory extends SSLServerSocketFactory {
        private final SSLServerSocketFactory factory;
        private final ClientAuthMode mode;

        ClientAuthServerSocketFactory(SSLServerSocketFactory factory, ClientAuthMode mode) {
            this.factory = factory;
            this.mode = mode;
        }

        @Override
        public ServerSocket createServerSocket()
        throws IOException {
            // Every creation path, including the unbound socket, passes through configure.
            return configure(factory.createServerSocket());
        }

        @Override
        public ServerSocket createServerSocket(int port)
        throws IOException {
            return configure(factory.createServerSocket(port));
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog)
        throws IOException {
            return configure(factory.createServerSocket(port, backlog));
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address)
        throws IOException {
            return configure(factory.createServerSocket(port, backlog, address));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return factory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return factory.getSupportedCipherSuites();
        }

        private ServerSocket configure(ServerSocket socket) {
            // The cast relies on the wrapped factory coming from an SSLContext and so producing
            // SSL server sockets.
            SSLServerSocket sslSocket = (SSLServerSocket) socket;
            if (mode == ClientAuthMode.REQUIRED) {
                // In JSSE, setting need clears want and setting want clears need, so each of these
                // branches sets only the flag it needs.
                sslSocket.setNeedClientAuth(true);
            }
            else if (mode == ClientAuthMode.DESIRED) {
                sslSocket.setWantClientAuth(true);
            }
            else {
                // Both flags are cleared, so the socket asks for no certificate whatever the
                // provider's default is.
                sslSocket.setNeedClientAuth(false);
                sslSocket.setWantClientAuth(false);
            }
            return sslSocket;
        }
    }
}
