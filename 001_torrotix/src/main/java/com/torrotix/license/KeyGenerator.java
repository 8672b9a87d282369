package com.torrotix.license;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * utility class used to generate private/public DSA key pairs.
 *
 * Usage: <br/>
 *
 *  com.torrotix.license.KeyGenerator <br/>
 *
 * A private.key file and public.key file will be created
 */
public class KeyGenerator {

    /**
     * protected constructor to force use from main
     */
    protected KeyGenerator() {
    }

    public static void main(String[] args) throws java.io.IOException {

        PrivateKey privateKey = null;
        PublicKey publicKey = null;

        // generate a key pair
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");

            // A 1024-bit DSA pair. LicenseMaker loads keys with the DSA key algorithm from
            // LicenseEncoder, so these files must stay DSA.
            keyGen.initialize(1024);

            KeyPair keyPair = keyGen.genKeyPair();

            privateKey = keyPair.getPrivate();
            publicKey = keyPair.getPublic();

        }
        catch (NoSuchAlgorithmException e) {
            System.out.println("No provider available!");

            // Returns before either file is opened, so existing key files in the working directory
            // are left as they were.
            return;
        }

        // save the private key in a file
        FileOutputStream privateKeyOutput = new FileOutputStream("private.key");

        try {
            // getEncoded gives PKCS#8 bytes, the form LicenseMaker parses with
            // PKCS8EncodedKeySpec.
            privateKeyOutput.write(privateKey.getEncoded());
        }
        finally {
            privateKeyOutput.close();
        }

        // save the public key in a file
        FileOutputStream publicKeyOutput = new FileOutputStream("public.key");

        try {
            // X.509 bytes, the form read back with X509EncodedKeySpec when a license is checked.
            publicKeyOutput.write(publicKey.getEncoded());
        }
        finally {
            publicKeyOutput.close();
        }

        System.out.println("Private key format: " + privateKey.getFormat());
        System.out.println("Public key format: " + publicKey.getFormat());
        System.out.println("Keys generated successfully.");
    }
}
