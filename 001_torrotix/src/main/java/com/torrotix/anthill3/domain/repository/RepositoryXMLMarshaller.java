/*
 * Base for XML marshallers of repository subclasses; it writes and reads the shared description
 * element, and subclasses add the elements of their own type.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * This class marshalls a repository to and from XML.
 */
public abstract class RepositoryXMLMarshaller<T extends Repository> 
extends AbstractXMLMarshaller<T> {
    protected static final String DESC = "description";
    protected static final String CLASS = "class";

    /**
     * Writes the repository description.
     */
    protected void appendElements(Element repositoryElement, T repository) 
    throws MarshallingException {
        // Reads the field directly, which the shared package permits, instead of going through a
        // getter.
        appendChildTextElement(repositoryElement, DESC, repository.description);
    }


    /**
     * Reads the repository description.
     */
    protected void unmarshallElements(Element repositoryElement, T result) {
        result.description = DOMUtils.getFirstChildText(repositoryElement, DESC);
    }
}
