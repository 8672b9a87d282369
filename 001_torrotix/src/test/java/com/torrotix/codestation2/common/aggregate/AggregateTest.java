/*
 * Tests an aggregate store kept in a temporary folder by writing a set of items, reading them
 * back, writing again with a second writer, and deleting a directory. The helpers write and read
 * convert between a map of path to content and the writer and reader calls, with null content
 * standing for a directory, so each check compares two maps. The test expects a later write to
 * keep the items already stored. It expects keys with no leading slash or with backslashes to read
 * back as slash-rooted paths. It also expects deleting a directory to remove the items below it.
 */
package com.torrotix.codestation2.common.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes each entry as one item, in the map's iteration order. A null value becomes a
     * DIRECTORY item with no stream, and any other value becomes a FILE item fed from its UTF-8
     * bytes, so an empty string writes a zero-length file rather than a directory.
     */
    private static void write(Aggregate aggr, Map<String, String> files) throws IOException {
        AggregateWriter writer = aggr.openWriter();
        for (Map.Entry<String, String> e : files.entrySet()) {
            if (e.getValue() == null) {
                writer.write(AggregateItem.DIRECTORY, e.getKey(), null, null);
            }
            else {
                writer.write(AggregateItem.FILE, e.getKey(), text(e.getValue()), null);
            }
        }
        writer.close();
    }

    /** Reads every item back: path to content, null for a directory. */
    private static Map<String, String> read(Aggregate aggr) throws IOException {
        // Items come back keyed by the stored path, so any rewriting of paths by the writer shows
        // up in the map comparison.
        Map<String, String> result = new HashMap<String, String>();
        AggregateReader reader = aggr.openReader(null);
        try {
            AggregateInputStream in;
            while ((in = reader.read()) != null) {
                AggregateItem item = in.getItem();
                if (item.getType() == AggregateItem.DIRECTORY) {
                    result.put(item.getPath(), null);
                }
                else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The three-byte buffer forces several reads per file: "first file content" is
                    // 18 bytes and takes six full reads. The empty file returns -1 at once, so it
                    // reads back as "".
                    byte[] buf = new byte[3];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    result.put(item.getPath(), new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
                // Each item stream is closed before the reader is asked for the next item.
                in.close();
            }
        }
        finally {
            reader.close();
        }
        return result;
    }

    @Test
    public void writtenFilesReadBackTheSameAcrossRewrites() throws IOException {
        File dir = tmp.newFolder("aggr");
        Aggregate aggr = new Aggregate(dir, null);

        Map<String, String> files = new HashMap<String, String>();
        files.put("/lib", null);
        files.put("/lib/a.jar", "first file content");
        files.put("/readme.txt", "hello");
        files.put("/empty.txt", "");
        write(aggr, files);

        assertTrue(aggr.exists());
        assertEquals(files, read(aggr));

        // a second writer keeps the stored items, replaces one and adds another
        Map<String, String> more = new HashMap<String, String>();
        // These keys have no leading slash, and one uses a backslash. The assertions below expect
        // them stored as "/readme.txt" and "/lib/b.jar", replacing one item and adding the other.
        more.put("readme.txt", "replaced");
        more.put("lib\\b.jar", "second");
        write(aggr, more);

        files.put("/readme.txt", "replaced");
        files.put("/lib/b.jar", "second");
        assertEquals(files, read(aggr));
        // "replaced" is 8 UTF-8 bytes, so the table entry's length shows the new content and not
        // the 5 bytes of "hello".
        assertEquals(8, aggr.getTable(null).get("/readme.txt").getLength());

        // Only the directory path is deleted, yet the expected map also drops both jars below it.
        aggr.delete("/lib");
        files.remove("/lib");
        files.remove("/lib/a.jar");
        files.remove("/lib/b.jar");
        assertEquals(files, read(aggr));
        assertNull(aggr.getTable(null).get("/lib/a.jar"));
    }
}
