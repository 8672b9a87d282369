/*
 * Stages two plugin zips in plugin/stage of a fresh install home and then starts the server
 * through TestServer. One zip carries a plugin.sig entry and the other has none. The test reads
 * the server log and expects each zip to be refused with a PluginValidationException of its own.
 * The server must still reach its started state, and both files must stay where they were staged.
 */
package com.torrotix.anthill3.main.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * Plugins staged in plugin/stage of an install before its server starts.
 */
public class StagedPluginTest {

    private TestServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void signedAndUnsignedPluginsAreRefusedAndTheServerStarts() throws Exception {
        server = new TestServer(new HashMap<String, String>());
        // The stage folder is filled after TestServer's constructor has run setup.sh and before
        // start(), because the staged plugins are meant to be found as the server starts.
        File stage = new File(server.home, "plugin/stage");
        stage.mkdirs();
        File signed = zip(new File(stage, "signed.zip"), "plugin.xml", "<plugin/>", "plugin.sig",
                "plugin.xml=AAEC\n--signature--\nAAEC\n");
        File unsigned = zip(new File(stage, "unsigned.zip"), "plugin.xml", "<plugin/>");

        server.start();

        String log = server.log();
        // Each expected message is the exception line that follows the "Could not load" line, so
        // both must appear together in the log.
        assertTrue(log, log.contains("Could not load plugin file " + signed + "\n"
                + "com.torrotix.anthill3.plugin.PluginValidationException: The key to check plugin.sig was not found"));
        assertTrue(log, log.contains("Could not load plugin file " + unsigned + "\n"
                + "com.torrotix.anthill3.plugin.PluginValidationException: Plugin file unsigned.zip is not signed"));
        assertTrue(signed.isFile() && unsigned.isFile());
    }

    /**
     * Writes a zip of the given entry names and contents.
     */
    private static File zip(File file, String... name2content) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try {
            // The arguments come in name and content pairs, so i steps by two. An odd count makes
            // name2content[i + 1] read past the end and throw.
            for (int i = 0; i < name2content.length; i += 2) {
                out.putNextEntry(new ZipEntry(name2content[i]));
                out.write(name2content[i + 1].getBytes("UTF-8"));
            }
        }
        finally {
            out.close();
        }
        return file;
    }
}
