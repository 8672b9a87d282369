/*
 * Sorts a file of records with bounded memory. It reads the records in chunks of at most
 * maxRecordsInMemory, sorts each chunk and writes it to its own temporary run file. It then merges
 * the runs back over the original file through a priority queue that holds one pending record per
 * run. Records are read and written through the RecordIOFactory. The run files are deleted whether
 * the sort succeeds or fails.
 */
package com.torrotix.commons.util.externalsort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Sorts a file of records that may not fit in memory: the records are read in chunks, each chunk
 * is sorted and written to a temporary file, and the chunks are merged back into the original
 * file. The sort is stable.
 */
public class ExternalSort<T> {

    private final RecordIOFactory<T> ioFactory;
    private final Comparator<? super T> comparator;
    private final int maxRecordsInMemory;
    private final File tempDir;

    ExternalSort(RecordIOFactory<T> ioFactory, Comparator<? super T> comparator, int maxRecordsInMemory,
            File tempDir) {
        this.ioFactory = ioFactory;
        this.comparator = comparator;
        this.maxRecordsInMemory = maxRecordsInMemory;
        this.tempDir = tempDir;
    }

    /**
     * Sorts the records of the file in place.
     */
    public void sort(File file)
    throws IOException {
        // The absolute form gives a relative name such as "data.bin" a parent directory.
        File dir = tempDir != null ? tempDir : file.getAbsoluteFile().getParentFile();
        // Each run is added as soon as it is written, so the finally block deletes every run
        // created, even if a later step throws.
        List<File> runs = new ArrayList<File>();
        try {
            RecordReader<T> in = ioFactory.newReader(new BufferedInputStream(new FileInputStream(file)));
            try {
                List<T> chunk = new ArrayList<T>();
                T record;
                while ((record = in.read()) != null) {
                    chunk.add(record);
                    // For example, with a maximum of 3, seven records give runs of 3, 3 and 1. Six
                    // records give two runs and no empty third one.
                    if (chunk.size() >= maxRecordsInMemory) {
                        runs.add(writeRun(chunk, dir));
                        chunk.clear();
                    }
                }
                // An empty input still produces one empty run, so merge opens and truncates the
                // target and leaves an empty file.
                if (!chunk.isEmpty() || runs.isEmpty()) {
                    runs.add(writeRun(chunk, dir));
                }
            }
            finally {
                // The reader on the original file is closed before merge opens the same file for
                // writing.
                in.close();
            }
            merge(runs, file);
        }
        finally {
            for (File run : runs) {
                run.delete();
            }
        }
    }

    private File writeRun(List<T> chunk, File dir)
    throws IOException {
        // Collections.sort is stable, so equal records keep their input order within a run.
        Collections.sort(chunk, comparator);
        File run = File.createTempFile("sort", ".run", dir);
        RecordWriter<T> out = ioFactory.newWriter(new BufferedOutputStream(new FileOutputStream(run)));
        try {
            for (T record : chunk) {
                out.write(record);
            }
        }
        finally {
            out.close();
        }
        return run;
    }

    private void merge(List<File> runs, File target)
    throws IOException {
        List<RecordReader<T>> readers = new ArrayList<RecordReader<T>>();
        try {
            // The queue holds at most one record per run, so the merge keeps runs.size() records
            // in memory.
            PriorityQueue<Head> heads = new PriorityQueue<Head>();
            for (int i = 0; i < runs.size(); i++) {
                RecordReader<T> reader = ioFactory.newReader(new BufferedInputStream(new FileInputStream(runs.get(i))));
                readers.add(reader);
                T first = reader.read();
                if (first != null) {
                    heads.add(new Head(first, i));
                }
            }
            // Opening the target truncates the original file. This happens only after every record
            // has been copied into the runs.
            RecordWriter<T> out = ioFactory.newWriter(new BufferedOutputStream(new FileOutputStream(target)));
            try {
                while (!heads.isEmpty()) {
                    Head head = heads.poll();
                    out.write(head.record);
                    // The run that gave the smallest record supplies the next record in its place,
                    // which keeps each run's order in the output.
                    T next = readers.get(head.run).read();
                    if (next != null) {
                        heads.add(new Head(next, head.run));
                    }
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            // Every reader opened so far is closed, including when opening a later run fails.
            for (RecordReader<T> reader : readers) {
                reader.close();
            }
        }
    }

    /**
     * The next record of one run; ties go to the earlier run, which keeps the sort stable.
     */
    private class Head implements Comparable<Head> {
        final T record;
        final int run;

        Head(T record, int run) {
            this.record = record;
            this.run = run;
        }

        public int compareTo(Head other) {
            int result = comparator.compare(record, other.record);
            // Runs are written in input order, so breaking ties by run index places equal records
            // in their original order.
            return result != 0 ? result : (run < other.run ? -1 : (run == other.run ? 0 : 1));
        }
    }
}
