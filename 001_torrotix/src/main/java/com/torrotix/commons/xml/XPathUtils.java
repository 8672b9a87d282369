package com.torrotix.commons.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions against DOM nodes. Namespace prefixes used in expressions are
 * resolved through the map given to setNamespacePrefixMap.
 */
public class XPathUtils {

    private final Map<String, String> prefix2namespace = new HashMap<String, String>();

    public XPathUtils() {
    }

    public void setNamespacePrefixMap(Map<String, String> prefix2namespace) {
        this.prefix2namespace.clear();
        if (prefix2namespace != null) {
            this.prefix2namespace.putAll(prefix2namespace);
        }
    }

    /**
     * The first element the expression selects, or null.
     */
    public Element getXPathElement(Node context, String expression)
    throws XPathExpressionException {
        List<Element> elements = getXPathElements(context, expression);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * The elements the expression selects, in document order; other kinds of nodes are skipped.
     */
    public List<Element> getXPathElements(Node context, String expression)
    throws XPathExpressionException {
        NodeList nodes = evaluateNodes(context, expression);
        List<Element> result = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * The text of the first node the expression selects (for an element, all its text), or null
     * if it selects nothing.
     */
    public String getXPathText(Node context, String expression)
    throws XPathExpressionException {
        NodeList nodes = evaluateNodes(context, expression);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * The text of each node the expression selects.
     */
    public List<String> getXPathTextList(Node context, String expression)
    throws XPathExpressionException {
        NodeList nodes = evaluateNodes(context, expression);
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i).getTextContent());
        }
        return result;
    }

    /**
     * The value as an XPath string literal: in double quotes, in single quotes when it contains
     * double quotes, or as a concat(...) expression when it contains both.
     */
    public String quotedXPathString(String value) {
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        StringBuilder result = new StringBuilder("concat(");
        String[] parts = value.split("\"", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append(", '\"', ");
            }
            result.append('"').append(parts[i]).append('"');
        }
        return result.append(")").toString();
    }

    private NodeList evaluateNodes(Node context, String expression)
    throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        if (!prefix2namespace.isEmpty()) {
            xpath.setNamespaceContext(new PrefixMapContext(new HashMap<String, String>(prefix2namespace)));
        }
        return (NodeList) xpath.evaluate(expression, context, XPathConstants.NODESET);
    }

    private static class PrefixMapContext implements NamespaceContext {
        private final Map<String, String> prefix2namespace;

        PrefixMapContext(Map<String, String> prefix2namespace) {
            this.prefix2namespace = prefix2namespace;
        }

        public String getNamespaceURI(String prefix) {
            String uri = prefix2namespace.get(prefix);
            return uri == null ? XMLConstants.NULL_NS_URI : uri;
        }

        public String getPrefix(String namespaceURI) {
            for (Map.Entry<String, String> entry : prefix2namespace.entrySet()) {
                if (entry.getValue().equals(namespaceURI)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        public Iterator<String> getPrefixes(String namespaceURI) {
            String prefix = getPrefix(namespaceURI);
            return prefix == null ? Collections.<String>emptyList().iterator()
                    : Collections.singletonList(prefix).iterator();
        }
    }
}
