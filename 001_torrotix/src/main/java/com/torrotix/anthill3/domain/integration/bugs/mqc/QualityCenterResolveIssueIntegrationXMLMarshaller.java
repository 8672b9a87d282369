/*
 * Converts a QualityCenterResolveIssueIntegration to and from its persistence XML. marshal appends
 * status, project-name and domain-name text children to the element the superclass builds.
 * unmarshal has the superclass build the object, reads the same three children, and injects them
 * into the status, projectName and domainName fields through ClassMetaData.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QualityCenterResolveIssueIntegrationXMLMarshaller
extends ResolveIssueIntegrationXMLMarshaller
implements QualityCenterConstants {

    private static final String STATUS = "status";

    @Override
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        QualityCenterResolveIssueIntegration publisher = (QualityCenterResolveIssueIntegration)obj;

        Element rootElement = super.marshal(obj, doc);

        // status
        appendChildTextElement(rootElement, STATUS, publisher.getStatus());

        // project name
        appendChildTextElement(rootElement, "project-name", publisher.getProjectName());

        // domain name
        appendChildTextElement(rootElement, "domain-name", publisher.getDomainName());

        return rootElement;
    }

    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        // Null is returned when the element is null.
        QualityCenterResolveIssueIntegration result = null;

        if (element != null) {
            result = (QualityCenterResolveIssueIntegration) super.unmarshal(element);
            // Each child's text is read directly and injected as it is, so these element names
            // must match the ones marshal writes.
            String status = DOMUtils.getFirstChildText(element, STATUS);
            ClassMetaData md = ClassMetaData.get(QualityCenterResolveIssueIntegration.class);
            FieldMetaData fmd = null;

            fmd = md.getFieldMetaData("status");
            fmd.injectValue(result, status);

            String projectName = DOMUtils.getFirstChildText(element, "project-name");
            fmd = md.getFieldMetaData("projectName");
            fmd.injectValue(result, projectName);

            String domainName = DOMUtils.getFirstChildText(element, "domain-name");
            fmd = md.getFieldMetaData("domainName");
            fmd.injectValue(result, domainName);
        }
        return result;
    }

}
