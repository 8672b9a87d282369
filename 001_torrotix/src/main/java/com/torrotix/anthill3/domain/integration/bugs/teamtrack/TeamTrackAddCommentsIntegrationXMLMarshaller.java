/*
 * Marshals a TeamTrack add-comments integration to XML and back through the persistence layer. The
 * parent's element is extended with a title child. On unmarshal, the title text is injected using
 * the persistence metadata of the title field.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TeamTrackAddCommentsIntegrationXMLMarshaller<T extends TeamTrackAddCommentsIntegration<T>>
    extends AddCommentsIntegrationXMLMarshaller<T> {
    
    /** Element name for the title. */
    public static final String TITLE = "title";

    public Element marshal(T publisher, Document doc)
            throws MarshallingException {
        Element result = null;
        
        // The parent produces the element, and the title is appended as its last child.
        Element commentsElement = super.marshal(publisher, doc);
        
        // Title
        appendChildTextElement(commentsElement, TITLE, publisher.getTitle());
        
        result = commentsElement;
        
        return result;
    }


    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        
        // A null element returns null, and a null result from the parent skips the title.
        if (element != null) {
            result = super.unmarshal(element);
            
            if (result != null) {
                
                // Field metadata is looked up by the name title on
                // TeamTrackAddCommentsIntegration, so that string must match the declared field.
                ClassMetaData md = ClassMetaData.get(TeamTrackAddCommentsIntegration.class);
                FieldMetaData fmd = null;
                
                // Title
                fmd = md.getFieldMetaData("title");
                injectChildElementText(element, TITLE, result, fmd);
            }
        }
        
        return result;
    }

}
