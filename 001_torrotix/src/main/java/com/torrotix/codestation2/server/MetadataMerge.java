/*
 * Produces a merged metadata file by copying the records of an original stream and a new file into
 * one temporary file, sorting it by MetadataComparator with an external sort, then dropping
 * adjacent records the comparator calls equal. merge runs the steps in order: combine fills the
 * combine-and-sort temp file, the external sort orders it, removeDuplicates copies unique records
 * into a second temp file, and that file is moved onto the destination. Both temp files sit beside
 * the destination and are removed in a finally block whatever the outcome. The original stream is
 * consumed and its field cleared during the first merge, so each instance merges once.
 */
package com.torrotix.codestation2.server;

import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.externalsort.ExternalSort;
import com.torrotix.commons.util.externalsort.ExternalSortBuilder;
import com.torrotix.commons.util.externalsort.RecordReader;
import com.torrotix.commons.util.externalsort.RecordWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Merges original and new file metadata into a sorted, duplicate-free destination file.
 */
public class MetadataMerge {
    /**
     * A logger for this class to use.
     */
    private static final Logger log = Logger.getLogger(MetadataMerge.class);


    /**
     * One factory decodes the inputs, encodes the temp files and is handed to the external sort,
     * so every stage reads and writes the same record format.
     */
    private FileMetadataIOFactory ioFactory = new FileMetadataIOFactory();
    /**
     * The comparator sets both the sort order and what counts as a duplicate; removeDuplicates
     * needs records it calls equal to be adjacent after the sort.
     */
    private Comparator<TypedFile> comparator = new MetadataComparator();
    private InputStream original;
    private File newMetadata;
    private File destination;
    private ExternalSort<TypedFile> externalSort;
    /**
     * The temp paths are set at the start of each merge from the destination path.
     */
    private File combineAndSortTemp;
    private File uniqueTemp;


    /**
     * @param original The original encoded metadata to merge.
     * @param newMetadata The new encoded metadata to merge.
     * @param destination The file to write the merged metadata into.
     */
    public MetadataMerge(InputStream original, File newMetadata, File destination) {
        if (original == null) {
            throw new NullPointerException("original");
        }
        if (newMetadata == null) {
            throw new NullPointerException("newMetadata");
        }
        if (destination == null) {
            throw new NullPointerException("destination");
        }

        this.original = original;
        this.newMetadata = newMetadata;
        this.destination = destination;

        ExternalSortBuilder<TypedFile> builder =
            new ExternalSortBuilder<TypedFile>(ioFactory);
        builder.comparator(comparator);
        this.externalSort = builder.build();
    }


    /**
     * Create a new destination metadata file.
     *
     * @throws IOException
     */
    public void merge() throws IOException {
        // For a destination of /data/meta the temps are /data/meta.combineAndSort and
        // /data/meta.unique, so the destination's directory must be writable.
        combineAndSortTemp = new File(destination + ".combineAndSort");
        uniqueTemp = new File(destination + ".unique");
        try {
            combine();
            // removeDuplicates then reads this same file and relies on it being ordered by the
            // comparator.
            externalSort.sort(combineAndSortTemp);

            removeDuplicates();
            // The destination is only touched after combining, sorting and deduplication have all
            // succeeded.
            IO.move(uniqueTemp, destination);
        } finally {
            // Runs on success and failure alike; a failed delete is only logged, so it cannot
            // replace an exception thrown in the try block.
            if (combineAndSortTemp.exists()) {
                if (!combineAndSortTemp.delete()) {
                    log.warn("Failed to delete file "
                            + combineAndSortTemp.getPath());
                }
            }
            if (uniqueTemp.exists()) {
                if (!uniqueTemp.delete()) {
                    log.warn("Failed to delete file "
                            + uniqueTemp.getPath());
                }
            }
        }
    }

    /**
     * Place original and new metadata into the temporary file.
     *
     * @throws IOException
     */
    private void combine() throws IOException {
        try {
            try {
                // Original records go in first and new records after them; the order does not
                // affect the result because the file is sorted next.
                RecordWriter<TypedFile> out =
                    ioFactory.newWriter(IO.openOutput(combineAndSortTemp));
                try {
                    RecordReader<TypedFile> in =
                        ioFactory.newReader(original);
                    try {
                        /* The reader now owns the stream; clear the reference
                         * so the outer finally block does not close it again. */
                        original = null;

                        TypedFile current;
                        while ((current = in.read()) != null) {
                            out.write(current);
                        }
                    } finally {
                        // Closing this reader also ends use of the original stream, which the
                        // reader took over above.
                        in.close();
                    }
                    in = ioFactory.newReader(IO.openInput(newMetadata));
                    try {
                        TypedFile current;
                        while ((current = in.read()) != null) {
                            out.write(current);
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    out.close();
                }
            } finally {
                // original is still set only when creating its reader failed, so the stream is
                // closed here instead of being left open.
                if (original != null) {
                    original.close();
                }
            }
        } catch (IOException e) {
            // IOExceptions pass through unchanged; anything else thrown while reading or writing
            // is wrapped below, with the original as cause, so callers only see IOException.
            throw e;
        } catch (Exception e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }

    /**
     * Remove duplicate records from current metadata.
     *
     * We sort based on everything in the compare, so
     * dups are together.  I.e. we do not need a set to keep track
     * of equal objects.
     *
     * @throws IOException
     */
    private void removeDuplicates()
        throws IOException {
        RecordWriter<TypedFile> out =
            ioFactory.newWriter(IO.openOutputSync(uniqueTemp));
        try {
            RecordReader<TypedFile> in =
                ioFactory.newReader(IO.openInput(combineAndSortTemp));
            try {
                TypedFile previous = null;

                TypedFile current;
                // The first record only primes previous; nothing is written until the next record
                // shows whether a new run has started.
                if ((current = in.read()) != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Read " + current
                                + ", previous " + previous);
                    }
                    previous = current;
                }

                // Each record is compared with the one before and previous is written only when
                // they differ. For A, A', B where A and A' compare equal: A primes previous, A' is
                // not a change and becomes previous, B differs so A' is written, and B is written
                // after the loop, giving A', B; the last record of each equal run is kept.
                while ((current = in.read()) != null) {
                    if (previous == null) {
                        throw new AssertionError();
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Read " + current
                                + ", previous " + previous);
                    }
                    if (comparator.compare(previous, current) != 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("Writing " + previous);
                        }
                        out.write(previous);
                    }
                    previous = current;
                }
                // Writes the final record; with empty input previous stays null and the unique
                // file is left empty.
                if (previous != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Writing " + previous);
                    }
                    out.write(previous);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }
}
