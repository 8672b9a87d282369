/*
 * Renders a template through Velocity into a string, an output stream, or a piped input stream fed
 * by a background thread. The constructor picks what to render: a template with a content type is
 * used as given; otherwise it is split by MultiSectionTemplate and its first section is used.
 * Every path goes through writeTemplateApplication, which builds a fresh engine and context from
 * the property map, the "fn" helper and the template's context script. Properties must therefore
 * be set before rendering starts.
 */
package com.torrotix.anthill3.services.template;

import com.torrotix.anthill3.domain.template.Template;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * This class applies Velocity to a Template to produce its
 * content, such as an e-mail message or HTML page.
 *
 */
public class TemplateApplication
implements Serializable {

    private static final Logger log = Logger.getLogger(TemplateApplication.class.getName());
    
    private static final long serialVersionUID = 6118702830445590016L;

    private Template template;
    private String encoding;
    
    /**
     * Each entry becomes a Velocity variable at every rendering; names are never null, but values
     * may be.
     */
    private Map<String, Object> propertyMap = new HashMap<String, Object>();
    
    /**
     * Constructor that defaults to US-ASCII encoding 
     * @param template
     */
    public TemplateApplication(Template template) {
        // With US-ASCII, OutputStreamWriter writes characters outside that set as its replacement
        // byte rather than failing.
        this(template, "US-ASCII");
    }
    
    /**
     * Base constructor; a template without a content type is split into
     * sections and its first section is used.
     * @param template
     * @param encoding
     */
    public TemplateApplication(final Template template, String encoding) {
        if (template.getContentType() != null) {
            this.template = template;
        }
        else {
            // A null content type means the text may still hold section markers and property
            // lines. The first section comes back with a content type set (text/plain by default),
            // and when the text has no sections, the passed template itself is rewritten.
            this.template = new MultiSectionTemplate(template).getTemplateSection();
        }
        
        this.encoding = encoding;
    }
    
    /**
     * Get an InputStream representing the processed Template.
     * @return a stream that is written by a separate thread
     */
    public InputStream getStream() 
    throws IOException {
        // This one-element array is shared with the writer thread and carries its failure to the
        // reader, which cannot otherwise see the thread's exception.
        final IOException[] failure = new IOException[1];
        PipedInputStream result = new PipedInputStream() {
            public synchronized int read() throws IOException {
                int c = super.read();
                // Reaching end of stream is not success if the writer recorded a failure; in that
                // case every read at the end throws instead of returning -1.
                if (c < 0 && failure[0] != null) {
                    IOException ioe = new IOException("error writing templated content");
                    ioe.initCause(failure[0]);
                    throw ioe;
                }
                return c;
            }
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n < 0 && failure[0] != null) {
                    IOException ioe = new IOException("error writing templated content");
                    ioe.initCause(failure[0]);
                    throw ioe;
                }
                return n;
            }
        };
        final OutputStream out = new PipedOutputStream(result);
        // A pipe's writer blocks while the pipe buffer is full, so rendering runs on its own
        // thread while the caller reads; the caller should read to the end.
        Thread veloThread = new Thread(
            new Runnable() {
                    public void run() {
                        try {
                            writeTo(out);
                        }
                        catch (IOException e) {
                            // the reader gets this error once it reaches the end of the stream
                            failure[0] = e;
                        }
                        finally {
                            try {
                                // Closing the pipe is what lets the reader see end of stream, so
                                // it happens whether or not rendering failed.
                                out.close();
                            }
                            catch (IOException e) {
                                // just go away
                            }
                        }
                    }
                }
            );
        
        veloThread.start();
        
        return result;
    }
    
    public String getString()
    throws IOException {
        StringWriter writer = new StringWriter();
        
        try {
            writeTemplateApplication(writer);
        }
        catch (Exception e) {
            IOException ioe = new IOException("error writing templated content");
            ioe.initCause(e);
            throw ioe;
        }
        
        return writer.toString();
    }


    /**
     * Write the processed Template to the given OutputStream.
     * @param out
     */
    public void writeTo(OutputStream out)
    throws IOException {
        try {
            Writer writer;
            
            // A null encoding falls back to the platform default charset.
            if (getEncoding() != null) {
                writer = new OutputStreamWriter(out, getEncoding());
            }
            else {
                writer = new OutputStreamWriter(out);
            }
            
            writeTemplateApplication(writer);
            
            // Pushes the encoder's buffered bytes into out without closing it; the caller still
            // owns the stream.
            writer.flush();
            
            return;
        }
        catch (Exception e) {
            IOException ioe = new IOException("error writing templated content");
            ioe.initCause(e);
            throw ioe;
        }
    }
    
    
    public Template getTemplate() {
        return this.template;
    }
    
    public String getContentType() {
        return getTemplate().getContentType();
    }
    
    public String getEncoding(){
        return this.encoding;
    }
    
    protected void writeTemplateApplication(Writer writer)
    throws Exception {
        // A new engine is initialized on every call, so no engine state is shared between
        // renderings.
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("velocimacro.library","");  // disable the default macro library file
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
        velocity.setProperty("runtime.log.logsystem.log4j.category", TemplateApplication.class.getName());
        velocity.init();
        Context context = new VelocityContext();
    
        // setup parameters as variables
        String[] propName = getPropertyNameArray();
        for (int i = 0; i < propName.length; i++) {
            context.put(propName[i], getProperty(propName[i]));
        }
        
        // add a function-helper object to the template
        context.put("fn", TemplateHelper.getInstance(this));
        
        String contextScript = getTemplate().getContextScript();
        // The script runs after the properties and the helper are in the context, so it can read
        // or replace them. A failing script is only logged, and rendering goes on with the context
        // as it stands.
        if (contextScript != null && contextScript.trim().length() > 0) {
            try {
                ScriptEvaluator.evaluate(contextScript, new String[] {"context"}, new Object[] {context});
            }
            catch (Exception e) {
                log.error("Error executing script: "+e.getMessage(), e);
                log.debug("Script contents: "+contextScript);
            }
        }
        
        velocity.evaluate(context, writer, "", getTemplate().getTemplateText());
    }

    public void setProperty(String name, Object value) {
        if (name == null) {
            // A null name makes setProperty and removeProperty throw NullPointerException, while
            // getProperty throws IllegalArgumentException.
            throw new NullPointerException("name is null");
        }
        
        this.propertyMap.put(name, value);
    }
    
    public Object getProperty(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        
        return this.propertyMap.get(name);
    }
    
    public Object removeProperty(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        
        return this.propertyMap.remove(name);
    }
    
    public String[] getPropertyNameArray() {
        Set keySet = this.propertyMap.keySet();
        return (String[])keySet.toArray(new String[] {});
    }
    
    /**
     * @return Map
     *            the unmodifiable properties map
     */
    public Map<String, Object> getPropertyMap() {
        // This is a read-only view: it reflects later setProperty and removeProperty calls but
        // cannot change the map.
        return Collections.unmodifiableMap(this.propertyMap);
    }
}
