/*
 * Adapts FileMetadataReader and FileMetadataWriter to the RecordIOFactory interface, so the
 * externalsort utilities can write TypedFile records to a stream and read them back. The nested
 * Reader returns one record per read call and null once the source runs out. The nested Writer
 * appends each record as one entry. read, write and the Writer constructor wrap any Exception,
 * IOException included, in a new IOException whose cause is the original.
 */
package com.torrotix.codestation2.server;

import com.torrotix.codestation2.client.filemetadata.FileMetadataReader;
import com.torrotix.codestation2.client.filemetadata.FileMetadataWriter;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.externalsort.RecordIOFactory;
import com.torrotix.commons.util.externalsort.RecordReader;
import com.torrotix.commons.util.externalsort.RecordWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A factory that creates IO objects for {@link TypedFile}s.
 */
@SuppressWarnings("unchecked")
class FileMetadataIOFactory
        implements RecordIOFactory<TypedFile> {
    
    /**
     * Holds one FileMetadataReader for its whole life; records come out in the order they were
     * stored.
     */
    private static class Reader implements RecordReader<TypedFile> {
        private final FileMetadataReader reader;
        
        Reader(final InputStream in) throws IOException {
            // An IOException thrown while opening the metadata reader is passed on unwrapped,
            // unlike in read.
            this.reader = new FileMetadataReader(in);
        }
        
        /**
         * @see com.torrotix.commons.util.externalsort.RecordReader#read()
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public TypedFile read() throws IOException {
            // Stays null when moveNext reports no more entries, and that null is the end-of-input
            // signal callers must check for.
            TypedFile result = null;
            
            try {
                // moveNext must succeed before current is read; each read call advances exactly
                // one entry.
                if (this.reader.moveNext()) {
                    result = this.reader.current();
                }
                
                return result;
            }
            catch (Exception e) {
                // initCause keeps the original exception, and the cast is needed because initCause
                // is declared to return Throwable.
                throw (IOException) new IOException(e.getMessage()).initCause(e);
            }
        }
        
        /**
         * @see com.torrotix.commons.util.externalsort.RecordReader#close()
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public void close() throws IOException {
            this.reader.close();
        }
    }
    
    private static class Writer implements RecordWriter<TypedFile> {
        private final FileMetadataWriter writer;
        
        Writer(final OutputStream out) throws IOException {
            try {
                // The writer constructor may throw a checked Exception; it is turned into an
                // IOException so the factory method keeps its signature.
                this.writer = new FileMetadataWriter(out);
            }
            catch (Exception e) {
                throw (IOException) new IOException(e.getMessage()).initCause(e);
            }
        }
        
        /**
         * @see com.torrotix.commons.util.externalsort.RecordWriter#write(java.lang.Object)
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public void write(final TypedFile record) throws IOException {
            try {
                // Each record becomes one entry, in call order; nothing is buffered or sorted
                // here.
                this.writer.addEntry(record);
            }
            catch (Exception e) {
                throw (IOException) new IOException(e.getMessage()).initCause(e);
            }
        }
        
        /**
         * @see com.torrotix.commons.util.externalsort.RecordWriter#close()
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public void close() throws IOException {
            // Closing is delegated unchanged, so any IOException from the metadata writer reaches
            // the caller directly.
            this.writer.close();
        }
    }
    
    /**
     * @see com.torrotix.commons.util.externalsort.RecordIOFactory#newReader(java.io.InputStream)
     */
    @Override
    public RecordReader<TypedFile> newReader(final InputStream in) throws IOException {
        // Each call makes a separate Reader over the given stream; readers share no state.
        return new Reader(in);
    }
    
    /**
     * @see com.torrotix.commons.util.externalsort.RecordIOFactory#newWriter(java.io.OutputStream)
     */
    @Override
    public RecordWriter<TypedFile> newWriter(final OutputStream out) throws IOException {
        return new Writer(out);
    }
}
