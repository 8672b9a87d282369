/*
 * Converts report templates to and from a template XML element with name, template-text,
 * description, context-script and content-type children. Marshalling reads the getters.
 * Unmarshalling builds a non-new ReportTemplate and writes each field through the persistence
 * class metadata rather than through setters. Only the child tag names link the two directions, so
 * renaming a constant changes the format both ways.
 */
package com.torrotix.anthill3.domain.template.reporting;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportTemplateXMLMarshaller extends AbstractXMLMarshaller {
    ///////////////
    // Constants
    
    private static final String TEMPLATE = "template";
    private static final String NAME = "name";
    private static final String TEMPLATE_TEXT = "template-text";
    private static final String CONTEXT_SCRIPT = "context-script";
    private static final String DESCRIPTION = "description";
    private static final String CONTENT_TYPE = "content-type";
    
    /////////////////////
    // Interface Methods
    
    @Override
    public Element marshal(Object o, Document doc) {
        Element result = null;
        
        if (o instanceof ReportTemplate) {
            ReportTemplate template = (ReportTemplate) o;
            
            result = doc.createElement(TEMPLATE);
            
            Element nameElement = doc.createElement(NAME);
            if (template.getName() != null) {
                nameElement.appendChild(doc.createTextNode(template.getName()));
            }
            
            Element templateTextElement = doc.createElement(TEMPLATE_TEXT);
            if (template.getTemplateText() != null) {
                // Template text and the context script go into CDATA sections so markup and script
                // characters stay literal. Name, description and content type are plain text
                // nodes.
                templateTextElement.appendChild(doc.createCDATASection(template.getTemplateText()));
            }

            Element contextScriptElement = doc.createElement(CONTEXT_SCRIPT);
            if (template.getContextScript() != null) {
                contextScriptElement.appendChild(doc.createCDATASection(template.getContextScript()));
            }

            Element descriptionElement = doc.createElement(DESCRIPTION);
            if (template.getDescription() != null) {
                descriptionElement.appendChild(doc.createTextNode(template.getDescription()));
            }

            Element contentTypeElement = doc.createElement(CONTENT_TYPE);
            if (template.getContentType() != null) {
                contentTypeElement.appendChild(doc.createTextNode(template.getContentType()));
            }

            // Children are appended with description ahead of context-script, which differs from
            // the order they are built above. unmarshal finds each child by tag name, so the order
            // does not matter when reading.
            result.appendChild(nameElement);
            result.appendChild(templateTextElement);
            result.appendChild(descriptionElement);
            result.appendChild(contextScriptElement);
            result.appendChild(contentTypeElement);
        }
        
        return result;
    }

    /**
     * Returns null for a null element. The object is created with isNew false so it is treated as
     * already stored. Values are injected directly by field name, so the names passed to
     * getFieldMetaData must match the ReportTemplate fields.
     */
    public Object unmarshal(Element element) {
        ReportTemplate result = null;
        
        ClassMetaData cmd = ClassMetaData.get(ReportTemplate.class);
        FieldMetaData fmd = null;
        
        if (element != null) {
            result = new ReportTemplate(false);
            Element nameElement = DOMUtils.getFirstChild(element, NAME);
            String name = DOMUtils.getChildText(nameElement);        
            // Name and template text are injected whether or not their elements were found.
            fmd = cmd.getFieldMetaData("name");
            fmd.injectValue(result, name);
            
            Element templateTextElement = DOMUtils.getFirstChild(element, TEMPLATE_TEXT);
            String templateText = DOMUtils.getChildText(templateTextElement);
            fmd = cmd.getFieldMetaData("templateText");
            fmd.injectValue(result, templateText);

            Element contextScriptElement = DOMUtils.getFirstChild(element, CONTEXT_SCRIPT);
            // A missing context-script or content-type element leaves that field at the value the
            // new object starts with. A missing description, by contrast, is explicitly set to
            // null below.
            if (contextScriptElement != null) {
                String contextScript = DOMUtils.getChildText(contextScriptElement);
                fmd = cmd.getFieldMetaData("contextScript");
                fmd.injectValue(result, contextScript);
            }

            Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
            if (descriptionElement != null) {
                String description = DOMUtils.getChildText(descriptionElement);
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, description);
            }
            else {
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, null);
            }
            
            Element contentTypeElement = DOMUtils.getFirstChild(element, CONTENT_TYPE);
            if (contentTypeElement != null) {
                String contentType = DOMUtils.getChildText(contentTypeElement);
                fmd = cmd.getFieldMetaData("contentType");
                fmd.injectValue(result, contentType);
            }
        }        
        
        return result;
    }

}
