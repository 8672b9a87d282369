package com.torrotix.commons.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for reading and writing DOM documents. Child lookups look only at direct children and
 * compare element names exactly. A missing element gives null.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    //--------------------------------------------------------------------------
    // loading
    //--------------------------------------------------------------------------

    public static Document loadDocument(InputStream in)
    throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(in);
    }

    public static Document loadDocument(Reader in)
    throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(new InputSource(in));
    }

    /**
     * Parses the given XML text.
     */
    public static Document loadDocument(String xml)
    throws ParserConfigurationException, SAXException, IOException {
        return loadDocument(new StringReader(xml));
    }

    public static Document loadDocument(URL url)
    throws ParserConfigurationException, SAXException, IOException {
        InputStream in = url.openStream();
        try {
            InputSource source = new InputSource(in);
            source.setSystemId(url.toExternalForm());
            return newBuilder().parse(source);
        }
        finally {
            in.close();
        }
    }

    private static DocumentBuilder newBuilder()
    throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        return factory.newDocumentBuilder();
    }

    //--------------------------------------------------------------------------
    // writing
    //--------------------------------------------------------------------------

    public static String documentToString(Document doc)
    throws TransformerException {
        return documentToString(doc, false);
    }

    /**
     * The document as XML text, indented when indent is true.
     */
    public static String documentToString(Document doc, boolean indent)
    throws TransformerException {
        StringWriter writer = new StringWriter();
        write(doc, new StreamResult(writer), indent);
        return writer.toString();
    }

    /**
     * The document as a stream of UTF-8 encoded XML.
     */
    public static InputStream documentToStream(Document doc)
    throws TransformerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(doc, new StreamResult(out), false);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static void write(Document doc, Result result, boolean indent)
    throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        if (indent) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        transformer.transform(new DOMSource(doc), result);
    }

    //--------------------------------------------------------------------------
    // reading elements
    //--------------------------------------------------------------------------

    /**
     * The first direct child element with the given name, or null.
     */
    public static Element getFirstChild(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * The first direct child element of any name, or null.
     */
    public static Element getFirstChildElement(Element parent) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * The text of the first direct child element with the given name, or null if there is none.
     */
    public static String getFirstChildText(Element parent, String name) {
        return getChildText(getFirstChild(parent, name));
    }

    /**
     * The text and CDATA content directly inside the element, joined; an element without text
     * gives the empty string and a null element gives null.
     */
    public static String getChildText(Element element) {
        if (element == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            short type = node.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                result.append(node.getNodeValue());
            }
        }
        return result.toString();
    }

    /**
     * Boolean.valueOf of the element's text: true only for "true" in any case.
     */
    public static boolean getChildTextAsBoolean(Element element) {
        return Boolean.valueOf(trim(getChildText(element))).booleanValue();
    }

    /**
     * Boolean.valueOf of the named child's text; false when the child is missing.
     */
    public static boolean getFirstChildTextAsBoolean(Element parent, String name) {
        return Boolean.valueOf(trim(getFirstChildText(parent, name))).booleanValue();
    }

    /**
     * Like getFirstChildTextAsBoolean, but null when the child is missing.
     */
    public static Boolean tryGetFirstChildTextAsBoolean(Element parent, String name) {
        Element child = getFirstChild(parent, name);
        if (child == null) {
            return null;
        }
        return Boolean.valueOf(trim(getChildText(child)));
    }

    /**
     * The named child's text as a Long: null when the child is missing or its text is blank;
     * NumberFormatException for other text that is not a number.
     */
    public static Long getFirstChildTextAsLong(Element parent, String name) {
        String text = trim(getFirstChildText(parent, name));
        if (text == null || text.length() == 0) {
            return null;
        }
        return Long.valueOf(text);
    }

    /**
     * The value of the attribute, or null if the element has no such attribute.
     */
    public static String getAttribute(Element element, String name) {
        if (element == null || !element.hasAttribute(name)) {
            return null;
        }
        return element.getAttribute(name);
    }

    /**
     * All direct child elements, in document order.
     */
    public static List<Element> getChildElementList(Element parent) {
        List<Element> result = new ArrayList<Element>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    /**
     * The direct child elements with the given name, in document order.
     */
    public static List<Element> getChildElementList(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    public static Element[] getChildElementArray(Element parent) {
        List<Element> list = getChildElementList(parent);
        return list.toArray(new Element[list.size()]);
    }

    public static Element[] getChildElementArray(Element parent, String name) {
        List<Element> list = getChildElementList(parent, name);
        return list.toArray(new Element[list.size()]);
    }

    /**
     * The text of each direct child element with the given name, in document order.
     */
    public static List<String> getChildElementValues(Element parent, String name) {
        List<String> result = new ArrayList<String>();
        for (Element child : getChildElementList(parent, name)) {
            result.add(getChildText(child));
        }
        return result;
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
