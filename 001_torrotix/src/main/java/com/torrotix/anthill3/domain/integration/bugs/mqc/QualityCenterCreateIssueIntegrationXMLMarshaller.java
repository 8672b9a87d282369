/*
 * Converts a QualityCenterCreateIssueIntegration to and from its persistence XML. marshal adds
 * text children to the element the superclass builds: priority, severity, detected-by, status,
 * project name, domain name and additional parameters. unmarshal lets the superclass build the
 * object, then sets each field through ClassMetaData field injection. The element names written by
 * marshal must match those read in unmarshal. The strings passed to getFieldMetaData must match
 * the integration's Java field names. The detection date is neither written nor read by this
 * marshaller.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Marshaller for QualityCenterCreateIssueIntegrations
 */
public class QualityCenterCreateIssueIntegrationXMLMarshaller
    extends CreateIssueIntegrationXMLMarshaller
    implements QualityCenterConstants {

    private static final String PRIORITY = "priority";
    private static final String SEVERITY = "severity";
    private static final String DETECTED_BY = "detected-by";
    private static final String STATUS = "status";

    private static final String ADDITIONAL_PARAMS = "additional-params";
    private static final String PARAM = "param";

    @Override
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        QualityCenterCreateIssueIntegration publisher = (QualityCenterCreateIssueIntegration)obj;

        // The superclass builds the root element and its shared create-issue content. The children
        // below are appended to that same element in this order.
        Element rootElement = super.marshal(obj, doc);
        // priority
        appendChildTextElement(rootElement, PRIORITY, publisher.getPriority());

        // severity
        appendChildTextElement(rootElement, SEVERITY, publisher.getSeverity());

        // detectedBy
        appendChildTextElement(rootElement, DETECTED_BY, publisher.getDetectedBy());

        // status
        appendChildTextElement(rootElement, STATUS, publisher.getStatus());

        // project name
        appendChildTextElement(rootElement, "project-name", publisher.getProjectName());

        // domain name
        appendChildTextElement(rootElement, "domain-name", publisher.getDomainName());

        // additional parameters
        appendChildTextElement(rootElement, ADDITIONAL_PARAMS, publisher.getAdditionalParameters());

        result = rootElement;
        return result;
    }

    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        // Stays null when the element is null or the superclass returns null, and that null is
        // what gets returned.
        QualityCenterCreateIssueIntegration result = null;

        if (element != null) {
            result = (QualityCenterCreateIssueIntegration) super.unmarshal(element);
            if (result != null) {
                // Metadata is fetched for the concrete class. Field names differ from element
                // names: for example, the detected-by element maps to the detectedBy field.
                ClassMetaData md = ClassMetaData.get(QualityCenterCreateIssueIntegration.class);
                FieldMetaData fmd = null;

                String priority = null;
                // When the child is missing, priority stays null and the null is still passed to
                // injectValue rather than skipped. The same holds for each field below.
                Element priorityElement = DOMUtils.getFirstChild(element, PRIORITY);
                if (priorityElement != null) {
                    priority = DOMUtils.getChildText(priorityElement);
                }
                // One fmd variable is reused for each field, so each lookup must come directly
                // before its own injectValue call.
                fmd = md.getFieldMetaData("priority");
                fmd.injectValue(result, priority);

                String severity = null;
                Element severityElement = DOMUtils.getFirstChild(element, SEVERITY);
                if (severityElement != null) {
                    severity = DOMUtils.getChildText(severityElement);
                }
                fmd = md.getFieldMetaData("severity");
                fmd.injectValue(result, severity);

                String detectedBy = null;
                Element detectedByElement = DOMUtils.getFirstChild(element, DETECTED_BY);
                if (detectedByElement != null) {
                    detectedBy = DOMUtils.getChildText(detectedByElement);
                }
                fmd = md.getFieldMetaData("detectedBy");
                fmd.injectValue(result, detectedBy);

                String status = null;
                Element statusElement = DOMUtils.getFirstChild(element, STATUS);
                if (statusElement != null) {
                    status = DOMUtils.getChildText(statusElement);
                }
                fmd = md.getFieldMetaData("status");
                fmd.injectValue(result, status);

                String projectName = null;
                Element projectNameElement = DOMUtils.getFirstChild(element, "project-name");
                if (projectNameElement != null) {
                    projectName = DOMUtils.getChildText(projectNameElement);
                }
                fmd = md.getFieldMetaData("projectName");
                fmd.injectValue(result, projectName);

                String domainName = null;
                Element domainNameElement = DOMUtils.getFirstChild(element, "domain-name");
                if (domainNameElement != null) {
                    domainName = DOMUtils.getChildText(domainNameElement);
                }
                fmd = md.getFieldMetaData("domainName");
                fmd.injectValue(result, domainName);

                // The additional-params child goes through the inherited helper. It takes the
                // parent element, the child name, the target and the field metadata, instead of
                // the explicit lookup used for the other fields.
                injectChildElementText(
                    element,
                    ADDITIONAL_PARAMS,
                    result,
                    md.getFieldMetaData("additionalParameters"));

            }
        }

        return result;
    }

}
