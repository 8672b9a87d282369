/*
 * Converts a VelocityReport to a report DOM element and rebuilds a report from such an element.
 * The meta data script, context script and template content are written as CDATA children. Only
 * those three texts cross over: the name, description, script languages, content type and
 * integration flags are neither written nor read. Unmarshalling fills fields through ClassMetaData
 * injection instead of the setters.
 */
package com.torrotix.anthill3.domain.reporting.velocity;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper capable of marshalling a VelocityReport to a DOM element, and back.
 */
public class VelocityReportXMLMarshaller extends AbstractXMLMarshaller {
    private final static String REPORT = "report";
    private final static String META_DATA_SCRIPT = "meta-data-script";
    private final static String CONTEXT_SCRIPT = "context-script";
    private final static String TEMPLATE_CONTENT = "template-content";
    
    /**
     * The constructor.
     */
    public VelocityReportXMLMarshaller() {
    }
    
    /**
     * Returns null when o is null or not a VelocityReport. Each of the three child elements is
     * always appended, so a report whose script is null still yields an empty element with no
     * CDATA section.
     */
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        VelocityReport report = null;
        
        if ((o != null) && (o instanceof VelocityReport)) {
            report = (VelocityReport) o;

            Element rootElement = doc.createElement(REPORT);

            Element metaDataElement = doc.createElement(META_DATA_SCRIPT);
            if (report.getMetaDataScript() != null) {
                metaDataElement.appendChild(doc.createCDATASection(report.getMetaDataScript()));
            }
            rootElement.appendChild(metaDataElement);

            Element contextElement = doc.createElement(CONTEXT_SCRIPT);
            if (report.getContextScript() != null) {
                contextElement.appendChild(doc.createCDATASection(report.getContextScript()));
            }
            rootElement.appendChild(contextElement);

            Element reportElement = doc.createElement(TEMPLATE_CONTENT);
            if (report.getTemplateContent() != null) {
                reportElement.appendChild(doc.createCDATASection(report.getTemplateContent()));
            }
            rootElement.appendChild(reportElement);
            
            result = rootElement;
        }
        
        return result;
    }

    /**
     * Returns null for a null element. An absent child element leaves its field as the new report
     * was constructed. Any exception thrown while reading or injecting is wrapped in a
     * MarshallingException.
     */
    public Object unmarshal(Element element) throws MarshallingException {
        VelocityReport result = null;
        ClassMetaData cmd = ClassMetaData.get(VelocityReport.class);
        FieldMetaData fmd = null;

        try {

            if (element != null) {
                // The report is built with the isNew flag false. Its fields are injected below
                // rather than set through the setters, which would call setDirty on each change.
                result = new VelocityReport(false);

                Element metaDataElement = DOMUtils.getFirstChild(element, META_DATA_SCRIPT);
                if (metaDataElement != null) {
                    String metaDataScript = DOMUtils.getChildText(metaDataElement);

                    fmd = cmd.getFieldMetaData("metaDataScript");
                    fmd.injectValue(result, metaDataScript);
                }

                Element contextElement = DOMUtils.getFirstChild(element, CONTEXT_SCRIPT);
                if (contextElement != null) {
                    String contextScript = DOMUtils.getChildText(contextElement);

                    fmd = cmd.getFieldMetaData("contextScript");
                    fmd.injectValue(result, contextScript);
                }

                Element templateElement = DOMUtils.getFirstChild(element, TEMPLATE_CONTENT);
                if (templateElement != null) {
                    String templateContent = DOMUtils.getChildText(templateElement);

                    fmd = cmd.getFieldMetaData("templateContent");
                    fmd.injectValue(result, templateContent);
                }

            }
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }

        return result;
    }
}
