package com.torrotix.anthill3.services.email;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Mimics the standard FileDataSource class, except it can wrap a template result.
 */
public class WrappedFileDataSource
implements DataSource {
    private File sourceFile;
    private ContentType contentType;

    /**
     * An unparsable content type becomes IllegalArgumentException. A non-null encoding is added as
     * charset, so "text/html" with "UTF-8" gives "text/html; charset=UTF-8".
     */
    public WrappedFileDataSource(final File sourceFile, final String contentType, final String encoding) {
        this.sourceFile = sourceFile;

        try {
            this.contentType = new ContentType(contentType);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException("contentType");
        }

        if (encoding != null) {
            this.contentType.setParameter("charset", encoding);
        }
    }

    /** 
     * @see javax.activation.DataSource#getContentType()
     */
    public String getContentType() {
        return contentType.toString();
    }
    /**
     * Returns the parsed content type.
     */
    public ContentType getContentTypeParam() {
        return contentType;
    }

    /** 
     * @see javax.activation.DataSource#getInputStream()
     */
    public InputStream getInputStream()
    throws IOException {
        // Every call opens a new stream at the start of the file; the reader closes it.
        return new FileInputStream(sourceFile);
    }

    /** 
     * @see javax.activation.DataSource#getName()
     */
    public String getName() {
        return "Velocity Template Result";
    }

    /** 
     * @see javax.activation.DataSource#getOutputStream()
     */
    public OutputStream getOutputStream()
    throws IOException {
        // This data source is read-only.
        throw new UnsupportedOperationException();
    }

    public ContentType getContentTypeObject() {
        return contentType;
    }
}
