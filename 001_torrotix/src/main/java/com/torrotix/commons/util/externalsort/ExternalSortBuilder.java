/*
 * Collects the settings for an ExternalSort and checks them. The record format is required by the
 * constructor and a comparator is required by build; the chunk size and the temporary directory
 * have defaults. build copies the current values into a new ExternalSort.
 */
package com.torrotix.commons.util.externalsort;

import java.io.File;
import java.util.Comparator;

/**
 * Configures an ExternalSort.
 */
public class ExternalSortBuilder<T> {

    private final RecordIOFactory<T> ioFactory;
    private Comparator<? super T> comparator;
    /**
     * The number of records held in memory per run, and so the size of each run file.
     */
    private int maxRecordsInMemory = 10000;
    private File tempDir;

    public ExternalSortBuilder(RecordIOFactory<T> ioFactory) {
        if (ioFactory == null) {
            throw new NullPointerException("ioFactory");
        }
        this.ioFactory = ioFactory;
    }

    public ExternalSortBuilder<T> comparator(Comparator<? super T> comparator) {
        this.comparator = comparator;
        return this;
    }

    /**
     * How many records are sorted in memory at a time (default 10000).
     */
    public ExternalSortBuilder<T> maxRecordsInMemory(int maxRecordsInMemory) {
        // Each run must hold at least one record.
        if (maxRecordsInMemory < 1) {
            throw new IllegalArgumentException("maxRecordsInMemory must be positive");
        }
        this.maxRecordsInMemory = maxRecordsInMemory;
        return this;
    }

    /**
     * Where the sorted runs are kept (default: the directory of the sorted file).
     */
    public ExternalSortBuilder<T> tempDir(File tempDir) {
        // Null restores the default, the sorted file's own directory.
        this.tempDir = tempDir;
        return this;
    }

    public ExternalSort<T> build() {
        // The comparator has no default; build fails until one is set.
        if (comparator == null) {
            throw new IllegalStateException("No comparator set");
        }
        // The values are copied, so changing this builder later does not affect a sort that was
        // already built.
        return new ExternalSort<T>(ioFactory, comparator, maxRecordsInMemory, tempDir);
    }
}
