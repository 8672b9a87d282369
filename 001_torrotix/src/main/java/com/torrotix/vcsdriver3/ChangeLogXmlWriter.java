/*
 * Serializes a ChangeLog into the XML that ChangeLogXmlParser reads. A DOM tree is built with one
 * change-set element per change set, in list order, and an identity Transformer then streams it
 * out indented as UTF-8. The constants below are the format's element names, attribute names and
 * date pattern, shared with the parser through package access, so renaming one changes the format
 * on both sides. Null values are omitted and low control characters are stripped from attribute
 * values and text, which keeps them out of the XML.
 */
package com.torrotix.vcsdriver3;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a change log as XML:
 * <pre>
 * &lt;change-log&gt;
 *   &lt;change-set id="..." date="2010-01-31T12:00:00.000+0000" user="..." module="..." branch="..."&gt;
 *     &lt;comment&gt;&lt;line&gt;first line&lt;/line&gt;...&lt;/comment&gt;
 *     &lt;change path="..." type="modified" revision="..."/&gt;
 *     &lt;property name="..."&gt;value&lt;/property&gt;
 *   &lt;/change-set&gt;
 * &lt;/change-log&gt;
 * </pre>
 * Absent values are left out. {@link ChangeLogXmlParser} reads it back.
 */
public class ChangeLogXmlWriter {
    /**
     * Millisecond precision and a numeric zone offset such as +0000 let a written date parse back
     * to the same instant.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    static final String CHANGE_LOG = "change-log";
    static final String CHANGE_SET = "change-set";
    static final String ID = "id";
    static final String DATE = "date";
    static final String USER = "user";
    static final String MODULE = "module";
    static final String BRANCH = "branch";
    static final String COMMENT = "comment";
    static final String LINE = "line";
    static final String CHANGE = "change";
    static final String PATH = "path";
    static final String TYPE = "type";
    static final String REVISION = "revision";
    static final String PROPERTY = "property";
    static final String NAME = "name";

    public ChangeLogXmlWriter() {
    }

    /**
     * Writes the change log as UTF-8 XML. The stream is not closed.
     */
    public void write(ChangeLog changeLog, OutputStream out) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(CHANGE_LOG);
            doc.appendChild(root);
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            for (ChangeSet changeSet : changeLog.getChangeSetList()) {
                Element setElement = doc.createElement(CHANGE_SET);
                setAttribute(setElement, ID, changeSet.getId());
                // The date bypasses setAttribute because its formatted text is only digits,
                // letters and punctuation, with nothing to strip.
                if (changeSet.getDate() != null) {
                    setElement.setAttribute(DATE, dateFormat.format(changeSet.getDate()));
                }
                setAttribute(setElement, USER, changeSet.getUser());
                setAttribute(setElement, MODULE, changeSet.getModule());
                setAttribute(setElement, BRANCH, changeSet.getBranch());
                // The comment element is written even with no lines, as an empty element, and the
                // parser then adds no comment lines.
                Element comment = doc.createElement(COMMENT);
                for (String line : changeSet.getCommentLineStringList()) {
                    Element lineElement = doc.createElement(LINE);
                    lineElement.setTextContent(stripInvalidChars(line));
                    comment.appendChild(lineElement);
                }
                setElement.appendChild(comment);
                for (Change change : changeSet.getChangeList()) {
                    Element changeElement = doc.createElement(CHANGE);
                    setAttribute(changeElement, PATH, change.getPath());
                    setAttribute(changeElement, TYPE, change.getType());
                    setAttribute(changeElement, REVISION, change.getRevNum());
                    setElement.appendChild(changeElement);
                }
                // propertyNames also lists names from the Properties' defaults, and getProperty
                // resolves those, so defaults are written as ordinary properties.
                Enumeration<?> names = changeSet.getProperties().propertyNames();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    Element property = doc.createElement(PROPERTY);
                    property.setAttribute(NAME, name);
                    property.setTextContent(stripInvalidChars(changeSet.getProperties().getProperty(name)));
                    setElement.appendChild(property);
                }
                root.appendChild(setElement);
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Indenting adds whitespace-only text between elements, which the parser's
            // element-type test skips.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            // The caller owns the stream, so it is flushed but left open.
            out.flush();
        }
        catch (ParserConfigurationException e) {
            // Both checked XML exceptions are rethrown as IOException so callers handle one
            // failure type, with the cause kept.
            throw new IOException(e.getMessage(), e);
        }
        catch (TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Null means absent: no attribute is written, and the parser reads the absence back as null.
     */
    private static void setAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, stripInvalidChars(value));
        }
    }

    /**
     * Removes the control characters XML 1.0 can not carry.
     */
    private static String stripInvalidChars(String text) {
        // Keeps every char at 0x20 or above, plus tab, LF and CR, and drops the rest below 0x20.
        // For example, "a" followed by char 1 and "b" becomes "ab". The builder is sized to the
        // input because the output is never longer.
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                result.append(c);
            }
        }
        return result.toString();
    }
}
