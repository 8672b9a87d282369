/*
 * Shared machinery for DOM-based XML marshallers: subclasses supply marshal and unmarshal, and
 * this class turns their elements into streams or strings and parses streams or readers back into
 * objects. Each thread reuses one DocumentBuilder, reset before every document. Helper methods
 * write optional text, number, boolean, enum, array, handle and encrypted password children,
 * omitting null values, and matching read and inject methods parse them back, treating text that
 * trims to null as absent. Unexpected failures are wrapped in MarshallingException, while
 * MarshallingExceptions pass through unchanged in most entry points.
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.FieldMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract basis for marshalers that want to extend functionality. 
 */
public abstract class AbstractXMLMarshaller<T>
implements XMLMarshaller<T> {
    private static final long serialVersionUID = 0L;
    
    /**
     * DocumentBuilder instances are not thread-safe, so each thread lazily gets its own; a parser
     * configuration failure surfaces as a RuntimeException on that thread's first use.
     */
    private static final ThreadLocal<DocumentBuilder> builder =
        new ThreadLocal<DocumentBuilder>() {
            @Override
            protected DocumentBuilder initialValue() {
                try {
                    DocumentBuilderFactory factory =
                        DocumentBuilderFactory.newInstance();
                    return factory.newDocumentBuilder();
                }
                catch (ParserConfigurationException e) {
                    throw new RuntimeException(e);
                }
            }
        };

    /**
     * Get a marshaller for an object.
     * 
     * <p>The marshaller will be determined by the type of the given object.
     * 
     * @param o An object instance.
     * @return A marshaller for objects of the given type.
     * @throws MarshallingException 
     * @deprecated Use <code>XMLMarshallerFactory.getInstance().getXMLMarshaller()</code>
     */
    @Deprecated
    public static XMLMarshaller<?> getMarshaller(Object o)
    throws MarshallingException {
        // All three deprecated lookups just delegate to the XMLMarshallerFactory singleton with
        // the same argument.
        return XMLMarshallerFactory.getInstance().getXMLMarshaller(o);
    }

    /**
     * Get a marshaller for a class.
     * 
     * @param classname The name of the class. Assumed to be
     *                        in the supported domain model packages.
     * @return A marshaller for objects of the given type. 
     * @throws MarshallingException If there is no known marshaler for the
     *                              type or there is an error accessing it.
     * @deprecated Use <code>XMLMarshallerFactory.getInstance().getXMLMarshaller()</code>
     */
    @Deprecated
    public static XMLMarshaller<?> getMarshaller(String classname)
    throws MarshallingException {
        return XMLMarshallerFactory.getInstance().getXMLMarshaller(classname);
    }
    
    /**
     * Get a marshaller for a class.
     * 
     * @param targetClass The class that the marshaller targets.
     * @return A marshaller for objects of the given type. 
     * @throws MarshallingException If there is no known marshaler for the
     *                              type or there is an error accessing it.
     * @deprecated Use <code>XMLMarshallerFactory.getInstance().getXMLMarshaller()</code>
     */
    @Deprecated
    public static <T>
    XMLMarshaller<T> getMarshaller(Class<? extends T> targetClass)
    throws MarshallingException {
        return XMLMarshallerFactory.getInstance().getXMLMarshaller(targetClass);
    }
    
    /** non-public constructor */
    protected AbstractXMLMarshaller() {
        super();
    }
    
    @Override
    public InputStream getStream(T o)
    throws MarshallingException {
        try {
            // Marshalling writes a fresh document: marshal builds the root element against it, and
            // the element must be appended before serializing or the output would have no root.
            Document doc = new DocumentWrapper(getBuilder().newDocument());
            Element element = marshal(o, doc);
            doc.appendChild(element);
            return DOMUtils.documentToStream(doc);
        }
        catch (MarshallingException e) {
            // MarshallingExceptions from marshal pass through untouched; any other exception,
            // including runtime ones, is wrapped with the object and marshaller class names.
            throw e;
        }
        catch (Exception e) {
            throw new MarshallingException(
                "Error marshaling " + o.getClass().getSimpleName() +
                    " in " + getClass().getSimpleName() + ": " + e.toString(), e);
        }
    }

    /**
     * Builds the whole string through getString and wraps it, so the full XML is held in memory.
     */
    @Override
    public Reader getReader(T o)
    throws MarshallingException {
        return new StringReader(getString(o));
    }

    /**
     * Same steps as getStream, but serialized to a String.
     */
    @Override
    public String getString(T o)
    throws MarshallingException {
        try {
            Document doc = new DocumentWrapper(getBuilder().newDocument());
            Element element = marshal(o, doc);
            doc.appendChild(element);
            return DOMUtils.documentToString(doc);
        }
        catch (MarshallingException e) {
            throw e;
        }
        catch (Exception e) {
            throw new MarshallingException(
                "Error marshaling " + o.getClass().getSimpleName() +
                    " in " + getClass().getSimpleName() + ": " + e.toString(), e);
        }
    }
    
    /**
     * A null stream yields null without parsing; otherwise the document's root element is handed
     * to unmarshal.
     */
    @Override
    public T readStream(InputStream inStream)
    throws MarshallingException {
        T result = null;

        if (inStream != null) {
            try {
                Document doc = DOMUtils.loadDocument(inStream);
                Element rootElement = doc.getDocumentElement();
                result = unmarshal(rootElement);
            }
            catch (MarshallingException e) {
                throw e;
            }
            catch (Exception e) {
                throw new MarshallingException(
                    "Error unmarshaling in " + getClass().getSimpleName() +
                        ": " + e.toString(), e);
            }
        }
        
        return result;
    }

    /**
     * Unlike readStream, every failure here, including a MarshallingException from unmarshal, is
     * wrapped in a new MarshallingException with the original as its cause.
     */
    @Override
    public T loadFrom(Reader inReader)
    throws MarshallingException {
        T result = null;

        if (inReader != null) {
            try {
                Document doc = DOMUtils.loadDocument(inReader);
                Element rootElement = doc.getDocumentElement();
                result = unmarshal(rootElement);
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }    

    /**
     * Chooses CDATA when the value contains any of < > ' " &, otherwise a plain text node; e.g.
     * "a&b" becomes CDATA and "abc" plain text. A null value still produces an empty element,
     * unlike the appendChild helpers, which skip nulls.
     */
    protected Element createTextElement(Document doc, String name, String value) {
        Element element = doc.createElement(name);
        
        if (value != null) {
            char[] chars = value.toCharArray();
            boolean escape = false;
            
            // The loop stops at the first special character, so one match is enough to switch to
            // CDATA.
            for (int i = 0; i < chars.length && escape != true; ++i) {
                char c = chars[i];
                escape = (c == '<' || c == '>' ||
                    c == '\'' || c == '"' ||
                    c == '&');
            }
            
            if (escape) {
                element.appendChild(doc.createCDATASection(value));
            }
            else {
                element.appendChild(doc.createTextNode(value));
            }
        }
        
        return element;
    }
    
    /**
     * Wraps the Handle marshaller's element inside an element called name; unmarshalHandle
     * reverses this by reading the first child element.
     */
    protected Element createHandleElement(Document doc, String name, Handle value)
    throws MarshallingException {
        Element element = doc.createElement(name);
        XMLMarshaller<Handle> handleMarshaller =
            XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
        element.appendChild(handleMarshaller.marshal(value, doc));
        return element;
    }

    protected Handle unmarshalHandle(Element element)
    throws MarshallingException {
        XMLMarshaller<Handle> handleMarshaller =
            XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
        return handleMarshaller.unmarshal(DOMUtils.getFirstChildElement(element));
    }

    protected void appendChildTextElement(Element parent, String name, String value) {
        Document doc = parent.getOwnerDocument();
        // Null values add nothing, so a reader sees the child as missing rather than empty.
        if (value != null) {
            parent.appendChild(createTextElement(doc, name, value));
        }
    }
    
    /**
     * Enums are written with toString, so reading them back needs a parse that matches that text.
     */
    protected void appendChildTextElement(Element parent, String name, Enum<?> value) {
        Document doc = parent.getOwnerDocument();
        if (value != null) {
            parent.appendChild(createTextElement(doc, name, value.toString()));
        }
    }
    
    /**
     * Writes items inside a container element named arrayName; a null or empty array writes no
     * container at all. A null item becomes an empty item element, which the inject methods'
     * trimming then discards.
     */
    protected void appendChildTextArrayElement(
            Element parent, String arrayName, String itemName, String[] values) {
        if ((values != null) && (values.length > 0)) {
            Document doc = parent.getOwnerDocument();
            Element arrayElement = doc.createElement(arrayName);
            
            for (String value : values) {
                arrayElement.appendChild(createTextElement(doc, itemName, value));
            }
            
            parent.appendChild(arrayElement);
        }
    }
    
    /**
     * Variant without a container: item elements go directly under parent, mixed with its other
     * children.
     */
    protected void appendChildTextArrayElement(
            Element parent, String itemName, String[] values) {
        if ((values != null) && (values.length > 0)) {
            Document doc = parent.getOwnerDocument();
            
            for (String value : values) {
                parent.appendChild(createTextElement(doc, itemName, value));
            }
        }
    }
    
    /**
     * The password is stored encrypted by CryptStringUtil; injectChildElementPassword decrypts it
     * on the way back.
     */
    protected void appendChildPasswordElement(Element parent, String name, String password)
    throws GeneralSecurityException, IOException {
        appendChildTextElement(parent, name, CryptStringUtil.encrypt(password));
    }

    /**
     * The boxed overloads skip nulls; the primitive overloads below box and delegate, so they
     * always write a child.
     */
    protected void appendChildBooleanElement(Element parent, String name, Boolean value) {
        if (value != null) {
            appendChildTextElement(parent, name, String.valueOf(value));
        }
    }

    protected void appendChildBooleanElement(Element parent, String name, boolean value) {
        appendChildBooleanElement(parent, name, Boolean.valueOf(value));
    }

    protected void appendChildIntegerElement(Element parent, String name, Integer value) {
        if (value != null) {
            appendChildTextElement(parent, name, String.valueOf(value));
        }
    }
    
    protected void appendChildIntegerElement(Element parent, String name, int value) {
        appendChildIntegerElement(parent, name, Integer.valueOf(value));
    }

    protected void appendChildLongElement(Element parent, String name, Long value) {
        if (value != null) {
            appendChildTextElement(parent, name, String.valueOf(value));
        }
    }

    protected void appendChildLongElement(Element parent, String name, long value) {
        appendChildLongElement(parent, name, Long.valueOf(value));
    }

    /**
     * Always injects, so a missing or blank child sets the field to null; the Boolean, Integer and
     * Long injectors instead leave the field untouched in that case.
     */
    protected void injectChildElementText(Element element, String childName, Object target, FieldMetaData fmd) {
        String value = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        fmd.injectValue(target, value);
    }
    
    /**
     * A missing container leaves the field untouched; a present one injects a list with values
     * trimmed and empties removed, so the list from DOMUtils must be modifiable.
     */
    protected void injectChildElementTextList(
            Element element, String arrayName, String itemName, Object target, FieldMetaData fmd) {
        Element arrayElement = DOMUtils.getFirstChild(element, arrayName);
        if (arrayElement != null) {
            List<String> values = DOMUtils.getChildElementValues(arrayElement, itemName);
            trimValueList(values);
            fmd.injectValue(target, values);
        }
    }
    
    protected void injectChildElementTextArray(
            Element element, String arrayName, String itemName, Object target, FieldMetaData fmd) {
        Element arrayElement = DOMUtils.getFirstChild(element, arrayName);
        if (arrayElement != null) {
            List<String> values = DOMUtils.getChildElementValues(arrayElement, itemName);
            trimValueList(values);
            // Same as the list variant, but the cleaned values are injected as a String array.
            fmd.injectValue(target, values.toArray(new String[0]));
        }
    }
    
    /**
     * Unlike the other injectors, the value is passed to decrypt even when the child is missing,
     * so the field always receives decrypt's result.
     */
    protected void injectChildElementPassword(Element element, String childName, Object target, FieldMetaData fmd)
    throws GeneralSecurityException {
        String value = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        fmd.injectValue(target, CryptStringUtil.decrypt(value));
    }

    protected void injectChildElementBoolean(Element element, String childName, Object target, FieldMetaData fmd) {
        String text = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        if (text != null) {
            // Boolean.valueOf yields true only for text equal to true ignoring case; any other
            // text injects false.
            fmd.injectValue(target, Boolean.valueOf(text));
        }
    }
    
    /**
     * Non-numeric text makes Integer.valueOf throw NumberFormatException, which is not caught
     * here; the Long variants behave the same.
     */
    protected void injectChildElementInteger(Element element, String childName, Object target, FieldMetaData fmd) {
        String text = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        if (text != null) {
            fmd.injectValue(target, Integer.valueOf(text));
        }
    }
    
    protected String readChildElementText(Element element, String childName) {
        return readChildElementText(element, childName, null);
    }
    
    /**
     * Missing or blank children return defaultValue; present text is returned trimmed.
     */
    protected String readChildElementText(Element element, String childName, String defaultValue) {
        String text = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        return (text == null ? defaultValue : text);
    }

    protected boolean readChildElementBoolean(Element element, String childName) {
        return readChildElementBoolean(element, childName, false);
    }
    
    protected boolean readChildElementBoolean(Element element, String childName, boolean defaultValue) {
        String text = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        return (text == null ? defaultValue : Boolean.valueOf(text));
    }

    /**
     * Defaults to 0 when the child is absent; the Integer from valueOf is unboxed for the int
     * return.
     */
    protected int readChildElementInt(Element element, String childName) {
        return readChildElementInt(element, childName, 0);
    }
    
    protected int readChildElementInt(Element element, String childName, int defaultValue) {
        String text = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        return (text == null ? defaultValue : Integer.valueOf(text));
    }

    /**
     * Returns null by default, so callers must handle a missing value before unboxing.
     */
    protected Long readChildElementLong(Element element, String childName) {
        return readChildElementLong(element, childName, null);
    }
    
    protected Long readChildElementLong(Element element, String childName, Long defaultValue) {
        String text = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        return (text == null ? defaultValue : Long.valueOf(text));
    }

    protected void injectChildElementLong(Element element, String childName, Object target, FieldMetaData fmd) {
        String text = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        if (text != null) {
            fmd.injectValue(target, Long.valueOf(text));
        }
    }

    /**
     * Always throws: MarshallingException and unchecked exceptions are rethrown unchanged, and
     * only checked exceptions get wrapped.
     */
    protected void throwMarshallingException(Exception e)
    throws MarshallingException {
        if (e instanceof MarshallingException) {
            throw (MarshallingException) e;
        }
        else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        else {
            throw new MarshallingException(e);
        }
    }
    
    /**
     * Trim each value and remove nulls.
     * 
     * @param values Values to trim.
     */
    void trimValueList(List<String> values) {
        // Works in place through the list iterator, replacing each value with its trimmed form and
        // removing those that trim to null; e.g. [" a ", "b"] becomes ["a", "b"].
        ListIterator<String> valueItr = values.listIterator();
        while (valueItr.hasNext()) {
            String value = StringUtil.trimToNull(valueItr.next());
            if (value == null) {
                valueItr.remove();
            }
            else {
                valueItr.set(value);
            }
        }
    }

    /**
     * Creates a new Handle.
     * 
     * <p>Factory method for Handle instances.
     * 
     * @param clazz The class of the represented object.
     * @param id The ID of the represented object.
     * 
     * @return The Handle instance.
     */
    protected Handle newHandle(Class<?> clazz, Long id) {
        // Protected factory hook, so subclasses can change how Handles are built.
        return new Handle(clazz, id);
    }

    /**
     * @return The current thread's document builder, reset for reuse.
     */
    private DocumentBuilder getBuilder() {
        DocumentBuilder result = builder.get();
        // reset clears settings left by the thread's previous use so the shared builder behaves
        // like a new one.
        result.reset();
        return result;
    }
}
