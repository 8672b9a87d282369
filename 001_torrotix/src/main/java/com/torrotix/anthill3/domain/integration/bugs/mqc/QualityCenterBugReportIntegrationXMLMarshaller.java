/*
 * Marshals a Quality Center bug-report integration to and from a DOM element, extending the
 * bug-report marshaller with project and domain name children named by QualityCenterConstants.
 * marshal casts the object, lets the superclass build the root element, and appends both names.
 * unmarshal lets the superclass rebuild the object, reads each name from its first matching child,
 * and writes it into the field through FieldMetaData rather than the setters.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QualityCenterBugReportIntegrationXMLMarshaller 
        extends BugReportIntegrationXMLMarshaller
        implements QualityCenterConstants {

    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;

        QualityCenterBugReportIntegration publisher = (QualityCenterBugReportIntegration)obj;

        Element rootElement = super.marshal(obj, doc);

        appendChildTextElement(rootElement, PROJECT_NAME, publisher.getProjectName());

        appendChildTextElement(rootElement, DOMAIN_NAME, publisher.getDomainName());

        result = rootElement;

        return result;
    }

    public Object unmarshal(Element element) throws MarshallingException {
        QualityCenterBugReportIntegration result = null;

        if (element != null) {
            result = (QualityCenterBugReportIntegration) super.unmarshal(element);

            // Injection runs only when the superclass returned an object; otherwise null is
            // returned.
            if (result != null) {

                ClassMetaData md = ClassMetaData.get(QualityCenterBugReportIntegration.class);

                FieldMetaData fmd = null;
                String projectName = null;
                // If no project-name child exists, projectName stays null and null is still
                // injected into the field.
                Element projectNameElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
                if (projectNameElement != null) {
                    projectName = DOMUtils.getChildText(projectNameElement);
                }
                // Fields are looked up by name in the metadata of
                // QualityCenterBugReportIntegration, so these strings must match its declared
                // field names.
                fmd = md.getFieldMetaData("projectName");
                fmd.injectValue(result, projectName);

                String domainName = null;
                Element domainNameElement = DOMUtils.getFirstChild(element, DOMAIN_NAME);
                if (domainNameElement != null) {
                    domainName = DOMUtils.getChildText(domainNameElement);
                }
                fmd = md.getFieldMetaData("domainName");
                fmd.injectValue(result, domainName);
            }
        }

        return result;
    }
}
