package com.torrotix.anthill3.services.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * This class is meant to wrap a processed Template and present it as a
 * JavaMail DataSource.
 *
 */
public class TemplateApplicationDataSource
    implements DataSource {
    
    private ContentType contentType;
    private InputStream inputStream;
    private byte[] content;
    
    /**
     * @param inputStream
     * @param contentType
     * @param encoding
     */
    public TemplateApplicationDataSource(
            InputStream inputStream, 
            String contentType,
            String encoding) {
        // The stream is read fully on the first getInputStream call; every call returns a fresh
        // stream over that content.
        this.inputStream = inputStream;
        
        try {
            this.contentType = new ContentType(contentType);
        }
        catch (ParseException e) {
            // A content type that JavaMail cannot parse is rejected here, at construction.
            throw new IllegalArgumentException("contentType");
        }
        // The given encoding replaces any charset already present in contentType.
        this.contentType.setParameter("charset", encoding);
    }

    /* (non-Javadoc)
     * @see javax.activation.DataSource#getContentType()
     */
    public String getContentType() {
        return this.contentType.toString();
    }

    /* (non-Javadoc)
     * @see javax.activation.DataSource#getInputStream()
     */
    public InputStream getInputStream() 
    throws IOException {
        if (this.content == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            try {
                while ((n = this.inputStream.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            finally {
                this.inputStream.close();
            }
            this.content = out.toByteArray();
        }
        return new ByteArrayInputStream(this.content);
    }

    /* (non-Javadoc)
     * @see javax.activation.DataSource#getName()
     */
    public String getName() {
        return "Velocity Template";
    }

    public OutputStream getOutputStream() throws IOException {
        throw new UnsupportedOperationException();
    }
    
    public ContentType getContentTypeObject() {
        return this.contentType;
    }
}
