/*
 * Marshals a TFS resolve-issue integration to a DOM element and back, adding state and reason text
 * children to what the resolve-issue marshaller handles. unmarshal copies those children into the
 * workItemState and reason fields, found through ClassMetaData. The strings passed to
 * getFieldMetaData must therefore match the field names declared in TfsResolveIssueIntegration.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML Marshaller for the TFS Resolve Issue Integration.
 */
public class TfsResolveIssueIntegrationXMLMarshaller extends ResolveIssueIntegrationXMLMarshaller {
    
    /**
     * These tag names are shared by marshal and unmarshal. The state tag maps to the workItemState
     * field, not to a field called state.
     */
    private static final String STATE = "state";
    private static final String REASON = "reason";

    /**
     * Constructor.
     */
    public TfsResolveIssueIntegrationXMLMarshaller() {
        super();
    }


    public Element marshal(Object bean, Document document) throws MarshallingException {
        Element element = null;
        
        TfsResolveIssueIntegration publisher = (TfsResolveIssueIntegration) bean;
        
        element = super.marshal(bean, document);
        
        appendChildTextElement(element, STATE, publisher.getWorkItemState());
        appendChildTextElement(element, REASON, publisher.getReason());

        return element;
    }


    public Object unmarshal(Element element) throws MarshallingException {

        TfsResolveIssueIntegration publisher = null;

        if (element != null) {
            publisher = (TfsResolveIssueIntegration) super.unmarshal(element);
            // Injection is skipped when the superclass returns null, so a null result passes
            // straight through.
            if (publisher != null) {
                ClassMetaData md = ClassMetaData.get(TfsResolveIssueIntegration.class);
                injectChildElementText(element, STATE, publisher,
                        md.getFieldMetaData("workItemState"));
                injectChildElementText(element, REASON, publisher,
                        md.getFieldMetaData("reason"));
            }
        }
        return publisher;
    }
}
