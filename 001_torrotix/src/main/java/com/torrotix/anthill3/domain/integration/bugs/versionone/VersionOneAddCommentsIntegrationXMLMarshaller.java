/*
 * Marshals a VersionOne add-comments integration to a DOM element and back, adding a title text
 * child to what the add-comments marshaller handles. The type parameter lets marshal and unmarshal
 * work on subclasses without casts at the call site.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML Marshaller for the VersionOneAddComments Integration.
 */
public class VersionOneAddCommentsIntegrationXMLMarshaller<T extends VersionOneAddCommentsIntegration<T>>
    extends AddCommentsIntegrationXMLMarshaller<T> {
    
    /**
     * This element name for the title is shared by marshal and unmarshal, which keeps the two in
     * step.
     */
    public static final String TITLE = "title";

    /**
     * Constructor.
     */
    public VersionOneAddCommentsIntegrationXMLMarshaller() {
        super();
    }


    public Element marshal(T integration, Document document) throws MarshallingException {
        Element element = null;

        element = super.marshal(integration, document);

        appendChildTextElement(element, TITLE, integration.getTitle());
        
        return element;
    }


    /**
     * @param element The element to unmarshal.
     */
    public T unmarshal(Element element) throws MarshallingException {
        T integration = null;

        if (element != null) {
            integration = super.unmarshal(element);
            // The title is injected only when the superclass produced an integration, so a null
            // element or a null result is returned as null.
            if (integration != null) {
                ClassMetaData<VersionOneAddCommentsIntegration> md = 
                        ClassMetaData.get(VersionOneAddCommentsIntegration.class);
                FieldMetaData fmd = null;
                
                // This string must match the title field declared in
                // VersionOneAddCommentsIntegration, because ClassMetaData looks the field up by
                // name.
                fmd = md.getFieldMetaData("title");
                injectChildElementText(element, TITLE, (VersionOneAddCommentsIntegration)integration, fmd);
            }
        }

        return integration;
    }
}
