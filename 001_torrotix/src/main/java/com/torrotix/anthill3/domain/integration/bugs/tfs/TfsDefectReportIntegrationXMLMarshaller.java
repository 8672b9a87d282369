/*
 * Marshals a TFS defect report integration to and from a DOM element by delegating to the bug
 * report marshaller, and it writes and reads no fields of its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML Marshaller for the TFS Defect Report Integration.
 */
public class TfsDefectReportIntegrationXMLMarshaller extends BugReportIntegrationXMLMarshaller {
    public TfsDefectReportIntegrationXMLMarshaller() {
        super();
    }

    
    public Element marshal(Object bean, Document document) throws MarshallingException {
        Element element = null;
        
        TfsDefectReportIntegration publisher = (TfsDefectReportIntegration) bean;
        
        element = super.marshal(bean, document);
        
        return element;
    }
    
    
    /**
     * @param element The element to unmarshal.
     */
    public Object unmarshal(Element element) throws MarshallingException {
        TfsDefectReportIntegration publisher = null;
        
        // A null element skips the superclass entirely, and null is returned rather than an
        // exception being thrown.
        if (element != null) {
            // The result of super.unmarshal is cast, so it must be a TfsDefectReportIntegration or
            // a ClassCastException follows.
            publisher = (TfsDefectReportIntegration) super.unmarshal(element);
        }
        
        return publisher;
    }

}
