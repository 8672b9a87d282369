/*
 * Turns a change log XML document back into a ChangeLog. The stream is parsed into a DOM tree and
 * the root element is checked. Each change-set element then becomes a ChangeSet holding its
 * attributes, comment lines, changes and properties, in document order. Tag names, attribute names
 * and the date pattern come from ChangeLogXmlWriter's constants, so the two classes must change
 * together. Every failure, from parser setup to a bad date, surfaces as an XmlParsingException.
 */
package com.torrotix.vcsdriver3;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the change log XML documents the get-changelog commands write (see
 * {@link ChangeLogXmlWriter} for the format).
 */
public class ChangeLogXmlParser {

    public ChangeLogXmlParser() {
    }

    /**
     * Reads one change log document. The stream is not closed.
     *
     * @throws XmlParsingException if the stream can not be read or is not a change log
     */
    public ChangeLog parse(InputStream in) throws XmlParsingException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace handling, getTagName returns the name as written, prefix included,
            // and that is the text compared with the constants.
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            // Any document with a DOCTYPE fails with a SAXException. A parser that does not know
            // this feature throws ParserConfigurationException here, which is reported as an
            // XmlParsingException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(in);
        }
        catch (ParserConfigurationException e) {
            throw new XmlParsingException(e);
        }
        catch (SAXException e) {
            // Covers malformed XML and a rejected DOCTYPE, and keeps the parser's message in the
            // text.
            throw new XmlParsingException("Invalid change log: " + e.getMessage(), e);
        }
        catch (IOException e) {
            throw new XmlParsingException(e);
        }

        Element root = doc.getDocumentElement();
        if (!ChangeLogXmlWriter.CHANGE_LOG.equals(root.getTagName())) {
            throw new XmlParsingException("Not a change log: root element is <" + root.getTagName() + ">");
        }

        // SimpleDateFormat keeps parsing state, so a fresh one is made for each call. It must use
        // the writer's pattern: "2010-01-31T12:00:00.000+0000" parses back to that instant.
        SimpleDateFormat dateFormat = new SimpleDateFormat(ChangeLogXmlWriter.DATE_FORMAT);
        ChangeLog result = new ChangeLog();
        for (Element setElement : children(root, ChangeLogXmlWriter.CHANGE_SET)) {
            ChangeSet changeSet = new ChangeSet();
            changeSet.setId(attribute(setElement, ChangeLogXmlWriter.ID));
            changeSet.setUser(attribute(setElement, ChangeLogXmlWriter.USER));
            changeSet.setModule(attribute(setElement, ChangeLogXmlWriter.MODULE));
            changeSet.setBranch(attribute(setElement, ChangeLogXmlWriter.BRANCH));
            // A missing date attribute leaves the date unset. Only a present but unparsable value
            // aborts the whole parse.
            String date = attribute(setElement, ChangeLogXmlWriter.DATE);
            if (date != null) {
                try {
                    changeSet.setDate(dateFormat.parse(date));
                }
                catch (ParseException e) {
                    throw new XmlParsingException("Invalid change set date '" + date + "'", e);
                }
            }
            // Lines from every comment element are appended in order, so several comment elements
            // merge into one comment.
            for (Element comment : children(setElement, ChangeLogXmlWriter.COMMENT)) {
                for (Element line : children(comment, ChangeLogXmlWriter.LINE)) {
                    changeSet.addCommentLine(line.getTextContent());
                }
            }
            for (Element change : children(setElement, ChangeLogXmlWriter.CHANGE)) {
                // Absent path, type or revision attributes reach Change as null, matching the
                // writer leaving null values out.
                changeSet.addChange(new Change(
                    attribute(change, ChangeLogXmlWriter.PATH),
                    attribute(change, ChangeLogXmlWriter.TYPE),
                    attribute(change, ChangeLogXmlWriter.REVISION)));
            }
            for (Element property : children(setElement, ChangeLogXmlWriter.PROPERTY)) {
                String name = attribute(property, ChangeLogXmlWriter.NAME);
                // A property element without a name attribute is skipped.
                if (name != null) {
                    changeSet.setProperty(name, property.getTextContent());
                }
            }
            result.addChangeSet(changeSet);
        }
        return result;
    }

    /**
     * Returns only direct children, in document order; whitespace text from indentation fails the
     * node-type test. When no child matches, the list is empty and the caller's loop does not run.
     */
    private static java.util.List<Element> children(Element parent, String name) {
        java.util.List<Element> result = new java.util.ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * DOM getAttribute returns "" for a missing attribute, so hasAttribute is what tells absent
     * (null) apart from present but empty ("").
     */
    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
