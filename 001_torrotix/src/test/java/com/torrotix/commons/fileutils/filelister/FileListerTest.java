/*
 * Builds a file tree in a temporary folder and lists it through FileListerBuilder, checking
 * include and exclude patterns, how directories are handled, and the order and type of the
 * TypedFile results. The second test hashes each listed file with DigestUtil and stores the values
 * in DigestProperties. It then rereads them from disk and checks lookup by relative name and by
 * File, parsing of the "ALGO{hex}" form, and removal.
 */
package com.torrotix.commons.fileutils.filelister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.fileutils.digest.DigestUtil;

public class FileListerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Missing parent directories are created first, so a nested path such as "lib/sub/d.txt" is
     * written in one call; the content is encoded as UTF-8.
     */
    private File write(File base, String path, String content) throws IOException {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
        return file;
    }

    /**
     * Each result becomes "path:TYPE", so one list comparison checks order and type together.
     */
    private List<String> paths(List<TypedFile> files) {
        List<String> result = new ArrayList<String>();
        for (TypedFile file : files) {
            result.add(file.path() + ":" + file.type());
        }
        return result;
    }

    @Test
    public void includeAndExcludePatternsSelectFiles() throws Exception {
        File base = temp.getRoot();
        write(base, "a.txt", "a");
        write(base, "lib/b.jar", "b");
        write(base, "lib/sub/c.jar", "c");
        write(base, "lib/sub/d.txt", "d");
        write(base, "tmp/e.jar", "e");

        FileListerBuilder builder = new FileListerBuilder(base);
        builder.include(new String[] {"**/*.jar", "a.txt"});
        builder.exclude(new String[] {"tmp/"});
        // With EXCLUDE, directories such as lib and lib/sub are left out and only the three
        // regular files remain.
        builder.directories(FileListerBuilder.Directories.EXCLUDE);

        assertEquals(Arrays.asList("a.txt:REGULAR", "lib/b.jar:REGULAR", "lib/sub/c.jar:REGULAR"),
            paths(builder.build().list()));

        FileListerBuilder withDirs = new FileListerBuilder(base);
        withDirs.include(new String[] {"lib/**"});
        assertEquals(Arrays.asList("lib:DIRECTORY", "lib/b.jar:REGULAR", "lib/sub:DIRECTORY",
                "lib/sub/c.jar:REGULAR", "lib/sub/d.txt:REGULAR"),
            paths(withDirs.build().list()));
    }

    @Test
    public void digestsOfListedFilesAreStoredAndReadBack() throws Exception {
        File base = temp.getRoot();
        write(base, "x/abc.txt", "abc");
        write(base, "y.txt", "");

        // The digest file lies inside base, so it does not exist during the first listing and is
        // created by store().
        File digestFile = new File(base, DigestUtil.getDigestFileName());
        DigestProperties props = new DigestProperties(digestFile);
        FileListerBuilder builder = new FileListerBuilder(base);
        builder.directories(FileListerBuilder.Directories.EXCLUDE);
        for (TypedFile file : builder.build().list()) {
            File f = file.translate(base);
            // The stored value has the form "SHA-256{hex}", which parseDigestAlgorithm and
            // parseDigestHex later split back apart.
            props.setDigestInfo(f, "SHA-256{" + DigestUtil.getHexDigest(f, "SHA-256") + "}");
        }
        props.store();

        DigestProperties reread = new DigestProperties(digestFile);
        // Names are stored relative to base with "/" separators and come back in path order.
        assertEquals(Arrays.asList("x/abc.txt", "y.txt"), Arrays.asList(reread.getFileNameArray()));
        String abc = reread.getDigestInfo("x/abc.txt");
        assertEquals("SHA-256", DigestUtil.parseDigestAlgorithm(abc));
        // The expected SHA-256 hex of the three-byte content "abc" written above.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            DigestUtil.parseDigestHex(abc));
        // Lookup by File returns the same entry as lookup by relative name, so a File is mapped to
        // its path under base.
        assertEquals(abc, reread.getDigestInfo(new File(new File(base, "x"), "abc.txt")));

        // the digest file itself is listed now, and is left out by excluding it
        builder.exclude(new String[] {"**/" + DigestUtil.getDigestFileName()});
        // Two regular files remain once the digest file is excluded; without this exclude the
        // count would be three.
        assertEquals(2, builder.build().list().size());

        reread.removeDigestInfo(new File(base, "y.txt"));
        // Once its entry is removed, the name yields null.
        assertNull(reread.getDigestInfo("y.txt"));
    }
}
