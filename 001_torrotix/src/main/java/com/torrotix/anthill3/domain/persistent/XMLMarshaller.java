package com.torrotix.anthill3.domain.persistent;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface XMLMarshaller<T> extends Serializable {
    /**
     * Serializes this object
     * @param object the object to serialize
     * @param document the document that will contain the element
     */
    public Element marshal(T object, Document document) throws MarshallingException;

    /**
     * Restores this object
     * @param object the element to read from
     */
    public T unmarshal(Element object) throws MarshallingException;
    
    /**
     * getStream, getReader and getString each render one object, as a stream, a reader or a
     * string.
     */
    public InputStream getStream(T b) throws MarshallingException;
    
    public Reader getReader(T b) throws MarshallingException;
    public String getString(T b) throws MarshallingException;

    /**
     * readStream and loadFrom are the reading counterparts, taking a stream or a reader.
     */
    public T readStream(InputStream is) throws MarshallingException;

    public T loadFrom(Reader in) throws MarshallingException;
}
