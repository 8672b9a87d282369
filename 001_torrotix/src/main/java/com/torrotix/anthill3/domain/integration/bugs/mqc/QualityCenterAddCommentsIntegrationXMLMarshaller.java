/*
 * Persists a Quality Center add-comments integration to and from a DOM element, adding project and
 * domain name children on top of the add-comments marshaller, with element names taken from
 * QualityCenterConstants. marshal appends both names to the element the superclass produces.
 * unmarshal lets the superclass rebuild the object, reads each name from its first matching child,
 * and writes it into the field through class metadata instead of the setters.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QualityCenterAddCommentsIntegrationXMLMarshaller<T extends QualityCenterAddCommentsIntegration<T>> 
        extends AddCommentsIntegrationXMLMarshaller<T> 
        implements QualityCenterConstants {

    public Element marshal(T publisher, Document doc) throws MarshallingException {
        Element result = null;

        Element rootElement = super.marshal(publisher, doc);

        appendChildTextElement(rootElement, PROJECT_NAME, publisher.getProjectName());

        appendChildTextElement(rootElement, DOMAIN_NAME, publisher.getDomainName());

        result = rootElement;

        return result;
    }

    public T unmarshal(Element element) throws MarshallingException {
        T result = null;

        if (element != null) {
            result = super.unmarshal(element);

            // A null result from the superclass skips injection and is returned as is.
            if (result != null) {
                ClassMetaData<QualityCenterAddCommentsIntegration> md = ClassMetaData.get(QualityCenterAddCommentsIntegration.class);

                String projectName = null;

                Element projectNameElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
                if (projectNameElement != null) {
                    projectName = DOMUtils.getChildText(projectNameElement);
                }

                // A missing child leaves projectName null, and that null is still injected,
                // overwriting whatever the field held.
                md.injectFieldValue(result, "projectName", projectName);

                String domainName = null;

                Element domainNameElement = DOMUtils.getFirstChild(element, DOMAIN_NAME);
                if (domainNameElement != null) {
                    domainName = DOMUtils.getChildText(domainNameElement);
                }

                md.injectFieldValue(result, "domainName", domainName);
            }
        }

        return result;
    }
}
