/*
 * Writes a Handle as compact XML, with a "handle" root holding an "id" child and an optional
 * "path" child, and parses that form back. One shared instance is reached through getInstance.
 */
package com.torrotix.devilfish.common;

import java.io.IOException;
import java.io.Reader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes a Handle as a small XML document and reads it back.
 */
public class HandleXMLMarshaller {

    private static final HandleXMLMarshaller instance = new HandleXMLMarshaller();

    public static HandleXMLMarshaller getInstance() {
        return instance;
    }

    protected HandleXMLMarshaller() {
    }

    public String getString(Handle handle) {
        Element root = new Element("handle");
        root.addContent(new Element("id").setText(handle.getId()));
        // A null path is left out, and loadFrom reads the missing "path" child back as null, so
        // the round trip keeps the null.
        if (handle.getPath() != null) {
            root.addContent(new Element("path").setText(handle.getPath()));
        }
        return new XMLOutputter(Format.getCompactFormat()).outputString(new Document(root));
    }

    /**
     * @return the handle read from the reader, or null for a null reader
     */
    public Handle loadFrom(Reader reader)
    throws IOException {
        if (reader == null) {
            return null;
        }
        try {
            Element root = new SAXBuilder().build(reader).getRootElement();
            // A missing "id" child gives null text, which the Handle constructor rejects with a
            // NullPointerException rather than an IOException.
            return new Handle(root.getChildText("id"), root.getChildText("path"));
        }
        catch (JDOMException e) {
            // Parse failures reach the caller as IOException with the JDOM error kept as the
            // cause.
            throw (IOException) new IOException("Invalid handle document: " + e.getMessage()).initCause(e);
        }
    }
}
