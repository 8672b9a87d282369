/*
 * Builds XML-safe DOM content by decorating a Document. createTextNode, createCDATASection and
 * createComment pass their text through toXmlText before it reaches the wrapped document. Every
 * other Document and Node method forwards its arguments and result unchanged. Text set by other
 * routes, such as setTextContent or attribute values, is therefore not filtered. The wrapper keeps
 * no state beyond the wrapped document, so it adds nothing that needs to be kept in step with it.
 */
package com.torrotix.anthill3.domain.persistent;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * Document used while marshalling domain objects to XML. It hands every call on to the wrapped
 * document, except that the text given to createTextNode, createCDATASection and createComment is
 * made storable first: null becomes the empty string, and characters XML 1.0 does not allow (most
 * control characters, unpaired surrogates) are dropped, so that the XML written can always be
 * parsed back when the object is restored.
 */
public class DocumentWrapper implements Document {
    /**
     * Target of every call. It is set once in the constructor and is never null, so no method
     * checks it again.
     */
    private final Document document;

    public DocumentWrapper(Document document) {
        // Rejecting null here makes a bad wrapper fail at construction rather than with a
        // NullPointerException on its first delegated call.
        if (document == null) {
            throw new IllegalArgumentException("document must not be null");
        }
        this.document = document;
    }

    /**
     * @return text with null turned into "" and characters not allowed in XML 1.0 removed
     */
    static String toXmlText(String text) {
        if (text == null) {
            return "";
        }
        // Stays null while every character seen so far is valid, so text that needs no change is
        // returned as the same String without copying.
        StringBuilder result = null;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            boolean valid;
            // A high surrogate is kept only when a low surrogate follows, and the pair is consumed
            // together. A low surrogate met on its own falls to the range test below, where 0xDC00
            // to 0xDFFF lies in neither range, so it is dropped.
            if (Character.isHighSurrogate(c)) {
                valid = i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1));
                if (valid) {
                    if (result != null) {
                        // Before the first invalid character, the pair still lies inside the
                        // prefix that is copied in one piece at the first drop. It is therefore
                        // appended only once a builder exists.
                        result.append(c).append(text.charAt(i + 1));
                    }
                    // Skips the low half that was just handled together with its high surrogate.
                    i++;
                    continue;
                }
            }
            else {
                // XML 1.0 character ranges for a single UTF-16 unit. Controls other than tab, line
                // feed and carriage return fail, and so do 0xFFFE and 0xFFFF.
                valid = c == 0x9 || c == 0xA || c == 0xD
                    || (c >= 0x20 && c <= 0xD7FF)
                    || (c >= 0xE000 && c <= 0xFFFD);
            }
            if (!valid) {
                if (result == null) {
                    // A capacity of the input length always suffices, because characters are only
                    // ever removed.
                    result = new StringBuilder(length);
                    result.append(text, 0, i);
                }
            }
            else if (result != null) {
                result.append(c);
            }
        }
        // Returns the argument itself when nothing was dropped, including for the empty string.
        return result == null ? text : result.toString();
    }

    /**
     * Only this method and the two below clean their argument; names and data passed to the other
     * create methods go through as given.
     */
    public Text createTextNode(String s) {
        return document.createTextNode(toXmlText(s));
    }

    public CDATASection createCDATASection(String s) {
        return document.createCDATASection(toXmlText(s));
    }

    public Comment createComment(String s) {
        return document.createComment(toXmlText(s));
    }

    /**
     * From here on, every method forwards to the wrapped document with no change to arguments or
     * result, so exceptions from the wrapped DOM implementation reach the caller as they are.
     */
    public DocumentType getDoctype() {
        return document.getDoctype();
    }

    public DOMImplementation getImplementation() {
        return document.getImplementation();
    }

    public Element getDocumentElement() {
        return document.getDocumentElement();
    }

    public Element createElement(String s) {
        return document.createElement(s);
    }

    public DocumentFragment createDocumentFragment() {
        return document.createDocumentFragment();
    }

    public ProcessingInstruction createProcessingInstruction(String s, String s2) {
        return document.createProcessingInstruction(s, s2);
    }

    public Attr createAttribute(String s) {
        return document.createAttribute(s);
    }

    public EntityReference createEntityReference(String s) {
        return document.createEntityReference(s);
    }

    public NodeList getElementsByTagName(String s) {
        return document.getElementsByTagName(s);
    }

    public Node importNode(Node node, boolean b) {
        return document.importNode(node, b);
    }

    public Element createElementNS(String s, String s2) {
        return document.createElementNS(s, s2);
    }

    public Attr createAttributeNS(String s, String s2) {
        return document.createAttributeNS(s, s2);
    }

    public NodeList getElementsByTagNameNS(String s, String s2) {
        return document.getElementsByTagNameNS(s, s2);
    }

    public Element getElementById(String s) {
        return document.getElementById(s);
    }

    public String getInputEncoding() {
        return document.getInputEncoding();
    }

    public String getXmlEncoding() {
        return document.getXmlEncoding();
    }

    public boolean getXmlStandalone() {
        return document.getXmlStandalone();
    }

    public void setXmlStandalone(boolean b) {
        document.setXmlStandalone(b);
    }

    public String getXmlVersion() {
        return document.getXmlVersion();
    }

    /**
     * The filter applies XML 1.0 rules whatever version is set here.
     */
    public void setXmlVersion(String s) {
        document.setXmlVersion(s);
    }

    public boolean getStrictErrorChecking() {
        return document.getStrictErrorChecking();
    }

    public void setStrictErrorChecking(boolean b) {
        document.setStrictErrorChecking(b);
    }

    public String getDocumentURI() {
        return document.getDocumentURI();
    }

    public void setDocumentURI(String s) {
        document.setDocumentURI(s);
    }

    public Node adoptNode(Node node) {
        return document.adoptNode(node);
    }

    public DOMConfiguration getDomConfig() {
        return document.getDomConfig();
    }

    public void normalizeDocument() {
        document.normalizeDocument();
    }

    public Node renameNode(Node node, String s, String s2) {
        return document.renameNode(node, s, s2);
    }

    public String getNodeName() {
        return document.getNodeName();
    }

    public String getNodeValue() {
        return document.getNodeValue();
    }

    public void setNodeValue(String s) {
        document.setNodeValue(s);
    }

    public short getNodeType() {
        return document.getNodeType();
    }

    public Node getParentNode() {
        return document.getParentNode();
    }

    public NodeList getChildNodes() {
        return document.getChildNodes();
    }

    public Node getFirstChild() {
        return document.getFirstChild();
    }

    public Node getLastChild() {
        return document.getLastChild();
    }

    public Node getPreviousSibling() {
        return document.getPreviousSibling();
    }

    public Node getNextSibling() {
        return document.getNextSibling();
    }

    public NamedNodeMap getAttributes() {
        return document.getAttributes();
    }

    public Document getOwnerDocument() {
        return document.getOwnerDocument();
    }

    public Node insertBefore(Node node, Node node2) {
        return document.insertBefore(node, node2);
    }

    public Node replaceChild(Node node, Node node2) {
        return document.replaceChild(node, node2);
    }

    public Node removeChild(Node node) {
        return document.removeChild(node);
    }

    /**
     * Nodes made by the create methods above come from the wrapped document, so they can be
     * appended here or to its elements.
     */
    public Node appendChild(Node node) {
        return document.appendChild(node);
    }

    public boolean hasChildNodes() {
        return document.hasChildNodes();
    }

    public Node cloneNode(boolean b) {
        return document.cloneNode(b);
    }

    public void normalize() {
        document.normalize();
    }

    public boolean isSupported(String s, String s2) {
        return document.isSupported(s, s2);
    }

    public String getNamespaceURI() {
        return document.getNamespaceURI();
    }

    public String getPrefix() {
        return document.getPrefix();
    }

    public void setPrefix(String s) {
        document.setPrefix(s);
    }

    public String getLocalName() {
        return document.getLocalName();
    }

    public boolean hasAttributes() {
        return document.hasAttributes();
    }

    public String getBaseURI() {
        return document.getBaseURI();
    }

    public short compareDocumentPosition(Node node) {
        return document.compareDocumentPosition(node);
    }

    public String getTextContent() {
        return document.getTextContent();
    }

    /**
     * Text set this way does not pass through toXmlText.
     */
    public void setTextContent(String s) {
        document.setTextContent(s);
    }

    public boolean isSameNode(Node node) {
        return document.isSameNode(node);
    }

    public String lookupPrefix(String s) {
        return document.lookupPrefix(s);
    }

    public boolean isDefaultNamespace(String s) {
        return document.isDefaultNamespace(s);
    }

    public String lookupNamespaceURI(String s) {
        return document.lookupNamespaceURI(s);
    }

    public boolean isEqualNode(Node node) {
        return document.isEqualNode(node);
    }

    public Object getFeature(String s, String s2) {
        return document.getFeature(s, s2);
    }

    public Object setUserData(String s, Object data, UserDataHandler handler) {
        return document.setUserData(s, data, handler);
    }

    public Object getUserData(String s) {
        return document.getUserData(s);
    }

}
