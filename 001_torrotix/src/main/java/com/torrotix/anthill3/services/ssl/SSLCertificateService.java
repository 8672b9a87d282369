/*
 * Manages the server's Java keystore by running the JDK keytool program as a child process. It
 * generates a key pair for each agent returned by restoreAllNotIgnored, exports the server or
 * agent certificates to .crt files, and imports a certificate under a given alias. Every keytool
 * call takes the same path: build the command line, pass the passwords through environment
 * variables, start the process, drain its output and error streams to the console on separate
 * pumps, and wait for the process and both pumps. The keystore path and keytool location are fixed
 * when the single shared instance is first created.
 */
package com.torrotix.anthill3.services.ssl;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.commons.util.JdkUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.shell.CommandLine;
import com.torrotix.shell.Shell;
import com.torrotix.shell.StreamPump;

import java.io.File;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

public class SSLCertificateService {

    private static final Logger log = Logger.getLogger(SSLCertificateService.class
            .getName());
    
    /**
     * Created lazily by getInstance; the keystore location given on the first call is used for the
     * life of the process, and later arguments are ignored.
     */
    private static SSLCertificateService sslCertificateService = null;

    /**
     * keytool's -storepass:env and -keypass:env options take these variable names and read each
     * password from the child process environment.
     */
    private static final String STORE_PASSWORD_VARIABLE = "AH3_KEYSTORE_PASSWORD";
    private static final String KEY_PASSWORD_VARIABLE = "AH3_KEY_PASSWORD";
    
    public static SSLCertificateService getInstance(String keyStoreLocation) {
        if (sslCertificateService == null) {
            sslCertificateService = new SSLCertificateService(keyStoreLocation);
        }
        return sslCertificateService;
    }
    
    public static String getAlias(String name) {
        // Spaces become underscores, so an agent named Build Agent 1 gets the alias Build_Agent_1;
        // generation and export both go through this, so their aliases match.
        return name.replace(' ', '_');
    }

    /**
     * Hands keytool the keystore and key passwords of the server's install settings, read as
     * ServerSettings reads them (stored encrypted, with the same defaults), through its
     * environment, so that they stay off the command line and out of the log.
     */
    private static void setPasswords(Shell shell) throws GeneralSecurityException {
        // Decryption errors propagate as GeneralSecurityException, which the callers wrap as
        // AnthillException.
        shell.setEnvironmentVariable(STORE_PASSWORD_VARIABLE,
                CryptStringUtil.decrypt(System.getProperty("install.keystore.password", "changeit")));
        shell.setEnvironmentVariable(KEY_PASSWORD_VARIABLE,
                CryptStringUtil.decrypt(System.getProperty("install.keystore.key.password", "changeit")));
    }

    File keyStoreFile = null;
    String keyToolExecutable = null;

    private SSLCertificateService(String keyStoreLocation) {
        keyStoreFile = new File(keyStoreLocation);
        // Resolved once here; every command below starts with this path as its program.
        keyToolExecutable = JdkUtil.getInstance().getJdkExecutable("keytool");
    }

    public void generateAgentCertificates() throws Exception {
        try {
            Agent[] agents = AgentFactory.getInstance().restoreAllNotIgnored();

            for (int i = 0; i < agents.length; i++) {
                String name = getAlias(agents[i].getName());

                // generate the certificate
                CommandLine cmdLine = new CommandLine(keyToolExecutable);
                cmdLine.addArgument("-genkey");
                cmdLine.addArgument("-alias", name);
                // The distinguished name carries only a common name equal to the alias.
                cmdLine.addArgument("-dname", "CN=" + name);
                cmdLine.addArgument("-keyalg", "RSA");
                cmdLine.addArgument("-keypass:env", KEY_PASSWORD_VARIABLE);
                cmdLine.addArgument("-storepass:env", STORE_PASSWORD_VARIABLE);
                cmdLine.addArgument("-keystore", keyStoreFile.getAbsolutePath());

                // setPasswords must run before execute so the variables are already in the child's
                // environment when it starts.
                Shell shell = new Shell(cmdLine);
                setPasswords(shell);
                log.debug("executing: " + cmdLine);
                shell.execute();
                StreamPump outPump = new StreamPump(shell.getInputStream(),
                        System.out);
                StreamPump errPump = new StreamPump(shell.getErrorStream(),
                        System.err);
                // Both streams are drained concurrently so keytool cannot stall on a full output
                // or error pipe while this thread waits for it.
                outPump.pumpAsynchronously();
                errPump.pumpAsynchronously();
                shell.waitForCompletion();
                // don't want this to go out of scope before the command is
                // complete
                outPump.waitForCompletion();
                errPump.waitForCompletion();
            }
        }
        catch (Exception e) {
            // A failure for any agent stops the loop; keys for earlier agents were already written
            // by their own keytool runs.
            throw new AnthillException("Exception while generating agent certificates", e);
        }
        
    }

    public void exportServerCertificate(File destDir) throws Exception {
        // The server certificate lives under the fixed alias ah3_server and is written as
        // ah3_server.crt in destDir.
        exportCertificate("ah3_server", new File(destDir, "ah3_server.crt"));
    }

    public void exportAgentCertificates(File destDir) throws Exception {
        Agent[] agents = AgentFactory.getInstance().restoreAllNotIgnored();

        for (int i = 0; i < agents.length; i++) {
            String name = getAlias(agents[i].getName());

            // Files are named after the alias, for example Build_Agent_1.crt, and the first
            // failing export aborts the rest.
            exportCertificate(name, new File(destDir, name + ".crt"));
        }
    }

    public void exportCertificate(String name, File certFile) throws Exception {
        try {
            // export the certificate
            CommandLine cmdLine = new CommandLine(keyToolExecutable);
            cmdLine.addArgument("-export");
            cmdLine.addArgument("-alias", name);
            cmdLine.addArgument("-file", certFile.getAbsolutePath());
            cmdLine.addArgument("-storepass:env", STORE_PASSWORD_VARIABLE);
            cmdLine.addArgument("-keystore", keyStoreFile.getAbsolutePath());

            Shell shell = new Shell(cmdLine);
            setPasswords(shell);
            log.debug("executing: " + cmdLine);
            shell.execute();
            StreamPump outPump = new StreamPump(shell.getInputStream(),
                    System.out);
            StreamPump errPump = new StreamPump(shell.getErrorStream(),
                    System.err);
            outPump.pumpAsynchronously();
            errPump.pumpAsynchronously();
            // A nonzero exit code is treated as failure; the AnthillException raised for it is
            // caught just below and wrapped again with the export message.
            int exitCode = shell.waitForCompletion();
            // don't want this to go out of scope before the command is complete
            outPump.waitForCompletion();
            errPump.waitForCompletion();
            if (exitCode != 0) {
                throw new AnthillException("keytool exited with code " + exitCode);
            }
        }
        catch (Exception e) {
            throw new AnthillException("Exception while exporting certificate", e);
        }
        
    }

    public void importCertificate(String name, File certFile) throws Exception {
        try {
            // import the certificate
            CommandLine cmdLine = new CommandLine(keyToolExecutable);
            cmdLine.addArgument("-import");
            // -noprompt makes keytool accept the certificate without asking for confirmation on
            // standard input, which nothing here supplies.
            cmdLine.addArgument("-noprompt");
            cmdLine.addArgument("-alias", name);
            cmdLine.addArgument("-file", certFile.getAbsolutePath());
            // Only the store password is passed, since importing a certificate stores no private
            // key.
            cmdLine.addArgument("-storepass:env", STORE_PASSWORD_VARIABLE);
            cmdLine.addArgument("-keystore", keyStoreFile.getAbsolutePath());

            Shell shell = new Shell(cmdLine);
            setPasswords(shell);
            log.debug("executing: " + cmdLine);
            shell.execute();
            StreamPump outPump = new StreamPump(shell.getInputStream(),
                    System.out);
            StreamPump errPump = new StreamPump(shell.getErrorStream(),
                    System.err);
            outPump.pumpAsynchronously();
            errPump.pumpAsynchronously();
            int exitCode = shell.waitForCompletion();
            // don't want this to go out of scope before the command is complete
            outPump.waitForCompletion();
            errPump.waitForCompletion();
            if (exitCode != 0) {
                // As with export, this exception is itself caught below and wrapped with the
                // import message.
                throw new AnthillException("keytool exited with code " + exitCode);
            }
        }
        catch (Exception e) {
            throw new AnthillException("Exception while importing certificate", e);
        }
        
    }

}
