/*
 * Builds a small tar archive in a temporary folder and expands it with FileUtils.expandArchive.
 * The archive starts with a "./" entry naming the target directory itself, and that entry must not
 * stop the file after it from being written.
 */
package com.torrotix.commons.fileutils;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void expandArchiveAcceptsEntryForTheTargetDirectoryItself() throws Exception {
        File archive = temp.newFile("set.tar");
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive));
        try {
            // This directory entry resolves to the output directory itself and comes first, so it
            // is handled before any file.
            tar.putArchiveEntry(new TarArchiveEntry("./"));
            tar.closeArchiveEntry();
            TarArchiveEntry file = new TarArchiveEntry("./a.txt");
            // The size is set before the entry is put, so the tar header matches the single byte
            // written.
            file.setSize(1);
            tar.putArchiveEntry(file);
            tar.write('a');
            tar.closeArchiveEntry();
        }
        finally {
            tar.close();
        }
        // The "out" directory does not exist yet; expandArchive has to create it for a.txt to
        // appear.
        File dir = new File(temp.getRoot(), "out");

        FileUtils.expandArchive(archive, dir);

        assertTrue(new File(dir, "a.txt").isFile());
    }
}
