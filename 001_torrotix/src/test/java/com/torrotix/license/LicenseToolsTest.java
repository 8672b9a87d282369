/*
 * Runs KeyGenerator and LicenseMaker as separate Java processes in a temporary folder, so their
 * main methods, exit codes and printed messages are exercised as a user would see them. Each child
 * shares the test's classpath. The combined stdout and stderr go into output, which doubles as the
 * assertion message. The key files are read back with the JDK KeyFactory, and the signed licences
 * are checked in-process with LicenseReaderFlatFile.
 */
package com.torrotix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the licence tools through their real main methods in a child JVM.
 */
public class LicenseToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String output;

    private int run(File dir, Class<?> mainClass, String... args) throws Exception {
        // Prefers the classpath Surefire publishes in this property, and falls back to the JVM's
        // own when it is unset.
        String classPath = System.getProperty("surefire.test.class.path",
                System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>();
        // Uses the java launcher of the JVM running the test.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(classPath);
        command.add(mainClass.getName());
        for (String arg : args) {
            command.add(arg);
        }
        // directory(dir) makes relative file names in args resolve inside dir. Merging stderr
        // means one stream drains everything, and reading it fully before waitFor keeps the child
        // from stalling on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, which comes when the child closes its output.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private File makeKeys() throws Exception {
        File dir = tmp.newFolder("keys");
        // Passing output as the message shows what the child printed if it exits with something
        // other than 0.
        assertEquals(output, 0, run(dir, KeyGenerator.class));
        return dir;
    }

    private PublicKey publicKey(File dir) throws Exception {
        // public.key holds an X.509-encoded key and private.key a PKCS#8 one, as their parsing
        // shows.
        byte[] encoded = Files.readAllBytes(new File(dir, "public.key").toPath());
        return KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    @Test
    public void keyGeneratorWritesDsaKeyPair() throws Exception {
        File dir = makeKeys();
        byte[] privateEncoded = Files.readAllBytes(new File(dir, "private.key").toPath());
        KeyFactory dsa = KeyFactory.getInstance("DSA");
        assertTrue(dsa.generatePrivate(new PKCS8EncodedKeySpec(privateEncoded)) instanceof DSAPrivateKey);
        assertEquals("DSA", publicKey(dir).getAlgorithm());
    }

    @Test
    public void licenseMakerSignsAndValidates() throws Exception {
        File dir = makeKeys();
        File props = new File(dir, "license.properties");
        // "Users = 25" has spaces around the separator. The check below expects the licence to
        // hold "Users=25", in the same order, joined by the platform line separator.
        Files.write(props.toPath(), "Customer=Acme\nUsers = 25\n".getBytes(StandardCharsets.UTF_8));

        // Supplying -public makes the maker validate right after signing, which the "generated and
        // validated" message confirms.
        int code = run(dir, LicenseMaker.class, "-key", "private.key", "-props", "license.properties",
                "-license", "out.lic", "-public", "public.key");

        assertEquals(output, 0, code);
        assertTrue(output, output.contains("License generated and validated in out.lic"));
        String text = new String(Files.readAllBytes(new File(dir, "out.lic").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("Customer=Acme" + System.lineSeparator() + "Users=25"));
        assertTrue(text, text.contains("--signature--"));

        InputStream in = new FileInputStream(new File(dir, "out.lic"));
        try {
            License license = new LicenseReaderFlatFile(publicKey(dir)).read(in);
            // The two entries are Customer and Users.
            assertEquals(2, license.getEntries().length);
        }
        finally {
            in.close();
        }
    }

    @Test
    public void licenseMakerWithMissingKeyFails() throws Exception {
        // A folder with no keys, so the named private key file is absent.
        File dir = tmp.newFolder("nokey");
        Files.write(new File(dir, "p.properties").toPath(), "a=b\n".getBytes(StandardCharsets.UTF_8));

        int code = run(dir, LicenseMaker.class, "-key", "missing.key", "-props", "p.properties",
                "-license", "out.lic");

        // Exit code 1, and a message naming the missing file as given on the command line.
        assertEquals(1, code);
        assertTrue(output, output.contains("Specified private key file does not exist or is not a file: missing.key"));
    }

    @Test
    public void changedLicenseIsRefused() throws Exception {
        File dir = makeKeys();
        File props = new File(dir, "license.properties");
        Files.write(props.toPath(), "Customer=Acme\nUsers=25\n".getBytes(StandardCharsets.UTF_8));
        File lic = new File(dir, "out.lic");
        assertEquals(output, 0, run(dir, LicenseMaker.class, "-key", "private.key", "-props",
                "license.properties", "-license", "out.lic"));

        String text = new String(Files.readAllBytes(lic.toPath()), StandardCharsets.UTF_8);
        // Changing 25 to 2500 after signing leaves the signature unchanged, so reading is expected
        // to throw LicenseValidationException.
        Files.write(lic.toPath(), text.replace("Users=25", "Users=2500").getBytes(StandardCharsets.UTF_8));

        InputStream in = new FileInputStream(lic);
        try {
            new LicenseReaderFlatFile(publicKey(dir)).read(in);
            fail("a changed licence must be refused");
        }
        catch (LicenseValidationException expected) {
            // refused
        }
        finally {
            in.close();
        }
    }
}
