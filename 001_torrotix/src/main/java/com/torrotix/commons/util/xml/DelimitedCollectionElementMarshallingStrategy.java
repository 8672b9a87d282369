package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A marshalling strategy for dealing with collections which must be represented
 * in XML as a single delimited value in a CDATA section.  So you get something
 * like this:
 * <pre>
 * &lt;elementTag&gt;&lt;!&#91;CDATA[item01|item02|item03&#93;&#93;&gt;&lt;/elementTag&gt;.
 * </pre>
 *
 * where "|" is the delimited character.
 */
public class DelimitedCollectionElementMarshallingStrategy
    extends AbstractMarshallingStrategy {

    /**
     * Constructor.
     */
    public DelimitedCollectionElementMarshallingStrategy() {
        super();
    }

    /**
     * @see com.torrotix.commons.util.xml.AbstractMarshallingStrategy#marshal(java.lang.Object, com.torrotix.commons.util.xml.AnnotatedTarget, org.w3c.dom.Element)
     */
    public void marshal(Object o, AnnotatedTarget t, Element rootElement)
    throws MarshallingException {
        try {
            AnnotatedCollectionTarget target = (AnnotatedCollectionTarget) t;
            XMLDelimitedCollectionElement annotation =
                (XMLDelimitedCollectionElement) target.getAnnotation();
            // A new item strategy is created reflectively on every call. The annotation's
            // itemStrategy class therefore needs an accessible no-argument constructor.
            ItemMarshallingStrategy itemStrategy =
                (ItemMarshallingStrategy) annotation.itemStrategy().newInstance();

            // Get the target
            Object value = target.get(o);

            // A null collection writes no element at all. An empty collection writes an element
            // with an empty CDATA section.
            if (value != null) {
                StringBuilder s = new StringBuilder();
                Iterator it = target.iterator(o);
                while (it.hasNext()) {
                    // Each item is followed by the delimiter; with "|", the items "a" and "b" give
                    // "a|b|" at this point. Items must not contain the delimiter, because
                    // unmarshal splits the text on it.
                    // Null items are skipped, matching unmarshal, which never yields null items.
                    Object item = it.next();
                    if (item != null) {
                        s.append(itemStrategy.convertToString(item));
                        s.append(annotation.delimiter());
                    }
                }
                
                // Remove the trailing delimiter
                if (s.length() > 0) {
                    // Removes exactly one trailing delimiter, turning "a|b|" into "a|b".
                    s.replace(s.length() - annotation.delimiter().length(), s.length(), "");
                }

                Document doc = rootElement.getOwnerDocument();
                Element element = doc.createElement(annotation.name());
                element.appendChild(doc.createCDATASection(s.toString()));
                rootElement.appendChild(element);
            }

        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;

            } else if (e instanceof MarshallingException) {
                throw (MarshallingException) e;

            } else {
                MarshallingException ex =
                    new MarshallingException("Unable to marshal element: " + e.toString());
                ex.initCause(e);
                throw ex;
            }
        }
    }

    /**
     * @see com.torrotix.commons.util.xml.AbstractMarshallingStrategy#unmarshal(java.lang.Object, com.torrotix.commons.util.xml.AnnotatedTarget, org.w3c.dom.Element)
     */
    public void unmarshal(Object o, AnnotatedTarget t, Element rootElement)
    throws MarshallingException {
        try {
            AnnotatedCollectionTarget target = (AnnotatedCollectionTarget) t;
            XMLDelimitedCollectionElement annotation =
                (XMLDelimitedCollectionElement) target.getAnnotation();
            ItemMarshallingStrategy itemStrategy =
                (ItemMarshallingStrategy) annotation.itemStrategy().newInstance();
            Class itemType = annotation.itemType();
            String delimiter = annotation.delimiter();

            // Get the text from the element
            String elementText = DOMUtils.getFirstChildText(rootElement, annotation.name());
            // Null or empty text leaves the target's current value untouched rather than setting
            // an empty collection.
            if (elementText != null && elementText.length() > 0) {
                Collection items = new ArrayList();
                // StringTokenizer treats every character of the delimiter as a separator and skips
                // empty tokens. For example, "a||b" with "|" yields two items.
                StringTokenizer tokenizer = new StringTokenizer(elementText, delimiter);

                while (tokenizer.hasMoreElements()) {
                    Object value = itemStrategy.convertToObject(itemType, tokenizer.nextToken());

                    // Items that the item strategy converts to null are dropped rather than added.
                    if (value != null) {
                        target.add(value, items);
                    }
                }

                // The gathered items pass through target.getCollection before the result is set on
                // o.
                target.set(o, target.getCollection(items));
            }

        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;

            } else if (e instanceof MarshallingException) {
                throw (MarshallingException) e;

            } else {
                MarshallingException ex
                    = new MarshallingException("Unable to marshal element: " + e.toString());
                ex.initCause(e);
                throw ex;
            }
        }
    }
}
