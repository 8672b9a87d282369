/*
 * Unmarshals and round-trips the annotated Sample class with AnnotationXMLMarshaller. label maps
 * to an attribute and items to one element holding the list joined by "|".
 */
package com.torrotix.commons.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

public class AnnotationXMLMarshallerTest {

    @XMLSerializableElement(name = "sample")
    public static class Sample {
        @XMLAttribute(name = "label")
        String label = null;

        @XMLDelimitedCollectionElement(name = "items", collectionType = ArrayList.class,
            itemType = String.class, delimiter = "|")
        List<String> items = null;
    }

    private final AnnotationXMLMarshaller<Sample> marshaller =
        new AnnotationXMLMarshaller<Sample>(Sample.class);

    @Test
    public void missingAttributeLeavesTheFieldNull() throws Exception {
        Document doc = DOMUtils.loadDocument("<sample/>");

        // With no label attribute the field stays null rather than becoming an empty string.
        assertNull(marshaller.unmarshal(doc.getDocumentElement()).label);
    }

    @Test
    public void nullItemDoesNotComeBackAsText() throws Exception {
        Sample sample = new Sample();
        // A mutable list with a null in the middle, the case under test.
        sample.items = new ArrayList<String>(Arrays.asList("a", null, "b"));
        Document doc = DOMUtils.loadDocument("<root/>");

        Sample result = marshaller.unmarshal(marshaller.marshal(sample, doc));
        // The null item is dropped on the way through instead of coming back as text, and the
        // other items keep their order.
        assertEquals(Arrays.asList("a", "b"), result.items);
    }
}
