/*
 * Builds a real JKS keystore with the JDK's keytool once for the class, then runs the certificate
 * service against it with the keystore passwords given only as encrypted system properties. One
 * test exports the server certificate and imports it back under a new alias, then reopens the file
 * to find the entry. The other expects an AnthillException for an alias the keystore lacks. The
 * temporary directory holds the keystore, keytool's output and the exported file, and is removed
 * after the class.
 */
package com.torrotix.anthill3.services.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * keytool runs against a server keystore whose password was set at install time.
 */
public class SSLCertificateServiceTest {

    private static final String PASSWORD = "install-secret";

    private static File dir;
    private static File keyStore;

    @BeforeClass
    public static void createKeyStore() throws Exception {
        // A fresh temporary directory per run keeps the keystore and the exported .crt files apart
        // from any installed keystore.
        dir = Files.createTempDirectory("sslcert").toFile();
        keyStore = new File(dir, "ah3.keystore");
        // keytool is taken from the running JVM's java.home; merging stderr into stdout and
        // sending it to a file means the child process can never block on a full pipe that nobody
        // reads.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "ah3_server", "-dname", "CN=localhost", "-keyalg", "RSA",
                "-storetype", "JKS", "-keypass", PASSWORD, "-storepass", PASSWORD,
                "-keystore", keyStore.getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.out")).start();
        // A non-zero exit fails the class setup, since none of the tests can run without the
        // keystore.
        assertEquals("keytool", 0, keytool.waitFor());
        // as installed.properties holds it once the server has started
        System.setProperty("install.keystore.password", CryptStringUtil.encrypt(PASSWORD));
        System.setProperty("install.keystore.key.password", CryptStringUtil.encrypt(PASSWORD));
    }

    @AfterClass
    public static void deleteKeyStore() {
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void exportsAndImportsWithTheInstalledKeyStorePassword() throws Exception {
        SSLCertificateService service = SSLCertificateService.getInstance(keyStore.getPath());
        service.exportServerCertificate(dir);
        // The export is expected in the directory passed, named after the alias with a .crt
        // suffix.
        File cert = new File(dir, "ah3_server.crt");
        assertTrue("exported certificate", cert.isFile());

        service.importCertificate("ah3_server_copy", cert);
        // Loading the file again with the plain password checks that the import was written to
        // disk and not only held in memory.
        KeyStore store = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(keyStore);
        try {
            store.load(in, PASSWORD.toCharArray());
        }
        finally {
            in.close();
        }
        assertTrue("imported certificate", store.isCertificateEntry("ah3_server_copy"));
    }

    @Test
    public void exportOfAnAliasThatIsNotInTheKeyStoreFails() throws Exception {
        SSLCertificateService service = SSLCertificateService.getInstance(keyStore.getPath());
        try {
            // agent_without_key was never generated, so there is nothing to export and the service
            // must report it as an AnthillException.
            service.exportCertificate("agent_without_key", new File(dir, "agent_without_key.crt"));
            fail("exported a certificate that is not in the keystore");
        }
        catch (AnthillException e) {
            // expected
        }
    }
}
