/*
 * Parses one XML sample with DOMUtils and checks child lookups, text conversions, attributes and a
 * write-and-reload round trip. The sample holds a repeated name, a nested name that direct-child
 * lookups must not see, padded numeric text, upper-case boolean text, CDATA, an empty element and
 * an id attribute.
 */
package com.torrotix.commons.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DOMUtilsTest {

    /**
     * name occurs twice at the top level and once inside nested, so results of two prove lookups
     * stop at direct children.
     */
    private static final String XML =
        "<root id='7'>"
        + "<name>first</name><name>second</name>"
        + "<nested><name>deep</name></nested>"
        + "<flag>TRUE</flag><count> 42 </count>"
        + "<script><![CDATA[a < b]]></script><empty/>"
        + "</root>";

    @Test
    public void childLookupsSeeOnlyDirectChildren() throws Exception {
        Element root = DOMUtils.loadDocument(XML).getDocumentElement();

        assertEquals("first", DOMUtils.getFirstChildText(root, "name"));
        assertEquals(Arrays.asList("first", "second"), DOMUtils.getChildElementValues(root, "name"));
        assertEquals(2, DOMUtils.getChildElementArray(root, "name").length);
        // The first element child in document order is the first name.
        assertEquals("name", DOMUtils.getFirstChildElement(root).getTagName());
        assertNull(DOMUtils.getFirstChild(root, "missing"));
        assertNull(DOMUtils.getFirstChildText(root, "missing"));
    }

    @Test
    public void textConversions() throws Exception {
        Element root = DOMUtils.loadDocument(XML).getDocumentElement();

        // CDATA content comes back as plain text with "<" unescaped.
        assertEquals("a < b", DOMUtils.getFirstChildText(root, "script"));
        // An empty element yields "", while a missing one yields null.
        assertEquals("", DOMUtils.getFirstChildText(root, "empty"));
        // Upper-case "TRUE" counts as true. For a missing element the plain form gives false,
        // while the try form gives null.
        assertTrue(DOMUtils.getFirstChildTextAsBoolean(root, "flag"));
        assertFalse(DOMUtils.getFirstChildTextAsBoolean(root, "missing"));
        assertNull(DOMUtils.tryGetFirstChildTextAsBoolean(root, "missing"));
        // The spaces around " 42 " are trimmed before parsing, and a missing element gives null
        // instead of failing.
        assertEquals(Long.valueOf(42), DOMUtils.getFirstChildTextAsLong(root, "count"));
        assertNull(DOMUtils.getFirstChildTextAsLong(root, "missing"));
        assertEquals("7", DOMUtils.getAttribute(root, "id"));
        assertNull(DOMUtils.getAttribute(root, "other"));
    }

    @Test
    public void documentSurvivesWriteAndReload() throws Exception {
        Document doc = DOMUtils.loadDocument(XML);

        // Serialising to a stream and parsing again keeps the CDATA text and the nested structure.
        Document again = DOMUtils.loadDocument(DOMUtils.documentToStream(doc));
        Element root = again.getDocumentElement();
        assertEquals("a < b", DOMUtils.getFirstChildText(root, "script"));
        assertEquals("deep", DOMUtils.getFirstChildText(DOMUtils.getFirstChild(root, "nested"), "name"));

        // Indented output adds whitespace between elements, yet the child values read back are
        // unchanged.
        String indented = DOMUtils.documentToString(doc, true);
        assertEquals("second", DOMUtils.getChildElementValues(
            DOMUtils.loadDocument(indented).getDocumentElement(), "name").get(1));
    }
}
