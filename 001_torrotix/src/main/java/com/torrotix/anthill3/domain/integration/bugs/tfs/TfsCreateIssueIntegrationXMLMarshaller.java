/*
 * Persists a TFS create-issue integration by adding a "type" text child to the element produced by
 * the create-issue marshaller. On unmarshal, the text of that child is injected into the "type"
 * field, found through ClassMetaData.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TfsCreateIssueIntegrationXMLMarshaller extends CreateIssueIntegrationXMLMarshaller {
    private static final String TYPE = "type";

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(java.lang.Object,
     *      org.w3c.dom.Document)
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        TfsCreateIssueIntegration publisher = (TfsCreateIssueIntegration) obj;

        Element rootElement = super.marshal(obj, doc);

        appendChildTextElement(rootElement, TYPE, publisher.getType());

        result = rootElement;
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) throws MarshallingException {
        TfsCreateIssueIntegration result = null;
        // A null element returns null, and a null result from super.unmarshal also skips
        // injection, so neither case does a metadata lookup.
        if (element != null) {
            result = (TfsCreateIssueIntegration) super.unmarshal(element);
            if (result != null) {
                ClassMetaData md = ClassMetaData.get(TfsCreateIssueIntegration.class);

                // The string "type" must match the field name in TfsCreateIssueIntegration for the
                // metadata lookup to find it.
                injectChildElementText(element, TYPE, result, md.getFieldMetaData("type"));
            }
        }

        return result;
    }
}
