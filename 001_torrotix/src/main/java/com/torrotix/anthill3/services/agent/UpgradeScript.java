/*
 * Reads a UTF-8 text resource through the class loader into a string, then replaces !name! tokens
 * in it with literal values, optionally escaping CDATA terminators first. load must run before
 * either substitute method, since get() returns null until then.
 */
package com.torrotix.anthill3.services.agent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeScript {
    private static final Charset ENCODING = Charset.forName("UTF-8");
    private String path;
    private String script;
    
    public UpgradeScript(String path) {
        if (path == null) {
            throw new NullPointerException();
        }
        
        this.path = path;
    }
    
    public void load()
    throws IOException {
        ClassLoader loader = getClassLoader();
        // A missing resource is reported as a FileNotFoundException prefixed with "classpath:".
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("classpath:" + path);
        }
        
        Reader reader = new InputStreamReader(in, ENCODING);
        try {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[512];
            int count;

            // Reads in 512-character chunks until read returns -1.
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
            set(builder.toString());
        }
        finally {
            // Closing the reader also closes the underlying stream, even when reading fails.
            reader.close();
        }
    }
    
    public void substitute(String variable, String value) {
        if (variable == null) {
            throw new NullPointerException();
        }
        if (value == null) {
            throw new NullPointerException();
        }
        
        // For example, variable HOME becomes the token !HOME!. Pattern.quote and
        // Matcher.quoteReplacement make both sides literal, so a $ or \ in the value is kept as
        // written.
        String token = "!" + variable + "!";
        set(get().replaceAll(
                Pattern.quote(token), Matcher.quoteReplacement(value)));
    }
    
    public void substituteCData(String variable, String value) {
        if (variable == null) {
            throw new NullPointerException();
        }
        if (value == null) {
            throw new NullPointerException();
        }
        
        value = escapeCData(value);
        
        String token = "!" + variable + "!";
        set(get().replaceAll(
                Pattern.quote(token), Matcher.quoteReplacement(value)));
    }
    
    protected String escapeCData(String value) {
        // Splits each ]]> across two CDATA sections. For example, a]]>b becomes a]]]]><![CDATA[>b,
        // which an XML parser reads back as a]]>b.
        return value.replaceAll(Pattern.quote("]]>"),
                Matcher.quoteReplacement("]]]]><![CDATA[>"));
    }
    
    public String get() {
        return script;
    }
    
    protected void set(String script) {
        this.script = script;
    }
    
    /**
     * Resources are resolved relative to the loader of the runtime class, which a subclass can
     * override.
     */
    protected ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }
}
